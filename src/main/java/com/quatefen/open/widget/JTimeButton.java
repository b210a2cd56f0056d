/*
 * A themed button that shows a time of day stored as an Integer count of minutes. The
 * readAttributes hook installs a checked background and starts with no value. Each setMinutes call
 * stores the value and renders the label again through formatMinutesOfDay. A theme change is
 * passed on to the background when it handles events, and the minimum width is set again.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.JButton;

/**
 * 時刻選択ボタンウィジェット
 */
public class JTimeButton extends JButton {
    private Integer minutes;

    public JTimeButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public JTimeButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public JTimeButton(Context context) {
        super(context);
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        init(context, attrs);
        this.setBackgroundDrawable(DrawableFactory.createCheckedDrawable(context));
        // Starts unset; what a null value displays as is decided by formatMinutesOfDay.
        setMinutes(null);
    }

    protected String formatMinutes() {
        // Unlike JDateButton, a null value is not turned into an empty string here; it goes
        // straight to the formatter.
        return QuatefenDateUtils.formatMinutesOfDay(getContext(), minutes);
    }

    public void setMinutes(Integer minutes) {
        this.minutes = minutes;
        setText(formatMinutes(), TextView.BufferType.NORMAL);
    }

    @Override
    public void onEventChanged(ThemeSource themeSource) {
        super.onEventChanged(themeSource);

        Drawable drawable = this.getBackground();
        if(drawable instanceof EventHandler) {
            ((EventHandler) drawable).onEventChanged(themeSource);
        }

        ToolbarBinder b = new ToolbarBinder();
        // The minimum width is 70 converted only with toPixels, without the scaleDimension step
        // JDateButton applies.
        setMinWidth(Math.round(b.toPixels(70F)));
    }

}
