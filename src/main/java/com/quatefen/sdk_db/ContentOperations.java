/*
 * Puts the ContentProvider calls (query, insert, delete, update and batched operations) behind one
 * interface, so callers can use a resolver or another backend; isTransactional tells callers
 * whether the implementation groups the work into a transaction.
 */
package com.quatefen.sdk_db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * ContentProvider アクセスを定義するインタフェース
 */
public interface ContentOperations {
    Cursor query(Uri uri, String[] projection, String selection,
                 String[] selectionArgs, String sortOrder) throws RemoteException;
    Uri insert(Uri uri, ContentValues values) throws RemoteException;
    int delete(Uri uri, String where, String[] selectionArgs) throws RemoteException;
    int update(Uri uri, ContentValues values, String where, String[] selectionArgs) throws RemoteException;
    /**
     * The operations run as one list; a failing operation raises OperationApplicationException.
     */
    ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException;
    boolean isTransactional();
}
