/*
 * Stores and looks up beacon records in the beacon_data table. insertAll turns each BeaconEntity
 * into an ordered string row and hands it to the inherited batch insert, which adds the metadata
 * columns. findByBeaconId reads a single row back into an entity by UUID, major and minor.
 * tableExists queries sqlite_master, and deleteAll empties the table.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.model.BeaconEntity;

public final class BeaconDataDao extends AbstractDao {
    public BeaconDataDao(SQLiteDatabase database) {
        super(database, "beacon_data");
    }

    public final void insertAll(List<BeaconEntity> list) {
        // The eight entity columns come first and the three metadata columns last, matching the
        // order in which insertBatch binds them, which gives 11 placeholders.
        StringBuilder sql = new StringBuilder(insertSql()).append(" (").append("_beacon_uuid").append(",").append("_major").append(",").append("_minor").append(",").append("_beacon_name").append(",").append("_latitude").append(",").append("_longitude").append(",").append("_beacon_property").append(",").append("_ng_flag").append(",").append("_created").append(",").append("_update_class").append(",").append("_modified").append(")").append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);");
        List<List<String>> rows = new ArrayList<>();
        for (BeaconEntity next : list) {
            List<String> row = new ArrayList<>();
            // UUIDs are stored in upper case with a fixed locale, so the stored text does not
            // depend on the device language.
            row.add(next.beaconUuid.toUpperCase(Locale.ENGLISH));
            row.add(String.valueOf(next.major));
            row.add(String.valueOf(next.minor));
            row.add(next.beaconName);
            row.add(String.valueOf(next.latitude));
            row.add(String.valueOf(next.longitude));
            row.add(next.beaconProperty);
            // Every row inserted here gets _ng_flag "1".
            row.add("1");
            rows.add(row);
        }
        // The class's canonical name is recorded in _update_class.
        insertBatch(sql.toString(), rows, getClass().getCanonicalName());
    }

    public final boolean tableExists() {
        // Starts at "1", so the method returns true if the cursor yields no row; otherwise the
        // count text decides, e.g. "0" gives false.
        String count = "1";
        Cursor cursor = null;
        try {
            cursor = query(tableExistsSql());
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                count = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger2.logError();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count.equals("1");
    }

    public final void deleteAll() {
        // A DELETE with no WHERE clause removes every row, and it runs outside any transaction.
        StringBuilder sql = new StringBuilder().append(deleteSql()).append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(sql.toString());
            statement.execute();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * The uuid is compared exactly as given with case-sensitive equality, so it must be upper case
     * to match rows written by insertAll.
     */
    public final BeaconEntity findByBeaconId(String uuid, String major, String minor) {
        StringBuilder sql = new StringBuilder(selectAllSql()).append(" WHERE ").append("_beacon_uuid").append(" = ?").append(" AND ").append("_major").append(" = ?").append(" AND ").append("_minor").append(" = ?").append(";");
        // String.valueOf turns a null argument into the text "null", so rawQuery never receives a
        // null bind value.
        String[] args = {String.valueOf(uuid), String.valueOf(major), String.valueOf(minor)};
        BeaconEntity beaconEntity = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql.toString(), args);
            // Only the first matching row is read; when nothing matches, the method returns null.
            if (cursor.moveToFirst() && cursor.getCount() != 0) {
                beaconEntity = new BeaconEntity();
                beaconEntity.beaconUuid = cursor.getString(cursor.getColumnIndex("_beacon_uuid"));
                beaconEntity.major = cursor.getInt(cursor.getColumnIndex("_major"));
                beaconEntity.minor = cursor.getInt(cursor.getColumnIndex("_minor"));
                beaconEntity.beaconName = cursor.getString(cursor.getColumnIndex("_beacon_name"));
                beaconEntity.latitude = cursor.getDouble(cursor.getColumnIndex("_latitude"));
                beaconEntity.longitude = cursor.getDouble(cursor.getColumnIndex("_longitude"));
                beaconEntity.beaconProperty = cursor.getString(cursor.getColumnIndex("_beacon_property"));
                beaconEntity.id = cursor.getInt(cursor.getColumnIndex("_id"));
                beaconEntity.created = cursor.getString(cursor.getColumnIndex("_created"));
                beaconEntity.modified = cursor.getString(cursor.getColumnIndex("_modified"));
                beaconEntity.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                beaconEntity.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return beaconEntity;
    }
}
