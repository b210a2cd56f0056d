/*
 * Performs three one-off tasks on the IntentService worker thread. The first restores the premium
 * state and records the day it did so. The second refreshes one image entry from the online
 * source. The third resets the main calendar to its default and broadcasts a full refresh. Each
 * public start method sends an explicit intent with a private action string, and onHandleIntent
 * compares the action against those strings to choose the task. IntentService handles queued
 * intents one at a time, so the tasks never overlap.
 */
package com.quatefen.open.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore;

import java.util.TimeZone;

/**
 * 各種機能のためのサービス
 */
public class QuatefenService extends IntentService {

    /** ログタグ */
    private static final String tag = QuatefenService.class.getSimpleName();

    /** フィルタアクション名のプレフィックス */
    private static final String actionPrefix = QuatefenService.class.getSimpleName() + ".action.";

    /** パラメータ名のプレフィックス */
    private static final String extraPrefix = QuatefenService.class.getSimpleName() + ".extra.";

    /**
     * プレミアムパック復元を実行するためのフィルタアクション名
     */
    private static final String premiumRestoreAction = actionPrefix + "PREMIUM_RESTORE";

    /**
     * 画像キャッシュをクリアしサーバから画像を再取得するためのフィルタアクション名
     */
    private static final String clearImageCacheAction = actionPrefix + "CLEAR_IMAGE_CACHE";

    /**
     * メインカレンダーのリセットを実行するためのフィルタアクション名
     */
    private static final String resetMainCalendarAction = actionPrefix + "RESET_MAIN_CALENDAR";

    /**
     * プレミアムパック復元を実行する
     */
    public static void startPremiumRestore(Context context) {
        // Explicit intent to this service with the restore action and no extras.
        Intent intent = new Intent(context, QuatefenService.class);
        intent.setAction(premiumRestoreAction);
        context.startService(intent);
    }

    /**
     * 画像キャッシュをクリアしサーバから画像を再取得する
     */
    public static void startClearImageCache(Context context, Uri fileUrl) {
        Intent intent = new Intent(context, QuatefenService.class);
        intent.setAction(clearImageCacheAction);
        // The image URI travels as the intent data and is read back with getData in
        // onHandleIntent; a null URI makes the task do nothing.
        intent.setData(fileUrl);
        context.startService(intent);
    }

    /**
     * メインカレンダーのリセットを実行する
     */
    public static void startResetMainCalendar(Context context) {
        Intent intent = new Intent(context, QuatefenService.class);
        intent.setAction(resetMainCalendarAction);
        context.startService(intent);
    }

    /**
     * コンストラクタ
     */
    public QuatefenService() {
        // IntentService uses the simple class name as the name of its worker thread.
        super(QuatefenService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installs the app crash handler before any intent is handled.
        AppUtils.installCrashHandler(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are matched by calling equals on the constant, so a null action falls
            // through to the final branch without throwing.
            if (premiumRestoreAction.equals(action)) {
                // プレミアムパックの状態を復元
                restorePremiumState();
            } else if (clearImageCacheAction.equals(action)) {
                // 画像キャッシュをクリアしサーバから画像を再取得
                sendOnlineRequest(intent.getData());
            } else if (resetMainCalendarAction.equals(action)) {
                // メインカレンダーのリセット
                refreshMainCalendar();
            } else {
                // Unknown actions do nothing beyond a log line in debug builds.
                if (AppBuildConfig.debugEnabled) {
                    Log.d(tag, String.format("Unknown intent action (%s)", action));
                }
            }
        }
    }

    /**
     * プレミアムパックの状態を復元し、実行日を保存する。
     */
    private void restorePremiumState() {
        long now = System.currentTimeMillis();
        // getOffset returns the zone offset in milliseconds, including daylight saving, and it is
        // converted to seconds. For example, a +9 hour zone gives 32400000 ms, which is passed on
        // as 32400.
        int offset = TimeZone.getDefault().getOffset(now) / 1000;
        // Day number for the local date, the value stored when the restore succeeds.
        int today = CalendarTime.julianDayWithOffset(now, offset);
        // The restore runs only when ActivityUtils allows it; otherwise nothing is checked or
        // stored.
        if (ActivityUtils.canRestorePremium(QuatefenService.this)) {
            try {
                PremiumBilling.getInstance().checkAccountsPremium(QuatefenService.this);
            } catch (Exception e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(tag, "Failed to restore the premium state", e);
                }
                // Returning here skips saving the day, so a failed check leaves the stored restore
                // day unchanged.
                return;
            }
            // Stored under a fixed preference key only after checkAccountsPremium returns without
            // throwing.
            PrefsUtil.putInt(QuatefenService.this, "com.quatefen.open.premium_restore_day", today);
        }
    }

    /**
     * 指定URIの画像についてサーバへリクエストを発行する。
     * @param fileUrl 画像パスURI
     */
    private void sendOnlineRequest(Uri fileUrl) {
        // A missing URI ends the task without touching the bitmap cache.
        if (fileUrl == null) {
            return;
        }

        // キャッシュを再生成
        BitmapCache.getInstance().refresh(CacheStore.ImageSourceType.ONLINE,
                new CacheStore.CacheRequest(fileUrl));
    }

    /**
     * メインのカレンダーを再構築する
     */
    private void refreshMainCalendar() {
        // アプリケーションの状態をデフォルトへ
        QuatefenApplication.getInstance().applyCalendar((CalendarId) null);

        // 全画面リフレッシュ
        QuatefenApplication.getInstance().broadcast(
                new Intent("com.quatefen.open.action.FULL_REFRESH"));
    }
}
