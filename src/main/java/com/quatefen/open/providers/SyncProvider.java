/*
 * Configures the shared content provider as the syncing variant. It reports the configured
 * authority, its own URI matcher, and a static flag that onSetup sets and isSchemaReady reports.
 * Both access-check hooks are empty, so this class rejects no caller, and isSyncing always returns
 * true.
 */
package com.quatefen.open.providers;

import android.content.UriMatcher;
import android.net.Uri;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_provider.QuatefenContentProvider;

/**
 * 同期プロバイダ
 */
public class SyncProvider extends QuatefenContentProvider {

    protected static final String authority = AppBuildConfig.providerAuthority;

    /** Uriマッチャー */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * 同期プロバイダが初期化済みかどうか。
     */
    private static boolean initialized;

    @Override
    protected String getAuthority() {
        return authority;
    }

    @Override
    protected boolean isSchemaReady() {
        // The flag is static, so readiness is shared by every instance in the process.
        return initialized;
    }

    @Override
    protected void onSetup() {
        if (!initialized) {
            synchronized (this) {
                // initialized
                initialized = true;
            }
        }
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return uriMatcher;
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
