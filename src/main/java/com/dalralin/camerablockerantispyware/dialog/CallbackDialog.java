package com.dalralin.camerablockerantispyware.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Confirm dialog. Only the positive button calls onConfirm, and the negative button only closes
 * it.
 */
public abstract class CallbackDialog extends BaseDialog {

    protected CallbackDialog(Context context, int title, int message, int positive,
                             int negative) {
        super(context);
        // Inits the dialog message.
        setMessage(message);
        // A title of 0 leaves the dialog untitled.
        if (title != 0) {
            setTitle(title);
        }
        // Sets whether this dialog is cancelable with the BACK key (if so, true).
        setCancelable(true);
        // Adds an action listener to the positive button.
        setPositiveButton(positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        CallbackDialog.this.onConfirm();
                    }
                });
        // Adds an empty action listener to the negative button.
        setNegativeButton(negative,
                new DialogInterface.OnClickListener() {
                    // An empty listener still closes the dialog when tapped.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Adds an action listener for dismissal.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This runs on every close, whether by the positive or negative button or by back,
                // so a confirm calls onConfirm first and then onDismissed.
                CallbackDialog.this.onDismissed();
            }
        });
    }

    public abstract void onConfirm();

    public abstract void onDismissed();
}
