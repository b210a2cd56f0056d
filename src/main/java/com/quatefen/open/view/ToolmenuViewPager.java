/*
 * A view pager that keeps every page of its adapter alive and ignores all touch input, so pages
 * change only from code. After the parent handles a theme event, it paints its background with the
 * theme's back color.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.widget.JViewPager;

public class ToolmenuViewPager extends JViewPager {

    public ToolmenuViewPager(Context context) {
        super(context);
    }
    public ToolmenuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The offscreen limit equals the page count, so no page is destroyed when it goes off
        // screen. The limit is set before the adapter is attached.
        setOffscreenPageLimit(adapter.getCount());
        super.setAdapter(adapter);
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        super.onEventChanged(theme);
        setBackgroundColor(theme.getColorSet().back_color);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false from both touch methods means a swipe neither starts nor continues a
        // page drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Supplies a page width for the current position and reports the scroll offset of each
     * animating page.
     */
    public interface PageCallback {
        int getPageWidth(int currentPosition);

        /**
         * ページの位置と、その位置からのオフセット量です。
         * @param currentPosition カレントのページ
         * @param position アニメーションするページ
         * @param offset アニメーション値
         */
        void onPageScrolled(int currentPosition, int position, Object current, int offset);
    }
}
