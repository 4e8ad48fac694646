/*
 * Shows the privacy_policy_text string in an AlertDialog whose OK button only closes it, with the
 * title taken from the activity's t().
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;

/** Shows the app's privacy policy; onClosed (may be null) runs when it is closed. */
public class DialogPrivacyPolicy {

    public static void show(BaseActivity<?, ?, ?> activity, final Runnable onClosed) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.t(R.string.t_Privacy_policy))
                .setMessage(R.string.privacy_policy_text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener fires however the dialog closes, by OK, back or an
                        // outside tap, so onClosed runs once in each case.
                        if (onClosed != null)
                            onClosed.run();
                    }
                })
                .show();
    }
}
