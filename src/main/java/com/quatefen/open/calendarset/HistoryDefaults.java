/*
 * Holds shared default values: record ID 1 and a calendar identifier string.
 */
package com.quatefen.open.calendarset;

import com.quatefen.open.define.CalendarId;

/**
 * デフォルト値の定数群。
 */
public class HistoryDefaults {
    public static final Long DEFAULT_ID = 1L;
    public static final String DEFAULT_CALENDAR = CalendarId.pasona.toString();
}
