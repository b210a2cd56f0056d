package com.quatefen.sdk_ui.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * DPとピクセルの相互変換
 */
public class DimensionConverter {
    /**
     * scale is never assigned in this class and stays 1.0. That makes the dpToPxScaled factor
     * max(1, 0.8) = 1.
     */
    private float scale = 1.0f;
    private DisplayMetrics metrics;

    public DimensionConverter(Context context) {
        this(context.getResources().getDisplayMetrics());
    }

    public DimensionConverter(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * 指定されたdp値をピクセルに変換します。
     * @param value dp値
     * @return ピクセル値
     */
    public float dpToPx(float value) {
        return toPixels(TypedValue.COMPLEX_UNIT_DIP, value);
    }

    /**
     * 指定されたdp値をピクセルに変換し、係数(1以上)を掛けた値を取得する。
     * @param value dp値
     * @return ピクセル値
     */
    public float dpToPxScaled(float value) {
        // Example: 44dp at a density of 2.0 is 88px, times the factor 1 gives 88px.
        return ((float) Math.max(1, scale * 0.8)) * toPixels(TypedValue.COMPLEX_UNIT_DIP, value);
    }

    /** dp to pixels; same as {@link #dpToPx}. */
    public float toPixels(float value) {
        return dpToPx(value);
    }

    /** dp to pixels with the scale factor; same as {@link #dpToPxScaled}. */
    public float scale(float value) {
        return dpToPxScaled(value);
    }

    /**
     * 指定されたunitがdpと定義されていた場合のドットサイズを取得します。
     * @param complexUnit
     *  TypedValue.COMPLEX_UNIT_DIP : DIP単位で変換します。
     *  TypedValue.COMPLEX_UNIT_PX  : 単位の変換は行われず、値をそのまま返します。
     *  ＠see {@link android.util.TypedValue}
     */
    public float toPixels(int complexUnit, float value) {
        // Pixel values are returned as they are, without consulting metrics.
        if (complexUnit == TypedValue.COMPLEX_UNIT_PX) {
            return value;
        }
        return TypedValue.applyDimension(complexUnit, value, metrics);
    }

    /**
     * スクリーンのDPIを取得します。
     */
    public float getScreenDensity() {
        return metrics.density;
    }
}
