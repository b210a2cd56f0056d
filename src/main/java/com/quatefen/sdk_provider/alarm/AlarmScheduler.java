/*
 * Schedules a single wake-up broadcast with AlarmManager and reads and updates alert rows through
 * the EventAlert DAO. Rows move through states: insertAlert writes them as SCHEDULED,
 * queryPendingAlerts reads FIRED rows, and dismissAlert and dismissFiredAlerts turn FIRED rows
 * into DISMISSED. getNextAlarmTime returns the earliest stored alarm time at or after a given
 * moment, a value a caller can hand to scheduleAlarm. The methods keep no shared state, and each
 * call looks up its DAO from DaoManager.
 */
package com.quatefen.sdk_provider.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventAlertDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.AlertEventData;
import com.quatefen.sdk_db.event.AlertEventDataDao;
import com.quatefen.sdk_db.sql.SqlUtils;

/**
 * アラームのスケジューリングクラス。
 */
public class AlarmScheduler {

    /**
     * アラーム予約を実行します。
     * @param context コンテキスト
     * @param alarmManager アラームマネージャ（nullの場合はシステムから取得）
     * @param alarmTime アラーム通知時刻
     */
    public static void scheduleAlarm(Context context, AlarmManager alarmManager, long alarmTime) {
        // The formatted time is built only for the debug log, so release builds skip creating the
        // CalendarTime.
        if (AppBuildConfig.debugEnabled) {
            CalendarTime c = new CalendarTime();
            c.setMillis(alarmTime);
            Log.d("QuatefenAlarmManager", "Schedule alarm at " + alarmTime + " " + c.formatWithTemplate(""));
        }
        // Callers may pass null, and the system service is then looked up from the context.
        if(alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        Intent intent = new Intent(AppBuildConfig.actionEventReminder);
        intent.setPackage(context.getPackageName());
        // The alarm time goes into the data URI, so intents for different times are not equal and
        // get separate PendingIntents. Scheduling the same time again with request code 0 returns
        // the same PendingIntent, and AlarmManager then replaces the earlier alarm.
        intent.setData(ContentUris.withAppendedId(QuatefenContract.contentUri, alarmTime));
        intent.putExtra("alarm_time", alarmTime);
        // From Android 12 a PendingIntent must state its mutability; this one is never filled in.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Below KitKat, set() is already exact, so only KitKat and later can use setExact. On
        // Android 12 and later it is used only when canScheduleExactAlarms() returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())) {
            // Without the exact-alarm permission (Android 12+) the alarm can only be inexact.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }

    /**
     * アラームの通知日時を取得します。
     * @param context コンテキスト
     * @param afterTime この時刻以降のアラームを対象とします
     * @return アラーム通知日時
     */
    public static Long getNextAlarmTime(Context context, long afterTime) {
        EventAlertDao dao = (EventAlertDao) DaoManager.getDao(QuatefenContract.EventAlert.class);
        // Rows are sorted ascending by alarm_time, so the first row is the earliest match. For
        // example, with afterTime 1000 and rows at 900, 1200 and 1500, the result is 1200.
        EntityCursor<QuatefenContract.EventAlert> c = dao.query(context, "alarm_time>=?", SqlUtils.valuesToStringArray(afterTime), "alarm_time");
        try {
            if(c.moveToNext()) {
                return c.getEntity().alarmTime;
            }
            // The result is null when no row is at or after afterTime, so callers must check it
            // before unboxing.
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * アラームの存在を判定します。
     * @param context コンテキスト
     * @param eventId イベントID
     * @param expandBegin イベント：展開日
     * @param alarmTime アラーム通知日時
     * @return アラームが存在する場合はtrue
     */
    public static boolean hasAlert(Context context, long eventId, long expandBegin, long alarmTime) {
        // A row counts only when event id, expansion begin and alarm time all match exactly.
        // moveToFirst is true when the result has at least one row.
        Cursor c = DaoManager.getDao(QuatefenContract.EventAlert.class).queryCursor(context,
                "event_id=? AND expand_begin=? AND alarm_time=?",
                SqlUtils.valuesToStringArray(eventId, expandBegin, alarmTime), null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * アラームを追加します。
     * @param context コンテキスト
     * @param rowId イベントID
     * @param eventId イベント展開ID
     * @param beginDay 開始日
     * @param beginTime 開始時刻
     * @param endDay 終了日
     * @param endTime 終了時刻
     * @param flags フラグ
     * @param alarmTime アラーム通知時刻
     * @param alarmMethod アラーム通知方法
     * @return アラーム通知情報URI
     */
    public static Uri insertAlert(Context context, long rowId, long eventId, Integer beginDay, Integer beginTime, long endDay, Integer endTime, Integer flags, long alarmTime, int alarmMethod) {
        QuatefenContract.EventAlert alertInfo = new QuatefenContract.EventAlert();
        alertInfo.eventId = rowId;
        alertInfo.expandBegin = eventId;
        alertInfo.expandBeginDay = beginDay;
        alertInfo.expandBeginMinute = beginTime;
        alertInfo.expandEnd = endDay;
        alertInfo.expandEndDay = endTime;
        alertInfo.expandEndMinute = flags;
        alertInfo.alarmTime = alarmTime;
        alertInfo.reminderMinutes = alarmMethod;
        // New rows always start as SCHEDULED, and the DAO returns the URI of the inserted row.
        alertInfo.status = AlertState.SCHEDULED.value();
        return ((EventAlertDao) DaoManager.getDao(QuatefenContract.EventAlert.class)).insert(context, alertInfo);
    }

    /**
     * イベント展開ごとに最も早いアラーム通知情報を取得します。
     * @param context コンテキスト
     * @return アラーム通知情報リスト
     */
    public static EntityCursor<AlertEventData> queryPendingAlerts(Context context) {
        // The correlated subquery keeps, for each event_id and expand_begin pair, only the rows
        // whose alarm_time is the smallest among rows with the same status, here FIRED. For
        // example, fired alerts at 900 and 1000 for one expansion return only the 900 row, and
        // ties return every tied row. Results are sorted by expand_begin.
        EntityCursor<AlertEventData> cursor = new AlertEventDataDao().query(context,
                "status=? " +
                "AND alarm_time= "+
                "(SELECT " +
                "min(x.alarm_time) " +
                "FROM event_alerts AS x " +
                "WHERE x.event_id=event_alerts.event_id " +
                "AND x.expand_begin=event_alerts.expand_begin " +
                "AND x.status=event_alerts.status" +
                ")"
                , SqlUtils.valuesToStringArray(AlertState.FIRED.value())
                , "expand_begin"
        );
        // The cursor stays open, so the caller must close it.
        return cursor;
    }

    /**
     * 対象のイベント範囲に一致するアラーム通知情報を通知済みに変更します。
     * @param context コンテキスト
     * @param eventId イベントID
     * @param beginTime イベント展開開始時刻（ミリ秒）UTC
     * @param alarmTime アラーム通知時刻
     * @return 更新件数
     */
    public static int dismissAlert(Context context, long eventId, long beginTime, long alarmTime) {
        // アラーム通知テーブル
        EventAlertDao alertDao = (EventAlertDao) DaoManager.getDao(QuatefenContract.EventAlert.class);

        ContentValues values = new ContentValues();
        values.put("status", AlertState.DISMISSED.value());
        // Only FIRED rows of that expansion at or before alarmTime change, so earlier reminders
        // for the same expansion are dismissed too. With FIRED alerts at 900 and 1000, a call with
        // 1000 updates both, and SCHEDULED rows stay as they are.
        return alertDao.update(context, values,
                "event_id=? AND status=? AND expand_begin=? AND alarm_time<=?",
                SqlUtils.valuesToStringArray(eventId, AlertState.FIRED.value(), beginTime, alarmTime));
    }

    /**
     * ステータスが一致するアラーム通知情報を通知済みに変更します。
     * @param context コンテキスト
     * @return 更新件数
     */
    public static int dismissFiredAlerts(Context context) {
        ContentValues values = new ContentValues(1);
        values.put("status", AlertState.DISMISSED.value());
        String[] selectionArgs = SqlUtils.valuesToStringArray(AlertState.FIRED.value());
        // Every FIRED row, for any event, becomes DISMISSED, and the call returns 0 when there are
        // none.
        return DaoManager.getDao(QuatefenContract.EventAlert.class).update(context, values, "status=?", selectionArgs);
    }
}
