/*
 * A themed button that holds one Date and shows it as a fully formatted date. The readAttributes
 * hook installs a checked background and starts the button at the current time. Each setDate call
 * stores the value and renders the label again. A theme change is passed on to the background when
 * it handles events, and the minimum width is set again.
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

import java.util.Date;

/**
 * 日付選択ボタンウィジェット
 */
public class JDateButton extends JButton {
    private Date date;

    public JDateButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public JDateButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public JDateButton(Context context) {
        super(context);
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        init(context, attrs);
        this.setBackgroundDrawable(DrawableFactory.createCheckedDrawable(context));
        // Starts at the current moment, so the label is blank only after an explicit
        // setDate(null).
        setDate(new Date());
    }

    protected String formatDate() {
        // A null date shows an empty label instead of formatted text.
        if(date==null) {
            return "";
        }
        return QuatefenDateUtils.formatFullDate(getContext(), date);
    }

    public void setDate(Date date) {
        this.date = date;
        setText(formatDate(), TextView.BufferType.NORMAL);
    }

    @Override
    public void onEventChanged(ThemeSource themeSource) {
        super.onEventChanged(themeSource);

        Drawable drawable = this.getBackground();
        // Backgrounds that do not implement EventHandler are left unchanged by a theme change.
        if(drawable instanceof EventHandler) {
            ((EventHandler) drawable).onEventChanged(themeSource);
        }

        ToolbarBinder b = new ToolbarBinder();
        // 120 is converted with toPixels and then passed through scaleDimension. JTimeButton uses
        // toPixels(70F) without the extra scaling.
        setMinWidth(Math.round(b.scaleDimension(b.toPixels(120F))));
    }

}
