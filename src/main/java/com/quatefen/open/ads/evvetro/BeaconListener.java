/*
 * Receives beacon callbacks from the evvetro SDK. Of the six callbacks, only tag arrival does real
 * work: it forwards the visited beacon tag to the EvveTroManager singleton. The other callbacks
 * only write an empty debug log when debug is on. Forwarding is skipped until the manager reports
 * that it has started.
 */
package com.quatefen.open.ads.evvetro;

import android.content.Context;
import android.util.Log;

import jp.evvetro.android.PPBeaconListener;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

/**
 * BEACONイベントリスナ.
 *
 */
public class BeaconListener extends PPBeaconListener {
    /**
     * Both values are copied once when the class is initialized, so later changes to
     * EvveTroManager's fields are not seen here.
     */
    private static String logTag = EvveTroManager.logTag;
    private static boolean debugEnabled = EvveTroManager.debug;

	public BeaconListener() {
	}

	@Override
	public void onBeaconArrive(Context context, PPiBeaconVisit beaconVisit) {
        if(debugEnabled) Log.d(logTag, "");
	}

	@Override
	public void onBeaconSighting(Context context, PPiBeaconVisit beaconVisit) {
        if(debugEnabled) Log.d(logTag, "");
	}

	@Override
	public void onBeaconDepart(Context context, PPiBeaconVisit beaconVisit) {
        if(debugEnabled) Log.d(logTag, "");
	}

	@Override
	public void onBeaconTagArrive(Context context, PPiBeaconTagVisit beaconTagVisit) {
        if(debugEnabled) Log.d(logTag, "");

        EvveTroManager app = EvveTroManager.getInstance();
        // Tag arrivals that come before the manager has started are dropped, not queued.
        if(!app.isStarted()) {
            if(debugEnabled) Log.i(logTag, "Profile Passport is uninitialized.");
            return;
        }

        PPiBeaconTag item = (beaconTagVisit == null ? null : beaconTagVisit.getPPiBeaconTag());
        // A null visit, or a visit that carries no tag, sends nothing.
        if (item == null) {
        } else {
            app.sendBeaconTag(item);
        }
	}

	@Override
	public void onBeaconTagSighting(Context context, PPiBeaconTagVisit beaconTagVisit) {
        if(debugEnabled) Log.d(logTag, "");
	}

	@Override
	public void onBeaconTagDepart(Context context, PPiBeaconTagVisit beaconTagVisit) {
        if(debugEnabled) Log.d(logTag, "");
	}
}
