/*
 * Delivers geo-area results to the app's subclass. onReceive accepts only ACTION_GEO_AREA intents
 * that carry a PPGeoAreaResult under EXTRA_RESULT, and calls onGeoAreaAt or onGeoAreaLeft
 * according to the result's status.
 */
package jp.evvetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's receiver of geo-area results. Declare the subclass in the manifest with an
 * intent filter for ACTION_GEO_AREA.
 */
public abstract class PPGeoAreaListener extends BroadcastReceiver {
    public static final String ACTION_GEO_AREA = "jp.evvetro.android.PP_GEO_AREA_RESULT_ACTION";
    public static final String EXTRA_RESULT = "pp_geo_area_result";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_GEO_AREA.equals(intent.getAction())) {
            return;
        }
        Object extra = intent.getSerializableExtra(EXTRA_RESULT);
        // A missing extra, or one of another type, ends here without a callback.
        if (!(extra instanceof PPGeoAreaResult)) {
            return;
        }
        PPGeoAreaResult result = (PPGeoAreaResult) extra;
        // A null status matches neither branch, so such a result reaches no callback.
        if (result.getStatus() == PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT) {
            onGeoAreaAt(context, result);
        } else if (result.getStatus() == PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT) {
            onGeoAreaLeft(context, result);
        }
    }

    public abstract void onGeoAreaAt(Context context, PPGeoAreaResult areaResult);

    public abstract void onGeoAreaLeft(Context context, PPGeoAreaResult areaResult);
}
