/*
 * Common base for the callback and OK dialogs, which build on the support AlertDialog builder with
 * a given context.
 */
package com.dalralin.camerablockerantispyware.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public abstract class BaseDialog extends AlertDialog.Builder {

    /**
     * @param context to bind.
     * @see AlertDialog.Builder
     */
    public BaseDialog(Context context) {
        super(context);
    }


}
