package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * TextViewConfig that scrolls its text in line by line
 */
public class ScrollingTextViewConfig extends TextViewConfig {

    /**
     * Cleared by showText; the shown lines are kept in outText instead.
     */
    public String TEXT = "";
    int maxLines = 5;
    int maxRowChars = 41; // todo recalculate due to font size
    String[] displayedLines;
    ArrayList<String> pendingLines = new ArrayList<String>();

    /**
     * Time is cut into slots of this length; one pending line appears per slot.
     */
    int delay = 500; // milisec between lines
    private long lastTimeId = 0;
    String outText = "";

    Calendar time;

    public ScrollingTextViewConfig(CanvasParams params, float x, float y) {
        super(params, x, y);
    }

    @Override
    public void initialize(@NonNull String name) {
        super.initialize(name);

        updateDisplayedLines();
    }

    public void setMaxLines(int count) {
        maxLines = count;
        updateDisplayedLines();
    }

    public void setCalendar(Calendar time) {
        this.time = time;
    }

    /**
     * Queues the lines of the text, they scroll in one per delay step
     * @param text text to display
     */
    public synchronized void showText(String text) {
        // Without params or a calendar the text is dropped, since the slot baseline comes from the
        // calendar.
        if (params == null || time == null) return;
        String[] lines = text.split("\n");
        // A blank line is queued first to separate this block from the previous one.
        pendingLines.add("");
        // in landscape, split the lines by the colon char
        for (String line : lines) {
            if (params.isLandscape) {
                int colonI = line.indexOf(":"), len = line.length();
                // Splits only when the colon is not the last char. The value ends at index 20 of
                // the whole line, so the colon must come before index 20.
                if (colonI > -1 && colonI < len - 1) {
                    pendingLines.add(line.substring(0, colonI + 1));
                    pendingLines.add(line.substring(colonI + 1, Math.min(len, 20)).trim());
                } else {
                    pendingLines.add(line);
                }
            } else {
                pendingLines.add(line);
            }
        }

        TEXT = "";
        // Sets the baseline so the first line appears in the next slot, not in the current one.
        lastTimeId = time.getTimeInMillis() / delay;
    }

    void updateDisplayedLines() {
        // A new array on a size change discards the lines already shown.
        if (displayedLines == null || displayedLines.length != maxLines)
            displayedLines = new String[maxLines];
    }

    boolean isScrolling() {
        return pendingLines.size() > 0;
    }

    @Override
    public synchronized void draw(Canvas c, int x, int y) {
        // setCalendar must have been called before the first draw.
        final long timeMs = time.getTimeInMillis();
        final long timeIdNow = timeMs / delay;
        // Advances at most one line per slot, however often draw runs.
        if (timeIdNow > lastTimeId) {
            lastTimeId = timeIdNow;

            // if there is some needing to be displayed, put one pending line someware.
            if (pendingLines.size() > 0) {
                String line = pendingLines.remove(0);
                // shift lines up by one, the new line goes at the bottom
                for (int i = 0; i < maxLines - 1; i++)
                    displayedLines[i] = displayedLines[i + 1];
                displayedLines[maxLines - 1] = line;

                outText = "";
                for (int i = 0; i < maxLines; i++) {
                    String s = displayedLines[i];
                    // Slots not yet filled render as empty lines, so the text stays at the bottom.
                    if (s == null) {
                        outText += "\n";
                    } else {
                        outText += s.substring(0, Math.min(s.length(), maxRowChars));
                        if (i < maxLines - 1) outText += "\n";
                    }
                }
            }

            // The cursor shows in the first half of each second; with a 500 ms delay every slot
            // change flips it.
            setText(outText + (timeMs % 1000 < 500 ? "_" : ""));
        }
        super.draw(c, x, y);
    }
}
