package com.solvelin.appsupport.components.menu;

/**
 * Entries that go into the toolbar's overflow ("more") menu of the level that holds them.
 */
public class MoreSubMenu extends SubMenu {

    public MoreSubMenu() {
        super("Options", 0);
    }
}
