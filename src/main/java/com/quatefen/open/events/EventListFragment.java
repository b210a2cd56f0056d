/*
 * Shows one scrollable list of calendar entries of a single kind (schedule, diary, schedule plus
 * diary, or tasks) under sticky day headers. onCreateView reads the list type and calendar filter
 * from saved state or arguments, and createAdapter builds a StickyListCallbacks section adapter
 * that aggregates child adapters kept in the adapters array. onViewCreated activates and loads
 * those children, onOptionsChangedWithData reloads them, and onDestroyView releases their cursors.
 * Row taps travel from a child adapter to StickyListCallbacks, which opens the detail or edit
 * screen, a dialog or a browser. Dated lists first load a 30-day window around today and then page
 * 30 days further in either direction, while untimed tasks load all at once; every query task
 * returns the one static LOCK from getLock.
 */
package com.quatefen.open.events;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.EventType;
import com.quatefen.open.dialog.NotificationDialogFragment;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.BaseEventAdapter;
import com.quatefen.open.view.adapter.CursorPagerAdapter;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventListFragment extends BaseFragment {
    private static final String TAG = "b";

    /**
     * The same key is written both to the creation arguments and to the saved instance state, so
     * onCreateView reads either bundle with identical lookups.
     */
    private static final String ARG_LIST_TYPE = "arg_event_list_type";

    /**
     * Absent from a bundle when every calendar is shown; onCreateView then leaves calendarIds
     * null.
     */
    private static final String ARG_CALENDAR_IDS = "arg_calendar_ids";

    /**
     * Every query task in this class returns this object from getLock; being static, it is one
     * object shared by all instances of the fragment.
     */
    private static final Object LOCK = new Object();

    private GestureDetectRelativeLayout gestureContainer;

    private JStickyHeaderListView listView;
    private EventType listType;
    private ArrayList<CalendarId> calendarIds;
    /**
     * One slot per AdapterType, indexed by ordinal (EVENT, TASK_NO_TIMELINE, TASK_TIMELINE).
     * refreshAdapters pairs slot i with AdapterType.values()[i], and
     * StickyListCallbacks.notifyDataSetChanged walks the slots in this order to compute start
     * positions, so in task mode the untimed tasks come before the timed ones.
     */
    private ListAdapter[] adapters = new ListAdapter[AdapterType.values().length];

    /**
     * Create new instance.
     * @param context context
     * @param listType  type of events to list
     * @param calendarIds target calendar ids. if all calendars, null.
     */
    public static EventListFragment newInstance(Context context, EventType listType, ArrayList<CalendarId> calendarIds) {
        // The "title" entry is a string resource picked from the type: TASK gives task, DIARY
        // gives diary, and every other type, including WORK_TIME and PEC, gives schedule.
        Bundle args = new Bundle();
        // A switch on a null enum throws NullPointerException, so listType must not be null.
        switch (listType) {
            case TASK:
                args.putInt("title", R.string.task);
                break;
            case DIARY:
                args.putInt("title", R.string.diary);
                break;
            default:
                args.putInt("title", R.string.schedule);
                break;
        }
        // Stored as its integer value and turned back into an EventType with EventType.valueOfSelf
        // in onCreateView.
        args.putInt(ARG_LIST_TYPE, listType.value());
        if(calendarIds != null) {
            args.putParcelableArrayList(ARG_CALENDAR_IDS, calendarIds);
        }
        EventListFragment fragment = new EventListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calendar_event_list, container, false);
        Bundle args = getArguments();

        gestureContainer = (GestureDetectRelativeLayout) root.findViewById(R.id.gesture_container);
        listView = (JStickyHeaderListView) root.findViewById(R.id.list);

        // Both fields are reset first, so a view recreated without either key starts from null
        // rather than from the previous view's values. Saved state wins over arguments because
        // onSaveInstanceState writes the current values under the same keys.
        listType = null;
        calendarIds = null;
        if(savedInstanceState != null) {
            listType = savedInstanceState.containsKey(ARG_LIST_TYPE) ? EventType.valueOfSelf(Integer.valueOf(savedInstanceState.getInt(ARG_LIST_TYPE))) : null;
            if(savedInstanceState.containsKey(ARG_CALENDAR_IDS)) {
                calendarIds = savedInstanceState.getParcelableArrayList(ARG_CALENDAR_IDS);
            }
        } else if(args != null) {
            listType = args.containsKey(ARG_LIST_TYPE) ? EventType.valueOfSelf(Integer.valueOf(args.getInt(ARG_LIST_TYPE))) : null;
            if(args.containsKey(ARG_CALENDAR_IDS)) {
                calendarIds = args.getParcelableArrayList(ARG_CALENDAR_IDS);
            }
        }

        // createAdapter switches on listType, so the type must have resolved to a non-null value.
        // The adapter it returns is the aggregating StickyListCallbacks, which also receives the
        // row actions.
        StickyListHeadersAdapter adapter = createAdapter(listType, calendarIds);
        listView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set listView and attached the adapter; refreshAdapters does
        // nothing when either is missing.
        refreshAdapters();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.listType != null) {
            outState.putInt(ARG_LIST_TYPE, this.listType.value());
        }
        if(this.calendarIds != null) {
            outState.putParcelableArrayList(ARG_CALENDAR_IDS, this.calendarIds);
        }
    }

    @Override
    public void onDestroyView() {
        // Cursors are released before super.onDestroyView. CursorAdapter.changeCursor(null) closes
        // the previous cursor, and an adapter that is both a CursorAdapter and CursorReleasable
        // goes through both steps.
        for(int i=0; i<adapters.length; i++) {
            // 全てのCursorAdapterのチェンジカーソル
            if(adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter)adapters[i]).changeCursor(null);
            }
            if(adapters[i] instanceof CursorReleasable) {
                ((CursorReleasable)adapters[i]).releaseCursor();
            }
        }
        super.onDestroyView();
    }

    /**
     * The callbacks object is the section adapter handed to the list, with this fragment set as
     * its listener for starting activities and dialogs. Each child is passed callbacks through
     * attachAdapter; the event and task children are also registered with addAdapter. Each child
     * is then stored in the adapters slot for its type.
     */
    private StickyListHeadersAdapter createAdapter(EventType listType, List<CalendarId> calendarIds) {
        StickyListCallbacks callbacks;
        FragmentActivity activity = getActivity();
        callbacks = new StickyListCallbacks(activity);
        callbacks.setFragment(this);

        switch(listType) {
            case TASK: {
                // タスクモード
                TaskNoTimelineAdapter taskNoTimelineAdapter = new TaskNoTimelineAdapter(activity, calendarIds);
                taskNoTimelineAdapter.attachAdapter(callbacks);
                callbacks.addAdapter(taskNoTimelineAdapter);
                adapters[AdapterType.TASK_NO_TIMELINE.ordinal()] = taskNoTimelineAdapter;

                TaskTimelineAdapter taskTimelineAdapter = new TaskTimelineAdapter(activity, calendarIds);
                taskTimelineAdapter.setHeaderView(listView);
                taskTimelineAdapter.attachAdapter(callbacks);
                callbacks.addAdapter(taskTimelineAdapter);
                adapters[AdapterType.TASK_TIMELINE.ordinal()] = taskTimelineAdapter;
                break;
            }
            case DIARY: {
                // 日記モード
                EventAdapter adapter = new EventAdapter(activity, false, true, calendarIds);
                adapter.setHeaderView(listView);
                adapter.attachAdapter(callbacks);
                callbacks.addAdapter(adapter);
                adapters[AdapterType.EVENT.ordinal()] = adapter;
                break;
            }
            case SCHEDULE_AND_DIARY: {
                // スケジュールモード＋日記
                EventAdapter adapter = new EventAdapter(activity, true, true, calendarIds);
                adapter.setHeaderView(listView);
                adapter.attachAdapter(callbacks);
                callbacks.addAdapter(adapter);
                adapters[AdapterType.EVENT.ordinal()] = adapter;
                break;
            }
            case WORK_TIME: {
                // 勤務時間モード
                EventListFragment2.WorkTimeAdapter adapter = EventListFragment2.newInstance(activity, EventType.WORK_TIME)
                        .new WorkTimeAdapter(activity);
                adapter.setHeaderView(listView);
                adapter.attachAdapter(callbacks);
                adapters[EventListFragment2.ListType.WORK_TIME.ordinal()] = adapter;
                break;
            }
            case PEC: {
                // PECモード
                EventListFragment2.PecAdapter adapter = EventListFragment2.newInstance(activity, EventType.PEC)
                        .new PecAdapter(activity);
                adapter.setHeaderView(listView);
                adapter.attachAdapter(callbacks);
                adapters[EventListFragment2.ListType.PEC.ordinal()] = adapter;
                break;
            }
            default: {
                // スケジュールモード
                EventAdapter adapter = new EventAdapter(activity, true, false, calendarIds);
                adapter.setHeaderView(listView);
                adapter.attachAdapter(callbacks);
                callbacks.addAdapter(adapter);
                adapters[AdapterType.EVENT.ordinal()] = adapter;
                break;
            }
        }
        return callbacks;
    }

    /**
     * EVENT is active for SCHEDULE, SCHEDULE_AND_DIARY and DIARY, and both task types only for
     * TASK. A null adapter type or any other list type gives false; for a WORK_TIME list, for
     * example, every AdapterType reports inactive.
     */
    private boolean isAdapterActive(EventType listType, AdapterType adapterType) {
        if(adapterType == null) {
            return false;
        }
        switch(adapterType) {
            case EVENT:
                return EventType.SCHEDULE.equals(listType) || EventType.SCHEDULE_AND_DIARY.equals(listType) || EventType.DIARY.equals(listType);
            case TASK_TIMELINE:
                return EventType.TASK.equals(listType);
            case TASK_NO_TIMELINE:
                return EventType.TASK.equals(listType);
        }
        return false;
    }

    /**
     * The order of the checks does not matter because TaskTimelineAdapter extends
     * EventSectionAdapter, not EventAdapter, so each class matches at most one branch.
     */
    private AdapterType getAdapterType(ListAdapter adapter) {
        if(adapter instanceof EventAdapter) {
            return AdapterType.EVENT;
        }
        if(adapter instanceof TaskTimelineAdapter) {
            return AdapterType.TASK_TIMELINE;
        }
        if(adapter instanceof TaskNoTimelineAdapter) {
            return AdapterType.TASK_NO_TIMELINE;
        }
        // Any other class ends here, and a null adapter fails earlier on getClass with
        // NullPointerException.
        throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
    }

    /**
     * Walks the slots in step with AdapterType.values(). Each non-null child is marked active or
     * inactive in the section adapter, given today's Julian day if it tracks a selected date, and
     * then loaded. ListLifecycle children get reload followed by onResume; other children are
     * refreshed if Refreshable. A single notifyDataSetChanged at the end recomputes the section
     * start positions.
     */
    private void refreshAdapters() {
        StickyListHeadersAdapter listAdapter = null;
        if(listView != null) {
            listAdapter = listView.getAdapter();
        }
        // Returns with nothing done when the view is gone or the list holds an adapter that is not
        // a SectionAdapter, since setActive needs that type.
        if(!(listAdapter instanceof SectionAdapter)) {
            return;
        }
        AdapterType[] adapterTypes = AdapterType.values();
        for(int i=0; i<adapterTypes.length; i++) {
            ListAdapter adapter = adapters[i];
            if(adapter != null) {
                boolean active = isAdapterActive(listType, adapterTypes[i]);
                ((SectionAdapter)listAdapter).setActive(adapter, active);
                if(adapter instanceof SelectedDateAware) {
                    ((SelectedDateAware)adapter).setSelectedDate(QuatefenDateUtils.getTodayJulianDay());
                }
                // Both branches on loadable run for the same adapter, so reload always comes
                // before onResume.
                boolean loadable = adapter instanceof ListLifecycle;
                if(loadable) {
                    ((ListLifecycle)adapter).reload();
                }
                if(loadable) {
                    ((ListLifecycle)adapter).onResume();
                } else if(adapter instanceof Refreshable) {
                    ((Refreshable)adapter).refresh();
                }
            }
        }
        ((SectionAdapter)listAdapter).notifyDataSetChanged();
    }

    /**
     * Only adapters active for the list type are touched. The instanceof order matters:
     * ListLifecycle adapters only reload, and TaskNoTimelineAdapter takes the ActionCompletable
     * branch, so it ignores the change while loading. Every non-null slot must hold one of the
     * three classes known to getAdapterType, or that method throws.
     */
    @Override
    public void onOptionsChangedWithData(ViewOptions viewOptions, ThemeSource theme) {
        super.onOptionsChangedWithData(viewOptions, theme);
        for(ListAdapter adapter : adapters) {
            if(adapter != null && isAdapterActive(listType, getAdapterType(adapter))) {
                if(adapter instanceof SelectedDateAware) {
                    ((SelectedDateAware)adapter).setSelectedDate(QuatefenDateUtils.getTodayJulianDay());
                }
                // Unlike refreshAdapters, this loop neither changes active flags, nor calls
                // onResume, nor sends a final notifyDataSetChanged to the section adapter.
                boolean loadable = adapter instanceof ListLifecycle;
                if(loadable) {
                    ((ListLifecycle)adapter).reload();
                } else if(adapter instanceof ActionCompletable) {
                    ((ActionCompletable)adapter).onActionComplete();
                } else if(adapter instanceof Refreshable) {
                    ((Refreshable)adapter).refresh();
                }
            }
        }
    }

    /* *********************************************************************************************
     * Adapter
     */
    public enum AdapterType {
        /**
         * イベントリスト
         */
        EVENT,
        /**
         * 時間未定タスクリスト
         */
        TASK_NO_TIMELINE,
        /**
         * 時間指定タスクリスト
         */
        TASK_TIMELINE,
    }

    /**
     * The section adapter installed on the list, which also serves as the action target for rows.
     * The fragment it holds is set once by createAdapter. Each handler checks that both the
     * fragment and its activity are non-null, so an action arriving after the fragment is detached
     * does nothing.
     */
    private class StickyListCallbacks extends SectionAdapter implements ViewCallbacks.MarketNotificationListener, ViewCallbacks.EventActionListener {
        private Fragment listener = null;

        public StickyListCallbacks(Context context) {
            super(context);
        }

        public void setFragment(Fragment listener) {
            this.listener = listener;
        }

        public final Fragment getFragment() {
            return this.listener;
        }

        @Override
        public void onEventAction(long eventId, String serviceType, Long beginDate, Long endDate, EventData data) {
            Fragment listener = getFragment();
            FragmentActivity activity = null;
            if(listener != null) {
                activity = listener.getActivity();
            }
            if(listener != null && activity != null) {
                Intent intent = new Intent(activity, EventDetailActivity.class);
                intent.putExtra("service_type", serviceType);
                intent.putExtra("id", eventId);
                if(beginDate != null) {
                    intent.putExtra("selected_date", beginDate);
                }
                listener.startActivityForResult(intent, 19);
            }
        }
        @Override
        public void onPasonaEventAction(QuatefenContract.PasonaEvent event) {
            Fragment listener = getFragment();
            FragmentActivity activity = null;
            if(listener != null) {
                activity = listener.getActivity();
            }
            if(listener != null && activity != null) {
                Intent intent = new Intent(activity, EventDetailActivity.class);
                intent.putExtra("id", event.rowId);
                intent.putExtra("service_type", PasonaEventUtils.getWorkTimeValue());
                listener.startActivityForResult(intent, 19);
            }
        }
        @Override
        public void onEventLinkAction(EventLink eventLink) {
            String url = eventLink.getUrl();
            if (url != null) {
                Uri uriUrl = Uri.parse(url);
                if (uriUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uriUrl);
                    try {
                        EventListFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("ActivityNotFound", "No activity found for URL:" + url);
                        e.printStackTrace();
                    }
                }
            }
        }
        @Override
        public void onEventAction(int julianDay, EntryKind kind) {
            Fragment listener = getFragment();
            FragmentActivity activity = null;
            if(listener != null) {
                activity = listener.getActivity();
            }
            if(listener != null && activity != null) {
                CalendarId calendarId = CalendarHelper.findEditableCalendar(activity, kind);
                Long calendarValue = calendarId != null ? calendarId.calendarValue : null;
                if(calendarValue == null) {
                    ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(listener, -1, new JAlertDialogFragment.Builder().setTitleId(R.string.permissions__error_title).setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar))).setPositiveButton(R.string.ok)));
                } else {
                    Intent intent = new Intent(activity, NewEditActivity.class);
                    // Passes the begin time as the milliseconds of the Julian day built by
                    // QuatefenDateUtils.createTime, along with the chosen CalendarId; the result
                    // returns under request code 4.
                    intent.putExtra("begin", QuatefenDateUtils.createTime(julianDay).getMillisResolved(false));
                    intent.putExtra("calendar_id", calendarId);
                    listener.startActivityForResult(intent, 4);
                }
            }
        }
        @Override
        public void onMarketNotification(String serviceType, ViewMarketNotification noty) {
            Fragment listener = getFragment();
            FragmentActivity activity = null;
            if(listener != null) {
                activity = listener.getActivity();
            }
            if(listener != null && activity != null) {
                // The dialog is created with the fragment as its target, so it is only shown while
                // the fragment has an activity.
                ActivityUtils.showDialog(activity, NotificationDialogFragment.newInstance(listener, serviceType, noty));
            }
        }

        @Override
        public void notifyDataSetChanged() {
            int position = 0;
            for(ListAdapter adapter : EventListFragment.this.adapters) {
                if(adapter != null) {
                    if(adapter instanceof SectionIndexAdapter) {
                        ((SectionIndexAdapter)adapter).setPosition(position);
                    }
                    position+= adapter.getCount();
                }
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * An EventSectionAdapter whose task flag is always false; only the schedule and diary flags
     * vary.
     */
    private class EventAdapter extends EventSectionAdapter {
        public EventAdapter(Context context, boolean schedule, boolean diary, List<CalendarId> calendarIds) {
            super(context, schedule, false, diary, calendarIds);
        }
    }

    /**
     * Tasks placed on the day timeline, loaded and paged like other dated events. Every row is
     * enabled here, whereas EventSectionAdapter disables position 0 and all rows before sections
     * exist.
     */
    private class TaskTimelineAdapter extends EventSectionAdapter {
        public TaskTimelineAdapter(Context context, List<CalendarId> calendarIds) {
            super(context, false, true, false, calendarIds);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = super.getHeaderView(position, convertView, parent);
            EventData event = getEventAt(position);
            // super may return null, so the title is looked up only on a real view.
            TextView title = view == null ? null : (TextView)view.findViewById(R.id.section_title);
            if(title != null) {
                // 特定日付でない場合は時間指定タイムラインアダプターなので以下のように変更する
                if(event == null || event.expandBegin == null) {
                    title.setText(R.string.specified_time);
                }
            }
            return view;
        }

        @Override
        public boolean isRowEnabled(int position) {
            return true;
        }
    }

    /**
     * Tasks with no time slot, loaded all at once and sorted by title and id. All rows sit under
     * one header labelled unspecified time, so setPosition has no sections to compute and is
     * empty.
     */
    private class TaskNoTimelineAdapter extends BaseEventAdapter implements View.OnClickListener, RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable, ActionCompletable {
        private final String[] taskTypes;
        private final StringLongPair[] calendarFilters;

        public TaskNoTimelineAdapter(Context context, List<CalendarId> calendarIds) {
            super(context);

            // Restricted to the TASK kind only.
            this.taskTypes = new String[]{ EntryKind.TASK.value() };
            // The calendar pairs are collected in a HashSet, so pairs equal under
            // StringLongPair.equals appear once and the array order is not defined. A null or
            // empty list leaves calendarFilters null, and the query then calls expand() instead of
            // filtering by columns.
            if(calendarIds != null && !calendarIds.isEmpty()) {
                // カレンダーIDプロバイド可
                Set<StringLongPair> calendarCols = new HashSet<>();
                for(CalendarId calendarId : calendarIds) {
                    calendarCols.add(new StringLongPair(calendarId.type.value(), calendarId.calendarValue));
                }
                this.calendarFilters = !calendarCols.isEmpty() ? calendarCols.toArray(new StringLongPair[calendarCols.size()]) : null;
            } else {
                this.calendarFilters = null;
            }
        }

        @Override
        protected EventManager getSettings() {
            return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
        }

        @Override
        protected Integer getTargetDay(EventData ev) {
            // Today's Julian day is returned for every event, whatever its own date.
            return QuatefenDateUtils.getTodayJulianDay();
        }

        @Override
        public RowAdapter.RowType getRowType(int position) {
            return RowAdapter.RowType.CAPTION;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null) {
                // The header layout is inflated without a parent when the list does not offer a
                // view to reuse.
                view = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
            }
            TextView title = (TextView)view.findViewById(R.id.section_title);
            if(title != null) {
                // 必ず時間指定なしになる
                title.setText(R.string.unspecified_time);
            }
            ToolbarBinder.bindDefault(view);
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            // Every position returns the adapter's own hash code, so all rows share one sticky
            // header.
            return this.hashCode();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows whose cursor is not an EntityCursor holding EventData keep whatever tag and
            // listener they had, and get no new click handling or background here.
            super.bindView(view, context, cursor);

            Object obj = null;
            if(cursor instanceof EntityCursor) {
                obj = ((EntityCursor)cursor).getEntity();
            }
            if(obj instanceof EventData) {
                // タグのセット
                view.setTag(R.id.vtag_item, obj);
                // クリックリスナーのセット
                view.setOnClickListener(null);
                view.setOnClickListener(this);
                // ステートドロワブルのバインド
                view.setBackgroundDrawable(new CellStateDrawable(getContext()));
            }
        }

        @Override
        public void onClick(View v) {
            Object obj = v.getTag(R.id.vtag_item);
            if(obj instanceof EventData) {
                // EventDataプロバイド可
                EventData ev = (EventData)obj;
                BaseAdapter adapter = getAdapter();
                if(adapter instanceof ViewCallbacks.EventActionListener) {
                    ((ViewCallbacks.EventActionListener)adapter).onEventAction(ev.id, ev.type, ev.expandBegin, ev.expandEnd, ev);
                }
            } else if(obj instanceof QuatefenContract.PasonaEvent) {
                // PasonaEventプロバイド可
                QuatefenContract.PasonaEvent ev = (QuatefenContract.PasonaEvent)obj;
                BaseAdapter adapter = getAdapter();
                if(adapter instanceof ViewCallbacks.EventActionListener) {
                    ((ViewCallbacks.EventActionListener)adapter).onPasonaEventAction(ev);
                }
            } else if(obj instanceof EventLink) {
                // eventLink
                EventLink eventLink = (EventLink)obj;
                String url = eventLink.getUrl();
                if (url != null) {
                    Uri uriUrl = Uri.parse(url);
                    if (uriUrl != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uriUrl);
                        try {
                            EventListFragment.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("ActivityNotFound", "No activity found for URL:" + url);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void refresh() {
            // When a load is already running, the request is recorded with markReloadPending
            // instead of starting a second query at the same time.
            if(isLoading()) {
                markReloadPending();
                return;
            }
            startLoading();

            // The filters are copied into final locals so the anonymous task can read them.
            final String[] types = taskTypes;
            final StringLongPair[] cols = calendarFilters;
            // 一度に全て取り込む
            CursorQueryTask load = new CursorQueryTask(getContext(), this) {
                @Override
                protected Object getLock() {
                    return LOCK;
                }

                @Override
                protected Cursor queryCursor(Context context) {
                    // タスク、時間未定
                    EventRepository.QueryBuilder<?> query = new EventLoader(context).createQueryBuilder();
                    // With calendar filters the query is limited to those calendar columns;
                    // without them expand() is called instead. In both cases it is then limited to
                    // the TASK kind and to non-recurring rows.
                    if(cols != null) {
                        query.orderByColumns(cols);
                    } else {
                        query.expand();
                    }
                    query.orderByNames(types);
                    query.setRecurring(false);
                    EventRepository.Selection select = query.buildSelection(context);
                    // クエリ
                    EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
                    // Queries the not-timeline URI, sorted by title and then by id so rows with
                    // equal titles keep a stable order.
                    return dao.query(context, dao.getNotTimelineUri(), select.selection, select.selectionArgs, "events.title,events._id");
                }
            };
            load.execute(new Void[0]);
        }

        @Override
        public void onActionComplete() {
            // Unlike refresh, which marks a reload pending while busy, this drops the request
            // outright.
            if(isLoading()) {
                // ロード中に発生したリフレッシュリクエストは流す
                return;
            }
            refresh();
        }

        @Override
        public boolean isRowEnabled(int position) {
            return true;
        }

        @Override
        protected boolean isWithDate() {
            return true;
        }

        @Override
        public void setPosition(int position) {
        }
    }

    /**
     * Cursor-paged list of dated events for a set of entry kinds and calendars. setPosition groups
     * consecutive rows by expandBeginDay into sections. sectionPositions holds each section's
     * first row in the combined list, and sectionItems holds that row's event, which the header
     * and section lookups read.
     */
    private class EventSectionAdapter extends CursorPagerAdapter implements SectionIndexAdapter, Refreshable {
        private final StringLongPair[] calendarFilters;
        private int[] sectionPositions = null;
        private EventData[] sectionItems = null;
        private final String[] eventTypes;

        public EventSectionAdapter(Context context, boolean schedule, boolean task, boolean diary, List<CalendarId> calendarIds) {
            super(context);
            // Schedule adds the SCHEDULE, TOPIC and EVENT kinds, task adds TASK and diary adds
            // DIARY. With every flag false the set falls back to SCHEDULE alone. Example: the
            // schedule-and-diary list gets four kinds, and the diary list gets only DIARY.
            Set<String> eventTypes = new HashSet<>();
            if(schedule) {
                eventTypes.add(EntryKind.SCHEDULE.value());
                eventTypes.add(EntryKind.TOPIC.value());
                eventTypes.add(EntryKind.EVENT.value());
            }
            if(task) {
                eventTypes.add(EntryKind.TASK.value());
            }
            if(diary) {
                eventTypes.add(EntryKind.DIARY.value());
            }
            if(eventTypes.isEmpty()) {
                eventTypes.add(EntryKind.SCHEDULE.value());
            }
            this.eventTypes = eventTypes.toArray(new String[eventTypes.size()]);

            if(calendarIds != null && !calendarIds.isEmpty()) {
                // カレンダーIDプロバイド可
                Set<StringLongPair> calendarCols = new HashSet<>();
                for(CalendarId calendarId : calendarIds) {
                    calendarCols.add(new StringLongPair(calendarId.type.value(), calendarId.calendarValue));
                }
                this.calendarFilters = !calendarCols.isEmpty() ? calendarCols.toArray(new StringLongPair[calendarCols.size()]) : null;
            } else {
                this.calendarFilters = null;
            }
        }

        @Override
        protected EventManager getSettings() {
            return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
        }

        @Override
        protected Integer getTargetDay(EventData ev) {
            return QuatefenDateUtils.getTodayJulianDay();
        }

        @Override
        public Object[] getSections() {
            // Before setPosition has run, an empty array is returned instead of null.
            return sectionItems != null ? sectionItems : new Object[]{};
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Out-of-range indexes are clamped. With positions {0, 3, 7}, index 5 gives 7, index
            // -1 gives 0, and no sections gives 0.
            if(sectionPositions == null || sectionPositions.length == 0) {
                return 0;
            }
            if(sectionIndex >= sectionPositions.length) {
                sectionIndex = sectionPositions.length - 1;
            } else if(sectionIndex < 0) {
                sectionIndex = 0;
            }
            return sectionPositions[sectionIndex];
        }

        @Override
        public int getSectionForPosition(int position) {
            if(sectionPositions == null) {
                return 0;
            }
            // Finds the first start greater than the position and returns the index before it.
            // With positions {2, 5}, position 0 gives -1 (before any section), 3 gives 0 and 6
            // gives 1; positions at or past the last start give the last index.
            for(int i=0; i<sectionPositions.length; i++) {
                if(position < sectionPositions[i]) {
                    return i - 1;
                }
            }
            return sectionPositions.length - 1;
        }

        @Override
        public boolean isRowEnabled(int position) {
            // Position 0 is never enabled, and no row is enabled until setPosition has produced at
            // least one section.
            return position > 0 && sectionPositions != null && sectionPositions.length > 0;
        }

        @Override
        public RowAdapter.RowType getRowType(int position) {
            return RowAdapter.RowType.CAPTION_AND_NOTE;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
            }

            EventData target = getEventAt(position);
            TextView title = (TextView) view.findViewById(R.id.section_title);
            if (title != null) {
                // The title needs expandBegin to be set, while the relative-day note needs only
                // expandBeginDay; otherwise both are cleared so a reused view does not keep an old
                // date.
                if (target != null && target.expandBegin != null) {
                    title.setText(QuatefenDateUtils.formatJulianDay(view.getContext(), target.expandBeginDay));
                } else {
                    title.setText("");
                }
            }

            TextView note = (TextView) view.findViewById(R.id.section_note);
            if (target != null && target.expandBeginDay != null) {
                note.setText(QuatefenDateUtils.formatRelativeDay(getContext(), target.expandBeginDay.intValue()));
            } else {
                note.setText("");
            }
            ToolbarBinder.bindDefault(view);

            if (target != null && target.expandBeginDay != null) {
                // 日付色の反映
                final Integer day = target.expandBeginDay;
                // The view is tagged with its day and held weakly, so the pending callback does
                // not keep a discarded header alive.
                final WeakReference<View> weak = new WeakReference<>(view);
                view.setTag(R.id.vtag_item, day);
                // The colour is applied at once using the current loaded state of the day. The
                // Runnable applies it again after a delayed load, but only if the view is still
                // tagged with the same day; a header reused for another day in the meantime is
                // left alone.
                SectionViews.applySectionColor(view, day, getSettings().isLoaded(day, new Runnable() {
                    @Override
                    public void run() {
                        // 遅延ロード完了後に再度色の反映を行う
                        View view = weak.get();
                        if (view != null) {
                            Object tag = view.getTag(R.id.vtag_item);
                            if (tag instanceof Integer && tag.equals(day)) {
                                boolean loaded = getSettings().isLoaded(day, null);
                                SectionViews.applySectionColor(view, day, loaded);
                            }
                        }
                    }
                }));
            }
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            EventData ev = getEventAt(position);
            // The section's first event supplies the id, so rows of one section share a header;
            // rows with no section all get 0.
            return ev == null ? 0 : ev.hashCode();
        }

        public EventData getEventAt(int position) {
            // A position before the first section maps to -1, and like a missing section table it
            // yields null.
            int sectionIndex = getSectionForPosition(position);
            if(sectionItems == null) {
                return null;
            }
            if(sectionIndex < 0 || sectionIndex >= sectionItems.length) {
                return null;
            }
            return sectionItems[sectionIndex];
        }

        @Override
        protected void loadPrevious(int position) {
            loadPage(LoadDirection.PREV, position);
        }

        @Override
        protected void loadNext(int position) {
            loadPage(LoadDirection.NEXT, position);
        }

        private void loadPage(LoadDirection direction, Integer position) {
            // Skips the request while a full refresh or another page load is running, so at most
            // one load touches the cursors.
            if(isLoading()) {
                return;
            }
            if(isPageLoading()) {
                return;
            }
            setLoadDirection(direction);
            final String[] types = eventTypes;
            final StringLongPair[] cols = calendarFilters;
            final int first = getFirstJulianDay();
            final int last = getLastJulianDay();
            // 読み込み方向へ30日分を追加で取得する
            CursorLoadTask load = new CursorLoadTask(getContext(), this, direction, position) {
                private int startJulianDay;
                private int endJulianDay;

                @Override
                protected Object getLock() {
                    return LOCK;
                }

                @Override
                protected Cursor query(Context context, LoadDirection direction, int position) {
                    // The position is used as a Julian day. PREV queries from 30 days before it up
                    // to the current last day; NEXT queries from the current first day to 30 days
                    // after it. Example: with first=100 and last=130, NEXT at 130 queries
                    // 100..160, and PREV at 100 queries 70..130.
                    startJulianDay = LoadDirection.PREV.equals(direction) ? position - 30 : first;
                    endJulianDay = LoadDirection.PREV.equals(direction) ? last : position + 30;
                    // 時間指定なし以外
                    EventRepository.QueryBuilder<?> query = new EventLoader(context).createQueryBuilder();
                    if(cols != null) {
                        query.orderByColumns(cols);
                    } else {
                        query.expand();
                    }
                    query.orderByNames(types);
                    query.setRecurring(false);
                    EventRepository.Selection select = query.buildSelection(context);
                    // タイムラインクエリ
                    EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
                    // Sorted by expanded begin, then begin, title and id, so days come in order
                    // and equal days have a stable order.
                    return dao.query(context, dao.getWhenByDayUri(startJulianDay, endJulianDay), select.selection, select.selectionArgs, "expand_begin,begin,events.title,events._id");
                }

                @Override
                protected void applyPrev(Cursor cursor) {
                    CursorPagerAdapter adapter = getAdapter();
                    if(adapter != null) {
                        // Only the earlier boundary moves, to the start day the query used.
                        adapter.updatePrevCursor(startJulianDay, false);
                    }
                }

                @Override
                protected void applyNext(Cursor cursor) {
                    CursorPagerAdapter adapter = getAdapter();
                    if(adapter != null) {
                        // Only the later boundary moves, to the end day the query used.
                        adapter.updateNextCursor(endJulianDay, false);
                    }
                }
            };
            load.execute(new Void[0]);
        }

        @Override
        public void refresh() {
            // Deferred with markReloadPending while another load runs, as in the task adapter.
            if(isLoading()) {
                markReloadPending();
                return;
            }
            startLoading();

            final String[] types = eventTypes;
            final StringLongPair[] cols = calendarFilters;

            RangeLoadTask load = new RangeLoadTask(getContext(), this) {
                private int beginDate;
                private int endDate;

                @Override
                protected Object getLock() {
                    return EventListFragment.LOCK;
                }

                @Override
                protected Cursor queryCursor(Context context) {
                    // 現時点を取得
                    CalendarTime time = new CalendarTime();
                    time.setNow();

                    // 前後さかのぼって１ヶ月のIN
                    Calendar cal = Calendar.getInstance();
                    // The calendar goes back 15 days and then forward 30, so the window runs from
                    // 15 days before now to 15 days after. Both ends become Julian days using the
                    // GMT offset from CalendarTime.setNow.
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.add(Calendar.DATE, -15);
                    beginDate = CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), time.gmtOffset);
                    cal.add(Calendar.DATE, 30);
                    endDate = CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), time.gmtOffset);

                    // 時間指定なし以外
                    EventRepository.QueryBuilder<?> query = new EventLoader(context).createQueryBuilder();
                    if(cols != null) {
                        query.orderByColumns(cols);
                    } else {
                        query.expand();
                    }
                    query.orderByNames(types);
                    query.setRecurring(false);
                    EventRepository.Selection select = query.buildSelection(context);
                    // タイムラインクエリ
                    EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
                    return dao.query(context, dao.getWhenByDayUri(beginDate, endDate), select.selection, select.selectionArgs, "expand_begin,begin,events.title,events._id");
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    super.onPostExecute(cursor);
                    // Both boundaries are recorded after the load so that later paging extends
                    // outward from this window.
                    BaseEventAdapter adapter = getOwner();
                    if(adapter instanceof CursorPagerAdapter) {
                        ((CursorPagerAdapter)adapter).updatePrevCursor(beginDate, false);
                        ((CursorPagerAdapter)adapter).updateNextCursor(endDate, false);
                    }
                }
            };
            load.execute(new Void[0]);
        }

        @Override
        protected boolean isWithDate() {
            return true;
        }

        @Override
        protected int createItemBackground() {
            return R.string.datalists__view_before_events;
        }

        @Override
        protected int getNextLabelRes() {
            return R.string.datalists__view_after_events;
        }

        @Override
        public void setPosition(int position) {
            int count = getCount();
            List<Integer> positions = new ArrayList<>();
            List<EventData> items = new ArrayList<>();
            EventData event = new EventData();
            Integer julianDay = null;
            for(int i=0; i<count; i++) {
                Cursor cursor = getCursorAt(i);
                if(TerminusCursor.isTerminus(cursor)) {
                    continue;
                }
                EventDataDao.rowHandler.readFromCursor(cursor, event);
                if(julianDay == null || !julianDay.equals(event.expandBeginDay)) {
                    if(event.expandBeginDay != null) {
                        julianDay = event.expandBeginDay;
                        // Example: with position 4 and days 5, 5, 6 in rows 0 to 2, the starts
                        // recorded are 4 and 6.
                        positions.add(i + position);
                        items.add(event);
                        // A fresh object replaces the stored one, so the next readFromCursor
                        // cannot overwrite the kept section head.
                        event = new EventData();
                    }
                }
            }
            setSections(positions, items);
        }

        private void setSections(List<Integer> positions, List<EventData> items) {
            // Mismatched lists clear both tables, which getEventAt and the section lookups treat
            // as having no sections.
            if(positions.size() != items.size()) {
                sectionPositions = null;
                sectionItems = null;
                return;
            }
            int count = positions.size();
            sectionPositions = new int[count];
            sectionItems = new EventData[count];
            for(int i=0; i<count; i++) {
                sectionPositions[i] = positions.get(i);
                sectionItems[i] = items.get(i);
            }
        }
    }
}
