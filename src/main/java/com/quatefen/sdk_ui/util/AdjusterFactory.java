/*
 * Builds a visitor that walks an Android view tree and rescales leaf views by a ViewScaler's scale
 * factor, then passes a theme to views that implement EventHandler. visitTree goes depth-first and
 * calls visit on each node before its children. The original text size, height, width, margin and
 * padding come from ViewScaler's getDefault helpers, which store them in view tags on first read.
 * Scaling therefore always starts from first-seen values. A separate tag marks each scaled view so
 * later passes skip its resizing, but the theme is still passed on every pass.
 */
package com.quatefen.sdk_ui.util;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;

/**
 * サイズ・色などを主としたUI調整を行うクラスを提供します。<br/>
 */
public class AdjusterFactory {

    /**
     * 指定されたViewツリーを巡回してViewのサイズ・色を書き換える具象クラスを作成します。
     * このクラスのvisitTreeまたはvisitメソッドをコールすることにより、ツリーを巡回します。
     * @param dimensions サイズの尺度
     */
    public ViewTreeVisitor createAdjuster(DimensionConverter dimensions, boolean scaleText) {
        // Each call returns a new TreeAdjuster, so each has its own depth counter; scaleText
        // decides whether TextView text sizes are rewritten.
        return new TreeAdjuster(dimensions, scaleText);
    }

    /**
     * ツリーを巡回してViewのサイズ・色を書き換えるインタフェースです。
     */
    public interface ViewTreeVisitor {

        /**
         * 現在のツリーに対する書き換えを行います。
         * @param view 書き換えを行うView
         * @param parent 親ViewGroup
         * @param theme 色を書き換える場合に参照するテーマ
         */
        void visit(View view, ViewGroup parent, ThemeSource theme);

        /**
         * 現在のツリーに対する書き換えをツリーを巡回しながら行います。
         * @param view 書き換えを行うルートノード
         * @param parent 親ViewGroup
         * @param theme 色を書き換える場合に参照するテーマ
         */
        void visitTree(View view, ViewGroup parent, ThemeSource theme);
    }

    /**
     * 指定されたViewツリーを巡回してViewのサイズ・色を書き換える基本クラスです。
     */
    public class TreeAdjuster implements ViewTreeVisitor {
        /** 書き換えを行うスケール */
        private final DimensionConverter scaler;
        /** テキスト自動リサイズの有効化 */
        private final boolean scaleText;
        /** 再帰処理の深度 */
        private int depth = 0;

        /**
         * ビューツリー巡回の調整オブジェクトを作成します。
         * @param scaler 書き換え時のスケール
         * @param scaleText テキストサイズ指定のViewについてサイズを書き換えます。
         */
        public TreeAdjuster(DimensionConverter scaler, boolean scaleText) {
            this.scaler = scaler;
            this.scaleText = scaleText;
        }

        /**
         * Viewの書き換えを処理するクラスを提供します。
         * サービスプロバイダ機構。
         */
        protected ViewScaler createHelper() {
            // A new ViewScaler per visit; its scale comes from ThemeManager's DimensionConverter
            // at construction, not from the scaler given to this adjuster.
            return new ViewScaler();
        }

        @Override
        public void visit(View target, ViewGroup parent, ThemeSource theme) {
            Object autoAdjusted = target.getTag(ResourceIds.ViewIds.vtag_auto_adjusted);
            // Resizing happens only when the tag is not Boolean true and the view counts as a
            // leaf; plain ViewGroups are not resized but still reach the theme step below.
            if (!(autoAdjusted instanceof Boolean && (Boolean) autoAdjusted) && isLeafView(target)) {
                try {
                    ViewScaler vs = createHelper();
                    {
                        // テキストViewの場合
                        if (scaleText && target instanceof TextView) {
                            // Cached original size times vs.scale, e.g. 28px with scale 1.8 gives
                            // 50.4px, applied as raw pixels so no density is added again.
                            float textSize = vs.getScaledTextSize(target);
                            if (textSize > 0) {
                                ((TextView) target).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            }
                        }
                    }
                    {
                        // 高さ・幅の調整
                        int newHeight = ViewScaler.getDefaultHeight(target);
                        int newWidth = ViewScaler.getDefaultWidth(target);
                        {
                            // Only explicit positive sizes are scaled; 0 and the negative
                            // MATCH_PARENT and WRAP_CONTENT constants stay as they are, e.g. 100px
                            // at scale 2.7 becomes 270.
                            if (newHeight > 0) {
                                newHeight = Math.round((float) newHeight * vs.scale);
                            } else if (target instanceof Button) {
                                // ボタンの場合は既定の高さ(44dp)を用いる
                                newHeight = Math.round(scaler.dpToPxScaled(44) * vs.scale);
                            }
                            if (newWidth > 0) {
                                newWidth = Math.round((float) newWidth * vs.scale);
                            }
                        }
                        ViewGroup.LayoutParams lp = target.getLayoutParams();
                        // A non-positive new value leaves that side of the layout params
                        // untouched, so wrap or match settings survive.
                        if (lp != null && (newHeight > 0 || newWidth > 0)) {
                            // setLayoutParams is called only when something changes, avoiding a
                            // needless layout request.
                            if (lp.height != newHeight || lp.width != newWidth) {
                                if (newHeight > 0) {
                                    lp.height = newHeight;
                                }
                                if (newWidth > 0) {
                                    lp.width = newWidth;
                                }
                                target.setLayoutParams(lp);
                            }
                        }
                    }
                    {
                        // マージン・パディングの調整
                        Rect margin = ViewScaler.getDefaultMargin(target);
                        Rect padding = ViewScaler.getDefaultPadding(target);
                        ViewGroup.LayoutParams lp = target.getLayoutParams();
                        // Margins are scaled from the cached originals, not the current params, so
                        // a repeat pass after the tag is cleared does not compound, e.g. 10px at
                        // 2.7 stays 27 rather than 73.
                        if (lp instanceof ViewGroup.MarginLayoutParams && margin != null) {
                            ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams) lp;
                            marginLp.leftMargin = Math.round((float) margin.left * vs.scale);
                            marginLp.topMargin = Math.round((float) margin.top * vs.scale);
                            marginLp.rightMargin = Math.round((float) margin.right * vs.scale);
                            marginLp.bottomMargin = Math.round((float) margin.bottom * vs.scale);
                            target.setLayoutParams(marginLp);
                        }
                        // Padding likewise uses the cached original, e.g. 8px at scale 2.7 rounds
                        // to 22.
                        if (padding != null) {
                            int paddingLeft = Math.round((float) padding.left * vs.scale);
                            int paddingTop = Math.round((float) padding.top * vs.scale);
                            int paddingRight = Math.round((float) padding.right * vs.scale);
                            int paddingBottom = Math.round((float) padding.bottom * vs.scale);
                            target.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        }
                    }
                } finally {
                    // Set in finally so a view that threw partway is still marked and not resized
                    // again; the exception itself still propagates.
                    target.setTag(ResourceIds.ViewIds.vtag_auto_adjusted, true);
                }
            }
            // Runs for every visited view, including ViewGroups and views already marked; a null
            // theme falls back to ThemeManager's current theme.
            if (isAdjustable(target) && target instanceof EventHandler) {
                if (theme == null) {
                    ((EventHandler) target).onEventChanged(ThemeManager.getInstance().getThemeSource());
                } else {
                    ((EventHandler) target).onEventChanged(theme);
                }
            }
        }

        /**
         * ツリーを再帰的に巡回して書き換えを行います。
         */
        @Override
        public void visitTree(View target, ViewGroup parent, ThemeSource theme) {
            // The arguments are passed to visitRecursive in the order (parent, target), and this
            // adjuster acts as the visitor.
            visitRecursive(parent, target, this, theme);
        }

        private void visitRecursive(ViewGroup parent, View current, ViewTreeVisitor visitor, ThemeSource theme) {
            visitor.visit(current, parent, theme);
            if (current instanceof ViewGroup) {
                // Tracks the current nesting level, and finally restores it even if a child visit
                // throws.
                depth++;
                try {
                    ViewGroup group = (ViewGroup) current;
                    // The child count is read once before the loop starts.
                    for (int i = 0, count = group.getChildCount(); i < count; i++) {
                        visitRecursive(group, group.getChildAt(i), visitor, theme);
                    }
                } finally {
                    depth--;
                }
            }
        }

        /**
         * Viewをテーマ変更の通知対象にするかを判定します。
         * @param target 対象のView
         * @return 通知対象にする場合はtrue
         */
        protected boolean isAdjustable(View target) {
            // The default is true, so every EventHandler view is notified; subclasses can override
            // this to filter.
            return true;
        }

        /**
         * Viewがサイズの書き換え単位となる最小要素であるかを判定します。<br>
         * つまり、UIを構成するViewツリーの構成において、最も小さな部品になるViewを定義します。
         * @param target 対象のView
         * @return 単位要素である場合はtrue
         */
        protected boolean isLeafView(View target) {
            // An AdapterView is resized as a whole though it is a ViewGroup; other groups are not
            // resized but their children are still visited.
            return !(target instanceof ViewGroup) || (target instanceof AdapterView);
        }
    }
}
