/*
 * A static helper that builds, shows and returns a progress dialog; the caller must keep the
 * returned dialog to close it later.
 */
package com.fenrafen.vidoz.player.xuye.view;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

    /**
     * Shows a spinner with the message that only the caller can dismiss.
     */
    public static ProgressDialog show(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
