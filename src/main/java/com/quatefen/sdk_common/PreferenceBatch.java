/*
 * Gives preference access through a content provider for one category. Queries go to the provider
 * at once, while inserts, removals and clears are queued as ContentProviderOperations. Queued
 * operations reach the provider only when commitEntries applies them in a single batch. URIs are
 * the content authority followed by get, put or del, then the category and, for single entries,
 * the key.
 */
package com.quatefen.sdk_common;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreferenceBatch implements ProviderPreferences.ProviderAccessor {

    public static final String authority = AppBuildConfig.providerAuthorityPreferences;
    private static final Uri baseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();

    private String category;
    /**
     * Pending operations in call order; the list is synchronized so threads can queue while
     * another commits.
     */
    private List<ContentProviderOperation> operations;

    public PreferenceBatch(String category) {
        this.category = category;
        this.operations = Collections.synchronizedList(new ArrayList<ContentProviderOperation>());
    }

    @Override
    public Cursor queryAllEntries(Context context, String[] projection, String selection) {
        Uri uri = baseUri.buildUpon().appendPath("get").appendPath(this.category).build();
        return context.getContentResolver().query(uri, projection, null, null, selection);
    }

    @Override
    public Cursor queryEntry(Context context, String[] projection, String key) {
        Uri uri = baseUri.buildUpon().appendPath("get").appendPath(this.category).appendPath(key).build();
        return context.getContentResolver().query(uri, projection, null, null, null);
    }

    @Override
    public void insertEntry(int type, String key, String value) {
        // Queued as an update on the put path carrying type, key and value; nothing is sent until
        // commitEntries.
        ContentProviderOperation operation = ContentProviderOperation.newUpdate(baseUri.buildUpon().appendPath("put").appendPath(this.category).appendPath(key).build())
                .withValue("type", type)
                .withValue("key", key)
                .withValue("value", value)
                .build();
        this.operations.add(operation);
    }

    @Override
    public void removeEntry(String key) {
        ContentProviderOperation operation = ContentProviderOperation.newDelete(baseUri.buildUpon().appendPath("del").appendPath(this.category).appendPath(key).build())
                .build();
        this.operations.add(operation);
    }

    @Override
    public void clearEntries() {
        // Targets the del path with the category and no key.
        ContentProviderOperation operation = ContentProviderOperation.newDelete(baseUri.buildUpon().appendPath("del").appendPath(this.category).build())
                .build();
        this.operations.add(operation);
    }

    @Override
    public boolean commitEntries(Context context) {
        // Snapshots the queue, so operations added during applyBatch are not sent now and stay
        // queued. The finally block removes only the snapshot, whether the batch succeeded or
        // failed, so failed operations are not retried.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(this.operations);
        try {
            // Returns false after printing the trace on RemoteException or
            // OperationApplicationException. Other exceptions propagate after the snapshot has
            // been removed.
            context.getContentResolver().applyBatch(authority, operations);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            this.operations.removeAll(operations);
        }
        return false;
    }

    @Override
    public void applyEntries(Context context) {
        // Runs the same synchronous batch as commitEntries and discards its result.
        commitEntries(context);
    }

    @Override
    public IntentFilter createChangeIntentFilter() {
        return new IntentFilter("com.quatefen.open.action.PREFERENCE_CONTENT_CHANGED");
    }

}
