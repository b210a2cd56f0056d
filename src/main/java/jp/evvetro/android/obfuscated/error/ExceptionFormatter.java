package jp.evvetro.android.obfuscated.error;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into the text of an error log.
 */
public final class ExceptionFormatter {
    private ExceptionFormatter() {
    }

    /** The exception with its stack trace; "" for null. */
    public static String format(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** The message, then the exception if there is one. */
    public static String formatMessage(Throwable throwable, String message) {
        StringBuilder sb = new StringBuilder(message == null ? "" : message);
        if (throwable != null) {
            sb.append("\n").append(format(throwable));
        }
        return sb.toString();
    }
}
