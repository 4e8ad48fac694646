package com.solvelin.appsupport.components.menu;

/**
 * The top of a menu tree, shown by MenuToolbar.showMenu.
 */
public class MenuBuilder extends SubMenu {

    public MenuBuilder() {
        super("", 0);
    }
}
