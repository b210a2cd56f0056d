package jp.evvetro.android.obfuscated.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class AppStateHelper {
    private AppStateHelper() {
    }

    /** A debuggable build of the app talks to the sandbox side of the SDK's services. */
    public static boolean isSandbox(Context context) {
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
