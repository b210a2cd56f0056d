package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.obfuscated.settings.CommonDataStore;

/**
 * The push registration id the SDK keeps for the app.
 */
public final class GcmRegistrar {
    private GcmRegistrar() {
    }

    /** Forgets the stored id, so that the next registration stores a fresh one. */
    public static void resetRegistration(Context context) {
        CommonDataStore.saveGcmRegistrationId(context, "");
    }
}
