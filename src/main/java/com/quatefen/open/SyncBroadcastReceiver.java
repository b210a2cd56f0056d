/*
 * Listens for screen on/off and system dialog dismissal, starts a LockManager session for each,
 * and turns the app's sync and theme actions into change broadcasts. createIntentFilter lists the
 * six actions handled in onReceive, and the receiver should be registered through getInstance with
 * that filter. When a manual sync finishes or a theme changes for an active cloud calendar, the
 * bitmap cache is cleared before the rebuild intent is sent, so redraws do not reuse old bitmaps.
 */
package com.quatefen.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.quatefen.open.define.CalendarId;
import com.quatefen.open.lock.LockManager;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.image.BitmapCache;

/**
 * システムイベントを受信するレシーバ
 */
class SyncBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "r";

    private static SyncBroadcastReceiver instance = null;
    /**
     * Returns one shared receiver, created on first use. Creation happens under the class lock
     * with a second null check, so two threads racing here do not create two instances.
     */
    public static BroadcastReceiver getInstance() {
        if(instance!=null) {
            return instance;
        }

        synchronized (SyncBroadcastReceiver.class) {
            if(instance!=null) {
                return instance;
            }
            instance = new SyncBroadcastReceiver();
        }

        return instance;
    }

    public static IntentFilter createIntentFilter() {
        IntentFilter auto = new IntentFilter();
        auto.addAction(Intent.ACTION_SCREEN_OFF);
        auto.addAction(Intent.ACTION_SCREEN_ON);
        auto.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        auto.addAction("com.quatefen.open.action.NOTICE_START_SYNC");
        auto.addAction("com.quatefen.open.action.NOTICE_FINISH_SYNC");
        auto.addAction("com.quatefen.open.action.CALENDAR_THEME_CHANGE");
        return auto;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

		// ログ出力
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, "Broadcast received: " + action);
        }

        // All three system actions have the same effect: they start a new lock session.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // 画面オフ
            LockManager.getInstance().startSession();

        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // 画面オン
            LockManager.getInstance().startSession();

        } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // 通知パネル
            LockManager.getInstance().startSession();

        } else if ("com.quatefen.open.action.NOTICE_START_SYNC".equals(action)) {
            // 同期開始
            Bundle b = intent.getExtras();
			if(b!=null) {
			    if(b.containsKey("com.quatefen.open.extra.AUTO_SYNC")) {
				    b.getBoolean("com.quatefen.open.extra.AUTO_SYNC");
                }

            }

        } else if ("com.quatefen.open.action.NOTICE_FINISH_SYNC".equals(action)) {
            // 同期完了
			Bundle b = intent.getExtras();
			// When the AUTO_SYNC extra is missing, a plain EVENT_CHANGED is broadcast, the same as
			// for an auto sync.
			if(b!=null && b.containsKey("com.quatefen.open.extra.AUTO_SYNC")) {
                if(b.getBoolean("com.quatefen.open.extra.AUTO_SYNC")) {
                    // 自動同期は選択カレンダのみ通知
                    QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.EVENT_CHANGED"));

                } else {
                    // 手動同期は全カレンダのデータがDBに入っている想定するので、
                    // 選択カレンダのイベント情報は更新すべきかもしれないが、
                    // 非選択カレンダの更新もこのタイミングで取り込めるので、
                    // ログインやカレンダ選択など他の画面側で適宜更新を行なうものとし、
                    // ここでは非選択カレンダのイベント取込完了を通知することとする
                    CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
                    if(calendarId != null && calendarId.isCloudType()) {
                        BitmapCache.getInstance().clearAll();
                        QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD"));
                    } else {
                        QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.EVENT_CHANGED"));
                    }
                }

            } else {
                QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.EVENT_CHANGED"));
            }

        } else if("com.quatefen.open.action.CALENDAR_THEME_CHANGE".equals(action)) {
            // 即時テーマ変更指示からのインテントの場合
            Bundle b = intent.getExtras();
            // The theme is only handled when the intent carries ITEM_ID. The long value is boxed,
            // so the call from here never passes null.
            if(b!=null && b.containsKey("com.quatefen.open.extra.ITEM_ID")) {
                long itemId = b.getLong("com.quatefen.open.extra.ITEM_ID");
                // テーマ差し替えのhandle
                handleThemeChange(context, itemId);
            }
        }
    }

    /**
     * 即時テーマ変更
     * @param context コンテキスト
     * @param themeId テーマ番号(nullの場合は無条件に再描画する)
     */
    private void handleThemeChange(Context context, Long themeId) {
        GeneralSettings settings = GeneralSettings.getInstance();
        CalendarId calendarId = settings.getActiveCalendarId();

        if (calendarId != null && calendarId.isCloudType()) {
            if (themeId == null || themeId.equals(calendarId.calendarValue)) {
                // cache更新が必要
                BitmapCache.getInstance().clearAll();

                // テーマ再描画
                QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.THEME_REBUILD"));
            }
        }
    }
}
