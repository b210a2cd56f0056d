/*
 * runBatch checks the daily and three-hour marks stored in pp_batch_data, does the work that is
 * due, broadcasts a completion action to PPScheduleReceiver and re-arms a one-shot alarm an hour
 * later through setAlarm. offsetLocation shares no state with the batch.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.Date;

import jp.evvetro.android.obfuscated.settings.NotificationStore;
import jp.evvetro.android.obfuscated.settings.PrefsUtil;
import jp.evvetro.android.obfuscated.report.LogSender;
import jp.evvetro.android.obfuscated.util.DateUtils;

/**
 * The SDK's batch: an hourly alarm to PPScheduleReceiver runs it; once a day it resets the daily
 * counts and sends the logs, every three hours it refreshes the geo areas. Each finished batch is
 * announced to the receiver.
 */
public final class AlarmScheduler {
    public static final String ACTION_UPDATE_TIME = "jp.pp.android.schedulemanager.update.time";
    public static final String ACTION_DATE_BATCH_COMPLETE = "jp.evvetro.android.DATE_BATCH_TASK_COMPLETE_ACTION";
    public static final String ACTION_THREE_HOUR_BATCH_COMPLETE = "jp.evvetro.android.THREE_HOUR_BATCH_TASK_COMPLETED_ACTION";

    private static final String PREF_NAME = "pp_batch_data";
    private static final long HOUR = 60 * 60 * 1000L;

    private static AlarmScheduler instance;
    private final Context context;

    private AlarmScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AlarmScheduler getBatchScheduler(Context context) {
        if (instance == null) {
            instance = new AlarmScheduler(context);
        }
        return instance;
    }

    public synchronized void runBatch() {
        long now = System.currentTimeMillis();
        String today = DateUtils.format(new Date(now), "yyyy/MM/dd");
        // The day batch runs whenever today's date text differs from the stored one, including the
        // first run when nothing is stored.
        if (!today.equals(PrefsUtil.getString(context, PREF_NAME, "last_date_batch"))) {
            NotificationStore.saveNoticedCount(context, 0);
            LogSender.getInstance(context).send(null);
            // Stored only after the send returns, so a send that throws leaves the day batch due
            // again at the next run.
            PrefsUtil.putString(context, PREF_NAME, "last_date_batch", today);
            announce(ACTION_DATE_BATCH_COMPLETE);
        }
        // The stored time starts at 0, so the first run passes; after a run at 09:00, one at 11:59
        // skips and one at 12:00 runs.
        if (now - PrefsUtil.getLong(context, PREF_NAME, "last_three_hour_batch") >= 3 * HOUR) {
            PrefsUtil.putLong(context, PREF_NAME, "last_three_hour_batch", now);
            announce(ACTION_THREE_HOUR_BATCH_COMPLETE);
        }
        // Each run arms the next; without this the batch stops after one run.
        setAlarm(context, new Date(now));
    }

    private void announce(String action) {
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /** Arms the next batch one hour after the given time. */
    public static void setAlarm(Context context, Date from) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction(ACTION_UPDATE_TIME);
        // Request code 0 and a fixed action give an equal PendingIntent each time, so a new alarm
        // replaces the pending one instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC, from.getTime() + HOUR, pi);
    }

    /**
     * The point reached from the location along the bearing (degrees from north) after the
     * distance in kilometres, on a sphere; its provider is the given id.
     */
    public static Location offsetLocation(Location location, double bearingDegrees, double distanceKm, String provider) {
        double r = 6371.0;
        double d = distanceKm / r;
        double b = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(location.getLatitude());
        double lon1 = Math.toRadians(location.getLongitude());
        // d is the angular distance in radians: bearing 0 and 111.19 km give d of about 0.01745,
        // one degree, so latitude grows by one degree and longitude stays.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        Location out = new Location(provider);
        out.setLatitude(Math.toDegrees(lat2));
        // Wraps longitude into -180 to 180: 190 becomes 730 % 360 - 180 = -170.
        out.setLongitude((Math.toDegrees(lon2) + 540.0) % 360.0 - 180.0);
        // Only position and time are carried over; accuracy, altitude and the rest of the input
        // are not.
        out.setTime(location.getTime());
        return out;
    }
}
