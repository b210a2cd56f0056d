/*
 * Converts dp to pixels with a density cached for the whole process, and derives a 1dp horizontal
 * text nudge for standard typefaces.
 */
package com.quatefen.sdk_ui.view.refill.cell;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

/**
 * Densityユーティリティクラスです。
 */
public class DensityUtil {
    private static Float cachedDensity = null;

    /**
     * 標準書体の場合、端末メーカーに応じて1dp分のテキストオフセットを返します。
     * @param context
     * @param p ペイント
     */
    public static float getTextOffset(Context context, Paint p, boolean leftOrCenter) {
        // Stays 0 unless leftOrCenter is set and the paint's typeface is one of the exact DEFAULT,
        // MONOSPACE or SANS_SERIF instances; a null or derived typeface fails the reference test.
        // The 1dp turns negative for the one manufacturer matched below.
        float offset = 0;
        if (leftOrCenter) {
            Typeface tf = p.getTypeface();
            if (tf == Typeface.DEFAULT || tf == Typeface.MONOSPACE || tf == Typeface.SANS_SERIF) {
                if (Build.MANUFACTURER.toLowerCase().contains("sharp")) {
                    offset = -toPixels(context, 1);
                } else {
                    offset = toPixels(context, 1);
                }
            }
        }
        return offset;
    }

    /**
     * The first context's density is kept for every later call, whatever context is passed.
     */
    private static float getDensity(Context context) {
        if (cachedDensity == null) {
            synchronized (DensityUtil.class) {
                if (cachedDensity == null) {
                    cachedDensity = context.getResources().getDisplayMetrics().density;
                }
            }
        }
        return cachedDensity;
    }

    /**
     * For example, 1dp at density 2.75 gives 2.75 pixels.
     */
    private static float toPixels(Context context, float dp) {
        return dp * getDensity(context);
    }
}
