/*
 * A broadcast receiver that asks the EvveTroManager singleton to refresh user data on every
 * received intent, without reading the intent's action or extras.
 */
package com.quatefen.open.ads.evvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * User Profile更新通知イベントリスナ.
 *
 */
public class UserDataUpdateListener extends BroadcastReceiver {
    private static String logTag = EvveTroManager.logTag;
    private static boolean debugEnabled = EvveTroManager.debug;

    public UserDataUpdateListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent skips the refresh.
        if(intent == null || context == null) return;

        // User Profileの更新通知を受け取った時に更新処理を呼び出す
        EvveTroManager.getInstance().updateUserData();
    }
}
