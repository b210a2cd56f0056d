package jp.evvetro.android.obfuscated.task;

import android.content.Context;
import android.location.Location;

import java.util.Date;

import jp.evvetro.android.obfuscated.common.FeatureGuard;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaManager;
import jp.evvetro.android.obfuscated.settings.AppConfigPrefs;
import jp.evvetro.android.obfuscated.util.SdkStatus;
import jp.evvetro.android.tasks.AlarmScheduler;
import jp.evvetro.android.tasks.LocationTask;

/**
 * Keeps the geo-area watch in step with the device's location setting and the configuration.
 */
public final class ScheduleTask {
    private static ScheduleTask instance;

    private ScheduleTask() {
    }

    public static synchronized ScheduleTask getInstance() {
        if (instance == null) {
            instance = new ScheduleTask();
        }
        return instance;
    }

    /** Location is on: fences for the last known fix, and location updates again. */
    public void reset(Context context) {
        if (!SdkStatus.isGeoAreaAvailable(context)) {
            return;
        }
        Location location = FeatureGuard.getLastLocation(context);
        LocationTask.updateLocation(context, location, true, true);
    }

    /** Location went off: the watch stops and the stays are forgotten. */
    public void onProvidersChanged(Context context) {
        LocationTask.triggerRefresh(context);
    }

    /** A new configuration: the batch alarm and the watch start over. */
    public void restart(Context context) {
        AlarmScheduler.setAlarm(context, new Date());
        reset(context);
    }

    /** The fences around the device follow the polygon setting. */
    public void onGeoAreaRefresh(Context context) {
        if (!SdkStatus.isGeoAreaAvailable(context)) {
            return;
        }
        GeoAreaManager.getInstance(context).refresh(AppConfigPrefs.isGeoareaPolygonEnabled(context));
    }
}
