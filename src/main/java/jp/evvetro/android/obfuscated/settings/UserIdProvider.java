package jp.evvetro.android.obfuscated.settings;

import android.content.Context;

/**
 * The ids that label the location history.
 */
public final class UserIdProvider {
    private UserIdProvider() {
    }

    /** The SDK's own id for this install (its PPUUID). */
    public static String getUserId(Context context) {
        return CommonDataStore.getUuid(context);
    }

    /** The app's id for its user (the custom id it set). */
    public static String getDetailUserId(Context context) {
        return PreferenceStore.getCustomId(context);
    }
}
