/*
 * Wraps each read or write of the local Wi-Fi tables in a RetryOperation, so that every database
 * call runs through runWithRetry. Each operation works the same way: it gets the shared
 * PassportDatabaseHelper, opens a readable or writable database, does one piece of work through
 * WifiDataDao or WifiTagDao, and closes the connection in a finally block. The work's result comes
 * back as an Object, and the caller casts it and maps null to a default. countNearby first turns a
 * point and two offsets into latitude and longitude ranges, then hands them to the DAO for
 * counting.
 */
package jp.evvetro.android.obfuscated.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.database.WifiDataDao;
import jp.evvetro.android.obfuscated.database.WifiTagDao;
import jp.evvetro.android.obfuscated.database.PassportDatabaseHelper;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.retry.RetryOperation;

public final class LocalStore {

    /**
     * Returns the count reported by countNgFlagged. The result is 0 when the helper is unavailable
     * or when runWithRetry yields null.
     */
    public static long countRecords(Context context) {
        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    // If there is no helper, the method answers 0 without opening a database, so
                    // the finally block has nothing to close.
                    if (dbHelper == null) {
                        return Long.valueOf(0L);
                    }
                    db = dbHelper.getReadableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);

                    return dao.countNgFlagged();

                } catch (Exception e) {
                    // Logs and rethrows rather than swallowing the error, so runWithRetry sees the
                    // failure; the finally block still closes the connection first.
                    Logger2.e();
                    throw e;
                } finally {
                    // Each operation opens and closes its own connection, so no database handle
                    // outlives a single run.
                    if (db != null) db.close();
                }
            }
        };

        // The cast requires run to return a Long; both return paths above do.
        Long l = (Long) task.runWithRetry(context);
        return l != null ? l.longValue() : 0L;
    }

    /**
     * Reports whether isNgFlagSet holds. A missing helper or a null result from runWithRetry both
     * give false.
     */
    public static boolean hasRecords(Context context) {
        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return Boolean.valueOf(false);
                    }
                    db = dbHelper.getReadableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);

                    return Boolean.valueOf(dao.isNgFlagSet());

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) db.close();
                }
            }
        };

        Boolean exist = (Boolean) task.runWithRetry(context);
        return exist != null && exist.booleanValue();
    }

    /**
     * Rejects a null context, a null list and an empty list with false before any database work.
     * Otherwise it writes all rows on one writable connection, then writes the tags of each entry
     * in list order.
     */
    public static boolean saveAll(Context context, final List<WifiData> wifiList) {
        if (context == null || wifiList == null) return false;
        if (wifiList.size() == 0) return false;

        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return Boolean.valueOf(false);
                    }
                    db = dbHelper.getWritableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);
                    dao.insertWifiData(wifiList);
                    // Tags are inserted only after insertWifiData has returned for the whole list;
                    // an exception there skips every tag insert.
                    for (WifiData wd : wifiList) {
                        // A new WifiTagDao is built for each element, but all of them share the
                        // same open db.
                        WifiTagDao tagDao = new WifiTagDao(db);
                        tagDao.insertTags(wd.tags);
                    }

                    return Boolean.valueOf(true);

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) db.close();
                }
            }
        };

        Boolean result = (Boolean) task.runWithRetry(context);
        return result != null && result.booleanValue();
    }

    /**
     * Returns null for a null list or context, and a fresh empty map for an empty list without
     * touching the database. Otherwise it returns whatever findByBssids gives, or null when the
     * helper is unavailable.
     */
    public static HashMap<String, WifiData> findAllById(Context context,
                                                        final List<String> bssidList) {
        if (bssidList == null || context == null) return null;
        if (bssidList.size() == 0) return new HashMap();

        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return null;
                    }
                    db = dbHelper.getReadableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);
                    return dao.findByBssids(bssidList);

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) db.close();
                }
            }
        };

        // Unchecked cast of the run result. A null from run, including the missing-helper case, is
        // passed straight to the caller.
        return (HashMap) task.runWithRetry(context);
    }

    /**
     * Mirrors findAllById, but looks rows up with findByWifiIds over the given keys. It follows
     * the same null and empty rules.
     */
    public static HashMap<String, WifiData> findAllByKey(Context context,
                                                         final List<String> keyList) {
        if (keyList == null || context == null) return null;
        if (keyList.size() == 0) return new HashMap();

        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return null;
                    }
                    db = dbHelper.getReadableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);
                    return dao.findByWifiIds(keyList);

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) db.close();
                }
            }
        };

        return (HashMap) task.runWithRetry(context);
    }

    /**
     * Counts stored rows whose coordinates fall in ranges of latShift and longShift around
     * (mCurLat, mCurLong). Each list ends up with two to four ranges, because each side adds one
     * pair, or two when it crosses a limit.
     */
    public static long countNearby(Context context, double mCurLat, double mCurLong,
                                   double latShift, double longShift) {
        // Latitude and longitude ranges around the point, split where they pass the coordinate limits
        ArrayList<Pair<Double, Double>> latRanges = new ArrayList();
        // Example: mCurLat -88 and latShift 5 give -93, which is below -90. The code adds (-90,
        // -180 - (-93)) = (-90, -87) and then (-90, -88).
        if (mCurLat - latShift < -90.0D) {
            latRanges.add(new Pair(Double.valueOf(-90.0D),
                    Double.valueOf(-180.0D - (mCurLat - latShift))));

            latRanges.add(new Pair(Double.valueOf(-90.0D),
                    Double.valueOf(mCurLat)));
        } else {
            latRanges.add(new Pair(Double.valueOf(mCurLat - latShift),
                    Double.valueOf(mCurLat)));
        }

        // The northern half splits when mCurLat + latShift passes 90. Otherwise it is (mCurLat,
        // mCurLat + latShift).
        if (mCurLat + latShift > 90.0D) {
            // Example: mCurLat 88 and latShift 5 give 93, which is above 90. The code adds (88,
            // 90) and (180 - 93, 90) = (87, 90).
            latRanges.add(new Pair(Double.valueOf(mCurLat),
                    Double.valueOf(90.0D)));

            latRanges.add(new Pair(Double.valueOf(180.0D - (mCurLat + latShift)),
                    Double.valueOf(90.0D)));
        } else {
            latRanges.add(new Pair(Double.valueOf(mCurLat),
                    Double.valueOf(mCurLat + latShift)));
        }

        // Declared final so the anonymous RetryOperation can capture it; latRanges is captured
        // too, as an effectively final local.
        final ArrayList<Pair<Double, Double>> longRanges = new ArrayList();
        // Example: mCurLong -178 and longShift 5 give -183, which wraps to (-183 + 360, 180) =
        // (177, 180). The code also adds (-180, -178).
        if (mCurLong - longShift < -180.0D) {
            longRanges.add(new Pair(Double.valueOf(mCurLong - longShift + 360.0D),
                    Double.valueOf(180.0D)));

            longRanges.add(new Pair(Double.valueOf(-180.0D),
                    Double.valueOf(mCurLong)));
        } else {
            longRanges.add(new Pair(Double.valueOf(mCurLong - longShift),
                    Double.valueOf(mCurLong)));
        }

        // Example: mCurLong 178 and longShift 5 give 183, so the code adds (-180, 183 - 360) =
        // (-180, -177) and (178, 180).
        if (mCurLong + longShift > 180.0D) {
            longRanges.add(new Pair(Double.valueOf(-180.0D),
                    Double.valueOf(mCurLong + longShift - 360.0D)));

            longRanges.add(new Pair(Double.valueOf(mCurLong),
                    Double.valueOf(180.0D)));
        } else {
            longRanges.add(new Pair(Double.valueOf(mCurLong),
                    Double.valueOf(mCurLong + longShift)));
        }

        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return Long.valueOf(0L);
                    }
                    db = dbHelper.getReadableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);

                    // Both range lists are passed whole; how they are combined into a query is
                    // left to countInRanges.
                    return dao.countInRanges(latRanges, longRanges);

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) db.close();
                }
            }
        };

        Long result = (Long) task.runWithRetry(context);
        // A null result, like a missing helper, gives a count of 0.
        return result != null ? result.longValue() : 0L;
    }

    /**
     * Calls dropTable on the Wi-Fi data table through a writable connection. It returns true only
     * if that call completes without an exception.
     */
    public static boolean clearAll(Context context) {
        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return Boolean.valueOf(false);
                    }
                    db = dbHelper.getWritableDatabase();
                    WifiDataDao dao = new WifiDataDao(db);
                    dao.dropTable();

                    return Boolean.valueOf(true);

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) db.close();
                }
            }
        };

        Boolean result = (Boolean) task.runWithRetry(context);
        return result != null && result.booleanValue();
    }

    /**
     * Looks up a tag name for pValue with findTagName. It returns null for a null argument or
     * context, or when the helper is unavailable; otherwise it passes on whatever the DAO returns.
     */
    public static String findValue(Context context, final String pValue) {
        if (pValue == null || context == null) return null;

        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return null;
                    }
                    db = dbHelper.getReadableDatabase();
                    WifiTagDao dao = new WifiTagDao(db);
                    String value = dao.findTagName(pValue);

                    return value;

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) db.close();
                }
            }
        };

        return (String) task.runWithRetry(context);
    }

    /**
     * Same pattern as clearAll, but it drops the tag table through WifiTagDao instead.
     */
    public static boolean resetValues(Context context) {
        RetryOperation task = new RetryOperation() {
            @Override
            public Object run() {
                SQLiteDatabase db = null;
                try {
                    PassportDatabaseHelper dbHelper = PassportDatabaseHelper.getInstance(context);
                    if (dbHelper == null) {
                        return Boolean.valueOf(false);
                    }
                    db = dbHelper.getWritableDatabase();
                    WifiTagDao dao = new WifiTagDao(db);
                    dao.dropTable();

                    return Boolean.valueOf(true);

                } catch (Exception e) {
                    Logger2.e();
                    throw e;
                } finally {
                    if (db != null) db.close();
                }
            }
        };

        Boolean result = (Boolean) task.runWithRetry(context);
        return result != null && result.booleanValue();
    }
}
