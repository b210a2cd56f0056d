/*
 * Wraps the Firebase Remote Config singleton in a lazily created, process-wide helper. init must
 * run first: it stores the application context, applies settings with developer mode off and the
 * bundled XML defaults, sets the initialized flag, and then starts a fetch. fetch, getString and
 * getBoolean each call checkInitialized, which logs in debug builds and makes them do nothing or
 * return null until init has succeeded. A successful fetch activates the new values and then
 * notifies the optional FetchListener; a failed fetch only logs.
 */
package com.quatefen.open.google.firebase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.quatefen.sdk_common.AppBuildConfig;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Firebase / Remote Config Helper
 */
public class FirebaseConfigHelper {

    /**
     * Remote Configs fetch callback
     */
    public interface FetchListener {
        /**
         * Called only after a fetch succeeds and activation has been attempted; it is never called
         * on failure, so callers must not rely on it arriving.
         */
        void onFetched();
    }

    /**
     * Log tag, used only when AppBuildConfig.debugEnabled is true.
     */
    private static String TAG = "b";
    /**
     * Application context, overwritten on every init call, even after initialization has
     * succeeded.
     */
    private Context context = null;
    /**
     * Stays null until init succeeds, which is why each accessor checks initialized first.
     */
    private FirebaseRemoteConfig remoteConfig = null;
    /**
     * Becomes true once setDefaults returns; an exception before that leaves it false, so a later
     * init retries the whole setup.
     */
    private boolean initialized = false;

    /**
     * シングルトンインスタンスを保持するクラス
     */
    private static class InstanceHolder {
        // シングルトンインスタンス
        private static final FirebaseConfigHelper INSTANCE = new FirebaseConfigHelper();
    }

    /**
     * シングルトンインスタンスを返します。
     * @return シングルトンインスタンス
     */
    public static FirebaseConfigHelper getInstance() { return InstanceHolder.INSTANCE; }

    /**
     * デフォルトコンストラクタ
     */
    private FirebaseConfigHelper() {}

    /**
     * 初期化を行います
     * @param context コンテキスト
     */
    public void init(final Context context) {
        // The application context is stored so that the singleton does not keep a passed-in
        // Activity alive.
        this.context = context.getApplicationContext();
        if(!initialized) {
            try {
                this.remoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(false)
                        .build();
                this.remoteConfig.setConfigSettings(configSettings);
                this.remoteConfig.setDefaults(R.xml.remote_config_defaults);
                // Set before fetchDefaults because fetch goes through checkInitialized and would
                // otherwise return without fetching.
                initialized = true;
                fetchDefaults();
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

    /**
     * Firebase Remote Configをフェッチします。
     * @param listener リスナー
     */
    public void fetch(final FetchListener listener) {
        if(! checkInitialized("fetchRemoteConfig")) return;

        // init disables developer mode, so this stays 3600 seconds, and a fetch within an hour of
        // the last one can be served from the library cache; developer mode would drop it to 0.
        long cacheExpiration = 3600L; //  キャッシュ時間は1時間
        if(remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0L; //  開発者モードではキャッシュを使わない
        }

        if(AppBuildConfig.debugEnabled)
            Log.d(TAG, "Fetch start.");
        // The success callback captures only a weak reference. If the config object has been
        // collected by then, activation is skipped but the listener is still notified.
        final WeakReference<FirebaseRemoteConfig> configRef = new WeakReference<>(remoteConfig);
        remoteConfig.fetch(cacheExpiration)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if(AppBuildConfig.debugEnabled)
                            Log.d(TAG, "Fetch success.");
                        // Once the config is successfully fetched it must be activated before newly fetched
                        // values are returned.
                        FirebaseRemoteConfig rc = configRef.get();
                        if(rc != null) {
                            // Makes the fetched values visible to getString and getBoolean; until
                            // this runs, they keep returning the previously active or default
                            // values.
                            rc.activateFetched();
                        }

                        // listener may be null, as it is when fetchDefaults calls fetch.
                        if(listener != null) {
                            listener.onFetched();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if(AppBuildConfig.debugEnabled)
                            Log.d(TAG, "Fetch failure.", e);
                    }
                });
    }

    /**
     * リスナーなしでfetchを実行します。
     */
    public void fetchDefaults() {
        // init calls this right after setup, so the first fetch runs without a listener.
        fetch(null);
    }

    /**
     * Remote Configより指定したキーの値を返します。
     * @param key キー
     * @return 値
     */
    public String getString(@NonNull final String key) {
        // Returns null before init; after init it returns the active value or the default set in
        // init.
        if(! checkInitialized("getString")) return null;

        return remoteConfig.getString(key);
    }

    /**
     * Remote Configより指定したキーの値を返します。
     * @param key キー
     * @return 値
     */
    public Boolean getBoolean(@NonNull final String key) {
        // Boxed so it can return null before init; unboxing that null throws NullPointerException,
        // so callers should check first.
        if(! checkInitialized("getBoolean")) return null;

        return remoteConfig.getBoolean(key);
    }

}
