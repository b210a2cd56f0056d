/*
 * Builds the left side menu as one merged list of section adapters, switches each section on or
 * off for the current display mode, and routes row taps to the host fragment or to
 * application-wide apply-and-broadcast calls. createContents fills the adapters array (one slot
 * per MenuType ordinal) and installs a SectionAdapter over it. reload, onResume and onPause then
 * walk that array, using isItemVisible and typeOf to pick which adapters receive reload, resume,
 * pause or refresh calls. The mode setters update mode, and calendar-set mode also stores the
 * selected calendar keys, before asking for a refresh. That mode and those keys survive
 * configuration changes through SavedState.
 */
package com.quatefen.open.view.sidemenu;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.MainFragment;
import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.FontSelectFragment;
import com.quatefen.open.dialog.ThemeColorFragment;
import com.quatefen.open.pasona.eventsearch.PasonaEventSearchActivity;
import com.quatefen.open.theme.ThemeSource;
import com.quatefen.open.util.PresetThemeRegistry;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.adapter.CalendarColorListAdapter;
import com.quatefen.open.view.adapter.CalendarListAdapter;
import com.quatefen.open.view.adapter.CalendarSetAdapter;
import com.quatefen.open.view.adapter.GoogleCalendarListAdapter;
import com.quatefen.open.view.adapter.PasonaCalendarAdapter;
import com.quatefen.open.view.adapter.ProductChoiceAdapter;
import com.quatefen.open.view.adapter.AddCalendarListAdapter;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.ShareListAdapter;
import com.quatefen.open.view.adapter.SettingsListAdapter;
import com.quatefen.open.view.adapter.FontListAdapter;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapters.model.SelectableItem;
import com.quatefen.open.view.adapters.model.ValueItem;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.IViewInstanceState;

import java.lang.ref.WeakReference;

/**
 * 画面左サイドメニューリスト
 */
public class LeftMenuListView extends SideListView implements AdapterView.OnItemClickListener, IViewInstanceState {
    /**
     * メニュー種別
     */
    public enum MenuType {
        /**
         * Ordinals index the adapters array, and reload pairs MenuType.values()[i] with
         * adapters[i], so adding or reordering constants moves every slot; createContents fills no
         * slot for THEME, COLOR_SET, FONT or INFORMATION, so those stay null and are skipped.
         */
        CALENDAR,
        CALENDAR_SET,
        CALENDAR_VIEW,
        INVITATION,
        SETTING,
        THEME,
        COLOR_SET,
        FONT,
        INFORMATION,
        PASONA
    }

    /**
     * 表示モード
     */
    public enum MenuMode {
        /**
         * Combined with invitationVisible and the theme flags in isItemVisible; MYPAGE matches no
         * visible case there, so in that mode every filled slot is switched off.
         */
        CALENDAR_SET,
        SETTING,
        MYPAGE,
        INFORMATION
    }

    /**
     * 表示モード
     */
    private MenuMode mode = MenuMode.CALENDAR_SET;
    /**
     * カレンダーセットのカレンダー選択キー
     */
    private String calendarCheckId =null;
    /**
     * Paired with calendarCheckId and handed to CalendarSetAdapter.setCalendar on every reload and
     * onResume; both values are kept in SavedState.
     */
    private Long checkedCalendarId =null;

    /**
     * Not written to SavedState, so after a restore it is false until setInvitationVisible is
     * called again.
     */
    private boolean invitationVisible =false;

    /**
     * リストアダプタ
     */
    private ListAdapter[] adapters = new ListAdapter[MenuType.values().length];

    /**
     * Constructor.
     * @param context Context
     */
    public LeftMenuListView(Context context) {
        // No adapters exist yet; the slots are filled only when createContents runs.
        super(context);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public LeftMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle defStyle
     */
    public LeftMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Continue to propagate other views
        Parcelable state = super.onSaveInstanceState();

        // Wrapping the parent state lets onRestoreInstanceState hand getSuperState back to the
        // superclass while restoring the three menu fields itself.
        SavedState ss = new SavedState(state);
        ss.mode =mode;
        ss.calendarId =calendarCheckId;
        ss.checkedCalendarId =checkedCalendarId;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state of another type goes to the superclass unchanged, and the current mode and
        // calendar keys stay as they were.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;

        // Continue to propagate views
        super.onRestoreInstanceState(ss.getSuperState());

        // Restoring the fields does not rebuild or reload anything; the restored mode takes effect
        // at the next reload, onResume or mode change.
        mode =ss.mode;
        calendarCheckId =ss.calendarId;
        checkedCalendarId =ss.checkedCalendarId;
    }

    /**
     * コンテンツ初期化。
     */
    @Override
    public void initContents() {
        super.initContents();
        // One listener serves the whole merged list, so onItemClick receives rows from every
        // section and must tell them apart by item type.
        this.setOnItemClickListener(this);
    }

    /**
     * コンテンツ構築
     */
    @Override
    protected boolean createContents() {
        // Once a parent adapter exists, creation is skipped and true is returned, so repeated
        // calls keep the same adapters and their cursors.
        if (getParentAdapter() != null) {
            return true;
        }

        Context context = getContext();
        // Old cursors are released before the slots below are overwritten, so adapters replaced
        // here do not keep cursors open.
        releaseContents();

        // The overriding SectionAdapter reaches the slots only through this weak reference, and it
        // skips renumbering if the array has been collected.
        final WeakReference<ListAdapter[]> adaptersRef = new WeakReference<ListAdapter[]>(adapters);
        SectionAdapter newAdapter = new SectionAdapter(context) {
            @Override
            public void notifyDataSetChanged() {
                ListAdapter[] adapters = adaptersRef.get();
                if (adapters != null) {
                    // Recomputes each section's starting row by walking slots in ordinal order and
                    // skipping null adapters or those isAdapterActive rejects. Example in
                    // calendar-set mode: CALENDAR is inactive, so an active CALENDAR_SET with 3
                    // rows gets position 0 and CALENDAR_VIEW gets position 3.
                    int index = 0;
                    for (ListAdapter anAdapter : adapters) {
                        if (anAdapter == null || !isAdapterActive(anAdapter)) {
                            continue;
                        }
                        if (anAdapter instanceof SectionIndexAdapter) {
                            ((SectionIndexAdapter) anAdapter).setPosition(index);
                        }
                        index += anAdapter.getCount();
                    }
                }

                // Runs after the positions are assigned, so anything notified by the superclass
                // sees the new offsets.
                super.notifyDataSetChanged();
            }
        };

        // The addAdapter calls below set the on-screen order: CALENDAR, PASONA, CALENDAR_SET,
        // CALENDAR_VIEW, INVITATION, SETTING. Each adapter is stored in the slot of its MenuType
        // ordinal.
        adapters[MenuType.CALENDAR.ordinal()] = new CalendarListAdapter(context);
        newAdapter.addAdapter(adapters[MenuType.CALENDAR.ordinal()]);

        adapters[MenuType.PASONA.ordinal()] = new PasonaCalendarAdapter(context);
        newAdapter.addAdapter(adapters[MenuType.PASONA.ordinal()]);

        adapters[MenuType.CALENDAR_SET.ordinal()] = new AddCalendarListAdapter(context);
        // The host is set from the current target fragment here; setTargetFragment forwards a
        // later fragment to the same adapter.
        newAdapter.addAdapter(adapters[MenuType.CALENDAR_SET.ordinal()]);
        ((CalendarSetAdapter)adapters[MenuType.CALENDAR_SET.ordinal()]).setHost(getTargetFragment());

        adapters[MenuType.CALENDAR_VIEW.ordinal()] = new GoogleCalendarListAdapter(context);
        newAdapter.addAdapter(adapters[MenuType.CALENDAR_VIEW.ordinal()]);

        adapters[MenuType.INVITATION.ordinal()] = new ShareListAdapter(context);
        newAdapter.addAdapter(adapters[MenuType.INVITATION.ordinal()]);

        adapters[MenuType.SETTING.ordinal()] = new SettingsListAdapter(context);
        newAdapter.addAdapter(adapters[MenuType.SETTING.ordinal()]);

        // Installing the merged adapter is what makes getParentAdapter non-null, so later reload
        // calls stop returning early and createContents stops rebuilding.
        setAdapter(newAdapter);
        return true;
    }

    @Override
    protected void releaseContents() {
        // The list is detached first, so it stops reading from adapters whose cursors are cleared
        // in the loop.
        setAdapter(null);
        // Slots are not nulled. An adapter that is both a CursorAdapter and CursorReleasable gets
        // both calls.
        for (int i=0;i<adapters.length;i++) {
            if (adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter) adapters[i]).changeCursor(null);
            }
            if (adapters[i] instanceof CursorReleasable) {
                ((CursorReleasable)adapters[i]).releaseCursor();
            }
        }
    }

    /**
     * イベント変更通知。
     * @param source 新しいスタイルソース
     */
    @Override
    public void onEventChanged(com.quatefen.sdk_ui.theme.ThemeSource source) {
        // Only forwards to the superclass; the sections are not rebuilt on this event.
        super.onEventChanged(source);
    }

    /**
     * コンテンツ変更通知。
     */
    @Override
    public void onContentsChanged() {
    }

    @Override
    public void setTargetFragment(Fragment fragment) {
        // Before createContents the CALENDAR_SET slot is null, the instanceof check fails, and the
        // host is applied later inside createContents instead.
        super.setTargetFragment(fragment);
        // CalendarSetAdapter
        ListAdapter calendarSetAdapter = this.adapters[MenuType.CALENDAR_SET.ordinal()];
        if (calendarSetAdapter instanceof CalendarSetAdapter) {
            ((CalendarSetAdapter)calendarSetAdapter).setHost(fragment);
        }
    }

    /**
     * メニュー内容を再読み込みします。
     */
    @Override
    public void reload() {
        // Does nothing until the merged adapter exists; callers such as setInvitationVisible then
        // rely on a later reload.
        MergeAdapter mergeAdapter = getParentAdapter();
        if (mergeAdapter == null) {
            return;
        }

        // i indexes both arrays because adapters is sized to MenuType.values().length.
        MenuType[] menuTypes = MenuType.values();
        for (int i = 0; i < menuTypes.length; i++) {
            ListAdapter anAdapter = adapters[i];
            if (anAdapter == null) {
                continue;
            }

            // アダプタのON/OFF
            applyAdapterFlag(mergeAdapter, anAdapter, isItemVisible(mode, menuTypes[i]));

            // The visibility flag is applied before the adapter reloads, and this runs for hidden
            // adapters too.
            if (anAdapter instanceof ListLifecycle) {
                // ListLifecycle実装時はリロード
                ((ListLifecycle)anAdapter).reload();
            }
            // The selected calendar keys are pushed on every reload, whether or not the
            // calendar-set section is visible.
            if (anAdapter instanceof CalendarSetAdapter) {
                ((CalendarSetAdapter)anAdapter).setCalendar(calendarCheckId, checkedCalendarId);
            }
        }

        // スクロール位置を維持
        refreshKeepingPosition();
    }

    /**
     * 再開時の処理
     */
    @Override
    public void onResume() {
        // Only adapters visible in the current mode are resumed. CALENDAR is never visible, so the
        // CalendarListAdapter is never resumed here.
        for (ListAdapter anAdapter : adapters) {
            if (anAdapter == null) {
                continue;
            }

            // typeOf throws for an adapter class it does not recognise, and that exception leaves
            // onResume or onPause.
            if (!isItemVisible(mode, typeOf(anAdapter))) {
                continue;
            }

            if (anAdapter instanceof CalendarSetAdapter) {
                // 選択カレンダーセット更新
                ((CalendarSetAdapter)anAdapter).setCalendar(calendarCheckId, checkedCalendarId);
            }
            // An adapter implementing both ListLifecycle and Refreshable gets only onResume,
            // because of the else-if.
            if (anAdapter instanceof ListLifecycle) {
                // ListLifecycle実装時は:start通知
                ((ListLifecycle)anAdapter).onResume();
            } else if (anAdapter instanceof Refreshable) {
                // リフレッシュ通知
                ((Refreshable)anAdapter).refresh();
            }
        }
    }

    /**
     * 一時停止時の処理
     */
    @Override
    public void onPause() {
        // アダプタの:start終了通知
        for (ListAdapter anAdapter : adapters) {
            if (anAdapter == null) {
                continue;
            }

            if (!isItemVisible(mode, typeOf(anAdapter))) {
                continue;
            }

            // Priority is ListLifecycle, then ActionCompletable, then Refreshable, and each
            // visible adapter gets exactly one of these calls.
            if (anAdapter instanceof ListLifecycle) {
                // ListLifecycle実装時は:pause通知
                ((ListLifecycle)anAdapter).onPause();
            } else if (anAdapter instanceof ActionCompletable) {
                ((ActionCompletable) anAdapter).onActionComplete();
            } else if (anAdapter instanceof Refreshable) {
                // リフレッシュ通知
                ((Refreshable)anAdapter).refresh();
            }
        }
    }

    /**
     * アイテム表示可否
     * @param mode 表示状態
     * @param type 表示カテゴリ
     * @return 表示する場合はtrue
     */
    private boolean isItemVisible(MenuMode mode, MenuType type) {
        // A null type counts as hidden. A null mode also hides every type, because each case
        // compares a constant with mode through equals.
        if (type == null) {
            return false;
        }
        // Example: in SETTING mode with invitationVisible false, INVITATION is hidden while
        // SETTING and PASONA are shown, and THEME is shown only while isUserSet is false.
        switch (type) {
            case CALENDAR:
                return false;
            case CALENDAR_SET:
            case CALENDAR_VIEW:
                return MenuMode.CALENDAR_SET.equals(mode);
            case INVITATION:
                return MenuMode.SETTING.equals(mode) && invitationVisible;
            case SETTING:
            case PASONA:
                return MenuMode.SETTING.equals(mode);
            case THEME:
                // The ThemeManager flags are read on every call, so THEME, COLOR_SET and FONT can
                // appear or vanish between reloads without any mode change.
                if (ThemeManager.getInstance().getThemeSource().isUserSet()) {
                    return false;
                } else {
                    return MenuMode.SETTING.equals(mode);
                }
            case COLOR_SET:
                if (ThemeManager.getInstance().getThemeSource().isHighlighted()) {
                    return false;
                } else {
                    return MenuMode.SETTING.equals(mode);
                }
            case FONT:
                if (ThemeManager.getInstance().getThemeSource().isOutlined()) {
                    return false;
                } else {
                    return MenuMode.SETTING.equals(mode);
                }
            case INFORMATION:
                return MenuMode.INFORMATION.equals(mode);
            default:
                return true;
        }
    }

    /**
     * アダプタを種別に変換
     * @param adapter 変換対象アダプタ
     * @return 種別
     */
    private MenuType typeOf(ListAdapter adapter) {
        // The first matching instanceof wins, so a subclass must be tested before its superclass.
        // Any other class throws a RuntimeException naming the class.
        if (adapter instanceof CalendarListAdapter) {
            return MenuType.CALENDAR;
        } else if (adapter instanceof PasonaCalendarAdapter) {
            return MenuType.PASONA;
        } else if (adapter instanceof CalendarSetAdapter) {
            return MenuType.CALENDAR_SET;
        } else if (adapter instanceof GoogleCalendarListAdapter) {
            return MenuType.CALENDAR_VIEW;
        } else if (adapter instanceof ShareListAdapter) {
            return MenuType.INVITATION;
        } else if (adapter instanceof SettingsListAdapter) {
            return MenuType.SETTING;
        } else if (adapter instanceof CalendarColorListAdapter) {
            return MenuType.COLOR_SET;
        } else if (adapter instanceof FontListAdapter) {
            return MenuType.FONT;
        } else if (adapter instanceof ProductChoiceAdapter) {
            return MenuType.THEME;
        } else {
            throw new RuntimeException(String.format("Unknown list item. (%s)",
                    adapter.getClass().getName()));
        }
    }

    /**
     * カレンダーセット表示モードに設定します。
     * @param calendarCheckId カレンダー選択キー
     * @param checkedCalendarId 選択カレンダーID
     */
    public void setCalendarCheckMode(String calendarCheckId, Long checkedCalendarId) {
        // The fields are stored before refreshContents runs, so the refresh sees the new mode and
        // calendar keys.
        this.mode = MenuMode.CALENDAR_SET;
        this.calendarCheckId =calendarCheckId;
        this.checkedCalendarId =checkedCalendarId;
        refreshContents();
    }

    /**
     * 設定メニューに設定します。
     */
    public void setSettingMode() {
        // The stored calendar keys are left in place and are used again when calendar-set mode
        // returns without new keys.
        this.mode = MenuMode.SETTING;
        refreshContents();
    }

    /**
     * マイページモードに設定します。
     */
    public void setMyPageMode() {
        this.mode = MenuMode.MYPAGE;
        refreshContents();
    }

    /**
     * インフォメーションモードに設定します。
     */
    public void setInformationMode() {
        this.mode = MenuMode.INFORMATION;
        refreshContents();
    }

    /**
     * 「カレンダー共有」を表示します。
     * @param invitationVisible true:表示　false:非表示
     */
    public void setInvitationVisible(boolean invitationVisible) {
        // Uses reload rather than refreshContents. If no parent adapter exists yet, only the flag
        // is kept, and it applies at the next reload.
        this.invitationVisible = invitationVisible;
        reload();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Branches test the item's runtime type in order, and the first match handles the tap.
        // When host is null, every instanceof test on it fails and that notification is dropped.
        Object item = parent.getItemAtPosition(position);
        Fragment host =getTargetFragment();

        if (item instanceof ValueItem) {
            // 選択項目同期
            ValueItem vitem = (ValueItem) item;
            if (host instanceof ValueItem.ItemSelectListener) {
                ((ValueItem.ItemSelectListener)host).onSync(vitem);
            }
        } else if (item instanceof SelectableItem) {
            SelectableItem sitem = (SelectableItem) item;
            // Actions that match none of the branches below go to the host's MenuEventListener,
            // when the host implements it.
            MenuItem2 action = MenuItem2.valueOfSelf(sitem.value);
            // The settings section is expanded in place and refreshed, then the analytics event is
            // logged.
            if (MenuItem2.PREF_ETC.equals(action)) {
                // 詳細設定
                ((SettingsListAdapter)adapters[MenuType.SETTING.ordinal()]).setExtended(true);
                ((SettingsListAdapter)adapters[MenuType.SETTING.ordinal()]).refresh();
                FlurryManager.getInstance().sendLogEventWithPairs("sidemenu_setting", new String[][] {
                        { "operation", AnalyticsEnums.SettingsCategory.OTHER.value() }
                });
            } else if (MenuItem2.PREF_ETC_COLOR.equals(action)) {
                // カラー設定
                if (host instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener)host).onAction(new ActionRequest(ActionRequest.ActionType.EXPAND_COLOR_SETTING));
                }
            } else if (MenuItem2.PREF_PASONA_EVENT_CALENDAR.equals(action)) {
                // イベントカレンダー
                FlurryManager.getInstance().sendLogEvent("settingbutton_event_search");
                // The side menu is closed before the event search activity starts.
                if (host instanceof MainFragment) {
                    // サイドメニューを閉じる
                    ((MainFragment) host).closeSidemenuIfOpen();
                }
                Intent intent = new Intent(host.getActivity(), PasonaEventSearchActivity.class);
                host.getActivity().startActivity(intent);
            } else if (MenuItem2.PREF_THEME_COLOR.equals(action)) {
                ThemeColorFragment fragment = ThemeColorFragment.newInstance();
                ActivityUtils.showDialog(host.getActivity(), fragment);
            } else if (MenuItem2.PREF_FONT.equals(action)) {
                FontSelectFragment fragment = FontSelectFragment.newInstance();
                ActivityUtils.showDialog(host.getActivity(), fragment);
            } else if (host instanceof SelectableItem.MenuEventListener) {
                ((SelectableItem.MenuEventListener)host).onSelected(sitem);
            }
        } else if (item instanceof ColorSetSource) {
            ColorSetSource colorSet = (ColorSetSource)item;
            // A resolved colour set opens colour settings instead of being applied.
            // COLORSET_CHANGED is broadcast after either branch.
            if (colorSet.isResolved()) {
                if (host instanceof ActionRequest.ActionListener) {
                    // 詳細
                    ((ActionRequest.ActionListener)host).onAction(new ActionRequest(ActionRequest.ActionType.EXPAND_COLOR_SETTING));
                }
            } else {
                // A preset whose id equals this marker passes null to applyColorSet instead of the
                // set itself.
                if (colorSet.isPreset() && "@@@@@color_id_theme@@@@@".equals(colorSet.id)) {
                    // カレンダー設定を使用するを適用
                    QuatefenApplication.getInstance().applyColorSet((ColorSetSource)null);
                } else {
                    // カラーセットを適用
                    QuatefenApplication.getInstance().applyColorSet(colorSet);
                }
            }
            // カラーセット変更を通知
            QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
        } else if (item instanceof FontSpec) {
            FontSpec font = (FontSpec)item;
            // The download marker only sends SHOW_FONTDOWNLOAD to the host and broadcasts nothing.
            if (font.isPreset() && "@@@@@font_id_download@@@@@".equals(font.key)) {
                // フォントダウンロードを適用
                if (host instanceof ActionRequest.ActionListener) {
                    // フォントダウンロード
                    ((ActionRequest.ActionListener)host).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_FONTDOWNLOAD));
                }
            } else {
                // For the theme marker, applyTextFont gets null instead of the font. Both branches
                // broadcast FONT_CHANGED.
                if (font.isPreset() && "@@@@@font_id_theme@@@@@".equals(font.key)) {
                    // カレンダー設定を使用するを適用
                    QuatefenApplication.getInstance().applyTextFont((FontSpec)null);
                    // 変更を通知
                    QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FONT_CHANGED"));
                } else {
                    // フォントを適用
                    QuatefenApplication.getInstance().applyTextFont(font);
                    // 変更を通知
                    QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FONT_CHANGED"));
                }
            }
        } else if (item instanceof RecommendValue) {
            // おすすめ項目
            RecommendValue value = (RecommendValue) item;
            // Calendar search opens only when both the id and the title equal the marker. Any
            // other recommendation opens market detail with the value attached.
            if ("@@@@@calendar_search@@@@@".equals(value.recommendationId) &&
                "@@@@@calendar_search@@@@@".equals(value.recommendationTitle)) {
                // カレンダー検索
                if (host instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener)host).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_MARKET_CALENDAR));
                }
            } else {
                // マーケット詳細画面
                if (host instanceof ActionRequest.ActionListener) {
                    ((ActionRequest.ActionListener)host).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_MARKET_DETAIL, value));
                }
            }
        } else if (item instanceof InternalContract.PurchaseProduct) {
            // テーマ変更
            InternalContract.PurchaseProduct product = (InternalContract.PurchaseProduct) item;
            // rowId -1 and -3 apply the calendar theme. -2 looks up a preset by productId and
            // falls back to the calendar theme when none is found. Any other rowId is applied as a
            // purchased product, and THEME_REBUILD is broadcast in every case.
            if (product.rowId == -1L || product.rowId == -3L) {
                // デフォルトテーマ
                QuatefenApplication.getInstance().applyCalendarTheme();
            } else if (product.rowId == -2L) {
                // プリセットテーマ
                ThemeSource theme = PresetThemeRegistry.getInstance().findTheme(product.productId);
                if (theme != null) {
                    QuatefenApplication.getInstance().applyPurchase(theme);
                } else {
                    QuatefenApplication.getInstance().applyCalendarTheme();
                }
            } else {
                QuatefenApplication.getInstance().applyPurchaseProduct(product);
            }
            Intent intent = new Intent("com.quatefen.open.action.THEME_REBUILD");
            QuatefenApplication.getInstance().broadcastToPasona(intent);
        } else if (item instanceof InternalContract.ProvisionalPurchaseProduct) {
            // テーマ変更(試用)
            InternalContract.ProvisionalPurchaseProduct product = (InternalContract.ProvisionalPurchaseProduct) item;
            // Only a rowId other than -1, -2 or -3 applies anything here, yet THEME_REBUILD is
            // still broadcast for all of them.
            if (product.rowId == -1L || product.rowId == -3L) {
                // デフォルトテーマ
            } else if (product.rowId == -2L) {
                // プリセットテーマ
            } else {
                QuatefenApplication.getInstance().applyProvisionalPurchaseProduct(product);
            }
            Intent intent = new Intent("com.quatefen.open.action.THEME_REBUILD");
            QuatefenApplication.getInstance().broadcastToPasona(intent);
        } else if (item instanceof EntityCursor) {
            // カレンダー変更
            Object entity = ((EntityCursor) item).getEntity();
            // Entities that are not a Calendar are ignored, and no FULL_REFRESH is sent for them.
            if (entity instanceof QuatefenContract.Calendar) {
                QuatefenContract.Calendar calendar = (QuatefenContract.Calendar)entity;
                // 通常カレンダーはIDを通知
                QuatefenApplication.getInstance().applyCalendar(new CalendarId(calendar));
                Intent intent = new Intent("com.quatefen.open.action.FULL_REFRESH");
                QuatefenApplication.getInstance().broadcastToPasona(intent);
            }
        } else if (item instanceof GoogleCalendarListAdapter.Item) {
            // A Google calendar row is forwarded only when the host implements the item listener.
            // Otherwise the tap does nothing.
            if (host instanceof GoogleCalendarListAdapter.ItemSelectListener) {
                ((GoogleCalendarListAdapter.ItemSelectListener)host).onAction((GoogleCalendarListAdapter.Item)item);
            }
        }
    }

    /**
     * 保存状態
     */
    protected static class SavedState extends ViewSavedState {
        /**
         * These fields are copied directly to and from the view in onSaveInstanceState and
         * onRestoreInstanceState.
         */
        public MenuMode mode;
        public String calendarId;
        public Long checkedCalendarId;
        SavedState(Parcelable superState) {
            super(superState);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // The write order (mode as a nullable ordinal, then calendarId, then
            // checkedCalendarId) must match readInstanceState exactly.
            ParcelUtil.writeNullableInt(out, mode == null ? null : mode.ordinal());
            ParcelUtil.writeNullableString(out, calendarId);
            ParcelUtil.writeNullableLong(out, checkedCalendarId);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            Integer index = ParcelUtil.readNullableInt(in);
            // A null or out-of-range ordinal becomes a null mode. For example, index 4 with four
            // MenuMode constants yields null, which isItemVisible then treats as hiding every
            // section.
            mode = (index != null && index >= 0 && index < MenuMode.values().length) ? MenuMode.values()[index] : null;
            calendarId = ParcelUtil.readNullableString(in);
            checkedCalendarId = ParcelUtil.readNullableLong(in);
        }
    }
}
