package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Base of the logger's value checks. validation returns null when the value passes, else the
 * reason.
 */
public abstract class PPLoggerAbstDataValidator {
    /** Names the value in the errors. */
    protected final String errorName;

    /** Whether null passes; it does not unless set. */
    protected boolean isNullable = false;

    public PPLoggerAbstDataValidator(String errorName) {
        this.errorName = errorName;
    }

    public void setNullable(boolean nullable) {
        this.isNullable = nullable;
    }

    public abstract PPLoggerException validation(Object dataObject);

    protected PPLoggerException throwNullPointerException() {
        return PPLoggerExceptionFactory.generateException(
                new NullPointerException(errorName + " is Null object."), errorName);
    }
}
