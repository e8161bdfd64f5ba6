package com.dalralin.camerablockerantispyware.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.dalralin.camerablockerantispyware.R;

/**
 * One-button dialog. cancelable decides whether back or an outside tap closes it.
 */
public class OkDialog extends BaseDialog {

    public OkDialog(Context context, int title, int message, boolean cancelable) {
        super(context);
        setTitle(title);
        setCancelable(cancelable);
        // Avoids changes if no message is passed in.
        if (message != 0) {
            setMessage(message);
        }
        // Adds an action listener to this button.
        setPositiveButton(R.string.text_ok,
                new DialogInterface.OnClickListener() {
                    // Fires the event callback method.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onOk runs before the dialog closes.
                        OkDialog.this.onOk();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Empty hook called when OK is pressed; may be overridden.
     */
    public void onOk() { }

}
