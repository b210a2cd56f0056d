package com.quatefen.open.alerts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.quatefen.open.NotificationChannels;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventAlertDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.AlertEventData;
import com.quatefen.sdk_db.event.AlertEventDataDao;
import com.pasonatquila.pasonamypage.R;

import java.util.List;

/**
 * Work of the reminder alarm: posts a notification for each reminder that is due and sets the
 * alarm for the next one. Called by {@link AlertReceiver} and when the reminder screen is left.
 */
public final class AlertService {

    private AlertService() {
    }

    /**
     * Sets the alarm for the earliest reminder still scheduled after now. Nothing is set when
     * there is none.
     */
    public static void reschedule(Context context) {
        Long next = findNextAlarmTime(context, System.currentTimeMillis());
        if (next != null) {
            AlertUtils.scheduleAlarm(context, null, next);
        }
    }

    /** @return the earliest alarm time of a scheduled reminder later than the given time, or null */
    static Long findNextAlarmTime(Context context, long after) {
        EventAlertDao dao = (EventAlertDao) DaoManager.getDao(QuatefenContract.EventAlert.class);
        EntityCursor<QuatefenContract.EventAlert> c = dao.query(context, "status=? AND alarm_time>?",
                new String[]{AlertState.SCHEDULED.value(), String.valueOf(after)}, "alarm_time");
        if (c == null) {
            return null;
        }
        try {
            return c.moveToNext() ? c.getEntity().alarmTime : null;
        } finally {
            c.close();
        }
    }

    /**
     * Posts a notification for every scheduled reminder whose time has come and marks it fired.
     * @return number of notifications posted
     */
    public static int fireDueAlerts(Context context, long now) {
        EntityCursor<AlertEventData> c = new AlertEventDataDao().query(context, "status=? AND alarm_time<=?",
                new String[]{AlertState.SCHEDULED.value(), String.valueOf(now)}, "alarm_time");
        if (c == null) {
            return 0;
        }
        List<AlertEventData> due;
        try {
            due = c.getEntities();
        } finally {
            c.close();
        }
        int posted = 0;
        EventAlertDao alertDao = (EventAlertDao) DaoManager.getDao(QuatefenContract.EventAlert.class);
        for (AlertEventData alert : due) {
            postNotification(context, alert);
            posted++;
            ContentValues values = new ContentValues();
            values.put("status", AlertState.FIRED.value());
            alertDao.update(context, values, "event_id=? AND expand_begin=? AND alarm_time=? AND status=?",
                    new String[]{String.valueOf(alert.eventId), String.valueOf(alert.expandBegin),
                            String.valueOf(alert.alarmTime), AlertState.SCHEDULED.value()});
        }
        return posted;
    }

    /** Notification of one reminder; tapping it opens the event detail. */
    static void postNotification(Context context, AlertEventData alert) {
        long eventId = alert.eventId == null ? -1L : alert.eventId;
        long begin = alert.expandBegin != null ? alert.expandBegin : (alert.begin != null ? alert.begin : 0L);
        int notificationId = (int) (eventId * 31 + begin / 60000L);

        Intent detail = AlertUtils.createDetailIntent(context, eventId, begin);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, detail, flags);

        String title = TextUtils.isEmpty(alert.title) ? context.getString(R.string.app_name) : alert.title;
        String text = AlertUtils.formatAlertText(context, begin, false, alert.location);

        String channelId = NotificationChannels.createReminderChannel(context);
        NotificationCompat.Builder builder = NotificationChannels.NotificationWrapper.newBuilder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(alert.alarmTime == null ? System.currentTimeMillis() : alert.alarmTime)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }
}
