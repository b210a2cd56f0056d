package jp.evvetro.android.logger.error.exception;

/**
 * A value the logger refused: the cause says why, the error name says which value.
 */
public class PPLoggerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errorName;

    public PPLoggerException(Throwable cause, String errorName) {
        super(errorName + ": " + (cause == null ? "" : cause.getMessage()), cause);
        this.errorName = errorName;
    }

    public String getErrorName() {
        return errorName;
    }
}
