/*
 * Creates and upgrades the app's own tables on top of InternalDbHelper, through one shared helper
 * that getInstance builds lazily. A new database runs the superclass's onCreate and then gets
 * widget_settings and provisional_purchase_products. An older file instead gets each missing table
 * in onUpgrade, one step per version up to 3. Each table method runs its CREATE TABLE and then its
 * unique index through execSQL. Any failure is printed and rethrown unchecked to whoever opened
 * the database.
 */
package com.quatefen.open.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatefen.open.db.schema.InternalDbHelper;

public class AppDatabaseHelper extends InternalDbHelper {
    /**
     * Passed to the superclass as the schema version. onUpgrade has steps only up to 3, so a
     * further table needs both a higher value here and a new step there.
     */
    public static int DATABASE_VERSION = 3;
    private static volatile AppDatabaseHelper instance;

    public static SQLiteOpenHelper getInstance(Context context) {
        // Double-checked locking on the volatile field: the outer check keeps later calls
        // lock-free, and the inner one stops two threads that both saw null from building two
        // helpers. Only the first call's Context reaches the constructor; Contexts from later
        // calls are ignored.
        if (instance == null) {
            synchronized (AppDatabaseHelper.class) {
                if (instance == null) {
                    instance = new AppDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    private AppDatabaseHelper(Context context) {
        super(context, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        try {
            createWidgetSettingsTable(db);
            createProvisionalPurchaseProductsTable(db);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run whenever the version range covers them, so they add up: 1 to 3 creates both
        // tables, while 2 to 3 creates only provisional_purchase_products. Neither CREATE uses IF
        // NOT EXISTS, so a table that already exists makes its step throw.
        if (oldVersion <= 1 && newVersion >= 2) {
            try {
                createWidgetSettingsTable(db);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        if (oldVersion <= 2 && newVersion >= 3) {
            try {
                createProvisionalPurchaseProductsTable(db);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    //region application table
    /** テーブル生成クエリ実行：Widget設定 */
    private void createWidgetSettingsTable(SQLiteDatabase db) throws SQLiteException {
        StringBuilder builder = null;
        // widget_settings
        builder = new StringBuilder();
        builder.append("CREATE TABLE widget_settings (\n");
        builder.append("_id INTEGER PRIMARY KEY,\n");
        builder.append("appwidget_id INTEGER NOT NULL,\n");
        builder.append("type INTEGER NOT NULL,\n");
        builder.append("key TEXT NOT NULL,\n");
        builder.append("value TEXT\n");
        builder.append(")");
        db.execSQL(builder.toString());
        builder = new StringBuilder();
        // Allows one row per key per widget: inserting an (appwidget_id, key) pair that already
        // exists fails the unique constraint.
        builder.append("CREATE UNIQUE INDEX widget_settings_uk1 ON widget_settings (\n");
        builder.append("appwidget_id, \n");
        builder.append("key\n");
        builder.append(")");
        db.execSQL(builder.toString());
    }

    /** テーブル生成クエリ実行：プロダクトテーブル */
    private void createProvisionalPurchaseProductsTable(SQLiteDatabase db) throws SQLiteException {
        StringBuilder builder = null;
        // provisional_purchase_products
        builder = new StringBuilder();
        builder.append("CREATE TABLE provisional_purchase_products (\n");
        builder.append("_id INTEGER PRIMARY KEY,\n");
        builder.append("product_id TEXT NOT NULL,\n");
        builder.append("content_type INTEGER,\n");
        builder.append("billing_info INTEGER,\n");
        builder.append("premium INTEGER NOT NULL DEFAULT 0,\n");
        builder.append("expiration_date INTEGER,\n");
        builder.append("download_url TEXT,\n");
        builder.append("etag TEXT,\n");
        builder.append("cache_file TEXT,\n");
        builder.append("last_request_time INTEGER,\n");
        builder.append("product_name TEXT,\n");
        builder.append("metadata TEXT,\n");
        builder.append("download_time INTEGER NOT NULL,\n");
        builder.append("modified_time INTEGER NOT NULL,\n");
        builder.append("deleted INTEGER NOT NULL DEFAULT 0\n");
        builder.append(")");
        db.execSQL(builder.toString());
        builder = new StringBuilder();
        builder.append("CREATE UNIQUE INDEX provisional_purchase_products_uk1 ON provisional_purchase_products (\n");
        builder.append("product_id\n");
        builder.append(")");
        db.execSQL(builder.toString());
    }
    //endregion
}
