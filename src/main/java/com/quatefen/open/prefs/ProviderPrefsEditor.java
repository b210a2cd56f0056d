/*
 * Reads and writes one group/name set of design settings through a content provider. Each request
 * targets a content URI of the form authority/designsettings/{get|put|del}/group/name, with the
 * setting key as an extra segment for single entries. Queries go to the ContentResolver at once
 * and return its Cursor. Insert, remove and clear only queue ContentProviderOperations in a
 * synchronized list. commitEntries or applyEntries then sends the queued operations in one
 * applyBatch call.
 */
package com.quatefen.open.prefs;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ProviderPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provider 経由で共有設定への読み書きを提供する
 */
class ProviderPrefsEditor implements ProviderPreferences.ProviderAccessor {

    /**
     * Used both to build BASE_URI and as the applyBatch authority, so queries and batched writes
     * reach the same provider.
     */
    public static final String AUTHORITY = AppBuildConfig.providerAuthorityInternal;

    private static final Uri BASE_URI =
            new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(AUTHORITY).build();

    /**
     * group and name become the two path segments that select this editor's settings set. Both are
     * fixed by the constructor.
     */
    private String group;
    private String name;

    private List<ContentProviderOperation> pendingOperations;

    public ProviderPrefsEditor(String group, String name) {
        super();
        this.group = group;
        this.name = name;
        // The list is synchronized so operations can be queued from several threads; commitEntries
        // takes a snapshot of it before applying.
        pendingOperations = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * プロバイダのエントリを全て取得する
     * @param context コンテキスト
     * @param projection カラムのプロジェクション
     * @param sortOrder 並び順
     * @return クエリ結果
     */
    @Override
    public Cursor queryAllEntries(Context context, String[] projection, String sortOrder) {
        // Without a key segment the query covers every entry of this group and name. No selection
        // is passed, so the path alone does the filtering.
        Uri uri = BASE_URI.buildUpon()
                .appendPath("designsettings")
                .appendPath("get")
                .appendPath(group)
                .appendPath(name)
                .build();
        return context.getContentResolver().query(
                uri,
                projection,
                null,
                null,
                sortOrder);
    }

    /**
     * プロバイダのエントリを個別に取得する
     * @param context コンテキスト
     * @param projection カラムのプロジェクション
     * @param key 設定キー
     * @return クエリ結果
     */
    @Override
    public Cursor queryEntry(Context context, String[] projection, String key) {
        // appendPath encodes the key, so a key containing slashes or spaces stays a single path
        // segment.
        Uri uri = BASE_URI.buildUpon()
                .appendPath("designsettings")
                .appendPath("get")
                .appendPath(group)
                .appendPath(name)
                .appendPath(key)
                .build();
        return context.getContentResolver().query(
                uri,
                projection,
                null,
                null,
                null);
    }

    /**
     * プロバイダに挿入操作を登録する
     * @param type データ型
     * @param key 設定キー
     * @param value 値
     */
    @Override
    public void insertEntry(int type, String key, String value) {
        // Queued as an update on the put path, carrying type, key and value columns. Nothing
        // reaches the provider until commitEntries runs.
        ContentProviderOperation operation = ContentProviderOperation.newUpdate(
                BASE_URI.buildUpon()
                        .appendPath("designsettings")
                        .appendPath("put")
                        .appendPath(group)
                        .appendPath(name)
                        .appendPath(key)
                        .build())
                .withValue("type", type)
                .withValue("key", key)
                .withValue("value", value)
                .build();
        pendingOperations.add(operation);
    }

    /**
     * プロバイダの削除操作を登録する
     * @param key 設定キー
     */
    @Override
    public void removeEntry(String key) {
        ContentProviderOperation operation = ContentProviderOperation.newDelete(
                BASE_URI.buildUpon()
                        .appendPath("designsettings")
                        .appendPath("del")
                        .appendPath(group)
                        .appendPath(name)
                        .appendPath(key)
                        .build())
                .build();
        pendingOperations.add(operation);
    }

    /**
     * 同じグループ・名前の全エントリの削除操作を登録する
     */
    @Override
    public void clearEntries() {
        // The same del path without a key segment, so the delete covers the whole group and name.
        ContentProviderOperation operation = ContentProviderOperation.newDelete(
                BASE_URI.buildUpon()
                        .appendPath("designsettings")
                        .appendPath("del")
                        .appendPath(group)
                        .appendPath(name)
                        .build())
                .build();
        pendingOperations.add(operation);
    }

    /**
     * プロバイダの挿入・削除操作を確定する
     * @return true：成功。false：失敗
     */
    @Override
    public boolean commitEntries(Context context) {
        // The snapshot keeps operations queued while the batch runs for the next commit.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(pendingOperations);
        boolean apply = false;
        try {
            // Remote and batch failures are printed and reported as false; the operations are not
            // retried.
            context.getContentResolver().applyBatch(AUTHORITY, ops);
            apply = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            // This runs on both success and failure, so the snapshotted operations leave the queue
            // either way. Example: with 3 operations queued and 1 added during applyBatch, 1 stays
            // queued afterwards.
            pendingOperations.removeAll(ops);
        }
        return apply;
    }

    /**
     * プロバイダの挿入・削除操作を確定する（コミット失敗時無視）
     */
    @Override
    public void applyEntries(Context context) {
        // Same as commitEntries, with the result dropped.
        commitEntries(context);
    }

    /**
     * 値変更のインテントフィルタを生成する
     * @return 値変更のインテントフィルタ
     */
    @Override
    public IntentFilter createChangeIntentFilter() {
        return new IntentFilter("com.quatefen.open.action.PREFERENCE_CONTENT_CHANGED");
    }
}
