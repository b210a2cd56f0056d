/*
 * Reads a flag from the app's private preferences file; it is false when it has never been
 * written.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;

public final class ConversionStatus {
    public static boolean isConversionSent(Context context) {
        return context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE).getBoolean("pp_is_sent_conversion_correct", false);
    }
}
