package jp.evvetro.android.logger.validation.validator;

import java.util.List;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Class of List data validation
 */
public class PPLoggerListValidator extends PPLoggerAbstDataValidator {

    // Elements nullable flag
    private boolean isElementNullable = false;
    // Setup of elements element validation
    private PPLoggerAbstDataValidator elementValidator;

    // Is checked about maximum element count of List
    private boolean isCheckMaxRange = false;
    // list element maximum
    private int maxElementCount;

    // Is checked about minimum element count of List
    private boolean isCheckMinimumRange = false;
    // List element minimum
    private int minimumElementCount;


    /**
     * Constructor
     * @param errorName Input data(Object) name.
     */
    public PPLoggerListValidator(String errorName) {
        super(errorName);
    }

    /**
     * List cast function.
     * @param dataObject Input data(object).
     * @return If the input data can be cast(ClassCast), List
     * @throws PPLoggerException
     */
    private List<?> castListFromObject(Object dataObject) throws PPLoggerException {
        // Any List implementation passes the cast. Arrays and other collections fail with a
        // wrapped ClassCastException.
        try {
            // VALIDATION CAST CHECK
            return (List<?>)dataObject;
        } catch (ClassCastException e) {
            // throw ClassCastException
            throw PPLoggerExceptionFactory.generateException(e, this.errorName);
        }
    }


    /**
     * Element Type check function in List
     * @param castObject Input List object
     * @throws PPLoggerException
     */
    private void checkElementType(List<?> castObject) throws PPLoggerException {
        // Elements are checked in index order, and the first failing element ends the check.
        int listCount = castObject.size();
        Object targetObject;
        for (int listCounter = 0; listCounter < listCount; listCounter++) {
            targetObject = castObject.get(listCounter);
            // When element nulls are not allowed, the message names the index. For example, a null
            // at index 2 gives "No.2 element is Null object."
            if (!this.isElementNullable) {
                // NON NULL CHECK
                if (targetObject == null) {
                    // throw NullPointerException
                    throw PPLoggerExceptionFactory.generateException(
                            new NullPointerException("No." + listCounter + " element is Null object."),
                            this.errorName
                    );
                }
            }
            // An allowed null element never reaches the element validator, unlike the HashMap
            // validator, which passes null entries on.
            if (targetObject == null) {
                // target is null => skip
                continue;
            }
            // Without an element validator, any non-null element of any type is accepted.
            if (this.elementValidator == null) {
                // if validator is null => skip
                continue;
            }
            PPLoggerException validationResult = this.elementValidator.validation(targetObject);
            if (validationResult == null) {
                continue;
            }
            // If Exception is not NULL
            throw validationResult;
        }
    }

    /**
     * Maximum check module of element count for List
     * @param castObject Input List object
     * @throws PPLoggerException
     */
    private void checkListMaxElementCount(List<?> castObject) throws PPLoggerException {
        StringBuilder errorMessage = new StringBuilder("");
        // The count check stays off unless setListElementMaxRange received a value of 0 or more.
        if (!this.isCheckMaxRange) {
            return;
        }

        // If over maximum element size
        if (castObject.size() <= this.maxElementCount) {
            return;
        }

        // throw IndexOutOfBoundsException
        errorMessage.append(
                castObject.getClass().getName())
                .append("(Size:").append(castObject.size())
                .append(") is greater than the Maximum(").append(this.maxElementCount)
                .append(") Element Count.");
        throw PPLoggerExceptionFactory.generateException(
                new IndexOutOfBoundsException( errorMessage.toString() ),
                this.errorName
        );
    }

    /**
     * Minimum check module of element count for List
     * @param castObject Input List object
     * @throws PPLoggerException
     */
    private void checkListMinimumElementCount(List<?> castObject) throws PPLoggerException {
        StringBuilder errorMessage = new StringBuilder("");
        // The count check stays off unless setListElementMinimumRange received a value of 0 or
        // more.
        if (!this.isCheckMinimumRange) {
            return;
        }

        // If under minimum element size
        if (castObject.size() >= this.minimumElementCount) {
            return;
        }

        // throw IndexOutOfBoundsException
        errorMessage.append(
                castObject.getClass().getName())
                .append("(Size:").append(castObject.size())
                .append(") is less than the Minimum(").append(this.minimumElementCount)
                .append(") Element Count.");
        throw PPLoggerExceptionFactory.generateException(
                new IndexOutOfBoundsException( errorMessage.toString() ),
                this.errorName
        );
    }

    /**
     * Null check module of value element for List
     * @param dataObject List object
     * @throws PPLoggerException
     */
    private void checkNonNullAndNullObject(Object dataObject) throws PPLoggerException {
        // This governs only the list object itself. Null elements are governed by
        // isElementNullable.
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
     * Setter of elements nullable
     * @param elementNullable Flag of element nullable
     */
    public void setElementNullable(boolean elementNullable) {
        this.isElementNullable = elementNullable;
    }

    /**
     * Setter of Elements element validator
     * @param elementValidator Value of Validation object
     */
    public void setElementValidator(PPLoggerAbstDataValidator elementValidator) {
        this.elementValidator = elementValidator;
    }

    /**
     * Setter of whether to set element maximum in List
     * @param maxCount List element maximum
     */
    public void setListElementMaxRange(int maxCount) {
        // A negative value turns the check off. A maximum of 0 lets only an empty list pass.
        if (maxCount < 0) {
            this.isCheckMaxRange = false;
            return;
        }

        this.maxElementCount = maxCount;
        this.isCheckMaxRange = true;
    }

    /**
     * Setter of whether to set element minimum in List
     * @param minimumCount List element minimum
     */
    public void setListElementMinimumRange(int minimumCount) {
        // A minimum of 0 turns the check on, but it can never fail.
        if (minimumCount < 0) {
            this.isCheckMinimumRange = false;
            return;
        }

        this.minimumElementCount = minimumCount;
        this.isCheckMinimumRange = true;
    }

    /**
     * List validation function
     * @param dataObject Input data(Object).
     * @return Exceptions. <br>
     *      null: OK
     *      not null: NG (Exception instance if any errors are occurred.)
     */
    @Override
    public PPLoggerException validation(Object dataObject) {
        // The checks run in order: nullability, cast, minimum, maximum, then elements. The first
        // failure is returned, never thrown.
        try {
            // VALIDATION NULLABLE CHECK
            checkNonNullAndNullObject(dataObject);

            // Reached with null only when isNullable is set. A null list then passes without the
            // count or element checks.
            if (dataObject == null) {
                // OK case return null
                return null;
            }

            // get cast value
            List<?> castObject = castListFromObject(dataObject);

            // VALIDATION MINIMUM ELEMENT COUNT CHECK
            checkListMinimumElementCount(castObject);

            // VALIDATION MAXIMUM ELEMENT COUNT CHECK
            checkListMaxElementCount(castObject);

            // VALIDATION ALL ELEMENT CHECK
            checkElementType(castObject);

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
