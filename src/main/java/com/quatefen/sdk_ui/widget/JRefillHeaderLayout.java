/*
 * Header layout whose background follows the theme. With a theme set it becomes a transparent
 * rectangle; otherwise a background drawable that handles events is told of the change, or a plain
 * color is computed. That color starts from the palette's calendar header color, falls back to the
 * general back color when none is set, may take an alpha, and is then blended with the title color
 * or the section color.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

public class JRefillHeaderLayout extends AbstractRefillLinearLayout {
    private static final String TAG = "JRefillHeaderLayout";

    public JRefillHeaderLayout(Context context) {
        super(context);
    }

    public JRefillHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JRefillHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int resolveColor(ThemeSource theme) {
        // A null theme falls back to the stored design, for both the palette and colorId.
        ThemeColors colors = theme!=null ? theme.getPaletteHolder() : getDesign().getPaletteHolder();
        CalendarColorSet set = colors.getPalette();
        Integer colorId = theme!=null ? theme.getColorId() : getDesign().getColorId();
        if(colorId!=null) {
            // colorId is passed as the alpha argument of ThemeColors.withAlpha; when colorId is
            // null the header color is returned unchanged.
            return ThemeColors.withAlpha(set.calendar_header_back_color != null ? set.calendar_header_back_color : set.back_color, colorId);
        } else {
            return set.calendar_header_back_color != null ? set.calendar_header_back_color : set.back_color;
        }
    }

    @Override
    protected int getDefaultColor() {
        return resolveColor(getDesign());
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        // The theme is stored first so later calls through getDesign see it. Unlike resolveColor,
        // this method needs a non-null theme, since hasTheme is called on it.
        setDesign(theme);
        if(theme.hasTheme()) {
            setBackgroundResource(ResourceIds.ColorIds.transparent_rectangle);
        } else {
            Drawable background = getBackground();
            if(background instanceof EventHandler) {
                ((EventHandler)background).onEventChanged(theme);
            } else {
                // Tinted titles blend with the title color using weights 8 and 2; other titles
                // blend with the section back color using weights 9 and 1.
                if (theme.getPaletteHolder().isTitleTinted()) {
                    setBackgroundColor(ThemeColors.blend(resolveColor(theme), theme.getPaletteHolder().getPalette().title_color, 8, 2));
                } else {
                    setBackgroundColor(ThemeColors.blend(resolveColor(theme), theme.getPaletteHolder().getSectionBackColor(), 9, 1));
                }
            }
        }
    }

}
