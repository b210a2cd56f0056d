/*
 * Stores and reads Wi-Fi access point records in the wifi_data table through the base DAO's
 * SQLiteDatabase. Rows are written in batches with _ng_flag set to "1". Every read here except
 * isNgFlagSet filters on _ng_flag = 1, so only rows carrying that flag are found or counted. The
 * two find methods LEFT JOIN wifi_tag_data on _wifi_id and fold the joined rows into one WifiData
 * per id, each with its tag list. countInRanges and countNgFlagged return single counts, and
 * dropTable runs the base class's delete statement.
 */
package jp.evvetro.android.obfuscated.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.model.WifiTag;

/**
 * PP Wi-Fiアクセスポイント実績情報テーブルへのアクセスコントローラクラス。
 */
public final class WifiDataDao extends AbstractDao {


    /**
     * コンストラクタ。
     *
     * @param db データベースインスタンス
     */
    public WifiDataDao(final SQLiteDatabase db) {
        // Passes "wifi_data" to the base class as the table this DAO works on.
        super(db, "wifi_data");
    }


    /**
     * フラグ値を取得し、"1"であるかどうかを判定します。
     *
     * <pre>
     * ・取得できない場合は"1"として扱う
     * </pre>
     *
     * @return <pre>
     * フラグ値が"1"の場合はtrue、それ以外はfalse
     * </pre>
     */
    public boolean isNgFlagSet() {
        // 戻り値
        boolean ngFlagSet = false;
        Cursor cursor = null;
        // Defaults to "1", so a failed query or an empty result both make the method return true;
        // only a first-row value other than "1" gives false, e.g. "0" gives false.
        String flg = "1";

        try {
            cursor = this.query(this.tableExistsSql());

            // Only the first column of the first row returned by tableExistsSql is read.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                flg = cursor.getString(0);
            }
            // SQL文実行中に例外発生時
        } catch (final Exception ex) {
            // エラーを握りつぶす
            Logger2.error();
        } finally {
            // Closed in finally so the cursor is released even when the query throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        if (flg.equals("1")) {
            ngFlagSet = true;
        }

        return ngFlagSet;
    }

    /**
     * 実績情報を登録します。
     *
     * @param wifiList Wi-Fi実績
     */
    public void insertWifiData(final List<WifiData> wifiList) {
        // The column order here must match the order in which values are added to each argument
        // row below; the statement has eleven placeholders, one per listed column.
        StringBuilder sb = new StringBuilder();
        sb.append(this.insertSql());
        sb.append(" (");
        sb.append("_wifi_id").append(",");
        sb.append("_wifi_uuid").append(",");
        sb.append("_bssid").append(",");
        sb.append("_wifi_name").append(",");
        sb.append("_latitude").append(",");
        sb.append("_longitude").append(",");
        sb.append("_visibility").append(",");
        sb.append("_ng_flag").append(",");
        sb.append("_created").append(",");
        sb.append("_update_class").append(",");
        sb.append("_modified").append(")");
        sb.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);");

        List<List<String>> args = new ArrayList<List<String>>();

        // Builds one argument row per WifiData, in list order. ssid is stored in _wifi_uuid, which
        // the find methods read back under the alias ssid. Only the first eight columns get values
        // here, ending with _ng_flag.
        for (WifiData wifi : wifiList) {
            List<String> subList = new ArrayList<String>();
            subList.add(wifi.wifiId);
            subList.add(wifi.ssid);
            subList.add(wifi.bssid);
            subList.add(wifi.wifiName);
            subList.add(wifi.latitude);
            subList.add(wifi.longitude);
            subList.add(wifi.visibility);
            // Every inserted row gets _ng_flag = "1", the value that all the filtered reads and
            // counts in this class look for.
            subList.add("1");
            args.add(subList);
        }
        String sql = sb.toString();
        // The canonical class name is passed to insertBatch as its logging tag.
        String loggerTag = this.getClass().getCanonicalName();
        this.insertBatch(sql, args, loggerTag);
    }

    /**
     * BSSIDで実績情報を検索します。
     *
     * @param bssids BSSID
     * @return　WIFI実績
     */
    public HashMap<String, WifiData> findByBssids(final List<String> bssids) {
        Cursor cursor = null;

        try {
            // The LEFT JOIN yields one row per matching tag, or a single row with null tag columns
            // when a Wi-Fi has none. Only wifi_data rows with _ng_flag = 1 are selected; tag rows
            // are not filtered by their own flag.
            StringBuilder sb = new StringBuilder()
            .append("SELECT ")
            .append("wifi_data").append(".").append("_wifi_id").append(" as wifi_id,") // wifi_id
            .append("_bssid").append(" as bssid,") // bssid
            .append("_wifi_uuid").append(" as ssid,") // ssid
            .append("_wifi_name").append(" as wifi_name,") // wifi_name
            .append("_latitude").append(" as latitude,") // latitude
            .append("_longitude").append(" as longitude,") // longitude
            .append("_wifi_tag_id").append(" as wifi_tag_id,") // wifi_tag_id
            .append("_wifi_tag_name").append(" as wifi_tag_name") // wifi_tag_name
            .append(" FROM ").append("wifi_data")
            .append(" LEFT JOIN ").append("wifi_tag_data").append(" on ")
            .append("wifi_data").append(".").append("_wifi_id")
            .append("=")
            .append("wifi_tag_data").append(".").append("_wifi_id")
            .append(" WHERE ")
            .append("wifi_data").append(".").append("_ng_flag")
            .append(" = ").append("1")
            .append(" AND ")
            .append("wifi_data").append(".").append("_bssid")
            .append(" IN ").append("(");

            // Each BSSID is quoted and escaped by sqlEscapeString before being joined into the IN
            // list, so [a, b] becomes 'a','b'.
            List<String> buf = new ArrayList<String>(bssids.size());
            for (String bssid : bssids) {
                buf.add(DatabaseUtils.sqlEscapeString(bssid));
            }

            sb.append(TextUtils.join(",", buf)).append(" )");
            HashMap<String, WifiData> dataList = new HashMap<String, WifiData>();

            String message = "PPWifiDataDAO#getWifiDataJoinWifiTagDataByBssidList sql:" + sb.toString();
            Logger2.debug();
            cursor = this.getDatabase().rawQuery(sb.toString(), null);

            // Rows are grouped by wifi_id: the first row for an id builds the WifiData, and later
            // rows only add tags. For example, a Wi-Fi with tags t1 and t2 arrives as two rows and
            // ends as one entry whose tags are [t1, t2].
            if (cursor.moveToFirst()) {
                do {
                    String wifiId = cursor.getString(cursor.getColumnIndex("wifi_id")); // wifi_id
                    WifiData wifi = dataList.get(wifiId);
                    if (wifi == null) {
                        wifi = new WifiData();
                        wifi.wifiId = wifiId; // wifi_id
                        wifi.bssid = cursor.getString(cursor.getColumnIndex("bssid")); // bssid
                        wifi.ssid = cursor.getString(cursor.getColumnIndex("ssid")); // ssid
                        wifi.wifiName = cursor.getString(cursor.getColumnIndex("wifi_name")); // wifi_name
                        wifi.latitude = cursor.getString(cursor.getColumnIndex("latitude")); // latitude
                        wifi.longitude = cursor.getString(cursor.getColumnIndex("longitude")); // longitude
                        // Every record loaded here gets actionType 1.
                        wifi.actionType = 1;
                        dataList.put(wifiId, wifi);
                    }

                    // tags is never null in the result, so a Wi-Fi without tags maps to an empty
                    // list.
                    if (wifi.tags == null) {
                        wifi.tags = new ArrayList<WifiTag>();
                    }
                    String tagId = cursor.getString(cursor.getColumnIndex("wifi_tag_id")); // tag_id
                    // A null tag id means the LEFT JOIN found no tag for this row, so nothing is
                    // added.
                    if (tagId != null) {
                        WifiTag tags = new WifiTag();
                        tags.wifiId = wifiId; // wifi_id
                        tags.wifiTagId = tagId; // tag_id
                        tags.wifiTagName = cursor.getString(cursor.getColumnIndex("wifi_tag_name")); // tag_name
                        wifi.tags.add(tags);
                    }
                } while (cursor.moveToNext());
            }

            // Keys are wifi ids, not BSSIDs; a BSSID that matches no flagged row is simply absent.
            return dataList;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * WifiIDで実績情報を検索します。
     *
     * @param wifiIds Wifi ID
     * @return Wi-Fi実績
     */
    public HashMap<String, WifiData> findByWifiIds(final List<String> wifiIds) {
        Cursor cursor = null;

        try {
            // Same query and row grouping as findByBssids, except that the IN list filters on
            // wifi_data._wifi_id.
            StringBuilder sb = new StringBuilder()
            .append("SELECT ")
            .append("wifi_data").append(".").append("_wifi_id").append(" as wifi_id,") // wifi_id
            .append("_bssid").append(" as bssid,") // bssid
            .append("_wifi_uuid").append(" as ssid,") // ssid
            .append("_wifi_name").append(" as wifi_name,") // wifi_name
            .append("_latitude").append(" as latitude,") // latitude
            .append("_longitude").append(" as longitude,") // longitude
            .append("_wifi_tag_id").append(" as wifi_tag_id,") // wifi_tag_id
            .append("_wifi_tag_name").append(" as wifi_tag_name") // wifi_tag_name
            .append(" FROM ").append("wifi_data")
            .append(" LEFT JOIN ").append("wifi_tag_data").append(" on ")
            .append("wifi_data").append(".").append("_wifi_id")
            .append("=")
            .append("wifi_tag_data").append(".").append("_wifi_id")
            .append(" WHERE ")
            .append("wifi_data").append(".").append("_ng_flag")
            .append(" = ").append("1")
            .append(" AND ")
            .append("wifi_data").append(".").append("_wifi_id")
            .append(" IN ").append("(");

            List<String> buf = new ArrayList<String>(wifiIds.size());
            for (String wifiid : wifiIds) {
                buf.add(DatabaseUtils.sqlEscapeString(wifiid));
            }

            sb.append(TextUtils.join(",", buf)).append(" )");

            HashMap<String, WifiData> dataList = new HashMap<String, WifiData>();

            cursor = this.getDatabase().rawQuery(sb.toString(), null);

            if (cursor.moveToFirst()) {
                do {
                    String wifiId = cursor.getString(cursor.getColumnIndex("wifi_id")); // wifi_id
                    WifiData wifi = dataList.get(wifiId);
                    if (wifi == null) {
                        wifi = new WifiData();
                        wifi.wifiId = wifiId; // wifi_id
                        wifi.bssid = cursor.getString(cursor.getColumnIndex("bssid")); // bssid
                        wifi.ssid = cursor.getString(cursor.getColumnIndex("ssid")); // ssid
                        wifi.wifiName = cursor.getString(cursor.getColumnIndex("wifi_name")); // wifi_name
                        wifi.latitude = cursor.getString(cursor.getColumnIndex("latitude")); // latitude
                        wifi.longitude = cursor.getString(cursor.getColumnIndex("longitude")); // longitude
                        wifi.actionType = 1;
                        dataList.put(wifiId, wifi);
                    }

                    if (wifi.tags == null) {
                        wifi.tags = new ArrayList<WifiTag>();
                    }
                    String tagId = cursor.getString(cursor.getColumnIndex("wifi_tag_id")); // wifi_tag_id
                    if (tagId != null) {
                        WifiTag tags = new WifiTag();
                        tags.wifiId = wifiId; // wifi_id
                        tags.wifiTagId = tagId; // wifi_tag_id
                        tags.wifiTagName = cursor.getString(cursor.getColumnIndex("wifi_tag_name")); // wifi_tag_name
                        wifi.tags.add(tags);
                    }
                } while (cursor.moveToNext());
            }

            // Ids with no flagged row are absent from the map.
            return dataList;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 指定した緯度経度の範囲内にある、NGフラグが設定されているWi-Fiの数を取得します。
     *
     * @param latList 緯度
     * @param lngList 経度
     * @return Wi-Fi数
     */
    public long countInRanges(
            final List<Pair<Double, Double>> latList, final List<Pair<Double, Double>> lngList) {

        // Latitude ranges are ORed together and longitude ranges are ORed together, then the two
        // groups are ANDed. A row counts when its latitude falls in any latitude range and its
        // longitude falls in any longitude range, not only within paired rectangles.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(" count(1)")
        .append(" FROM ").append("wifi_data")
        .append(" WHERE ")
        .append("_ng_flag").append(" = 1")
        .append(" AND (");
        List<String> latBuilder = new ArrayList<String>();
        for (Pair<Double, Double> lat : latList) {

            // BETWEEN is inclusive and needs first as the lower bound; the doubles are written in
            // Java's decimal form. For example, latList [(35.0, 35.5)] and lngList [(139.0,
            // 139.5), (140.0, 140.5)] give ( _latitude BETWEEN 35.0 AND 35.5 ) AND ( _longitude
            // BETWEEN 139.0 AND 139.5 OR _longitude BETWEEN 140.0 AND 140.5 ).
            latBuilder.add(new StringBuilder()
            .append("_latitude BETWEEN ")
            .append(lat.first).append(" AND ").append(lat.second).toString());
        }
        sb.append(TextUtils.join(" OR ", latBuilder));
        sb.append(" ) AND ( ");
        List<String> lngBuilder = new ArrayList<String>();
        for (Pair<Double, Double> lng : lngList) {
            lngBuilder.add(new StringBuilder()
            .append("_longitude BETWEEN ")
            .append(lng.first).append(" AND ").append(lng.second).toString());
        }
        sb.append(TextUtils.join(" OR ", lngBuilder));
        sb.append(" )");

        SQLiteStatement statement = null;
        try {
            statement = this.getDatabase().compileStatement(sb.toString());
            // count(1) always returns exactly one row, so simpleQueryForLong yields 0 when nothing
            // matches.
            return statement.simpleQueryForLong();
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Wi-Fi実績情報を削除します。
     */
    public void dropTable() {
        StringBuilder sb = new StringBuilder();
        // Runs the base class's delete statement as given, adding only a terminating semicolon and
        // no WHERE clause.
        sb.append(this.deleteSql());
        sb.append(";");
        SQLiteStatement statement = null;
        try {
            statement = this.getDatabase().compileStatement(sb.toString());
            statement.execute();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * NGフラグが設定されているWi-Fi実績の数を取得します。
     *
     * @return Wi-Fi実績数
     */
    public long countNgFlagged() {
        // Counts only rows with _ng_flag = 1 in the table named in the constructor; an empty table
        // gives 0.
        String sql = new StringBuilder().append("SELECT COUNT(1)")
        .append(" FROM ").append(getTableName())
        .append(" WHERE ")
        .append("_ng_flag").append(" = 1")
        .toString();
        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(sql);
            return statement.simpleQueryForLong();
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

}
