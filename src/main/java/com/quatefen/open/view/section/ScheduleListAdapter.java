/*
 * Combines three child list adapters into one list: a spacer, a calendar schedule adapter and a
 * second spacer. They are kept in an array indexed by ListItemType ordinal and added to the parent
 * list in that order. The constructor builds and registers them. After that, the selected date and
 * calendar filter are only stored here, and they reach each child that accepts them when reload,
 * onResume or onPause runs. Header views, cursor release and data-change notices are passed on to
 * the children, and notifyDataSetChanged also gives each section-indexed child the list position
 * where its rows begin.
 */
package com.quatefen.open.view.section;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.quatefen.open.define.CalendarId;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.open.view.adapter.CalendarFilterListener;
import com.quatefen.open.view.adapter.CalendarScheduleAdapter;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.DateSectionAdapter;
import com.quatefen.open.view.adapter.HeaderViewAware;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.adapter.SpacerAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.sdk_common.AppBuildConfig;

import java.util.ArrayList;
import java.util.List;

public class ScheduleListAdapter extends BaseListAdapter
        implements SectionIndexer, RowAdapter, ViewCallbacks.EventActionListener, ViewCallbacks.DualActionListener, ViewCallbacks.RefreshListener, CursorReleasable, HeaderViewAware, ListLifecycle, CalendarFilterListener, SelectedDateAware {
    private static final String TAG = "m";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 表示させたい要素一覧
     */
    private final ListItemType[] visibleTypes = {
            ListItemType.CALENDAR_SCHEDULE
    };

    /**
     * Declaration order fixes both the array slot of each child and the order in which
     * createAdapters adds them, so reordering constants reorders the list rows.
     */
    public enum ListItemType {
        DUMMY_1,
        CALENDAR_SCHEDULE,
        DUMMY_2
    }

    /**
     * Selected date as last given to setSelectedDate; it may be null, and null is passed on to
     * children unchanged.
     */
    private Integer selectedId = null;

    /**
     * Calendar filter owned by this adapter; the same list object, not a copy, is handed to every
     * CalendarFilterListener child.
     */
    private final List<CalendarId> calendarIds = new ArrayList<>();

    /**
     * One slot per ListItemType, indexed by ordinal; a slot stays null until registered, and the
     * loops below either skip nulls or rely on instanceof failing for them.
     */
    private ListAdapter[] adapters = new ListAdapter[ListItemType.values().length];

    public ScheduleListAdapter(Context context) {
        super(context);

        initContents();
    }

    /**
     * Besides the base class, every child that implements HeaderViewAware receives the same header
     * view; empty slots fail the instanceof check and are skipped.
     */
    @Override
    public void setHeaderView(View header) {
        super.setHeaderView(header);
        for (ListAdapter adapter : adapters) {
            if (adapter instanceof HeaderViewAware) {
                ((HeaderViewAware) adapter).setHeaderView(header);
            }
        }
    }

    /**
     * コンテンツを初期化する
     */
    private void initContents() {
        if (!createAdapters() && AppBuildConfig.debugEnabled) {
            Log.d(getClass().getSimpleName(), "Failed to create contents.");
        }
    }

    /**
     * Registers the children in enum order, so the combined list shows spacer, schedule rows,
     * spacer.
     */
    private boolean createAdapters() {
        Context context = getContext();

        registerAdapter(
                new SpacerAdapter(context),
                ListItemType.DUMMY_1);

        registerAdapter(
                new CalendarScheduleAdapter(context),
                ListItemType.CALENDAR_SCHEDULE);

        registerAdapter(
                new SpacerAdapter(context),
                ListItemType.DUMMY_2);

        return true;
    }

    /**
     * Stores the adapter in its type's slot before adding it to the parent list, so typeOf can
     * match it afterwards; children implementing AdapterAttachable are given a reference back to
     * this adapter.
     */
    private void registerAdapter(ListAdapter adapter, ListItemType type) {
        adapters[type.ordinal()] = adapter;
        addAdapter(adapters[type.ordinal()]);
        if (adapter instanceof AdapterAttachable) {
            ((AdapterAttachable)adapter).attachAdapter(this);
        }
    }

    @Override
    public void setSelectedDate(Integer selectedDate) {
        // Only stores the value; children see it on the next reload, onResume or onPause.
        selectedId = selectedDate;
    }

    @Override
    public void setCalendars(List<CalendarId> calendars) {
        // Replaces the contents rather than the list object, which children may already hold; a
        // null argument leaves the filter empty.
        calendarIds.clear();
        if (calendars != null) {
            calendarIds.addAll(calendars);
        }
    }

    /**
     * Visits every slot, not just visibleTypes. For each child it first sets the active state,
     * then pushes the selected date and calendar filter, and only then calls the child's own
     * reload, so the child reloads with current values.
     */
    @Override
    public void reload() {
        for (ListItemType type : ListItemType.values()) {
            ListAdapter adapter = adapters[type.ordinal()];
            if (adapter != null) {
                // isVisibleType is true for all three constants, so each registered child is made
                // active here.
                setActive(adapter, isVisibleType(type));
                if (adapter instanceof SelectedDateAware) {
                    ((SelectedDateAware)adapter).setSelectedDate(selectedId);
                }
                if (adapter instanceof CalendarFilterListener) {
                    ((CalendarFilterListener)adapter).setCalendars(calendarIds);
                }
                if (adapter instanceof ListLifecycle) {
                    ((ListLifecycle)adapter).reload();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Candidates are gathered first and called in a second pass, after every candidate has
        // received the date and filter.
        List<ListAdapter> refreshable = new ArrayList<>();
        for (ListItemType type : visibleTypes) {
            ListAdapter adapter = adapters[type.ordinal()];
            // typeOf throws a RuntimeException for an adapter class it does not map, so a child of
            // an unmapped type ends this method with that exception.
            if (adapter == null || !isVisibleType(typeOf(adapter))) {
                continue;
            }
            if (adapter instanceof SelectedDateAware) {
                ((SelectedDateAware)adapter).setSelectedDate(selectedId);
            }
            if (adapter instanceof CalendarFilterListener) {
                ((CalendarFilterListener)adapter).setCalendars(calendarIds);
            }
            // A child implementing both interfaces is treated as ListLifecycle; it gets onResume
            // and not refresh.
            if (adapter instanceof ListLifecycle) {
                refreshable.add(adapter);

            } else if (adapter instanceof Refreshable) {
                refreshable.add(adapter);
            }
        }
        if (refreshable.isEmpty()) {
            return;
        }

        for (ListAdapter adapter : refreshable) {
            if (adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onResume();

            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh();
            }
        }
        return;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // Same two-pass scheme as onResume with one more tier: ListLifecycle children get onPause,
        // otherwise ActionCompletable ones get onActionComplete, otherwise Refreshable ones get
        // refresh.
        List<ListAdapter> refreshable = new ArrayList<>();
        for (ListItemType type : visibleTypes) {
            ListAdapter adapter = adapters[type.ordinal()];
            if (adapter == null || !isVisibleType(typeOf(adapter))) {
                continue;
            }
            if (adapter instanceof SelectedDateAware) {
                ((SelectedDateAware)adapter).setSelectedDate(selectedId);
            }
            if (adapter instanceof CalendarFilterListener) {
                ((CalendarFilterListener)adapter).setCalendars(calendarIds);
            }
            if (adapter instanceof ListLifecycle) {
                refreshable.add(adapter);

            } else if (adapter instanceof ActionCompletable) {
                refreshable.add(adapter);

            } else if (adapter instanceof Refreshable) {
                refreshable.add(adapter);
            }
        }
        if (refreshable.isEmpty()) {
            return;
        }
        for (ListAdapter adapter : refreshable) {
            if (adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onPause();

            } else if (adapter instanceof ActionCompletable) {
                ((ActionCompletable) adapter).onActionComplete();

            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh();
            }
        }
        return;
    }

    /**
     * Null yields false; each current constant yields true, and a constant added to the enum
     * without a case here would fall through to false.
     */
    private boolean isVisibleType(ListItemType type) {
        if (type == null) return false;
        switch (type) {
            case CALENDAR_SCHEDULE:
                return true;

            case DUMMY_1:
            case DUMMY_2:
                return true;
        }

        return false;
    }

    /**
     * Maps a child back to its slot type by class; both spacers share a class, so they are told
     * apart by comparing with the adapters stored in the DUMMY_1 and DUMMY_2 slots.
     */
    private ListItemType typeOf(ListAdapter adapter) {
        if (adapter instanceof CalendarScheduleAdapter || adapter instanceof DateSectionAdapter) {
            return ListItemType.CALENDAR_SCHEDULE;

        } else if (adapter instanceof SpacerAdapter) {
            // スペーサーの場合はどちらのスペーサーなのかを割り出す
            if (adapter.equals(adapters[ListItemType.DUMMY_1.ordinal()])) {
                return ListItemType.DUMMY_1;

            } else if (adapter.equals(adapters[ListItemType.DUMMY_2.ordinal()])) {
                return ListItemType.DUMMY_2;
            }
        }

        // Reached for any other class, or for a spacer that matches neither spacer slot.
        throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
    }

    /**
     * For CursorAdapter children, changeCursor(null) detaches and closes the current cursor; a
     * child that is also CursorReleasable then gets its own releaseCursor call as well.
     */
    @Override
    public void releaseCursor() {
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter)adapters[i]).changeCursor(null);
            }
            if (adapters[i] instanceof CursorReleasable) {
                ((CursorReleasable)adapters[i]).releaseCursor();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Running total of rows in the slots before the current one: if the first spacer reports 1
        // row, a SectionIndexAdapter in the schedule slot receives 1.
        int pos = 0;
        for (ListAdapter adapter : adapters) {
            if (adapter != null) {
                if (adapter instanceof SectionIndexAdapter) {
                    ((SectionIndexAdapter)adapter).setPosition(pos);
                }
                pos += adapter.getCount();
            }
        }

        // Offsets are updated before observers are notified, so any redraw triggered by the
        // notification reads the new offsets.
        super.notifyDataSetChanged();
    }

    /**
     * Forwards both arguments to the schedule child's scrollToDay and returns its result; returns
     * false when that slot holds no CalendarScheduleAdapter.
     */
    public boolean setScheduleFlag(int at, boolean flag) {
        ListAdapter adapter = adapters[ListItemType.CALENDAR_SCHEDULE.ordinal()];
        if (adapter instanceof CalendarScheduleAdapter) {
            return ((CalendarScheduleAdapter)adapter).scrollToDay(at, flag);

        } else {
            return false;
        }
    }
}
