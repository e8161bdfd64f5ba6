package com.dalralin.camerablockerantispyware.choice;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dalralin.camerablockerantispyware.R;

/**
 * Builder for a single-choice list. Subclasses get the tapped index through onChoice. Tapping does
 * not close the dialog by itself.
 */
public abstract class ChoiceDialog extends AlertDialog.Builder {

    /**
     * items is an array resource; select is the index checked at first, and -1 checks none.
     */
    public ChoiceDialog(Context context, int title, int items, int optionsList, int select) {
        // Create a new AlertDialog Builder instance bound to the context.
        super(context, R.style.AppCompatSingleAlertDialogStyle);
        // Inits the AlertDialog title.
        setTitle(title);
        // Adds an action listener for each list of items.
        setSingleChoiceItems(items, select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) { // Fires the event callback method.
                ChoiceDialog.this.onChoice(dialog, item);

            }
        });
    }

    public abstract void onChoice(DialogInterface dialog, int item);
}
