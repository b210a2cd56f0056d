/*
 * Writes and reads Wi-Fi tag rows in the wifi_tag_data table, which WifiDataDao joins on _wifi_id
 * to attach tags. Tags are inserted in batches with _ng_flag set to "1". findTagName looks up one
 * name by tag id among flagged rows, and dropTable runs the base class's delete statement.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.WifiTag;

/**
 * PP WIFIアクセスポイントタグテーブルへのアクセスコントローラクラス。
 */
public final class WifiTagDao extends AbstractDao {

    /**
     * コンストラクタ。
     *
     * @param db SQLiteデータベースインスタンス
     */
    public WifiTagDao(final SQLiteDatabase db) {
        super(db, "wifi_tag_data");
    }

    /**
     * Wi-Fiタグ情報を登録します。
     *
     * @param tags タグ情報
     */
    public void insertTags(final List<WifiTag> tags) {

        List<List<String>> args = new ArrayList<List<String>>();

        // Each row supplies _wifi_id, _wifi_tag_id, _wifi_tag_name and then _ng_flag "1", matching
        // the column order listed below; the statement has seven placeholders.
        for (WifiTag tag : tags) {
            List<String> subList = new ArrayList<String>();
            subList.add(tag.wifiId);
            subList.add(tag.wifiTagId);
            subList.add(tag.wifiTagName);
            subList.add("1");
            args.add(subList);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(this.insertSql());
        sb.append(" (");
        sb.append("_wifi_id").append(",");
        sb.append("_wifi_tag_id").append(",");
        sb.append("_wifi_tag_name").append(",");
        sb.append("_ng_flag").append(",");
        sb.append("_created").append(",");
        sb.append("_update_class").append(",");
        sb.append("_modified").append(") ");
        sb.append(" VALUES(?,?,?,?,?,?,?);");

        String sql = sb.toString();
        String loggerTag = this.getClass().getCanonicalName();
        this.insertBatch(sql, args, loggerTag);
    }

    /**
     * TagIDでタグ名を取得します。
     *
     * @param tagId TagID
     * @return タグ名
     */
    public String findTagName(final String tagId) {
        String tagName = null;
        // The tag id is quoted and escaped by sqlEscapeString, and only rows with _ng_flag = 1 can
        // match.
        StringBuilder sb = new StringBuilder("SELECT ")
            .append("_wifi_tag_name").append(" FROM ").append(getTableName())
            .append(" WHERE ").append("_ng_flag").append(" = ")
            .append("1").append(" AND ")
            .append("_wifi_tag_id").append(" = ")
            .append(DatabaseUtils.sqlEscapeString(tagId)).append(" ;");

        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sb.toString(), null);
            // Only the first matching row is read. With no match tagName stays null; with
            // duplicate tag ids, whichever row SQLite returns first is used.
            if (cursor.moveToFirst()) {
                // The column is read by its own name because the SELECT gives it no alias.
                tagName = cursor.getString(cursor
                        .getColumnIndex("_wifi_tag_name"));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagName;
    }

    /**
     * Wi-Fi実績タグ情報を削除します。
     */
    public void dropTable() {
        // Executes the base class's delete statement with only a terminating semicolon added.
        StringBuilder sb = new StringBuilder(this.deleteSql())
            .append(";");
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(sb.toString());
            statement.execute();
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

}
