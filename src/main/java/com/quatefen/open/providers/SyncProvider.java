package com.quatefen.open.providers;

import android.content.UriMatcher;
import android.net.Uri;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_provider.QuatefenContentProvider;

/**
 * 同期プロバイダ
 */
public class SyncProvider extends QuatefenContentProvider {

    protected static final String authority2 = AppBuildConfig.providerAuthority;

    /** Uriマッチャー */
    private static final UriMatcher uriMatcher2 = new UriMatcher(-1);

    /**
     * 同期プロバイダが初期化済みかどうか。
     */
    private static boolean initialized2;

    @Override
    protected String getAuthority() {
        return authority2;
    }

    @Override
    protected boolean isSchemaReady() {
        return initialized2;
    }

    @Override
    protected void onSetup() {
        if (!initialized2) {
            synchronized (this) {
                // initialized
                initialized2 = true;
            }
        }
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return uriMatcher2;
    }

    @Override
    protected void checkAccess(Uri uri, int pid) {
    }

    @Override
    protected void onAccessChecked(Uri uri, int pid, int uriType) {
    }

    @Override
    protected boolean isSyncing() {
        // 同期用プロバイダである。
        return true;
    }

}
