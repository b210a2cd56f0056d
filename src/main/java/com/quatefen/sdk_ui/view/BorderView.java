/*
 * Draws a themed separator line. The border type read from layout attributes selects which theme
 * color fills the view and how thick the line is, and that thickness is written into the layout
 * params' width or height depending on orientation. Styling runs in each constructor and again
 * whenever onEventChanged delivers a new theme source, which is taken from an explicitly set
 * ThemeSource or else from the ThemeManager singleton.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * ボーダービュー
 *
 */
public class BorderView extends View implements EventHandler {
    private ThemeSource design = null;
    private CalendarColorSet colorSet = null;
    private Integer borderType;

    public BorderView(Context context) {
        super(context);
        this.readAttributes(context, null, 0);
        this.applyStyle();
    }

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context, attrs, 0);
        this.applyStyle();
    }

    public BorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readAttributes(context, attrs, defStyle);
        this.applyStyle();
    }

    protected void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        if(attrs == null) {
            return;
        }
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.BorderView);
            int type = a.getInt(ResourceIds.StyleableIds.BorderView_borderType, 0);
            // Only types 1 to 4 are kept; 0 or any other value leaves borderType null, which is
            // styled like a plain section border.
            if (type == 1 || type == 2 || type == 3 || type == 4) {
                borderType = type;
            }
        } finally {
            if(a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Colors come directly from the given design's palette holder, so a color set passed to
     * setColorSet does not affect the border; for types other than 4, a missing color gives
     * thickness 0 and leaves the background unchanged.
     */
    private void setStyle(ThemeSource design) {
        ThemeColors colorUtil = design.getPaletteHolder();
        int thick;
        if (borderType != null && borderType == 3) {
            if(colorUtil.hasCalendarBorderColor()) {
                setBackgroundColor(colorUtil.getCalendarBorderColor());
                thick = getBorderThick();
            } else {
                thick = 0;
            }
        } else if (borderType != null && borderType == 4) {
            if(colorUtil.hasSectionBorderColor()) {
                setBackgroundColor(colorUtil.getSectionBorderColor());
            } else {
                // Type 4 always shows a line: without a section border color it uses a blend of
                // the section background and the palette background.
                setBackgroundColor(ThemeColors.blend(colorUtil.getSectionBackColor(), colorUtil.getPalette().back_color, 4, 6));
            }
            thick = (int)design.getDimensionConverter().scale(1.0F);
        } else if(colorUtil.hasSectionBorderColor()){
            setBackgroundColor(colorUtil.getSectionBorderColor());
            thick = getBorderThick();
        } else {
            thick = 0;
        }
        // At construction the view usually has no layout params yet, so only the color applies
        // until a later onEventChanged call sizes it.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if(layoutParams != null) {
            // A view stretched to the parent's height is treated as a vertical line and gets the
            // thickness as its width, otherwise as its height; setLayoutParams runs only on a
            // change, avoiding needless relayouts.
            if(layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                if(layoutParams.width != thick) {
                    layoutParams.width = thick;
                    setLayoutParams(layoutParams);
                }
            } else {
                if(layoutParams.height != thick) {
                    layoutParams.height = thick;
                    setLayoutParams(layoutParams);
                }
            }
        }
    }

    private void applyStyle() {
        setStyle(getDesign());
    }

    private int getBorderThick() {
        // Layout previews have no theme to query, so a one-pixel line is used there.
        if (isInEditMode()) {
            return Math.round(1.0F);
        }

        ThemeColors colorUtil = getDesign().getPaletteHolder();
        // Type 1 uses the palette's scaled small size, type 4 the converter's scale of 1.0, and
        // every other type the scaled line width.
        return Math.round(
                (borderType != null && borderType == 1) ? colorUtil.getScaledSmallSize() :
                (borderType != null && borderType == 4) ? getDesign().getDimensionConverter().scale(1.0F) :
                    colorUtil.getScaledLineWidth());
    }

    public void setDesign(ThemeSource design) { this.design = design; }

    public void setColorSet(CalendarColorSet colorSet) { this.colorSet = colorSet; }

    protected ThemeSource getDesign() {
        if (design != null) {
            return design;
        }
        return ThemeManager.getInstance().getThemeSource();
    }

    protected CalendarColorSet getColorSet() {
        // Lookup order is the explicit color set, then the explicit design's color set, then the
        // current design's.
        if (colorSet != null) { return colorSet; }
        if (design != null) {
            CalendarColorSet colorSet = design.getColorSet();
            if (colorSet != null) { return colorSet; }
        }
        return getDesign().getColorSet();
    }

    protected ThemeColors getColorUtil() {
        if (colorSet != null) {
            // An explicit color set gets a new ThemeColors wrapper on each call rather than the
            // design's palette holder.
            return new ThemeColors(getDesign(), colorSet);
        }
        if (design != null) {
            ThemeColors colorUtil = design.getPaletteHolder();
            if (colorUtil != null) {
                return colorUtil;
            }
        }
        return getDesign().getPaletteHolder();
    }

    @Override
    public void onEventChanged(ThemeSource source) {
        // Stores the source first so later getDesign calls return it, then restyles with it.
        setDesign(source);
        setStyle(source);
    }

}
