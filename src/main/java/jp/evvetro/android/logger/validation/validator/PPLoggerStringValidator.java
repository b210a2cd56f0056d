package jp.evvetro.android.logger.validation.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Class of String data validation
 */
public class PPLoggerStringValidator extends PPLoggerAbstDataValidator {

    // Enable empty flag
    // Default: false (empty is not allowed)
    private boolean isEnableEmpty = false;

    // Is checked about length of String
    private boolean isCheckStringLength = false;

    // String length
    private int stringLength;

    // Regular expression pattern
    private String regularPattern;

    /**
     * Constructor
     * @param errorName Input data(Object) name.
     */
    public PPLoggerStringValidator(String errorName) {
        super(errorName);
    }

    /**
     * String cast function.
     * @param dataObject Input data(object).
     * @return If the input data can be cast(ClassCast), String
     * @throws PPLoggerException
     */
    private String castStringFromObject(Object dataObject) throws PPLoggerException {
        // Only a String passes. Other CharSequence types such as StringBuilder fail with a wrapped
        // ClassCastException.
        try {
            // VALIDATION CAST CHECK
            return (String)dataObject;
        } catch ( ClassCastException e ) {
            // throw ClassCastException
            throw PPLoggerExceptionFactory.generateException(e, this.errorName);
        }
    }

    /**
     * Empty check module of string element for String
     * @param castObject String object
     * @throws PPLoggerException
     */
    private void checkNonEmptyAndStringEmpty(String castObject) throws PPLoggerException {
        // The empty check runs before the length check. So while empty strings are disallowed, a
        // required length of 0 can never pass.
        if (this.isEnableEmpty) {
            return;
        }

        // VALIDATION EMPTY CHECK
        if (castObject.length() == 0) {
            // throw IndexOutOfBoundsException
            throw PPLoggerExceptionFactory.generateException(
                    new IndexOutOfBoundsException(castObject.getClass().getName() + " is Empty."),
                    this.errorName
            );
        }

        return;
    }

    /**
     * Null check module of value element for String
     * @param dataObject String object
     * @throws PPLoggerException
     */
    private void checkNonNullAndNullObject(Object dataObject) throws PPLoggerException {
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
     * Check module for Regular expression
     * @param targetString String object
     * @throws PPLoggerException
     */
    private void checkRegularExpression(String targetString) throws PPLoggerException {
        // A null pattern turns the regular expression check off.
        if (this.regularPattern == null) {
            return;
        }

        if (targetString == null) {
            // throw NullPointerException
            throw throwNullPointerException();
        }

        // The pattern is compiled on every call. An invalid pattern throws a
        // PatternSyntaxException, which validation() catches and wraps. matches() requires the
        // whole string to match: with "[0-9]+", "12" passes but "12a" fails.
        Pattern regularExpression = Pattern.compile(this.regularPattern);
        Matcher regexMatcher = regularExpression.matcher(targetString);
        if (regexMatcher.matches()) {
            // Pattern match
            return;
        }

        // A mismatch is reported as a PatternSyntaxException at index 0, whose message carries the
        // input string and the pattern.
        String className = targetString.getClass().getName();

        // Pattern mismatch => throw PatternSyntaxException
        throw PPLoggerExceptionFactory.generateException(
                new PatternSyntaxException(
                        targetString + " (Class:" + className + ") pattern mismatch.",
                        this.regularPattern,
                        0),
                this.errorName
        );
    }

    /**
     * String length check module for String
     * @param targetString String object
     * @throws PPLoggerException
     */
    private void checkStringLength(String targetString) throws PPLoggerException {
        StringBuilder errorMessage = new StringBuilder("");
        if (!this.isCheckStringLength) {
            return;
        }

        // The length must match exactly and counts UTF-16 chars. With a length of 4, both "abc"
        // and "abcde" fail.
        if (targetString.length() == this.stringLength) {
            // If String length is matched
            return;
        }

        // throw IndexOutOfBoundsException
        errorMessage.append(
                targetString.getClass().getName())
                .append(" (Length:").append(targetString.length())
                .append(") is not the length of the assumed.");
        throw PPLoggerExceptionFactory.generateException(
                new IndexOutOfBoundsException( errorMessage.toString() ),
                this.errorName
        );
    }

    /**
     * Setter of whether to allow an empty String
     * @param enableEmpty Enable empty flag
     */
    public void setEnableEmpty(boolean enableEmpty) {
        this.isEnableEmpty = enableEmpty;
    }

    /**
     * Setter of expected String length (negative value disables the check)
     * @param stringLength String length.
     */
    public void setStringLength(int stringLength) {
        // A negative value turns the check off and leaves the old length stored but unused.
        if (stringLength < 0) {
            this.isCheckStringLength = false;
            return;
        }

        this.stringLength = stringLength;
        this.isCheckStringLength = true;
    }

    /**
     * Setter of  Regular expression
     * @param regularExpression Regular expression.
     */
    public void setStringPattern(String regularExpression) {
        // Passing null clears the pattern and turns the regular expression check off.
        this.regularPattern = regularExpression;
    }

    /**
     * String validation function
     * @param dataObject Input data(Object).
     * @return Exceptions. <br>
     *      null: OK
     *      not null: NG (Exception instance if any errors are occurred.)
     */
    @Override
    public PPLoggerException validation(Object dataObject) {
        // The checks run in order: nullability, cast, empty, length, then pattern. The first
        // failure is returned, never thrown.
        try {
            // VALIDATION NULLABLE CHECK
            checkNonNullAndNullObject(dataObject);

            // Reached with null only when isNullable is set. A null then passes without the empty,
            // length or pattern checks.
            if (dataObject == null) {
                // OK case return null
                return null;
            }

            // get cast value
            String castObject = castStringFromObject(dataObject);

            // VALIDATION EMPTY
            checkNonEmptyAndStringEmpty(castObject);

            // VALIDATION STRING LENGTH
            checkStringLength(castObject);

            // VALIDATION REGULAR EXPRESSION
            checkRegularExpression(castObject);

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
