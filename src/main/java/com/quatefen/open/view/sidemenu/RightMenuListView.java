/*
 * Shows the right side menu as one list made of several sub-adapters joined in a section adapter,
 * with a mode that decides which sub-adapters are shown. createContents fills one array slot per
 * AdapterSlot and sets the merged adapter on the list. reload and onResume then show or hide each
 * sub-adapter through isAdapterVisible and pass the mode's parameters (calendar name and id, data
 * source and index) to the matching adapters. Each mode setter clears the other modes' parameters
 * and calls refreshContents from the base class, so a mode switch re-runs reload, onResume and the
 * theme update. Clicks are routed by item type, either to the target fragment's listener
 * interfaces or to the application for colors, fonts and product themes, and the mode with its
 * parameters is kept across state saves by SavedState.
 */
package com.quatefen.open.view.sidemenu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.MainFragment;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.pasona.bannerview.BannerConfig;
import com.quatefen.open.pasona.bannerview.BannerFragment;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.ShareListAdapter;
import com.quatefen.open.view.adapter.PasonaNotificationAdapter;
import com.quatefen.open.view.adapter.SettingsListAdapter;
import com.quatefen.open.view.adapter.ProductChoiceAdapter;
import com.quatefen.open.view.adapter.CalendarSetAdapter;
import com.quatefen.open.view.adapter.CalendarColorListAdapter;
import com.quatefen.open.view.adapter.MainListAdapter;
import com.quatefen.open.view.adapter.FontListAdapter;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapters.model.CalendarItem;
import com.quatefen.open.view.adapters.model.SelectableItem;
import com.quatefen.open.view.adapters.model.ValueItem;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * 右サイドメニュー表示用ビュー
 */
public class RightMenuListView extends SideListView
        implements AdapterView.OnItemClickListener, IViewInstanceState {

    /** 表示モード */
    private ViewMode mode = ViewMode.PASONA_NOTIFICATION;
    /** カレンダー編集: 対象カレンダー名 */
    private String calendarSettingName = null;
    /** カレンダー編集: 対象カレンダーID */
    private Long calendarId = null;
    /** データリスト: 表示ソース */
    private SideMenuKey dataSource = null;
    /** データリスト: 表示対象ID */
    private Integer dataListIndex = null;
    /** 設定: 拡張フラグ */
    private Boolean settingFlag = null;

    /** List adapters */
    private ListAdapter[] adapters = new ListAdapter[AdapterSlot.values().length];

    /** 招待を表示するか否か */
    private boolean invitationVisible = false;

    /**
     * ビューモード
     */
    public static enum ViewMode {
        /** 通知 */
        PASONA_NOTIFICATION,
        /** 設定 */
        SETTING,
        /** カレンダー編集 */
        CALENDAR_SETTING,
        /** データリスト */
        DATA_LIST,
        /** インフォメーション */
        INFORMATION,
    }

    /**
     * Adapter所属スロット
     */
    public static enum AdapterSlot {
        /** 通知 */
        PASONA_NOTIFICATION,
        /** 招待ボタン */
        INVITATION,
        /** 設定リスト */
        SETTING,
        /** カラー設定リスト */
        COLOR_SET,
        /** フォント設定 */
        FONT,
        /** スキン設定リスト */
        THEME,
        /** カレンダー編集 */
        CALENDAR_SET,
        /** 参照リスト */
        DATA_LIST,
        /** インフォメーション */
        INFORMATION,
    }


    /**
     * All three constructors only pass through to SideListView; the adapters are built later in
     * createContents, which is reached through initContents.
     */
    public RightMenuListView(Context context) {
        super(context);
    }

    public RightMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RightMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable superState = super.onSaveInstanceState();
        // Copies the mode and all five mode parameters so the same list content comes back after
        // the view is recreated; the one-letter fields take them in this order.
        SavedState ss = new SavedState(superState);
        ss.a = this.mode;
        ss.b = this.calendarSettingName;
        ss.c = this.calendarId;
        ss.d = this.dataSource;
        ss.e = this.dataListIndex;
        ss.f = this.settingFlag;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State of any other type goes straight to the parent, and mode and parameters keep their
        // current values.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        // The parent's part is unwrapped and restored first; the fields are only assigned here,
        // and the adapters see them on the next reload or onResume.
        super.onRestoreInstanceState(ss.getSuperState());
        this.mode = ss.a;
        this.calendarSettingName = ss.b;
        this.calendarId = ss.c;
        this.dataSource = ss.d;
        this.dataListIndex = ss.e;
        this.settingFlag = ss.f;
    }

    /**
     * ターゲットを設定
     * @param targetFragment
     */
    @Override
    public void setTargetFragment(Fragment targetFragment) {
        // Besides storing the fragment, this re-targets adapters that createContents has already
        // built; before that the slots are null, every instanceof check fails and createContents
        // hands the fragment over itself.
        super.setTargetFragment(targetFragment);
        // カレンダー設定リスト
        ListAdapter dataAdapter = adapters[AdapterSlot.CALENDAR_SET.ordinal()];
        if (dataAdapter instanceof CalendarSetAdapter) {
            ((CalendarSetAdapter) dataAdapter).setHost(targetFragment);
        }
        // データリスト
        dataAdapter = adapters[AdapterSlot.DATA_LIST.ordinal()];
        if (dataAdapter instanceof MainListAdapter) {
            ((MainListAdapter) dataAdapter).setFragment(getTargetFragment());
        }
        // 通知
        dataAdapter = adapters[AdapterSlot.PASONA_NOTIFICATION.ordinal()];
        if (dataAdapter instanceof PasonaNotificationAdapter) {
            ((PasonaNotificationAdapter) dataAdapter).setFragmentManager(getTargetFragment());
        }
    }

    @Override
    public void initContents() {
        super.initContents();
        setOnItemClickListener(this);
    }

    @Override
    protected boolean createContents() {
        // An existing merged adapter means the contents are already built, so success is reported
        // without rebuilding; returning true lets initContents go on to refreshContents.
        if (getParentAdapter() != null) {
            return true;
        }

        final Context context = getContext();
        // Detaches any previous adapter and clears the cursors of adapters still in the slots
        // before those slots are overwritten below.
        releaseContents();

        // 各アダプタをまとめるアダプタ
        final WeakReference<ListAdapter[]> adaptersRef = new WeakReference<ListAdapter[]>(this.adapters);
        // The merged adapter reads the slot array through a weak reference; if the reference has
        // been cleared, positions are not recomputed and only the base notification runs.
        SectionAdapter adapter = new SectionAdapter(context) {
            @Override
            public void notifyDataSetChanged() {
                final ListAdapter[] adapters = adaptersRef.get();
                // Running start position, walked in slot order, which is also the order the
                // adapters are added below. Each active SectionIndexAdapter is told where it
                // starts, then every active adapter's count is added. For example, with 3 active
                // notification items and 1 active invitation item, the next active
                // SectionIndexAdapter gets position 4.
                int viewType = 0;
                if (adapters != null) {
                    for (ListAdapter adapter : adapters) {
                        if (adapter != null && isAdapterActive(adapter)) {
                            if (adapter instanceof SectionIndexAdapter) {
                                ((SectionIndexAdapter) adapter).setPosition(viewType);
                            }
                            viewType += adapter.getCount();
                        }
                    }
                }
                super.notifyDataSetChanged();
            }
        };

        // 通知
        {
            // Each block stores its adapter at the slot's ordinal and adds it to the merged
            // adapter, so list order matches array order for the position loop above.
            AdapterSlot slot = AdapterSlot.PASONA_NOTIFICATION;
            adapters[slot.ordinal()] = new PasonaNotificationAdapter(context);

            // The notification adapter also receives the target fragment and this view as its root
            // view.
            adapter.addAdapter(adapters[slot.ordinal()]);
            ((PasonaNotificationAdapter) adapters[slot.ordinal()]).setFragmentManager(getTargetFragment());
            ((PasonaNotificationAdapter) adapters[slot.ordinal()]).setRootView(this);
        }

        // 招待ボタン
        {
            AdapterSlot slot = AdapterSlot.INVITATION;
            adapters[slot.ordinal()] = new ShareListAdapter(context);

            adapter.addAdapter(adapters[slot.ordinal()]);
        }

        // 設定リスト
        {
            AdapterSlot slot = AdapterSlot.SETTING;
            adapters[slot.ordinal()] = new SettingsListAdapter(context);

            adapter.addAdapter(adapters[slot.ordinal()]);
        }
        // カラー
        {
            AdapterSlot slot = AdapterSlot.COLOR_SET;
            adapters[slot.ordinal()] = new CalendarColorListAdapter(context);

            adapter.addAdapter(adapters[slot.ordinal()]);
        }
        // フォント
        {
            AdapterSlot slot = AdapterSlot.FONT;
            adapters[slot.ordinal()] = new FontListAdapter(context, true);

            adapter.addAdapter(adapters[slot.ordinal()]);
        }
        // スキン設定リスト
        {
            AdapterSlot slot = AdapterSlot.THEME;
            adapters[slot.ordinal()] = new ProductChoiceAdapter(context);

            adapter.addAdapter(adapters[slot.ordinal()]);
        }
        // カレンダー設定リスト
        {
            AdapterSlot slot = AdapterSlot.CALENDAR_SET;
            adapters[slot.ordinal()] = new CalendarSetAdapter(context);

            adapter.addAdapter(adapters[slot.ordinal()]);
            ((CalendarSetAdapter) adapters[slot.ordinal()]).setHost(getTargetFragment());
        }
        // データリスト
        {
            AdapterSlot slot = AdapterSlot.DATA_LIST;
            // Share of the screen the list takes: the dimension in pixels divided by the screen
            // width, capped at 1. For example 300 px on a 1080 px wide screen gives about 0.28,
            // and on a 240 px wide screen 1.25 is cut down to 1.
            float rate = context.getResources().getDimension(R.dimen.right_sidemenu_list_width)
                    / context.getResources().getDisplayMetrics().widthPixels;
            adapters[slot.ordinal()] = new MainListAdapter(context, Math.min(1f, rate));

            adapter.addAdapter(adapters[slot.ordinal()]);
            ((MainListAdapter) adapters[slot.ordinal()]).setFragment(getTargetFragment());
            ((MainListAdapter) adapters[slot.ordinal()]).setHeaderView(this);
        }

        // The merged adapter is set only after every slot has been filled and added.
        setAdapter(adapter);
        return true;
    }

    @Override
    protected void releaseContents() {
        // アダプタに設定解除
        setAdapter(null);
        // Cursor関連をクリア
        for (int i=0; i<adapters.length; i++) {
            // Every slot is checked, null ones included, for which both instanceof tests are
            // false; cursor adapters get a null cursor and CursorReleasable ones release their
            // own.
            if (adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter) adapters[i]).changeCursor(null);
            }
            if (adapters[i] instanceof CursorReleasable) {
                ((CursorReleasable) adapters[i]).releaseCursor();
            }
        }
    }

    /**
     * 各アダプタの表示状態を更新する
     */
    @Override
    public void reload() {
        // Nothing can be toggled until createContents has set the merged adapter, so an early call
        // does nothing and the state is applied on a later reload.
        com.commonsware.cwac.merge.MergeAdapter adapter = getParentAdapter();
        if (adapter == null) {
            return;
        }
        AdapterSlot[] values = AdapterSlot.values();
        for (int i=0; i<values.length; i++) {
            // Slots are indexed by ordinal, so values[i] names the slot of adapters[i]; whether it
            // shows depends on the mode and, for some slots, on the theme or the invitation flag.
            // Hidden adapters still receive the mode parameters here.
            ListAdapter base = this.adapters[i];
            if (base != null) {
                // 表示/非表示を切り替え
                applyAdapterFlag(adapter, base, isAdapterVisible(mode, values[i]));
                // カレンダー設定リスト
                if (base instanceof CalendarSetAdapter) {
                    ((CalendarSetAdapter) base).setCalendar(calendarSettingName, calendarId);
                }
                // データリスト
                if (base instanceof MainListAdapter) {
                    ((MainListAdapter) base).updateSideMenu(dataSource, dataListIndex);
                }
                // 設定リスト
                if (base instanceof SettingsListAdapter) {
                    ((SettingsListAdapter) base).setExtended(true);
                }
                // カラー
                if (base instanceof CalendarColorListAdapter) {
                    ((CalendarColorListAdapter) base).setShowDefaultItem(true);
                }
                // Each ListLifecycle adapter reloads after its parameters have been set above.
                if (base instanceof ListLifecycle) {
                    ((ListLifecycle) base).reload();
                }
            }
        }

        // Redraws the list after the visibility changes while keeping the current scroll position.
        refreshKeepingPosition();
    }

    @Override
    public void onResume() {
        // Only adapters visible in the current mode are resumed; adapterKind maps each adapter
        // back to its slot by class. The same mode parameters as in reload are set again before
        // the adapter is notified.
        for (ListAdapter base : adapters) {
            if (base != null && isAdapterVisible(mode, adapterKind(base))) {
                boolean notificationAdapter = base instanceof PasonaNotificationAdapter;

                // カレンダー編集
                if (base instanceof CalendarSetAdapter) {
                    ((CalendarSetAdapter) base).setCalendar(calendarSettingName, calendarId);
                }

                // データリストモード
                if (base instanceof MainListAdapter) {
                    ((MainListAdapter) base).updateSideMenu(dataSource, dataListIndex);
                }

                // 設定リスト拡張状態更新
                if (base instanceof SettingsListAdapter) {
                    ((SettingsListAdapter) base).setExtended(true);
                }

                // カラー再表示
                if (base instanceof CalendarColorListAdapter) {
                    ((CalendarColorListAdapter) base).setShowDefaultItem(true);
                }

                // 各アダプタに通知
                if (base instanceof ListLifecycle) {
                    ((ListLifecycle) base).onResume();
                    // ListLifecycle adapters get onResume, other adapters only a refresh if they
                    // are Refreshable; each call is logged with the adapter's class name.
                    TimingLog.logMessage("extendedRefresh:" + base.getClass().getName());
                } else if (base instanceof Refreshable) {
                    ((Refreshable) base).refresh();
                    TimingLog.logMessage("refresh:" + base.getClass().getName());
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Pauses only the visible adapters and skips the notification adapter; the first matching
        // interface wins, checked as ListLifecycle, then ActionCompletable, then Refreshable.
        for (ListAdapter base : adapters) {
            if (base != null && isAdapterVisible(mode, adapterKind(base))) {
                // 通知アダプタは対象外
                if (base instanceof PasonaNotificationAdapter) {
                    continue;
                }

                // 各アダプタに通知
                if (base instanceof ListLifecycle) {
                    ((ListLifecycle) base).onPause();
                    TimingLog.logMessage("extendedRefresh:" + base.getClass().getName());
                } else if (base instanceof ActionCompletable) {
                    ((ActionCompletable) base).onActionComplete();
                    TimingLog.logMessage("reload:" + base.getClass().getName());
                } else if (base instanceof Refreshable) {
                    ((Refreshable) base).refresh();
                    TimingLog.logMessage("refresh:" + base.getClass().getName());
                }
            }
        }
    }

    @Override
    public void onContentsChanged() {
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        super.onEventChanged(theme);
    }

    /**
     * item click.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // click handler if the adapter's item is defined as selectable
        Object item = parent.getItemAtPosition(position);
        // The handler is chosen by the runtime type of the clicked item; most branches forward to
        // the target fragment only if it implements the matching listener, so other fragments
        // ignore the click.
        Fragment fragment = getTargetFragment();

        if(item instanceof BannerConfig.Entry) {
            BannerConfig.Entry entry = (BannerConfig.Entry) item;
            // An entry that is not marked visible opens a BannerFragment inside the fragment's web
            // view container, hides the main view and closes the side menu.
            if (!entry.visible) {
                BannerFragment bannerFragment = BannerFragment.newInstance(entry.title);
                bannerFragment.setFragmentManager(fragment);
                fragment.getView().findViewById(R.id.webview_fragment).setVisibility(View.VISIBLE);
                fragment.getView().findViewById(R.id.quatefen_mainview).setVisibility(View.GONE);
                fragment.getFragmentManager().beginTransaction()
                        .add(R.id.webview_fragment, bannerFragment)
                        .commit();
                ((MainFragment) fragment).closeSidemenuIfOpen();
            } else {
                // A visible entry opens the banner URL in whatever activity handles ACTION_VIEW
                // for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BannerConfig.getUrl()));
                getContext().startActivity(intent);
            }

        } else if(item instanceof ValueItem) {
            ValueItem valueItem = (ValueItem)item;
            // Value items are handed to the fragment's onSync if it listens for them.
            if (fragment instanceof ValueItem.ItemSelectListener) {
                ((ValueItem.ItemSelectListener) fragment).onSync(valueItem);
            }

        } else if(item instanceof SelectableItem) {
            SelectableItem menuItem = (SelectableItem)item;
            // The item's value is mapped to a menu key. The general settings and color settings
            // keys ask the fragment to expand those sections, and a value matching neither is
            // passed on as a plain selection.
            MenuItem2 menuKey = MenuItem2.valueOfSelf(menuItem.value);
            // 設定
            if (MenuItem2.PREF_ETC.equals(menuKey)) {
                if (fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment)
                            .onAction(new ActionRequest(ActionRequest.ActionType.EXPAND_SETTING));
                }
            }
            // 表示色設定
            else if (MenuItem2.PREF_ETC_COLOR.equals(menuKey)) {
                if (fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment)
                            .onAction(new ActionRequest(ActionRequest.ActionType.EXPAND_COLOR_SETTING));
                }
            }
            // それ以外
            else {
                if (fragment instanceof SelectableItem.MenuEventListener) {
                    ((SelectableItem.MenuEventListener) fragment).onSelected(menuItem);
                }
            }

        } else if(item instanceof ColorSetSource) {
            ColorSetSource colorSet = (ColorSetSource)item;
            // A resolved color set only asks to expand the color settings. Otherwise the preset
            // carrying the theme marker id resets to the default by applying null, and any other
            // set is applied.
            if (colorSet.isResolved()) {
                if(fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment).onAction(new ActionRequest(ActionRequest.ActionType.EXPAND_COLOR_SETTING));
                }
            } else {
                if(colorSet.isPreset() && "@@@@@color_id_theme@@@@@".equals(colorSet.id)) {
                    // 選択したカラーを破棄してデフォルトに戻す
                    QuatefenApplication.getInstance().applyColorSet((ColorSetSource) null);
                } else {
                    QuatefenApplication.getInstance().applyColorSet(colorSet);
                }
            }
            // The color-change broadcast is sent after every color-set click, including the
            // resolved case.
            QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));

        } else if(item instanceof FontSpec) {
            FontSpec fontSpec = (FontSpec) item;
            // The preset with the download marker only asks the fragment to show font download and
            // sends no broadcast. The theme marker clears the chosen font back to the default, and
            // any other font is applied; both are followed by a FONT_CHANGED broadcast.
            if (fontSpec.isPreset() && "@@@@@font_id_download@@@@@".equals(fontSpec.key)) {
                // フォントダウンロード
                if(fragment instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener) fragment).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_FONTDOWNLOAD));
                }
            } else if (fontSpec.isPreset() && "@@@@@font_id_theme@@@@@".equals(fontSpec.key)) {
                // 選択したフォントを破棄してデフォルトに戻す
                QuatefenApplication.getInstance().applyTextFont(null);
                QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            } else {
                // その他フォント適用
                QuatefenApplication.getInstance().applyTextFont(fontSpec);
                QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            }

        } else if(item instanceof CalendarItem) {
            // 何もしない

        } else if(item instanceof EntityCursor) {
            // Cursor items carry an entity, and only purchase products react to a click.
            Object obj = ((EntityCursor) item).getEntity();

            if(obj instanceof InternalContract.PurchaseProduct) {
                InternalContract.PurchaseProduct product = (InternalContract.PurchaseProduct)obj;
                // Row ids -1 and -3 apply the calendar theme instead of the product, and
                // THEME_REBUILD is broadcast in either case.
                if (product.rowId.longValue() != -1L
                        && product.rowId.longValue() != -3L) {
                    // プロダクトを適用
                    QuatefenApplication.getInstance().applyPurchaseProduct(product);
                } else {
                    QuatefenApplication.getInstance().applyCalendarTheme();
                }
                QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.THEME_REBUILD"));
            }
        }
    }

    /**
     * 設定モードにする
     */
    public void setSettingMode() {
        // Each mode setter sets its own parameters and nulls the rest, so values from an earlier
        // mode never reach the adapters; refreshContents then applies the new mode.
        mode = ViewMode.SETTING;
        calendarSettingName = null;
        calendarId = null;
        dataSource = null;
        dataListIndex = null;
        settingFlag = null;
        refreshContents();
    }

    /**
     * 通知モードにする
     */
    public void setPasonaNotificationMode() {
        mode = ViewMode.PASONA_NOTIFICATION;
        calendarSettingName = null;
        calendarId = null;
        dataSource = null;
        dataListIndex = null;
        settingFlag = null;
        refreshContents();
    }

    /**
     * カレンダー設定モードにする
     */
    public void setCalendarSettingMode(String name, Long id) {
        mode = ViewMode.CALENDAR_SETTING;
        calendarSettingName = name;
        calendarId= id;
        dataSource = null;
        dataListIndex= null;
        settingFlag = null;
        refreshContents();
    }

    /**
     * データリストモードにする
     */
    public void setDataListMode(SideMenuKey source, Integer id) {
        mode = ViewMode.DATA_LIST;
        calendarSettingName = null;
        calendarId = null;
        dataSource = source;
        dataListIndex = id;
        settingFlag = null;
        refreshContents();
    }

    /**
     * 招待の利用可否
     * @param visible
     */
    public void setInvitationVisible(boolean visible) {
        // The flag matters only in SETTING mode, where it decides whether the invitation slot
        // shows; reload applies it at once if the contents are built.
        this.invitationVisible = visible;
        reload();
    }

    /**
     * データリストアダプターをリフレッシュする
     */
    public void refreshDataListAdapter() {
        // Acts only in DATA_LIST mode. It finds the first MainListAdapter among the slots and
        // reloads only that adapter, without the visibility pass or the parameter updates of a
        // full reload.
        if (!ViewMode.DATA_LIST.equals(mode)) {
            return;
        }
        MainListAdapter mainListAdapter = null;
        AdapterSlot[] values = AdapterSlot.values();
        for (int i=0; i<values.length; i++) {
            if (adapters[i] instanceof MainListAdapter) {
                mainListAdapter = (MainListAdapter) adapters[i];
                break;
            }
        }
        if (mainListAdapter != null) {
            mainListAdapter.reload();
        }
    }

    /**
     * モードとアダプタスロットから必要なアダプタかどうか判定する
     * @param mode モード
     * @param slot アダプタスロット
     * @return 必要なアダプタかどうか
     */
    private boolean isAdapterVisible(ViewMode mode, AdapterSlot slot) {
        // A null slot is never shown. Settings slots need SETTING mode, and the invitation slot
        // also needs the invitation flag. The color and font slots also stay hidden while the
        // current theme fixes colors or fonts. The THEME slot is never shown, and every other slot
        // shows only in the mode of the same name.
        boolean adapter = false;
        if (slot == null) {
            return adapter;
        }
        switch (slot) {
            // お知らせ
            case PASONA_NOTIFICATION:
                if (ViewMode.PASONA_NOTIFICATION.equals(mode)) {
                    adapter = true;
                }
                break;
            // 招待ボタン
            case INVITATION:
                if (ViewMode.SETTING.equals(mode) && invitationVisible) {
                    adapter = true;
                }
                break;
            // 設定
            case SETTING:
                if (ViewMode.SETTING.equals(mode)) {
                    adapter = true;
                }
                break;
            // カラー設定
            case COLOR_SET:
                // テーマで色が固定されている場合は色設定ボタンを表示しない
                if (ThemeManager.getInstance().getThemeSource().isColorSetFromTheme()) {
                    adapter = false;
                } else
                if (ViewMode.SETTING.equals(mode)) {
                    adapter = true;
                }
                break;
            // テキストフォント
            case FONT:
                // テーマでフォントが固定されている場合はフォント変更ボタンを表示しない
                if (ThemeManager.getInstance().getThemeSource().isFontFromTheme()) {
                    adapter = false;
                } else
                if (ViewMode.SETTING.equals(mode)) {
                    adapter = true;
                }
                break;
            // プロダクトテーマ
            case THEME:
                // 常に非表示
                adapter = false;
                break;
            // カレンダー設定
            case CALENDAR_SET:
                if (ViewMode.CALENDAR_SETTING.equals(mode)) {
                    adapter = true;
                }
                break;
            // 参照リスト
            case DATA_LIST:
                if (ViewMode.DATA_LIST.equals(mode)) {
                    adapter = true;
                }
                break;
            case INFORMATION:
                if (ViewMode.INFORMATION.equals(mode)) {
                    adapter = true;
                }
                break;
            default:
                break;
        }
        return adapter;
    }

    /**
     * アダプタを判定してスロットを返す
     * @param adapter アダプタ
     * @return アダプタスロット
     */
    private AdapterSlot adapterKind(ListAdapter adapter) {
        if (adapter instanceof PasonaNotificationAdapter) {
            return AdapterSlot.PASONA_NOTIFICATION;
        } else if (adapter instanceof ShareListAdapter) {
            return AdapterSlot.INVITATION;
        } else if (adapter instanceof SettingsListAdapter) {
            return AdapterSlot.SETTING;
        } else if (adapter instanceof CalendarColorListAdapter) {
            return AdapterSlot.COLOR_SET;
        } else if (adapter instanceof FontListAdapter) {
            return AdapterSlot.FONT;
        } else if (adapter instanceof ProductChoiceAdapter) {
            return AdapterSlot.THEME;
        } else if (adapter instanceof CalendarSetAdapter) {
            return AdapterSlot.CALENDAR_SET;
        } else if (adapter instanceof MainListAdapter) {
            return AdapterSlot.DATA_LIST;
        } else {
            // An adapter of a class not listed here has no slot, and the caller is stopped with an
            // exception.
            throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
        }
    }


    /**
     * Parcelable
     */
    protected static class SavedState extends ViewSavedState {

        /**
         * In order, these hold the mode, calendar name, calendar id, data source, data list index
         * and setting flag, as copied in onSaveInstanceState.
         */
        public ViewMode a;
        public String b;
        public Long c;
        public SideMenuKey d;
        public Integer e;
        public Boolean f;

        SavedState(Parcelable superState) {
            super(superState);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel dest, int flags) {
            // Write order must match readInstanceState. The mode is stored as its ordinal and the
            // data source as its string key, each as null when absent, so reordering ViewMode
            // changes what a saved ordinal maps to.
            ParcelUtil.writeNullableInt(dest, a == null ? null : Integer.valueOf(a.ordinal()));
            ParcelUtil.writeNullableString(dest, b);
            ParcelUtil.writeNullableLong(dest, c);
            ParcelUtil.writeNullableString(dest, d == null ? null : d.value());
            ParcelUtil.writeNullableInt(dest, e);
            ParcelUtil.writeNullableBoolean(dest,f);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            // A missing or out-of-range ordinal restores a null mode instead of failing; with five
            // modes the valid ordinals are 0 to 4, so a stored 5 gives null.
            Integer mode = ParcelUtil.readNullableInt(in);
            this.a = mode == null
                    || mode.intValue() < 0 || mode.intValue() >= ViewMode.values().length
                            ? null : ViewMode.values()[mode.intValue()];
            this.b = ParcelUtil.readNullableString(in);
            this.c = ParcelUtil.readNullableLong(in);
            // A null or unknown key gives a null data source, because valueOfSelf matches no
            // constant.
            this.d = SideMenuKey.valueOfSelf(ParcelUtil.readNullableString(in));
            this.e = ParcelUtil.readNullableInt(in);
            this.f = ParcelUtil.readNullableBoolean(in);
        }

        /**
         * Creator that Parcelable needs to rebuild this state from a parcel.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
