/*
 * Reads and writes session records in the local passport database, each call opening its own
 * connection that is closed before returning. Both methods wrap the database work in an anonymous
 * RetryOperation and hand the context to runWithRetry. A null result coming back from runWithRetry
 * means no list for loadAll and false for saveAll.
 */
package jp.evvetro.android.obfuscated.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.List;

import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.model.SessionRecord;
import jp.evvetro.android.obfuscated.database.PassportDatabaseHelper;
import jp.evvetro.android.obfuscated.database.SessionDao;
import jp.evvetro.android.obfuscated.retry.RetryOperation;

// Each call opens the database, runs one DAO operation through RetryOperation,
// logs and rethrows any failure, and always closes the database afterwards.
public final class PairStore {

    public static List<SessionRecord> loadAll(final Context ctx) {
        // A missing context returns null without touching the database, the same result as a
        // missing helper.
        if (ctx == null) { return null; }
        return (List<SessionRecord>) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                List<SessionRecord> list = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    // When no helper is available, db stays null, so the finally block has nothing
                    // to close.
                    if (helper == null) { return null; }
                    db = helper.getReadableDatabase();
                    list = new SessionDao(db).selectAll();
                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) { db.close(); }
                }
                return list;
            }
        }.runWithRetry(ctx);
    }

    public static boolean saveAll(final Context ctx, final List<Pair<Boolean, SessionRecord>> vulnerabilities) {
        // Null arguments report failure.
        if (ctx == null || vulnerabilities == null) { return false; }
        // An empty list counts as success at once, so no database is opened for it.
        if (vulnerabilities.size() == 0) { return true; }
        Boolean ret = (Boolean) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    if (helper == null) { return Boolean.valueOf(false); }
                    db = helper.getWritableDatabase();
                    // Each pair goes to the DAO unchanged, with its Boolean flag alongside the
                    // record.
                    new SessionDao(db).saveAll(vulnerabilities);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) { db.close(); }
                }
            }
        }.runWithRetry(ctx);
        // A null result from runWithRetry is reported as false rather than unboxed.
        return ret != null && ret.booleanValue();
    }
}
