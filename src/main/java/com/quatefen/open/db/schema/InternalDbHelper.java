/*
 * Defines the schema of internal.db: when no database file exists, onCreate builds every table and
 * then the indexes on them in a single pass. The tables hold cache records with etag and
 * last-modified data, design settings, purchased products and their icons, several histories that
 * carry a reference_time, calendar resources, storage resources and receive_legacy_statuses. The
 * class is abstract and leaves onUpgrade to subclasses, which also pick the version passed to the
 * constructor. Unique indexes turn their column sets into keys. For example, any_caches may hold
 * the same url once per type, and a second row with the same type and url fails with a constraint
 * error.
 */
package com.quatefen.open.db.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper implementation for internal.db.
 */
public abstract class InternalDbHelper extends SQLiteOpenHelper {

    /**
     * Constructor.
     * @param context context
     * @param version DB version
     */
    protected InternalDbHelper(final Context context, final int version) {
        // The file name is fixed to internal.db, and the null factory selects the default cursor.
        // SQLiteOpenHelper compares version with the one stored in the file when the database is
        // first opened, to choose between onCreate, onUpgrade and onDowngrade, so raising the
        // version here is what triggers a subclass's onUpgrade.
        super(context, "internal.db", null, version);
    }

    /**
     * Every table is created before any index, since an index needs its table. SQLiteOpenHelper
     * runs this inside a transaction, so a failing statement leaves no partial schema. The two
     * cache tables use AUTOINCREMENT, so SQLite never reuses a deleted row's id there, while the
     * other tables use plain INTEGER PRIMARY KEY, whose ids can be reused. Column names here must
     * match the DAO PROJECTION arrays, and NOT NULL columns without a default must be supplied on
     * every insert.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {

        // table: cache_infos
        db.execSQL(
                   "CREATE TABLE cache_infos (\n"
                +  "_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                +  "url TEXT NOT NULL,\n"
                +  "etag TEXT,\n"
                +  "last_modified TEXT,\n"
                +  "cache_path TEXT,\n"
                +  "last_request_time INTEGER NOT NULL\n"
                + ")"
            );

        // table: any_caches
        db.execSQL(
                   "CREATE TABLE any_caches (\n"
                +  "_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                +  "type TEXT NOT NULL,\n"
                +  "url TEXT NOT NULL,\n"
                +  "cache_control TEXT,\n"
                +  "etag TEXT,\n"
                +  "last_modified TEXT,\n"
                +  "expires TEXT,\n"
                +  "cache_path TEXT,\n"
                +  "last_request_time INTEGER NOT NULL\n"
                + ")"
            );

        // table: design_settings
        db.execSQL(
                   "CREATE TABLE design_settings (\n"
                +  "_id INTEGER PRIMARY KEY,\n"
                +  "main_id TEXT NOT NULL,\n"
                +  "secondary_id TEXT NOT NULL,\n"
                +  "extra_id TEXT,\n"
                +  "type INTEGER NOT NULL,\n"
                +  "key TEXT NOT NULL,\n"
                +  "value TEXT\n"
                + ")"
            );

        // table: purchase_products
        db.execSQL(
                   "CREATE TABLE purchase_products (\n"
                +  "_id INTEGER PRIMARY KEY,\n"
                +  "product_id TEXT NOT NULL,\n"
                +  "calendar_id TEXT,\n"
                +  "content_type INTEGER,\n"
                +  "billing_info INTEGER,\n"
                +  "premium INTEGER NOT NULL DEFAULT 0,\n"
                +  "expiration_date INTEGER,\n"
                +  "download_url TEXT,\n"
                +  "etag TEXT,\n"
                +  "cache_file TEXT,\n"
                +  "last_request_time INTEGER,\n"
                +  "cid TEXT,\n"
                +  "product_name TEXT,\n"
                +  "description TEXT,\n"
                +  "copyright TEXT,\n"
                +  "price TEXT,\n"
                +  "provider_name TEXT,\n"
                +  "download_time INTEGER NOT NULL,\n"
                +  "modified_time INTEGER NOT NULL,\n"
                +  "deleted INTEGER NOT NULL DEFAULT 0\n"
                + ")"
            );

        // table: product_icons
        db.execSQL(
                   "CREATE TABLE product_icons (\n"
                +  "_id INTEGER PRIMARY KEY,\n"
                +  "product_id TEXT NOT NULL,\n"
                +  "sequence INTEGER NOT NULL,\n"
                +  "icon_url TEXT NOT NULL\n"
                + ")"
            );

        // table: input_histories
        db.execSQL(
                   "CREATE TABLE input_histories (\n"
                +  "_id INTEGER PRIMARY KEY,\n"
                +  "type INTEGER NOT NULL,\n"
                +  "text TEXT NOT NULL,\n"
                +  "reference_time INTEGER NOT NULL\n"
                + ")"
            );

        // table: share_member_histories
        db.execSQL(
                   "CREATE TABLE share_member_histories (\n"
                +  "_id INTEGER PRIMARY KEY,\n"
                +  "account TEXT NOT NULL,\n"
                +  "name TEXT,\n"
                +  "icon_url TEXT,\n"
                +  "authn_id TEXT,\n"
                +  "reference_time INTEGER NOT NULL\n"
           + ")"
        );

        // table: icon_histories
        db.execSQL(
                   "CREATE TABLE icon_histories (\n"
                +  "_id INTEGER PRIMARY KEY,\n"
                +  "icon_type TEXT NOT NULL,\n"
                +  "pack_id TEXT,\n"
                +  "icon_id TEXT NOT NULL,\n"
                +  "reference_time INTEGER NOT NULL\n"
                + ")"
        );

        // table: mark_histories
        db.execSQL(
                  "CREATE TABLE mark_histories (\n"
                +  "_id INTEGER PRIMARY KEY,\n"
                +  "text TEXT,\n"
                +  "shape TEXT,\n"
                +  "color_id TEXT,\n"
                +  "color_fill INTEGER NOT NULL DEFAULT 0,\n"
                +  "color_argb_frame TEXT,\n"
                +  "color_argb_background TEXT,\n"
                +  "color_argb_foreground TEXT,\n"
                +  "reference_time INTEGER NOT NULL\n"
                + ")"
        );

        // table: calendar_resources
        db.execSQL(
                "CREATE TABLE calendar_resources (\n"
                        +  "_id INTEGER PRIMARY KEY,\n"
                        +  "calendar_id INTEGER NOT NULL,\n"
                        +  "type INTEGER NOT NULL,\n"
                        +  "mime_type TEXT NOT NULL,\n"
                        +  "local_value TEXT NOT NULL,\n"
                        +  "local_dirty INTEGER NOT NULL\n"
                        + ")"
        );

        // table: quatefen_storage_resources
        db.execSQL(
                "CREATE TABLE quatefen_storage_resources (\n"
                        +  "_id INTEGER PRIMARY KEY,\n"
                        +  "event_id INTEGER NOT NULL,\n"
                        +  "event_content_id INTEGER NOT NULL,\n"
                        +  "url TEXT NOT NULL,\n"
                        +  "account TEXT NOT NULL\n"
                        + ")"
        );

        // table: receive_legacy_statuses
        db.execSQL(
                "CREATE TABLE receive_legacy_statuses (\n"
                        +  "_id INTEGER PRIMARY KEY,\n"
                        +  "status INTEGER NOT NULL,\n"
                        +  "request_schedules INTEGER NOT NULL,\n"
                        +  "request_tasks INTEGER NOT NULL,\n"
                        +  "request_diaries INTEGER NOT NULL,\n"
                        +  "func INTEGER NOT NULL\n"
                        + ")"
        );

        // index: cache_infos_uk1
        db.execSQL(
                   "CREATE UNIQUE INDEX cache_infos_uk1 ON cache_infos (\n"
                +  "url\n"
                + ")"
             );

        // index: any_caches_uk1
        db.execSQL(
                   "CREATE UNIQUE INDEX any_caches_uk1 ON any_caches (\n"
                +  "type, \n"
                +  "url\n"
                + ")"
             );

        // index: design_settings_uk1
        db.execSQL(
                   "CREATE UNIQUE INDEX design_settings_uk1 ON design_settings (\n"
                +  "main_id, \n"
                +  "secondary_id, \n"
                +  "key\n"
                + ")"
             );

        // index: purchase_products_uk1
        db.execSQL(
                   "CREATE UNIQUE INDEX purchase_products_uk1 ON purchase_products (\n"
                +  "product_id\n"
                + ")"
             );

        // index: purchase_products_idx1
        db.execSQL(
                   "CREATE INDEX purchase_products_idx1 ON purchase_products (\n"
                +  "calendar_id\n"
                + ")"
             );

        // index: product_icons_uk1
        db.execSQL(
                   "CREATE UNIQUE INDEX product_icons_uk1 ON product_icons (\n"
                +  "product_id, \n"
                +  "sequence\n"
                + ")"
             );

        // index: input_histories_idx1
        db.execSQL(
                   "CREATE INDEX input_histories_idx1 ON input_histories (\n"
                +  "type\n"
                + ")"
             );

        // index: input_histories_idx2
        db.execSQL(
                   "CREATE INDEX input_histories_idx2 ON input_histories (\n"
                +  "reference_time\n"
                + ")"
             );

        // index: share_member_histories_idx1
        db.execSQL(
                   "CREATE INDEX share_member_histories_idx1 ON share_member_histories (\n"
                +  "reference_time\n"
                + ")"
             );

        // index: icon_histories_idx1
        db.execSQL(
                   "CREATE INDEX icon_histories_idx1 ON icon_histories (\n"
                +  "reference_time\n"
                + ")"
        );

        // index: icon_histories_idx2
        db.execSQL(
                   "CREATE INDEX icon_histories_idx2 ON icon_histories (\n"
                +  "icon_type, \n"
                +  "pack_id, \n"
                +  "reference_time\n"
                + ")"
        );

        // index: mark_histories_idx1
        db.execSQL(
                "CREATE INDEX mark_histories_idx1 ON mark_histories (\n"
                        +  "reference_time\n"
                        + ")"
        );

        // index: calendar_resources_idx1
        db.execSQL(
                "CREATE INDEX calendar_resources_idx1 ON calendar_resources (\n"
                        +  "calendar_id, \n"
                        +  "type\n"
                        + ")"
        );

        // index: quatefen_storage_resources_uk1
        db.execSQL(
                "CREATE UNIQUE INDEX quatefen_storage_resources_uk1 ON quatefen_storage_resources (\n"
                        +  "event_id, \n"
                        +  "event_content_id\n"
                        + ")"
        );

        // index: quatefen_storage_resources_idx1
        db.execSQL(
                "CREATE INDEX quatefen_storage_resources_idx1 ON quatefen_storage_resources (\n"
                        +  "url\n"
                        + ")"
        );

    }

}
