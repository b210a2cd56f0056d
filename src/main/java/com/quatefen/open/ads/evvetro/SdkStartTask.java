/*
 * Starts the SDK on the manager's worker thread. It resolves the weakly held manager and context,
 * returns if either is gone or the manager is already started, and marks the manager started only
 * when serviceStartWithAppId returns without throwing.
 */
package com.quatefen.open.ads.evvetro;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.evvetro.android.PPSDKManager;

class SdkStartTask implements Runnable {
    WeakReference<EvveTroManager> managerRef;
    WeakReference<Context> contextRef;

    SdkStartTask(EvveTroManager manager, Context context) {
        this.managerRef = new WeakReference<EvveTroManager>(manager);
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void run() {
        final EvveTroManager manager = managerRef.get();
        final Context context = contextRef.get();
        if (manager == null || context == null) {
            return;
        }
        if (TextUtils.isEmpty("YOUR_PROFILE_PASSPORT_APP_ID") || manager.isStarted()) {
            return;
        }
        try {
            PPSDKManager.serviceStartWithAppId(context, "YOUR_PROFILE_PASSPORT_APP_ID", manager);
            // If the call throws, started stays false, so a later init posts another attempt.
            manager.markStarted();
        } catch (Exception e) {
            if (EvveTroManager.debug) {
                Log.e(EvveTroManager.logTag, "Failed to start profile passport services.", e);
            }
        }
    }
}
