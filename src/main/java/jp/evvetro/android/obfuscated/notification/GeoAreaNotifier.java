package jp.evvetro.android.obfuscated.notification;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPGeoAreaListener;
import jp.evvetro.android.PPGeoAreaResult;

/**
 * Tells the app's PPGeoAreaListener receivers that an area was entered or left, by a broadcast
 * to the app's own package.
 */
public final class GeoAreaNotifier {
    private GeoAreaNotifier() {
    }

    public static void notifyEnter(Context context, PPGeoAreaResult result) {
        send(context, result);
    }

    public static void notifyLeave(Context context, PPGeoAreaResult result) {
        send(context, result);
    }

    private static void send(Context context, PPGeoAreaResult result) {
        if (context == null || result == null) {
            return;
        }
        Intent intent = new Intent(PPGeoAreaListener.ACTION_GEO_AREA);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PPGeoAreaListener.EXTRA_RESULT, result);
        context.sendBroadcast(intent);
    }
}
