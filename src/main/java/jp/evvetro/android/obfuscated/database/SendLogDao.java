/*
 * Stores outgoing send-log rows in the send_log_data table, each holding a log text, a type string
 * and a fault count, on top of the inherited AbstractDao helpers. Writers insert rows, raise a
 * row's fault count, and delete rows by id, by age and fault count, or the oldest row of a type.
 * Readers list rows by type, count them, or fetch every row with its fault count. Type-filtered
 * reads share one SELECT from buildSelectQuery, while updates and deletes start from the
 * updateSql() or deleteSql() prefix and compile a single statement that is closed in a finally
 * block.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.Record;

/**
 * 送信データ一時保存テーブルのアクセスクラス
 */
public final class SendLogDao extends AbstractDao {

    /**
     * Column names used throughout this class; together with "_id" and "_created" they must match
     * the table behind the inherited helpers.
     */
    private static final String COLUMN_SEND_LOG = "_send_log";
    private static final String COLUMN_SEND_LOG_TYPE = "_send_log_type";
    private static final String COLUMN_SEND_LOG_FAULT_COUNT = "_send_log_fault_count";

    public SendLogDao(SQLiteDatabase db) {
        super(db, "send_log_data");
    }

    /**
     * DBからのレコード取得時共通QUERY文取得
     *
     * @param type レコード取得時のタイプ
     * @return String QUERY文字列
     */
    private String buildSelectQuery(final String type) {

        // Selects _id, log and type but not the fault count, so Records built from this query
        // leave faultCount unset.
        StringBuilder query = new StringBuilder();

        query.append("SELECT ");
        query.append("_id");
        query.append(",");
        query.append(COLUMN_SEND_LOG);
        query.append(",");
        query.append(COLUMN_SEND_LOG_TYPE);
        query.append(" FROM ");
        query.append(getTableName());

        // A null or empty type omits the WHERE clause, so every row is selected; otherwise the
        // value is quoted by sqlEscapeString, e.g. O'K becomes 'O''K'.
        if (!TextUtils.isEmpty(type)) {
            query.append(" WHERE ");
            query.append(COLUMN_SEND_LOG_TYPE);
            query.append("=");
            query.append(DatabaseUtils.sqlEscapeString(type));
        }

        query.append(";");

        return query.toString();
    }

    /**
     * 指定したIDのSend_logレコードのFaultCountをインクリメント
     *
     * @param id レコードID
     */
    public final void incrementFaultCount(long id) {

        // SQLite adds one in a single statement instead of a read then write, e.g. a fault count
        // of 2 on id 5 becomes 3; if no row has that id, nothing changes.
        StringBuilder query = new StringBuilder(updateSql());
        query.append(" SET ");
        query.append(COLUMN_SEND_LOG_FAULT_COUNT);
        query.append("=");
        query.append(COLUMN_SEND_LOG_FAULT_COUNT);
        query.append("+ 1");
        query.append(" WHERE ");
        query.append("_id");
        query.append(" = '");
        query.append(id).append("';");

        // The catch only rethrows, while finally closes the compiled statement whether execute
        // succeeded or threw.
        SQLiteStatement stmt = null;
        try {
            stmt = getDatabase().compileStatement(query.toString());
            stmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * 指定日時以前に作成され、送信失敗回数が指定値以上のレコードを削除する
     *
     * @param timeStamp 基準日時
     * @param failCount 送信失敗回数の下限
     */
    public final void deleteStale(String timeStamp, int failCount) {

        // A row is removed only when both hold: _created at or before timeStamp, compared as
        // quoted text, and fault count at least failCount. With failCount 3, a row created at the
        // cutoff with 3 faults goes but one with 2 stays, so timeStamp must use the same text
        // format as stored _created values.
        StringBuilder query = new StringBuilder(deleteSql());
        query.append(" WHERE ");
        query.append("_created");
        query.append(" <= '");
        query.append(timeStamp).append("' AND ");
        query.append(COLUMN_SEND_LOG_FAULT_COUNT);
        query.append(" >= ").append(failCount).append(";");

        SQLiteStatement stmt = null;
        try {
            stmt = getDatabase().compileStatement(query.toString());
            stmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * DB登録
     *
     * @param data send_log登録データ
     */
    public final void insertLog(Record data) {

        // No id is written here; the fault count is stored exactly as the record holds it.
        ContentValues values = new ContentValues();

        values.put(COLUMN_SEND_LOG, data.sendLog);
        values.put(COLUMN_SEND_LOG_TYPE, data.sendLogType);
        values.put(COLUMN_SEND_LOG_FAULT_COUNT, data.faultCount);

        insert(values, getClass().getCanonicalName());
    }

    /**
     * DBからタイプを指定して取得
     *
     * @param type レコード取得時のタイプ
     * @return SendLogData送信LOGタイプレコード
     */
    public final List<Record> selectByType(String type) {

        // レコードを取得して返す
        String query = buildSelectQuery(type);

        Cursor cursor = null;
        List<Record> dataList = null;

        try {
            // DBからレコードを取得
            cursor = query(query);
            // Returns null rather than an empty list when nothing matches, so callers must check
            // for null before iterating.
            if (!cursor.moveToFirst()) {
                return null;
            }

            int rowCount = cursor.getCount();
            if (rowCount == 0) {
                return null;
            }

            dataList = new ArrayList<>();

            // Walks getCount() rows, advancing the cursor after each one is read.
            for (int i = 0; i < rowCount; i++) {
                Record data = new Record();
                data.id = cursor.getInt(cursor.getColumnIndex("_id"));
                data.sendLog = cursor.getString(cursor.getColumnIndex(COLUMN_SEND_LOG));
                data.sendLogType = cursor.getString(cursor.getColumnIndex(COLUMN_SEND_LOG_TYPE));

                dataList.add(data);
                cursor.moveToNext();
            }
            return dataList;
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on every path, including the early null returns, so the cursor is always
            // closed.
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * 指定IDレコード削除
     *
     * @param id 削除対象のレコードID
     */
    public final void deleteById(long id) {

        StringBuilder query = new StringBuilder(deleteSql());
        query.append(" WHERE ");
        query.append("_id");
        // The id is bound to the ? placeholder by bindLong before execute.
        query.append(" = ?").append(";");

        SQLiteStatement stmt = null;
        try {
            stmt = getDatabase().compileStatement(query.toString());
            stmt.bindLong(1, id);
            stmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * タイプ指定でレコード数を取得する
     *
     * @param type レコード取得時のタイプ
     * @return countByType send_logレコード件数
     */
    public final int countByType(String type) {

        // Counts by running the same SELECT as selectByType and reading getCount(); an empty or
        // null type counts every row, and no first row yields 0.
        String query = buildSelectQuery(type);

        Cursor cursor = null;
        int rowCount = 0;

        try {
            cursor = query(query);

            if (!cursor.moveToFirst()) {
                return 0;
            }

            // 件数取得
            rowCount = cursor.getCount();
        } catch (Exception e) {
            throw e;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return rowCount;
    }

    /**
     * タイプを指定して最も古いデータを削除する
     *
     * @param type 削除対象のデータタイプ
     */
    public final void deleteOldestByType(String type) {

        // Deletes at most one row: the subquery picks the _id of that type's row with the smallest
        // _created, and LIMIT 1 caps it. When several rows share that _created, the ORDER BY does
        // not decide which one goes; if no row has the type, nothing is deleted.
        StringBuilder query = new StringBuilder(deleteSql());
        query.append(" WHERE ");
        query.append("_id");
        query.append(" IN (SELECT ").append("_id");
        query.append(" FROM ").append(getTableName());
        query.append(" WHERE ").append(COLUMN_SEND_LOG_TYPE).append(" = ?");
        query.append(" ORDER BY ").append("_created").append(" ASC");
        query.append(" LIMIT 1").append(");");

        // Fills the single ? in the subquery, so the type is bound rather than pasted into the SQL
        // text.
        String[] args = {type};

        try {
            getDatabase().execSQL(query.toString(), args);

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * レコード全取得
     *
     * @return send_logレコードList
     */
    public final ArrayList<Record> selectAll() {

        // Builds on the inherited selectAllSql() prefix; unlike selectByType, faultCount is read
        // for each row.
        StringBuilder query = new StringBuilder();
        query.append(selectAllSql());
        query.append(";");

        Cursor cursor = null;
        ArrayList<Record> dataList = new ArrayList<>();
        try {
            cursor = query(query.toString());

            // An empty table skips the loop, so the empty list is returned.
            if (cursor.moveToFirst()) {
                int rowCount = cursor.getCount();
                if (rowCount == 0) return null;

                for (int i = 0; i < rowCount; i++) {
                    Record data = new Record();
                    data.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    data.sendLog = cursor.getString(cursor.getColumnIndex(COLUMN_SEND_LOG));
                    data.sendLogType = cursor.getString(cursor.getColumnIndex(COLUMN_SEND_LOG_TYPE));
                    data.faultCount = cursor.getInt(cursor.getColumnIndex(COLUMN_SEND_LOG_FAULT_COUNT));
                    dataList.add(data);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return dataList;
    }
}
