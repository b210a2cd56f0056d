/*
 * Base class for data access objects that each work on one SQLite table, whose name a subclass
 * fixes in the constructor. Each insert and update path first stamps metadata columns onto the
 * caller's data, either into ContentValues through putMetadata or onto a positional value list
 * through addMetadata, so callers supply only their own columns. The batch methods compile one
 * statement, bind each row's values in list order and run all rows inside a single transaction.
 * The SQL fragment builders give subclasses a prefix to which they append column lists and
 * clauses.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.common.Logger2;

public abstract class AbstractDao {
    private final SQLiteDatabase database;
    private final String tableName;

    protected AbstractDao(SQLiteDatabase database, String tableName) {
        this.database = database;
        this.tableName = tableName;
    }

    /** Appends the _created (optional), _update_class and _modified values to the row. */
    public static List<String> addMetadata(List<String> list, Object updater, Boolean withCreated) {
        // The list is changed in place and also returned, so the caller's row grows: with
        // withCreated true a row of n values becomes n+3, otherwise n+2, always in the order
        // _created, _update_class, _modified.
        if (withCreated.booleanValue()) {
            list.add(DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        }
        list.add(updater.toString());
        list.add(DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        return list;
    }

    /**
     * Stamps the same metadata as addMetadata but by column name, so order does not matter; keys
     * already present in contentValues are overwritten.
     */
    private static void putMetadata(ContentValues contentValues, Object updater, Boolean withCreated) {
        if (withCreated.booleanValue()) {
            contentValues.put("_created", DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        }
        contentValues.put("_update_class", updater.toString());
        contentValues.put("_modified", DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
    }

    /**
     * Stamps all three metadata columns, then returns the new row id, or -1 when
     * SQLiteDatabase.insert reports a failure.
     */
    protected final long insert(ContentValues contentValues, Object updater) {
        putMetadata(contentValues, updater, true);
        return this.database.insert(this.tableName, null, contentValues);
    }

    /**
     * _created is left out so an update keeps the row's creation time; returns the number of rows
     * changed, and whereArgs must not be null because its length is read.
     */
    protected final long update(ContentValues contentValues, String whereClause, String[] whereArgs, Object updater) {
        putMetadata(contentValues, updater, false);
        new StringBuilder("update tableName:").append(this.tableName).append(" values:").append(contentValues).append(" whereClause:").append(whereClause).append(" args_no:").append(whereArgs.length);
        Logger2.logDebug();
        return this.database.update(getTableName(), contentValues, whereClause, whereArgs);
    }

    /** Deletes every row of the table; the arguments are not used. */
    protected final long delete(String whereClause, String[] whereArgs) {
        return this.database.delete(getTableName(), null, null);
    }

    /**
     * Runs sql with no bind arguments, so any values must already be in the string; the caller
     * must close the returned cursor.
     */
    protected final Cursor query(String sql) {
        return this.database.rawQuery(sql, null);
    }

    protected final SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * sql needs one placeholder per row value plus three for _created, _update_class and
     * _modified, in that order; for example, BeaconDataDao passes 8 values and an INSERT with 11
     * placeholders.
     */
    protected final void insertBatch(String sql, List<List<String>> rows, Object updater) {
        this.database.beginTransaction();
        SQLiteStatement statement = null;
        try {
            statement = this.database.compileStatement(sql);
            for (List<String> row : rows) {
                // addMetadata appends to the caller's row list itself, so the rows in the argument
                // are changed.
                List<String> values = addMetadata(row, updater, true);
                // Statement parameters are 1-based, so value i-1 binds to parameter i.
                for (int i = 1; i <= values.size(); i++) {
                    String value = values.get(i - 1);
                    // bindString does not accept null, so null values are stored as empty strings.
                    if (value == null) {
                        value = "";
                    }
                    statement.bindString(i, value);
                }
                statement.executeInsert();
            }
            // Reached only after every row has been inserted; if any row throws, endTransaction in
            // finally rolls all rows back.
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger2.logError();
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
            this.database.endTransaction();
        }
    }

    /** Failures are logged and rethrown; the transaction is then not committed. */
    protected final void updateBatch(String sql, List<List<String>> rows, Object updater, List<List<String>> whereArgs) {
        // Placeholders must be each row's SET values, then _update_class and _modified, then the
        // WHERE arguments; when whereArgs is non-empty it needs an entry for every row index i.
        this.database.beginTransaction();
        SQLiteStatement statement = null;
        try {
            statement = this.database.compileStatement(sql);
            for (int i = 0; i < rows.size(); i++) {
                List<String> values = addMetadata(rows.get(i), updater, false);
                if (whereArgs != null && whereArgs.size() > 0) {
                    // The WHERE arguments are appended after the metadata, so they fill the last
                    // placeholders of the statement.
                    values.addAll(whereArgs.get(i));
                }
                for (int index = 1; index <= values.size(); index++) {
                    String value = values.get(index - 1);
                    if (value == null) {
                        value = "";
                    }
                    statement.bindString(index, value);
                }
                statement.executeUpdateDelete();
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger2.logError();
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
            this.database.endTransaction();
        }
    }

    protected final String getTableName() {
        return this.tableName;
    }

    public final String selectAllSql() {
        return "SELECT * FROM " + this.tableName;
    }

    public final String insertSql() {
        return "INSERT INTO " + this.tableName;
    }

    public final String deleteSql() {
        return "DELETE FROM " + this.tableName;
    }

    public final String updateSql() {
        return "UPDATE " + this.tableName;
    }

    public final String tableExistsSql() {
        // The table name goes inside a quoted literal; the query yields a single row with the
        // number of matching tables, which is 1 when the table exists.
        return "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + this.tableName + "';";
    }
}
