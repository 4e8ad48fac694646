package com.solvelin.appsupport.adapter.item;

/**
 * The themes the user can pick (sett_theme). Resource ids are style names (res/values/themes.xml),
 * resolved by AH.getTheme; the colours are each theme's colorPrimary.
 */
public class ThemeInfo {

    public static String defaultThemeResourceId = "AppTheme";
    public static String[] themesNames = {"Indigo", "Dark"};
    public static String[] themesResourceIds = {"AppTheme", "AppThemeDark"};
    public static int[] themesColors = {0xFF3F51B5, 0xFF37474F};
}
