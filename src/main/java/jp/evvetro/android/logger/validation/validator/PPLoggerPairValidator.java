package jp.evvetro.android.logger.validation.validator;

import android.util.Pair;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Class of Pair data validation
 */
public class PPLoggerPairValidator extends PPLoggerAbstDataValidator {

    // 1st nullable
    private boolean isFirstElementNullable = false;
    // Validator for 1st
    private PPLoggerAbstDataValidator firstElementValidator;

    // 2nd nullable
    private boolean isSecondElementNullable = false;
    // Validator for 2nd
    private PPLoggerAbstDataValidator secondElementValidator;


    /**
     * Constructor
     * @param errorName Input data(Object) name.
     */
    public PPLoggerPairValidator(String errorName) {
        super(errorName);
    }

    /**
     * Pair cast function.
     * @param dataObject Input data(object).
     * @return If the input data can be cast(ClassCast), Pair
     * @throws PPLoggerException
     */
    @SuppressWarnings("unchecked")
    private Pair<?,?> castPairFromObject(Object dataObject) throws PPLoggerException {
        // Only android.util.Pair or a subclass passes the cast.
        try {
            // VALIDATION CAST CHECK
            return (Pair<?,?>)dataObject;
        } catch ( ClassCastException e ) {
            // throw ClassCastException
            throw PPLoggerExceptionFactory.generateException(e, this.errorName);
        }
    }

    /**
     * first element check.
     * @param firstElement First element
     * @throws PPLoggerException
     */
    private void checkFirstElementType(Object firstElement) throws PPLoggerException {
        // A null first element fails unless setFirstElementNullable(true) was called, since the
        // default is false.
        if (!this.isFirstElementNullable) {
            // NULL CHECK
            if (firstElement == null) {
                // throw NullPointerException
                throw PPLoggerExceptionFactory.generateException(
                        new NullPointerException("First element is Null object."),
                        this.errorName
                );
            }
        }
        // An allowed null never reaches the first element validator.
        if (firstElement == null) {
            // If element is null => skip
            return;
        }
        // Without a validator, any non-null first element is accepted whatever its type.
        if (this.firstElementValidator == null) {
            // If validator is null => skip
            return;
        }

        // VALIDATION (First element)
        PPLoggerException validationResult = this.firstElementValidator.validation(firstElement);
        if (validationResult == null) {
            // valid
            return;
        }

        // If Exception is not NULL
        throw validationResult;
    }

    /**
     * second element check.
     * @param secondElement Second element
     * @throws PPLoggerException
     */
    private void checkSecondElementType(Object secondElement) throws PPLoggerException {
        // A null second element fails unless setSecondElementNullable(true) was called, since the
        // default is false.
        if (!this.isSecondElementNullable) {
            // NULL CHECK
            if (secondElement == null) {
                // throw NullPointerException
                throw PPLoggerExceptionFactory.generateException(
                        new NullPointerException("Second element is Null object."),
                        this.errorName
                );
            }
        }
        // An allowed null never reaches the second element validator.
        if (secondElement == null) {
            // If element is null => skip
            return;
        }
        // Without a validator, any non-null second element is accepted whatever its type.
        if (this.secondElementValidator == null) {
            // If validator is null => skip
            return;
        }

        // VALIDATION (Second element)
        PPLoggerException validationResult = this.secondElementValidator.validation(secondElement);
        if (validationResult == null) {
            // valid
            return;
        }

        // If Exception is not NULL
        throw validationResult;
    }

    /**
     * Null check module of value element
     * @param dataObject Input data (Object)
     * @throws PPLoggerException
     */
    private void checkNonNullAndNullObject(Object dataObject) throws PPLoggerException {
        // This governs only the Pair object itself. Its elements have their own nullable flags.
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
     * Setter of first element nullable
     * @param elementNullable Flag of element nullable
     */
    public void setFirstElementNullable(boolean elementNullable) {
        this.isFirstElementNullable = elementNullable;
    }

    /**
     * Setter of first elements element validator
     * @param firstElementValidator Value of Validation object
     */
    public void setFirstElementValidator(PPLoggerAbstDataValidator firstElementValidator) {
        this.firstElementValidator = firstElementValidator;
    }

    /**
     * Setter of second element nullable
     * @param elementNullable Flag of element nullable
     */
    public void setSecondElementNullable(boolean elementNullable) {
        this.isSecondElementNullable = elementNullable;
    }

    /**
     * Setter of second elements element validator
     * @param secondElementValidator Value of Validation object
     */
    public void setSecondElementValidator(PPLoggerAbstDataValidator secondElementValidator) {
        this.secondElementValidator = secondElementValidator;
    }

    /**
     * Pair validation function
     * @param dataObject Input data(Object).
     * @return Exceptions. <br>
     *      null: OK
     *      not null: NG (Exception instance if any errors are occurred.)
     */
    @Override
    public PPLoggerException validation(Object dataObject) {
        // The first element is checked before the second, so a failing first element hides any
        // error in the second. Errors are returned, never thrown.
        try {
            // VALIDATION NULLABLE CHECK
            checkNonNullAndNullObject(dataObject);

            // Reached with null only when isNullable is set. A null Pair then passes without any
            // element checks.
            if (dataObject == null) {
                // OK case return null
                return null;
            }

            // get cast value
            Pair<?,?> castObject = castPairFromObject(dataObject);

            // VALIDATION FIRST ELEMENT
            checkFirstElementType(castObject.first);

            // VALIDATION SECOND ELEMENT
            checkSecondElementType(castObject.second);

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
