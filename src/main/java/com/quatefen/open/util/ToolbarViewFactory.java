/*
 * Supplies the tree adjuster used when scaling toolbars. Each adjuster uses a new ToolbarBinder as
 * its ViewScaler and does not count JToolbarButton views as leaves.
 */
package com.quatefen.open.util;

import android.view.View;

import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.util.AdjusterFactory;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ViewScaler;

/**
 * ツールバー用のAdjusterFactory
 */
public class ToolbarViewFactory extends AdjusterFactory {

    @Override
    public ViewTreeVisitor createAdjuster(DimensionConverter converter, boolean preview) {
        // A new adjuster is created on each call and carries the converter and the preview flag.
        return new ToolbarChildBuilder(converter, preview);
    }

    /**
     * 各Viewのサイズ算出を行うBuilder
     */
    protected class ToolbarChildBuilder extends AdjusterFactory.TreeAdjuster {
        /**
         * コンストラクタ
         *
         * @param converter  DimensionConverter
         * @param preview プレビュー表示か
         */
        public ToolbarChildBuilder(DimensionConverter converter, boolean preview) {
            super(converter, preview);
        }

        @Override
        protected ViewScaler createHelper() {
            // Goes through createHeader so a subclass can supply a different ToolbarBinder.
            return createHeader();
        }

        /**
         * ViewScalerを生成する
         * @return ViewScaler
         */
        protected ToolbarBinder createHeader() {
            return new ToolbarBinder();
        }

        @Override
        protected boolean isLeafView(View v) {
            // A view must first count as a leaf under the base rule; toolbar buttons are then
            // excluded even when they pass it.
            if (!super.isLeafView(v)) {
                return false;
            }
            // ツールバーボタンは末端Viewとして扱わない
            return !(v instanceof JToolbarButton);
        }

    }
}
