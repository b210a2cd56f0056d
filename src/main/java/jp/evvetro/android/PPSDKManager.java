/*
 * The static entry point of the SDK. serviceStartWithAppId hands start to TaskExecutor and posts
 * the outcome back to the caller's looper. start records the app id, creates the install UUID
 * once, turns the app's permissions into feature switches, schedules the alarms and starts beacon
 * and Wi-Fi scanning where they are allowed. Geofence monitoring and tag notices both need a
 * started SDK, which they check through SdkStatus. sendTag turns a beacon tag or a geo-area tag
 * into a JSON log record queued in RecordStore, then updates the per-tag and daily notice
 * bookkeeping.
 */
package jp.evvetro.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.common.DeviceInfo;
import jp.evvetro.android.obfuscated.common.FeatureGuard;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaManager;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.obfuscated.settings.CommonDataStore;
import jp.evvetro.android.obfuscated.settings.ConnectivityChecker;
import jp.evvetro.android.obfuscated.settings.NotificationStore;
import jp.evvetro.android.obfuscated.settings.PreferenceStore;
import jp.evvetro.android.obfuscated.task.BeaconTask;
import jp.evvetro.android.obfuscated.util.SdkStatus;
import jp.evvetro.android.obfuscated.wifiscan.WifiScanTask;
import jp.evvetro.android.tasks.AlarmScheduler;
import jp.evvetro.android.tasks.AppConfigManager;
import jp.evvetro.android.tasks.LocationTask;
import jp.evvetro.android.tasks.TaskExecutor;

/**
 * The SDK's entry point: starts it for an app id, switches geo-area monitoring and sends tag
 * notifications.
 */
public final class PPSDKManager {
    /**
     * Error codes passed to onFailureServiceStart and onFailureNotice; 0 means success and is
     * never one of them.
     */
    public static final int PP_ERROR_INVALID_APP_ID = 1;
    public static final int PP_ERROR_UNSUPPORTED_OS = 2;
    public static final int PP_ERROR_NOT_STARTED = 3;
    public static final int PP_ERROR_NOTIFICATION_INACTIVE = 4;
    public static final int PP_ERROR_INVALID_TAG = 5;

    public static final String LOG_TYPE_TAG_NOTICE = "tag_notice";

    /**
     * Has only static members; the private constructor prevents instances.
     */
    private PPSDKManager() {
    }

    /**
     * Starts the SDK on its own thread. The listener hears the outcome on the caller's looper
     * (the main looper when the caller has none), after the calling task has finished.
     */
    public static void serviceStartWithAppId(Context context, final String appId, final PPSDKManagerListener listener) {
        // The application context is captured because the queued task runs later, and so it
        // doesn't keep a short-lived context such as an Activity.
        final Context app = context.getApplicationContext();
        // myLooper is read on the calling thread. On a thread without a looper it is null, and the
        // reply then goes to the main looper.
        Looper looper = Looper.myLooper();
        final Handler reply = new Handler(looper != null ? looper : Looper.getMainLooper());
        TaskExecutor.getInstance().postMain(new Runnable() {
            @Override
            public void run() {
                final int error = start(app, appId);
                // Without a listener the start still happens; only the reply is skipped.
                if (listener == null) {
                    return;
                }
                // Posting through reply moves the callback off the worker thread onto the caller's
                // looper, so listener code runs where the caller expects, for example the UI
                // thread.
                reply.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == 0) {
                            listener.onSuccessServiceStart();
                        } else {
                            listener.onFailureServiceStart(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns 0 on success or the first error found. An empty or null app id gives
     * PP_ERROR_INVALID_APP_ID before anything is stored. An unsupported OS, or any exception
     * thrown by that check, gives PP_ERROR_UNSUPPORTED_OS.
     */
    private static int start(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) {
            return PP_ERROR_INVALID_APP_ID;
        }
        // An exception during the OS check counts as an unsupported OS instead of escaping onto
        // the worker thread.
        try {
            if (!DeviceInfo.isOsVersionSupported()) {
                return PP_ERROR_UNSUPPORTED_OS;
            }
        } catch (Exception e) {
            return PP_ERROR_UNSUPPORTED_OS;
        }
        // The app id is stored only after both checks pass, so a failed start stores no id.
        SdkStatus.setAppId(context, appId);
        // The UUID is created once and reused on later starts; a new one is made only when the
        // stored value is empty or null.
        if (TextUtils.isEmpty(CommonDataStore.getUuid(context))) {
            CommonDataStore.saveUuid(context, UUID.randomUUID().toString());
        }
        // What the SDK may use follows from the permissions the app holds.
        ConnectivityChecker.setGeoAreaAllowed(context,
                DeviceInfo.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                        || DeviceInfo.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION"));
        // Wi-Fi use needs ACCESS_WIFI_STATE alone, while Wi-Fi detection also needs
        // CHANGE_WIFI_STATE.
        ConnectivityChecker.setWifiAllowed(context, DeviceInfo.hasPermission(context, "android.permission.ACCESS_WIFI_STATE"));
        ConnectivityChecker.setWifiDetectAllowed(context,
                DeviceInfo.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")
                        && DeviceInfo.hasPermission(context, "android.permission.CHANGE_WIFI_STATE"));
        // Beacon use needs both BLUETOOTH and BLUETOOTH_ADMIN.
        ConnectivityChecker.setBeaconAllowed(context,
                DeviceInfo.hasPermission(context, "android.permission.BLUETOOTH")
                        && DeviceInfo.hasPermission(context, "android.permission.BLUETOOTH_ADMIN"));
        // Both alarms are set on every successful start, not only the first.
        AppConfigManager.getInstance(context).scheduleAlarm();
        AlarmScheduler.setAlarm(context, new Date());
        // A scanner starts only when the permission switch set above and its separate enabled
        // setting are both true.
        if (ConnectivityChecker.isBeaconAllowed(context) && ConnectivityChecker.isBeaconEnabled(context)) {
            BeaconTask.getInstance().start(context);
        }
        if (ConnectivityChecker.isWifiAllowed(context) && ConnectivityChecker.isWifiDetectEnabled(context)) {
            WifiScanTask.getInstance().start(context);
        }
        return 0;
    }

    /** The SDK's id for this install; null before the first start. */
    public static String getPPUUID(Context context) {
        return CommonDataStore.getUuid(context);
    }

    /** Watches the stored geo areas around the device; needs a started SDK. */
    public static void startGeofenceMonitoring(Context context) {
        // Throws instead of reporting through a listener, unlike the tag-notice path.
        if (!SdkStatus.isStarted(context)) {
            throw new IllegalStateException("PPSDKManager is not started.");
        }
        SdkStatus.setGeoAreaMonitoring(context, true);
        // When requestLocationUpdate returns false, GeoAreaManager is resumed directly and no new
        // location request is made.
        if (!LocationTask.requestLocationUpdate(context, FeatureGuard.getLastLocation(context))) {
            GeoAreaManager.getInstance(context).resume();
        }
    }

    /** Stops watching, removes the fences and forgets the stays in areas. */
    public static void stopGeofenceMonitoring(Context context) {
        // Unlike startGeofenceMonitoring, this doesn't check whether the SDK is started.
        LocationTask.triggerRefresh(context);
        SdkStatus.setGeoAreaMonitoring(context, false);
    }

    public static void sendTagNotification(Context context, PPiBeaconTag tag, PPNotificationListener listener) {
        // A null tag sends a null id, which sendTag reports as PP_ERROR_INVALID_TAG. The kind
        // "beacon" goes into the log and also prefixes the notice key; the tag's kind is not sent.
        sendTag(context, "beacon", tag == null ? null : tag.getTagId(), tag == null ? null : tag.getTagName(), listener);
    }

    public static void sendTagNotification(Context context, PPGeoAreaTag tag, PPNotificationListener listener) {
        // Same path with the kind "geo_area"; a null tag again ends in PP_ERROR_INVALID_TAG.
        sendTag(context, "geo_area", tag == null ? null : tag.getGeoAreaTagID(), tag == null ? null : tag.getGeoAreaTagName(), listener);
    }

    /**
     * Queues the tag for the notification server and counts the day's notices; a stopped SDK,
     * notifications switched off or a tag without id tell the listener why instead.
     */
    private static void sendTag(Context context, String kind, String tagId, String tagName, PPNotificationListener listener) {
        // The checks run in this order and only the first failure is reported; for example, a
        // stopped SDK with notifications off gives PP_ERROR_NOT_STARTED.
        int error = 0;
        if (!SdkStatus.isStarted(context)) {
            error = PP_ERROR_NOT_STARTED;
        } else if (!PreferenceStore.getActiveNotification(context)) {
            error = PP_ERROR_NOTIFICATION_INACTIVE;
        } else if (TextUtils.isEmpty(tagId)) {
            error = PP_ERROR_INVALID_TAG;
        }
        if (error != 0) {
            // Without a listener the failure is dropped without any report.
            if (listener != null) {
                listener.onFailureNotice(error);
            }
            return;
        }
        try {
            JSONObject log = new JSONObject();
            log.put("type", LOG_TYPE_TAG_NOTICE);
            log.put("kind", kind);
            log.put("tag_id", tagId);
            // JSONObject.NULL keeps the tag_name key present with a null value, whereas putting a
            // plain null would remove the key.
            log.put("tag_name", tagName == null ? JSONObject.NULL : tagName);
            log.put("uuid", getPPUUID(context));
            log.put("time", DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
            Record record = new Record();
            record.sendLog = log.toString();
            record.sendLogType = LOG_TYPE_TAG_NOTICE;
            RecordStore.save(context, record);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onFailureNotice(PP_ERROR_INVALID_TAG);
            }
            return;
        }
        // The bookkeeping runs only after the record is saved. The key joins kind and id; for
        // example, kind beacon and id 12 give beacon_12, stored with today's date.
        NotificationStore.saveLastNoticedDate(context, kind + "_" + tagId, DateUtils2.formatNow("yyyy/MM/dd"));
        // The daily counter is read, increased by one and written back.
        NotificationStore.saveNoticedCount(context, NotificationStore.getNoticedCount(context, "noticed_count_daily") + 1);
    }
}
