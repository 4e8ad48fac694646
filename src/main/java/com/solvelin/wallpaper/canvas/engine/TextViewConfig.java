/*
 * Draws a configurable text string at a view's position. A field change goes through invalidate,
 * which reruns the update step for that field name, or every step when the field is null. These
 * steps keep textPaint, the StaticLayout and the horizontal alignment shift in step with TEXT,
 * COLOR, font family, size, bold and italic. The layout that draw uses is first built by the
 * invalidate call in initialize.
 */
package com.solvelin.wallpaper.canvas.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.FontsListMenu;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.wallpaper.canvas.R;
import com.solvelin.wallpaper.engine.Config;
import com.zalvotec.debug.D;

public class TextViewConfig extends ViewConfig<CanvasParams> {

    public String TEXT = "[TEXT]";

    public int COLOR = Color.BLUE;

    public float FONT_SIZE = 68;
    float FONT_SIZE_MIN = 48;
    float FONT_SIZE_MAX = 540;
    int FONT_SIZE_ICON = R.drawable.ic_format_size_black_24dp;

    public String FONT_FAMILY_NAME = "monospace";

    public boolean BOLD = false;

    public boolean ITALIC = false;
    int BOLD_ICON = R.drawable.ic_format_bold_black_24dp;
    int ITALIC_ICON = R.drawable.ic_format_italic_black_24dp;


    /**
     * Read by updateHorAlign to turn the text width into a left shift.
     */
    Paint.Align HOR_ALIGN = Paint.Align.LEFT;
    VAlign VER_ALIGN = VAlign.TOP;


    boolean glow = false;

    protected int glowColor;

    protected float glowRadius;


    TextPaint textPaint = new TextPaint();
    Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    StaticLayout mTextLayout;
    /**
     * Pixel shift added at draw time: 0 for LEFT, minus half the text width for CENTER, minus the
     * full width for RIGHT.
     */
    float alignDeltaX = 0;


    public TextViewConfig(@NonNull CanvasParams params) {
        super(params);
    }

    public TextViewConfig(@NonNull CanvasParams params, float positionX, float positionY) {
        super(params, positionX, positionY);
    }

    public TextViewConfig(@NonNull CanvasParams params, float positionX, float positionY, String text) {
        super(params, positionX, positionY);
        TEXT = text;
    }


    public enum VAlign {TOP, CENTER, BOTTOM}


    private static Typeface getTypeface(Context context, String nameAssetsFolder, int style) {

        // The name counts as a device font only when it appears in the device font family list;
        // otherwise FontInfo gets null for it.
        String deviceFontName = AR.indexOf(FontsListMenu.DEVICE_FONT_FAMILIES, nameAssetsFolder) != -1 ? nameAssetsFolder : null;
        FontInfo fi = new FontInfo(context.getAssets(), nameAssetsFolder, deviceFontName);

        return fi.tryGetTypeface();
    }

    // Returns the line height with the current paint's setting.
    private static float getLineHeightInPx(@NonNull Paint paint, @Nullable Paint.FontMetrics fm) {
        if (fm == null)
            fm = paint.getFontMetrics();
        else
            paint.getFontMetrics(fm);

        // Descent below the baseline plus ascent above it (ascent is negative), plus leading,
        // rounded. The clamps count a positive ascent or negative descent as zero. For example,
        // ascent -50.3, descent 13.2 and leading 0 give 63.5, which rounds to 64.
        return Math.round(Math.max(0f, fm.descent) - Math.min(0f, fm.ascent) + fm.leading);
    }

    /**
     * Sets a text size whose measured line height roughly equals fitToHeight. When fm is given it
     * is reused to receive the metrics.
     */
    public static void setFontLineHeightInPx(Paint p, float fitToHeight, @Nullable Paint.FontMetrics fm) {
        p.setTextSize(fitToHeight);
        // this text size may not result in the same line height as the actual text size, so apply a correction
        float realHeight = getLineHeightInPx(p, fm);
        if (Math.abs(realHeight - fitToHeight) > 1) {
            // One proportional correction, applied only when the error exceeds 1px. For example,
            // target 68 with measured 80 gives round(68 × 0.85) = 58.
            p.setTextSize(Math.round(fitToHeight * (fitToHeight / realHeight)));
        }
    }


    @Override
    public void initialize(@NonNull String reason) {
        super.initialize(reason);

        updateHorAlign();
        textPaint.setAntiAlias(true);
        // A null field matches every branch of invalidate, so this one call sets up color, text
        // layout, font, size, bold and italic.
        invalidate();
    }

    void updateHorAlign() { // TODO : slow because this is called for every minor fontSize change
        // Reset first so that switching back to LEFT clears an old shift.
        alignDeltaX = 0;
        if (HOR_ALIGN != Paint.Align.LEFT) {
            float w = getTextWidth(TEXT);
            if (HOR_ALIGN == Paint.Align.CENTER) alignDeltaX = -w / 2f;
            if (HOR_ALIGN == Paint.Align.RIGHT) alignDeltaX = -w;
        }
    }

    float getTextWidth(String txt) {
        // Sums the per-character advance widths, so an empty string gives 0.
        float[] widths = new float[txt.length()];
        textPaint.getTextWidths(txt, 0, txt.length(), widths);
        float textWidth = 0;
        for (float w : widths)
            textWidth += w;
        return textWidth;
    }

    public void setFontSize(float fontSize) {
        // Exact float comparison: setting the same size skips the relayout.
        if (fontSize != FONT_SIZE) {
            FONT_SIZE = fontSize;
            updateFontSize();
        }
    }

    private void updateFontSize() {
        // FONT_SIZE is unscaled. It is multiplied by params.SCALE and rounded, so 68 at scale 1.5
        // targets a 102px line height.
        setFontLineHeightInPx(textPaint, Math.round(FONT_SIZE * params.SCALE), fontMetrics);
        // Layout and alignment both depend on the paint's size, so they are rebuilt after it
        // changes.
        updateTextLayout();
        updateHorAlign();
    }

    @Override
    public void invalidate(final Config.FieldInfo fi) {
        if (!initialised)
            throw new Error("Invalid state: not initialised");

        // Field names are matched as exact strings, so renaming a field without changing its
        // string here stops its refresh.
        if (fi == null || fi.name.equals("COLOR"))
            updateColor();

        if (fi == null || fi.name.equals("TEXT"))
            updateText();

        // updateFontName also reruns updateFontSize, so on a full refresh the size step runs
        // twice.
        if (fi == null || fi.name.equals("FONT_FAMILY_NAME"))
            updateFontName();

        if (fi == null || fi.name.equals("FONT_SIZE"))
            updateFontSize();

        // Bold is simulated by the paint rather than taken from a bold typeface.
        if (fi == null || fi.name.equals("BOLD"))
            textPaint.setFakeBoldText(BOLD);

        // Italic is simulated by a horizontal skew of -0.25.
        if (fi == null || fi.name.equals("ITALIC"))
            textPaint.setTextSkewX(ITALIC ? -0.25f : 0);
    }


    public void setColor(int color) {
        if (color != COLOR) {
            COLOR = color;
            updateColor();
        }
    }

    protected void updateColor() {
        textPaint.setColor(COLOR);
    }


    public void setFontName(String fontFamilyName) {
        // Unlike the other setters, this always reloads the typeface, even when the name is
        // unchanged.
        FONT_FAMILY_NAME = fontFamilyName;
        updateFontName();
    }

    private void updateFontName() {
        if (params == null) {
            D.w("this=" + this);
            D.w("params=" + params);
        }
        // Style is passed as 0 because bold and italic are applied through paint flags instead.
        Typeface tf = getTypeface(params.context, FONT_FAMILY_NAME, 0);
        textPaint.setTypeface(tf);
        updateFontSize();
    }


    public void setText(@NonNull String text) {
        // Equal text is skipped, which avoids rebuilding the layout and remeasuring.
        if (!text.equals(TEXT)) {
            TEXT = text;
            updateText();
        }
    }


    protected void updateText() {
        updateTextLayout();
        updateHorAlign();
    }


    @Override
    public void draw(Canvas canvas, int canvasLeft, int canvasTop) {

        drawText(canvas, canvasLeft, canvasTop);

        // The text goes down before super.draw, whose base version draws nothing.
        super.draw(canvas, canvasLeft, canvasTop);
    }


    private void updateTextLayout() {
        // Wraps TEXT at the background width with 1.25 line spacing and no extra spacing. It is
        // rebuilt whenever text, font or size changes.
        mTextLayout = new StaticLayout(TEXT,
                textPaint,
                params.bgWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.25f,
                0.0f,
                false);
    }


    private void drawText(Canvas canvas, float canvasLeft, float canvasTop) {
        // Draw the text
        canvas.save();
        // The translation moves to the view's pixel point plus the alignment shift. The
        // save/restore pair keeps it from affecting later draws.
        canvas.translate(canvasLeft + alignDeltaX, canvasTop);
        mTextLayout.draw(canvas);
        canvas.restore();
    }

}
