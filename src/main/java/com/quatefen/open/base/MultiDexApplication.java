/*
 * Installs MultiDex when the base context is attached. Each NoClassDefFoundError is followed by a
 * 50 ms pause and a new try, up to 100 tries, stopping at the first success. If every try fails,
 * startup continues, and warnings are logged only in debug builds.
 */
package com.quatefen.open.base;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.LibApplication;

public class MultiDexApplication extends LibApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (int retry = 0; retry < 100; retry++) {
            try {
                MultiDex.install(base);
                break;
            } catch (NoClassDefFoundError e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.w(getClass().getSimpleName(), "Failed to install MultiDex.", e);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ee) {
                    // ignore
                }
            }
        }
    }
}
