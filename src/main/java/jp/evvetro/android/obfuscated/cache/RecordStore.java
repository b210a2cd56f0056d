/*
 * Reads, inserts, counts and deletes send-log records held in the local passport database. Every
 * method builds an anonymous RetryOperation whose run opens a readable or writable database
 * through PassportDatabaseHelper, makes one SendLogDao call and closes the connection in finally.
 * runWithRetry runs it with the caller's context. Boolean and Integer results are unboxed only
 * when non-null, so a null from runWithRetry becomes false or 0.
 */
package jp.evvetro.android.obfuscated.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.obfuscated.database.PassportDatabaseHelper;
import jp.evvetro.android.obfuscated.database.SendLogDao;
import jp.evvetro.android.obfuscated.retry.RetryOperation;

// Each call opens the database, runs one DAO operation through RetryOperation,
// logs and rethrows any failure, and always closes the database afterwards.
public class RecordStore {

    /**
     * Unlike PairStore.loadAll and countByKey, this method does not check the context for null
     * before building the operation.
     */
    public static List<Record> loadAll(final Context ctx) {
        return (List<Record>) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                List<Record> list = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    // With no helper the result is null, the same as a load that never ran.
                    if (helper == null) { return null; }
                    db = helper.getReadableDatabase();
                    list = new SendLogDao(db).selectAll();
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

    /**
     * The key is passed as the type to filter send-log rows by, and it is not checked for null or
     * empty here.
     */
    public static List<Record> loadByKey(final Context ctx, final String key) {
        return (List<Record>) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                List<Record> list = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    if (helper == null) { return null; }
                    db = helper.getReadableDatabase();
                    list = new SendLogDao(db).selectByType(key);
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

    /**
     * Nothing is returned, so the caller cannot tell whether the insert happened or the helper was
     * missing.
     */
    public static void save(final Context ctx, final Record record) {
        new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    if (helper == null) { return null; }
                    db = helper.getWritableDatabase();
                    new SendLogDao(db).insertLog(record);
                } catch (Exception e) {
                    // Insert failures are logged with Logger2.d rather than Logger2.e as in the
                    // other methods, then rethrown.
                    Logger2.d();
                    throw e;
                } finally {
                    if (db != null) { db.close(); }
                }
                // Null is returned on both the success path and the missing-helper path.
                return null;
            }
        }.runWithRetry(ctx);
    }

    /**
     * The time value goes straight to SendLogDao.incrementFaultCount. True means the call
     * finished, not that any row changed.
     */
    public static boolean putTime(final Context ctx, final long time) {
        Boolean ret = (Boolean) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    if (helper == null) { return Boolean.valueOf(false); }
                    db = helper.getWritableDatabase();
                    new SendLogDao(db).incrementFaultCount(time);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    RecordStore.class.getSimpleName();
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) { db.close(); }
                }
            }
        }.runWithRetry(ctx);
        return ret != null && ret.booleanValue();
    }

    // The DAO is called with the limit passed in.
    public static boolean saveWithLimit(final Context ctx, final String dataType, final int limit) {
        Boolean ret = (Boolean) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    if (helper == null) { return Boolean.valueOf(false); }
                    db = helper.getWritableDatabase();
                    new SendLogDao(db).deleteStale(dataType, limit);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    RecordStore.class.getSimpleName();
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) { db.close(); }
                }
            }
        }.runWithRetry(ctx);
        return ret != null && ret.booleanValue();
    }

    public static int countByKey(final Context ctx, final String key) throws Exception {
        // A missing context gives 0, which is also the count returned when no helper exists or
        // runWithRetry yields null.
        if (ctx == null) { return 0; }
        Integer ret = (Integer) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    if (helper == null) { return Integer.valueOf(0); }
                    db = helper.getReadableDatabase();
                    // A readable database is enough here because countByType only counts rows.
                    final int c = new SendLogDao(db).countByType(key);
                    return Integer.valueOf(c);
                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) { db.close(); }
                }
            }
        }.runWithRetry(ctx);
        return ret != null ? ret.intValue() : 0;
    }

    /**
     * Removes one send-log row by its id. True reports that deleteById returned, not that a row
     * with that id existed.
     */
    public static boolean removeById(final Context ctx, final long id) {
        Boolean ret = (Boolean) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    if (helper == null) { return Boolean.valueOf(false); }
                    db = helper.getWritableDatabase();
                    new SendLogDao(db).deleteById(id);
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) { db.close(); }
                }
            }
        }.runWithRetry(ctx);
        return ret != null && ret.booleanValue();
    }

    public static boolean removeByKey(final Context ctx, final String key) throws Exception {
        // A null context, a null key or an empty key returns false before any database work.
        if (ctx == null || TextUtils.isEmpty(key)) { return false; }
        Boolean ret = (Boolean) new RetryOperation() {
            @Override
            public final Object run() throws Exception {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper helper = PassportDatabaseHelper.getInstance(ctx);
                    if (helper == null) { return Boolean.valueOf(false); }
                    db = helper.getWritableDatabase();
                    // There is no catch block here, so a failure skips the logging done in the
                    // other methods, but finally still closes the database.
                    new SendLogDao(db).deleteOldestByType(key);
                } finally {
                    if (db != null) { db.close(); }
                }
                // Reached only after deleteOldestByType returns normally, since the missing-helper
                // path has already returned false.
                return Boolean.valueOf(true);
            }
        }.runWithRetry(ctx);
        return ret != null && ret.booleanValue();
    }
}
