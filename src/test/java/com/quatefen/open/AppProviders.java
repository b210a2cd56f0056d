/*
 * Registers the app's two content providers with Robolectric, skipping any authority that already
 * resolves. Tests can therefore call install repeatedly, or with a manifest that already declares
 * the providers, without setting up a provider twice.
 */
package com.quatefen.open;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;

import com.quatefen.open.providers.InternalProvider;
import com.quatefen.open.providers.MainProvider;
import com.quatefen.sdk_common.AppBuildConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Makes sure the app's own providers answer in a test, whether or not the test manifest
 * already registers them.
 */
public final class AppProviders {
    private AppProviders() {
    }

    public static void install() {
        ensure(MainProvider.class, AppBuildConfig.providerAuthorityQuatefen);
        ensure(InternalProvider.class, AppBuildConfig.providerAuthorityInternal);
    }

    public static void ensure(Class<? extends ContentProvider> provider, String authority) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A null client means no provider answers for the authority. A found client is released at
        // once because it is used only as a probe.
        ContentProviderClient client = resolver.acquireContentProviderClient(authority);
        if (client != null) {
            client.release();
            return;
        }
        Robolectric.setupContentProvider(provider, authority);
    }
}
