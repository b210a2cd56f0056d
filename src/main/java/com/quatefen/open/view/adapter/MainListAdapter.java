/*
 * Combines one child adapter per view type into a sectioned main list. The side-menu choice
 * decides which child is active and which receives lifecycle calls. The children sit in an array
 * indexed by ViewType ordinal and are all added to the section adapter during construction.
 * updateSideMenu only stores the menu key and selected date; reload, onResume and onPause then
 * apply them. reload activates only the matching child and pushes the date to every child that
 * accepts it. The adapter also handles actions raised by the children: it opens links, event
 * details and the event editor, and shows market notification dialogs. These go through the parent
 * fragment, so setFragment must be called before they have any effect.
 */
package com.quatefen.open.view.adapter;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.quatefen.open.EventManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.NotificationDialogFragment;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.sections.AllNotificationAdapter;
import com.quatefen.open.view.sections.CompositeSectionAdapter;
import com.quatefen.open.view.sections.DataListAdapter;
import com.quatefen.open.view.sections.DataListSectionView;
import com.quatefen.open.view.sections.SectionedListAdapter;
import com.quatefen.open.view.sidemenu.SideMenuKey;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * リスト系ビューが複数並ぶメインリスト用アダプタ
 */
public class MainListAdapter extends SectionAdapter implements SectionIndexer, RowAdapter, ViewCallbacks.MarketNotificationListener, ViewCallbacks.EventActionListener, Selectable, CursorReleasable, HeaderViewAware, ListLifecycle {
    /**
     * Each constant's ordinal is the slot in adapters that holds that view's child. reload and
     * scrollToDay rely on index i matching values()[i].
     */
    public static enum ViewType {
        EVENT,
        DIARY,
        TASK,
        NOTIFICATION,
        SCROLL_DAYS,
    }

    private final float density;
    /**
     * Set only by updateSideMenu and read by reload, onResume and onPause. While null, no child
     * counts as matching.
     */
    private SideMenuKey sideMenuItem = null;
    private Integer selectedDate = null;
    /**
     * Sized to the enum. registerAdapters fills every slot during construction.
     */
    private ListAdapter[] adapters = new ListAdapter[ViewType.values().length];

    private EventManager eventManager = null;
    /**
     * Action handlers use this to start activities and show dialogs. The handlers that check for
     * null do nothing until it is set.
     */
    private android.support.v4.app.Fragment fragment = null;
    private View headerView = null;

    public MainListAdapter(Context context, float density) {
        super(context);
        this.density = density;

        // The event manager is obtained before the child adapters are created.
        initDataProvider(context);
        createContents();
    }

    /**
     * メインリストを保持している親Fragment
     * @param fragment 親Fragment
     */
    public void setFragment(android.support.v4.app.Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * メインリストを保持している親Fragmentを取得します。
     * @return 親Fragment
     */
    public final android.support.v4.app.Fragment getFragment() {
        return fragment;
    }

    @Override
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Only children that implement HeaderViewAware receive the header view.
        for(ListAdapter adapter : adapters) {
            if(adapter instanceof HeaderViewAware) {
                ((HeaderViewAware)adapter).setHeaderView(headerView);
            }
        }
    }

    private void createContents() {
        // Logs only in debug builds, and only when registration reports failure.
        if(!registerAdapters() && AppBuildConfig.debugEnabled) {
            Log.d(this.getClass().getSimpleName(), "Failed to create contents.");
        }
    }

    /**
     * EventManagerインスタンスを生成・保持
     * @param context
     */
    private void initDataProvider(Context context) {
        this.eventManager = EventManager.getInstance(EventManager.ManagerScope.DATALIST);
    }

    /**
     * リストアイテムの生成
     */
    private boolean registerAdapters() {
        Context context = getContext();
        // Registration order sets the order of the addAdapter calls: scroll-days first, then
        // event, diary, task and notification.
        registerAdapter(new DataListSectionView(context), ViewType.SCROLL_DAYS);
        registerAdapter(new DataListAdapter(context), ViewType.EVENT);
        registerAdapter(new SectionedListAdapter(context), ViewType.DIARY);
        registerAdapter(new CompositeSectionAdapter(context), ViewType.TASK);
        registerAdapter(new AllNotificationAdapter(context), ViewType.NOTIFICATION);
        return true;
    }

    private void registerAdapter(ListAdapter adapter, ViewType viewType) {
        // The child is stored in its ordinal slot before it is added to the section adapter.
        adapters[viewType.ordinal()] = adapter;
        addAdapter(adapters[viewType.ordinal()]);
        // Children that accept it get a reference back to this adapter.
        if(adapter instanceof AdapterAttachable) {
            ((AdapterAttachable)adapter).attachAdapter(this);
        }
    }

    @Override
    public void reload() {

        ViewType[] viewTypes = ViewType.values();
        for(int i=0; i<viewTypes.length; i++) {
            ListAdapter adapter = adapters[i];
            if(adapter == null) {
                continue;
            }
            setActive(adapter, matchesSideMenuItem(sideMenuItem, viewTypes[i]));
            if(adapter instanceof SelectedDateAware) {
                ((SelectedDateAware) adapter).setSelectedDate(selectedDate);
            }
            if(adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).reload();
            }
        }
    }

    @Override
    public void onResume() {
        for(ListAdapter adapter : adapters) {
            // Unlike reload, only the child matching the current menu key is touched.
            // ListLifecycle children get onResume, and other Refreshable children are refreshed
            // instead.
            if(adapter == null || !matchesSideMenuItem(sideMenuItem, typeOf(adapter))) {
                continue;
            }
            if(adapter instanceof SelectedDateAware) {
                ((SelectedDateAware) adapter).setSelectedDate(selectedDate);
            }
            if(adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onResume();
            } else if(adapter instanceof Refreshable){
                ((Refreshable) adapter).refresh();
            }
        }
    }

    @Override
    public void onPause() {
        for(ListAdapter adapter : adapters) {
            if(adapter == null || !matchesSideMenuItem(sideMenuItem, typeOf(adapter))) {
                continue;
            }
            // Precedence is ListLifecycle, then ActionCompletable, then Refreshable, so each
            // matching child gets at most one call.
            if(adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onPause();
            } else if(adapter instanceof ActionCompletable) {
                ((ActionCompletable) adapter).onActionComplete();
            } else if(adapter instanceof Refreshable){
                ((Refreshable) adapter).refresh();
            }
        }
    }

    /**
     * A null type or a null key yields false.
     */
    private boolean matchesSideMenuItem(SideMenuKey sideMenuItem, ViewType viewType) {
        if(viewType == null)
            return false;

        switch(viewType) {
            case SCROLL_DAYS : return SideMenuKey.TODAY.equals(sideMenuItem);
            case EVENT : return SideMenuKey.EVENT.equals(sideMenuItem);
            case DIARY : return SideMenuKey.DIARY.equals(sideMenuItem);
            case TASK : return SideMenuKey.TODO.equals(sideMenuItem);
            case NOTIFICATION : return SideMenuKey.NOTIFICATION.equals(sideMenuItem);
        }
        return false;
    }

    private ViewType typeOf(ListAdapter adapter) {
        // Checks run in order and the first match wins. An unlisted class throws RuntimeException,
        // which onResume and onPause would pass on to their caller.
        if(adapter instanceof AllNotificationAdapter) {
            return ViewType.NOTIFICATION;
        } else if(adapter instanceof DataListSectionView) {
            return ViewType.SCROLL_DAYS;
        } else if(adapter instanceof DataListAdapter) {
            return ViewType.EVENT;
        } else if(adapter instanceof SectionedListAdapter) {
            return ViewType.DIARY;
        } else if(adapter instanceof CompositeSectionAdapter) {
            return ViewType.TASK;
        }
        throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
    }

    /**
     * Only stores the values. Nothing changes on screen until the next reload, onResume or
     * onPause.
     */
    public void updateSideMenu(SideMenuKey sideMenuItem, Integer selectedDate) {
        this.sideMenuItem = sideMenuItem;
        this.selectedDate = selectedDate;
    }

    @Override
    public void onMarketNotification(String channelId, ViewMarketNotification notification) {
        android.support.v4.app.Fragment fragment = getFragment();
        FragmentActivity activity = fragment == null ? null : fragment.getActivity();
        // The dialog is shown only while the fragment is attached to an activity.
        if(fragment != null && activity != null) {
            ActivityUtils.showDialog(activity, NotificationDialogFragment.newInstance(fragment, channelId, notification));
        }
    }

    @Override
    public void onEventLinkAction(EventLink link) {
        String urlStr = link.getUrl();
        // The URL is opened with ACTION_VIEW. If no installed activity can handle it, the error is
        // logged and nothing else happens.
        if(urlStr != null) {
            Uri uri = Uri.parse(urlStr);
            if(uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    getFragment().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("ActivityNotFound", "No activity found for URL:"+urlStr);
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void releaseCursor() {
        // changeCursor(null) on a CursorAdapter closes its current cursor. A child that also
        // implements CursorReleasable gets both calls.
        for(int i=0; i<adapters.length; i++) {
            if(adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter)adapters[i]).changeCursor(null);
            }
            if(adapters[i] instanceof CursorReleasable) {
                ((CursorReleasable)adapters[i]).releaseCursor();
            }
        }
    }

    @Override
    public void onEventAction(long eventId, String serviceType, Long instanceOfTime, Long dbInstanceOfTime, EventData eventData) {
        FragmentActivity activity;
        android.support.v4.app.Fragment fragment = getFragment();
        activity = fragment == null ? null : fragment.getActivity();

        // Opens the event detail screen. The result returns to the fragment's onActivityResult
        // with request code 19. The selected-date extra is added only when an instance time is
        // given.
        if(fragment != null && activity != null) {
            Intent intent = new Intent(activity, EventDetailActivity.class);
            intent.putExtra("service_type", serviceType);
            intent.putExtra("id", eventId);
            if (instanceOfTime != null) {
                intent.putExtra("selected_date", instanceOfTime);
            }
            fragment.startActivityForResult(intent, 19);
        }
    }

    @Override
    public void onPasonaEventAction(QuatefenContract.PasonaEvent pasonaEvent) {
        FragmentActivity activity;
        android.support.v4.app.Fragment fragment = getFragment();
        activity = fragment == null ? null : fragment.getActivity();

        if(fragment != null && activity != null) {
            Intent intent = new Intent(activity, EventDetailActivity.class);
            // Opens the same screen with the same request code, passing only the row id and no
            // service type.
            intent.putExtra("id", pasonaEvent.rowId);
            fragment.startActivityForResult(intent, 19);
        }
    }

    @Override
    public void onEventAction(int julianDay, EntryKind eventType) {
        FragmentActivity activity;
        android.support.v4.app.Fragment fragment = getFragment();
        activity = fragment == null ? null : fragment.getActivity();

        if(fragment != null && activity != null) {

            // If there is no active calendar or it has no value, the method returns without any
            // message.
            CalendarId calendarId = GeneralSettings.getInstance().getActiveCalendarId();
            if(calendarId == null || calendarId.calendarValue == null) {
                return;
            }

            String targetName = null;
            boolean creatable = false;
            // The Google path is used only when both read and write calendar permissions are
            // granted and the active calendar is a Google calendar. Otherwise the local repository
            // is used.
            boolean isGoogle = (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) && GcalEventConverter.isGoogleCalendar(calendarId);
            if(isGoogle) {
                GcalContract.Calendar calendar = CalendarLoader.loadCalendar(activity, calendarId.calendarValue);
                // The target name only feeds the error message. It is the account type, or a
                // generic label when the calendar cannot be loaded.
                targetName = calendar == null ? activity.getString(R.string.google_calendar) : calendar.accountType;
                creatable = GcalEventConverter.canModify(calendar);
            } else {
                QuatefenContract.Calendar calendar = CalendarRepository.getCalendar(activity, calendarId.calendarValue);
                PermissionChecker permissionChecker = com.quatefen.open.util.ActivityUtils.permissionsFor(activity, calendar);
                targetName = calendar == null ? activity.getString(R.string.calendar) : ViewCalendar.getDisplayName(activity, calendar);
                creatable = permissionChecker.canCreate();
            }
            // If the calendar does not allow creation, an alert naming the target is shown and the
            // editor is not opened.
            if(!creatable) {
                JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.permissions__error_title)
                        .setMessage(activity.getString(R.string.permissions__error_event_creatable, targetName))
                        .setPositiveButton(R.string.ok);
                JAlertDialogFragment df = JAlertDialogFragment.newInstance(fragment, -1, builder);
                ActivityUtils.showDialog(activity, df);
                return;
            }

            Intent intent = new Intent(activity, NewEditActivity.class);
            // The editor receives the start of the given Julian day in milliseconds and the
            // calendar id. Its result returns with request code 4.
            intent.putExtra("begin", QuatefenDateUtils.createTime(julianDay).toMillis(false));
            intent.putExtra("calendar_id", calendarId);
            fragment.startActivityForResult(intent, 4);
        }
    }
    
    /**
     * タイムスケジュールへスクロールします。
     * @param julianDay スクロール先の日付
     */
    public boolean scrollToDay(int julianDay) {
        DataListSectionView dataListSectionView = null;
        ViewType[] viewTypes = ViewType.values();
        // Uses the first DataListSectionView found in slot order. If none exists, nothing scrolls,
        // but true is still returned.
        for(int i=0; i<viewTypes.length; i++) {
            if(adapters[i] instanceof DataListSectionView) {
                dataListSectionView = (DataListSectionView) adapters[i];
                break;
            }
        }
        if(dataListSectionView != null) {
            dataListSectionView.goToDate(julianDay);
        }
        return true;
    }

    @Override
    public boolean isSelectionEnabled() {
        // As a side effect this scrolls the time schedule to today, and it always returns true.
        return scrollToDay(com.quatefen.sdk_ui.util.QuatefenDateUtils.getTodayJulianDay());
    }

}
