/*
 * Reads and counts beacons in beacon_data with raw queries, and passes inserts, deletes and
 * full-row lookups to BeaconDataDao on the same database. Lookups upper-case the UUID before
 * matching. Each found BeaconEntity is turned into a BeaconData whose beaconDataId is its
 * "UUID:major:minor" key.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.model.BeaconEntity;

/**
 * Beacons with their data ids, over beacon_data (rows written through BeaconDataDao).
 */
public final class BeaconDao extends AbstractDao {
    private final BeaconDataDao dataDao;

    public BeaconDao(SQLiteDatabase database) {
        super(database, "beacon_data");
        this.dataDao = new BeaconDataDao(database);
    }

    public void insertAll(List<BeaconData> list) {
        // Only the list is copied, into one typed for BeaconDataDao; the beacon objects inside it
        // are shared.
        dataDao.insertAll(new ArrayList<BeaconEntity>(list));
    }

    public void deleteAll() {
        dataDao.deleteAll();
    }

    /** How many rows hold this beacon (same UUID, major and minor). */
    public long count(BeaconData beacon) {
        // String.valueOf turns a null UUID into the text "null" instead of throwing, and the count
        // is 0 when no row matches.
        return android.database.DatabaseUtils.longForQuery(getDatabase(),
                "SELECT COUNT(*) FROM beacon_data WHERE _beacon_uuid = ? AND _major = ? AND _minor = ?",
                new String[]{String.valueOf(beacon.beaconUuid).toUpperCase(Locale.ENGLISH),
                        String.valueOf(beacon.major), String.valueOf(beacon.minor)});
    }

    public boolean hasRecords() {
        // The table check runs first, so a missing table gives false instead of a failing COUNT
        // query.
        return dataDao.tableExists()
                && android.database.DatabaseUtils.longForQuery(getDatabase(), "SELECT COUNT(*) FROM beacon_data", null) > 0;
    }

    /** The beacon whose key is "UUID:major:minor"; null when unknown or malformed. */
    public BeaconData findByKey(String key) {
        if (key == null) {
            return null;
        }
        // The last two colons split the key, and any earlier colon stays inside the UUID part:
        // "AB-CD:10:20" gives UUID "AB-CD", major "10" and minor "20". A key with fewer than two
        // colons, or with nothing before the second-to-last colon, returns null.
        int last = key.lastIndexOf(':');
        int middle = last < 0 ? -1 : key.lastIndexOf(':', last - 1);
        if (middle <= 0) {
            return null;
        }
        BeaconEntity entity = dataDao.findByBeaconId(key.substring(0, middle).toUpperCase(Locale.ENGLISH),
                key.substring(middle + 1, last), key.substring(last + 1));
        return entity == null ? null : toData(entity);
    }

    /** The first beacon with this proximity UUID. */
    public BeaconData findById(String uuid) {
        Cursor cursor = null;
        try {
            // Only major and minor are read here, from the row with the lowest _id for this UUID.
            // The full entity then comes from BeaconDataDao.
            cursor = getDatabase().rawQuery("SELECT _major, _minor FROM beacon_data WHERE _beacon_uuid = ? ORDER BY _id LIMIT 1",
                    new String[]{String.valueOf(uuid).toUpperCase(Locale.ENGLISH)});
            if (!cursor.moveToFirst()) {
                return null;
            }
            BeaconEntity entity = dataDao.findByBeaconId(String.valueOf(uuid).toUpperCase(Locale.ENGLISH),
                    cursor.getString(0), cursor.getString(1));
            return entity == null ? null : toData(entity);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * beaconDataId is rebuilt from UUID, major and minor, so it equals the key that detect() uses
     * to look beacons up.
     */
    private static BeaconData toData(BeaconEntity e) {
        BeaconData d = new BeaconData();
        d.beaconUuid = e.beaconUuid;
        d.major = e.major;
        d.minor = e.minor;
        d.beaconName = e.beaconName;
        d.latitude = e.latitude;
        d.longitude = e.longitude;
        d.beaconProperty = e.beaconProperty;
        d.id = e.id;
        d.created = e.created;
        d.modified = e.modified;
        d.ngFlag = e.ngFlag;
        d.updateClass = e.updateClass;
        d.beaconDataId = BeaconData.key(e.beaconUuid, e.major, e.minor);
        return d;
    }
}
