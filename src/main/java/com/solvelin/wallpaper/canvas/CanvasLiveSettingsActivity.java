/*
 * Builds the wallpaper's settings menu by walking the renderer's Config fields and turning each
 * user-configurable one into a widget chosen by its value type and name. Nested configs become
 * submenus, floats and ints become seekbars, colour-named ints become colour pickers, booleans
 * become checkboxes, and strings become a font list, a spinner or a text field. Every widget's
 * listener goes through setSetting, which saves the value and invalidates the renderer. reset only
 * deletes the saved preference keys. resetConfig destroys the config, clears the menu and
 * optionsSubMenu, re-creates the config and then rebuilds the menu, in that order.
 */
package com.solvelin.wallpaper.canvas;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.FontsListMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.components.menu.TextMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.LiveSettingsActivity;
import com.solvelin.wallpaper.canvas.engine.CanvasEngineRenderer;
import com.solvelin.wallpaper.canvas.engine.CanvasViewConfig;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;
import com.solvelin.wallpaper.engine.Config;
import com.solvelin.wallpaper.engine.SbConfig;
import com.zalvotec.debug.D;

public abstract class CanvasLiveSettingsActivity<CER extends CanvasEngineRenderer> extends LiveSettingsActivity<CER> {

    /**
     * Submenu that receives the Reset and More buttons. It is set by initConfigSubMenu when the
     * config has an OPTIONS field, and otherwise created in getMenuBuilder. resetConfig clears it
     * so that a rebuild does not reuse the old instance.
     */
    SubMenu optionsSubMenu;

    public CanvasLiveSettingsActivity() {
        D.w();
    }

    @Override
    protected MenuToolbar.MenuBuilderGetter getMenuBuilderGetter() {
        return new MenuToolbar.MenuBuilderGetter() {
            @Override
            public MenuBuilder getMenuBuilder() {

                MenuBuilder builder = new MenuBuilder();
                // With a null config, only the options submenu is built and the error is logged.
                CanvasViewConfig config = engineRenderer.getConfig();
                if(config != null)
                    initConfigSubMenu(config, builder, R.drawable.ic_settings_black_24dp, engineRenderer);
                else
                    D.e("ERROR config=" + config);

                // If an OPTIONS field already created optionsSubMenu, it is already attached
                // inside the config submenu, so it is only created and attached here when still
                // null.
                if(optionsSubMenu == null) {
                    optionsSubMenu = new MoreSubMenu();
                    addToSubMenu(builder, optionsSubMenu);
                }
                optionsSubMenu.add(new ButtonMenu("Reset", R.drawable.ic_undo_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        reset();
                        // Returning false leaves the click unconsumed, so the menu's default
                        // handling still runs.
                        return false;
                    }
                }, null));
                optionsSubMenu.add(new ButtonMenu("More", R.drawable.ic_settings_black_24dp, new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openSettings();
                        return false;
                    }
                }, null));

                return builder;
            }
        };
    }

    /**
     * Removes the stored preference key of each user-configurable field, including those of nested
     * configs, and skips fields without a key. It edits only the preferences, not the live config
     * or the renderer, and apply() writes them asynchronously.
     */
    protected void reset() {
        Config config = engineRenderer.getConfig();
        final SharedPreferences.Editor editor = AH.getSettings(this).edit();
        config.runForEachFieldInfoRecursive(new Config.ConfigFieldInfoRunnable() {
            public void run(@NonNull Config config, @Nullable Config.FieldInfo fi, @Nullable Object value) {
                if(fi != null && fi.isUserConfigurable) {
                    String key = config.getFieldSettingKey(fi);
                    if(key != null)
                        editor.remove(key);
                }
            }
        });
        editor.apply();
    }

    /**
     * The old config is destroyed before the renderer creates a new one. Both optionsSubMenu and
     * the menu are cleared before initMenu so that the rebuild makes a fresh options submenu
     * instead of appending Reset and More to the old one.
     */
    public void resetConfig()
    {
        D.w("");
        engineRenderer.getConfig().destroy();
        optionsSubMenu = null;
        menuToolbar.getMenu().clear();
        engineRenderer.initConfig();
        initMenu();
    }


    public static String getTranslatedString(Context context, String str) {
        return AH.getTranslatedString(context, str, true);
    }

    /**
     * Adds the Config class values to the menu
     */
    protected void initConfigSubMenu(@NonNull final Config<?> config, final ButtonMenu subMenu, int defaultIcon, final CER engineRenderer) {

        // Fields are visited in getOrderedFields order, which becomes the menu order. Each
        // configurable field must hold a non-null value, because its runtime class picks the
        // widget.
        for(final Config.FieldInfo fi : config.getOrderedFields()) {
            if(!fi.isUserConfigurable)
                continue;
            final String fieldName = fi.name;

            // Branch order matters: the colour-name test runs before the plain Integer case, and
            // the font-name and _VALUES tests run before the plain text case.
            if(Config.class.isAssignableFrom(fi.get().getClass())) {

                Config subConfig = ((Config) fi.get());
                int icon = config.getFieldIcon(fi, defaultIcon);
                ButtonMenu subsubMenu;
                // A field named OPTIONS becomes the shared MoreSubMenu, so getMenuBuilder later
                // adds Reset and More to it rather than creating a second one.
                if(fi.name.equals("OPTIONS")) {
                    optionsSubMenu = new MoreSubMenu();
                    subsubMenu = optionsSubMenu;
                }
                else if(subConfig instanceof SbConfig)
                    subsubMenu = new SeekbarsSubMenu(getTranslatedString(this, fi.name), icon);
                else
                    subsubMenu = new SubMenu(getTranslatedString(this, fi.name), icon);
                addToSubMenu(subMenu, subsubMenu);
                // Recursion passes this submenu's icon down as the default for the nested fields.
                initConfigSubMenu(subConfig, subsubMenu, icon, engineRenderer);

            } else if(Float.class.isAssignableFrom(fi.get().getClass())) {

                float val = (float) fi.get();
                // Bounds come from companion fields named after the field. A field SPEED reads
                // SPEED_MIN and SPEED_MAX, and optionally SPEED_SHOW_AS_PERCENTAGE, which defaults
                // to false.
                boolean showAsPercentage = (boolean) config.getIfExists(fieldName + "_SHOW_AS_PERCENTAGE", false);
                final Context context = this;
                addToSubMenu(subMenu, new SeekbarMenu(getTranslatedString(this, fi.name), config.getFieldIcon(fi, R.drawable.ic_swap_horiz_black_24dp), this,
                        val, (float) config.get(fieldName + "_MIN"), (float) config.get(fieldName + "_MAX"), showAsPercentage, 0, null, new SeekbarMenu.OnChangedListener() {
                    @Override
                    public void onChanged(double value) {
                        // The seekbar reports a double, which is narrowed to float so the saved
                        // value matches the field's type.
                        setSetting(context, config, fi, (float) value, engineRenderer);
                    }
                }));

            } else if(Integer.class.isAssignableFrom(fi.get().getClass()) && isColorField(fi)) {

                int val = (int) fi.get();
                final Context context = this;
                addToSubMenu(subMenu, new ColorMenu(getTranslatedString(this, fi.name), config.getFieldIcon(fi, R.drawable.ic_color_lens_black_24dp), val, this, new ColorMenu.OnColorChangedListener() {
                    @Override
                    public void onChanged(int color, boolean fromUser) {
                        setSetting(context, config, fi, color, engineRenderer);
                    }
                }));

            } else if(Integer.class.isAssignableFrom(fi.get().getClass())) {

                // The _MIN and _MAX companions are cast to float here too, so they must be stored
                // as Float even for int fields.
                int val = (int) fi.get();
                final Context context = this;
                addToSubMenu(subMenu, new SeekbarMenu(getTranslatedString(this, fi.name), config.getFieldIcon(fi, R.drawable.ic_iso_black_24dp), this,
                        val, (float) config.get(fieldName + "_MIN"), (float) config.get(fieldName + "_MAX"), false, 0, null, new SeekbarMenu.OnChangedListener() {
                    @Override
                    public void onChanged(double value) {
                        // The cast truncates toward zero, so a seekbar value of 4.7 is saved as 4.
                        setSetting(context, config, fi, (int) value, engineRenderer);
                    }
                }));

            } else if(Boolean.class.isAssignableFrom(fi.get().getClass())) {

                boolean val = (boolean) fi.get();
                final Context context = this;
                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The saved value is the item's checked state at the time of the click.
                        setSetting(context, config, fi, item.isChecked(), engineRenderer);
                        return false;
                    }
                };
                addToSubMenu(subMenu, new CheckMenu(getTranslatedString(this, fi.name), 0, val, listener));

            } else if(String.class.isAssignableFrom(fi.get().getClass()) && fi.name.equals("FONT_FAMILY_NAME")) {

                String currentFontName = (String) fi.get();
                final Context context = this;
                // The font list previews the sibling TEXT value when the config has one; otherwise
                // the preview text is null.
                addToSubMenu(subMenu, new FontsListMenu(getTranslatedString(this, fi.name), config.getFieldIcon(fi, R.drawable.ic_font_download_black_24dp), currentFontName, (String) config.getIfExists("TEXT"), null, new FontsListMenu.OnChangedListener() {
                    @Override
                    public void OnChanged(FontInfo info) {
                        setSetting(context, config, fi, info.getName(), engineRenderer);
                    }
                }));

            } else if(String.class.isAssignableFrom(fi.get().getClass()) && config.getIfExists(fieldName + "_VALUES") != null) {

                // A String field with a NAME_VALUES array becomes a spinner. Each entry shows its
                // translated label but saves the raw string.
                String val = (String) fi.get();
                AbstractSpinnerMenu menu = new AbstractSpinnerMenu<String>(getTranslatedString(this, fi.name), config.getFieldIcon(fi, R.drawable.ic_check_black_24dp), val);
                for(String str : (String[]) config.get(fieldName + "_VALUES"))
                    menu.add(getTranslatedString(this, str), str, 0);
                final Context context = this;
                menu.setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int pos, @NonNull String value) {
                        setSetting(context, config, fi, value, engineRenderer);
                    }
                });
                addToSubMenu(subMenu, menu);

            } else if(String.class.isAssignableFrom(fi.get().getClass())) {

                String val = (String) fi.get();
                final Context context = this;
                // Every change reported by the text menu is saved, whether or not finished is set.
                addToSubMenu(subMenu, new TextMenu(getTranslatedString(this, fi.name), config.getFieldIcon(fi, R.drawable.ic_mode_edit_black_24dp), this, val, 0, new TextMenu.OnChangedListener() {
                    @Override
                    public void onChanged(String value, boolean finished) {
                        setSetting(context, config, fi, value, engineRenderer);

                        // Keeps font previews in step with the text: when a TextViewConfig's TEXT
                        // changes, every FontsListMenu in the same submenu shows the new value.
                        if(config instanceof TextViewConfig && fi.name.equals("TEXT")) {
                            if (subMenu instanceof SubMenu)
                                for (ButtonMenu bm : ((SubMenu) subMenu).subitems)
                                    if (bm instanceof FontsListMenu)
                                        ((FontsListMenu) bm).setPreviewText(value);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Single path for all widget changes: the value is persisted first, then the renderer is
     * invalidated so the next draw uses it.
     */
    public void setSetting(Context context, Config config, Config.FieldInfo fi, Object value, CER engineRenderer) {
        config.saveSetting(context, fi, value);
        engineRenderer.invalidate();
    }

    /**
     * The substring test ignores case and can match anywhere in the name, so BACKGROUND_COLOR_MODE
     * would also count as a colour field.
     */
    public boolean isColorField(Config.FieldInfo fi) {
        // "TEXT_COLOR" lowercases to "text_color", so it is a colour field; "COLORS" or "colors"
        // (a count of colours) is not.
        return (fi.name.toLowerCase().contains("color") && !fi.name.toLowerCase().contains("colors"));
    }

    /**
     * A SeekbarsSubMenu accepts only SeekbarMenu items, so the subitem is cast. Any other parent
     * must be a SubMenu, or the cast throws ClassCastException.
     */
    void addToSubMenu(ButtonMenu menu, ButtonMenu subitem) {
        if(menu instanceof SeekbarsSubMenu)
            ((SeekbarsSubMenu)menu).add((SeekbarMenu) subitem);
        else
            ((SubMenu)menu).add(subitem);
    }
}
