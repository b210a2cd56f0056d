/*
 * Pairs an account name with a ContentOperations delegate, so sync helpers can pass one object
 * that both runs provider calls and says which account they belong to. Query, insert, delete,
 * update, applyBatch and isTransactional are forwarded unchanged to the delegate; callers read the
 * account through getAccountName to build selections and DAO instances.
 */
package com.quatefen.sdk_sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.quatefen.sdk_db.ContentOperations;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

/**
 * アカウント情報を持つクラス
 */
public class SyncAccountProvider implements ContentOperations, Closeable {

	private final ContentOperations delegate;
	/**
	 * Public and mutable, so code holding the provider can change what later getAccountName calls
	 * return.
	 */
	public String accountName;

	public SyncAccountProvider(String accountName, ContentOperations delegate) {
		this.accountName = accountName;
		this.delegate = delegate;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
			throws RemoteException {
		return delegate.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) throws RemoteException {
		return delegate.insert(uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) throws RemoteException {
		return delegate.delete(uri, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) throws RemoteException {
		return delegate.update(uri, values, selection, selectionArgs);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws RemoteException, OperationApplicationException {
		return delegate.applyBatch(operations);
	}

	@Override
	public boolean isTransactional() {
		return delegate.isTransactional();
	}

	public String getAccountName() {
		return accountName;
	}

	@Override
	public void close() throws IOException {
		// Only calls isTransactional on the delegate and discards the result; the delegate itself
		// is not closed here.
		this.isTransactional();
	}

}
