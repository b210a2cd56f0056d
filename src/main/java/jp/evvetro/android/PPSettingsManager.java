/*
 * Static setters through which the app hands settings to the SDK. Most write straight to
 * PreferenceStore, but user data goes through PPLogger's checks and throws when they fail.
 */
package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.settings.PreferenceStore;

/**
 * The settings the app gives the SDK.
 */
public final class PPSettingsManager {
    private PPSettingsManager() {
    }

    public static void setIsActiveNotification(Context context, boolean active) {
        // sendTag reads this flag; while it is false, every tag notice fails with
        // PP_ERROR_NOTIFICATION_INACTIVE.
        PreferenceStore.setActiveNotification(context, active);
    }

    public static void setNotificationSmallIcon(Context context, int resId) {
        PreferenceStore.setNotificationSmallIcon(context, resId);
    }

    /** One user datum (a segment); refused keys or values throw IllegalArgumentException. */
    public static void setUserDataWithKey(Context context, String key, String value) {
        // PPLogger validates, stores and queues the datum in this one call. A false result,
        // whether from a refused key or value or from a JSON failure after storing, becomes the
        // exception.
        if (!PPLogger.getLogger(context).setUserData(key, value)) {
            throw new IllegalArgumentException("Invalid user data: " + key);
        }
    }

    public static void setAppValue(Context context, String value) {
        PreferenceStore.setAppValue(context, value);
    }

    public static void setCustomId(Context context, String customId) {
        PreferenceStore.setCustomId(context, customId);
    }
}
