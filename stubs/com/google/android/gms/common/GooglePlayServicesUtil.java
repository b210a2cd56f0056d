// Stand-in for Google Play services (common): availability checks; the stand-in is always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    /** Version of the services the app was built against. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private GooglePlayServicesUtil() {
    }

    /** ConnectionResult.SUCCESS: the stand-in needs nothing installed on the device. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
