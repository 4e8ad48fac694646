/*
 * Replaces the ListPreference's own dialog with an AlertDialog whose rows getRow builds: a radio
 * button marking the current value, an optional colour swatch and an optional subtitle. Colours
 * and subtitles are matched to entries by position and set by the caller through the two setters;
 * arrays shorter than the entries leave the later rows without them. Choosing a row asks the
 * change listener and, when it agrees, stores that entry value.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/** A ListPreference whose choices may show a colour swatch and a subtitle under each entry. */
public class ExtListPreference extends ListPreference {

    /**
     * Null means no swatches; entry i uses colour i.
     */
    int[] entriesColors;
    CharSequence[] entriesSubtitles;

    public ExtListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntriesColors(int[] colors) {
        entriesColors = colors;
    }

    public void setEntriesSubtitles(CharSequence[] subtitles) {
        entriesSubtitles = subtitles;
    }

    @Override
    protected void onClick() {
        final CharSequence[] entries = getEntries();
        final CharSequence[] values = getEntryValues();
        // -1 when no value is set or it is not among the entry values; then no radio is checked.
        final int selected = findIndexOfValue(getValue());
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setAdapter(new BaseAdapter() {
                    public int getCount() {
                        // The row count follows the entries, so the entry values must be at least
                        // as long.
                        return entries.length;
                    }

                    public Object getItem(int position) {
                        return values[position];
                    }

                    public long getItemId(int position) {
                        return position;
                    }

                    public View getView(int position, View convertView, ViewGroup parent) {
                        // convertView is not reused; each call builds a fresh row.
                        return getRow(parent.getContext(), position, entries[position], position == selected);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = values[which].toString();
                        // callChangeListener can veto the choice; setValue stores it. The adapter
                        // dialog closes on the tap either way.
                        if (callChangeListener(value))
                            setValue(value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    View getRow(Context ctx, int position, CharSequence entry, boolean checked) {
        float dp = ctx.getResources().getDisplayMetrics().density;
        // Example: density 2 gives pad 32 px, vertical padding 16 px and a 48 px swatch.
        int pad = (int) (16 * dp);
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        RadioButton radio = new RadioButton(ctx);
        radio.setChecked(checked);
        // Not clickable or focusable, so taps reach the list row and its click listener.
        radio.setClickable(false);
        radio.setFocusable(false);
        row.addView(radio);
        if (entriesColors != null && position < entriesColors.length) {
            View swatch = new View(ctx);
            swatch.setBackgroundColor(entriesColors[position]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp));
            lp.rightMargin = pad / 2;
            row.addView(swatch, lp);
        }
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(ctx);
        title.setText(entry);
        title.setTextSize(18);
        texts.addView(title);
        if (entriesSubtitles != null && position < entriesSubtitles.length) {
            TextView subtitle = new TextView(ctx);
            subtitle.setText(entriesSubtitles[position]);
            subtitle.setTextSize(14);
            texts.addView(subtitle);
        }
        row.addView(texts);
        return row;
    }
}
