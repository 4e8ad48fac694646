/*
 * Shows a dialog with a multi-line field; Send passes its text to send, which builds a mailto
 * intent addressed to the developer_email string and starts it. The intent carries a translated
 * subject and the message followed by device and OS lines. The hosting activity must be a
 * BaseActivity, as both methods cast it to use t().
 */
package com.solvelin.appsupport.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;

/** Asks the user to describe a problem and hands it, with device and OS, to an e-mail app. */
public class DialogBugReportFragment extends DialogFragment {

    public static void show(FragmentActivity activity) {
        new DialogBugReportFragment().show(activity.getSupportFragmentManager(), "DialogBugReportFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseActivity<?, ?, ?> activity = (BaseActivity<?, ?, ?>) getActivity();
        final EditText text = new EditText(activity);
        // A view id lets the framework save and restore the typed text when the dialog is
        // recreated.
        text.setId(android.R.id.edit);
        text.setHint(activity.t(R.string.t_Describe_the_problem));
        text.setMinLines(4);
        return new AlertDialog.Builder(activity)
                .setTitle(activity.t(R.string.t_Report_a_problem))
                .setView(text)
                .setPositiveButton(activity.t(R.string.t_Send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(text.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    void send(String message) {
        BaseActivity<?, ?, ?> activity = (BaseActivity<?, ?, ?>) getActivity();
        String email = getString(R.string.developer_email);
        // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps; the address also goes
        // into EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.t(R.string.t_app_title) + " - " + activity.t(R.string.t_Report_a_problem));
        // The user's text comes first, then a blank line and the "Device:" and "OS:" lines filled
        // from A.
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\nDevice: " + A.getDevice() + "\nOS: " + A.getOs());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.t(R.string.t_No_email_app), Toast.LENGTH_LONG).show();
        }
    }
}
