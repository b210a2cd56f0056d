/*
 * Hosts the left and right side menus of a two-drawer layout. It looks up the list views, header
 * and footer slots and toolbar buttons among its children, switches the left menu between
 * calendar, setting and information modes, and forwards button taps to the target fragment as
 * action requests. createContents must run once before any menu can be applied, because
 * applySidemenu returns false until then. refresh, resumeMenu and updateMenu then act on whichever
 * side a gravity selects and skip a side marked hidden. The chosen menu type, its key and date,
 * and each side's visibility go into a SavedState parcel, and the last type is also kept in
 * general settings.
 */
package com.quatefen.open.view.sidemenu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.JToolbar;
import com.quatefen.open.widget.DrawerLayout;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ViewScaler;
import com.quatefen.sdk_ui.view.BorderView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * サイドメニュー表示領域
 */
public class SidemenuView extends DrawerLayout
implements View.OnClickListener, IViewInstanceState, EventHandler {
    private static final String TAG = SidemenuView.class.getSimpleName();

    /** リスト表示の表示範囲位置 */
    private static int[] GRAVITIES = {
            Gravity.START | Gravity.LEFT,
            Gravity.END | Gravity.RIGHT
    };

    /**
     * Holds only the side lists found by initViews, left first. It stays null until then, so
     * clearHeaders, pauseListViews and onEventChanged check for null before looping.
     */
    private List<SideListView> listViews;
    /** 表示中リストコントロール */
    private LeftMenuListView leftMenuList;
    /**
     * Header and footer slots for each side, with the border view shown and hidden alongside each
     * slot. All of them are looked up in initViews and may stay null if the layout lacks the id.
     */
    private FrameLayout leftHeader;
    private FrameLayout leftFooter;
    private BorderView leftHeaderBorder;
    private BorderView leftFooterBorder;
    private RightMenuListView rightMenuList;
    private FrameLayout rightHeader;
    private FrameLayout rightFooter;
    private BorderView rightHeaderBorder;
    private BorderView rightFooterBorder;
    /** ボタンメニューコントロール */
    private LinearLayout rightButtonContainer;
    /**
     * Right-side buttons; initViews binds them by index to the four ToolbarItem entries NEW_EVENT,
     * TODAY, CHECK and PREFERENCES.
     */
    private JToolbarButton addNewButton;
    private JToolbarButton todayButton;
    private JToolbarButton rightCheckButton;
    private JToolbarButton settingButton;
    /**
     * The left container only gets bottom padding from updatePadding, while its two buttons only
     * get this view as click listener, with no toolbar binding.
     */
    private LinearLayout leftButtonContainer;
    private JToolbarButton leftCheckButton;
    private JToolbarButton leftCalendarButton;
    /** サイドメニューツールバー */
    private JToolbar toolbar;

    /** コントロール構築済みフラグ */
    private boolean contentsCreated = false;
    /** サイドメニュータイプ */
    private SideMenuPosition sidemenuType = null;
    /** サイドメニューパラメタ */
    private SideMenuKey sidemenuParam = null;
    /** 選択中日付 */
    private Integer selectedDate = null;
    /** コントロールを呼び出しているFragment */
    private Fragment targetFragment = null;

    /** 招待情報エリアの表示状態 */
    private boolean invitationVisible = false;

    /** 表示範囲位置ごとの表示フラグ */
    private final boolean[] gravityVisible = new boolean[GRAVITIES.length];

    /**
     * Every constructor marks both sides visible, so gravityVisible starts as all true and
     * parallels GRAVITIES by index: 0 is the left side, 1 the right.
     */
    public SidemenuView(Context context) {
        super(context);
        for (int i=0; i<GRAVITIES.length; i++) {
            gravityVisible[i] = true;
        }
    }

    public SidemenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i=0; i<GRAVITIES.length; i++) {
            gravityVisible[i] = true;
        }
    }

    public SidemenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        for (int i=0; i<GRAVITIES.length; i++) {
            gravityVisible[i] = true;
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 親のサイズ指定に従う
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        // Both specs are forced to EXACTLY with the size the parent passed. For example, AT_MOST
        // 1080 becomes EXACTLY 1080, so the drawer layout always fills the offered space instead
        // of wrapping its content.
        int widthSpecMode = MeasureSpec.EXACTLY;
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.EXACTLY;

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode),
                MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases list contents and empties both header and footer slots before the detach
        // reaches the superclass.
        clearHeaders();
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is wrapped so that restoring can unwrap it with getSuperState
        // before reading this view's own fields.
        Parcelable state = super.onSaveInstanceState();
        SavedState ss = new SavedState(state);
        ss.created = contentsCreated;
        ss.sidemenuType = sidemenuType;
        ss.sidemenuParam = sidemenuParam;
        ss.selectedDate = selectedDate;

        // Maps the index-based visibility flags onto the named left and right fields. The left
        // test comes first, so an entry is never stored as both sides.
        for (int i=0; i<GRAVITIES.length; i++) {
            if ((GRAVITIES[i] & Gravity.LEFT) == Gravity.LEFT) {
                ss.leftGravityVisible = gravityVisible[i];
            } else if ((GRAVITIES[i] & Gravity.RIGHT) == Gravity.RIGHT) {
                ss.rightGravityVisible = gravityVisible[i];
            }
        }
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A parcel from another type goes straight to the superclass, and none of this view's
        // fields change.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The menu type, key and date are restored into fields only; nothing is redrawn or
        // reapplied here.
        sidemenuType = ss.sidemenuType;
        sidemenuParam = ss.sidemenuParam;
        selectedDate = ss.selectedDate;

        // A missing flag (null Boolean) restores that side as hidden, not as the visible default
        // set by the constructors.
        for (int i=0; i< GRAVITIES.length; i++) {
            if ((GRAVITIES[i] & Gravity.LEFT) == Gravity.LEFT) {
                gravityVisible[i] = ss.leftGravityVisible == null? false: ss.leftGravityVisible;
            } else if ((GRAVITIES[i] & Gravity.RIGHT) == Gravity.RIGHT) {
                gravityVisible[i] = ss.rightGravityVisible == null? false: ss.rightGravityVisible;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A null view maps to id -1 and falls through to the empty default case.
        switch (view == null? -1: view.getId()) {
            // Each case except TODAY sends an ActionRequest only when the target fragment
            // implements ActionRequest.ActionListener; otherwise the tap does nothing.
            case R.id.right_menu_add_new: {
                Fragment fragment = getTargetFragment();
                if (fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment).onAction(new ActionRequest(ActionRequest.ActionType.ADD_NEW_EVENT));
                }
            }
            break;
            // TODAY is handled inside this view by refreshing the right list's data adapter,
            // without involving the fragment.
            case R.id.right_menu_today: {
                if (rightMenuList != null) {
                    rightMenuList.refreshDataListAdapter();
                }
            }
            break;
            // The right and left check buttons both send SHOW_CALENDAR_SETTING.
            case R.id.right_menu_check: {
                Fragment fragment = getTargetFragment();
                if (fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_CALENDAR_SETTING));
                }
            }
            break;
            case R.id.right_menu_setting: {
                Fragment fragment = getTargetFragment();
                if (fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SETTING));
                }
            }
            break;
            case R.id.left_menu_check: {
                Fragment fragment = getTargetFragment();
                if (fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_CALENDAR_SETTING));
                }
            }
            break;
            case R.id.left_menu_calendar: {
                Fragment fragment = getTargetFragment();
                if (fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_CALENDAR));
                }
            }
            break;
            default: {
            }
            break;
        }
    }

    public void setTargetFragment(Fragment target) {
        // The fragment is stored for onClick and for the left footer toolbar. It is also pushed to
        // whichever lists have already been looked up.
        targetFragment = target;
        if (leftMenuList != null) {
            leftMenuList.setTargetFragment(target);
        }
        if (rightMenuList != null) {
            rightMenuList.setTargetFragment(target);
        }
    }

    public final Fragment getTargetFragment() {
        return targetFragment;
    }

    /**
     * コントロールの初期化を行います。
     */
    private boolean initViews() {
        // リストの初期化
        leftMenuList = (LeftMenuListView) findViewById(R.id.left_menu_list);
        leftHeader = (FrameLayout) findViewById(R.id.left_menu_header);
        leftFooter = (FrameLayout) findViewById(R.id.left_menu_footer);
        leftHeaderBorder = (BorderView) findViewById(R.id.left_menu_header_border);
        leftFooterBorder = (BorderView) findViewById(R.id.left_menu_footer_border);
        rightMenuList = (RightMenuListView) findViewById(R.id.right_menu_list);
        rightHeader = (FrameLayout) findViewById(R.id.right_menu_header);
        rightFooter = (FrameLayout) findViewById(R.id.right_menu_footer);
        rightHeaderBorder = (BorderView) findViewById(R.id.right_menu_header_border);
        rightFooterBorder = (BorderView) findViewById(R.id.right_menu_footer_border);
        rightButtonContainer = (LinearLayout) findViewById(R.id.right_button_menu_container);
        addNewButton = (JToolbarButton) findViewById(R.id.right_menu_add_new);
        todayButton = (JToolbarButton) findViewById(R.id.right_menu_today);
        rightCheckButton = (JToolbarButton) findViewById(R.id.right_menu_check);
        settingButton = (JToolbarButton) findViewById(R.id.right_menu_setting);
        leftButtonContainer = (LinearLayout) findViewById(R.id.left_button_menu_container);
        leftCheckButton = (JToolbarButton) findViewById(R.id.left_menu_check);
        leftCalendarButton = (JToolbarButton) findViewById(R.id.left_menu_calendar);

        // リストビューの初期化
        listViews = new ArrayList<SideListView>();
        if (leftMenuList != null) {
            listViews.add(leftMenuList);
            leftMenuList.setInvitationVisible(invitationVisible);
        }
        if (rightMenuList != null) {
            listViews.add(rightMenuList);
            rightMenuList.setInvitationVisible(invitationVisible);
        }
        for (SideListView listView : listViews) {
            listView.initContents();
        }
        // ツールバーの初期化
        JToolbarButton[] buttons = {addNewButton, todayButton, rightCheckButton, settingButton};
        ToolbarItem[] items = {
                new ToolbarItem(MenuItem2.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_plus),
                new ToolbarItem(MenuItem2.TODAY, R.string.toolbar_today, R.drawable.ic_goto_today),
                new ToolbarItem(MenuItem2.CHECK, R.string.toolbar_check, R.drawable.ic_toolbar_calendarset),
                new ToolbarItem(MenuItem2.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings),
        };
        ToolbarBinder binder = new ToolbarBinder();

        for (int i=0; i<buttons.length; i++) {
            JToolbarButton button = buttons[i];
            if (button != null) {
                button.setOnClickListener(this);
                // ボタンの背景はデフォルトで表示
                button.setButtonBackground(true);
                button.setToolbarInfo(items[i]);
                // The label size is 11.5 dip passed through the binder's scaleDimension, and
                // ViewScaler then applies its defaults to the same button.
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, binder.scaleDimension(11.5f));
                ViewScaler.applyDefaults(button);
            }
        }
        if (leftCheckButton != null) {
            leftCheckButton.setOnClickListener(this);
        }
        if (leftCalendarButton != null) {
            leftCalendarButton.setOnClickListener(this);
        }
        return true;
    }

    /**
     * ヘッダの解放を行います。
     */
    private void clearHeaders() {
        // 共通項目のリリース処理
        List<SideListView> listViews = this.listViews;
        if (listViews != null) {
            for (SideListView listView : listViews) {
                listView.releaseContents();
            }
        }
        // Gravity毎の解放処理
        for (int gravity : GRAVITIES) {
            removeHeader(gravity);
            removeFooter(gravity);
        }
    }

    public boolean isCreated() {
        // True only after createContents has run initViews and refreshed both sides.
        return contentsCreated;
    }

    /**
     * コンテンツ(コントロール)の生成を行います。
     */
    public void createContents() {
        // The unsynchronized check lets repeat calls return without locking. The second check
        // inside the lock stops two callers from building twice. The lock is the class object, so
        // it also serializes creation across all instances.
        if (contentsCreated) {
            return;
        }
        synchronized (SidemenuView.class) {
            if (!contentsCreated) {
                if (!initViews()) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.d(TAG, "Failed to create contents.");
                    }
                    return;
                }
                // Both sides are refreshed before the flag is set, so isCreated only reports true
                // once the lists hold content. A hidden side is skipped by refresh itself.
                for (int gravity : GRAVITIES) {
                    refresh(gravity);
                }
                contentsCreated = true;
            }
        }
    }

    /**
     * メニューの描画を行います。
     */
    public void refresh(int gravity) {
        // Timing starts before the visibility check, but a hidden side returns before logInterval,
        // so only real refreshes are logged.
        long start = System.currentTimeMillis();
        if (!isGravityVisible(gravity)) return;
        // The side tests are independent, so a gravity with both bits, such as LEFT|RIGHT (0x07),
        // refreshes both lists. The visibility check above, however, only consults the left flag
        // for such a value.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            if (leftMenuList != null) {
                leftMenuList.refreshContents();
            }
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            if (rightMenuList != null) {
                rightMenuList.refreshContents();
            }
        }
        TimingLog.logInterval(start);
    }

    public void resumeMenu(int gravity) {
        // Same side selection as refresh, but it calls reload on each list.
        long start = System.currentTimeMillis();
        if (!isGravityVisible(gravity)) return;
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            if (leftMenuList != null) {
                leftMenuList.reload();
            }
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            if (rightMenuList != null) {
                rightMenuList.reload();
            }
        }
        TimingLog.logInterval(start);
    }

    public void updateMenu(int gravity) {
        // Same side selection as refresh, but it notifies each list through onContentsChanged.
        long start = System.currentTimeMillis();
        if (!isGravityVisible(gravity)) return;
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            if (leftMenuList != null) {
                leftMenuList.onContentsChanged();
            }
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            if (rightMenuList != null) {
                rightMenuList.onContentsChanged();
            }
        }
        TimingLog.logInterval(start);
    }

    public void pauseListViews() {
        // Forwards the pause to each list that initViews found. It does nothing before creation.
        if (listViews != null) {
            for (SideListView listView : listViews) {
                listView.onPause();
            }
        }
    }

    @Override
    public void onEventChanged(ThemeSource source) {
        // Passes a theme source change on to each list.
        if (listViews != null) {
            for (SideListView listView : listViews) {
                listView.onEventChanged(source);
            }
        }
    }

    public boolean isOpen() {
        // True if either drawer is open; it relies on the DrawerLayout's per-gravity isOpen.
        return isOpen(Gravity.LEFT) || isOpen(Gravity.RIGHT);
    }

    /**
     * 指定のサイドメニューを表示します。
     */
    public void setSidemenu(SideMenuPosition position, SideMenuKey key, Integer date) {
        // Opening is skipped when applying fails, which happens before createContents has run.
        if (!applySidemenu(position, key, date)) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Failed to set sidemenu types");
            }
            return;
        }
        // A null position is applied as MAIN by applySidemenu, but this null check still stops the
        // drawer from opening. The drawer is also not opened when its side is hidden.
        if (position != null && isGravityVisible(position.gravity())) {
            open(position.gravity());
        }
    }

    /**
     * 指定のサイドメニューを表示します。
     */
    public void setSidemenu(SideMenuPosition position) {
        // DATA_LIST needs a key and date. Without them it is only logged in debug builds and still
        // applied with nulls.
        if (SideMenuPosition.DATA_LIST.equals(position)) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Parameter is missing. (dataListKind, selectedDate)");
            }
        }
        setSidemenu(position, null, null);
    }

    /**
     * 開いているサイドメニューを閉じます。
     */
    public void closeOpenMenus() {
        // Only visible sides are closed, so a hidden side's drawer state is left as it is.
        for (int gravity : GRAVITIES) {
            if (isGravityVisible(gravity)) {
                close(gravity);
            }
        }
    }

    /**
     * 指定のサイドメニューを適用します。
     */
    public boolean applySidemenu(SideMenuPosition position, SideMenuKey key, Integer date, boolean forced) {
        // updatePadding runs on every accepted call, including when the unchanged-menu shortcut
        // below returns early.
        if (!isCreated()) return false;
        updatePadding();
        if (position == null) {
            position = SideMenuPosition.MAIN;
        }
        // The apply is skipped only when it is not forced and the type is unchanged. For DATA_LIST
        // the key and date must also match. For example, DATA_LIST with the same key but date 20
        // stored and 21 passed is applied again.
        if (!forced &&
                position.equals(sidemenuType) && (!SideMenuPosition.DATA_LIST.equals(position)
                        || SideMenuPosition.DATA_LIST.equals(position) && ValueUtils.equalsNullable(key, sidemenuParam) && ValueUtils.equalsNullable(date, selectedDate))) {
            return true;
        }
        // The type is persisted only when it differs from the current one. getSidemenuType falls
        // back to this stored value when no type is set.
        if (!position.equals(sidemenuType)) {
            // 前回指定メニュータイプの保存
            GeneralSettings.getInstance().putInt("last_used_sidemenu_type", position.value());
        }
        sidemenuType = position;
        sidemenuParam = key;
        selectedDate = date;
        // Types reported as left menus rebuild the left list and footer. Every other type only
        // switches the right list to its notification mode.
        if (sidemenuType.isLeftMenu()) {
            updateMenuContent(sidemenuType, sidemenuParam, selectedDate, forced);
        } else {
            applyNotificationMode();
        }
        return true;
    }

    /**
     * 指定サイドメニューを適用します
     * @return 設定成功の場合true
     */
    public boolean applySidemenu(SideMenuPosition position, SideMenuKey key, Integer date) {
        // Not forced, so an unchanged menu returns true without reapplying.
        return applySidemenu(position, key, date, false);
    }

    public boolean applySidemenu(SideMenuPosition position) {
        return applySidemenu(position, null, null);
    }

    /**
     * 指定のサイドメニューを適用します。
     */
    public boolean setSidemenu(SideMenuPosition position, boolean forced) {
        // Unlike the three-argument setSidemenu, this clears key and date, never opens a drawer,
        // and returns the apply result.
        return applySidemenu(position, null, null, forced);
    }

    /**
     * 選択中のサイドメニュータイプを取得します。
     */
    public SideMenuPosition getSidemenuType() {
        // The type is read once outside the lock and checked again inside it. The fallback is read
        // from settings but not stored in the field, so settings are consulted until a menu is
        // applied.
        SideMenuPosition type = sidemenuType;
        if (type == null) {
            synchronized (SidemenuView.class) {
                type = sidemenuType;
                if (type == null) {
                    // 前回保存されたメニュータイプを復帰
                    type = SideMenuPosition.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("last_used_sidemenu_type"));
                }
            }
        }
        // If neither the field nor settings yield a type, MAIN is returned, never null.
        return type != null? type: SideMenuPosition.MAIN;
    }

    /**
     * サイドメニューのメニュー部分の内容を切り替えます。
     */
    private void updateMenuContent(SideMenuPosition position, SideMenuKey key, Integer date, boolean forced) {
        LeftMenuListView leftMenuList = this.leftMenuList;

        // メニュー部分の内容をtypeから設定
        switch (position) {
            case MAIN: {
                if (leftMenuList != null) {
                    // MAIN and CALENDAR both put the left list in calendar check mode using the
                    // active calendar. A null id passes null for both arguments, and an id without
                    // a type passes a null type value.
                    CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
                    leftMenuList.setCalendarCheckMode(calendarId != null && calendarId.type != null? calendarId.type.value(): null, calendarId != null? calendarId.calendarValue: null);
                }
            } break;
            case CALENDAR: {
                if (leftMenuList != null) {
                    CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
                    leftMenuList.setCalendarCheckMode(calendarId != null && calendarId.type != null? calendarId.type.value(): null, calendarId != null? calendarId.calendarValue: null);
                }
            } break;
            // DATA_LIST leaves the left list in whatever mode it already had.
            case DATA_LIST: {
            } break;
            case SETTING: {
                if (leftMenuList != null) {
                    leftMenuList.setSettingMode();
                }
            } break;
            case NOTIFICATION: {
                if (leftMenuList != null) {
                    leftMenuList.setInformationMode();
                }
            } break;
            default: {
            }
        }

        // 既存のヘッダは取り除く
        if (getHeaderType(Gravity.LEFT) != null) {
            // Any left header is removed on every menu change; this method never adds one back.
            removeHeader(Gravity.LEFT);
        }
        boolean applyFooter = false;
        // The footer toolbar is rebuilt only when forced or when the footer slot has no type tag.
        // Otherwise the existing footer is rebound, and the toolbar field keeps the earlier
        // toolbar.
        if (forced || getFooterType(Gravity.LEFT) == null) {
            applyFooter = true;
        }
        if (applyFooter) {
            // The weak reference keeps the footer's click listener from holding the fragment
            // reachable. A collected fragment yields null and the forward is skipped.
            final WeakReference<Fragment> targetRef = new WeakReference<Fragment>(getTargetFragment());
            DimensionConverter converter = ThemeManager.getInstance().getDimensionConverter();
            JToolbar filterBar = new JToolbar(getContext());
            filterBar.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.round(converter.dpToPx(50))));
            filterBar.setOnItemClickListener(new JToolbar.OnItemClickListener() {
                @Override
                public void onItemClick(final JToolbar toolbar, ToolbarItem toolbarItem) {
                    // The tap goes to the fragment first if it implements the listener. The
                    // analytics event for the calendar or setting tab is sent afterwards, whether
                    // or not the fragment handled it.
                    Fragment fragment = targetRef.get();
                    if (fragment instanceof JToolbar.OnItemClickListener) {
                        ((JToolbar.OnItemClickListener) fragment).onItemClick(toolbar, toolbarItem);
                    }
                    if (toolbarItem != null && MenuItem2.HAMBURGER.value().equals(toolbarItem.key)) {
                        // カレンダーアイテムが選択されたらログ送信
                        FlurryManager.getInstance().sendLogEventWithPairs(
                                "sidemenu_tab",
                                new String[][]{
                                        {"operation", AnalyticsEnums.MainTab.CALENDAR.value()}
                                });
                    }
                    if (toolbarItem != null && MenuItem2.PREFERENCES.value().equals(toolbarItem.key)) {
                        // 設定アイテムが選択されたらログ送信
                        FlurryManager.getInstance().sendLogEventWithPairs(
                                "sidemenu_tab",
                                new String[][]{
                                        {"operation", AnalyticsEnums.MainTab.SETTING.value()}
                                });
                    }
                }
            });
            List<ToolbarItem> items = new ArrayList<>();
            items.add(new ToolbarItem(MenuItem2.BACK, R.string.toolbar_back, R.drawable.ic_toolbar_back));
            items.add(new ToolbarItem(MenuItem2.SYNC, R.string.toolbar_sync, R.drawable.ic_toolbar_sync));
            // The calendar and setting tabs: the click handler above and the selection below key on them.
            items.add(new ToolbarItem(MenuItem2.HAMBURGER, R.string.toolbar_select, R.drawable.ic_toolbar_sidelist));
            items.add(new ToolbarItem(MenuItem2.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings));
            filterBar.setItems(items);
            ToolbarBinder.bindDefault(filterBar);
            // The slot is emptied first because addFooter appends rather than replaces. A fresh
            // Object serves as the tag, since only its being non-null is tested.
            removeFooter(Gravity.LEFT);
            addFooter(Gravity.LEFT, filterBar, new Object());

            // ツールバーを保持する
            this.toolbar = filterBar;
        } else {
            // With no rebuild, only the binder's default styling is reapplied to the footer
            // already in place.
            FrameLayout footer = getFooterLayout(Gravity.LEFT);
            if (footer != null) {
                ToolbarBinder.bindDefault(footer);
            }
        }

        // ボタン選択の変更
        switch (position) {
            // MAIN and CALENDAR both select the HAMBURGER item, SETTING selects PREFERENCES, and
            // DATA_LIST leaves the current selection unchanged.
            case MAIN: {
                setToolbarButtonSelected(MenuItem2.HAMBURGER);
            } break;
            case CALENDAR: {
                setToolbarButtonSelected(MenuItem2.HAMBURGER);
            } break;
            case DATA_LIST: {
            } break;
            case SETTING: {
                setToolbarButtonSelected(MenuItem2.PREFERENCES);
            } break;
            case NOTIFICATION: {
                setToolbarButtonSelected(MenuItem2.NOTIFICATION);
            } break;
            // NONE is used as a key that no footer item carries, so every button ends up
            // deselected.
            default: {
                setToolbarButtonSelected(MenuItem2.NONE);
            }
        }
    }

    /**
     * パソナ通知モードに切り替えます
     */
    private void applyNotificationMode() {
        if (rightMenuList != null) {
            // Does nothing when the right list is absent from the layout.
            rightMenuList.setPasonaNotificationMode();
        }
    }

    /**
     * ボタンの選択状態を設定します。
     */
    private void setToolbarButtonSelected(MenuItem2 item) {
        // Does nothing until a footer toolbar has been built. Otherwise the button whose item key
        // equals the given value is selected and all others are cleared.
        if (toolbar != null) {
            for (JToolbarButton toolbarButton : toolbar.getToolbarButtons()) {
                if (toolbarButton.getToolbarInfo().key.equals(item.value())) {
                    toolbarButton.setSelected(true);
                } else {
                    toolbarButton.setSelected(false);
                }
            }
        }
    }

    /**
     * 指定の位置が表示状態か否かを取得します。
     */
    public boolean isGravityVisible(int gravity) {
        // Full-mask equality is required because LEFT (0x03) and RIGHT (0x05) share bit 0x01. For
        // example, 0x05 & 0x03 is 0x01, not 0x03, so a right gravity never matches the left test.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            for (int i=0; i<GRAVITIES.length; i++) {
                if ((GRAVITIES[i] & Gravity.LEFT) == Gravity.LEFT) return gravityVisible[i];
            }
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            for (int i=0; i<GRAVITIES.length; i++) {
                if ((GRAVITIES[i] & Gravity.RIGHT) == Gravity.RIGHT) return gravityVisible[i];
            }
        }
        // A gravity with neither side's bits throws. For example, TOP (0x30) gives 0 for both
        // masks, and CENTER_HORIZONTAL (0x01) matches neither full mask.
        throw new RuntimeException(String.format("Illegal gravity is specified. [%d]", gravity));
    }

    /**
     * 招待情報の表示状態を設定
     */
    public void setInvitationVisible(boolean invitationVisible) {
        // Stored so that initViews passes it to lists created later. Lists that already exist are
        // updated at once.
        this.invitationVisible = invitationVisible;
        if (leftMenuList != null) {
            leftMenuList.setInvitationVisible(invitationVisible);
        }
        if (rightMenuList != null) {
            rightMenuList.setInvitationVisible(invitationVisible);
        }
    }

    private FrameLayout getHeaderLayout(int gravity) {
        FrameLayout header = null;
        // The left test is checked first, so a gravity with both bits resolves to the left slot. A
        // gravity matching neither side returns null, and callers then do nothing.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            header = leftHeader;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            header = rightHeader;
        }
        return header;
    }

    private BorderView getHeaderBorder(int gravity) {
        BorderView border = null;
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            border = leftHeaderBorder;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            border = rightHeaderBorder;
        }
        return border;
    }

    private void addHeader(int gravity, View view, Object headerType) {
        FrameLayout container;

        if ((container = getHeaderLayout(gravity)) == null) return;
        // The view is appended to anything already in the slot. Callers remove the old content
        // first if it should be replaced.
        container.addView(view);
        // The tag records what the slot holds; getHeaderType returning null means the slot is
        // empty.
        container.setTag(R.id.vtag_header_type, headerType);
        container.setVisibility(View.VISIBLE);
        BorderView border;
        if ((border = getHeaderBorder(gravity)) != null) {
            border.setVisibility(View.VISIBLE);
        }
    }

    private Object getHeaderType(int gravity) {
        FrameLayout container;
        // Returns null both when the slot is missing and when it holds nothing.
        return (container = getHeaderLayout(gravity)) == null? null: container.getTag(R.id.vtag_header_type);
    }

    private void removeHeader(int gravity) {
        FrameLayout container;
        if ((container = getHeaderLayout(gravity)) == null) return;
        // Empties the slot, clears its tag and hides it together with its border. Calling it on an
        // empty slot is harmless.
        container.removeAllViews();
        container.setTag(R.id.vtag_header_type, null);
        container.setVisibility(View.GONE);
        BorderView border;
        if ((border = getHeaderBorder(gravity)) != null) {
            border.setVisibility(View.GONE);
        }
    }

    private FrameLayout getFooterLayout(int gravity) {
        FrameLayout footer = null;
        // Same side resolution as getHeaderLayout: left first, null for neither side.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            footer = leftFooter;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            footer = rightFooter;

        }
        return footer;
    }

    private BorderView getFooterBorder(int gravity) {
        BorderView border = null;
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            border = leftFooterBorder;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            border = rightFooterBorder;

        }
        return border;
    }

    private void addFooter(int gravity, View view, Object footerType) {
        FrameLayout container;
        // Mirrors addHeader with the footer tag key, so the footer and header slots keep separate
        // type tags.
        if ((container = getFooterLayout(gravity)) == null) return;
        container.addView(view);
        container.setTag(R.id.vtag_footer_type, footerType);
        container.setVisibility(View.VISIBLE);
        BorderView border;
        if ((border = getFooterBorder(gravity)) != null) {
            border.setVisibility(View.VISIBLE);
        }
    }

    private Object getFooterType(int gravity) {
        FrameLayout container;
        // A null result makes updateMenuContent build a new footer toolbar.
        return (container = getFooterLayout(gravity)) == null? null: container.getTag(R.id.vtag_footer_type);
    }

    private void removeFooter(int gravity) {
        FrameLayout container;

        if ((container = getFooterLayout(gravity)) == null) return;
        // Clearing the tag here makes the next non-forced updateMenuContent build the footer
        // again.
        container.removeAllViews();
        container.setTag(R.id.vtag_footer_type, null);
        container.setVisibility(View.GONE);
        BorderView border;
        if ((border = getFooterBorder(gravity)) != null) {
            border.setVisibility(View.GONE);
        }
    }

    /**
     * ビューのpaddingを更新します。
     */
    public void updatePadding() {
        // Both button containers get the same bottom padding so their buttons sit above any
        // visible bottom overlay.
        LinearLayout[] targets = new LinearLayout[] {
                leftButtonContainer,
                rightButtonContainer,
        };

        int bottomPadding = 0;
        View rootView = getRootView();
        if (rootView != null) {
            Rect marketBounds = new Rect();
            // Heights of the listed overlay views are summed. For example, a visible 60 px
            // notification bar and a gone invitation view give 60. A view counts only if it is
            // VISIBLE and getGlobalVisibleRect reports some on-screen area.
            int[] vipIds = new int[] { R.id.market_notification_container, R.id.invitation_container };
            for (int id : vipIds) {
                View vip = rootView.findViewById(id);
                if (vip != null && vip.getGlobalVisibleRect(marketBounds) && vip.getVisibility() == View.VISIBLE) {
                    bottomPadding += marketBounds.height();
                }
            }
        }

        for (LinearLayout container : targets) {
            if (container != null) {
                // Left, top and right padding are reset to 0, not kept.
                container.setPadding(0, 0, 0, bottomPadding);
            }
        }
    }

    /**
     * 保存・再生用サポートクラス
     */
    protected static class SavedState extends ViewSavedState {
        /**
         * Write and read must handle the fields in the same order, since the parcel carries only
         * values. Changing one side without the other misreads every later field.
         */
        public boolean created;
        public SideMenuPosition sidemenuType;
        public SideMenuKey sidemenuParam;
        public Integer selectedDate;
        public Boolean stateFlagOne;
        public Boolean stateFlagTwo;
        public Boolean leftGravityVisible;
        public Boolean rightGravityVisible;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            ParcelUtil.writeNullableBoolean(out, created);
            // Menu type and key are stored by their value (int and string) and rebuilt with
            // valueOfSelf. A null type or key is written as a null marker.
            ParcelUtil.writeNullableInt(out, sidemenuType == null? null: sidemenuType.value());
            ParcelUtil.writeNullableString(out, sidemenuParam == null? null: sidemenuParam.value());
            ParcelUtil.writeNullableInt(out, selectedDate);
            ParcelUtil.writeNullableBoolean(out, stateFlagOne);
            ParcelUtil.writeNullableBoolean(out, stateFlagTwo);
            ParcelUtil.writeNullableBoolean(out, leftGravityVisible);
            ParcelUtil.writeNullableBoolean(out, rightGravityVisible);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            // A missing created flag reads back as false; the Boolean fields read back as null
            // when absent.
            created = ParcelUtil.readBooleanOrDefault(in, false);
            sidemenuType = SideMenuPosition.valueOfSelf(ParcelUtil.readNullableInt(in));
            sidemenuParam = SideMenuKey.valueOfSelf(ParcelUtil.readNullableString(in));
            selectedDate = ParcelUtil.readNullableInt(in);
            stateFlagOne = ParcelUtil.readNullableBoolean(in);
            stateFlagTwo = ParcelUtil.readNullableBoolean(in);
            leftGravityVisible = ParcelUtil.readNullableBoolean(in);
            rightGravityVisible = ParcelUtil.readNullableBoolean(in);
        }

        /**
         * The Parcelable framework uses this creator to rebuild the state through the Parcel
         * constructor, which hands the class loader to the superclass reader.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
