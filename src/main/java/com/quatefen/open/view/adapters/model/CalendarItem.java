/*
 * Describes one selectable row in a calendar picker: its kind, its own CalendarId, a second
 * CalendarId it is linked to, a display title, a check state and a display priority. Rows are
 * built through the static factories, each of which fixes the CalendarType and derives the linked
 * id from its arguments. The constructor is package-private, so SectionItem in this package can
 * reuse it. Built-in calendars take their title from a string resource and also keep that resource
 * id in titleRes, while user calendars carry a plain title and a null titleRes. checked and
 * priority stay mutable after creation.
 */
package com.quatefen.open.view.adapters.model;

import android.content.Context;

import com.quatefen.open.define.CalendarId;
import com.pasonatquila.pasonamypage.R;

/**
 * 対象カレンダーの情報を保持するBean
 *
 */
public class CalendarItem {

    /**
     * 種類
     */
    public final CalendarType type;

    /**
     * 対象カレンダーを一意に特定するID
     */
    public final CalendarId calendarId;

    /**
     * 内部的にカレンダーIDと紐づくID
     */
    public final CalendarId linkedId;

    /**
     * タイトル
     */
    public final String title;

    /**
     * タイトル（リソースID指定）
     */
    public final Integer titleRes;

    /**
     * 選択状態
     */
    public boolean checked;

    /**
     * 表示優先順位
     */
    public int priority;

    /**
     * Stores the arguments as given; titleRes may be null, and linkedId may be null because
     * createPec passes null.
     */
    CalendarItem(final CalendarType type, final CalendarId calendarId, final CalendarId linkedId, final String title, final Integer titleRes, final boolean checked, int priority) {
        this.type = type;
        this.calendarId = calendarId;
        this.linkedId = linkedId;
        this.title = title;
        this.titleRes = titleRes;
        this.checked = checked;
        this.priority = priority;
    }

    /**
     * For the ALL kind the linked id is built from the owner string and the numeric id, so owner
     * "a" with id 5 gives CalendarId("a", 5).
     */
    public static CalendarItem createAll(final Context context, final CalendarId calendarId, final long id, final String owner, final String title, final boolean checked, int priority) {
        return new CalendarItem(CalendarType.ALL, calendarId, new CalendarId(owner, id), title, null, checked, priority);
    }

    /**
     * Same linking rule as createAll; only the CalendarType differs.
     */
    public static CalendarItem createTag(final Context context, final CalendarId calendarId, final long id, final String owner, final String title, final boolean checked, int priority) {
        return new CalendarItem(CalendarType.TAG, calendarId, new CalendarId(owner, id), title, null, checked, priority);
    }

    /**
     * Holiday rows link under the national-holiday type with the given row id instead of an owner
     * string.
     */
    public static CalendarItem createHoliday(final Context context, final CalendarId calendarId, final long rowId, final String title, final boolean checked, int priority) {
        return new CalendarItem(CalendarType.HOLIDAY, calendarId, new CalendarId(com.quatefen.sdk_common.model.CalendarType.NATIONAL_HOLIDAY, rowId), title, null, checked, priority);
    }

    /**
     * Each built-in calendar links with id 1L under its own sdk CalendarType, so there is one
     * fixed linked id per built-in kind; the title is resolved from the context now, and the
     * resource id is kept as well.
     */
    public static CalendarItem createOldCalendar(final Context context, final CalendarId calendarId, final boolean checked, int priority) {
        return new CalendarItem(CalendarType.OLDCAL, calendarId, new CalendarId(com.quatefen.sdk_common.model.CalendarType.OLDCAL, 1L), context.getString(R.string.old_calendar), R.string.old_calendar, checked, priority);
    }

    public static CalendarItem createIslamicCalendar(final Context context, final CalendarId calendarId, final boolean checked, final int priority) {
        return new CalendarItem(CalendarType.ISLAMICCAL, calendarId, new CalendarId(com.quatefen.sdk_common.model.CalendarType.ISLAMICCAL, 1L), context.getString(R.string.islamic_calendar), R.string.islamic_calendar, checked, priority);
    }

    public static CalendarItem createRokuyo(final Context context, final CalendarId calendarId, final boolean checked, int priority) {
        return new CalendarItem(CalendarType.ROKUYO, calendarId, new CalendarId(com.quatefen.sdk_common.model.CalendarType.ROKUYO, 1L), context.getString(R.string.rokuyo), R.string.rokuyo, checked, priority);
    }

    public static CalendarItem createWeekNumber(final Context context, final CalendarId calendarId, final boolean checked, int priority) {
        return new CalendarItem(CalendarType.WEEKNUM, calendarId, new CalendarId(com.quatefen.sdk_common.model.CalendarType.WEEKNUM, 1L), context.getString(R.string.week_number), R.string.week_number, checked, priority);
    }

    public static CalendarItem createMoonAge(final Context context, final CalendarId calendarId, final boolean checked, int priority) {
        return new CalendarItem(CalendarType.MOONAGE, calendarId, new CalendarId(com.quatefen.sdk_common.model.CalendarType.MOONAGE, 1L), context.getString(R.string.moon_age), R.string.moon_age, checked, priority);
    }

    /**
     * Google rows link under GOOGLE_CALENDARS with the given numeric id.
     */
    public static CalendarItem createGoogle(final Context context, final CalendarId calendarId, final long id, final String title, final boolean checked, int priority) {
        return new CalendarItem(CalendarType.GOOGLE, calendarId, new CalendarId(com.quatefen.sdk_common.model.CalendarType.GOOGLE_CALENDARS, id), title, null, checked, priority);
    }

    /**
     * The partner row uses the constant CalendarId.pasona as both its id and its linked id, starts
     * checked, and has priority 0.
     */
    public static CalendarItem createPartner(final Context context) {
        return new CalendarItem(CalendarType.PASONA, CalendarId.pasona, CalendarId.pasona, context.getString(R.string.PASONA_calendar_name), null, true, 0);
    }

    /**
     * Only createPec sets this; items built by the other factories leave it null.
     */
    public String pecCode;
    /**
     * PEC rows have a null linked id, start checked with priority 0, and get pecCode after
     * construction because the constructor has no parameter for it.
     */
    public static CalendarItem createPec(final Context context, final String name, final String pecCode) {
        CalendarItem item = new CalendarItem(CalendarType.PEC, CalendarId.pec, null, name, null, true, 0);
        item.pecCode = pecCode;
        return item;
    }

    /** カレンダー種類 **/
    public static enum CalendarType {
        /** 全て **/
        ALL,
        /** タグ **/
        TAG,
        /** 祝日 **/
        HOLIDAY,
        /** 旧暦 **/
        OLDCAL,
        /** 六曜 **/
        ROKUYO,
        /** 週数 **/
        WEEKNUM,
        /** Google **/
        GOOGLE,
        /** 月齢 **/
        MOONAGE,
        /** イスラムカレンダー **/
        ISLAMICCAL,
        /** 提携サービスのイベント **/
        PASONA,
        /** PECのイベント **/
        PEC
    }

}
