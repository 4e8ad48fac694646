package com.solvelin.appsupport.components.menu;

import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry holding entries: tapped, the toolbar shows them in its place.
 */
public class SubMenu extends ButtonMenu {

    public final List<ButtonMenu> subitems = new ArrayList<ButtonMenu>();

    public SubMenu(String title, int icon) {
        super(title, icon, null, null);
    }

    public void add(ButtonMenu item) {
        subitems.add(item);
    }

    @Override
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        toolbar.enter(this);
        return true;
    }
}
