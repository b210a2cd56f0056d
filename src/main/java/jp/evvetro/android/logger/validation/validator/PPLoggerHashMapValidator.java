package jp.evvetro.android.logger.validation.validator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Class of HashMap data validation
 */
public class PPLoggerHashMapValidator extends PPLoggerAbstDataValidator {

    // Is checked about maximum element count of HashMap
    private boolean isCheckMaxRange = false;
    // HashMap element maximum
    private int maxElementCount;

    // Is checked about minimum element count of HashMap
    private boolean isCheckMinimumRange = false;
    // HashMap element minimum
    private int minimumElementCount;

    // KeyValidator
    private PPLoggerAbstDataValidator keyValidator;

    // ValueValidator
    private PPLoggerAbstDataValidator valueValidator;

    /**
     * Constructor
     * @param errorName Input data(Object) name.
     */
    public PPLoggerHashMapValidator(String errorName) {
        super(errorName);
    }

    /**
     * HashMap cast function.
     * @param dataObject Input data(object).
     * @return If the input data can be cast(ClassCast), HashMap
     * @throws PPLoggerException
     */
    @SuppressWarnings("unchecked")
    private HashMap<?,?> castHashMapFromObject(Object dataObject) throws PPLoggerException {
        // Only a HashMap or one of its subclasses passes. Any other Map implementation fails here
        // with a ClassCastException that is wrapped and tagged with errorName.
        try {
            // VALIDATION CAST CHECK
            return (HashMap<?,?>)dataObject;
        } catch ( ClassCastException e ) {
            // throw ClassCastException
            throw PPLoggerExceptionFactory.generateException(e, this.errorName);
        }
    }

    /**
     * Element Type check function in HashMap
     * @param hashMapObject Input HashMap object
     * @throws PPLoggerException
     */
    private void checkElementType(HashMap<?,?> hashMapObject) throws PPLoggerException {
        // Each entry's key is checked before its value, and the first failing entry stops the
        // walk. HashMap iteration order is unspecified, so when several entries are bad, which
        // error gets reported is not fixed.
        Map.Entry<?,?> entry;

        Iterator<?> iterator = hashMapObject.entrySet().iterator();
        while (iterator.hasNext()) {
            entry = (Map.Entry<?,?>)iterator.next();

            // VALIDATION NULL CHECK
            if (entry == null) {
                // throw NullPointerException
                throw throwNullPointerException();
            }

            // Key Validation
            checkKeyElementType(entry.getKey());

            // Value Validation
            checkValueElementType(entry.getValue());
        }
    }

    /**
     * Maximum check module of element count for HashMap
     * @param hashMapObject Input HashMap object
     * @throws PPLoggerException
     */
    private void checkHashMapMaxElementCount(HashMap<?, ?> hashMapObject) throws PPLoggerException {
        StringBuilder errorMessage = new StringBuilder("");
        // The count check stays off unless setHashMapElementMaxRange received a value of 0 or
        // more.
        if (!this.isCheckMaxRange) {
            return;
        }

        // If over maximum element size
        if (hashMapObject.size() <= this.maxElementCount) {
            return;
        }

        // throw IndexOutOfBoundsException
        errorMessage.append(
                hashMapObject.getClass().getName())
                .append("(Size:").append(hashMapObject.size())
                .append(") is greater than the Maximum(").append(this.maxElementCount)
                .append(") Element Count.");
        throw PPLoggerExceptionFactory.generateException(
                new IndexOutOfBoundsException( errorMessage.toString() ),
                this.errorName
        );
    }

    /**
     * Minimum check module of element count for HashMap
     * @param hashMapObject Input HashMap object
     * @throws PPLoggerException
     */
    private void checkHashMapMinimumElementCount(HashMap<?, ?> hashMapObject) throws PPLoggerException {
        StringBuilder errorMessage = new StringBuilder("");
        // The count check stays off unless setHashMapElementMinimumRange received a value of 0 or
        // more.
        if (!this.isCheckMinimumRange) {
            return;
        }

        // If under minimum element size
        if (hashMapObject.size() >= this.minimumElementCount) {
            return;
        }

        // throw IndexOutOfBoundsException
        errorMessage.append(
                hashMapObject.getClass().getName())
                .append("(Size:").append(hashMapObject.size())
                .append(") is less than the Minimum(").append(this.minimumElementCount)
                .append(") Element Count.");
        throw PPLoggerExceptionFactory.generateException(
                new IndexOutOfBoundsException( errorMessage.toString() ),
                this.errorName
        );
    }


    /**
     * KeyValidator for HashMap
     * @param keyElement Key element
     * @throws PPLoggerException
     */
    private void checkKeyElementType(Object keyElement) throws PPLoggerException {
        // Without a key validator, every key is accepted, null included. Null keys are not
        // skipped, so when a key validator is set, its own nullable setting decides whether a null
        // key passes.
        if (this.keyValidator == null) {
            return;
        }

        // Key Validation
        PPLoggerException validationResult = this.keyValidator.validation(keyElement);
        if (validationResult == null) {
            return;
        }

        // If Exception is not NULL
        throw validationResult;
    }

    /**
     * Null check module of value element for HashMap
     * @param valueElement value element
     * @throws PPLoggerException
     */
    private void checkNonNullAndNullObject(Object valueElement) throws PPLoggerException {
        // validation() applies this to the map object itself, not to its entries. A null value
        // reaches the value validator, or passes if none is set.
        if (this.isNullable) {
            return;
        }
        if (valueElement != null) {
            return;
        }

        // throw NullPointerException
        throw throwNullPointerException();
    }

    /**
     * ValueValidator for HashMap
     * @param valueElement
     * @throws PPLoggerException
     */
    private void checkValueElementType(Object valueElement) throws PPLoggerException {
        // Without a value validator, every value is accepted, null included.
        if (this.valueValidator == null) {
            return;
        }

        // Value Validation
        PPLoggerException validationResult = this.valueValidator.validation(valueElement);
        if (validationResult == null) {
            return;
        }

        // If Exception is not NULL
        throw validationResult;
    }

    /**
     * Setter of whether to set element maximum in HashMap
     * @param maxElementCount HashMap element maximum
     */
    public void setHashMapElementMaxRange(int maxElementCount) {
        // A negative value turns the check off and leaves the old maximum stored but unused. A
        // maximum of 0 lets only an empty map pass.
        if (maxElementCount < 0) {
            this.isCheckMaxRange = false;
            return;
        }
        this.maxElementCount = maxElementCount;
        this.isCheckMaxRange = true;
    }

    /**
     * Setter of whether to set element minimum in HashMap
     * @param minimumElementCount HashMap element minimum
     */
    public void setHashMapElementMinimumRange(int minimumElementCount) {
        // A minimum of 0 turns the check on, but it can never fail, since a size is never
        // negative.
        if (minimumElementCount < 0) {
            this.isCheckMinimumRange = false;
            return;
        }
        this.minimumElementCount = minimumElementCount;
        this.isCheckMinimumRange = true;
    }

    /**
     * Setter of Key element validator
     * @param keyValidator Key element validator
     */
    public void setKeyValidator(PPLoggerAbstDataValidator keyValidator) {
        this.keyValidator = keyValidator;
    }

    /**
     * Setter of Value element validator
     * @param valueValidator Value element validator
     */
    public void setValueValidator(PPLoggerAbstDataValidator valueValidator) {
        this.valueValidator = valueValidator;
    }

    /**
     * HashMap validation function
     * @param dataObject Input data(Object).
     * @return Exceptions. <br>
     *      null: OK
     *      not null: NG (Exception instance if any errors are occurred.)
     */
    @Override
    public PPLoggerException validation(Object dataObject) {
        // Errors are returned, never thrown. A PPLoggerException is passed through unchanged, and
        // any other Throwable is wrapped with errorName.
        try {
            // VALIDATION NULLABLE CHECK
            checkNonNullAndNullObject(dataObject);

            // Reached with null only when isNullable is set. The map then passes without any
            // further checks.
            if (dataObject == null) {
                // OK case return null
                return null;
            }

            // get cast value
            HashMap<?,?> castObject = castHashMapFromObject(dataObject);

            // VALIDATION MINIMUM ELEMENT COUNT CHECK
            checkHashMapMinimumElementCount(castObject);

            // VALIDATION MAXIMUM ELEMENT COUNT CHECK
            checkHashMapMaxElementCount(castObject);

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
