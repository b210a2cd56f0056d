/*
 * Implements ContentOperations by forwarding each call directly to a ContentResolver. Only
 * applyBatch uses the stored authority, which names the provider that receives the batch.
 */
package com.quatefen.sdk_db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * ContentResolver を使って ContentProvider にアクセスする
 */
public class ContentResolverOperations implements ContentOperations {
    final ContentResolver resolver;
    final String authority;

    public ContentResolverOperations(ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
    }

    @Override
    public boolean isTransactional() {
        // Reports false because each call goes straight to the resolver and no transaction is
        // opened here.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The single-call methods leave out the RemoteException the interface allows, because the
        // matching ContentResolver methods declare no checked exception.
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return resolver.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        return resolver.delete(uri, where, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        return resolver.update(uri, values, where, selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException {
        // The authority is needed because ContentResolver routes a batch by authority, not by the
        // URIs inside the operations.
        return resolver.applyBatch(authority, operations);
    }

}
