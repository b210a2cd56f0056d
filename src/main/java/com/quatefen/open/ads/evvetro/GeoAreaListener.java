/*
 * Receives geofence callbacks from the evvetro SDK. On entering an area, it sends every tag of
 * that area to the EvveTroManager singleton, while leaving an area only logs. Like the beacon
 * listener, it drops events until the manager has started.
 */
package com.quatefen.open.ads.evvetro;

import android.content.Context;
import android.util.Log;

import java.util.List;

import jp.evvetro.android.PPGeoArea;
import jp.evvetro.android.PPGeoAreaListener;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;

/**
 * GPSイベントリスナ.
 *
 */
public class GeoAreaListener extends PPGeoAreaListener {
    private static String logTag = EvveTroManager.logTag;
    private static boolean debugEnabled = EvveTroManager.debug;

	public GeoAreaListener() {
	}

	@Override
	public void onGeoAreaAt(Context context, PPGeoAreaResult areaResult) {
        if(debugEnabled) Log.d(logTag, "");

        EvveTroManager app = EvveTroManager.getInstance();
        if(!app.isStarted()) {
            if(debugEnabled) Log.i(logTag, "Profile Passport is uninitialized.");
            return;
        }

        PPGeoArea geoArea = (areaResult == null ? null : areaResult.getPpGeoArea());
        List<PPGeoAreaTag> tags = (geoArea == null ? null : geoArea.getTags());
        // A null result, area or tag list sends nothing; otherwise each tag is sent on its own, in
        // list order.
        if (tags == null) {
        } else {
            for(PPGeoAreaTag item : tags) {
                app.sendGeoAreaTag(item);
            }
        }
	}

	@Override
	public void onGeoAreaLeft(Context context, PPGeoAreaResult areaResult) {
        if(debugEnabled) Log.d(logTag, "");
	}
}
