/*
 * Computes a density-based draw scale of at least 1 and applies it to views. Static getDefault
 * helpers read a view's original text size, height, width, margin and padding once and keep them
 * in view tags, so later reads return those first values. AdjusterFactory's visitor relies on them
 * so that it never scales an already scaled value. apply, and the applyDefaults and applyTheme
 * shortcuts, can set a background, then hand the tree to an AdjusterFactory visitor. fitTextSize
 * is separate: it shrinks a text size until the text fits a box.
 */
package com.quatefen.sdk_ui.util;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;

/**
 * Viewの流動的な伸縮などのサービスを提供します。
 *
 */
public class ViewScaler {

    /** dpとピクセルの変換. */
    public final DimensionConverter dimensions = ThemeManager.getInstance().getDimensionConverter();
    /** Draw scale ratio. */
    public final float scale = computeScale(dimensions);

    /**
     * ViewScalerのデフォルトコンストラクタ
     */
    public ViewScaler() {

    }

    /**
     * DIPからPixelに変換を行います。
     */
    public float toPixels(float dip) {
        // Plain dp conversion without the scale factor.
        return dimensions.dpToPx(dip);
    }

    /**
     * 解像度によるスケーリングを実施した値を提供します。
     * @param pixels 座標やサイズなどのピクセル指定の単位
     * @return 拡大された値
     */
    public float scaleValue(float pixels) {
        // e.g. density 3 gives scale 2.7, so 10px becomes 27px.
        return (pixels * this.scale);
    }

    /**
     * Get scaled text-size of specified view.
     *
     * @param view A view describe text-size. (e.g. {@link TextView})
     * @return New text-size for specified view.
     */
    public float getScaledTextSize(View view) {
        // Zero means the view is not a TextView, so 14dp is used instead.
        float defaultTextSize = ViewScaler.getDefaultTextSize(view);
        if (defaultTextSize == 0) {
            // e.g. density 2 gives 28px, which times scale 1.8 returns 50.4px.
            defaultTextSize = dimensions.dpToPx(14);
        }
        return scaleDimension(defaultTextSize);
    }

    /**
     * 解像度やDensity設定によるスケーリングを実施した値を提供します。
     * @param bitUnitSize TypedValue単位中のサイズ
     * @return 拡大・縮小を施した値を返します。
     */
    public float scaleDimension(float bitUnitSize) {
        // Same arithmetic as scaleValue.
        return (bitUnitSize * this.scale);
    }

    /**
     * Hook for supplying a different factory and therefore different adjusters.
     */
    protected AdjusterFactory createAdjusterFactory() {
        return new AdjusterFactory();
    }

    /**
     * 指定されたviewとその配下について、画面スケールを適用します。
     * @param view 変更対象とするView
     * @param parent ViewGrooupを対象とした場合の親ViewGroup.
     *  親を持たない場合はnullとします。
     * @param theme EventHandlerへのイベント発行に利用するテーマのインスタンス
     *  nullの場合は現在のテーマを利用します
     * @param flags 背景の描画に利用する配色
     * @param dimensionConverter　dpとpixelを相互変換できるインタフェース
     * @param performBackground Apply background-styles if true.
     */
    protected void apply(View view, ViewGroup parent, ThemeSource theme, CalendarColorSet flags, DimensionConverter dimensionConverter, boolean performBackground) {
        // Fallback chain: the given converter, then this instance's ThemeManager converter, then
        // one built from the view's context.
        if (dimensionConverter == null) {
            dimensionConverter = dimensions;
        }
        if (dimensionConverter == null) {
            dimensionConverter = new DimensionConverter(view.getContext());
        }

        // A null theme becomes the current ThemeManager theme before the visitor runs.
        if (theme == null) {
            theme = ThemeManager.getInstance().getThemeSource();
        }

        // When true the whole background is replaced by a drawable built from flags.
        if (performBackground) {
            Drawable background = DrawableFactory.createStyleDrawable(view.getContext(), flags);
            view.setBackgroundDrawable(background);
        }

        AdjusterFactory factory = createAdjusterFactory();
        // Always true here, so every TextView in the tree gets its text size scaled.
        boolean replaceTextSize = true;
        {
            factory.createAdjuster(dimensionConverter, replaceTextSize).visitTree(view, parent, theme);
        }
    }

    /**
     * 標準スタイルを適用する場合。
     */
    public static void applyDefaults(View view) {
        // Every option null or false: ThemeManager's converter and theme are used and no
        // background is set.
        new ViewScaler().apply(view, null, null, null, null, false);
    }

    /**
     * テーマを適用したい場合。
     */
    public static void applyTheme(View view, ThemeSource theme) {
        // Same as applyDefaults but with a given theme; a null theme means the current one.
        new ViewScaler().apply(view, null, theme, null, null, false);
    }

    /**
     * 当該サイズの既定値を取得します。
     * @param view テキストサイズ値を取得したいTextView, またはTextViewの派生クラス
     * @return 既定値を返します。TextViewでない場合は0を返します。
     */
    public static float getDefaultTextSize(View view) {
        // Once stored, the tag is never refreshed, so later setTextSize calls do not change the
        // default used for scaling.
        Object defaultTextSize = view.getTag(ResourceIds.ViewIds.vtag_default_textsize);
        if (defaultTextSize instanceof Float) {
            return ((Float) defaultTextSize).floatValue();
        } else if (view instanceof TextView) {
            float textSize = ((TextView) view).getTextSize();
            // getTextSize is in pixels, so the stored default is in pixels.
            view.setTag(ResourceIds.ViewIds.vtag_default_textsize, textSize);
            return textSize;
        }
        // Non-TextViews are not tagged and are checked again on each call.
        return 0;
    }

    /**
     * 当該サイズの既定値を取得します。
     * @param view 高さを取得したいView
     * @return 既定値を返します。LayoutParamsがない場合は0を返します。
     */
    public static int getDefaultHeight(View view) {
        // The result is stored even when it is 0 or negative, so a view read before it had layout
        // params keeps 0 as its default.
        Object defaultHeight = view.getTag(ResourceIds.ViewIds.vtag_default_height);
        if (defaultHeight instanceof Integer) {
            return ((Integer) defaultHeight).intValue();
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int result = lp != null ? lp.height : 0;
            view.setTag(ResourceIds.ViewIds.vtag_default_height, result);
            return result;
        }
    }

    /**
     * 当該サイズの既定値を取得します。
     * @param view 幅を取得したいView
     * @return 既定値を返します。LayoutParamsがない場合は0を返します。
     */
    public static int getDefaultWidth(View view) {
        // Same caching rule as height, applied to the width.
        Object defaultWidth = view.getTag(ResourceIds.ViewIds.vtag_default_width);
        if (defaultWidth instanceof Integer) {
            return ((Integer) defaultWidth).intValue();
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int result = lp != null ? lp.width : 0;
            view.setTag(ResourceIds.ViewIds.vtag_default_width, result);
            return result;
        }
    }

    /**
     * 既定のマージンを取得します。
     * @param view 取得対象のView
     * @return 左、上、右、下の順で設定された既定値を返します。
     *  LayoutParamsがMarginLayoutParamsではない場合はnullを返します。
     */
    public static Rect getDefaultMargin(View view) {
        Rect result = null;

        // A margin is stored only for MarginLayoutParams; otherwise null is returned and the
        // params are checked again next time. A stored Rect is returned as the same instance each
        // time.
        Object defaultMargin = view.getTag(ResourceIds.ViewIds.vtag_default_margin);
        if (defaultMargin instanceof Rect) {
            result = (Rect) defaultMargin;
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
                result = new Rect(
                        margin.leftMargin,
                        margin.topMargin,
                        margin.rightMargin,
                        margin.bottomMargin);
                view.setTag(ResourceIds.ViewIds.vtag_default_margin, result);
            }
        }
        return result;
    }

    /**
     * 既定のパディングを取得します。
     * @param view 取得対象のView
     * @return 左、上、右、下の順で設定された既定値を返します。
     */
    public static Rect getDefaultPadding(View view) {
        Rect result = null;

        // Padding always exists, so it is stored on the first call.
        Object defaultPadding = view.getTag(ResourceIds.ViewIds.vtag_default_padding);
        if (defaultPadding instanceof Rect) {
            result = (Rect) defaultPadding;
        } else {
            result = new Rect(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    view.getPaddingBottom());
            view.setTag(ResourceIds.ViewIds.vtag_default_padding, result);
        }
        return result;
    }

    /**
     * 画面密度から描画のスケール比(1以上)を計算します。
     */
    public static float computeScale(DimensionConverter dimensions) {
        // e.g. density 3.0 gives 2.7, while density 1.0 gives 0.9, which is raised to 1.
        return (float) Math.max(1.0, dimensions.getScreenDensity() * 0.9);
    }

    /**
     * Compute new text-size of TextViews.
     *
     * @return New text-size. If can't computing, then null.
     */
    public static Float fitTextSize(TextView textView, float defaultTextSizePx, int widthPx, int heightPx) {
        // A box with no positive width or height returns null.
        if (widthPx <= 0 || heightPx <= 0) {
            return null;
        }

        CharSequence text = textView.getText();
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        // Space left inside the padding, which the measured text must stay below.
        final int beforeWidth = widthPx - textView.getPaddingLeft() - textView.getPaddingRight();
        final int beforeHeight = heightPx - textView.getPaddingTop() - textView.getPaddingBottom();
        // Height is one line height times the line count; width is the widest line.
        final String[] lines = text.toString().split("\n");
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTypeface(textView.getTypeface());

        float newTextSize = defaultTextSizePx;
        float newWidth = 0;
        float newHeight = 0;
        // Each pass shrinks the size by 10% until the text fits or the size drops below 1, e.g.
        // 40, then 36, then 32.4.
        while (newTextSize >= 1) {
            paint.setTextSize(newTextSize);
            // Compute boundary line height
            Paint.FontMetrics met = paint.getFontMetrics();
            // Ascent is negative in font metrics, hence abs.
            newHeight = (Math.abs(met.ascent) + met.descent) * lines.length;
            // Compute text width
            newWidth = 0;
            for (String line : lines) {
                float newLineWidth = paint.measureText(line);
                newWidth = Math.max(newLineWidth, newWidth);
            }
            // Validate
            boolean mayBigger = newWidth > 1 && newWidth >= beforeWidth || newHeight > 1 && newHeight >= beforeHeight;
            // Text counts as fitting when neither dimension reaches the available space, or the
            // measured size is at most 1.
            if (!mayBigger) {
                break;
            }
            newTextSize = newTextSize * 0.9f;
        }

        // Returns the last size tried; if nothing fit, this value is below 1 rather than null.
        return newTextSize;
    }
}
