/*
 * Arms and cancels the repeating beacon-scan alarm that BeaconDetector builds, and on stop also
 * ends any scan in progress.
 */
package jp.evvetro.android.obfuscated.task;

import android.app.AlarmManager;
import android.content.Context;

import jp.evvetro.android.obfuscated.beacon.BeaconDetector;
import jp.evvetro.android.obfuscated.settings.PreferenceStore;

/**
 * Switches the repeating beacon scan (the detect alarm to PPScheduleReceiver) on and off.
 */
public final class BeaconTask {
    private static BeaconTask instance;

    private BeaconTask() {
    }

    public static synchronized BeaconTask getInstance() {
        if (instance == null) {
            instance = new BeaconTask();
        }
        return instance;
    }

    /** A scan every interval time (at least a minute). */
    public void start(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The stored interval in seconds, raised to at least 60 and turned into milliseconds: 30
        // gives 60000, 300 gives 300000.
        long interval = Math.max(60, PreferenceStore.getIntervalTime(context)) * 1000L;
        // RTC alarms do not wake the device and inexact repeats may be batched by the system; the
        // first one fires an interval from now, not at once.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval,
                BeaconDetector.alarm(context, BeaconDetector.ACTION_DETECT_ALARM));
    }

    public void stop(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(BeaconDetector.alarm(context, BeaconDetector.ACTION_DETECT_ALARM));
            // Both the detect and the interval alarm are cancelled, so stop covers whichever one
            // is armed.
            alarmManager.cancel(BeaconDetector.alarm(context, BeaconDetector.ACTION_INTERVAL_ALARM));
        }
        BeaconDetector.stopScan();
    }
}
