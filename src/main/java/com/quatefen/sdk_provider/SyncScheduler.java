package com.quatefen.sdk_provider;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventAlertDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_provider.alarm.AlarmScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the reminder alarm of the provider up to date. After reminders or events change, the
 * alerts of the instances whose reminder falls within the next day are written to event_alerts
 * (status scheduled) and the alarm is set for the earliest scheduled alert; the alarm receiver
 * fires the alerts that are due and asks for the next alarm.
 */
public class SyncScheduler {
    private static final String TAG = "SyncScheduler";
    /** Alerts are computed this far ahead. */
    static final long ALERT_WINDOW = 24L * 60 * 60 * 1000;

    private final Context context;
    private final Handler handler;
    private boolean pendingRemove;
    private final Runnable rescheduleTask = new Runnable() {
        @Override
        public void run() {
            boolean remove;
            synchronized (SyncScheduler.this) {
                remove = pendingRemove;
                pendingRemove = false;
            }
            runRescheduleAlarms(remove);
        }
    };

    public SyncScheduler(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Recomputes the alerts after the current provider call has finished (the work runs on the
     * main thread, so it never nests in the provider's transaction). Requests made meanwhile
     * are merged.
     * @param removeAlarms true to drop the alerts that are scheduled and not fired yet first
     */
    public void rescheduleAlarms(boolean removeAlarms) {
        synchronized (this) {
            pendingRemove |= removeAlarms;
        }
        handler.removeCallbacks(rescheduleTask);
        handler.post(rescheduleTask);
    }

    /** Computes the alerts of the coming day and sets the alarm for the earliest one, now. */
    public void scheduleNextAlarm() {
        runRescheduleAlarms(false);
    }

    void runRescheduleAlarms(boolean removeAlarms) {
        try {
            EventAlertDao alertDao = (EventAlertDao) DaoManager.getDao(QuatefenContract.EventAlert.class);
            if (removeAlarms) {
                alertDao.delete(context, "status=?", SqlUtils.valuesToStringArray(AlertState.SCHEDULED.value()));
            }
            long now = System.currentTimeMillis();
            writeAlerts(now, now + ALERT_WINDOW);
            Long next = nextScheduledAlarm(now);
            if (next != null) {
                AlarmScheduler.scheduleAlarm(context, null, next);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to schedule the reminder alarm", e);
        }
    }

    /** Writes an alert for each reminder of each instance whose alarm time falls in [from, to]. */
    private void writeAlerts(long from, long to) {
        EventReminderDao reminderDao = (EventReminderDao) DaoManager.getDao(QuatefenContract.EventReminder.class);
        Map<Long, List<Integer>> reminders = new HashMap<Long, List<Integer>>();
        int maxMinutes = 0;
        EntityCursor<QuatefenContract.EventReminder> rc = reminderDao.query(context, null, null, null);
        try {
            while (rc.moveToNext()) {
                QuatefenContract.EventReminder reminder = rc.getEntity();
                if (reminder.eventId == null || reminder.minutes == null) continue;
                List<Integer> list = reminders.get(reminder.eventId);
                if (list == null) {
                    list = new ArrayList<Integer>();
                    reminders.put(reminder.eventId, list);
                }
                list.add(reminder.minutes);
                maxMinutes = Math.max(maxMinutes, reminder.minutes);
            }
        } finally {
            rc.close();
        }
        if (reminders.isEmpty()) {
            return;
        }
        EventDataDao instanceDao = new EventDataDao();
        long last = to + maxMinutes * 60000L;
        Cursor ic = context.getContentResolver().query(instanceDao.getWhenUri(from, last),
                new String[]{"event_id", "expand_begin", "expand_begin_day", "expand_begin_minute",
                        "expand_end", "expand_end_day", "expand_end_minute"},
                "expand_begin>=?", SqlUtils.valuesToStringArray(from), "expand_begin");
        if (ic == null) {
            return;
        }
        try {
            while (ic.moveToNext()) {
                long eventId = ic.getLong(0);
                List<Integer> minutesList = reminders.get(eventId);
                if (minutesList == null) continue;
                long begin = ic.getLong(1);
                for (Integer minutes : minutesList) {
                    long alarmTime = begin - minutes * 60000L;
                    if (alarmTime < from || alarmTime > to) continue;
                    if (AlarmScheduler.hasAlert(context, eventId, begin, alarmTime)) continue;
                    AlarmScheduler.insertAlert(context, eventId, begin,
                            ic.isNull(2) ? null : ic.getInt(2), ic.isNull(3) ? null : ic.getInt(3),
                            ic.getLong(4), ic.isNull(5) ? null : ic.getInt(5), ic.isNull(6) ? null : ic.getInt(6),
                            alarmTime, minutes);
                    if (AppBuildConfig.debugEnabled) {
                        Log.d(TAG, "alert of event " + eventId + " at " + alarmTime);
                    }
                }
            }
        } finally {
            ic.close();
        }
    }

    private Long nextScheduledAlarm(long after) {
        EventAlertDao alertDao = (EventAlertDao) DaoManager.getDao(QuatefenContract.EventAlert.class);
        EntityCursor<QuatefenContract.EventAlert> c = alertDao.query(context, "status=? AND alarm_time>=?",
                SqlUtils.valuesToStringArray(AlertState.SCHEDULED.value(), after), "alarm_time");
        try {
            return c.moveToFirst() ? c.getEntity().alarmTime : null;
        } finally {
            c.close();
        }
    }
}
