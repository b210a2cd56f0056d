package jp.evvetro.android.obfuscated.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils2 {
    private DateUtils2() {
    }

    /** The current time in the given pattern, in the device's time zone. */
    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String formatCurrentDate(String pattern) {
        return formatNow(pattern);
    }

    /** The current time as an HTTP Date header (RFC 1123, GMT). */
    public static String getHttpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
