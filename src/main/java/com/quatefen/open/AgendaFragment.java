/*
 * Hosts a time-view refill screen with a toolbar, a header background and left and right side-menu
 * drawers, and routes toolbar taps, side-menu selections, activity results and view-option changes
 * to them. A view-option change is coalesced on a main-thread handler and forwarded to a
 * background HandlerThread. That thread resets flags and event managers, then the work hops back
 * to the main thread to refresh drawers, toolbar and views. The toolbar type is set when the left
 * drawer opens and cleared on every toolbar reset, and it picks which of three static action
 * tables handles a tap. Side-menu types, time zone and calendar ids are kept across resumes and
 * saved state, and a calendar's JSON style can install a theme when the view is created.
 */
package com.quatefen.open;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.billing.BillingCallback;
import com.quatefen.open.billing.BillingCallbackProvider;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.callback.BillingCallbacks;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.CalendarSetId;
import com.quatefen.open.define.EventType;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.define.ToolbarPosition;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.dialog.ListSettingDialog;
import com.quatefen.open.dialog.NotificationSettingDialog;
import com.quatefen.open.dialog.SideListSettingDialog;
import com.quatefen.open.dialog.StartWeekDialog;
import com.quatefen.open.events.EventListActivity;
import com.quatefen.open.init.DisplaySettingActivity;
import com.quatefen.open.init.GenderSettingActivity;
import com.quatefen.open.init.HolidaySettingActivity;
import com.quatefen.open.init.WeatherSettingActivity;
import com.quatefen.open.lock.LockManager;
import com.quatefen.open.lock.LockMenuActivity;
import com.quatefen.open.lock.LockSettingsActivity;
import com.quatefen.open.market.MarketActivity;
import com.quatefen.open.market.premium.PremiumActivity;
import com.quatefen.open.market.provisional.ProvisionalMarketActivity;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.theme.ThemeProviderFactory;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.AgreementMilestone;
import com.quatefen.open.util.CalendarAccessor;
import com.quatefen.open.util.DatabaseBackup;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.util.ToolbarBuilder;
import com.quatefen.open.view.JToolbar;
import com.quatefen.open.view.adapters.model.SelectableItem;
import com.quatefen.open.view.refill.ArgumentHandler;
import com.quatefen.open.view.refill.ArgumentReceiver;
import com.quatefen.open.view.refill.TimeviewRefillFragment;
import com.quatefen.open.view.sidemenu.SideMenuPosition;
import com.quatefen.open.view.sidemenu.SidemenuView;
import com.quatefen.open.widget.DrawerLayout;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.theme.FontLoadListener;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeSource2;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.view.refill.BackgroundView2;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.RefillCallbacks;
import com.quatefen.sdk_ui.view.refill.RefillView2;
import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.pasona.view.fragment.MyPageMenuFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements Handler.Callback for its own main-thread uiHandler, where only message what 1 is
 * handled and every other message returns false. The remaining interfaces feed drawer, toolbar,
 * side-menu and refill callbacks into the methods below.
 */
public class AgendaFragment extends CalendarEventFragment implements Handler.Callback, SideListSettingDialog.SideListListener, JToolbar.OnItemClickListener, SelectableItem.MenuEventListener, DrawerLayout.DrawerListener, RefillCallbacks.StateQuery, RefillCallbacks.SizeListener {

    private static final String TAG = "b";

    /**
     * ツールバー項目の処理
     */
    private interface ToolbarActionHandler {
        /**
         * Runs the action for one toolbar item. The fragment is passed in because the three
         * handlers are static and shared by every instance of this fragment.
         */
        public void apply(AgendaFragment self, MenuItem2 menuItem2);
    }
    /**
     * Chosen in onItemClick when toolbarType is QUATEFEN_MAIN. It switches on enum constants by
     * name.
     */
    private static final ToolbarActionHandler MAIN_ACTIONS;
    /**
     * Chosen when toolbarType is TIMEVIEW. It switches on raw ordinals, so adding or reordering
     * MenuItem2 constants changes which case a tap reaches, with no compile error.
     */
    private static final ToolbarActionHandler TIMEVIEW_ACTIONS;
    /**
     * Fallback for any other toolbar type, including null, which is the state after every
     * resetToolbar. Like TIMEVIEW_ACTIONS, it switches on raw ordinals.
     */
    private static final ToolbarActionHandler DEFAULT_ACTIONS;
    static {
        MAIN_ACTIONS = new ToolbarActionHandler() {
            @Override
            public void apply(AgendaFragment self, MenuItem2 menuItem) {
                // Every item other than these three first closes an open side menu and stops
                // there. With a menu open, the first tap only dismisses it and a second tap
                // performs the action.
                if (!MenuItem2.PREFERENCES.equals(menuItem) && !MenuItem2.HAMBURGER.equals(menuItem) && !MenuItem2.CALENDAR.equals(menuItem)) {
                    if (self.closeSidemenuIfOpen()) {
                        return;
                    }
                }

                switch(menuItem) {
                    case HAMBURGER:
                        // If the menu is already open it switches its content in place. Otherwise
                        // the request goes through onAction, which calls showSidemenu with forced
                        // set to true.
                        if(self.isSidemenuOpen()) {
                            self.applySidemenuType(SideMenuPosition.CALENDAR);
                        } else {
                            self.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.CALENDAR));
                        }
                        break;

                    case CALENDAR:
                        if(self.isSidemenuOpen()) {
                            self.applySidemenuType(SideMenuPosition.CALENDAR);
                        } else {
                            self.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.CALENDAR));
                        }
                        break;

                    // These items call openSidemenu, which is not forced and would toggle. They
                    // can only get here with the menu closed, because the guard above returned
                    // otherwise, so the DATA_LIST menu always opens.
                    case LIST:
                    case MONTHLY:
                    case TODAY:
                    case EVENT:
                    case DIARY:
                    case TODO:
                    case NOTIFICATION:
                        self.openSidemenu(SideMenuPosition.DATA_LIST);
                        break;

                    case NEW_EVENT:
                        FlurryManager.getInstance().sendLogEvent("button_add");
                        self.onAction(new ActionRequest(ActionRequest.ActionType.CHOICE_NEW_EVENT));
                        break;

                    case MARKET:
                        // When offline the tap does nothing and shows no message. Request code 3
                        // is shared with PROVISIONAL_MARKET.
                        if(ActivityUtils.isNetworkConnected(self.getActivity())) {
                            self.startActivityForResult(new Intent(self.getActivity(), MarketActivity.class), 3);
                        }
                        break;

                    case PROVISIONAL_MARKET:
                        if(ActivityUtils.isNetworkConnected(self.getActivity())) {
                            // Non-premium users get dialog 513, whose positive button
                            // onButtonClicked turns into opening PremiumActivity.
                            if (PremiumBilling.getInstance().isPremiumActive(self.getActivity())) {
                                self.startActivityForResult(new Intent(self.getActivity(), ProvisionalMarketActivity.class), 3);
                                FlurryManager.getInstance().sendLogEvent("content_site");
                            } else {
                                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(self, 513
                                        , new JAlertDialogFragment.Builder()
                                        .setTitleId(R.string.premium_function)
                                        .setMessageId(R.string.error_not_available_premium_market)
                                        .setPositiveButton(R.string.purchase_quatefen_premium)
                                        .setNegativeButton(R.string.cancel)
                                );
                                com.quatefen.sdk_ui.util.ActivityUtils.showDialog(self.getActivity(), dialog);
                            }
                        }
                        break;

                    // PREFERENCES is exempt from the close guard, so with a menu open it switches
                    // that menu to SETTING instead of closing it.
                    case PREFERENCES:
                        if(self.isSidemenuOpen()) {
                            self.applySidemenuType(SideMenuPosition.SETTING);
                        } else {
                            self.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.SETTING));
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        TIMEVIEW_ACTIONS = new ToolbarActionHandler() {
            @Override
            public void apply(AgendaFragment self, MenuItem2 menuItem2) {
                // 項目の順序値で分岐
                switch(menuItem2.ordinal()) {
                    // Goes through requestCalendarReload to ensureRefill, so the tap creates a
                    // refill if none exists and then asks an ArgumentHandler refill to handle the
                    // reload.
                    case 0:
                        FlurryManager.getInstance().sendLogEvent("button_calendar");
                        FlurryManager.getInstance().sendLogEvent("button_view");
                        self.requestCalendarReload();
                        break;

                    // fillEvents also calls ensureRefill, and only a refill that is an
                    // ArgumentReceiver reacts.
                    case 34:
                        FlurryManager.getInstance().sendLogEvent("button_fill_event");
                        self.fillEvents();
                        break;

                    case 7:
                        FlurryManager.getInstance().sendLogEvent("button_add");
                        self.onAction(new ActionRequest(ActionRequest.ActionType.CHOICE_NEW_EVENT));
                        break;

                    // Unlike MAIN_ACTIONS, this path goes through onAction with
                    // SHOW_PROVISIONAL_MARKET. That request is not handled in this class's switch,
                    // so it falls to the base class.
                    case 41:
                        FlurryManager.getInstance().sendLogEvent("button_market");
                        self.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_PROVISIONAL_MARKET));
                        break;

                    // Applies the same open-or-switch pattern as MAIN_ACTIONS, toward SETTING. It
                    // also sends two analytics events before acting.
                    case 9:
                        FlurryManager.getInstance().sendLogEvent("button_header_sidemenu");
                        FlurryManager.getInstance().sendLogEvent("button_setting");
                        if(self.isSidemenuOpen()) {
                            self.applySidemenuType(SideMenuPosition.SETTING);
                        } else {
                            self.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.SETTING));
                        }
                        break;

                    case 3:
                        FlurryManager.getInstance().sendLogEvent("button_header_sidemenu");
                        if(self.isSidemenuOpen()) {
                            self.applySidemenuType(SideMenuPosition.CALENDAR);
                        } else {
                            self.onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.CALENDAR));
                        }
                        break;

                    // This case only closes the side menu. It never opens one.
                    case 13:
                        self.closeSidemenuIfOpen();
                        break;

                    case 4:
                        FlurryManager.getInstance().sendLogEvent("button_sync");
                        self.startManualSync();
                        break;

                    case 2:
                        FlurryManager.getInstance().sendLogEvent("button_worktime");
                        FirebaseAnalyticsManager.getInstance().sendCategoryEvent("button_worktime");
                        // Opens the event editor for WORK_TIME entries, passing false as the
                        // second argument.
                        self.startEventEditor(EntryKind.WORK_TIME, false);
                        break;

                    case 1:
                        FlurryManager.getInstance().sendLogEvent("button_pasonamenu");
                        FirebaseAnalyticsManager.getInstance().sendCategoryEvent("button_pasonamenu");
                        // showPartnerMenu replaces this fragment in R.id.container. This fragment
                        // therefore stops, its message thread is shut down, and because it is
                        // being removed its theme provider is reset in onStop.
                        self.showPartnerMenu();
                        break;

                    default:
                        break;
                }
            }
        };

        DEFAULT_ACTIONS = new ToolbarActionHandler() {
            @Override
            public void apply(AgendaFragment self, MenuItem2 menuItem2) {
                // 項目の順序値で分岐
                switch(menuItem2.ordinal()) {
                    // In this table the cases that touch the side menu only switch drawer content
                    // with applySidemenuType. They never open a closed drawer, unlike the other
                    // two tables.
                    case 0:
                        self.applySidemenuType(SideMenuPosition.CALENDAR);
                        break;

                    // Diary and task lists share EventListActivity. Only the EventType value under
                    // PARAM_KEY_EVENT_LIST_TYPE tells them apart.
                    case 35: {
                        Intent intent = new Intent(self.getActivity(), EventListActivity.class);
                        intent.putExtra(PARAM_KEY_EVENT_LIST_TYPE, EventType.DIARY.value());
                        self.startActivity(intent);
                        break;
                    }

                    case 36: {
                        Intent intent = new Intent(self.getActivity(), EventListActivity.class);
                        intent.putExtra(PARAM_KEY_EVENT_LIST_TYPE, EventType.TASK.value());
                        self.startActivity(intent);
                        break;
                    }

                    case 37:
                        self.applySidemenuType(SideMenuPosition.NOTIFICATION);
                        break;

                    case 9:
                        self.applySidemenuType(SideMenuPosition.SETTING);
                        break;

                    case 3:
                        self.applySidemenuType(SideMenuPosition.CALENDAR);
                        break;

                    case 13:
                        self.closeSidemenuIfOpen();
                        break;

                    case 4:
                        self.startManualSync();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * メッセージ受信用ハンドラ
     */
    private Handler messageHandler;

    /**
     * UIメッセージ受信用ハンドラ
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), this);

    /**
     *　表示対象カレンダー
     */
    private ArrayList<CalendarId> calendarIds;

    /**
     * トゥールバーモード
     */
    private ToolbarBuilder.ToolbarType toolbarType;

    /**
     * メニュー種類（左）
     */
    private SideMenuPosition leftMenuType;

    /**
     * メニュー種類（右）
     */
    private SideMenuPosition rightMenuType;

    /**
     * カレンダーカラー選択対象
     */
    private CalendarSetId colorSelectTarget;

    /**
     * 画面向き（縦横判別用）
     */
    private Integer orientation;

    /**
     * タイムゾーン
     */
    private String timeZoneId;

    /**
     * These view references are assigned in onCreateView. Methods that can run before it, or after
     * the view is gone, null-check sidemenu, toolbar and refillContainer, but isSyncing uses
     * background directly.
     */
    private BackgroundView2 background;
    private JToolbar toolbar;
    private LinearLayout refillContainer;
    private SidemenuView sidemenu;

    /**
     * Extra key under which the diary or task EventType value is sent to EventListActivity.
     */
    private static final String PARAM_KEY_EVENT_LIST_TYPE = "arg_event_list_type";

    /**
     * The varargs are copied into an ArrayList under calendar_id. An explicit null array writes no
     * key, while a call with no ids writes an empty list, which onCreateView treats as no theming
     * target and ensureRefill treats as no calendar filter. A non-empty title is stored under
     * title.
     */
    public static AgendaFragment newInstance(String title, CalendarId... calendarId) {
        final Bundle args = new Bundle();
        if(!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        if(calendarId != null) {
            args.putParcelableArrayList("calendar_id", new ArrayList<CalendarId>(Arrays.asList(calendarId)));
        }
        final AgendaFragment fragment = new AgendaFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Delegates with a null title, so no title key is written.
     */
    public static AgendaFragment newInstance(CalendarId... calendarId) {
        return newInstance(null, calendarId);
    }

    /**
     *　リフィル領域
     */
    @Override
    protected ViewGroup getRefillContainer() {
        // Null until onCreateView has run.
        return refillContainer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, so the framework adds the returned view
        // to the container.
        final View view = inflater.inflate(R.layout.fragment_agenda, container, false);

        // 引数取得
        Bundle args = getArguments();
        // Every restorable field starts null. Saved state is read first, and arguments are read
        // only when there is no saved state, so after recreation the saved calendar ids win over
        // the original arguments.
        toolbarType = null;
        leftMenuType = null;
        rightMenuType = null;
        colorSelectTarget = null;
        orientation = null;
        timeZoneId = null;
        calendarIds = null;
        if (savedInstanceState != null) {
            // Missing keys leave the field null. A stored name that is not a ToolbarType constant
            // makes valueOf throw IllegalArgumentException.
            toolbarType = !savedInstanceState.containsKey("arg_toolbar_type") ? null : ToolbarBuilder.ToolbarType.valueOf(savedInstanceState.getString("arg_toolbar_type"));
            leftMenuType = !savedInstanceState.containsKey("arg_left_menu_type") ? null : SideMenuPosition.valueOfSelf(savedInstanceState.getInt("arg_left_menu_type"));
            rightMenuType = !savedInstanceState.containsKey("arg_right_menu_type") ? null : SideMenuPosition.valueOfSelf(savedInstanceState.getInt("arg_right_menu_type"));
            if (savedInstanceState.containsKey("arg_color_select_target")) {
                colorSelectTarget = savedInstanceState.getParcelable("arg_color_select_target");
            }
            timeZoneId = !savedInstanceState.containsKey("timezone_id") ? null : savedInstanceState.getString("timezone_id");
            if (savedInstanceState.containsKey("calendar_id")) {
                calendarIds = savedInstanceState.getParcelableArrayList("calendar_id");
            }

        } else if (args != null) {
            if(args.containsKey("calendar_id")) {
                calendarIds = args.getParcelableArrayList("calendar_id");
            }
        }

        toolbar = (JToolbar) view.findViewById(R.id.toolbar);
        toolbar.setOnItemClickListener(this);
        background = (BackgroundView2) view.findViewById(R.id.background);
        background.setOnHeaderHeightUpdateListener(this);
        background.setOnHeaderAvailableListener(this);
        refillContainer = (LinearLayout) view.findViewById(R.id.refill_container);
        sidemenu = (SidemenuView) view.findViewById(R.id.sidemenu);
        // The idle task holds only weak references, so it does not keep the fragment or view alive
        // and skips its work if either has been collected.
        final WeakReference<AgendaFragment> selfCache = new WeakReference<AgendaFragment>(this);
        final WeakReference<SidemenuView> sidemenuCache = new WeakReference<SidemenuView>(sidemenu);
        // Side-menu contents are built on idle instead of inline. onResume checks isCreated and
        // builds them itself if this task has not run yet.
        runWhenIdle(new Runnable() {
            @Override
            public void run() {
                final AgendaFragment self = selfCache.get();
                final SidemenuView sidemenu = sidemenuCache.get();
                if(self != null && sidemenu != null) {
                    sidemenu.createContents();
                    sidemenu.setTargetFragment(self);
                    sidemenu.setDrawerListener(self);
                    sidemenu.updatePadding();
                }
            }
        });
        // applyRefillKind closes any open menu, switches the base view mode, resets the toolbar,
        // updates the header and locks both drawers closed.
        applyRefillKind(resolveRefillKind());

        // Only the first calendar id is used to look up a style theme.
        CalendarId target = calendarIds != null && !calendarIds.isEmpty() ? calendarIds.get(0) : null;
        final WeakReference<Context> contextCache = new WeakReference<Context>(getActivity());
        final WeakReference<View> viewCache = new WeakReference<View>(view);
        final CalendarId targetCache = target;
        // The database read and JSON parse run off the main thread. The resulting theme, or null,
        // is applied in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Theme>() {
            @Override
            protected Theme doInBackground(Void... params) {
                Context context = contextCache.get();
                // A missing context or target, or a target without calendarValue, returns null,
                // and null resets the theme provider.
                if(context != null && targetCache != null && targetCache.calendarValue != null) {
                    QuatefenContract.Calendar calendar = CalendarRepository.getCalendar(context, targetCache.calendarValue);
                    JsonNode root = null;
                    // A style theme is considered only for QUATEFEN_CALENDARS owners with a non-empty
                    // owner mark.
                    if(calendar != null && SourceType.QUATEFEN_CALENDARS.equals(SourceType.valueOfSelf(calendar.type)) && !TextUtils.isEmpty(calendar.extension)) {
                        root = JsonUtils.parseTree(calendar.extension);
                    }
                    // A style node that is missing or JSON null also yields null. Only a present,
                    // non-null style builds a theme.
                    JsonNode style = root == null ? null : root.get("style");
                    if(style != null && !style.isNull()) {
                        // The anonymous ThemeSource2 reports the calendar's productId as theme id,
                        // returns null for name and URL, and exposes the calendar row itself.
                        final QuatefenContract.Calendar styled = calendar;
                        // the calendar's own style: no theme name, so the calendar names the archive
                        return new ThemeProviderFactory().createStyle(context, new ThemeSource2() {
                            @Override
                            public String getThemeId() {
                                return styled.productId;
                            }
                            @Override
                            public String getThemeName() {
                                return null;
                            }
                            @Override
                            public String getThemeUrl() {
                                return null;
                            }
                            @Override
                            public QuatefenContract.Calendar getCalendar() {
                                return styled;
                            }
                        }, new CalendarAccessor(context, calendar.rowId));
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Theme theme) {
                super.onPostExecute(theme);
                // The provider is set or reset on every run. A calendar without a style therefore
                // clears a theme installed earlier. The toolbar is then rebound with a null
                // source, but only if the view still exists.
                if(theme != null) {
                    ThemeManager.getInstance().setThemeProvider(theme);
                } else {
                    ThemeManager.getInstance().resetThemeProvider();
                }
                View view = viewCache.get();
                if(view != null) {
                    ToolbarBinder.bindWith(view, (com.quatefen.sdk_ui.theme.ThemeSource)null);
                }
            }
        }.execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is cleared on every resume, which also nulls toolbarType, so taps use
        // DEFAULT_ACTIONS until the left drawer opens.
        resetToolbar();

        int newOrientation = getActivity().getResources().getConfiguration().orientation;
        // Example: after recreation orientation is null. If the menu is open, any orientation
        // counts as changed and the open menu type is reapplied on idle, building the menu
        // contents first if needed.
        if (sidemenu.isOpen() && !Integer.valueOf(newOrientation).equals(orientation)) {
            final WeakReference<SidemenuView> sidemenuCache = new WeakReference<SidemenuView>(sidemenu);
            // The open type is captured now, while the drawers still show which side is open. It
            // is null if neither drawer is open.
            final SideMenuPosition openType = getOpenSidemenuType();
            runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    SidemenuView sidemenu = sidemenuCache.get();
                    if(sidemenu != null) {
                        if(!sidemenu.isCreated()) {
                            if(AppBuildConfig.debugEnabled) {
                                Log.w(TAG, "Uninitialized side menu.");
                            }
                            sidemenu.createContents();
                        }
                        sidemenu.setSidemenu(openType, true);
                    }
                }
            });
        }
        // Recorded after the check, so the next resume compares against this value.
        orientation = newOrientation;

        // タイムゾーンが推移した場合はカレンダー再描画
        String currentTimeZoneId = TimeZone.getDefault().getID();
        // Example: the fragment resumes under one zone id, the device zone changes while paused,
        // and it resumes again. The ids differ, so the calendar cache is cleared and an options
        // change with ShowAction is posted 300 ms later, which resets every EventManager.
        if(timeZoneId != null && !timeZoneId.equals(currentTimeZoneId)) {
            ViewCalendar.clearCache();
            final WeakReference<AgendaFragment> selfCache = new WeakReference<AgendaFragment>(this);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AgendaFragment self = selfCache.get();
                    if(self != null) {
                        self.onOptionsChanged(new ViewOptions().setShowAction(true));
                    }
                }
            }, 300L);
        }
        timeZoneId = currentTimeZoneId;

        // SideMenuSettings can require the side menu on resume. A null type falls back to MAIN,
        // and forced set to true reopens the menu even if one is already open.
        if(SideMenuSettings.getInstance().isSideMenuShown()) {
            final WeakReference<AgendaFragment> selfCache = new WeakReference<AgendaFragment>(this);
            final SideMenuPosition sideMenuType = SideMenuSettings.getInstance().getSideMenuType();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AgendaFragment self = selfCache.get();
                    if(self != null) {
                        self.showSidemenu(sideMenuType != null ? sideMenuType : SideMenuPosition.MAIN, true);
                    }
                }
            }, 300L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written, matching the containsKey checks in onCreateView. Menu
        // types travel as their int value and are read back with valueOfSelf.
        super.onSaveInstanceState(outState);
        if(toolbarType != null) {
            outState.putString("arg_toolbar_type", toolbarType.name());
        }
        if(leftMenuType != null) {
            outState.putInt("arg_left_menu_type", leftMenuType.value());
        }
        if(rightMenuType != null) {
            outState.putInt("arg_right_menu_type", rightMenuType.value());
        }
        if(colorSelectTarget != null) {
            outState.putParcelable("arg_color_select_target", colorSelectTarget);
        }
        if(orientation != null) {
            outState.putInt("arg_orientation", orientation);
        }
        if(timeZoneId != null) {
            outState.putString("timezone_id", timeZoneId);
        }
        if(calendarIds != null) {
            outState.putParcelableArrayList("calendar_id", calendarIds);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Creation is double-checked under the fragment's lock. onStop nulls the field under the
        // same lock, so every start after a stop builds a fresh thread.
        if(messageHandler == null) {
            synchronized (this) {
                if(messageHandler == null) {
                    final HandlerThread handlerThread = new HandlerThread("AgendaFragment:message");
                    // The crash handler is attached before start() is called on the thread.
                    AppUtils.attachCrashHandler(getActivity(), handlerThread);
                    handlerThread.start();
                    final WeakReference<AgendaFragment> selfCache = new WeakReference<AgendaFragment>(this);
                    // Each message carries a ViewOptions in obj. handleUpdateFlags runs on this
                    // background thread, then applyRefresh moves itself back to the main thread.
                    messageHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            final ViewOptions options = (ViewOptions)msg.obj;
                            AgendaFragment self = selfCache.get();
                            if(self != null) {
                                self.handleUpdateFlags(options);
                                self.applyRefresh(options);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            // Message 1 from onOptionsChanged is forwarded to the background handler, and any
            // message 1 still queued there is dropped, so bursts of changes process only the
            // latest options. The new message is obtained before removeMessages and is not queued
            // yet, so the removal cannot drop it. After onStop, messageHandler is null and the
            // options are discarded, but the message still counts as handled.
            case 1:
                if(messageHandler != null) {
                    Message newMsg = messageHandler.obtainMessage(1, msg.obj);
                    messageHandler.removeMessages(1);
                    messageHandler.sendMessage(newMsg);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(messageHandler != null) {
            synchronized (this) {
                // The field is nulled before the looper quits, so handleMessage stops forwarding.
                // From API 18, quitSafely lets messages that are already due finish, while quit
                // discards everything still queued.
                Thread thread = messageHandler.getLooper().getThread();
                messageHandler = null;
                if(thread instanceof HandlerThread) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ((HandlerThread) thread).quitSafely();
                    } else {
                        ((HandlerThread) thread).quit();
                    }
                } else {
                    thread.interrupt();
                }
            }
        }
        // The theme provider is reset only when the fragment is being removed, so a plain stop
        // keeps the calendar theme.
        if(isRemoving()) {
            ThemeManager.getInstance().resetThemeProvider();
        }
    }

    /**
     * Coalesces on the main thread by replacing any pending message 1. Two calls before the looper
     * runs deliver only the second options object. super.onOptionsChanged runs later, inside
     * applyRefresh.
     */
    @Override
    public void onOptionsChanged(ViewOptions options) {
        if(uiHandler != null) {
            final Message msg = uiHandler.obtainMessage(1, options);
            uiHandler.removeMessages(1);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the message thread. ShowTitle reapplies the active calendar from GeneralSettings,
     * and ShowAction resets every EventManager; the time-zone and completed-task paths both set
     * ShowAction.
     */
    private void handleUpdateFlags(ViewOptions options) {
        if(options.isShowTitle()) {
            //Fit Title Calendar
            CalendarId activeId = GeneralSettings.getInstance().getActiveCalendarId();
            QuatefenApplication.getInstance().applyCalendar(activeId);
        }
        if(options.isShowAction()) {
            for (EventManager eventManager : EventManager.getAll()) {
                eventManager.reset();
            }
        }
    }

    private void applyRefresh(final ViewOptions options) {
        // The first call comes from the background thread, so it reposts itself to the main thread
        // and returns. The reposted call passes this check and does the work.
        if(!ActivityUtils.isMainThread()) {
            final WeakReference<AgendaFragment> selfCache = new WeakReference<AgendaFragment>(this);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    AgendaFragment self = selfCache.get();
                    if(self != null) {
                        self.applyRefresh(options);
                    }
                }
            });
            return;
        }
        super.onOptionsChanged(options);
        if(options.isShowFooter()) {
            resetToolbar();
        }
        // At most one of lock, open or reset runs: divider takes precedence over icon, and icon
        // over badge. Divider or icon then also closes both drawers. Example: with divider and
        // badge set, the drawers are locked and closed, and the reset is skipped.
        if(options.isShowDivider()) {
            lockDrawers(Gravity.LEFT);
            lockDrawers(Gravity.RIGHT);

        } else if(options.isShowIcon()) {
            openDrawer(Gravity.LEFT);
            openDrawer(Gravity.RIGHT);

        } else if(options.isShowBadge()) {
            resetDrawer(Gravity.LEFT);
            resetDrawer(Gravity.RIGHT);
        }

        if(options.isShowDivider() || options.isShowIcon()) {
            closeDrawer(Gravity.LEFT);
            closeDrawer(Gravity.RIGHT);
        }

        // Views refresh only when options are enabled. ShowAction doubles as the reload flag and
        // ShowHeader as forceVisible.
        if(options.isEnabled()) {
            refreshViews(options.isShowAction(), options.isShowHeader());
        }
    }

    @Override
    public void refreshViews(boolean reload, boolean forceVisible) {
        // Wraps the base refresh with a header update, and TimingLog records the elapsed time
        // since start.
        long start = System.currentTimeMillis();
        super.refreshViews(reload, forceVisible);
        isSyncing();
        TimingLog.logInterval(start);
    }

    /**
     * Pushes the current view mode and selected date to the header background. With no refill or
     * no selected date, year, month and offset are passed as null. It uses background directly, so
     * it only runs after onCreateView.
     */
    public void isSyncing() {
        // ヘッダーの表示
        final RefillView2 refill = getRefill();
        final CalendarDate2 date = refill == null ? null : refill.getSelectedDate();
        background.setData(
                resolveRefillKind(),
                date == null ? null : date.getYear(),
                date == null ? null : date.getMonth(),
                date == null ? null : date.getOffset());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, "onActivityResult req:"+requestCode+" res:"+resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Code 30 is the request code onSelected uses for DisplaySettingActivity. Other codes and
        // non-OK results only reach super.
        if(30 == requestCode && Activity.RESULT_OK == resultCode) {
            // A missing intent or list is treated as an empty list, so all the checks below fail
            // and only the idle close still runs.
            List<String> effected = data == null ? null : data.getStringArrayListExtra("extra_effected_list");
            if(effected == null) effected = new ArrayList<>();
            // Completed-task changes need event reloading, which goes through onOptionsChanged.
            // The other display keys only need a redraw through refresh(). The first branch wins,
            // so if both kinds changed only the reload path runs.
            if(effected.contains("display_setting_completed_task")) {
                onOptionsChanged(new ViewOptions().setShowAction(true));

            } else if(
                    effected.contains("display_setting_text_size") ||
                    effected.contains("show_event_detail_on_calendar") ||
                    effected.contains("display_setting_eventlist_attach_calendar_name") ||
                    effected.contains("display_setting_eventlist_attach_editor") ||
                    effected.contains("display_setting_todo_count") ||
                    effected.contains("display_setting_google_calendar_color") ||
                    effected.contains("display_setting_arabic_calendar") ||
                    effected.contains("display_setting_event_count_view_mode") ||
                    effected.contains("display_setting_event_count_view_type") ||
                    effected.contains("display_setting_event_color_type") ||
                    effected.contains("display_setting_calendar_cell_height") ||
                    effected.contains("display_setting_calendar_minimum_week") ||
                    effected.contains("display_setting_calendar_attach_icon") ||
                    effected.contains("display_setting_calendar_out_of_month") ||
                    effected.contains("display_setting_important_count")
                    ) {
                refresh();
            }

            // A toolbar position change rebuilds the toolbar and re-seats both drawers. That key
            // and two others also clear the refill selection.
            if(effected.contains("display_setting_toolbar_position")) {
                resetToolbar();
                lockDrawers(Gravity.LEFT);
                lockDrawers(Gravity.RIGHT);
            }

            if(effected.contains("display_setting_toolbar_position") || effected.contains("show_event_detail_on_calendar") || effected.contains("display_setting_selector_mode")) {
                clearRefillSelection();
            }

            // After every OK result from code 30, the side menu that launched the setting is
            // closed on idle, if the fragment still exists.
            final WeakReference<AgendaFragment> selfCache = new WeakReference<AgendaFragment>(this);
            runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    AgendaFragment self = selfCache.get();
                    if(self != null) self.closeSidemenuIfOpen();
                }
            });
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back first closes an open side menu, then consults handleRefillBack. The base handler
        // sees the key only if both return false.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(closeSidemenuIfOpen()) {
                return true;
            }
            if(handleRefillBack()) {
                return true;
            }
        }
        return super.onKey(v, keyCode, event);
    }

    @Override
    public void onSizeChanged(int headerHeight, int footerHeight) {
        // The container's top margin follows the header height for Frame or Linear layout params;
        // any other params type is left unchanged. The footer height is passed to the refill's
        // isDayVisible.
        if(refillContainer != null) {
            ViewGroup.LayoutParams layoutParams = refillContainer.getLayoutParams();
            if(layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams)layoutParams).topMargin = headerHeight;
            } else if(layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams)layoutParams).topMargin = headerHeight;

            }
        }

        final RefillView2 refill = getRefill();
        if(refill != null) {
            refill.isDayVisible(footerHeight);
        }
    }

    /**
     * Viewバインド
     */
    @Override
    public void onRefill(CalendarDate2 date) {
        // A null date leaves the header unchanged, whereas isSyncing writes nulls in that case.
        super.onRefill(date);
        if(date != null) {
            background.setData(resolveRefillKind(), date.getYear(), date.getMonth(), date.getOffset());
        }
    }

    @Override
    public boolean isEnabledState() {
        // 活動状態
        return false;
    }

    @Override
    public boolean isActive() {
        // アクティブ状態
        return false;
    }

    @Override
    protected ViewMode resolveRefillKind() {
        return ViewMode.TIMEVIEW;
    }

    @Override
    protected synchronized RefillView2 ensureRefill() {
        RefillView2 refill = getRefill();
        ViewMode refillType = resolveRefillKind();
        if(refill == null || !refillType.equals(refill.getEventStore())) {
            if(calendarIds != null && !calendarIds.isEmpty()) {
                refill = new TimeviewRefillFragment(getDrawExecutor(), EventManager.getDefault(), calendarIds.toArray(new CalendarId[calendarIds.size()]));
            } else {
                refill = new TimeviewRefillFragment(getDrawExecutor(), EventManager.getDefault());
            }
            ((TimeviewRefillFragment) refill).setHost(this);
            setRefill(refill);
        }
        return refill;
    }

    @Override
    public synchronized void applyRefillKind(ViewMode kind) {
        // Any open side menu is closed first. After the base switch, toolbarType is cleared, the
        // header is refreshed, and both drawers are locked closed, so they stay shut until a later
        // call changes the lock mode.
        closeSidemenuIfOpen();
        super.applyRefillKind(kind);

        getRefill();
        toolbarType = null;
        resetToolbar();
        isSyncing();

        SidemenuView sidemenu = this.sidemenu;
        if (sidemenu != null) {
            sidemenu.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
            sidemenu.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }
    }

    @Override
    protected void setRefillViewMode(int mode) {}

    public void requestCalendarReload() {
        // Both reload paths go through ensureRefill, so calling them before a refill exists
        // creates one. A refill that is not an ArgumentHandler ignores the call.
        reloadCalendar();
    }

    public void reloadCalendar() {
        RefillView2 refillView2 = ensureRefill();
        if(refillView2 instanceof ArgumentHandler) {
            ((ArgumentHandler)refillView2).handle();
        }
    }

    public void fillEvents() {
        RefillView2 refillView2 = ensureRefill();
        if(refillView2 instanceof ArgumentReceiver) {
            ((ArgumentReceiver)refillView2).receive();
        }
    }

    private SideMenuPosition getOpenSidemenuType() {
        // The left drawer is checked before the right. Null is returned when neither is open or
        // the side-menu view is missing.
        if(sidemenu == null) {
            return null;
        } else if(sidemenu.isDrawerOpen(Gravity.LEFT)) {
            return getLeftMenuType();
        } else if(sidemenu.isDrawerOpen(Gravity.RIGHT)) {
            return getRightMenuType();
        }
        return null;
    }

    private SideMenuPosition getLeftMenuType() {
        return leftMenuType == null ? SideMenuPosition.MAIN : leftMenuType;
    }
    private void setLeftMenuType(SideMenuPosition type) {
        this.leftMenuType = type;
    }

    private SideMenuPosition getRightMenuType() {
        return rightMenuType == null ? SideMenuPosition.MAIN : rightMenuType;
    }
    private void setRightMenuType(SideMenuPosition type) {
        this.rightMenuType = type;
    }

    private ToolbarBuilder.ToolbarType getToolbarType() {
        return toolbarType;
    }

    private void applySidemenuType(SideMenuPosition type) {
        // A type that counts as both left and right updates both stored types. The menu then shows
        // the type and refreshes only the drawer given by type.gravity(). Unlike showSidemenu,
        // this never opens a closed drawer.
        if(type.isRightMenu()) {
            setRightMenuType(type);
        }
        if(type.isLeftMenu()) {
            setLeftMenuType(type);
        }
        if(sidemenu != null) {
            sidemenu.applySidemenu(type);
            sidemenu.refresh(type.gravity());
        }
    }

    public void applyToolbarType(ToolbarBuilder.ToolbarType type) {
        // clearToolbar nulls toolbarType, so the assignment must come after it for the type to
        // stick.
        clearToolbar();
        toolbarType = type;
    }
    /**
     * resetToolbar and clearToolbar do the same thing: empty the JToolbar if it exists and null
     * toolbarType.
     */
    private void resetToolbar() {
        clearToolbar();
    }
    private void clearToolbar() {
        if(toolbar != null) {
            ToolbarBuilder.clearToolbar(toolbar);
        }
        toolbarType = null;
    }

    @Override
    public void onItemClick(JToolbar toolbar, ToolbarItem item) {
        final ToolbarBuilder.ToolbarType toolbarType = getToolbarType();
        // A key that is not a MenuItem2 name is treated as a URI. With the side menu open the tap
        // only closes it; otherwise the URI is launched and logged with its url.
        MenuItem2 menuItem = MenuItem2.valueOfSelf(item.key);
        if(menuItem == null) {
            //リンク先に対応するメニューが無い:リンクを開く
            if(closeSidemenuIfOpen()) {
                //NO OP
            } else {
                ActivityUtils.launchUri(getActivity(), item.key);
                FlurryManager.getInstance().sendLogEventWithPairs("toolbar_link_button", new String[][]{{"url", item.key}});
            }
            return;
        }

        // Example: when the left drawer opens on this screen, toolbarType becomes TIMEVIEW and
        // taps use TIMEVIEW_ACTIONS. Once the drawers close, resetToolbar runs, toolbarType is
        // null, and taps use DEFAULT_ACTIONS.
        ToolbarActionHandler actions;
        if(ToolbarBuilder.ToolbarType.QUATEFEN_MAIN.equals(toolbarType)) {
            actions = MAIN_ACTIONS;
        } else if(ToolbarBuilder.ToolbarType.TIMEVIEW.equals(toolbarType)) {
            actions = TIMEVIEW_ACTIONS;
        } else {
            actions = DEFAULT_ACTIONS;
        }
        if(actions != null) {
            actions.apply(this, menuItem);
            return;
        }
        return;
    }


    public void lockDrawers(int gravity) {
        if(sidemenu != null) {
            // Gravity is tested as a bit mask. Gravity.LEFT is 3 and Gravity.RIGHT is 5, so
            // passing RIGHT gives 5 & 3 = 1, which is not 3. Only the right menu type is applied,
            // and refresh still receives 5.
            if((gravity & Gravity.LEFT) == Gravity.LEFT) {
                sidemenu.setSidemenu(getLeftMenuType(), true);
            }
            if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                sidemenu.setSidemenu(getRightMenuType(), true);
            }
            sidemenu.refresh(gravity);
        }
    }
    /**
     * openDrawer, closeDrawer and resetDrawer forward gravity to the side menu's refresh,
     * resumeMenu and updateMenu respectively. Each does nothing before onCreateView.
     */
    public void openDrawer(int gravity) {
        if(sidemenu != null) {
            sidemenu.refresh(gravity);
        }
    }
    public void closeDrawer(int gravity) {
        if(sidemenu != null) {
            sidemenu.resumeMenu(gravity);
        }
    }
    public void resetDrawer(int gravity) {
        if(sidemenu != null) {
            sidemenu.updateMenu(gravity);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if(drawerView != null) {
            drawerView.getId();
        }
        if(sidemenu != null) {
            // Padding is recomputed on every slide callback.
            sidemenu.updatePadding();
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The drawer view's id decides which stored type the menu shows, and other ids change
        // nothing. Opening the left drawer also sets the toolbar type, which in this class is
        // TIMEVIEW because resolveRefillKind returns TIMEVIEW.
        int id = drawerView == null ? View.NO_ID : drawerView.getId();
        SidemenuView sidemenu = this.sidemenu;
        if(id == R.id.left_drawer) {
            if(sidemenu != null) {
                sidemenu.applySidemenu(getLeftMenuType());
            }

        } else if(id == R.id.right_drawer) {
            if(sidemenu != null) {
                sidemenu.applySidemenu(getRightMenuType());
            }

        }

        if(id == R.id.left_drawer) {
            ViewMode refillType = resolveRefillKind();
            if(ViewMode.TIMEVIEW.equals(refillType)) {
                applyToolbarType(ToolbarBuilder.ToolbarType.TIMEVIEW);

            } else {
                applyToolbarType(ToolbarBuilder.ToolbarType.QUATEFEN_MAIN);

            }
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Closing either drawer pauses the menu's list views. Closing the right drawer also
        // forgets its type, so the next right open shows MAIN unless a type is set again; the left
        // type is kept.
        int id = drawerView == null ? View.NO_ID : drawerView.getId();
        if(id == R.id.left_drawer) {
            if(sidemenu != null) {
                sidemenu.pauseListViews();
            }

        } else if(id == R.id.right_drawer) {
            if(sidemenu != null) {
                sidemenu.pauseListViews();
            }
            setRightMenuType(null);

        }

        if(drawerView != null) {
            final WeakReference<AgendaFragment> selfCache = new WeakReference<AgendaFragment>(this);
            final WeakReference<SidemenuView> sidemenuCache = new WeakReference<SidemenuView>(sidemenu);
            // Posted with zero delay so the check runs after this callback returns. The toolbar is
            // reset only when no menu is still open, which keeps the drawer toolbar while the
            // other drawer remains open.
            drawerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AgendaFragment self = selfCache.get();
                    SidemenuView sidemenu = sidemenuCache.get();
                    if(sidemenu == null || !sidemenu.isOpen()) {
                        if(self != null) {
                            self.resetToolbar();
                        }
                    }
                }
            }, 0L);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // States 0, 1 and 2 all recompute padding, and any other value is ignored.
        switch(newState) {
            case 0:
                if (sidemenu != null) {
                    sidemenu.updatePadding();
                }
                break;

            case 1:
                if (sidemenu != null) {
                    sidemenu.updatePadding();
                }
                break;

            case 2:
                if (sidemenu != null) {
                    sidemenu.updatePadding();
                }
                break;

            default:
                break;
        }
    }

    public boolean handleRefillBack() {
        // Reports whether the refill has a selection, and returns false when no refill exists,
        // letting Back fall through to the base handler.
        RefillView2 refill = getRefill();
        if(refill != null) {
            return refill.hasSelection();
        }
        return false;
    }

    /**
     * Returns true only when it closed something. Callers use this to swallow the tap or key that
     * triggered it.
     */
    public boolean closeSidemenuIfOpen() {
        if(sidemenu != null && sidemenu.isOpen()) {
            sidemenu.closeOpenMenus();
            return true;
        }
        return false;
    }
    public boolean isSidemenuOpen() {
        if(sidemenu != null) {
            return sidemenu.isOpen();
        } else {
            return false;
        }
    }
    public void openSidemenu(SideMenuPosition type) {
        showSidemenu(type, false);
    }

    /**
     * Acts as a toggle unless forced. Closed with forced false: it stores the type and opens. Open
     * with forced false: it only closes. Open with forced true: it closes, applies the type, and
     * reopens at type.gravity() 200 ms later if the fragment and view still exist. Type must be
     * non-null whenever a drawer is opened, because gravity() is called on it.
     */
    public void showSidemenu(final SideMenuPosition type, boolean forced) {
        if (sidemenu == null) {
            return;
        }
        final boolean opened = sidemenu.isOpen();
        if(opened) {
            sidemenu.closeOpenMenus();
        }
        if(!opened || forced) {
            if(type != null && type.isRightMenu()) {
                setRightMenuType(type);
            }
            if(type != null && type.isLeftMenu()) {
                setLeftMenuType(type);
            }
            if(opened) {
                final WeakReference<SidemenuView> sidemenuCache = new WeakReference<SidemenuView>(sidemenu);
                final WeakReference<AgendaFragment> selfCache = new WeakReference<AgendaFragment>(this);
                sidemenu.applySidemenu(type);
                // The reopen is delayed after closeOpenMenus. The runnable holds only weak
                // references, so a destroyed fragment or view simply skips it.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SidemenuView sidemenu = sidemenuCache.get();
                        AgendaFragment fragment = selfCache.get();
                        if(sidemenu != null && fragment != null) {
                            sidemenu.open(type.gravity());
                        }
                    }
                }, 200L);
            } else {
                sidemenu.open(type.gravity());
            }
        }
    }

    @Override
    public void onAction(ActionRequest request) {
        // Three show actions map to fixed menu types. Every path here is forced, so a second
        // request with a menu already open switches it instead of closing it.
        switch(request.getType()) {
            case SHOW_SETTING:
                showSidemenu(SideMenuPosition.SETTING, true);
                break;

            case SHOW_CALENDAR_SETTING:
                showSidemenu(SideMenuPosition.CALENDAR, true);
                break;

            case SHOW_CALENDAR:
                showSidemenu(SideMenuPosition.MAIN, true);
                break;

            case SHOW_SIDEMENU:
                // The first argument is used when it is a SideMenuPosition. Otherwise the current
                // menu type is kept if it is CALENDAR or SETTING, and anything else falls back to
                // SETTING.
                Object[] args = !request.hasArgs() ? null : request.getArgs();
                if(args != null && args.length >= 1 && args[0] instanceof SideMenuPosition) {
                    SideMenuPosition position = (SideMenuPosition)args[0];
                    showSidemenu(position, true);
                } else {
                    SideMenuPosition position = sidemenu.getSidemenuType();
                    if(SideMenuPosition.CALENDAR.equals(position) || SideMenuPosition.SETTING.equals(position)) {
                        showSidemenu(position, true);
                    } else {
                        showSidemenu(SideMenuPosition.SETTING, true);
                    }
                }
                break;

            default:
                super.onAction(request);
                break;
        }
    }

    @Override
    public void onSelected(SelectableItem item) {
        // Values that are not MenuItem2 names are matched against fixed private keys. Unmatched
        // values are ignored.
        final MenuItem2 menu = MenuItem2.valueOfSelf(item.value);
        if(menu == null) {
            if ("@@private/debug/dbdump@@".equals(item.value)) {

                final FragmentActivity activity = getActivity();
                // Both storage permissions must be granted. Otherwise request code 42 asks for
                // them, and onRequestPermissionsResult runs the backup after checking again.
                int read = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                int write = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (read != PackageManager.PERMISSION_GRANTED || write != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(QuatefenConstants.STORAGE_PERMISSIONS, 42);
                } else {
                    DatabaseBackup.backupDatabases(getActivity());
                }

            } else if ("@@private/debug/purchase_test_product@@".equals(item.value)) {

                final FragmentActivity activity = getActivity();
                final BillingCallback billingCallback = BillingCallbackProvider.getBillingCallback(activity);
                // Both billing test entries need a billing callback and an activity that
                // implements BillingCallbacks.Listener; otherwise nothing happens.
                if(billingCallback != null && activity instanceof BillingCallbacks.Listener) {
                    billingCallback.showSubscriptionError(activity, (BillingCallbacks.Listener)activity);
                }
            } else if ("@@private/debug/cancel_test_product@@".equals(item.value)) {
                final FragmentActivity activity = getActivity();
                final BillingCallback billingCallback = BillingCallbackProvider.getBillingCallback(activity);
                if(billingCallback != null && activity instanceof BillingCallbacks.Listener) {
                    billingCallback.showSubscriptionFailure(activity, (BillingCallbacks.Listener)activity);
                }

            } else if (("@@private/sync@@").equals(item.value) ) {
                startManualSync();

            } else if (("@@private/premium_ad@@").equals(item.value) ) {
                // Premium users toggle hide_premium_ad, which defaults to false, then both drawers
                // are closed and reset and the screen refreshed so the change shows at once. Other
                // users get dialog 513.
                if(PremiumBilling.getInstance().isPremiumActive(getActivity())) {
                    GeneralSettings.getInstance().putBoolean("hide_premium_ad", !GeneralSettings.getInstance().getBoolean("hide_premium_ad", false));
                    closeDrawer(Gravity.LEFT);
                    closeDrawer(Gravity.RIGHT);
                    resetDrawer(Gravity.LEFT);
                    resetDrawer(Gravity.RIGHT);
                    refresh();

                } else {
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 513
                            , new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.premium_function)
                            .setMessageId(R.string.error_not_available_premium_ad)
                            .setPositiveButton(R.string.purchase_quatefen_premium)
                            .setNegativeButton(R.string.cancel)
                    );
                    com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
                }

            } else if (("@@private/password_lock@@").equals(item.value) ) {
                if(PremiumBilling.getInstance().isPremiumActive(getActivity())) {
                    Intent intent = null;
                    // Lock settings open when a lock is already enabled, and the lock menu opens
                    // otherwise. Both use request code 22, which onActivityResult here passes only
                    // to super.
                    if(LockManager.getInstance().isLockEnabled() ){
                        intent = new Intent(getActivity(), LockSettingsActivity.class);
                    } else {
                        intent = new Intent(getActivity(), LockMenuActivity.class);
                    }
                    startActivityForResult(intent, 22);

                } else {
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 513
                            , new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.premium_function)
                            .setMessageId(R.string.error_not_available_premium_lock)
                            .setPositiveButton(R.string.purchase_quatefen_premium)
                            .setNegativeButton(R.string.cancel)
                    );
                    com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
                }

            } else if(("@@private/user_request@@").equals(item.value) ) {
                startActivity(new Intent(getActivity(), UserRequestActivity.class));

            } else if(("@@private/premium_purchase@@").equals(item.value) ) {
                startActivity(new Intent(getActivity(), PremiumActivity.class));

            } else if("@@private/decrement_agreement_version".equals(item.value)) {
                Toast toast;
                // The toast text depends only on whether AgreementMilestone.decrement reports
                // success.
                if(AgreementMilestone.decrement(getActivity())) {
                    toast = Toast.makeText(getActivity(), "下げました", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(getActivity(), "下げることが出来ません", Toast.LENGTH_SHORT);
                }
                toast.show();
            } else if("@@private/set_app_version".equals(item.value)) {
                // The input is prefilled with the stored app_version. OK stores the field's text
                // exactly as typed, and cancel leaves the setting unchanged.
                final String appVersionOriginal = GeneralSettings.getInstance().getString("app_version", "");
                final EditText input = new EditText(getActivity());
                input.setText(appVersionOriginal);
                new AlertDialog.Builder(getActivity())
                        .setTitle("バージョンを入力して下さい")
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String appVersion = input.getText().toString();
                                GeneralSettings.getInstance().putString("app_version", appVersion);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();

            }

        } else {
            // 項目の順序値で分岐
            switch (menu.ordinal()) {
                // Raw ordinals again. This case repeats the premium-gated market flow of the
                // toolbar with request code 3.
                case 41:
                    if(ActivityUtils.isNetworkConnected(getActivity())) {
                        if (PremiumBilling.getInstance().isPremiumActive(getActivity())) {
                            startActivityForResult(new Intent(getActivity(), ProvisionalMarketActivity.class), 3);
                            FlurryManager.getInstance().sendLogEvent("content_site");
                        } else {
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 513
                                    , new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.premium_function)
                                    .setMessageId(R.string.error_not_available_premium_market)
                                    .setPositiveButton(R.string.purchase_quatefen_premium)
                                    .setNegativeButton(R.string.cancel)
                            );
                            com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
                        }
                    }
                    break;

                // These cases open setting dialogs bound to this fragment, or setting activities,
                // each with its own request code. Of those codes, only 30 is acted on in
                // onActivityResult here.
                case 18:
                    ListSettingDialog listSettingDialog = ListSettingDialog.newInstance(this);
                    com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), listSettingDialog);
                    break;

                case 19:
                    startActivityForResult(new Intent(getActivity(), CloudSettingActivity.class), 11);
                    break;

                case 20:
                    NotificationSettingDialog dialog = NotificationSettingDialog.newInstance(this);
                    com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), dialog);
                    break;

                case 21:
                    StartWeekDialog startWeekDialog = StartWeekDialog.newInstance(this);
                    com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), startWeekDialog);
                    break;

                case 26:
                    startActivityForResult(new Intent(getActivity(), HolidaySettingActivity.class), 21);
                    break;

                case 28:
                    startActivityForResult(new Intent(getActivity(), GenderSettingActivity.class), 25);
                    break;

                case 29:
                    startActivityForResult(new Intent(getActivity(), WeatherSettingActivity.class), 27);
                    break;

                case 30:
                    startActivityForResult(new Intent(getActivity(), DisplaySettingActivity.class), 30);
                    break;

                case 27:
                    // Terms of use open with extra_startup set to false and request code 2.
                    Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
                    intent.putExtra("extra_startup", false);
                    startActivityForResult(intent, 2);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onButtonClicked(int dialogId, Bundle args, DialogInterface dialog, int which) {
        // Dialog 513 is used by every premium prompt shown in this class. Only its positive button
        // acts, by opening PremiumActivity; other dialog ids go to the base class.
        switch(dialogId) {
            case 513:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(new Intent(getActivity(), PremiumActivity.class));
                }
                break;
            default:
                super.onButtonClicked(dialogId, args, dialog, which);
                break;
        }
    }

    @Override
    public void setToolbarPosition(ToolbarPosition position) {
        // The position argument is not read. The toolbar is cleared, both drawers re-seated and
        // the refill selection cleared, matching what onActivityResult does for the toolbar
        // position key.
        resetToolbar();
        lockDrawers(Gravity.LEFT);
        lockDrawers(Gravity.RIGHT);
        clearRefillSelection();
    }

    @Override
    public void setShowToday(Boolean isShow) {
        // This setter and the four below ignore their argument and only clear the refill
        // selection.
        clearRefillSelection();
    }

    @Override
    public void setShowTomorrow(Boolean isShow) {
        clearRefillSelection();
    }

    @Override
    public void setShowAnew(Boolean isShow) {
        clearRefillSelection();
    }

    @Override
    public void setShowTodo(Boolean isShow) {
        clearRefillSelection();
    }

    @Override
    public void setRefillSetting(TimeviewRefillSetting setting) {
        clearRefillSelection();
    }

    /**
     * Shows the portal's my-page menu in place of this screen.
     */
    private void showPartnerMenu() {
        // The replace is committed without adding to the back stack, so the fragment manager
        // cannot pop back to this fragment.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MyPageMenuFragment.newInstance())
                .commit();
    }

    @Override
    public void openSettings() {
        // Uses the same switch-or-open logic as the settings toolbar items.
        if(isSidemenuOpen()) {
            applySidemenuType(SideMenuPosition.SETTING);
        } else {
            onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU, SideMenuPosition.SETTING));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            // Code 42 checks both permissions again instead of reading grantResults. The backup
            // runs only when both are now granted, whatever subset the prompt covered.
            case 42: {
                final FragmentActivity activity = getActivity();
                final int read = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                final int write = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED) {
                    DatabaseBackup.backupDatabases(getActivity());
                }
            }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
