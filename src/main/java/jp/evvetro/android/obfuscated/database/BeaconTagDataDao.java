/*
 * Reads, writes and deletes beacon tag rows in beacon_tag_data. findByTag filters on a column the
 * caller chooses and maps each row to a BeaconTagEntity. insertAll builds ordered rows for the
 * inherited batch insert, which adds the metadata, and deleteByKind removes the rows of one kind.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.model.BeaconTagEntity;

public final class BeaconTagDataDao extends AbstractDao {
    public BeaconTagDataDao(SQLiteDatabase database) {
        super(database, "beacon_tag_data");
    }

    /**
     * column is placed into the SQL text unchanged, so it must be a real column name; value is
     * bound and matched case-insensitively for ASCII letters through COLLATE nocase.
     */
    public final List<BeaconTagEntity> findByTag(String column, String value) {
        StringBuilder sql = new StringBuilder(selectAllSql()).append(" WHERE ").append(column).append(" = ?").append(" COLLATE nocase;");
        List<BeaconTagEntity> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql.toString(), new String[]{String.valueOf(value)});
            // moveToFirst is false for an empty result, which leaves the returned list empty.
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    return null;
                }
                for (int i = 0; i < count; i++) {
                    BeaconTagEntity entity = new BeaconTagEntity();
                    entity.beaconDataId = cursor.getString(cursor.getColumnIndex("_beacon_data_id"));
                    entity.beaconTagId = cursor.getString(cursor.getColumnIndex("_beacon_tag_id"));
                    entity.beaconTagName = cursor.getString(cursor.getColumnIndex("_beacon_tag_name"));
                    entity.beaconKind = cursor.getString(cursor.getColumnIndex("_beacon_kind"));
                    entity.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    entity.created = cursor.getString(cursor.getColumnIndex("_created"));
                    entity.modified = cursor.getString(cursor.getColumnIndex("_modified"));
                    entity.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                    entity.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
                    list.add(entity);
                    // Advances the cursor so the next iteration reads the next row, with count
                    // bounding the loop.
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public final void insertAll(List<BeaconTagEntity> list) {
        List<List<String>> rows = new ArrayList<>();
        for (BeaconTagEntity next : list) {
            List<String> row = new ArrayList<>();
            // Upper-cased with a fixed locale, as BeaconDataDao does with UUIDs.
            row.add(next.beaconDataId.toUpperCase(Locale.ENGLISH));
            row.add(next.beaconTagId);
            row.add(next.beaconTagName);
            row.add(next.beaconKind);
            row.add("1");
            rows.add(row);
        }
        // Four entity columns, _ng_flag and the three metadata columns make eight placeholders, in
        // the order insertBatch binds them.
        insertBatch(new StringBuilder(insertSql()).append(" (").append("_beacon_data_id").append(",").append("_beacon_tag_id").append(",").append("_beacon_tag_name").append(",").append("_beacon_kind").append(",").append("_ng_flag").append(",").append("_created").append(",").append("_update_class").append(",").append("_modified").append(") ").append(" VALUES(?,?,?,?,?,?,?,?);").toString(), rows, getClass().getCanonicalName());
    }

    /**
     * Deletes only the rows whose _beacon_kind equals kind exactly; a null kind is bound as the
     * text "null".
     */
    public final void deleteByKind(String kind) {
        StringBuilder sql = new StringBuilder(deleteSql()).append(" WHERE ").append("_beacon_kind").append("=?").append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(sql.toString());
            statement.bindString(1, String.valueOf(kind));
            statement.execute();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
