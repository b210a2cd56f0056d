package com.quatefen.sdk_db.dao.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.RemoteException;

import com.quatefen.sdk_db.ContentOperations;

import java.util.Set;

/**
 * テーブルへのアクセス機能を提供する。
 */
public abstract class TableDao<T> {
    /** テーブル名 */
    private final String tableName;
    /** カラム名 */
    private final String[] columns;
    /** ハンドラ */
    private final EntityHandler<T> handler;

    /**
     * Runs while the subclass is still being constructed, so getTableName, getColumns and
     * getHandler must not read subclass instance fields, which still hold their defaults here.
     */
    public TableDao() {
        // テーブル名とカラム名を保持
        this.tableName = getTableName();
        this.columns = getColumns();
        this.handler = getHandler();
        // A handler is required from the start because every query result is wrapped with it,
        // including the empty cursor built when a query returns null.
        if (this.handler == null) {
            throw new IllegalStateException("handle is null");
        }
    }


    /**
     * initArgs runs before the three getters so they can depend on the arguments it records.
     * Subclass field initializers run only after this constructor returns and would overwrite
     * values stored by initArgs.
     */
    protected TableDao(Object... args) {
        // 引数を初期化
        initArgs(args);

        // テーブル名とカラム名を保持
        this.tableName = getTableName();
        this.columns = getColumns();
        this.handler = getHandler();
        if (this.handler == null) {
            throw new IllegalStateException("handle is null");
        }
    }

    /**
     * ContentProviderのコンテンツURIを取得する。
     * @return コンテンツURI。
     */
    public Uri getContentUri() {
        // Every Context and ContentOperations overload that takes no explicit Uri calls this, so a
        // subclass used through a provider must override it.
        throw new UnsupportedOperationException();
    }

    /**
     * ContentProviderのアイテムURIを取得する。
     * @param id 取得するアイテムのID。
     * @return アイテムURI。
     */
    public Uri getItemUri(long id) {
        // Needed by findById(Context) and queryCursorById(Context); without an override both
        // throw.
        throw new UnsupportedOperationException();
    }

    /**
     * データベースから読み取れる1行目のデータを取得する。
     *
     * @param db {@code SQLiteDatabase}。
     * @return データ。
     */
    public T findById(SQLiteDatabase db, long id) {
        // Returns null when no row has this _id. The cursor is closed on every path, including
        // when getEntity throws.
        EntityCursor<T> cursor = queryById(db, id);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getEntity();
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * データベースから読み取れる1行目のデータを取得する。
     *
     * @param context {@code Context}。
     * @return データ。
     */
    public T findById(Context context, long id) {
        // Looks the row up through getItemUri rather than an _id selection, so the provider
        // decides how the item URI is matched.
        EntityCursor<T> cursor = queryById(context, id);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getEntity();
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * データベースから読み取れる1行目のデータを取得する。
     * @param db データベース。
     * @param selection 選択条件。
     * @param selectionArgs 選択条件の引数。
     * @param groupBy グループ化。
     * @param having 選択条件。
     * @param sortOrder 並び順。
     * @return データ。
     */
    public T findFirst(SQLiteDatabase db, String selection, String[] selectionArgs
            , String groupBy, String having, String sortOrder) {
        // Only the first row is read; without a sortOrder, SQLite decides which row that is.
        EntityCursor<T> entityCursor = query(db, selection, selectionArgs
                , groupBy, having, sortOrder);
        try {
            if (entityCursor.moveToFirst()) {
                return entityCursor.getEntity();
            }
            return null;
        } finally {
            entityCursor.close();
        }
    }

    /**
     * データベースから読み取れる1行目のデータを取得する。
     * @param context {@code Context}。
     * @param selection 選択条件。
     * @param selectionArgs 選択条件の引数。
     * @param sortOrder 並び順。
     * @return データ。
     */
    public T findFirst(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // A null cursor from the provider becomes an empty cursor in wrap, so this returns null
        // rather than throwing.
        EntityCursor<T> entityCursor = query(context, getContentUri()
                , selection, selectionArgs, sortOrder);
        try {
            if (entityCursor.moveToFirst()) {
                return entityCursor.getEntity();
            }
            return null;
        } finally {
            entityCursor.close();
        }
    }

    /**
     * データベースから読み取れる1行目のデータを取得する。
     * @param databaseClient {@code ContentOperations}。
     * @param selection 選択条件。
     * @param selectionArgs 選択条件の引数。
     * @param sortOrder 並び順。
     * @return データ。
     */
    public T findFirst(ContentOperations databaseClient, String selection, String[] selectionArgs, String sortOrder)
            throws RemoteException {
        EntityCursor<T> entityCursor = query(databaseClient, getContentUri()
                , selection, selectionArgs, sortOrder);
        try {
            if (entityCursor.moveToFirst()) {
                return entityCursor.getEntity();
            }
            return null;
        } finally {
            entityCursor.close();
        }
    }
    
    public EntityCursor<T> queryById(SQLiteDatabase database, long id) {
        // Never returns null: wrap replaces a null cursor with an empty one built from the
        // handler's columns.
        return EntityCursor.wrap(queryCursorById(database, id), handler);
    }

    public EntityCursor<T> queryById(Context context, long id) {
        return EntityCursor.wrap(queryCursorById(context, id), handler);
    }
    /**
     * データベースからデータを取得する。
     * @param db データベース。
     * @param selection 選択条件。
     * @param selectionArgs 選択条件の引数。
     * @param groupBy グループ化。
     * @param having 選択条件。
     * @param sortOrder 並び順。
     * @return データ。
     */
    public EntityCursor<T> query(SQLiteDatabase db, String selection, String[] selectionArgs
            , String groupBy, String having, String sortOrder) {
        return EntityCursor.wrap(rawQuery(db, selection, selectionArgs, groupBy, having, sortOrder), handler);
    }

    /**
     * データベースからデータを取得する。
     * @param db データベース。
     * @param selection 選択条件。
     * @param selectionArgs 選択条件の引数。
     * @param groupBy グループ化。
     * @param having 選択条件。
     * @param sortOrder 並び順。
     * @param limit 取得数。
     * @return データ。
     */
    public EntityCursor<T> query(SQLiteDatabase db, String selection, String[] selectionArgs
            , String groupBy, String having, String sortOrder, String limit) {
        return EntityCursor.wrap(rawQuery(db, selection, selectionArgs, groupBy, having, sortOrder, limit), handler);
    }

    /**
     * データベースからデータを取得する。
     * @param context {@code Context}。
     * @param uri コンテンツURI。
     * @param selection 選択条件。
     * @param selectionArgs 選択条件の引数。
     * @param sortOrder 並び順。
     * @return データ。
     */
    public EntityCursor<T> query(Context context, Uri uri, String selection, String[] selectionArgs
            , String sortOrder) {
        return EntityCursor.wrap(queryCursor(context, uri, selection, selectionArgs, sortOrder), handler);
    }

    public EntityCursor<T> query(Context context, String selection, String[] selectionArgs
            , String sortOrder) {
        return EntityCursor.wrap(queryCursor(context, getContentUri(), selection, selectionArgs, sortOrder), handler);
    }

    /**
     * データベースからデータを取得する。
     * @param databaseClient {@code ContentOperations}。
     * @param selection 選択条件。
     * @param selectionArgs 選択条件の引数。
     * @param sortOrder 並び順。
     * @return データ。
     */
    public EntityCursor<T> query(ContentOperations databaseClient, String selection, String[] selectionArgs
            , String sortOrder) throws RemoteException {
        return query(databaseClient, getContentUri(), selection, selectionArgs, sortOrder);
    }

    /**
     * データベースからデータを取得する。
     * @param databaseClient {@code ContentOperations}。
     * @param uri コンテンツURI。
     * @param selection 選択条件。
     * @param selectionArgs 選択条件の引数。
     * @param sortOrder 並び順。
     * @return データ。
     */
    public EntityCursor<T> query(ContentOperations databaseClient, Uri uri, String selection, String[] selectionArgs
            , String sortOrder) throws RemoteException {
        return EntityCursor.wrap(queryCursor(databaseClient, uri, selection, selectionArgs, sortOrder), handler);
    }

    public Cursor queryCursorById(SQLiteDatabase database, long id) {
        // Assumes the table has an _id column; the id is passed as a selection argument rather
        // than concatenated into the SQL.
        return rawQuery(database, "_id=?"
                , new String[]{String.valueOf(id)}, null, null, null);
    }

    public Cursor queryCursorById(Context context, long id) {
        return queryCursor(context, getItemUri(id), null, null, null);
    }

    /**
     * Goes through SQLiteDatabase.query, limited to the columns from getColumns; a null selection
     * matches every row.
     */
    public Cursor rawQuery(SQLiteDatabase db, String selection, String[] selectionArgs
            , String groupBy, String having, String sortOrder) {
        return db.query(tableName, columns, selection, selectionArgs, groupBy, having, sortOrder);
    }

    public Cursor rawQuery(SQLiteDatabase db, String selection, String[] selectionArgs
            , String groupBy, String having, String sortOrder, String limit) {
        return db.query(tableName, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public Cursor queryCursor(Context context, String selection, String[] selectionArgs
            , String sortOrder) {
        return queryCursor(context, getContentUri(), selection, selectionArgs, sortOrder);
    }

    public Cursor queryCursor(Context context, Uri uri, String selection, String[] selectionArgs
            , String sortOrder) {
        // ContentResolver.query can return null; the EntityCursor callers turn that into an empty
        // cursor.
        return context.getContentResolver().query(uri, columns, selection, selectionArgs, sortOrder);
    }

    public Cursor queryCursor(ContentOperations databaseClient, String selection, String[] selectionArgs
            , String sortOrder) throws RemoteException {
        return queryCursor(databaseClient, getContentUri(), selection, selectionArgs, sortOrder);
    }

    public Cursor queryCursor(ContentOperations databaseClient, Uri uri, String selection, String[] selectionArgs
            , String sortOrder) throws RemoteException {
        return databaseClient.query(uri, columns, selection, selectionArgs, sortOrder);
    }

    /**
     * 指定のオブジェクトをデータベースに保存する。
     * @param db データベース。
     * @param entity 保存するオブジェクト。
     * @return 保存したデータの_id。
     */
    public long insert(SQLiteDatabase db, T entity) {
        return insert(db, toValues(entity));
    }

    /**
     * 指定のオブジェクトをデータベースに保存する。
     * @param db データベース。
     * @param values 保存するデータ。
     * @return 保存したデータの_id。
     */
    public long insert(SQLiteDatabase db, ContentValues values) {
        // insertOrThrow throws SQLException on a failed insert instead of returning -1, so callers
        // never get -1 from this method.
        return db.insertOrThrow(tableName, null, values);
    }

    public Uri insert(Context context, T entity) {
        return insert(context, toValues(entity));
    }

    public Uri insert(Context context, ContentValues values) {
        // Returns whatever Uri the provider reports for the new row, which may be null.
        return context.getContentResolver().insert(getContentUri(), values);
    }

    public Uri insert(ContentOperations databaseClient, T entity) throws RemoteException {
        return insert(databaseClient, toValues(entity));
    }

    public Uri insert(ContentOperations databaseClient, ContentValues values) throws RemoteException {
        return databaseClient.insert(getContentUri(), values);
    }

    /**
     * 指定のオブジェクトをデータベースに保存する。
     * @param db データベース。
     * @param entity 保存するオブジェクト。
     * @param whereClause 条件。
     * @param whereArgs 条件の引数。
     * @return 更新したデータの個数。
     */
    public int update(SQLiteDatabase db, T entity, String whereClause, String[] whereArgs) {
        return update(db, toValues(entity), whereClause, whereArgs);
    }

    /**
     * 指定のオブジェクトをデータベースに保存する。
     * @param db データベース。
     * @param values 保存するデータ。
     * @param whereClause 条件。
     * @param whereArgs 条件の引数。
     * @return 更新したデータの個数。
     */
    public int update(SQLiteDatabase db, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(tableName, values, whereClause, whereArgs);
    }

    public int update(Context context
            , T entity, String whereClause, String[] whereArgs) {
        return update(context, toValues(entity), whereClause, whereArgs);
    }

    /**
     * Only the columns named in dirtys are written, and the id flag is passed as true, unlike
     * toValues(entity).
     */
    public int update(Context context, T entity, Set<String> dirtys
            , String whereClause, String[] whereArgs) {
        return update(context, toValues(entity, dirtys), whereClause, whereArgs);
    }

    public int update(Context context, ContentValues values, String whereClause, String[] whereArgs) {
        return context.getContentResolver().update(getContentUri(), values, whereClause, whereArgs);
    }

    public int update(ContentOperations databaseClient
            , T entity, String whereClause, String[] whereArgs) throws RemoteException {
        return update(databaseClient, toValues(entity), whereClause, whereArgs);
    }

    public int update(ContentOperations databaseClient, T entity, Set<String> dirtys
            , String whereClause, String[] whereArgs) throws RemoteException {
        return update(databaseClient, toValues(entity, dirtys), whereClause, whereArgs);
    }

    public int update(ContentOperations databaseClient, ContentValues values, String whereClause
            , String[] whereArgs) throws RemoteException {
        return databaseClient.update(getContentUri(), values, whereClause, whereArgs);
    }

    /**
     * UPDATE文を組み立てるビルダーを生成する。
     * @return UpdateBuilder
     */
    public UpdateBuilder updateBuilder() {
        return new UpdateBuilder<>(this);
    }

    /**
     * 指定のオブジェクトをデータベースに保存する。
     * @param db データベース。
     * @param entity 保存するオブジェクト。
     * @return 保存したデータの_id。
     */
    public long replace(SQLiteDatabase db, T entity) {
        ContentValues contentValues = toValues(entity);
        // REPLACE deletes any row that conflicts on a unique key and inserts a new one, so columns
        // missing from the values take their defaults. Returns -1 on error instead of throwing.
        return db.replace(tableName, null, contentValues);
    }

    /**
     * データを削除する。
     * @param db データベース。
     * @param whereClause 条件。
     * @param whereArgs 条件の引数。
     * @return 削除したデータの個数。
     */
    public int delete(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        // A null whereClause deletes every row in the table.
        return db.delete(tableName, whereClause, whereArgs);
    }

    /**
     * データを削除する。
     * @param context {@code Context}。
     * @param whereClause 条件。
     * @param whereArgs 条件の引数。
     * @return 削除したデータの個数。
     */
    public int delete(Context context, String whereClause, String[] whereArgs) {
        return delete(context, getContentUri(), whereClause, whereArgs);
    }

    /**
     * データを削除する。
     * @param context {@code Context}。
     * @param uri コンテンツURI。
     * @param whereClause 条件。
     * @param whereArgs 条件の引数。
     * @return 削除したデータの個数。
     */
    public int delete(Context context, Uri uri, String whereClause, String[] whereArgs) {
        return context.getContentResolver().delete(uri, whereClause, whereArgs);
    }

    /**
     * データを削除する。
     * @param databaseClient {@code ContentOperations}。
     * @param whereClause 条件。
     * @param whereArgs 条件の引数。
     * @return 削除したデータの個数。
     */
    public int delete(ContentOperations databaseClient, String whereClause, String[] whereArgs)
            throws RemoteException {
        return databaseClient.delete(getContentUri(), whereClause, whereArgs);
    }

    /**
     * データを削除する。
     * @param databaseClient {@code ContentOperations}。
     * @param uri コンテンツURI。
     * @param whereClause 条件。
     * @param whereArgs 条件の引数。
     * @return 削除したデータの個数。
     */
    public int delete(ContentOperations databaseClient, Uri uri, String whereClause, String[] whereArgs)
            throws RemoteException {
        return databaseClient.delete(uri, whereClause, whereArgs);
    }

    /**
     * The reference keeps the database open while the statement is compiled and run. The statement
     * is closed before the reference is released; the result is the number of rows changed.
     */
    int executeUpdate(SQLiteDatabase database, UpdateBuilder<T> updateBuilder) {
        database.acquireReference();
        try {
            SQLiteStatement statement = updateBuilder.compile(database);
            try {
                return statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } finally {
            database.releaseReference();
        }
    }

    abstract public String getTableName();

    abstract public String[] getColumns();

    abstract public EntityHandler<T> getHandler();

    abstract public T applyValues(T res, ContentValues values);

    /**
     * Uses the id=false variant of fillValues; the subclass decides which columns that flag
     * controls.
     */
    public ContentValues toValues(T entity) {
        return fillValues(entity, new ContentValues());
    }

    public ContentValues toValues(T entity, boolean id) {
        return fillValues(entity, new ContentValues(), id);
    }

    /**
     * Always passes true for the id flag and limits the output to the dirtys columns.
     */
    public ContentValues toValues(T entity, Set<String> dirtys) {
        return fillValues(entity, new ContentValues(), true, dirtys);
    }

    public ContentValues fillValues(T entity, ContentValues values) {
        return fillValues(entity, values, false);
    }

    abstract public ContentValues fillValues(T entity, ContentValues values, boolean id);

    abstract public ContentValues fillValues(T entity, ContentValues values, boolean id, Set<String> dirtys);

    /**
     * Hook for the varargs constructor that runs before getTableName, getColumns and getHandler.
     * Does nothing by default.
     */
    protected void initArgs(Object[] args) {
    }
}
