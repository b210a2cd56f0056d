/*
 * A state list background for calendar cells: transparent when idle and the scheme's selected-cell
 * color when pressed, selected or focused, with an optional rounded border drawn over whichever
 * state drawable is shown. Colors come from the given scheme or, when it is null, from
 * ThemeManager.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;

public class CellStateDrawable extends StateListDrawable {
    /**
     * Read on each bordered draw, so a change affects the border at once; the NamedColorDrawables
     * keep the scheme passed at construction.
     */
    public CalendarColorSet colorScheme;
    /** セル色描画後に全セル共通の枠をつけるか、不要か */
    public boolean bordered = false;

    public CellStateDrawable(Context context) {
        this(context, null);
    }

    public CellStateDrawable(Context context, CalendarColorSet colorScheme) {
        super();
        this.colorScheme = colorScheme;
        // StateListDrawable uses the first entry whose state set matches, so order decides:
        // without window focus the cell is transparent, and a focused, disabled cell shows the
        // selected color only while pressed.
        Drawable magicPixel = new ColorDrawable(0x00000000);
        Drawable selection = new NamedColorDrawable(context, "cell_back_color_selected", null, colorScheme);
        Drawable selection2 = new NamedColorDrawable(context, "cell_back_color_selected", null, colorScheme);

        this.addState(new int[]{
                -android.R.attr.state_window_focused
        }, magicPixel);
        this.addState(new int[]{
                android.R.attr.state_focused ,
                -android.R.attr.state_enabled ,
                android.R.attr.state_pressed
        }, selection);
        this.addState(new int[]{
                android.R.attr.state_focused ,
                -android.R.attr.state_enabled
        }, magicPixel);

        this.addState(new int[]{
                android.R.attr.state_focused ,
                android.R.attr.state_pressed
        }, selection);
        this.addState(new int[]{
                -android.R.attr.state_focused ,
                android.R.attr.state_pressed
        }, selection);

        this.addState(new int[]{
                android.R.attr.state_selected
        }, selection);


        this.addState(new int[]{
                android.R.attr.state_focused
        }, selection2);

        this.addState(new int[]{
                android.R.attr.state_selected
        }, magicPixel);
        // States reaching this point are neither pressed, focused nor selected, and end up
        // transparent.
        this.addState(new int[]{
                -android.R.attr.state_selected
        }, magicPixel);

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!this.bordered) {
            return;
        }
        CalendarColorSet cs;
        cs = this.colorScheme != null ? this.colorScheme : ThemeManager.getInstance().getColorSet();
        DimensionConverter palette = ThemeManager.getInstance().getDimensionConverter();
        Rect bounds = getBounds();
        // The border is inset 2dp on each side plus one extra pixel at the bottom, stroked 2dp
        // wide in title_color with 1px corners.
        float adjustX = palette.dpToPx(2.0f);
        float adjustY = palette.dpToPx(2.0f);
        RectF rect = new RectF(bounds);

        rect.left += adjustX;
        rect.top += adjustY;
        rect.right -= adjustX;
        rect.bottom -= adjustY + 1;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(palette.dpToPx(2.0f));
        paint.setColor(cs.title_color);
        canvas.drawRoundRect(rect, 1, 1, paint);
    }
}
