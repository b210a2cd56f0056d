/*
 * Wraps a push and location-tag SDK behind a lazily created singleton that runs its SDK calls on
 * one private background HandlerThread. init stores the application context and posts an
 * SdkStartTask. Once the task has marked the manager started and the SDK reports success,
 * updateNotificationSettings pushes the stored user consent into the notification, user-segment
 * and geofence settings. Each public SDK operation first passes ensureStarted, then posts work
 * that reads the manager and context through weak references. Static helpers at the end move page
 * arguments (a public web page URL or an event ID) between URIs, intents and screens.
 */
package com.quatefen.open.ads.evvetro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.LocaleHelper;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.PPiBeaconTag;

/**
 * プロファイルパスポート管理者
 */
public class EvveTroManager implements PPNotificationListener, PPSDKManagerListener {

    /**
     * ログタグ
     */
    public static String logTag = "b";

    /**
     * ビーコンのサポート有無
     */
    private static boolean beaconSupported = false;

    /**
     * ジオ・エリアがサポートされているか
     */
    private static boolean geoAreaSupported = true;

    /**
     * デバッグが可能かどうか
     */
    public static boolean debug = AppBuildConfig.debugEnabled;

    /**
     * コンテキスト
     */
    private Context context = null;

    /**
     * ハンドラ
     */
    private final Handler handler;

    /**
     * サービスが起動されたか
     */
    private boolean started = false;

    /**
     * 同意情報
     */
    private Boolean consent = null;

    /**
     * サポートされる言語
     */
    private static final String[] SUPPORTED_LANGUAGES  = {
            "ja",
            "en",
            "th",
            "ko",
            "zh"
    };

    /**
     * シングルトン・インスタンスの保持
     */
    private static class InstanceHolder {
        /**
         * Created on the first getInstance call, because the holder class is initialized only
         * then; the JVM runs class initialization once, so concurrent first calls still share one
         * instance without locking.
         */
        private static final EvveTroManager INSTANCE = new EvveTroManager();
    }

    /**
     * シングルトン・インスタンスの取得
     * @return インスタンス
     */
    public static EvveTroManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * コンストラクタ
     */
    private EvveTroManager() {
        // A HandlerThread runs posted tasks one at a time in posting order, so tasks from init,
        // updateUserData, updateNotificationSettings and the send methods never overlap; this
        // class never quits the thread.
        HandlerThread th = new HandlerThread("PPManager:handler");
        AppUtils.attachCrashHandler(th);
        th.start();
        // getLooper returns null for a thread that is not alive, so start must come before this
        // line.
        this.handler = new Handler(th.getLooper());
    }

    /**
     * サポートされる言語かどうかを判断する。<br>
     * なお{@link LocaleHelper#getLanguage(Context)}の例外を捕捉する場合は
     * 問題がある可能性がある言語なのでfalseとして扱う。
     * @param context コンテキスト
     * @return サポートされる言語の場合true
     */
    public static boolean isSupportedLanguage(Context context) {
        try {
            // Exact, case-sensitive match against the five codes: "en" passes, while "EN" or "pt"
            // gives false. A null language makes equals throw, and the catch turns that into false
            // too.
            String lang = LocaleHelper.getLanguage(context);
            for (String code : SUPPORTED_LANGUAGES) {
                if (lang.equals(code)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // 言語判定に失敗するような言語はサポートされないものとして扱う
        }
        return false;
    }

    /**
     * SDKを開始する。
     * The start task runs on the manager's thread; calling init again only posts another
     * start, which does nothing once the SDK has started.
     * @param context コンテキスト
     */
    public void init(Context context) {
        // Only the first context is kept, reduced to its application context so no activity is
        // retained; later calls ignore their argument but still post a start task.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        handler.post(new SdkStartTask(this, this.context));
    }

    /**
     * 開始済みを登録する。
     */
    final void markStarted() {
        // Set by SdkStartTask on the worker thread once serviceStartWithAppId returns without
        // throwing; nothing in this class resets it to false.
        this.started = true;
    }

    /**
     * サービスが開始されたかどうかを判断する。
     * @return サービスがスタートした場合true<br>起動前はfalse
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * サービス開始済みを保証する。
     * @param methodName サービス開始前に呼び出すメソッド名
     * @return サービスが開始している場合true<br>サービスがスタートしていない場合はfalse
     */
    private boolean ensureStarted(String methodName) {
        // Before start has completed, the request is dropped rather than queued; the name is used
        // only in the debug log.
        if (!started) {
            if (debug) {
                Log.e(logTag, String.format(Locale.US,
                        "Before calling %s, please calling the init.", methodName));
            }
            return false;
        }
        return true;
    }

    /**
     * 同意情報を取得する。
     * @return 同意情報<br>
     *             値を設定していない場合はnull、
     *             明示的に同意していない場合はfalse、同意時はtrue
     */
    private Boolean getConsent() {
        // Last consent value applied to the SDK by updateNotificationSettings; null until a first
        // change has been applied in this process.
        return consent;
    }

    /**
     * 同意情報を設定する。
     * @param consent 同意情報
     */
    private void setConsent(boolean consent) {
        this.consent = consent;
    }

    /**
     * サービス起動に成功した場合に呼び出されるメソッド
     */
    @Override
    public void onSuccessServiceStart() {
        if (debug) {
            Log.i(logTag, "Succeed to start PPSDK.");
        }
        // A successful start is what triggers applying the stored consent; a failed start only
        // logs, so no settings are applied then.
        updateNotificationSettings();
    }

    /**
     * サービス起動に失敗した場合に呼び出されるメソッド
     * @param errorCode エラーコード
     */
    @Override
    public void onFailureServiceStart(int errorCode) {
        if (debug) {
            Log.i(logTag, "Failed to start PPSDK. (" + errorCode + ")");
        }
    }

    /**
     * 通知に失敗した場合に呼び出されるメソッド
     * @param errorCode エラーコード
     */
    @Override
    public void onFailureNotice(int errorCode) {
        if (debug) {
            Log.i(logTag, "Failed to notice PPSDK. (" + errorCode + ")");
        }
    }

    /**
     * プッシュ通知を設定する。<br>
     * 同意が得られている場合はプッシュ通知を許可し、それ以外の場合は抑制する。
     */
    public void updateNotificationSettings() {
        if (!ensureStarted("updateCondition"))
            return;
        if (!isSupportedLanguage(context))
            return;
        // Posted before the consent task below, and the worker runs tasks in order, so user
        // segments are sent before notifications are switched on.
        updateUserData();
        final WeakReference<EvveTroManager> managerRef = new WeakReference<>(this);
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final EvveTroManager manager = managerRef.get();
                final Context context = contextRef.get();
                if (manager == null || context == null) {
                    return;
                }
                // Stored consent, false when it was never set.
                boolean consent = GeneralSettings.getInstance().getBoolean("consent_of_user", false);
                Boolean state = manager.getConsent();
                // Nothing has been applied yet and there is no consent, so there is nothing to
                // switch off and the SDK settings are left untouched.
                if (state == null && !consent) {
                    return;
                }
                // Applies only on a change: with state null and consent true, notifications and
                // geofence monitoring are enabled and true is recorded; a later false differs from
                // the stored true and turns both off; the same value again does nothing.
                if (state == null || !state.equals(consent)) {
                    PPSettingsManager.setIsActiveNotification(context, consent);
                    PPSettingsManager.setNotificationSmallIcon(context, R.drawable.ic_launcher);
                    if (debug) {
                        Log.d(logTag, "Configured notifications.");
                    }
                    // Runs on the worker and posts one more task, so the geofence change follows
                    // this task; if geo areas are unavailable it is skipped with a warning, while
                    // the consent is still recorded on the next line.
                    manager.setGeoAreaMonitoring(consent);
                    manager.setConsent(consent);
                }
            }
        });
    }

    /**
     * 共有用ユーザデータを登録する。<br>
     * パラメータはユーザ情報のセグメントに従って送信する。
     * @see UserSegment
     */
    public void updateUserData() {
        if (!ensureStarted("updateUserData"))
            return;
        if (!isSupportedLanguage(context))
            return;
        final WeakReference<EvveTroManager> managerRef = new WeakReference<>(this);
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final EvveTroManager manager = managerRef.get();
                final Context context = contextRef.get();
                if (manager == null || context == null) {
                    return;
                }
                boolean consent = GeneralSettings.getInstance().getBoolean("consent_of_user", false);
                // Without stored consent, no user data at all is sent.
                if (!consent) {
                    return;
                }

                // One key per segment, in enum declaration order. Only the SDK call is inside the
                // try, so a failing setUserDataWithKey is logged and the remaining segments are
                // still sent.
                for (UserSegment segment : UserSegment.values()) {
                    String key = segment.key();
                    String value = segment.value(context);
                    try {
                        PPSettingsManager.setUserDataWithKey(context, key, value);
                        if (debug) {
                            Log.d(logTag, String.format(Locale.US,
                                    "Set user segment %s(%s)=%s", segment.name(), key, value));
                        }
                    } catch (Exception e) {
                        if (debug) {
                            Log.d(logTag, String.format(Locale.US,
                                    "Failed to set user segment %s(%s)=%s",
                                    segment.name(), key, value), e);
                        }
                    }
                }
                // After the segments, both the app value and the custom ID are set to the
                // logged-in user's ID.
                PPSettingsManager.setAppValue(context, QuatefenApplication.getInstance().getLoginState().getUserId());
                PPSettingsManager.setCustomId(context, QuatefenApplication.getInstance().getLoginState().getUserId());
            }
        });
    }

    /**
     * ビーコンが使用可能であるかどうかを取得する。<br>
     *     例) 在り得ない（サービス開始失敗時など）ケースではfalse
     * @return 使用可能な場合true、それ以外はfalse
     */
    private boolean isBeaconAvailable() {
        // True only when started, the static beaconSupported flag is set, and the device runs API
        // level 21 (Lollipop) or later.
        return ensureStarted("isBeaconAvailable") && beaconSupported
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * ジオ・エリアが使用可能であるかどうかを取得する。<br>
     *     例) 在り得ない（対向技術が何らかの原因で使えない場合など）場合はfalse
     * @return 使用可能な場合true、それ以外はfalse
     */
    private boolean isGeoAreaAvailable() {
        // The first version check reads a constant from the linked client library, so it depends
        // on the build and not on the device. Only the second check queries the installed Google
        // Play services, through the context stored by init.
        if (!ensureStarted("isGeoAreaAvailable") || !geoAreaSupported)
            return false;
        // Google Play開発者サービスのバージョンが古い場合は使用不可
        if (com.google.android.gms.common.GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE < 7000000) {
            return false;
        }
        // Google Playのサービスが使用可能かどうかで判定を行う
        if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * ジオ・エリアの監視有効状態を設定する。
     * @param enabled monitoringを有効にする場合true、それ以外はfalse
     */
    private void setGeoAreaMonitoring(final boolean enabled) {
        // Availability is checked on the calling thread, which is the worker when called from
        // updateNotificationSettings; the start or stop itself is posted as a separate task, and
        // SDK exceptions there are only logged.
        if (!ensureStarted("startGeoAreaMonitoring"))
            return;
        if (!isGeoAreaAvailable()) {
            if (debug) {
                Log.w(logTag, "Unavailable geo areas.");
            }
            return;
        }
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                if (context == null) {
                    return;
                }
                try {
                    if (enabled) {
                        PPSDKManager.startGeofenceMonitoring(context);
                        if (debug) {
                            Log.d(logTag, "Start geo area monitoring.");
                        }
                    } else {
                        PPSDKManager.stopGeofenceMonitoring(context);
                        if (debug) {
                            Log.d(logTag, "Stop geo area monitoring.");
                        }
                    }
                } catch (Exception e) {
                    if (debug) {
                        Log.e(logTag, "Failed to change geo area monitoring.", e);
                    }
                }
            }
        });
    }

    /**
     * ビーコンタグ通知を送信する。
     * @param tag ビーコンタグ情報
     */
    public void sendBeaconTag(final PPiBeaconTag tag) {
        // Both guards drop the tag with nothing but a debug log. The send happens later on the
        // worker and passes this manager as the SDK listener.
        if (!ensureStarted("sendTagNotification"))
            return;
        if (!isBeaconAvailable()) {
            if (debug) {
                Log.w(logTag, "Unavailable beacons.");
            }
            return;
        }
        final WeakReference<EvveTroManager> managerRef = new WeakReference<>(this);
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final EvveTroManager manager = managerRef.get();
                final Context context = contextRef.get();
                if (manager == null || context == null) {
                    return;
                }
                if (debug) {
                    Log.d(logTag, String.format(Locale.US,
                            "Beacon tag detected - id=%s, kind=%s, name=%s",
                            tag.getTagId(), tag.getTagKind(), tag.getTagName()));
                }
                try {
                    PPSDKManager.sendTagNotification(context, tag, manager);
                } catch (Exception e) {
                    if (debug) {
                        Log.e(logTag, "Failed to send beacon push notification.", e);
                    }
                }
            }
        });
    }

    /**
     * ジオ・エリアタグ通知を送信する。
     * @param tag ジオ・エリアタグ情報
     */
    public void sendGeoAreaTag(final PPGeoAreaTag tag) {
        // Same flow as sendBeaconTag, but gated on isGeoAreaAvailable, which also needs Google
        // Play services.
        if (!ensureStarted("sendTagNotification"))
            return;
        if (!isGeoAreaAvailable()) {
            if (debug) {
                Log.w(logTag, "Unavailable geo areas.");
            }
            return;
        }

        final WeakReference<EvveTroManager> managerRef = new WeakReference<>(this);
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final EvveTroManager manager = managerRef.get();
                final Context context = contextRef.get();
                if (manager == null || context == null) {
                    return;
                }
                if (debug) {
                    Log.d(logTag, String.format(Locale.US,
                            "sending TagNotification... id=%s,name=%s",
                            tag.getGeoAreaTagID(), tag.getGeoAreaTagName()));
                }
                try {
                    PPSDKManager.sendTagNotification(context, tag, manager);
                } catch (Exception e) {
                    if (debug) {
                        Log.e(logTag, "Failed to send geo area push notification.", e);
                    }
                }
            }
        });
    }

    @Override
    public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
        // 特に処理しない
    }

    /**
     * スキーマが公開ウェブページかどうかを検証する。
     * @param uri 検証対象のUri
     * @return スキーマが公開ウェブページの場合true、それ以外はfalse
     */
    public static boolean isPublicWebPageUri(android.net.Uri uri) {
        // Null or empty gives false. The prefix match is case-sensitive and ignores the query, so
        // any string that starts with the publicWebPage prefix qualifies.
        String uriString = (uri == null ? null : uri.toString());
        return !TextUtils.isEmpty(uriString)
                && uriString.startsWith("com.example.portalapp://publicWebPage");
    }

    /**
     * データを格納する。
     */
    public static class PageArgs {
        /**
         * URL
         */
        public String url;

        /**
         * イベントID
         */
        public String calendarId;
    }

    /**
     * 画面向け引数を解析する。
     * @param uri Uri
     * @return 引数、uriがnullの場合はnull
     */
    public static PageArgs parsePageArgs(Uri uri) {
        // Only the publicWebPage prefix is recognised: url is filled from the url query parameter
        // and calendarId stays null, so a URI ending in publicWebPage?url=a gives url "a". Any
        // other URI gives null.
        if (uri == null) {
            return null;
        }
        String uriString = uri.toString();
        if (uriString.startsWith("com.example.portalapp://publicWebPage")) {
            PageArgs args = new PageArgs();
            args.url = uri.getQueryParameter("url");
            return args;
        }
        return null;
    }

    /**
     * 画面向けデータをIntentから解析する。
     * @param intent Intent
     * @return 引数；intentがnullの場合はnull
     */
    public static PageArgs readPageArgs(final Intent intent) {
        // A null intent, or one without extras, gives null. Otherwise a PageArgs is always
        // returned, with fields left null for missing keys.
        Bundle extras = (intent == null ? null : intent.getExtras());
        if (extras == null) {
            return null;
        }
        // Keys are the fully qualified class name plus "/url" or "/calendarId", matching
        // writePageArgs, so the two must change together.
        String prefix = EvveTroManager.class.getName() + "/";
        PageArgs args = new PageArgs();
        args.url = extras.getString(prefix + "url");
        args.calendarId = extras.getString(prefix + "calendarId");
        return args;
    }

    /**
     * 画面向けデータをIntentに格納する。
     * @param intent 復元先のIntent
     * @param args データ
     */
    public static void writePageArgs(final Intent intent, final PageArgs args) {
        // Both fields are written even when null; intent and args must be non-null, as neither is
        // checked.
        String prefix = EvveTroManager.class.getName() + "/";
        intent.putExtra(prefix + "url", args.url);
        intent.putExtra(prefix + "calendarId", args.calendarId);
    }
}
