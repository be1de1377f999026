// Stand-in for the cross-promotion SDK's "our apps" dialog. There is no promotion server, so it
// only says so.
package com.bsoft.core;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The cross-promotion dialog: a title, a short message and an OK button.
 */
public class i extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Our apps")
                .setMessage("No other apps to show right now.")
                .setPositiveButton("OK", null)
                .create();
    }
}
