/*
 * Provides static helpers for alerts: arming the reminder broadcast alarm, building the short time
 * text shown in an alert, and building the intent that opens an event's detail screen.
 * scheduleAlarm sends every alarm to AlertReceiver through one PendingIntent request code.
 * formatAlertText compares Julian days in the default time zone to decide whether a date is
 * needed. It also adds a time-zone name, a tomorrow suffix and a trimmed location.
 */
package com.quatefen.open.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import java.util.Locale;
import java.util.TimeZone;

public class AlertUtils {
    public static void scheduleAlarm(final Context context, final AlarmManager alarmManager, final long triggerAtMillis) {
        setAlarmIntent(context, alarmManager, triggerAtMillis, false);
    }

    /**
     * When no AlarmManager is passed, it is taken from the context.
     */
    private static void setAlarmIntent(Context context, AlarmManager alarmManager, long triggerAtMillis, boolean forceExactSetting) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        Intent intent = new Intent(AppBuildConfig.actionEventReminder);
        intent.setClass(context, AlertReceiver.class);

        int triggerType = AlarmManager.RTC;
        if (!forceExactSetting) {
            triggerType = AlarmManager.RTC_WAKEUP;
            // In the non-exact path the trigger time is added as a URI path id. Intent equality
            // includes data, so alarms for different times get distinct PendingIntents even though
            // the request code is always 0.
            Uri.Builder builder = QuatefenContract.NOTHING_AUTHORITY_CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, triggerAtMillis);
            intent.setData(builder.build());
        }
        intent.putExtra("alarmTime", triggerAtMillis);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // "alarmTime" always holds the latest value.
        final PendingIntent pendingIntent = PendingIntent
                .getBroadcast(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Before API 19 set() is already exact; on 19 to 22 setExact is needed; from API 23
        // setExactAndAllowWhileIdle also fires during Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(triggerType, triggerAtMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(triggerType, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(triggerType, triggerAtMillis, pendingIntent);
        }
    }

    static String formatAlertText(Context activity,
                                  long alarmTimeMillis, boolean forTitle, String locationString) {
        String tzDisplayName = null;

        final String eventTimeZone = TimeZoneManager.getInstance().getDefaultZoneId();
        final CalendarTime calT = new CalendarTime(eventTimeZone);
        calT.setNow();
        // The Julian day is taken with the zone's GMT offset, so days split at local midnight, not
        // at UTC midnight.
        int nowJulianDay = CalendarTime.julianDayWithOffset(calT.getMillis(false), calT.gmtOffset);
        calT.setMillis(alarmTimeMillis);
        int eventStartJulianDay = CalendarTime.julianDayWithOffset(calT.getMillis(false), calT.gmtOffset);
        int flags;
        if (!forTitle) {
            flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
            if (DateFormat.is24HourFormat(activity)) {
                flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_ABBREV_ALL;
            }
        } else {
            // The title flags have no FORMAT_SHOW_TIME and format in UTC.
            flags = DateUtils.FORMAT_UTC | DateUtils.FORMAT_ABBREV_ALL;
        }

        // Example: if today is Julian day 100, an alarm on day 100 or 101 gets no date, while day
        // 99 or 102 gets one.
        if (!((eventStartJulianDay >= nowJulianDay) && (eventStartJulianDay <= nowJulianDay + 1))) {
            // Not today or tomorrow; append the date
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        StringBuilder sb = new StringBuilder(
                QuatefenDateUtils.formatDateRangeText(activity, alarmTimeMillis, alarmTimeMillis, flags));

        // Show the event's timezone if different from default timezone
        if (!forTitle) {
            final String defaultTimezone = CalendarTime.getDefaultZoneId();
            if (!TextUtils.equals(eventTimeZone, defaultTimezone)) {
                calT.setMillis(alarmTimeMillis);
                // The DST flag at the alarm instant picks the standard or daylight short name, for
                // example a summer-time name in summer.
                final boolean inDst = calT.inDst != 0;
                sb.append(" ");
                tzDisplayName = TimeZone.getTimeZone(eventTimeZone)
                        .getDisplayName(inDst, TimeZone.SHORT, Locale.getDefault());
                sb.append(tzDisplayName);
            }
        }

        // Only tomorrow gets a trailing word.
        if (1 == eventStartJulianDay - nowJulianDay) {
            sb.append(", ").append("明日");
        }

        // A location that is null or only whitespace adds nothing; any other value is appended
        // after trimming.
        if (locationString != null) {
            locationString = locationString.trim();
            if (!TextUtils.isEmpty(locationString)) {
                sb.append(", ").append(locationString);
            }
        }

        return sb.toString();
    }

    public static Intent createDetailIntent(Context context, long eventId, long beginTime) {
        Intent intent = new Intent(context, EventDetailActivity.class);
        // The service type is always "quatefen". beginTime is passed as the selected date.
        intent.putExtra("service_type", "quatefen");
        intent.putExtra("id", eventId);
        intent.putExtra("selected_date", beginTime);
        return intent;
    }
}
