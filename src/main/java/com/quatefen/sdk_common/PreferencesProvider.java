/*
 * Serves name/key/value preference rows from a single SQLite table through content URIs whose
 * first path segment picks the action: get for query, put for insert and update, del for delete.
 * Each handler takes name and, where present, key from the path, adds any caller selection, and
 * runs against the database that DatabaseHelper opens. Successful writes notify observers of the
 * request URI and send a broadcast limited to this app's package. applyBatch runs a list of
 * operations in one transaction and turns an update or delete that matched no rows into an insert
 * on the same URI when the operation carries values.
 */
package com.quatefen.sdk_common;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferencesProvider extends ContentProvider {
    /**
     * Static, so every instance in the process shares one matcher and its patterns are registered
     * only once.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static boolean initialized = false;

    private final String className = getClass().getSimpleName();

    /**
     * データベースヘルパー
     */
    private DatabaseHelper dbHelper;

    public PreferencesProvider() {
    }

    @Override
    public boolean onCreate() {
        // Double-checked so that concurrent first creations do not add the same patterns twice;
        // the flag is static, so later instances skip registration.
        if(!isInitialized()) {
            synchronized (this) {
                if(!isInitialized()) {
                    addUris(getUriMatcher());
                }
                setInitialized();
            }
        }

        // Built here because the helper's constructor calls getContext(), which is set by the time
        // onCreate runs; the database itself is opened on the first getWritableDatabase call.
        dbHelper = new DatabaseHelper();

        return true;
    }

    /**
     * Used both to register the patterns and to build the returned and notification URIs, so an
     * override changes all of them together.
     */
    protected String getAuthority() {
        return AppBuildConfig.providerAuthorityPreferences;
    }

    protected boolean isInitialized() {
        return initialized;
    }
    protected void setInitialized() {
        if(!initialized) {
            synchronized (this) {
                initialized = true;
            }
        }
    }

    protected void addUris(final UriMatcher uriMatcher) {
        String authority = getAuthority();

        // get
        uriMatcher.addURI(authority, "get/*/*", 1);
        uriMatcher.addURI(authority, "get/*", 2);
        // put
        uriMatcher.addURI(authority, "put/*/*", 3);
        // del
        uriMatcher.addURI(authority, "del/*/*", 4);
        uriMatcher.addURI(authority, "del/*", 5);
    }

    protected UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Uriの種類で処理要求を振り分け
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        switch(match) {
            case 1: {
                // get/*/*
                List<String> paths = uri.getPathSegments();
                // Segment 0 is the action word, so name and key sit at indexes 1 and 2.
                String name = paths.get(1);
                String key = paths.get(2);
                String where = "name=? AND key=?";
                List<String> whereArgs = new ArrayList<String>(Arrays.asList(new String[]{name, key}));
                // The path arguments come first because their placeholders come first: selection
                // "type=?" with args ["1"] gives "(name=? AND key=?) AND type=?" with args [name,
                // key, "1"]; selection args given without a selection are ignored.
                if(!TextUtils.isEmpty(selection)) {
                    where = "(name=? AND key=?) AND " + selection;
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        whereArgs.addAll(Arrays.asList(selectionArgs));
                    }
                }
                // The same writable handle also serves reads.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                cursor = db.query("pref", projection, where, whereArgs.toArray(new String[whereArgs.size()]), null, null, sortOrder);
                // Registers the cursor for change notifications under this provider's authority, so
                // changes made through put and del URIs reach it.
                cursor.setNotificationUri(getContext().getContentResolver(), new Uri.Builder().scheme("content").authority(getAuthority()).build());
                return cursor;
            }

            case 2: {
                // get/*
                List<String> paths = uri.getPathSegments();
                String name = paths.get(1);
                // Name-only form, returning every key stored under that name.
                String where = "name=?";
                List<String> whereArgs = new ArrayList<String>(Arrays.asList(new String[]{name}));
                if(!TextUtils.isEmpty(selection)) {
                    where = "(name=?) AND " + selection;
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        whereArgs.addAll(Arrays.asList(selectionArgs));
                    }
                }
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                cursor = db.query("pref", projection, where, whereArgs.toArray(new String[whereArgs.size()]), null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), new Uri.Builder().scheme("content").authority(getAuthority()).build());
                return cursor;
            }
            default : {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared for any of the URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Uriの種類で処理要求を振り分け
        int match = uriMatcher.match(uri);
        switch(match) {
            case 3: {
                // put/*/*
                List<String> paths = uri.getPathSegments();
                String name = paths.get(1);
                String key = paths.get(2);
                // A copy is filled, so the caller's ContentValues are left as they were; name and
                // key from the path are used only when values lacks them, so values take
                // precedence.
                ContentValues row = new ContentValues(values);
                if(!values.containsKey("name")) {
                    row.put("name", name);
                }
                if(!values.containsKey("key")) {
                    row.put("key", key);
                }
                if(!row.containsKey("key")) {
                    throw new IllegalArgumentException("require key value");
                }
                // Required because the type column is declared not null.
                if(!values.containsKey("type")) {
                    throw new IllegalArgumentException("require type value");
                }
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long rowId = db.insert("pref", null, row);
                // SQLiteDatabase.insert returns -1 on failure, which is reported as a null URI
                // with no notification or broadcast.
                if(rowId < 0) {
                    return null;
                }
                // The broadcast uses the name and key actually written, which may come from values
                // rather than the path.
                getContext().getContentResolver().notifyChange(uri, null);
                sendChangeBroadcast(row.getAsString("name"), row.getAsString("key"));
                Uri.Builder builder = new Uri.Builder().scheme("content").authority(getAuthority());
                builder.appendPath(String.valueOf(rowId));
                return builder.build();
            }
            default : {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Uriの種類で処理要求を振り分け
        int match = uriMatcher.match(uri);
        switch(match) {
            case 4: {
                // del/*/*
                List<String> paths = uri.getPathSegments();
                String name = paths.get(1);
                String key = paths.get(2);
                String where = "name=? AND key=?";
                List<String> whereArgs = new ArrayList<String>(Arrays.asList(new String[]{name, key}));
                if(!TextUtils.isEmpty(selection)) {
                    where = "(name=? AND key=?) AND " + selection;
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        whereArgs.addAll(Arrays.asList(selectionArgs));
                    }
                }
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int rs = db.delete("pref", where, whereArgs.toArray(new String[whereArgs.size()]));
                // Observers and the broadcast are told only when at least one row was removed.
                if(rs > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    sendChangeBroadcast(name, key);
                }
                return rs;
            }

            case 5: {
                // del/*
                List<String> paths = uri.getPathSegments();
                String name = paths.get(1);
                String where = "name=?";
                List<String> whereArgs = new ArrayList<String>(Arrays.asList(new String[]{name}));
                if(!TextUtils.isEmpty(selection)) {
                    where = "(name=?) AND " + selection;
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        whereArgs.addAll(Arrays.asList(selectionArgs));
                    }
                }
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int rs = db.delete("pref", where, whereArgs.toArray(new String[whereArgs.size()]));
                if(rs > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    // A null key in the broadcast marks a deletion of every key under the name.
                    sendChangeBroadcast(name, null);
                }
                return rs;
            }

            default : {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Uriの種類で処理要求を振り分け
        int match = uriMatcher.match(uri);
        switch(match) {
            case 3: {
                // put/*/*
                List<String> paths = uri.getPathSegments();
                String name = paths.get(1);
                String key = paths.get(2);
                // Checked before updating, so type is required even when a matching row exists.
                if(!values.containsKey("type")) {
                    throw new IllegalArgumentException("require type value");
                }
                String where = "name=? AND key=?";
                List<String> whereArgs = new ArrayList<String>(Arrays.asList(new String[]{name, key}));
                if(!TextUtils.isEmpty(selection)) {
                    where = "(name=? AND key=?) AND " + selection;
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        whereArgs.addAll(Arrays.asList(selectionArgs));
                    }
                }
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int rs = db.update("pref", values, where, whereArgs.toArray(new String[whereArgs.size()]));
                // Zero matched rows falls back to an insert through a put URI built from name and
                // key, so insert can take those columns from the path when values lacks them.
                if(rs == 0) {
                    Uri.Builder b = new Uri.Builder().scheme("content").authority(getAuthority()).appendPath("put").appendPath(name).appendPath(key);
                    ContentValues v = new ContentValues(values);
                    v.put("name", name);
                    v.put("key", key);
                    // The insert already sent its own notification and broadcast, so this path
                    // returns 1 and skips the ones below.
                    if(insert(b.build(), values) != null) {
                        return 1;
                    }
                }
                // When the fallback insert returns null, rs is still 0 and the call returns 0
                // without notifying.
                if(rs > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    sendChangeBroadcast(name, key);
                }
                return rs;
            }
            default : {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // One transaction covers the whole batch; each operation's nested insert, update or delete
        // call gets the same database object from the helper and so runs inside it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for(int i=0; i<numOperations; i++) {
                final ContentProviderOperation operation = operations.get(i);
                // apply dispatches to this provider's insert, update or delete and can read
                // earlier entries of results for back references.
                results[i] = operation.apply(this, results, i);
                if(operation.isWriteOperation()) {
                    // 更新対象が無かった場合は挿入に切り替える
                    if(results[i].count != null && results[i].count == 0) {
                        // Only operations that resolve to non-null values are retried as an insert
                        // on the operation's own URI.
                        ContentValues values = operation.resolveValueBackReferences(results, i);
                        if(values != null) {
                            ContentProviderOperation op = ContentProviderOperation.newInsert(operation.getUri()).withValues(values).build();
                            // The zero-count result is replaced by the insert's result, so callers
                            // see the insert outcome at index i.
                            results[i] = null;
                            results[i] = op.apply(this, results, i);
                        }
                    }
                }
            }
            // Reached only when every operation finished without throwing; otherwise
            // endTransaction rolls back all of the batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 変更通知のBroadcastを送信する。
     * @param name
     * @param key
     */
    private void sendChangeBroadcast(String name, String key) {
        // アプリケーションへ通知
        Intent intent = new Intent("com.quatefen.open.action.PREFERENCE_CONTENT_CHANGED");
        // Only the key is attached as an extra; for a delete of a whole name it is null.
        intent.putExtra("key", key);
        // Limiting delivery to this app's package keeps other apps from receiving the broadcast.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    /**
     * PreferencesProvider DBヘルパークラス
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper() {
            // Database file "preferences.db" at schema version 1, with the default cursor factory.
            super(getContext(), "preferences.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // テーブル作成
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE pref (");
            // An INTEGER PRIMARY KEY aliases the rowid, so the id that insert returns is this _id.
            sb.append("_id INTEGER PRIMARY KEY, ");
            sb.append("name text not null, ");
            sb.append("type integer not null, ");
            // The table has no uniqueness constraint on name and key, so repeated inserts of the
            // same pair add separate rows.
            sb.append("key text not null, ");
            // The only nullable column, so a row may be stored without a value.
            sb.append("value text");
            sb.append(")");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 未使用
        }

    }
}
