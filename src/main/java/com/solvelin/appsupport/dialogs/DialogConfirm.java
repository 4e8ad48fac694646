/*
 * Builds and shows an AlertDialog at once; Cancel has no listener, so it, like back or an outside
 * tap, only closes the dialog.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/** A question with OK and Cancel; only OK runs the action. */
public class DialogConfirm {

    public static void showOkCancel(Activity activity, String title, String message, final Runnable onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs without a null check, so onOk must not be null.
                        onOk.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
