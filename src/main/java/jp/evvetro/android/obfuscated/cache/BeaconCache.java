/*
 * Stores beacon records and their tag lists in a SQLite database reached through
 * PassportDatabaseHelper, and reads them back. Every public method wraps its database work in an
 * anonymous RetryOperation whose run() gets a helper, opens a handle, calls BeaconDao or
 * BeaconTagDataDao, and closes the handle in finally. The result comes back from runWithRetry as
 * an Object that is cast to Boolean or BeaconData. Exceptions inside run() are logged through
 * Logger2 and rethrown, so runWithRetry sees them. A null result from runWithRetry becomes false
 * in the boolean methods and is passed on as null by the two loaders.
 */
package jp.evvetro.android.obfuscated.cache;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.database.BeaconDao;
import jp.evvetro.android.obfuscated.database.BeaconTagDataDao;
import jp.evvetro.android.obfuscated.database.PassportDatabaseHelper;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.retry.RetryOperation;

/**
 * Static helpers that store and read beacons and their tag data in the PassportDatabaseHelper
 * database. Each call runs inside a RetryOperation, opens its
 * own database handles and closes them before it returns.
 */
public final class BeaconCache {
    /**
     * Inserts every beacon, then each beacon's tag list, under one transaction begun on dbWrite.
     * It returns true only when run() reaches setTransactionSuccessful and returns true. A null
     * context, a null list or an empty list gives false without opening the database.
     */
    public static boolean saveAll(Context context, List<BeaconData> listBeaconData) {
        if (context == null || listBeaconData == null) {
            return false;
        }

        if (listBeaconData.size() == 0) {
            return false;
        }

        Boolean bReturn = (Boolean) new RetryOperation() {
            @Override
            public final Object run() {
                BeaconDao dao;

                SQLiteDatabase dbWrite = null;
                SQLiteDatabase dbWriteTag = null;

                try {
                    PassportDatabaseHelper beaconDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return false;
                    }
                    dbWrite = beaconDatabaseHelper.getWritableDatabase();

                    // The transaction begins before any insert. The endTransaction call in finally
                    // then commits only if setTransactionSuccessful was reached. On an exception,
                    // or on the null-helper return below, the beacon rows already inserted are
                    // rolled back.
                    dbWrite.beginTransaction();

                    // ビーコンデータ 保存
                    dao = new BeaconDao(dbWrite);
                    dao.insertAll(listBeaconData);

                    // タグデータ 保存
                    PassportDatabaseHelper fallbackDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (fallbackDatabaseHelper == null) {
                        return false;
                    }
                    dbWriteTag = fallbackDatabaseHelper.getWritableDatabase();

                    // Tag rows go to the same database (the helper hands back the same
                    // connection), so they are inside the transaction on dbWrite.
                    for (BeaconData beaconData : listBeaconData) {
                        // A beacon without a tag list is skipped here, but its beacon row was
                        // still inserted above.
                        if (beaconData.tagDataList == null) {
                            continue;
                        }
                        BeaconTagDataDao beaconTagDataDao = new BeaconTagDataDao(dbWriteTag);
                        beaconTagDataDao.insertAll(beaconData.tagDataList);
                    }

                    // This must come after all inserts, because endTransaction in finally commits
                    // only what was marked successful at that point.
                    dbWrite.setTransactionSuccessful();

                    return true;

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    // endTransaction runs before close because the transaction belongs to dbWrite.
                    // This order holds on the success path and the exception path alike.
                    if (dbWrite != null) {
                        dbWrite.endTransaction();
                        dbWrite.close();
                    }
                    if (dbWriteTag != null) {
                        dbWriteTag.close();
                    }
                }
            }
        }.runWithRetry(context);

        if (bReturn == null || !bReturn) {
            return false;
        }

        return true;
    }

    /**
     * Deletes every beacon row through BeaconDao.deleteAll. It returns true once the delete
     * finishes without an exception, and false for a null context or a missing helper. No tag rows
     * are deleted by this method.
     */
    public static boolean clearAll(Context context) {
        if (context == null) {
            return false;
        }

        Boolean bReturn = (Boolean) new RetryOperation() {
            @Override
            public final Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper beaconDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return false;
                    }
                    db = beaconDatabaseHelper.getWritableDatabase();
                    BeaconDao dao = new BeaconDao(db);
                    dao.deleteAll();
                } catch (SQLException e) {
                    Logger2.e();
                    throw e;
                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }

                return true;
            }
        }.runWithRetry(context);

        if (bReturn == null || !bReturn) {
            return false;
        }

        return true;
    }

    /**
     * Asks BeaconDao.count for rows matching beaconData and returns true only for a count of one
     * or more. A count of zero falls through to the false return after finally has closed the
     * handle.
     */
    public static boolean containsBeacon(Context context, BeaconData beaconData) {
        Boolean bReturn = (Boolean) new RetryOperation() {
            @Override
            public final Object run() {
                BeaconDao dao;
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper beaconDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return false;
                    }
                    db = beaconDatabaseHelper.getWritableDatabase();
                    dao = new BeaconDao(db);
                    if (0 < dao.count(beaconData)) {
                        return true;
                    }

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }

                return false;
            }
        }.runWithRetry(context);

        if (bReturn == null || !bReturn) {
            return false;
        }

        return true;
    }

    /**
     * Returns whatever BeaconDao.hasRecords reports on a readable handle. The finally block still
     * closes the handle after that value has been computed.
     */
    public static boolean hasBeacons(Context context) {
        Boolean bReturn = (Boolean) new RetryOperation() {
            @Override
            public final Object run() {
                BeaconDao dao;
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper beaconDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return false;
                    }
                    db = beaconDatabaseHelper.getReadableDatabase();
                    dao = new BeaconDao(db);
                    return dao.hasRecords();

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }.runWithRetry(context);

        if (bReturn == null || !bReturn) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Finds one beacon by beaconKey, then fills its tagDataList with tag rows whose
     * _beacon_data_id equals the beaconDataId of the loaded row. It returns null when no beacon
     * matches or when either helper lookup gives null.
     */
    public static BeaconData loadBeaconByKey(Context context, final String beaconKey) {
        BeaconData beaconData = (BeaconData) new RetryOperation() {
            @Override
            public final Object run() {
                BeaconDao dao;
                BeaconData retBeaconData = null;
                SQLiteDatabase db = null;

                try {
                    PassportDatabaseHelper beaconDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return null;
                    }
                    db = beaconDatabaseHelper.getReadableDatabase();

                    // ビーコンデータ 読込
                    dao = new BeaconDao(db);
                    retBeaconData = dao.findByKey(beaconKey);
                    // Returning here, before any tag query, leaves a missing beacon as null rather
                    // than an object with no tags.
                    if (retBeaconData == null) {
                        return null;
                    }

                    // タグデータ 読込
                    PassportDatabaseHelper fallbackDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (fallbackDatabaseHelper == null) {
                        return null;
                    }

                    // db is reassigned here, so finally closes the handle held at that point,
                    // which is the one used for the tag read.
                    db = fallbackDatabaseHelper.getReadableDatabase();
                    BeaconTagDataDao beaconTagDataDao = new BeaconTagDataDao(db);
                    retBeaconData.tagDataList = beaconTagDataDao.findByTag("_beacon_data_id",
                            retBeaconData.beaconDataId);

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
                return retBeaconData;
            }
        }.runWithRetry(context);

        if (beaconData == null) {
            return null;
        } else {
            return beaconData;
        }
    }

    /**
     * Uses the same two-step read as loadBeaconByKey, but the beacon is found with findById(uuid).
     * Tag rows are matched on _beacon_data_id against that same uuid string, not against a field
     * of the loaded row. For example, loadBeacon(ctx, "abc") returns the row findById("abc")
     * finds, carrying the tags whose _beacon_data_id is "abc".
     */
    public static BeaconData loadBeacon(Context context, final String uuid) {
        BeaconData beaconData = (BeaconData) new RetryOperation() {
            @Override
            public final Object run() {
                BeaconDao dao;
                BeaconData retBeaconData = null;
                SQLiteDatabase db = null;

                try {
                    PassportDatabaseHelper beaconDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (beaconDatabaseHelper == null) {
                        return null;
                    }
                    db = beaconDatabaseHelper.getReadableDatabase();

                    // ビーコンデータ 読込
                    dao = new BeaconDao(db);
                    retBeaconData = dao.findById(uuid);
                    if (retBeaconData == null) {
                        return null;
                    }

                    // タグデータ 読込
                    PassportDatabaseHelper fallbackDatabaseHelper = PassportDatabaseHelper.getInstance(context);
                    if (fallbackDatabaseHelper == null) {
                        return null;
                    }
                    // As in loadBeaconByKey, db is reassigned before the tag read, and finally
                    // closes the handle it holds then.
                    db = fallbackDatabaseHelper.getReadableDatabase();
                    BeaconTagDataDao beaconTagDataDao = new BeaconTagDataDao(db);
                    retBeaconData.tagDataList = beaconTagDataDao.findByTag("_beacon_data_id",
                            uuid);

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
                return retBeaconData;
            }
        }.runWithRetry(context);

        // Null covers three cases: no beacon for the uuid, a missing helper, and a null result
        // from runWithRetry.
        if (beaconData == null) {
            return null;
        } else {
            return beaconData;
        }
    }
}
