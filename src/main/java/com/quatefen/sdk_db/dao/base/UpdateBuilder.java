/*
 * Builds one SQL UPDATE for the DAO's table from columns set in call order, each bound to a ?
 * placeholder or to a caller-supplied SQL expression, then compiles and binds it. execute records
 * the where clause and hands the builder to the DAO, which compiles, runs and closes the
 * statement. Column values are bound first and where arguments after, matching their order in the
 * SQL text.
 */
package com.quatefen.sdk_db.dao.base;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UPDATE文を組み立てて実行するビルダー。
 */
public class UpdateBuilder<T> {
    private final TableDao<T> dao;
    private final List<String> columnNames;
    private final Map<String, String> setExpressions;
    private final List<Object> bindArgs;
    private String whereClause;
    private String[] whereArgs;
    private String sql;

    public <D extends TableDao<T>> UpdateBuilder(D dao) {
        this.dao = dao;
        this.columnNames = new ArrayList<>();
        this.setExpressions = new HashMap<>();
        this.bindArgs = new ArrayList<>();
    }

    public UpdateBuilder<T> set(String colunmName, Object value) {
        if (columnNames.contains(colunmName)) {
            throw new IllegalStateException("Contains column name: " + colunmName);
        }
        columnNames.add(colunmName);
        bindArgs.add(value);
        return this;
    }

    /**
     * The expression's own ? placeholders must match the exp values in number and order, because
     * those values join the same bind list. One value too many shifts every later column and the
     * where arguments by one position.
     */
    public UpdateBuilder<T> set(String columnName, String sqlExp, Object... exp) {
        if (columnNames.contains(columnName)) {
            throw new IllegalStateException("Contains column name: " + columnName);
        }
        columnNames.add(columnName);
        setExpressions.put(columnName, sqlExp);
        bindArgs.addAll(Arrays.asList(exp));
        return this;
    }

    public int execute(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
        return dao.executeUpdate(db, this);
    }

    public SQLiteStatement compile(SQLiteDatabase db) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("UPDATE ");
        sqlStringBuilder.append(dao.getTableName());
        sqlStringBuilder.append(" SET ");

        for (String name : columnNames) {
            sqlStringBuilder.append(name);
            sqlStringBuilder.append(" = ");
            sqlStringBuilder.append(getExpression(name));
            sqlStringBuilder.append(", ");
        }
        // Removes the trailing ", " after the last column. For a table t with set("a", 1),
        // set("b", "b + ?", 2) and where "_id=?" with {"5"}, the text becomes UPDATE t SET a = ?,
        // b = b + ? WHERE _id=?, binding 1, 2 and "5" at indexes 1 to 3.
        sqlStringBuilder.setLength(sqlStringBuilder.length() - 2);

        if (!TextUtils.isEmpty(whereClause)) {
            sqlStringBuilder.append(" WHERE " + whereClause);
        }
        sql = sqlStringBuilder.toString();
        SQLiteStatement stmt = db.compileStatement(sql);
        int bindArgIndex = 1;
        for (Object arg : bindArgs) {
            bindValue(stmt, bindArgIndex++, arg);
        }
        if (null != whereArgs) {
            for (String arg : whereArgs) {
                if (null == arg) {
                    stmt.bindNull(bindArgIndex);
                    bindArgIndex++;
                } else {
                    stmt.bindString(bindArgIndex, arg);
                    bindArgIndex++;
                }
            }
        }
        return stmt;
    }

    private String getExpression(String columnName) {
        return setExpressions.containsKey(columnName) ? setExpressions.get(columnName) : "?";
    }

    /**
     * Float and Double bind as double, and other Number types such as Integer or Long bind as
     * long. A value of any other type binds nothing at its index.
     */
    private void bindValue(SQLiteStatement statement, int i, Object value) {
        if (value == null) {
            statement.bindNull(i);
        } else if (value instanceof String) {
            statement.bindString(i, (String) value);
        } else if (value instanceof byte[]) {
            statement.bindBlob(i, (byte[]) value);
        } else if (value instanceof Double || value instanceof Float) {
            statement.bindDouble(i, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.bindLong(i, ((Number) value).longValue());
        }
    }
}
