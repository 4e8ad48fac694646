/*
 * Tapping the entry lists every font from getFonts in a single-choice dialog, each row drawn in
 * its own typeface with the current preview text; picking one stores its name in font, passes its
 * FontInfo to the listener and closes the dialog. getFonts runs on each tap, and setPreviewText
 * takes effect at the next opening.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.components.helper.FontInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A choice of font: the device's font families, then the app's fonts in assets/fonts (*.ttf, named
 * without the extension), each shown in its own typeface with the preview text.
 */
public class FontsListMenu extends ButtonMenu {

    public interface OnChangedListener {
        void OnChanged(FontInfo info);
    }

    /**
     * Family names handed to Typeface.create; each one is both the name and the device font name
     * of its FontInfo.
     */
    public static final String[] DEVICE_FONT_FAMILIES = {"sans-serif", "sans-serif-light",
            "sans-serif-thin", "sans-serif-condensed", "sans-serif-medium", "sans-serif-black",
            "serif", "monospace", "serif-monospace", "casual", "cursive", "sans-serif-smallcaps"};

    public String font;
    public String previewText;
    final OnChangedListener onChangedListener;

    public FontsListMenu(String title, int icon, String font, String previewText, Object tag, OnChangedListener listener) {
        super(title, icon, null, tag);
        this.font = font;
        this.previewText = previewText;
        this.onChangedListener = listener;
    }

    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    public static List<FontInfo> getFonts(Context context) {
        AssetManager assets = context.getAssets();
        List<FontInfo> fonts = new ArrayList<FontInfo>();
        for (String family : DEVICE_FONT_FAMILIES)
            fonts.add(new FontInfo(assets, family, family));
        try {
            // Only .ttf files count; the last four characters are cut, so Title.ttf is listed as
            // Title.
            for (String file : assets.list("fonts"))
                if (file.endsWith(".ttf"))
                    fonts.add(new FontInfo(assets, file.substring(0, file.length() - 4), null));
        } catch (IOException e) {
            // If the folder cannot be listed, only the device families are offered.
            e.printStackTrace();
        }
        return fonts;
    }

    @Override
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        Context context = toolbar.getDialogContext();
        final List<FontInfo> fonts = getFonts(context);
        // -1 leaves no row checked; if two fonts share the name, the later one is checked.
        int checked = -1;
        for (int i = 0; i < fonts.size(); i++)
            if (fonts.get(i).getName().equals(font))
                checked = i;
        ArrayAdapter<FontInfo> adapter = new ArrayAdapter<FontInfo>(context, android.R.layout.simple_list_item_single_choice, fonts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The single-choice layout's view is a TextView subclass, so the cast holds and
                // super keeps the check mark.
                TextView row = (TextView) super.getView(position, convertView, parent);
                FontInfo info = getItem(position);
                // Example: with preview text Hello the serif row reads serif: Hello; without it,
                // just serif.
                row.setText(previewText != null ? info.getName() + ": " + previewText : info.getName());
                // An asset font that fails to load gives a null typeface here.
                row.setTypeface(info.tryGetTypeface());
                return row;
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the name is kept; the listener gets the whole FontInfo.
                        font = fonts.get(which).getName();
                        onChangedListener.OnChanged(fonts.get(which));
                        dialog.dismiss();
                    }
                })
                .show();
        return true;
    }
}
