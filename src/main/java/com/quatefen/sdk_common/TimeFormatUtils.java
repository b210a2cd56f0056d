/*
 * Number formatting plus deprecated helpers that convert between a time of day and minutes since
 * midnight; synchronized methods serialize use of the shared static buffer.
 */
package com.quatefen.sdk_common;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatUtils {

    /**
     * parttern follows DecimalFormat syntax, e.g. pattern 00 turns 5 into 05.
     */
    public static String formatNumber(Number obj, String parttern) {
        return new DecimalFormat(parttern).format(obj);
    }

    @Deprecated
    static final DateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");

    @Deprecated
    static final DateFormat slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    @Deprecated
    private static char ZERO_CHAR = '0';

    @Deprecated
    private final static DateFormat hhmmFormat = new SimpleDateFormat("HH:mm");

    @Deprecated
	private static StringBuilder hhmmBuffer = new StringBuilder("00:00");

	@Deprecated
    private static StringBuilder hourBuffer = new StringBuilder("00");
	
	@Deprecated
	public synchronized static int toMinutes(Time offsetTime) {
	    return offsetTime.hour * 60 + offsetTime.minute;
	}

	@Deprecated
    public synchronized static int toMinutes(Long millis) {
        Date date = new Date(millis);
        return date.getHours() * 60 + date.getMinutes();
    }

	/**
	 * 570 splits into hour 9 and minute 30 and becomes 09:30; the hour has two digits only for
	 * inputs 0 to 5999. toString returns a new String, so callers don't see later buffer changes.
	 */
	@Deprecated
	public synchronized static String toTimeString(final int minutes) {
        int hour = (minutes / 60);
        int minute = (minutes % 60);
        
        hhmmBuffer.setCharAt(0, (char)(ZERO_CHAR + (hour / 10)));
        hhmmBuffer.setCharAt(1, (char)(ZERO_CHAR + (hour % 10)));
        hhmmBuffer.setCharAt(2, (char)(':'));
        hhmmBuffer.setCharAt(3, (char)(ZERO_CHAR + (minute / 10)));
        hhmmBuffer.setCharAt(4, (char)(ZERO_CHAR + (minute % 10)));
        return hhmmBuffer.toString();
	}
}
