/*
 * Applies view scaling and theming to toolbar header views. It is a ViewScaler whose adjuster
 * factory is ToolbarViewFactory, and that factory in turn creates ToolbarBinder instances for
 * nested views. Each static bind helper creates a fresh binder and passes its arguments to apply,
 * filling in null and false for the options it does not take.
 */
package com.quatefen.open.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.AdjusterFactory;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ViewScaler;
import com.pasonatquila.pasonamypage.R;

/**
 * Scaleを適用するためのViewScalerクラス
 */
public class ToolbarBinder extends ViewScaler {
    /**
     * コンストラクタ
     */
    public ToolbarBinder() {
    }

    @Override
    protected AdjusterFactory createAdjusterFactory() {
        // Goes through createFactory so a subclass can override it and return its own
        // ToolbarViewFactory subtype.
        return createFactory();
    }

    /**
     * ViewFactoryを生成する。
     * @return ViewFactory
     */
    protected ToolbarViewFactory createFactory() {
        return new ToolbarViewFactory();
    }

    /**
     * ヘッダーのタイトルを設定する
     * @param headerView ヘッダー
     * @param headerText タイトル文字列
     */
    public static void setHeaderTitle(View headerView, String headerText) {
        View view = headerView.findViewById(R.id.header_title);
        // If there is no header_title view, or it is not a TextView, nothing changes.
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView)view).setText(headerText);
            }
        }
    }

    public static void bindDefault(View headerView) {
        // Takes the theme source from the ThemeManager singleton, with no base, colors or
        // dimension converter, and not in preview mode.
        new ToolbarBinder().apply(headerView, null, ThemeManager.getInstance().getThemeSource(), null, null, false);
    }

    public static void bindWith(View headerView, ThemeSource themeSource) {
        new ToolbarBinder().apply(headerView, null, themeSource, null, null, false);
    }

    public static void bindWithOptions(View headerView, ViewGroup base, ThemeSource themeSource, CalendarColorSet color, DimensionConverter dimension) {
        new ToolbarBinder().apply(headerView, base, themeSource, color, dimension, false);
    }

    public static void bind(View headerView, ViewGroup base, ThemeSource themeSource, CalendarColorSet color, DimensionConverter dimension, boolean viewPreviewMode) {
        // This is the only helper that lets the caller set the preview flag.
        new ToolbarBinder().apply(headerView, base, themeSource, color, dimension, viewPreviewMode);
    }

}
