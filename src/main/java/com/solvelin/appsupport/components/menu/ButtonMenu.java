package com.solvelin.appsupport.components.menu;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

/**
 * A menu entry: a title and an icon; tapped, it runs its listener. The subclasses are the other
 * entries of a MenuToolbar, each showing its own control.
 */
public class ButtonMenu {

    public final String title;
    public final int icon;
    public final MenuItem.OnMenuItemClickListener listener;
    public final Object tag;

    public ButtonMenu(String title, int icon, MenuItem.OnMenuItemClickListener listener, Object tag) {
        this.title = title;
        this.icon = icon;
        this.listener = listener;
        this.tag = tag;
    }

    /** Put into the toolbar's overflow rather than shown as an action. */
    boolean inOverflow() {
        return false;
    }

    /** Sets up the toolbar's item of this entry. */
    void setUp(MenuItem item) {
    }

    /** The item was tapped. */
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        return listener != null && listener.onMenuItemClick(item);
    }

    /** Shows the control in a dialog titled with the entry; finished runs when it closes. */
    AlertDialog showDialog(MenuToolbar toolbar, View control, final Runnable finished) {
        AlertDialog dialog = new AlertDialog.Builder(toolbar.getDialogContext())
                .setTitle(title)
                .setView(control)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (finished != null)
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    finished.run();
                }
            });
        dialog.show();
        return dialog;
    }
}
