package com.solvelin.appsupport.components.menu;

import android.view.MenuItem;

/**
 * A checkable entry (in the overflow, where its check shows); tapped, it toggles before its
 * listener reads isChecked().
 */
public class CheckMenu extends ButtonMenu {

    public boolean checked;

    public CheckMenu(String title, int icon, boolean checked, MenuItem.OnMenuItemClickListener listener) {
        super(title, icon, listener, null);
        this.checked = checked;
    }

    @Override
    boolean inOverflow() {
        return true;
    }

    @Override
    void setUp(MenuItem item) {
        item.setCheckable(true).setChecked(checked);
    }

    @Override
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        checked = !item.isChecked();
        item.setChecked(checked);
        return super.onClick(toolbar, item);
    }
}
