/*
 * Saves session records to the session_data table in one batch and reads them back. saveAll takes
 * pairs whose Boolean chooses between upserting (true) and deleting (false) the paired
 * SessionRecord, and applies them all in one transaction so the batch commits or rolls back
 * together. selectAll rebuilds each row as a SessionRecord, splitting the comma-joined related key
 * list that saveAll stored.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.evvetro.android.obfuscated.model.SessionRecord;

public final class SessionDao extends AbstractDao {

    private static final String COLUMN_SESSION_ID = "_session_id";
    private static final String COLUMN_TYPE = "_type";
    private static final String COLUMN_TYPE_KEY = "_type_key";
    private static final String COLUMN_TAG_FLAG = "_tag_flag";
    private static final String COLUMN_START_TIME = "_start_time";
    private static final String COLUMN_LAST_UPDATE_TIME = "_last_update_time";
    private static final String COLUMN_RELAT_TYPE_KEY_LIST = "_relat_type_key_list";

    public SessionDao(SQLiteDatabase aDb) {
        super(aDb, "session_data");
    }

    public final void saveAll(List<Pair<Boolean, SessionRecord>> aRecords) {

        // Any exception from an insert or delete reaches endTransaction without
        // setTransactionSuccessful, so every change in the batch is rolled back.
        SQLiteDatabase db = this.getDatabase();
        db.beginTransaction();

        try {
            for (Pair<Boolean, SessionRecord> pair : aRecords) {

                // Incomplete entries are skipped silently instead of failing the whole batch.
                if (pair == null || pair.first == null || pair.second == null || pair.second.typeKey == null) {
                    // データが足りていなければ弾く
                    continue;
                }

                // On delete, only tag flag, type and typeKey select the rows; the record's other
                // fields are ignored.
                if (pair.first) {
                    // 保存
                    ContentValues contentValues = new ContentValues();
                    // tagFlag is stored as 1 or 0, a null session id or related list as "", and a
                    // list such as [a, b] as "a,b", so keys must not contain commas.
                    contentValues.put(COLUMN_TAG_FLAG, pair.second.tagFlag ? 1 : 0);
                    contentValues.put(COLUMN_TYPE, pair.second.type);
                    contentValues.put(COLUMN_TYPE_KEY, pair.second.typeKey);
                    contentValues.put(COLUMN_SESSION_ID, pair.second.sessionId != null ? pair.second.sessionId : "");
                    contentValues.put(COLUMN_START_TIME, pair.second.startTime);
                    contentValues.put(COLUMN_LAST_UPDATE_TIME, pair.second.lastUpdateTime);
                    contentValues.put(COLUMN_RELAT_TYPE_KEY_LIST, pair.second.relatTypeKeyList == null ? "" : TextUtils.join(",", pair.second.relatTypeKeyList));

                    // CONFLICT_REPLACE deletes a row that clashes on a unique or primary key and
                    // inserts this one; the table schema decides which columns form that key.
                    db.insertWithOnConflict(this.getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

                } else {
                    // 削除
                    db.delete(this.getTableName(), COLUMN_TAG_FLAG + " = ? AND " +
                                    COLUMN_TYPE + " = ? AND " +
                                    COLUMN_TYPE_KEY + " = ?",
                            new String[]{
                                    pair.second.tagFlag ? "1" : "0",
                                    String.valueOf(pair.second.type),
                                    pair.second.typeKey
                            }
                    );
                }
            }

            // Reached only after every entry has been applied.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            throw e;
        } finally {
            // endTransaction commits if the transaction was marked successful and rolls back
            // otherwise.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    public final List<SessionRecord> selectAll() {

        Cursor cursor = null;
        List<SessionRecord> retList = new ArrayList<>();

        try {
            // All null arguments select every column of every row, in no set order.
            cursor = this.getDatabase().query(this.getTableName(), null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    SessionRecord data = new SessionRecord();
                    data.sessionId = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION_ID));
                    data.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
                    data.typeKey = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE_KEY));
                    // Only a stored 1 maps to true.
                    data.tagFlag = (cursor.getInt(cursor.getColumnIndex(COLUMN_TAG_FLAG)) == 1);
                    data.startTime = cursor.getString(cursor.getColumnIndex(COLUMN_START_TIME));
                    data.lastUpdateTime = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATE_TIME));
                    String relatKeyListStr = cursor.getString(cursor.getColumnIndex(COLUMN_RELAT_TYPE_KEY_LIST));
                    // A null or empty stored list leaves relatTypeKeyList unset. String.split
                    // drops trailing empty parts, so "a,,b" gives [a, "", b] but "a," gives [a].
                    if (relatKeyListStr != null && !"".equals(relatKeyListStr)) {
                        data.relatTypeKeyList = new ArrayList<>(Arrays.asList(relatKeyListStr.split(",")));
                    }
                    retList.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returns an empty list, never null, when the table has no rows.
        return retList;
    }
}
