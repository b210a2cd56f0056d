/*
 * Starts every process of the app and holds state that the whole process shares. onCreate sets up
 * settings, analytics, the Salesforce and Marketing Cloud SDKs and the theme manager. It then
 * branches by process: the main process runs five setup tasks together and applies the active
 * calendar on a background task, the widget process does the same setup inline, and any other
 * process only sets up time zones. The apply methods pick one theme source for the active
 * calendar, always reset the theme, colour set and font first, and then add colours and fonts on
 * top. The inner LoginState fetches the signed-in user's profile over HTTP, refreshes the token on
 * a 401 and reports a login event at most once per calendar day.
 */
package com.quatefen.open;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.analytics.GoogleAnalyticsHelper;
import com.quatefen.open.ads.evvetro.EvveTroManager;
import com.quatefen.open.appwidget.QuatefenWidgetService;
import com.quatefen.open.base.BaseDcpApplication;
import com.quatefen.open.billing.ContentBilling;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.billing.ProductManager;
import com.quatefen.open.billing.ProvisionalProductDto;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.calendarset.ProvisionalProductStore;
import com.quatefen.open.calendarset.PurchaseProductHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.DisplayCountLimit;
import com.quatefen.open.define.ToolbarPosition;
import com.quatefen.open.eventlist.EventViewRouter;
import com.quatefen.open.eventlist.KindEventViewRouter;
import com.quatefen.open.eventlist.TypedEventViewRouter;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.firebase.FirebaseConfigHelper;
import com.quatefen.open.google.firebase.FirebaseStorageHelper;
import com.quatefen.open.lock.LockManager;
import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.open.pasona.login.PasonaLoginActivity;
import com.quatefen.open.pasona.model.PasonaArrayType;
import com.quatefen.open.pasona.model.PasonaCommunity;
import com.quatefen.open.pasona.model.PasonaNews;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.QuatefenHeavyService;
import com.quatefen.open.service.data.image.Size;
import com.quatefen.open.theme.ThemeProviderFactory;
import com.quatefen.open.theme.ThemeSource;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.CalendarAccessor;
import com.quatefen.open.util.LegacyIconRegistry;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.PresetIconRegistry;
import com.quatefen.open.util.PresetPackageFiles;
import com.quatefen.open.util.PresetThemeRegistry;
import com.quatefen.open.util.ProductPackageFiles;
import com.quatefen.open.util.UrlResourceCache;
import com.quatefen.open.view.sidemenu.SideListView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.PreferenceBatch;
import com.quatefen.sdk_common.ProviderPreferences;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.account.AccountAuthority;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.files.FileDownloader;
import com.quatefen.sdk_common.model.BackgroundType;
import com.quatefen.sdk_common.model.CoverType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.theme.ColorSetManager;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource2;
import com.quatefen.sdk_ui.util.BitmapCache;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.pasonatquila.pasonamypage.R;
import com.salesforce.androidsdk.analytics.security.Encryptor;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.auth.HttpAccess;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MCLogListener;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.registration.Registration;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリケーションクラス
 */
public class QuatefenApplication extends BaseDcpApplication implements MarketingCloudSdk.InitializationListener, RegistrationManager.RegistrationEventListener {

    /** Debug */
    private static final String TAG = "QuatefenApplication";
    /** Instance */
    private static QuatefenApplication instance;

    /**
     * Account authority created in onCreate. The cached answers of isFeatureStoreReady,
     * isCarrierSupported and getAccountId are all filled from it, so those methods must not be
     * called before onCreate has assigned it.
     */
    private AccountAuthority featureStore = null;
    /**
     * Per-carrier results of featureStore.isSupported. Entries are added under the class lock,
     * false answers are cached too, and clearCaches is the only thing that empties the map.
     */
    private final Map<Carrier, Boolean> featureCache = new HashMap<>();
    /**
     * Cached result of featureStore.isReady(). Null means it has not been asked yet.
     */
    private Boolean cachedFeatureFlag = null;
    /**
     * First scope returned by featureStore. Null or empty means not resolved, so an empty first
     * scope is looked up again on every getAccountId call.
     */
    private String cachedAccountId = null;
    /**
     * Built lazily by getLoginState and dropped by clearLoginState. The next getLoginState after a
     * clear starts with a fresh instance whose fields are empty.
     */
    private LoginState loginState = null;
    /**
     * Set and cleared only by imageServiceConnection. While it is null, ServiceImageLoader falls
     * back to the default local cache for sizes and decoding.
     */
    private IImageService imageService = null;
    /**
     * Passed to bindService in the main-process branch of onCreate and to unbindService in
     * onTerminate.
     */
    private ServiceConnection imageServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the IImageService interface that ServiceImageLoader calls.
            imageService = IImageService.ImageServiceStub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After disconnection every image call goes to the superclass until onServiceConnected
            // sets the field again.
            imageService = null;
        }
    };
    /**
     * Null until a widget calls markWidgetActive or markWidgetInactive. isWidgetActive treats null
     * as false.
     */
    private Boolean widgetActive = null;

    /**
     * Returns the current LoginState, creating one on first use and again after clearLoginState.
     */
    public LoginState getLoginState() {
        if(loginState == null) {
            loginState = new LoginState();
        }
        return loginState;
    }

    /**
     * Forgets the current LoginState so the next getLoginState builds a new one. Code that still
     * holds the old object keeps using it.
     */
    public void clearLoginState(){
        if(loginState != null){
            loginState = null;
        }
    }

    /**
     * Image cache that asks the bound image service first for sizes and scaled bitmaps. It falls
     * back to the default cache when the service is unbound or a remote call throws
     * RemoteException.
     */
    private class ServiceImageLoader extends ImageLoader.DefaultImageCache {

        private final String tag = ServiceImageLoader.class.getSimpleName();

        @Override
        public Dimension getImageSize(String key) {
            // The field is copied once so the null check and the call use the same reference. The
            // connection callback can clear the field at any moment.
            IImageService service = imageService;
            if(service != null) {
                try {
                    Size size = service.getImageSize(key);
                    // A null Size from the service gives a null result here rather than a fallback
                    // to the local cache.
                    return size == null ? null : size.getSize();
                } catch (RemoteException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.d(tag, "Failed to get image size.", e);
                    }
                }
            }
            // Reached when the service is unbound or the remote call failed.
            return super.getImageSize(key);
        }

        @Override
        public boolean isCached(String key) {
            // Cache hits are always checked against the local default cache, never the service.
            return super.isCached(key);
        }

        @Override
        public Bitmap decodeSampled(String key, int maxWidth, int maxHeight, Bitmap.Config config) throws IOException {
            IImageService service = imageService;
            if(service != null) {
                try {
                    // The config travels as its enum ordinal, so the service must decode it with
                    // the same Bitmap.Config ordering. The bitmap field of the returned holder is
                    // the result.
                    return service.processImage(key, maxWidth, maxHeight, config.ordinal()).bitmap;
                } catch (RemoteException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.d(tag, "Failed to reduction image.", e);
                    }
                }
            }
            // Local decoding is used when the service is unbound or the remote call failed.
            return super.decodeSampled(key, maxWidth, maxHeight, config);
        }
    }

    /**
     * Builds an explicit intent for the image service. It queries services that answer the action
     * named after IImageService and lets AppUtils.selectResolveInfo pick one. The intent is then
     * aimed at that class inside this app's package, and the method returns null when nothing
     * resolves.
     */
    private Intent createImageServiceIntent() {
        // The interface's fully qualified class name serves as the intent action.
        final Intent intent = new Intent(IImageService.class.getName());
        ResolveInfo result = AppUtils.selectResolveInfo(this, getPackageManager().queryIntentServices(intent, 0));
        if(result == null) {
            return null;
        }

        String className = result.serviceInfo.name;
        // Setting a component makes the intent explicit, which current Android releases require
        // for bindService.
        intent.setComponent(new ComponentName(this, className));

        return intent;

    }

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static QuatefenApplication getInstance() {
        // Returns the object set in the constructor. The result is null only before the
        // application object exists.
        return instance;
    }

    /**
     * コンストラクタ
     */
    public QuatefenApplication() {
        super();
        // Restarts the TimingLog clock, so the "start" to "end" markers in onCreate measure from
        // construction.
        TimingLog.resetStart();
        // Published in the constructor so getInstance already works for code that runs before
        // onCreate.
        instance = this;
        // A synchronized map, because getSharedPreferences reads it outside its lock and can be
        // reached from any thread.
        sharedPrefsCache = Collections.synchronizedMap(new HashMap<String, ProviderPreferences.ProviderAccessor>());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Loads the build flags before anything else, since AppBuildConfig values such as
        // debugEnabled and the app keys are read throughout startup.
        com.quatefen.sdk_common.AppBuildConfig.init(com.quatefen.open.BuildConfig.class);
        super.attachBaseContext(base);
    }

    private void initDefaultSettings() {
        // Writes the first-run display defaults once. The done flag is written last, so if the
        // process dies partway the defaults are written again on the next start.
        if (!GeneralSettings.getInstance().getBoolean("finish_default_settings", false)) {
            GeneralSettings.getInstance().putInt("display_setting_toolbar_position", ToolbarPosition.BOTTOM.value());
            GeneralSettings.getInstance().putInt("display_setting_todo_count", DisplayCountLimit.LITTLE.value());
            GeneralSettings.getInstance().putInt("display_setting_important_count", DisplayCountLimit.LITTLE.value());

            GeneralSettings.getInstance().putBoolean("finish_default_settings", true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Supplies the keys the Salesforce SDK asks for by hashing the requested name joined with
        // fixed suffixes as data and salt.
        class SalesforceKeyProvider implements SalesforceSDKManager.KeyInterface {
            @Override
            public String getKey(String name) {
                return Encryptor.hash(name + "SALESFORCE_KEY_PLACEHOLDER", name + "SALESFORCE_SALT_PLACEHOLDER");
            }
        }

        // Must come before getLoginState().fetchUserInfo() below, which reads
        // SalesforceSDKManager.getInstance().
        SalesforceSDKManager.initNative(getApplicationContext(), new SalesforceKeyProvider(), PasonaLoginActivity.class);

        // TimingLog markers from here to "end" record elapsed time at each startup stage.
        TimingLog.logMessage("start");

        // Installed early so that failures in the rest of startup are caught.
        ActivityUtils.installCrashHandler(this);

        // AccountAuthorityを設定
        featureStore = new LocalAccountAuthority(this);
        // JodaTimeの設定
        net.danlew.android.joda.JodaTimeAndroid.init(this);
        // 設定の初期化
        GeneralSettings.getInstance().init(this);
        // Reads and writes GeneralSettings, so it has to follow GeneralSettings.init just above.
        initDefaultSettings();
        // ロック設定の初期化
        LockManager.getInstance().init(this);

        TimingLog.logMessage("app init 0");

        GoogleAnalyticsHelper.getInstance().init(this);
        FirebaseAnalyticsManager.getInstance().init(this);

        // Firebase, remote config and storage helpers, and Flurry in the check below, are set up
        // only in the main process. Widget and other processes skip them.
        if (ActivityUtils.isMainProcess(this)) {
            // Normally done by FirebaseInitProvider; a no-op once it has run.
            com.google.firebase.FirebaseApp.initializeApp(this);
            FirebaseConfigHelper.getInstance().init(this);
            FirebaseStorageHelper.getInstance().init(this);
        }

        if (ActivityUtils.isMainProcess(this)) {
            // Flurry初期化
            FlurryManager.getInstance().init(this);
        }

        // Geo-area ads SDK
        EvveTroManager.getInstance().init(this);

        // 設定系のマネージャ初期化
        ThemePreferences.getInstance().init(this);
        // Follows ThemePreferences.init because applyCalendar and the theme tasks later use both
        // managers together.
        ThemeManager.getInstance().init(this, false);

        // Runs in every process. It only enqueues the profile request, and the response is handled
        // later on an OkHttp thread.
        getLoginState().fetchUserInfo();

        // The channel is created before the SDK can post anything. The channel-id provider below
        // answers "marketingcloud" for every message.
        NotificationChannels.createMarketingChannel(this);

        // Debug builds use Log.VERBOSE and other builds Log.ERROR; onRegistrationReceived checks
        // the same scale.
        MarketingCloudSdk.setLogLevel(
                AppBuildConfig.debugEnabled ? Log.VERBOSE : Log.ERROR);
        // Sends the SDK's own log lines, at the level set just above, to Android's Log.
        MarketingCloudSdk.setLogListener(new MCLogListener.AndroidLogListener());

        // Application id, access token and sender id all come from build-time values loaded in
        // attachBaseContext.
        MarketingCloudConfig config = MarketingCloudConfig.builder()
                .setApplicationId(AppBuildConfig.pasonaAppId)
                .setAccessToken(AppBuildConfig.pasonaAccessToken)
                .setSenderId(AppBuildConfig.pasonaGcmSenderId)
                .setNotificationCustomizationOptions(NotificationCustomizationOptions.create(R.drawable.ic_notification, new NotificationManager.NotificationLaunchIntentProvider() {
                    @Override
                    public PendingIntent getNotificationPendingIntent(Context context, NotificationMessage notificationMessage) {
                        Intent notifIntent = new Intent(context, MainActivity.class);
                        // Request code 0 with the same target intent gives every notification the
                        // same PendingIntent, which FLAG_UPDATE_CURRENT refreshes each time.
                        // Tapping any notification opens MainActivity.
                        return PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                }, new NotificationManager.NotificationChannelIdProvider() {
            @Override
            public String getNotificationChannelId(Context context, NotificationMessage notificationMessage) {
                // Every push message goes to the same fixed channel regardless of its content.
                return "marketingcloud";
            }
        }))
                .build(this);

        // Passing this as the listener makes the SDK call complete() once initialisation finishes
        // or fails.
        MarketingCloudSdk.init(this, config, this);
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk marketingCloudSdk) {
                // Registers for registration events only after the SDK is ready. From then on,
                // onRegistrationReceived is called when the push registration changes.
                marketingCloudSdk.getRegistrationManager().registerForRegistrationEvents(QuatefenApplication.this);
            }
        });

        if (ActivityUtils.isMainProcess(this)) {
            final QuatefenApplication app = this;
            // Read once on the main thread and captured by initThemes, so later changes to the
            // consent setting do not affect this startup.
            final boolean consentNotGiven = !GeneralSettings.getInstance().getBoolean("consent_of_user", false);
            // One service-backed cache instance shared by the image-loader task.
            final ServiceImageLoader imageLoader = QuatefenApplication.this.new ServiceImageLoader();
            // Bitmapのキャッシュを管理
            final Runnable initImageLoaders = new Runnable() {
                @Override
                public void run() {
                    TimingLog.logMessage("app init 1");
                    // Configures the image loader with a URL cache, an HTTP transport, a
                    // downloader and the service-backed cache. The bitmap cache and file
                    // downloader then get their own URL cache and transport of the same kind.
                    ImageLoader.getInstance().init(app, new UrlResourceCache().setContext(app));
                    ImageLoader.getInstance().setSourceProvider(new AccountHttpTransport(app, AndroidHttp.newCompatibleTransport(), new ObjectMapper()));
                    ImageLoader.getInstance().setDownloader(new DefaultSourceProvider());
                    ImageLoader.getInstance().setCacheImpl(imageLoader);
                    TimingLog.logMessage("app init 1.5");
                    BitmapCache.getInstance().init(app);
                    TimingLog.logMessage("app init 2");
                    FileDownloader.getInstance().init(app, new UrlResourceCache().setContext(app));
                    // The file downloader receives its own AccountHttpTransport, HTTP transport
                    // and ObjectMapper rather than sharing the image loader's.
                    FileDownloader.getInstance().setConfig(new AccountHttpTransport(app, AndroidHttp.newCompatibleTransport(), new ObjectMapper()));
                }
            };
            // タイムゾーンの初期化
            final Runnable initTimeZones = new Runnable() {
                @Override
                public void run() {
                    TimingLog.logMessage("app init 3");
                    // Time-zone data is set up in every process. This branch does it as one of the
                    // parallel tasks.
                    TimeZoneManager.getInstance().init(app);
                }
            };

            final Runnable initThemes = new Runnable() {
                @Override
                public void run() {
                    TimingLog.logMessage("app init 4");
                    // Heavy theme resources are loaded before preset themes are registered, in
                    // this task's fixed order.
                    ThemeManager.getInstance().loadHeavyResources(app);

                    TimingLog.logMessage("app init 4.5");
                    PresetThemeRegistry.getInstance().initialize(app);

                    TimingLog.logMessage("app init 5");
                    // カラーセットを設定
                    if (consentNotGiven) {
                        final ColorSetSource colorSetSource = ThemePreferences.getInstance().getActiveColorSet();
                        if (colorSetSource != null) {
                            ThemePreferences.getInstance().setActiveColorSet(colorSetSource, true);
                        }
                        final FontSpec textFont = ThemePreferences.getInstance().getActiveTextFont();
                        if (textFont != null) {
                            ThemePreferences.getInstance().setActiveTextFont(textFont, true);
                        }
                    }
                }
            };
            final Runnable initIcons = new Runnable() {
                @Override
                public void run() {
                    TimingLog.logMessage("app init 6");
                    // アイコンプロバイダを登録
                    PresetIconRegistry.getInstance().initialize(app);
                    // Both icon registries are initialised before they are combined into the
                    // composite provider handed to EventAppearanceCache.
                    LegacyIconRegistry.getInstance().initialize(app);

                    TimingLog.logMessage("app init 7");
                    EventAppearanceCache.setIconProvider(new EventAppearanceCache.CompositeIconProvider(new EventAppearanceCache.IconProvider[] {
                            PresetIconRegistry.getInstance(),
                            LegacyIconRegistry.getInstance()
                    }));
                    TimingLog.logMessage("app init 8");
                    // Content and premium billing are both passed to the product manager once per
                    // main-process start.
                    ProductManager.getInstance().toggleHandler(ContentBilling.getInstance());
                    ProductManager.getInstance().toggleHandler(PremiumBilling.getInstance());
                }
            };

            final Runnable initEventManagers = new Runnable() {
                @Override
                public void run() {
                    TimingLog.logMessage("app init 9");
                    // Event plugins
                    for (final EventManager manager : EventManager.getAll()) {
                        manager.registerPlugin(CalendarSource.EVENTS.value(), new KindEventViewRouter());
                        manager.registerPlugin(CalendarSource.WORK_TIME.value(), new KindEventViewRouter());
                        manager.registerPlugin(CalendarSource.PEC.value(), new KindEventViewRouter());
                        CalendarSourceComposite source = new CalendarSourceComposite(app,
                                new GoogleCalendarEventLoader(app),
                                new EventLoader(app)
                        );
                        manager.createBuilder().setSource(source).setCache(false).build();
                        manager.setEventsEnabled(true);
                    }
                    // Only the time-view scope also routes Quatefen events and weather through
                    // typed routers. The data-list scope gets a plain EventViewRouter for Quatefen
                    // events.
                    EventManager.getInstance(EventManager.ManagerScope.TIMEVIEW)
                            .registerPlugin(CalendarSource.QUATEFEN_EVENTS.value(), new TypedEventViewRouter());
                    EventManager.getInstance(EventManager.ManagerScope.TIMEVIEW)
                            .registerPlugin(CalendarSource.QUATEFEN_WEATHER.value(), new TypedEventViewRouter());
                    EventManager.getInstance(EventManager.ManagerScope.DATALIST)
                            .registerPlugin(CalendarSource.QUATEFEN_EVENTS.value(), new EventViewRouter());
                }
            };
            // The five setup tasks are handed to AppUtils.runParallel together. Each one sets up a
            // separate subsystem: images, time zones, themes, icons and billing, or event
            // managers.
            AppUtils.runParallel(TAG, TAG + "#onCreate:standard", new Runnable[] {
                    initImageLoaders,
                    initTimeZones,
                    initThemes,
                    initIcons,
                    initEventManagers
            });

            new ParallelAsyncTask<Void, Void, Void>() {
                @Override
                protected Void compute(Void... params) {
                    TimingLog.logMessage("app init D1");
                    // カレンダーの内容を設定
                    final CalendarId source = GeneralSettings.getInstance().getActiveCalendarId();
                    // The active id is passed in and applyCalendar reads the same setting as its
                    // previous value. The two match, so the switch and visibility steps are
                    // skipped and only the theme chain is applied again.
                    applyCalendar(source);

                    // Tells receivers in the app's package to fully refresh once the calendar
                    // theme has been applied.
                    QuatefenApplication.instance.broadcastToPasona(new Intent("com.quatefen.open.action.FULL_REFRESH"));

                    return null;
                }
            }.execute();

            // The binding completes asynchronously. Until onServiceConnected runs,
            // ServiceImageLoader serves everything from the local cache.
            bindService(createImageServiceIntent(), imageServiceConnection, Context.BIND_AUTO_CREATE);
            // Registers the shared receiver singleton. onTerminate unregisters that same instance.
            registerReceiver(SyncBroadcastReceiver.getInstance(), SyncBroadcastReceiver.createIntentFilter());

            // Main process only. Schedules periodic cleanup of expired cache entries.
            QuatefenHeavyService.scheduleExpiredCacheCleanup(this);
        } else if (ActivityUtils.isWidgetProcess(this)) {
            // ウィジットのみ
            ServiceImageLoader imageLoader = QuatefenApplication.this.new ServiceImageLoader();

            // Bitmapのキャッシュを管理
            ImageLoader.getInstance().init(this, new UrlResourceCache().setContext(this));
            // The widget process wires the same image, bitmap and file-download stack as the main
            // process, but inline on this thread.
            ImageLoader.getInstance().setSourceProvider(new AccountHttpTransport(this, AndroidHttp.newCompatibleTransport(), new ObjectMapper()));
            ImageLoader.getInstance().setDownloader(new DefaultSourceProvider());
            ImageLoader.getInstance().setCacheImpl(imageLoader);
            BitmapCache.getInstance().init(this);
            FileDownloader.getInstance().init(this, new UrlResourceCache().setContext(this));
            FileDownloader.getInstance().setConfig(new AccountHttpTransport(this, AndroidHttp.newCompatibleTransport(), new ObjectMapper()));

            TimeZoneManager.getInstance().init(this);

            ThemeManager.getInstance().loadHeavyResources(this);

            PresetThemeRegistry.getInstance().initialize(this);

            // アイコンプロバイダを登録
            PresetIconRegistry.getInstance().initialize(this);
            // Icon registries and the composite provider are set up as in the main process, so
            // widget events draw with the same icons.
            LegacyIconRegistry.getInstance().initialize(this);
            EventAppearanceCache.setIconProvider(new EventAppearanceCache.CompositeIconProvider(new EventAppearanceCache.IconProvider[] {
                    PresetIconRegistry.getInstance(),
                    LegacyIconRegistry.getInstance()
            }));

            // Event plugins
            final EventManager manager = EventManager.getInstance(EventManager.ManagerScope.WIDGET);
            // Only the widget-scope manager is set up, with just the events router. Its composite
            // source and loaders are told the WIDGET scope explicitly.
            manager.registerPlugin(CalendarSource.EVENTS.value(), new KindEventViewRouter());
            final CalendarSourceComposite source = new CalendarSourceComposite(this, EventManager.ManagerScope.WIDGET,
                    new GoogleCalendarEventLoader(this, EventManager.ManagerScope.WIDGET),
                    new EventLoader(this, EventManager.ManagerScope.WIDGET)
            );
            // Built without a cache and enabled right away. The calendar is then applied
            // synchronously, because this branch has no background task.
            manager.createBuilder().setSource(source).setCache(false).build();
            manager.setEventsEnabled(true);

            // カレンダーの内容を設定
            applyCalendar(GeneralSettings.getInstance().getActiveCalendarId());
        } else {
            // Processes that are neither main nor widget only need time-zone data.
            TimeZoneManager.getInstance().init(this);
        }

        TimingLog.logMessage("end");
    }

    @Override
    public void complete(InitializationStatus status) {
        // Everything here is logged only in debug builds. Both the failure and the success paths
        // use the error level.
        if (AppBuildConfig.debugEnabled) {
            if (!status.isUsable()) {
                Log.e(TAG, "Marketing Cloud Sdk init failed.", status.unrecoverableException());
            }else{
                Log.e(TAG, "Marketing Cloud Sdk init success.");

                MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();

                // marketing cloud sdkの状態を出力
                JSONObject sdkState = sdk.getSdkState();
                // Dumps the SDK's internal state as JSON for debugging.
                Log.e(TAG, sdkState.toString());

                // pushトークンを出力
                String pushToken = sdk.getPushMessageManager().getPushToken();
                // Prints the push token the SDK currently holds, which can be null before
                // registration.
                Log.e(TAG, "getPushToken():" + pushToken);
            }
        }
    }

    /**
     * プッシュ通知が登録・更新されたとき
     */

    @Override
    public void onRegistrationReceived(Registration registration) {
        // Registration details are logged only when the SDK log level is Log.DEBUG or below. With
        // the levels set in onCreate (Log.VERBOSE in debug builds, Log.ERROR otherwise), that
        // means debug builds only.
        if (MarketingCloudSdk.getLogLevel() <= Log.DEBUG) {

            Log.d(TAG, "Marketing Cloud update occurred.");
            Log.d(TAG, "Device ID:" + registration.deviceId());
            Log.d(TAG, "Device Token:" + registration.systemToken());
            Log.d(TAG, "Subscriber key:" + registration.contactKey());
            Log.d(TAG, "Tags: " + registration.tags());
            Log.d(TAG, "Language: " + registration.locale());
            // Records the current time, not a time taken from the registration object.
            Log.d(TAG, String.format("Last sent: %1$d", System.currentTimeMillis()));
        }
    }

    /**
     * One accessor per preference name, shared by every ProviderPreferences returned for that
     * name.
     */
    private final Map<String, ProviderPreferences.ProviderAccessor> sharedPrefsCache;

    /**
     * Overrides the platform method and ignores mode. It reuses or creates the accessor for the
     * name, then wraps it in a new ProviderPreferences on every call.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        ProviderPreferences.ProviderAccessor accessor = sharedPrefsCache.get(name);
        if(accessor == null) {
            synchronized (ProviderPreferences.class) {
                // A second lookup under the lock makes two threads that race on the same new name
                // end up with a single accessor.
                if((accessor = sharedPrefsCache.get(name)) == null) {
                    // 名前ごとに一つのインスタンスを使いまわす
                    accessor = new PreferenceBatch(name);
                    sharedPrefsCache.put(name, accessor);
                }
            }
        }
        ProviderPreferences pref = null;
        // NoClassDefFoundErrorの場合は待機して最大100回まで再試行する
        for(int count = 0; count < 100; count++) {
            try {
                // Worst case is 100 tries with a 50 ms sleep between them, about 5 seconds. An
                // interrupt during a sleep is swallowed and the loop goes on.
                pref = new ProviderPreferences(this, accessor);
                return pref;
            } catch (NoClassDefFoundError e) {
                if(AppBuildConfig.debugEnabled) {
                    Log.w(TAG, "Failed to create SharedPreferences.", e);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    // Ignore
                }
            }
        }
        // Reached only when all 100 attempts threw NoClassDefFoundError, so the result is null.
        return pref;
    }

    /**
     * 機能を利用可能ならtrue
     */
    public boolean isFeatureStoreReady() {
        // Double-checked caching on the class lock. A false answer is cached too and stays until
        // clearCaches.
        if (cachedFeatureFlag == null) {
            synchronized (QuatefenApplication.class) {
                if (cachedFeatureFlag == null) {
                    cachedFeatureFlag = this.featureStore.isReady();
                }
            }
        }
        return cachedFeatureFlag;
    }

    /**
     * 機能がサポートされていればtrue
     *
     * @param carrier
     */
    public boolean isCarrierSupported(Carrier carrier) {
        // Same double-checked pattern as isFeatureStoreReady, keyed per carrier. Once a carrier is
        // answered, featureStore is not asked again until clearCaches.
        Boolean cacheCarrier = this.featureCache.get(carrier);
        if (cacheCarrier == null) {
            synchronized (QuatefenApplication.class) {
                if ((cacheCarrier = this.featureCache.get(carrier)) == null) {
                    this.featureCache.put(carrier, (cacheCarrier = this.featureStore.isSupported(carrier)));
                }
            }
        }
        return cacheCarrier;
    }

    /**
     * ログイン中のアカウントを取得する
     *
     * @return アカウントID
     */
    public String getAccountId() {
        // Returns null without touching the cache while the store is not ready.
        if (isFeatureStoreReady() == false) {
            return null;
        }
        if (TextUtils.isEmpty(cachedAccountId)) {
            synchronized (QuatefenApplication.class) {
                if (TextUtils.isEmpty(cachedAccountId)) {
                    List<String> scopes;
                    // Takes the first scope as the account id. With a null or empty scope list the
                    // id stays null and is looked up again on the next call.
                    if ((scopes = this.featureStore.getScopes()) != null && scopes.size() > 0) {
                        this.cachedAccountId = scopes.get(0);
                    }
                }
            }
        }
        return this.cachedAccountId;
    }

    /**
     * キャッシュをクリアする
     *
     */
    public void clearCaches() {
        // Resets all three caches under the same lock the lookups use. Every next query goes back
        // to featureStore.
        synchronized (QuatefenApplication.class) {
            this.featureCache.clear();
            this.cachedFeatureFlag = null;
            this.cachedAccountId = null;
        }
    }

    /**
     * カレンダーの内容を反映する
     * @param source カレンダーID
     */
    public void applyCalendar(final CalendarId source) {
        // 指定のインスタンスと異なるカレンダーの場合は切り替え処理を実行
        final CalendarId prev = GeneralSettings.getInstance().getActiveCalendarId();

        // Activeカレンダーを切り替え
        if(GcalEventConverter.isGoogleCalendar(source) && !ValueUtils.equalsNullable(prev, source)) {
            // The Google calendar setting is updated only when a Google calendar is actually being
            // switched to.
            GeneralSettings.getInstance().setActiveGoogleCalendarId(source.calendarValue);
        }

        // 必要であればカレンダーを表示状態に変更する
        if(!ValueUtils.equalsNullable(prev, source)) {
            // A newly selected calendar is made visible. Reapplying the current calendar skips
            // this.
            CalendarSetUtil.setVisibility(this, source, true);
        }

        // テーマ→カラー→フォントの順に適用
        final String chainTheme = ThemePreferences.getInstance().currentThemeId();

        // The current theme id is looked up among preset themes first.
        final ThemeSource theme = PresetThemeRegistry.getInstance().findTheme(chainTheme);

        final InternalContract.PurchaseProduct purchase;
        // Purchase records are searched only when no preset matched and the theme id is non-empty.
        // The same rule applies to provisional purchases below.
        if(theme == null && !TextUtils.isEmpty(chainTheme)) {
            purchase = PurchaseProductHelper.findPurchaseProduct(this, chainTheme);
        } else {
            purchase = null;
        }

        final InternalContract.ProvisionalPurchaseProduct provisional;
        if(theme == null && !TextUtils.isEmpty(chainTheme)) {
            provisional = ProvisionalProductStore.findProvisionalPurchaseProduct(this, chainTheme);
        } else {
            provisional = null;
        }

        // Precedence is preset theme, then purchased product, then provisional product, then the
        // calendar's own style. For example, an empty theme id with no preset match falls through
        // to applyCalendarTheme.
        if (theme != null) {
            applyPurchase(theme);
        } else if(purchase != null) {
            applyPurchaseProduct(purchase);
        } else if(provisional != null) {
            applyProvisionalPurchaseProduct(provisional);
        } else {
            applyCalendarTheme();
        }
    }

    /**
     * カラーセットを適用する
     * @param colorSetSource カラーセット
     */
    public void applyColorSet(final ColorSetSource colorSetSource) {
        // Null clears both the saved preference and the live colour set. Otherwise the choice is
        // saved and its colours are loaded into ThemeManager.
        if(colorSetSource == null) {
            ThemePreferences.getInstance().clearActiveColorSet();
            ThemeManager.getInstance().clearColorSet();
        } else {
            ThemePreferences.getInstance().setActiveColorSet(colorSetSource);
            ThemeManager.getInstance().setColorSet(colorSetSource.loadColors(this));
        }
    }

    /**
     * テキストフォントを適用する
     * @param fontSpec テキストフォント
     */
    public void applyTextFont(final FontSpec fontSpec) {
        // Same pattern as applyColorSet: null clears the saved and live font, and anything else is
        // saved and applied.
        if(fontSpec == null) {
            ThemePreferences.getInstance().clearActiveTextFont();
            ThemeManager.getInstance().clearFont();
        } else {
            ThemePreferences.getInstance().setActiveTextFont(fontSpec);
            ThemeManager.getInstance().setFont(fontSpec);
        }
    }

    /**
     * Applies a downloaded product theme. It records themeName, or null if empty, for the active
     * calendar and resets theme, colours and font. When a name exists, it loads the theme from
     * product package files. Colours and font are then filled from preferences wherever the loaded
     * theme does not supply them.
     */
    public void applyProduct(final String themeName, final String productId, final String themeUrl){
        // 指定のテーマIDからテーマを適用
        final CalendarId id = GeneralSettings.getInstance().getActiveCalendarId();

        // 切り替え処理自体は常に実行することに注意。
        ThemePreferences.getInstance().switchTheme(id, TextUtils.isEmpty(themeName) ? null : themeName);

        // 必ずリセットから開始を行う。
        ThemeManager.getInstance().resetTheme();
        ThemeManager.getInstance().clearColorSet();
        ThemeManager.getInstance().clearFont();

        boolean loaded = false;
        if(!TextUtils.isEmpty(themeName)) {
            ThemeManager.getInstance().setThemeFromSource(
                    new ThemeSource2() {
                        @Override
                        public String getThemeName() {
                            return themeName;
                        }
                        @Override
                        public String getThemeId() {
                            // Falls back to themeName when productId is empty. For example,
                            // productId "" and themeName "t" give id "t".
                            return !TextUtils.isEmpty(productId) ? productId : themeName;
                        }
                        @Override
                        public String getThemeUrl() {
                            return themeUrl;
                        }
                        @Override
                        public QuatefenContract.Calendar getCalendar() {
                            // A product theme is not tied to any calendar.
                            return null;
                        }
                    },
                    new ThemeProviderFactory(),
                    new ProductPackageFiles(this, themeName));
            // loaded is true whenever themeName is non-empty, whether or not the package actually
            // contained a theme.
            loaded = true;
        }

        // With no theme loaded, the saved active colour set is applied. With a loaded theme that
        // does not carry colours, the chain-stored colour type and id are resolved instead. A
        // loaded theme that carries colours leaves the theme's own colours in place.
        if(!loaded || !ThemeManager.getInstance().getThemeSource().isColorSetFromTheme()) {
            if(loaded) {
                final String type = ThemePreferences.getInstance().getChainString("active_color_set_type", null);
                final String colorSetId = ThemePreferences.getInstance().getChainString("active_color_set_id", null);
                final ColorSetSource colorSetSource = ColorSetManager.getInstance().findColorset(
                        BackgroundType.valueOfSelf(type), colorSetId
                );
                // No colour set is applied when the stored type and id match nothing.
                if (colorSetSource != null) {
                    ThemeManager.getInstance().setColorSet(colorSetSource.loadColors(this));
                }
            } else {
                final ColorSetSource colorSetSource = ThemePreferences.getInstance().getActiveColorSet();
                if (colorSetSource != null) {
                    ThemeManager.getInstance().setColorSet(colorSetSource.loadColors(this));
                }
            }
        }

        // Same decision table as the colour block, using the font type and id keys and
        // FontManager.
        if(!loaded || !ThemeManager.getInstance().getThemeSource().isFontFromTheme()) {
            if(loaded) {
                final String type = ThemePreferences.getInstance().getChainString("active_text_font_type", null);
                final String fontId = ThemePreferences.getInstance().getChainString("active_text_font_id", null);
                final FontSpec fontSpec = FontManager.getInstance().findFont(
                        CoverType.valueOfSelf(type), fontId
                );
                if(fontSpec != null) {
                    ThemeManager.getInstance().setFont(fontSpec);
                }
            } else {
                final FontSpec fontSpec = ThemePreferences.getInstance().getActiveTextFont();
                if(fontSpec != null) {
                    ThemeManager.getInstance().setFont(fontSpec);
                }
            }
        }
    }

    public void applyProductDto(final ProductDto productDto) {
        // Forwards productId, the display title (null when display is null) and saveInfo as
        // applyProduct's three arguments in that order. A null DTO leads to applyProduct with
        // three nulls, which reapplies only the saved colour set and font.
        applyProduct(
                productDto == null ? null : productDto.productId,
                productDto == null || productDto.display == null ? null : productDto.display.title,
                productDto == null ? null : productDto.saveInfo
        );
    }

    public void applyProvisionalProductDto(final ProvisionalProductDto productDto) {
        // Same forwarding as applyProductDto, for a provisional product DTO.
        applyProduct(
                productDto == null ? null : productDto.productId,
                productDto == null || productDto.display == null ? null : productDto.display.title,
                productDto == null ? null : productDto.saveInfo
        );
    }

    public void applyPurchaseProduct(final InternalContract.PurchaseProduct productDto){
        // Forwards productId, title and downloadUrl in applyProduct's parameter order. A null
        // record reapplies only the saved colour set and font.
        applyProduct(
                productDto == null ? null : productDto.productId,
                productDto == null ? null : productDto.title,
                productDto == null ? null : productDto.downloadUrl
        );
    }

    public void applyProvisionalPurchaseProduct(final InternalContract.ProvisionalPurchaseProduct productDto){
        // Forwards productId, productName and downloadUrl in applyProduct's parameter order, with
        // the same null behaviour.
        applyProduct(
                productDto == null ? null : productDto.productId,
                productDto == null ? null : productDto.productName,
                productDto == null ? null : productDto.downloadUrl
        );
    }

    /**
     * Preset-theme counterpart of applyProduct. It loads from preset package files using the
     * ThemeSource as given. A null source or one with an empty name clears the stored theme and
     * falls back to the saved colours and font.
     */
    public void applyPurchase(final ThemeSource themeSource) {
        // 指定のテーマIDからテーマを適用
        final CalendarId id = GeneralSettings.getInstance().getActiveCalendarId();

        // 切り替え処理自体は常に実行することに注意。
        ThemePreferences.getInstance().switchTheme(id, themeSource == null || TextUtils.isEmpty(themeSource.name) ? null : themeSource.name);

        // 必ずリセットから開始を行う。
        ThemeManager.getInstance().resetTheme();
        ThemeManager.getInstance().clearColorSet();
        ThemeManager.getInstance().clearFont();

        boolean loaded = false;
        if (themeSource != null && !TextUtils.isEmpty(themeSource.name)) {
            ThemeManager.getInstance().setThemeFromSource(
                    themeSource,
                    new ThemeProviderFactory(),
                    new PresetPackageFiles(this, themeSource.name));
            loaded = true;
        }

        // Same colour decision table as in applyProduct.
        if(!loaded || !ThemeManager.getInstance().getThemeSource().isColorSetFromTheme()) {
            if(loaded) {
                final String type = ThemePreferences.getInstance().getChainString("active_color_set_type", null);
                final String colorSetId = ThemePreferences.getInstance().getChainString("active_color_set_id", null);
                final ColorSetSource colorSetSource = ColorSetManager.getInstance().findColorset(
                        BackgroundType.valueOfSelf(type), colorSetId
                );
                if (colorSetSource != null) {
                    ThemeManager.getInstance().setColorSet(colorSetSource.loadColors(this));
                }
            } else {
                final ColorSetSource colorSetSource = ThemePreferences.getInstance().getActiveColorSet();
                if (colorSetSource != null) {
                    ThemeManager.getInstance().setColorSet(colorSetSource.loadColors(this));
                }
            }
        }

        // Same font decision table as in applyProduct.
        if(!loaded || !ThemeManager.getInstance().getThemeSource().isFontFromTheme()) {
            if(loaded) {
                final String type = ThemePreferences.getInstance().getChainString("active_text_font_type", null);
                final String fontId = ThemePreferences.getInstance().getChainString("active_text_font_id", null);
                final FontSpec fontSpec = FontManager.getInstance().findFont(
                        CoverType.valueOfSelf(type), fontId
                );
                if(fontSpec != null) {
                    ThemeManager.getInstance().setFont(fontSpec);
                }
            } else {
                final FontSpec fontSpec = ThemePreferences.getInstance().getActiveTextFont();
                if(fontSpec != null) {
                    ThemeManager.getInstance().setFont(fontSpec);
                }
            }
        }
    }

    /**
     * カレンダーからテーマを適用する
     */
    public void applyCalendarTheme() {
        // テーマは一度リセットしてから開始する
        final CalendarId activeId = GeneralSettings.getInstance().getActiveCalendarId();
        // Clears any selected theme for the active calendar, so the calendar's own style or the
        // saved preferences decide what is shown.
        ThemePreferences.getInstance().switchTheme(activeId, null);

        ThemeManager.getInstance().resetTheme();
        ThemeManager.getInstance().clearColorSet();
        ThemeManager.getInstance().clearFont();
        final boolean loaded;
        boolean loadedColor;
        boolean loadedFont;

        // Only Quatefen-type ids carrying a calendar value can provide a style. Any other id goes
        // straight to the saved colour set and font.
        if (activeId != null && activeId.isQuatefenType() && activeId.calendarValue != null) {
            // Jorteカレンダーの場合はカレンダーのスタイルから適用する
            final QuatefenContract.Calendar targetCalendar = CalendarRepository.findCalendar(this, activeId.calendarValue);
            final JsonNode styleNode;
            {
                final JsonNode rootNode;
                {
                    // The extension JSON is parsed only for calendars whose type is
                    // QUATEFEN_CALENDARS and whose extension is non-empty.
                    if(targetCalendar != null && SourceType.QUATEFEN_CALENDARS.equals(SourceType.valueOfSelf(targetCalendar.type)) && !TextUtils.isEmpty(targetCalendar.extension)) {
                        rootNode = JsonUtils.parseTree(targetCalendar.extension);
                    } else {
                        rootNode = null;
                    }
                }
                // styleNode is null when there is no root or the root has no "style" key.
                styleNode = rootNode == null ? null : rootNode.get("style");
            }

            // loaded is true only when the Quatefen calendar's extension parses and has a non-empty
            // "style" node. That in turn needs targetCalendar to be non-null, which is why
            // targetCalendar.rowId below can be read without a check.
            loaded = loadedColor = loadedFont = (styleNode != null && !styleNode.isNull());
            if(loaded) {
                // スタイルが存在する場合は下記の優先度で設定
                // #1 theme
                // #2 colorSet/font
                final JsonNode themeNode;
                final JsonNode themeUrlNode;
                {
                    themeNode = styleNode.get("theme");
                    themeUrlNode = themeNode == null ? null : themeNode.get("url");
                }
                // A theme counts as found only when style.theme.url is present, not JSON null, and
                // non-empty.
                final boolean themeFound = (themeUrlNode != null && !themeUrlNode.isNull() && !TextUtils.isEmpty(themeUrlNode.asText()));
                // With a theme URL the colour and font flags stay true. Without one, each flag
                // depends on its own key. For example, a style holding only "font" sets
                // loadedColor false and loadedFont true.
                if(!themeFound) {
                    // テーマが設定されていない場合のみカラーとフォントを適用
                    final JsonNode colorSetNode;
                    final JsonNode fontNode;
                    {
                        colorSetNode = styleNode.get("colorSet");
                        fontNode = styleNode.get("font");
                    }
                    loadedColor = (colorSetNode != null && !colorSetNode.isNull());
                    loadedFont = (fontNode != null && !fontNode.isNull());
                }
                // カレンダーのテーマを適用する
                ThemeManager.getInstance().setThemeFromCalendar(targetCalendar, new ThemeProviderFactory(), new CalendarAccessor(this, targetCalendar.rowId));
            }
        } else {
            loaded = loadedColor = loadedFont = false;
        }

        // loadedColor false applies the saved active colour set. When true and the calendar theme
        // lacks colours, the chain-stored type and id are resolved instead.
        if(!loadedColor || !ThemeManager.getInstance().getThemeSource().isColorSetFromTheme()) {
            if(loadedColor) {
                final String type = ThemePreferences.getInstance().getChainString("active_color_set_type", null);
                final String id = ThemePreferences.getInstance().getChainString("active_color_set_id", null);
                final ColorSetSource colorSetSource = ColorSetManager.getInstance().findColorset(
                    BackgroundType.valueOfSelf(type), id
                );
                if (colorSetSource != null) {
                    ThemeManager.getInstance().setColorSet(colorSetSource.loadColors(this));
                }
            } else {
                final ColorSetSource colorSetSource = ThemePreferences.getInstance().getActiveColorSet();
                if (colorSetSource != null) {
                    ThemeManager.getInstance().setColorSet(colorSetSource.loadColors(this));
                }
            }
        }

        // Same rule for fonts: saved active font when loadedFont is false, otherwise the
        // chain-stored font unless the theme carries its own.
        if(!loadedFont || !ThemeManager.getInstance().getThemeSource().isFontFromTheme()) {
            if(loadedFont) {
                final String type = ThemePreferences.getInstance().getChainString("active_text_font_type", null);
                final String id = ThemePreferences.getInstance().getChainString("active_text_font_id", null);
                final FontSpec fontSpec = FontManager.getInstance().findFont(
                    CoverType.valueOfSelf(type), id
                );
                if(fontSpec != null) {
                    ThemeManager.getInstance().setFont(fontSpec);
                }
            } else {
                final FontSpec fontSpec = ThemePreferences.getInstance().getActiveTextFont();
                if(fontSpec != null) {
                    ThemeManager.getInstance().setFont(fontSpec);
                }
            }
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Undoes the receiver registration and the service binding, which only the main-process
        // branch of onCreate sets up, hence the same check.
        if (ActivityUtils.isMainProcess(this)) {
            unregisterReceiver(SyncBroadcastReceiver.getInstance());
            unbindService(imageServiceConnection);
        }
    }

    /**
     * ウィジットが出現した場合の設定
     */
    public void markWidgetActive() {
        // Records that a widget is showing. No widget refresh is triggered here.
        widgetActive = true;
    }

    public void markWidgetInactive() {
        boolean active = false;
        // Clearing the flag is followed by a refresh of every widget through
        // QuatefenWidgetService.
        widgetActive = active;
        QuatefenWidgetService.refreshAll(this);
    }

    public boolean isWidgetActive() {
        // Returns false while no widget has reported either state.
        return widgetActive == null ? false : widgetActive.booleanValue();
    }

    /**
     * アプリのパッケージ宛てにブロードキャストを送信する
     */
    public void broadcastToPasona(Intent intent) {
        // Setting the package limits delivery to receivers in that package. The intent passed in
        // is changed in place.
        intent.setPackage("com.pasonatquila.pasonamypage");
        sendBroadcast(intent);
    }

    public void broadcast(Intent intent) {
        // Plain alias for broadcastToPasona.
        broadcastToPasona(intent);
    }

    /**
     * Holds the signed-in user's profile as parsed from the profile response. As an inner class it
     * reaches the application's context, preferences and getString directly.
     */
    public class LoginState {
        private String userId;
        private int accountType;
        private List<PasonaNews> newsList;
        private List<PasonaCommunity> communityList;
        private String userStatus;
        private String gender;
        private boolean prohibited;
        private String blockedMailType;
        private boolean dependent;
        private String railLine;
        private int unreadCount;
        private String currentWorkStatus;
        private String[] workingConditions;
        private int contractCount;
        private int remainingLeaveDays;
        private int recommendCount;
        /**
         * Preference file and key that store the last day a login event was reported.
         */
        private final String flurryPrefsName = "FLURRY_LOGIN";
        private final String flurryLastSentKey = "FLURRY_LAST_SENT_TIME";
        /**
         * Set after the first report check, so each LoginState checks and reports at most once.
         */
        private boolean flurryReported = false;

        private SideListView sideMenuView =  null;

        public LoginState(){
            // Starts with empty synchronized lists, so the getters do not return null before the
            // first fetch.
            newsList = Collections.synchronizedList(new ArrayList<PasonaNews>());
            communityList = Collections.synchronizedList(new ArrayList<PasonaCommunity>());
        }

        public String[] getWorkingConditions() {
            return workingConditions;
        }

        public String getGender() {
            return gender;
        }

        public String getContractCountLabel() {
            // Counts of 3 or more become "na". For example, 2 gives "2" and 5 gives "na".
            return contractCount >= 3 ? "na" : contractCount+"";
        }

        public boolean isProhibited() {
            return prohibited;
        }

        public boolean isNotLookingForWork() {
            // Compares against one fixed status string. A null status gives false.
            return currentWorkStatus == null ? false : currentWorkStatus.equals("仕事を探していない");
        }

        public boolean hasJobRecommendation() {
            // True when blockedMailType contains the fixed phrase. A null value gives false.
            return blockedMailType == null ? false : blockedMailType.indexOf("おすすめ求人情報") != -1;
        }

        public String getDependentLabel() {
            // Returns a fixed label when dependent is set, otherwise an empty string.
            return dependent ? "扶養内" : "";
        }

        public String getRailLine() {
            return railLine;
        }

        public int getRecommendCount() {
            return recommendCount;
        }

        public void setRecommendCount(int recommendCount) {
            this.recommendCount = recommendCount;
        }

        public void setRemainingLeaveDays(int remainingLeaveDays) {
            this.remainingLeaveDays = remainingLeaveDays;
        }

        public int getRemainingLeaveDays() {
            return remainingLeaveDays;
        }

        private void setUserStatus(String userStatus) {
            // Callers must pass non-null, because switching on a null String throws
            // NullPointerException. Two statuses map to 1, one to 2, and every other value, listed
            // or unknown, to 0.
            switch(userStatus) {
                case "本登録":
                case "限定本登録":
                    accountType = 1;
                    break;
                case "仮登録":
                    accountType = 2;
                    break;
                case "未登録":
                case "取り消し":
                case "登録取り消し":
                case "取消手続中":
                default:
                    accountType = 0;
            }

            this.userStatus = userStatus;
            // A pending side menu is refreshed once with the new status and then dropped.
            if(sideMenuView != null) {
                sideMenuView.refreshContents();
                sideMenuView = null;
            }
        }

        public String getUserStatus() {
            return userStatus;
        }

        private String getUserStatusForAnalytics() {
            // Null is switched as "", which hits the default branch. A null status therefore
            // yields "Error:{{null}}".
            switch(userStatus == null ? "" : userStatus) {
                case "本登録":
                    return "FullAccount";
                case "限定本登録":
                    return "LimitAccount";
                case "仮登録":
                    return "ProvisionalAccount";
                case "取り消し":
                case "登録取り消し":
                case "取消手続中":
                    return "CancelledAccount";
                case "未登録":
                    return "NoAccount";
                default:
                    return "Error:{{"+userStatus+"}}";
            }
        }

        public String getUserId() {
            return userId;
        }

        public int getAccountType() {
            return accountType;
        }

        public List<PasonaNews> getNewsList() {
            return newsList;
        }

        public List<PasonaCommunity> getCommunityList() {
            return communityList;
        }

        public void decrementUnreadCount() {
            // Lowers the count with no lower bound. processNews sets it afresh on the next
            // successful fetch.
            --unreadCount;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        public synchronized void fetchUserInfo() {
            // Has three outcomes. A Salesforce user without a stored origin token is logged out. A
            // stored token triggers an async profile GET. Otherwise local login state is cleared
            // without an SDK logout. The lock covers only this decision and the enqueue, not the
            // response handling.
            if(SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser() != null
                    && !PasonaSessionHelper.getInstance().hasOriginAccessToken()) {
                clearLogin(true);
                return;
            }
            if(PasonaSessionHelper.getInstance().hasOriginAccessToken()) {
                String accessToken = PasonaSessionHelper.getInstance().getOriginAccessToken();
                String domain = (PasonaSessionHelper.getInstance().getMypageDomain(getApplicationContext()));

                // The URL is the mypage domain followed by the path from string resources, and it
                // is sent with the origin token as a bearer credential.
                final okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                        .url(domain + getString(R.string.PASONA_mypage_quatefen_path))
                        .get();

                builder.header("Authorization", "Bearer " + accessToken);
                okhttp3.Request request = builder.build();

                // enqueue returns at once. Both callbacks run later on OkHttp's threads.
                HttpAccess.DEFAULT.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {

                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // A network failure is only printed. The state, the broadcast and the
                        // analytics report are left untouched.
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        try {
                            // The body is read completely before the status check, so the debug
                            // log shows it even for a 401.
                            String responseMsg = response.body().string();
                            if(AppBuildConfig.debugEnabled) {
                                Log.e("###***RESPONSEMSG***###", response.message());
                                Log.e("###***RESPONSEBDY***###", responseMsg);
                            }

                            if(response.code() == 401){
                                // On a 401 the token is refreshed synchronously on this callback
                                // thread. The broadcast and the report below are skipped.
                                refreshAccessToken();
                                return;
                            }
                            // A body that is not JSON jumps to the catch. The main-process
                            // broadcast and the analytics report below still run.
                            JSONObject mainJson = new JSONObject(responseMsg);
                            if (mainJson.has("userId")) {
                                // userId changes only when the key is present. Otherwise the value
                                // from an earlier fetch is kept.
                                userId = mainJson.optString("userId", "");
                            }

                            // A missing or empty user id ends the session with a full logout.
                            if(TextUtils.isEmpty(getUserId())) {
                                clearLogin(true);
                                return;
                            }

                            RegistrationManager registrationManager = MarketingCloudSdk.getInstance().getRegistrationManager();
                            // contactKey指定
                            registrationManager.edit().setContactKey(getUserId()).commit();
                            if(AppBuildConfig.debugEnabled) {
                                Log.e("###***CONTACTKEY***###", registrationManager.getContactKey());
                            }

                            // Each event-array type present in the response is stored in the
                            // calendar event cache under its own type.
                            if(mainJson.has(PasonaArrayType.LEAVE.type)) {
                                JSONArray leaveJson = mainJson.optJSONArray(PasonaArrayType.LEAVE.type);
                                CalendarEventCache.addPasonaEvents(getApplicationContext(), leaveJson, PasonaArrayType.LEAVE);
                            }

                            if(mainJson.has(PasonaArrayType.EVENT.type)) {
                                JSONArray eventJson = mainJson.optJSONArray(PasonaArrayType.EVENT.type);
                                CalendarEventCache.addPasonaEvents(getApplicationContext(), eventJson, PasonaArrayType.EVENT);
                            }

                            if(mainJson.has(PasonaArrayType.HEALTH.type)) {
                                JSONArray healthJson = mainJson.optJSONArray(PasonaArrayType.HEALTH.type);
                                CalendarEventCache.addPasonaEvents(getApplicationContext(), healthJson, PasonaArrayType.HEALTH);
                            }

                            if(mainJson.has(PasonaArrayType.PERSONAL.type)) {
                                JSONArray newsArray = mainJson.optJSONArray(PasonaArrayType.PERSONAL.type);
                                ObjectMapper mapper = new ObjectMapper();
                                // The personal news list is replaced by the list Jackson builds
                                // from the array.
                                newsList = mapper.readValue(newsArray.toString(), new TypeReference<List<PasonaNews>>() {});
                            }
                            if(mainJson.has(PasonaArrayType.IMPORTANT.type)) {
                                JSONArray importantNewsArray = mainJson.optJSONArray(PasonaArrayType.IMPORTANT.type);
                                ObjectMapper mapper = new ObjectMapper();
                                List<PasonaNews> importantNewsList = mapper.readValue(importantNewsArray.toString(), new TypeReference<List<PasonaNews>>() {});
                                if(newsList == null){
                                    newsList = Collections.synchronizedList(new ArrayList<PasonaNews>());
                                }
                                // Important items are appended after the personal ones, so both go
                                // through processNews together.
                                newsList.addAll(importantNewsList);
                            }
                            // processNews runs only for a non-empty list, so unreadCount keeps its
                            // old value when there is no news.
                            if(newsList != null && newsList.size() !=0){
                                processNews(newsList);
                            }

                            if(mainJson.has(PasonaArrayType.COMMUNITY.type)){
                                JSONArray commArray = mainJson.optJSONArray(PasonaArrayType.COMMUNITY.type);
                                ObjectMapper mapper = new ObjectMapper();
                                communityList = mapper.readValue(commArray.toString(), new TypeReference<List<PasonaCommunity>>(){});
                                // The list is replaced first and processCommunities may then
                                // replace it again with a 10-item prefix.
                                processCommunities(communityList);
                            }

                            if(mainJson.has("remainingLeaveDays")) {
                                setRemainingLeaveDays(mainJson.optInt("remainingLeaveDays", 0));
                            }

                            if(mainJson.has("recommendCount")) {
                                setRecommendCount(mainJson.optInt("recommendCount", 0));
                            }

                            if(mainJson.has("userStatus")) {
                                setUserStatus(mainJson.optString("userStatus", "未登録"));
                            }

                            if(mainJson.has("workingCondition")){
                                JSONObject workingCondition = mainJson.optJSONObject("workingCondition");
                                // Term entries come first, then style entries. For example, term
                                // "a;b" and style "c" give ["a","b","c"], and an empty field adds
                                // one "" entry because splitting "" yields [""].
                                List<String> conditions = new ArrayList<>(Arrays.asList(workingCondition.optString("expectedWorkingTerm", "").split(";")));
                                String styles[] = workingCondition.optString("expectedWorkingStyle", "").split(";");
                                for(String style:styles){ conditions.add(style); };
                                workingConditions = conditions.toArray(new String[0]);

                                // currentWorkStatus is updated only when workingCondition is
                                // present too.
                                if(mainJson.has("currentWorkStatus")){
                                    currentWorkStatus = mainJson.optString("currentWorkStatus", "");
                                }
                            }

                            if(mainJson.has("gender")){
                                // The two fixed values become "m" and "f". Any other value is kept
                                // exactly as received.
                                gender = mainJson.optString("gender", "na");
                                if(gender.equals("男性")) gender = "m";
                                else if(gender.equals("女性")) gender = "f";

                            }
                            // These five fields are always overwritten. Missing keys give 0, false
                            // or "".
                            contractCount = mainJson.optInt("numOfContractAsOfToday", 0);
                            prohibited = mainJson.optBoolean("prohibited");
                            blockedMailType = mainJson.optString("blockedMailType", "");
                            dependent = mainJson.optBoolean("isDependent");
                            railLine = mainJson.optString("railLine", "");

                        } catch (IOException | JSONException e) { e.printStackTrace(); }

                        // The main process is told to refresh after any handled response except a
                        // 401 or an empty user id.
                        if(ActivityUtils.isMainProcess(getApplicationContext())) {
                            QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.PASONA_MAIN_REFRESH"));
                        }
                        reportLoginToAnalytics();
                    }
                });
            }else {
                clearLogin(false);
            }
        }

        public void clearLogin(boolean userLogout){
            // Only a user-level logout signs out of the Salesforce SDK. Local state is cleared
            // either way.
            if(userLogout){
                SalesforceSDKManager.getInstance().logout(null);
            }
            CalendarEventCache.removeCalendarEvents(getApplicationContext(), "SALESFORCE");
            // This detaches this instance from the application. setUserStatus below updates only
            // this object, while the next getLoginState starts fresh.
            clearLoginState();
            setUserStatus("未登録");
            PasonaSessionHelper.getInstance().setOriginAccessToken("");
            PasonaSessionHelper.getInstance().setSsoAccessToken("");

            if(ActivityUtils.isMainProcess(getApplicationContext())) {
                QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.PASONA_MAIN_REFRESH"));
            }
            reportLoginToAnalytics();
        }

        /**
         * Runs a synchronous refresh-token grant against the mypage token endpoint. It blocks on
         * execute, so it must stay off the main thread. On success the new token is stored as both
         * origin and SSO token and the profile is fetched again. A non-2xx reply or any exception
         * causes a full logout.
         */
        public void refreshAccessToken(){

            try {
                okhttp3.FormBody form = new okhttp3.FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("client_id", PasonaSessionHelper.getInstance().getConsumerKey())
                        .add("refresh_token", PasonaSessionHelper.getInstance().getRefreshToken())
                        .add("format", "json")
                        .build();

                final okhttp3.Request builder = new okhttp3.Request.Builder()
                        .url(PasonaSessionHelper.getInstance().getMypageDomain(getApplicationContext()) + "/services/oauth2/token")
                        .post(form)
                        .build();

                okhttp3.Response response = HttpAccess.DEFAULT.getOkHttpClient().newCall(builder).execute();
                try {
                if(response.isSuccessful()){
                    String responseBody = response.body().string();
                    if(AppBuildConfig.debugEnabled) {
                        Log.e("RESPONSE BODY", "ORIGIN ACCESSTOKEN UPDATE");
                    }
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // getString throws when access_token is missing. The outer catch then logs the
                    // user out.
                    String token = jsonObject.getString("access_token");

                    PasonaSessionHelper.getInstance().setOriginAccessToken(token);
                    PasonaSessionHelper.getInstance().setSsoAccessToken(token);

                    fetchUserInfo();

                }else{
                    clearLogin(true);
                }
                } finally {
                    // The response is closed on every path, including after a failed parse.
                    response.close();
                }
            }catch (Exception e){e.printStackTrace();clearLogin(true);}

        }

        /**
         * Turns each noticeOn into a date, drops deleted items, sorts by date, forgets stored read
         * ids no longer in the list, then counts unread items. For example, 5 remaining items with
         * stored ids [a,b,x], where x is gone, keep [a,b] and give unreadCount 3.
         */
        private void processNews(List<PasonaNews> news){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            List<PasonaNews> remove = new ArrayList<>();

            for(PasonaNews n:news){
                n.date = QuatefenDateUtils.parseDate(n.noticeOn, dateFormat);
                if(n.isDeleted) remove.add(n);
            }

            for(PasonaNews n:remove){
                // Removal is done in a second pass because removing while iterating the same list
                // would throw ConcurrentModificationException.
                news.remove(n);
            }

            PasonaSessionHelper.getInstance().sortNewsByDate(news);

            List<String> readIds = PasonaSessionHelper.getInstance().getPersonalNews(getApplicationContext());
            List<String> removeIds = new ArrayList<>();
            for(String id: readIds){
                boolean deleted = true;
                for(PasonaNews n:news){
                    // A stored id survives only if some current item's CasesafeID equals it.
                    if(n.CasesafeID.equals(id)){ deleted = false; break; }
                }

                if(deleted){
                    removeIds.add(id);
                }

            }

            for(String id: removeIds){
                readIds.remove(id);
            }

            unreadCount = news.size() - readIds.size();

            // The pruned read-id list is saved back, so ids of vanished items are dropped from
            // storage.
            PasonaSessionHelper.getInstance().setPersonalNews(getApplicationContext(), readIds);

        }

        private void processCommunities(List<PasonaCommunity> communities){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            for(PasonaCommunity community:communities){
                community.date = QuatefenDateUtils.parseDate(community.openOn, dateFormat);
            }

            // The full list goes to the session helper before trimming.
            PasonaSessionHelper.getInstance().setCommunities(communities);

            // Only the first 10 are kept locally. For example, 15 communities are all stored, but
            // communityList holds items 0 to 9.
            if(communities.size()>10){
                List<PasonaCommunity> less = new ArrayList<>();
                for(int i =0;i<10;i++){ less.add(communities.get(i)); }
                communityList = less;
            }

        }

        private void reportLoginToAnalytics(){
            if(!flurryReported){
                SharedPreferences prefs = getSharedPreferences(flurryPrefsName, Context.MODE_PRIVATE);
                long lastReport =  prefs.getLong(flurryLastSentKey, 0);
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(new Date());
                // Encodes the day as year×1000 plus day of year. Day 45 of year y gives y*1000+45,
                // and because days never reach 1000, each later day gives a larger value.
                long yd = calendar.get(Calendar.YEAR)*1000 + calendar.get(Calendar.DAY_OF_YEAR);
                // The event is sent only when today's value exceeds the last stored one, so at
                // most once per calendar day on the device.
                if(yd>lastReport){
                    FlurryManager.getInstance().sendLogEventWithPairs("MYPAGE_login", new String[][]{{"status", getUserStatusForAnalytics()}});
                    prefs.edit().putLong(flurryLastSentKey, yd).apply();
                }

                flurryReported = true;
            }
        }

        public void reload(){
            // Same as calling fetchUserInfo directly.
            fetchUserInfo();
        }

    }



}
