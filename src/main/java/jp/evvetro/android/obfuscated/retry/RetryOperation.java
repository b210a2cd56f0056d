/*
 * Calls a subclass's run() at most twice, and tries again only when the failure message contains a
 * transient SQLite condition such as a locked database. Each failure is logged and sent to
 * ErrorReporter before the decision is made. The result comes back as Object; null means the error
 * was not retryable or both attempts failed.
 */
package jp.evvetro.android.obfuscated.retry;

import android.content.Context;

import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.report.ErrorReporter;

public abstract class RetryOperation {
    /**
     * Message substrings that allow another attempt.
     */
    private final String[] lockedMessages = {"database is locked", "database table is locked", "attempt to write a readonly database", "database schema has changed"};
    private final String[] malformedMessages = {"database disk image is malformed", "file is encrypted or is not a database"};

    public abstract Object run() throws Exception;

    public final Object runWithRetry(Context context) {
        int attempt = 0;
        boolean retry = false;
        while (attempt < 2) {
            try {
                return run();
            } catch (Exception exception) {
                String tag = "【!!!" + RetryOperation.class.getSimpleName() + "】";
                Logger2.logError();
                ErrorReporter.report(context, ExceptionFormatter.format(exception));
                // A null message leaves retry false, so the method returns null after the first
                // failure.
                if (exception.getMessage() != null) {
                    for (String message : this.lockedMessages) {
                        if (exception.getMessage().indexOf(message) != -1) {
                            retry = true;
                        }
                    }
                    if (!retry) {
                        for (String message : this.malformedMessages) {
                            if (exception.getMessage().indexOf(message) != -1) {
                                retry = false;
                            }
                        }
                    }
                }
                // Example: "database is locked (code 5)" sets retry, attempt becomes 1 and run()
                // is called again; a second failure makes attempt 2, which ends the loop with
                // null.
                if (!retry) {
                    return null;
                }
                attempt++;
            }
        }
        return null;
    }
}
