package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Class of Long data validation
 */
public class PPLoggerLongValidator extends PPLoggerAbstDataValidator{

    /**
     * Constructor
     * @param errorName Input data(Object) name.
     */
    public PPLoggerLongValidator(String errorName) {
        super(errorName);
    }

    /**
     * Long cast function.
     * @param dataObject Input data(object).
     * @return If the input data can be cast(ClassCast), Long
     * @throws PPLoggerException
     */
    private Long castLongFromObject(Object dataObject) throws PPLoggerException {
        // Only a boxed Long passes. For example, the value 5 boxed as an Integer fails with a
        // wrapped ClassCastException.
        try {
            // VALIDATION CAST CHECK
            return (Long)dataObject;
        } catch (ClassCastException e) {
            // throw ClassCastException
            throw PPLoggerExceptionFactory.generateException(e, this.errorName);
        }
    }

    /**
     * Null check module of value element for Long
     * @param dataObject Input data (Object)
     * @throws PPLoggerException
     */
    private void checkNonNullAndNullObject(Object dataObject) throws PPLoggerException {
        // With isNullable set, a null input passes. Otherwise it is reported as a
        // NullPointerException.
        if (this.isNullable) {
            return;
        }
        if (dataObject != null) {
            return;
        }

        // throw NullPointerException
        throw throwNullPointerException();
    }


    /**
     * Long validation function
     * @param dataObject Input data(Object).
     * @return Exceptions. <br>
     *      null: OK
     *      not null: NG (Exception instance if any errors are occurred.)
     */
    @Override
    public PPLoggerException validation(Object dataObject) {
        // The type cast is the only content check, since no range is checked. Any failure is
        // returned rather than thrown.
        try {
            // VALIDATION NULLABLE CHECK
            checkNonNullAndNullObject(dataObject);

            // Reached with null only when isNullable is set, in which case null passes.
            if (dataObject == null) {
                // OK case return null
                return null;
            }

            // get cast value
            Long castObject = castLongFromObject(dataObject);

        } catch (PPLoggerException e) {
            // return Exception local_exception
            return e;
        } catch (Throwable throwable) {
            // return Exception RuntimeException
            return PPLoggerExceptionFactory.generateException(throwable, errorName);
        }
        // OK case return null
        return null;
    }

}
