package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.report.ErrorReporter;

/**
 * Gives the validator for one kind of logged data and records what it refused.
 */
public abstract class PPLoggerAbstValidatorFactory {

    public abstract PPLoggerAbstDataValidator validator();

    /** A refused value becomes an error log. */
    public void logGenerator(Context context, PPLoggerException e) {
        ErrorReporter.report(context, ExceptionFormatter.formatMessage(e, "Invalid logger data: " + e.getErrorName()));
    }
}
