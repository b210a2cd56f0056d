/*
 * A JButton whose text colors come from the theme. Construction reads attributes through init and
 * then applies the current global theme at once. onEventChanged lets JButton apply its styling
 * first, then picks a text color and a pressed color. These depend on the red, blue and gray
 * flags, backColorType and the theme's fallbacks. It also sets a four-state ColorStateList and a
 * background from DrawableFactory.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;

/**
 * トグルButton
 */
public class JToggleButton extends JButton {
    /**
     * Set only from XML and only for 1, 2 or 3; 2 forces the section text color when no flag color
     * applies.
     */
    private Integer backColorType;

    public JToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JToggleButton(Context context) {
        super(context);
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The theme is applied right away so the button is styled before any theme event arrives.
        init(context, attrs);
        onEventChanged(ThemeManager.getInstance().getThemeSource());
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        if(attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JToggleButton);

            int type = a.getInt(ResourceIds.StyleableIds.JToggleButton_backColorType, 0);
            if(type == 1 || type == 2 || type == 3) {
                this.backColorType = type;
            }
        } finally {
            if(a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        super.onEventChanged(theme);

        theme.getPaletteHolder();
        CalendarColorSet colorSet = theme.getColorSet();

        Integer borderColor = null;
        Integer textColor   = null;
        Integer textColorPress = null;

        // The first flag that is set wins; with none set all three colors stay null and take the
        // fallbacks below.
        if (red){
            borderColor = colorSet.button_border_color_ok;
            textColor = colorSet.button_text_color_ok;
            textColorPress = colorSet.button_text_color_press_ok;

        } else if (blue){
            borderColor =  colorSet.button_border_color_action;
            textColor   =  colorSet.button_text_color_action;
            textColorPress = colorSet.button_text_color_press_action;

        } else if (gray) {
            borderColor = colorSet.button_border_color_cancel;
            textColor   = colorSet.button_text_color_cancel;
            textColorPress  = colorSet.button_text_color_press_cancel;
        }

        if(borderColor == null) {
            borderColor = colorSet.button_border_color == null ? colorSet.title_color : colorSet.button_border_color;
        }
        // Example: no flag and backColorType 1 gives toolbar_text_color when the theme defines it,
        // else section_text_color.
        if (textColor == null) {
            // ボタンの背景色タイプを指定して上書き
            if(backColorType != null && backColorType == 2) {
                textColor = colorSet.section_text_color;
            } else if (colorSet.toolbar_text_color == null) { // パーツ毎の指定なし
                textColor = colorSet.section_text_color;
            } else {
                textColor = colorSet.toolbar_text_color;
            }
        }
        if (textColorPress == null){
            textColorPress = colorSet.title_color;
        }

        // ColorStateList uses the first row whose states match, so this order decides which color
        // wins when states overlap.
        int[][] states = new int[][] {
                STATE_NORMAL,
                STATE_SELECTED,
                STATE_PRESSED,
                STATE_DISABLED
        };
        // The disabled color is the text color at alpha 127, about half opacity: 0xFF336699
        // becomes 0x7F336699.
        int[] colors = new int[] {
                textColor,
                textColorPress,
                textColorPress,
                Color.argb(127, Color.red(textColor), Color.green(textColor), Color.blue(textColor))
        };
        setTextColor(new ColorStateList(states, colors));

        // Replaces the background on every theme event with a new drawable for that theme.
        setBackgroundDrawable(DrawableFactory.createStrongDrawable(getContext(), theme, null));
    }
}
