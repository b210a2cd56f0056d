/*
 * Reads, writes and formats work-day event records. The lookup methods query the event DAO from
 * DaoManager with a Julian-day or id selection, re-check each row in Java and close the cursor in
 * finally. The write methods build a one-operation batch and apply it through the Context's
 * ContentResolver under QuatefenContract.AUTHORITY. The monthly totals find the month with
 * GregorianCalendar, fetch its rows through getEventsInRange and fold them with getWorkedHours or
 * getEventType, which decodes an event's subtype into a WorkType.
 */
package com.quatefen.sdk_db;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_db.dao.PasonaEventDao;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.BatchResult;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

public class PasonaEventUtils {

    /**
     * Constants are looked up by ordinal from the stored subtype, so their order must match the
     * stored values; inserting or reordering constants changes what existing rows decode to.
     */
    public enum WorkType {
        NORMAL,
        ANNUAL_LEAVE,
        EXTRA_WORK,
        ABSENCE,
        CARE_LEAVE,
        NURSE_LEAVE,
        SPECIAL_LEAVE
    }

    /**
     * Every current constant has its own case; a null eventType throws NullPointerException at the
     * switch rather than reaching the final return.
     */
    public static String getTypeLabel(Context context, WorkType eventType) {
        switch (eventType) {
            case NORMAL: return context.getString(ResourceIds.StringIds.PASONA_work_day_string);
            case EXTRA_WORK: return context.getString(ResourceIds.StringIds.PASONA_extra_work_string);
            case ANNUAL_LEAVE: return context.getString(ResourceIds.StringIds.PASONA_annual_leave_string);
            case ABSENCE: return context.getString(ResourceIds.StringIds.PASONA_absence_string);
            case CARE_LEAVE: return context.getString(ResourceIds.StringIds.PASONA_care_leave_string);
            case SPECIAL_LEAVE: return context.getString(ResourceIds.StringIds.PASONA_special_leave_string);
            case NURSE_LEAVE: return context.getString(ResourceIds.StringIds.PASONA_nurse_leave_string);
        }
        return null;
    }

    public static String getWorkTimeValue() {
        return CalendarSource.WORK_TIME.value();
    }

    /**
     * A negative subtype means NORMAL; otherwise subtype is the ordinal (2 gives EXTRA_WORK) and
     * must be below WorkType.values().length.
     */
    public static WorkType getEventType(QuatefenContract.PasonaEvent event) {
        return (event.subtype >= 0 ? WorkType.values()[event.subtype] : WorkType.NORMAL);
    }

    /**
     * Returns 0 when any clock field is negative (unset); otherwise the local holds minutes,
     * clock-out minus clock-in minus breakTime, until it is divided by 60. Example: in 9:30, out
     * 18:15, breakTime 60 gives (18-9)*60 + (15-30) - 60 = 465 minutes, so 7.75.
     */
    public static double getWorkedHours(QuatefenContract.PasonaEvent event) {
        if (event.clockInHr < 0 || event.clockInMin < 0 || event.clockOutHr < 0 || event.clockOutMin < 0) {
            return 0;
        }

        int hours = (event.clockOutHr - event.clockInHr) * 60 + (event.clockOutMin - event.clockInMin) - event.breakTime;
        return (double)hours / 60.0;
    }

    /**
     * Sums worked hours over the month containing julianDay and truncates only once at the end, so
     * a total of 159.75 returns 159.
     */
    public static int getMonthlyWorkedHours(Context context, int julianDay) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date(new CalendarTime(julianDay).getMillisResolved(false)));
        // Day 1 of the same month gives the range start; getActualMaximum then gives that month's
        // length (29 for a leap-year February), passed on as getEventsInRange's dayCount so the
        // range ends on the last day.
        cal.set(Calendar.DATE, 1);
        int firstDayOfMonth = new CalendarTime(cal.getTimeInMillis()).getJulianDay();
        int lastDayOfMonth = cal.getActualMaximum(Calendar.DATE);

        double hours = 0;
        Collection<QuatefenContract.PasonaEvent> events = getEventsInRange(context, firstDayOfMonth, lastDayOfMonth);
        for (QuatefenContract.PasonaEvent event : events) {
            hours += getWorkedHours(event);
        }
        return (int)hours;
    }

    /**
     * Finds the month as getMonthlyWorkedHours does, then counts each event of type NORMAL or
     * EXTRA_WORK; leave and absence types are skipped, and two such events on one day count twice.
     */
    public static int countWorkDaysInMonth(Context context, int julianDay) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date(new CalendarTime(julianDay).getMillisResolved(false)));
        cal.set(Calendar.DATE, 1);
        int firstDayOfMonth = new CalendarTime(cal.getTimeInMillis()).getJulianDay();
        int lastDayOfMonth = cal.getActualMaximum(Calendar.DATE);

        int days = 0;
        Collection<QuatefenContract.PasonaEvent> events = getEventsInRange(context, firstDayOfMonth, lastDayOfMonth);
        for (QuatefenContract.PasonaEvent event : events) {
            switch (getEventType(event)) {
                case NORMAL: case EXTRA_WORK:
                    days++;
                    break;
            }
        }
        return days;
    }

    /**
     * イベントタイプ文字列を取得する。
     * 
     * @param event イベント
     * @return イベントタイプ文字列
     */
    public static String getEventTypeLabel(Context context, QuatefenContract.PasonaEvent event) {
        // Only NORMAL and EXTRA_WORK produce a label; leave types and a null event yield an empty
        // string.
        String retval = "";
        if (event != null) {
            WorkType type = getEventType(event);
            switch(type) {
            case NORMAL: case EXTRA_WORK:
                retval += getTypeLabel(context, type);
                break;
            default:
                break;
            }
        }
        return retval;
    }

    /**
     * イベント内容を表す文字列を取得する。
     * 
     * @param event イベント
     * @return イベント内容文字列
     */
    public static String getEventDisplayText(Context context, QuatefenContract.PasonaEvent event) {
        // Working types show start and end times joined by a slash, such as "09:30/18:15", or
        // "09:30/--:--" before clock-out; leave types show their label instead, and a null event
        // gives an empty string.
        String retval = "";
        if (event != null) {
            WorkType type = getEventType(event);
            switch(type) {
            case NORMAL: case EXTRA_WORK:
                retval += formatStartTime(event, true);
                retval += "/";
                retval += formatEndTime(event, true);
                break;
            case ANNUAL_LEAVE: case ABSENCE: case CARE_LEAVE: case SPECIAL_LEAVE: case NURSE_LEAVE:
                retval += getTypeLabel(context, type);
                break;
            }
        }
        return retval;
    }

    /**
     * 出勤時間を表す文字列を取得する。
     * 
     * @param event イベント
     * @param separate 時と分の間に":"をつけるかどうか
     * @return 出勤時間文字列
     */
    public static String formatStartTime(QuatefenContract.PasonaEvent event, boolean separate) {
        // Each part is zero-padded to two digits, and a negative (unset) part prints as "--"; with
        // separate false, 9:05 becomes "0905". event must not be null.
        String retval = "";
        retval += event.clockInHr >= 0 ? String.format("%02d", event.clockInHr) : "--";
        retval += separate ? ":" : "";
        retval += event.clockInMin >= 0 ? String.format("%02d", event.clockInMin) : "--";
        return retval;
    }

    /**
     * 退勤時間を表す文字列を取得する。
     * 
     * @param event イベント
     * @param separate 時と分の間に":"をつけるかどうか
     * @return 退勤時間文字列
     */
    public static String formatEndTime(QuatefenContract.PasonaEvent event, boolean separate) {
        // Applies the formatStartTime rules to the clock-out fields, so hour 18 with an unset
        // minute gives "18:--".
        String retval = "";
        retval += event.clockOutHr >= 0 ? String.format("%02d", event.clockOutHr) : "--";
        retval += separate ? ":" : "";
        retval += event.clockOutMin >= 0 ? String.format("%02d", event.clockOutMin) : "--";
        return retval;
    }

    public static QuatefenContract.PasonaEvent findEventByJulianDay(Context context, int julianDay) {
        // Returns the first row for julianDay, or null if there is none. Before taking each
        // entity, the loop re-checks its day and that its rowId is not negative.
        QuatefenContract.PasonaEvent result = null;
        PasonaEventDao dao = (PasonaEventDao) DaoManager.getDao(QuatefenContract.PasonaEvent.class);
        EntityCursor<QuatefenContract.PasonaEvent> resolver = null;
        try {
            String sel = "julianday=?";
            String sel_args[] = SqlUtils.valuesToStringArray(julianDay);
            resolver = dao.query(context, sel, sel_args, null);
            while (resolver != null && resolver.moveToNext()) {
                QuatefenContract.PasonaEvent tmpEvent = resolver.getEntity();
                if (tmpEvent.rowId >= 0 && tmpEvent.julianDay == julianDay) {
                    result = tmpEvent;
                    break;
                }
            }
        } finally {
            // Closing in finally releases the cursor even if the query or getEntity throws.
            if (resolver != null)
                resolver.close();
        }
        return result;
    }

    public static Collection<QuatefenContract.PasonaEvent> getEventsInRange(Context context, int julianDay, int dayCount) {
        // Collects events in the half-open range [julianDay, julianDay + dayCount): julianDay 100
        // with dayCount 3 returns days 100 to 102, and a dayCount of 0 or less returns an empty
        // list. Rows are filtered again in Java with the same bounds.
        ArrayList<QuatefenContract.PasonaEvent> events = new ArrayList<QuatefenContract.PasonaEvent>();

        PasonaEventDao dao = (PasonaEventDao) DaoManager.getDao(QuatefenContract.PasonaEvent.class);
        EntityCursor<QuatefenContract.PasonaEvent> resolver = null;
        try {
            String sel = "julianday >= ? AND julianday < ?";
            String sel_args[] = SqlUtils.valuesToStringArray(julianDay, (julianDay + dayCount));
            resolver = dao.query(context, sel, sel_args, null);
            while (resolver != null && resolver.moveToNext()) {
                QuatefenContract.PasonaEvent tmpEvent = resolver.getEntity();
                if (tmpEvent.rowId >= 0 && tmpEvent.julianDay >= julianDay && tmpEvent.julianDay < (julianDay + dayCount)) {
                    events.add(tmpEvent);
                }
            }
        } finally {
            if (resolver != null)
                resolver.close();
        }
        return events;
    }

    public static QuatefenContract.PasonaEvent findEventById(Context context, long id) {
        // Returns the row whose rowId equals id, or null if the query yields none; the cursor is
        // closed in finally, as in the other lookups.
        PasonaEventDao dao = (PasonaEventDao) DaoManager.getDao(QuatefenContract.PasonaEvent.class);
        QuatefenContract.PasonaEvent result = null;
        EntityCursor<QuatefenContract.PasonaEvent> resolver = null;
        try {
            String sel = "_id=?";
            String sel_args[] = SqlUtils.valuesToStringArray(id);
            resolver = dao.query(context, sel, sel_args, null);
            while (resolver != null && resolver.moveToNext()) {
                QuatefenContract.PasonaEvent tmpEvent = resolver.getEntity();
                if (tmpEvent.rowId == id) {
                    result = tmpEvent;
                    break;
                }
            }
        } finally {
            if (resolver != null)
                resolver.close();
        }
        return result;
    }

    public static void deleteEvents(Context context, long id) {
        // Deletes the event rows with the given _id in a single-operation batch; the BatchResult
        // is dropped, so the caller learns nothing about how many rows were removed.
        BatchBuilder batch = DaoManager.newBatch();
        batch.addClassWhere(QuatefenContract.PasonaEvent.class, "_id=?", SqlUtils.valuesToStringArray(id));
        batch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
    }

    /**
     * Reports success only when the first result URI of the batch ends in the same id as
     * pasonaEvent.rowId; a null BatchResult or URI gives false.
     */
    public static boolean updateEvent(Context context, QuatefenContract.PasonaEvent pasonaEvent) {
        boolean retval = false;

        BatchBuilder batch = DaoManager.newBatch();
        batch.addById(pasonaEvent, pasonaEvent.rowId);
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
        // Index 0 is the only operation added to this batch.
        Uri uri = (result == null ? null : result.getResultUri(0));
        if (uri != null && ContentUris.parseId(uri) == pasonaEvent.rowId) {
            retval = true;
        }

        return retval;
    }

    /**
     * Unlike updateEvent, any non-null first result URI counts as success, since the new row's id
     * is not known in advance.
     */
    public static boolean insertEvent(Context context, QuatefenContract.PasonaEvent pasonaEvent) {
        boolean retval = false;

        BatchBuilder batch = DaoManager.newBatch();
        batch.addEntity(pasonaEvent);
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
        Uri uri = (result == null ? null : result.getResultUri(0));
        if (uri != null) {
            retval = true;
        }

        return retval;
    }
}
