package jp.evvetro.android.obfuscated.wifiscan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.obfuscated.settings.PreferenceStore;
import jp.evvetro.android.tasks.PPScheduleReceiver;
import jp.evvetro.android.wifi.service.PPWifiScanService;

/**
 * Asks for Wi-Fi scans: now, and then on a repeating alarm to PPScheduleReceiver.
 */
public final class WifiScanTask {
    public static final String ACTION_WIFI_ALARM = "jp.evvetro.android.wifi.receiver.ALARM_ACTION";

    private static WifiScanTask instance;

    private WifiScanTask() {
    }

    public static synchronized WifiScanTask getInstance() {
        if (instance == null) {
            instance = new WifiScanTask();
        }
        return instance;
    }

    /** Arms the repeating scan alarm (the low-power interval) and scans once now. */
    public void start(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            long interval = Math.max(60, PreferenceStore.getWifiLowScanInterval(context)) * 1000L;
            Intent intent = new Intent(context, PPScheduleReceiver.class);
            intent.setAction(ACTION_WIFI_ALARM);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval,
                    PendingIntent.getBroadcast(context, 2, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        scan(context);
    }

    /** The scan service asks for a scan and hands the results to WifiDetectTask. */
    public void scan(Context context) {
        context.startService(new Intent(context, PPWifiScanService.class));
    }
}
