/*
 * Groups SeekbarMenu entries and, when tapped, shows all their controls stacked in one dialog
 * instead of opening a toolbar level.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.MenuItem;
import android.widget.LinearLayout;

/**
 * A group of seekbars shown together in one dialog.
 */
public class SeekbarsSubMenu extends SubMenu {

    public SeekbarsSubMenu(String title, int icon) {
        super(title, icon);
    }

    public void add(SeekbarMenu item) {
        super.add(item);
    }

    @Override
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        Context context = toolbar.getDialogContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Each entry is cast to SeekbarMenu, as add(SeekbarMenu) supplies them; each control keeps
        // its own value and listener.
        for (ButtonMenu b : subitems)
            layout.addView(((SeekbarMenu) b).createControl(context));
        showDialog(toolbar, layout, null);
        return true;
    }
}
