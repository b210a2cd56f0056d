package jp.evvetro.android.logger.validation;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.validation.factory.PPLoggerAbstValidatorFactory;

/**
 * Operator of Validation processing.
 */
public class PPLoggerValidationOperator {

    /**
     * validation execution.
     * @param context
     * @param factory
     * @param dataObject
     * @return true: OK and false: NG
     */
    public boolean execute(
            Context context,
            PPLoggerAbstValidatorFactory factory,
            Object dataObject
    ) {
        // A missing context or factory fails validation without logging anything.
        if (context == null) {
            return false;
        }
        if (factory == null) {
            return false;
        }

        // A null result from the factory's validator means the data passed. Any other result is
        // handed to the factory's log generator, and the call reports failure.
        PPLoggerException e = factory.validator().validation(dataObject);
        if (e == null) {
            return true;
        }

        // validation NG case
        factory.logGenerator(context, e);
        return false;
    }

}
