package jp.evvetro.android.logger.error.exception;

public final class PPLoggerExceptionFactory {
    private PPLoggerExceptionFactory() {
    }

    /** Wraps the cause; a PPLoggerException is handed back as it is. */
    public static PPLoggerException generateException(Throwable cause, String errorName) {
        if (cause instanceof PPLoggerException) {
            return (PPLoggerException) cause;
        }
        return new PPLoggerException(cause, errorName);
    }
}
