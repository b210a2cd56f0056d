/*
 * Static helpers for API 21+ window insets used with InsetsAware views. enableInsetsListener lets
 * such a view lay out under the system bars and sends each inset dispatch to its setChildInsets,
 * consuming the insets. applyInsetsForGravity and applyInsetsAsMargins keep the top and bottom
 * insets but only the side inset matching the gravity, then dispatch the result to a child or copy
 * it into margins. Insets are passed as Object and cast to WindowInsets.
 */
package com.quatefen.open.widget;

import android.annotation.TargetApi;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * API21以上時のみに呼び出し可能なWindowInsets関連ヘルパー
 */
@TargetApi(21)
class WindowInsetsHelper {

    /**
     * WindowInsetsの変化を監視するリスナをアタッチする
     * @param view
     */
    public static void enableInsetsListener(View view) {
        // Views that are not InsetsAware are left untouched; the listener relies on this because
        // it casts the view to InsetsAware.
        if(view instanceof InsetsAware) {
            view.setOnApplyWindowInsetsListener(new InsetsListener());
            // These flags let content extend under the system bars, so the insets must be applied
            // by hand through the listener.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * 表示位置(Gravity)に連動したInsetsを子viewに伝播する
     * @param view 子view
     * @param windowInsets WindowInsets
     * @param openedGravity 表示位置
     */
    public static void applyInsetsForGravity(View view, Object windowInsets, int openedGravity) {
        WindowInsets i = (WindowInsets)windowInsets;
        if(openedGravity == Gravity.LEFT) {
            // LEFT zeroes the right inset and RIGHT zeroes the left. Insets 0,24,48,0 become
            // 0,24,0,0 for LEFT and 0,24,48,0 for RIGHT. Any other gravity value, such as START,
            // passes through unchanged because the comparison is exact.
            i = i.replaceSystemWindowInsets(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), 0, i.getSystemWindowInsetBottom());
        } else if(openedGravity == Gravity.RIGHT) {
            i = i.replaceSystemWindowInsets(0, i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
        }
        view.dispatchApplyWindowInsets(i);
    }

    public static void applyInsetsAsMargins(ViewGroup.MarginLayoutParams lp, Object windowInsets, int openedGravity) {
        WindowInsets i = (WindowInsets)windowInsets;
        if(openedGravity == Gravity.LEFT) {
            i = i.replaceSystemWindowInsets(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), 0, i.getSystemWindowInsetBottom());
        } else if(openedGravity == Gravity.RIGHT) {
            i = i.replaceSystemWindowInsets(0, i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
        }
        // The margins take the adjusted insets as they are, using the same side rule as
        // applyInsetsForGravity.
        lp.leftMargin = i.getSystemWindowInsetLeft();
        lp.topMargin = i.getSystemWindowInsetTop();
        lp.rightMargin = i.getSystemWindowInsetRight();
        lp.bottomMargin = i.getSystemWindowInsetBottom();
    }

    public static int getTopInset(Object windowInsets) {
        // A null inset object yields 0.
        return windowInsets!=null ? ((WindowInsets)windowInsets).getSystemWindowInsetTop() : 0;
    }

    /**
     * WindowInsetsを子viewに渡して消費するリスナ
     */
    static class InsetsListener implements View.OnApplyWindowInsetsListener {
        /**
         * Tells the view whether a top inset exists, then consumes the system window insets so
         * they are not applied again further down.
         */
        @Override
        public WindowInsets onApplyWindowInsets(View v, final WindowInsets insets) {
            ((InsetsAware) v).setChildInsets(insets, insets.getSystemWindowInsetTop() > 0);
            // システムによる自動insetsをさせないためにinsetsを消費する
            return insets.consumeSystemWindowInsets();
        }
    };

}
