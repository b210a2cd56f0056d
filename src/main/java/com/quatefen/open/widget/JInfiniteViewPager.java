/*
 * A pager that implements EventHandler so it can receive theme-change events. Its onEventChanged
 * body is empty, so a theme change does not alter the pager itself.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quatefen.open.widget.pager.InfiniteViewPager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;

/**
 * テーマ変更イベントに対応したページャウィジェット
 */
public class JInfiniteViewPager extends InfiniteViewPager implements EventHandler {
    public JInfiniteViewPager(Context context) {
        super(context);
    }

    public JInfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onEventChanged(ThemeSource themeSource) {

    }
}
