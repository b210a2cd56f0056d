package com.quatefen.sdk_db.sql;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlUtils {
    /**
     * SQLiteのintegerカラムを論理型に変換します。
     * @param sqlInt SQLiteから取得したinteger値
     * @return 0以外の場合はtrue、nullの場合はfalse
     */
    public static boolean toBoolean(Integer sqlInt) {
        // A null column value gives false; any non-zero value, including a negative one, gives
        // true.
        return (sqlInt == null ? false : intToBoolean(sqlInt));
    }


    /**
     * SQLクエリに渡すパラメータの配列を生成します。
     * <p/>
     * {@link String#valueOf(Object)}を用いて文字列に変換します。
     *
     * @param params パラメータ
     * @return パラメータ
     */
    public static String[] toStringArray(Collection<?> params) {
        // The array is sized from params.size() before iterating, so the collection must not
        // change while it is being converted.
        String[] dst = new String[params.size()];
        int index = 0;
        for (Object obj : params) {
            // Booleans are stored as "1" or "0" so they compare equal to SQLite integer columns; a
            // null element becomes the string "null".
            dst[index++] = toSqlValue(obj);
        }
        return dst;
    }

    /**
     * 指定の値の後に続いて値を指定し、SQLクエリに渡すパラメータの配列を生成します。
     * <p/>
     * {@link String#valueOf(Object)}を用いて文字列に変換します。
     *
     * @param firstParam 先頭のパラメータ
     * @param params パラメータ
     * @return パラメータ
     */
    public static String[] toStringArrayPrepended(Object firstParam, Iterable<?> params) {
        List<String> list = new ArrayList<String>();
        list.add(toSqlValue(firstParam));
        for (Object param : params) {
            list.add(toSqlValue(param));
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * SQLクエリに渡すパラメータの配列を生成します。
     * <p/>
     * {@link String#valueOf(Object)}を用いて文字列に変換します。
     *
     * @param params パラメータ
     * @return パラメータ、パラメータが空の場合はnull
     */
    public static String[] valuesToStringArray(Object... params) {
        // A call with no arguments returns null, but a single empty Iterable returns an empty
        // array.
        if (params.length == 0) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        for (Object param : params) {
            // Iterable arguments are flattened one level, so valuesToStringArray(1,
            // Arrays.asList(2, 3)) gives {"1", "2", "3"}; elements nested deeper are passed
            // through String.valueOf as they are.
            if (param instanceof Iterable) {
                for (Object _param : (Iterable<?>)param) {
                    list.add(toSqlValue(_param));
                }
            } else {
                list.add(toSqlValue(param));
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * SQL文の変数に埋め込む値を生成します。
     * @param value 変数に渡すべきデータ
     * @return SQL文で使用可能な形式に変換後のデータ
     */
    private static String toSqlValue(Object value) {
        // The ternary yields Object, so null reaches String.valueOf(Object) and becomes "null",
        // and true becomes "1".
        return String.valueOf(value instanceof Boolean ? booleanToInt((Boolean)value) : value);
    }

    /**
     * 条件列にAND条件を付加してWHERE句を構築します。
     * @param where 条件列
     * @param condition AND条件
     * @return 条件列に対してAND条件を付加したWHERE句
     */
    public static String appendAndClause(StringBuilder where, String condition) {
        // A null or empty condition leaves where unchanged. Any other condition is wrapped in
        // parentheses so an OR inside it cannot bind to earlier terms. " AND" is always prepended,
        // so where must already hold a condition.
        if (!TextUtils.isEmpty(condition)) {
            where.append(" AND (");
            where.append(condition);
            where.append(")");
        }
        return where.toString();
    }

    /**
     * 指定された文字列の特殊文字をエスケープし、SQL文に埋め込み可能な形式に変換します。
     * @param value 変換元の文字列
     * @return SQL文で使用可能な形式に変換後の文字列
     */
    public static String escapeString(String value) {
        return DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * カラムを条件とするIN句を生成します。
     * @param column カラム名
     * @param list IN句に含める値コレクション
     * @param expands 引数の追加先
     * @return IN句の文字列表現、値がない場合はnull
     */
    public static <T> String inClause(String column, T[] list, List<T> expands) {
        // A null or empty list returns null and leaves expands untouched, so callers must check
        // for null before appending the clause.
        if (list == null || list.length == 0) {
            return null;
        }
        StringBuilder where = new StringBuilder();
        // One placeholder per element, with the values appended to expands in the same order. For
        // {3, 5, 7} this gives "col IN (?,?,?)" and adds 3, 5, 7.
        for (T o : list) {
            if (where.length() > 0) {
                where.append(",");
            }
            where.append("?");
            expands.add(o);
        }
        return column + " IN (" + where.toString() + ")";
    }

    /**
     * LIKE検索において特殊文字をエスケープ。
     * @param src 入力
     * @param escapeChar エスケープ文字
     * @return エスケープ後の出力
     */
    public static String escapeLikeChar(String src, char escapeChar) {
        // The escape character itself, '%' and '_' are prefixed with the escape character. For
        // example, "50%" with '!' becomes "50!%".
        String esc = String.valueOf(escapeChar);
        return src
                .replace(esc, esc + esc)
                .replace("%", esc + "%")
                .replace("_", esc + "_")
                ;
    }

    /**
     * LIKE節を発行。
     * @param column 対象のカラム名
     * @param like LIKE指定
     * @param escapeChar エスケープ文字
     * @param expands 引数の追加先
     * @return LIKE節の文字列表現
     */
    public static String like(String column, String like, char escapeChar, List<Object> expands) {
        // The pattern is bound as a parameter. The escape character is inlined as a quoted
        // literal, so '!' gives "col LIKE ? ESCAPE '!'". The pattern must be escaped with that
        // same character.
        expands.add(like);
        return column + " LIKE ? ESCAPE " + SqlUtils.escapeString(String.valueOf(escapeChar));
    }

    /**
     * NOT LIKE節を発行。
     * @param column 対象のカラム名
     * @param notLike NOT LIKE指定
     * @param escapeChar エスケープ文字
     * @param expands 引数の追加先
     * @return NOT LIKE節の文字列表現
     */
    public static String notLike(String column, String notLike, char escapeChar, List<Object> expands) {
        // This builds the same clause as like(), with NOT LIKE; the pattern is bound and the
        // escape character inlined.
        expands.add(notLike);
        return column + " NOT LIKE ? ESCAPE " + SqlUtils.escapeString(String.valueOf(escapeChar));
    }

    /**
     * 論理型からSQLiteのinteger値に変換します。
     * @param bool 論理型
     * @return SQLiteのinteger値
     */
    public static int booleanToInt(boolean bool) {
        return bool ? 1 : 0;
    }

    /**
     * SQLiteのinteger値を論理型に変換します。
     * @param sqlInt SQLiteから取得したinteger値
     * @return 0以外の場合はtrue
     */
    public static boolean intToBoolean(int sqlInt) {
        return sqlInt != 0;
    }
}
