// Stand-in for joda-time-android's JodaTimeAndroid: the joda-time jar on the class path carries its own time-zone data, so there is nothing to set up.
package net.danlew.android.joda;

import android.content.Context;

public final class JodaTimeAndroid {
    private JodaTimeAndroid() {
    }

    public static void init(Context context) {
    }
}
