/*
 * Formats and parses dates with the given pattern in the US locale, building a new
 * SimpleDateFormat each call since that class is not thread-safe.
 */
package jp.evvetro.android.obfuscated.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    private DateUtils() {
    }

    public static Date parse(String text, String pattern) throws ParseException {
        // A null text fails as ParseException, so callers catch one exception for both cases.
        if (text == null) {
            throw new ParseException("null date", 0);
        }
        return new SimpleDateFormat(pattern, Locale.US).parse(text);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Milliseconds from start to end; 0 when either is missing. */
    public static long diffMillis(Date end, Date start) {
        if (end == null || start == null) {
            return 0L;
        }
        return end.getTime() - start.getTime();
    }
}
