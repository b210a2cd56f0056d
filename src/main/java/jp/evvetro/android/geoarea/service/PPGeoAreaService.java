/*
 * An Android Service that can't be bound. Each start command is queued on TaskExecutor's geo-area
 * thread, handled there, and then stopped by its own startId. handle parses the GeofencingEvent
 * and drops events with errors or with geo-area work unavailable. It passes circle fence ids to
 * CircleGeoAreaTask one by one and calls PolygonGeoAreaTask at most once per event, however many
 * polygon fences fired.
 */
package jp.evvetro.android.geoarea.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.util.SdkStatus;
import jp.evvetro.android.tasks.CircleGeoAreaTask;
import jp.evvetro.android.tasks.PolygonGeoAreaTask;
import jp.evvetro.android.tasks.TaskExecutor;

/**
 * Receives the geofence transitions (GeoAreaManager's PendingIntent) and hands them, on the
 * SDK's geo-area thread, to the area tasks: a circle area's own fence enters or leaves it; any of
 * the fences around the device (ids PolyGeoArea...) makes the polygon areas be checked against
 * the triggering location.
 */
public class PPGeoAreaService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The application context is captured for the posted task, which runs after onStartCommand
        // has returned.
        final Context context = getApplicationContext();
        TaskExecutor.getInstance().postGeoArea(new Runnable() {
            @Override
            public void run() {
                // Any exception is reported through ErrorReporter instead of escaping, so stopSelf
                // below is still reached.
                try {
                    handle(context, intent);
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                }
                // stopSelf with this startId stops the service only if no newer start command has
                // arrived since, so a later intent that is still queued keeps it running.
                stopSelf(startId);
            }
        });
        // With START_NOT_STICKY the system does not restart the service for this intent if the
        // process is killed, so that fence event is not handled.
        return START_NOT_STICKY;
    }

    /**
     * Static and package-private, so it works without a service instance.
     */
    static void handle(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event, a geofencing error, or geo-area work being unavailable ends handling
        // without calling any task.
        if (event == null || event.hasError() || !SdkStatus.isGeoAreaAvailable(context)) {
            return;
        }
        int transition = event.getGeofenceTransition();
        // Polygon fences only set this flag, so the polygon check runs once after the loop even
        // when several polygon fences fire together.
        boolean polygon = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            String id = geofence.getRequestId();
            if (id == null) {
                continue;
            }
            if (id.startsWith("PolyGeoArea")) {
                polygon = true;
            } else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                CircleGeoAreaTask.enterArea(context, id);
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                CircleGeoAreaTask.leaveArea(context, id);
            }
        }
        // Without a triggering location there is nothing to test the polygons against, so the
        // check is skipped.
        if (polygon && event.getTriggeringLocation() != null) {
            PolygonGeoAreaTask.checkLocationUpdate(context, event);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
