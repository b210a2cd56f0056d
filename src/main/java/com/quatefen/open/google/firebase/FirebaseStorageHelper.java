/*
 * Wraps FirebaseStorage in a lazily created, process-wide singleton. init obtains the storage
 * instance once and marks the helper initialized. getReference then resolves a URL to a
 * StorageReference and returns null before init or when the library rejects the URL, logging only
 * in debug builds.
 */
package com.quatefen.open.google.firebase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.quatefen.sdk_common.AppBuildConfig;

import java.util.Locale;

/**
 * Firebase / Storage Helper
 */
public class FirebaseStorageHelper {

    private static String TAG = "a";
    private FirebaseStorage storage = null;
    /**
     * Stays false if FirebaseStorage.getInstance throws, so a later init call tries again; once it
     * is true, init does nothing.
     */
    private boolean initialized = false;

    /**
     * シングルトンインスタンスを保持するクラス
     */
    private static class InstanceHolder {
        // シングルトンインスタンス
        private static final FirebaseStorageHelper INSTANCE = new FirebaseStorageHelper();
    }

    /**
     * シングルトンインスタンスを返します。
     * @return シングルトンインスタンス
     */
    public static FirebaseStorageHelper getInstance() { return InstanceHolder.INSTANCE; }

    /**
     * デフォルトコンストラクタ
     */
    private FirebaseStorageHelper() {}

    /**
     * 初期化を行います
     * @param context コンテキスト
     */
    public void init(final Context context) {
        if(!initialized) {
            try {
                this.storage = FirebaseStorage.getInstance();
                initialized = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初期化済みかをチェック
     * @param name メソッド名
     * @return 初期化済みの場合はtrue
     */
    private boolean checkInitialized(@NonNull final String name) {
        if(! initialized) {
            if (AppBuildConfig.debugEnabled)
                Log.e(TAG, String.format(Locale.US, "Before calling %s, please calling the init.", name));
            return false;
        }
        return true;
    }

    public StorageReference getReference(@NonNull final String url) {
        // Before init this returns null without touching storage, which is still null at that
        // point.
        if(! checkInitialized("getReferenceFromUrl")) return null;

        // Any exception from getReferenceFromUrl, for example for a URL the library cannot parse,
        // becomes a null result, so callers must null-check the reference.
        try {
            return storage.getReferenceFromUrl(url);
        } catch(Exception e) {
            if(AppBuildConfig.debugEnabled)
                Log.e(TAG, "Failed to getReferenceFromUrl.", e);
            return null;
        }
    }

}
