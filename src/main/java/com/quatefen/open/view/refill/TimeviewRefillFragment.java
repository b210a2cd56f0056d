/*
 * Shows a time view limited to a fixed set of calendar ids, with three lists: a calendar list, a
 * page selector and a secondary schedule list, plus a row of toolbar buttons. newView inflates the
 * layout, wires listeners and adapters, sets today as the page and applies the theme. applyPage,
 * onAttach, onDetach and invalidateCells then push the selected date, reload, pause or release
 * cursors on whichever adapters support the matching interface. Show mode and page select mode are
 * clamped to allowed sets and are changed by toolbar taps, list swipes and selector clicks. The
 * calendarIds list, the cached detail flag and the toolbarButtons array are shared across these
 * methods.
 */
package com.quatefen.open.view.refill;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quatefen.open.EventManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.define.ToolbarPosition;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.TimeviewListView;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.section.CalendarAdapter;
import com.quatefen.open.view.section.ScheduleListAdapter;
import com.quatefen.open.view.section.SelectorAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * カレンダーを指定したタイムビュー View
 */
public class TimeviewRefillFragment extends TimeviewPanel implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ArgumentHandler, ArgumentReceiver, EventHandler {
    /**
     * Returned by getLogTag as the tag the base class logs under.
     */
    private static final String TAG = "f";

    /**
     * These view fields are bound in newView by findViewById, which yields null when the layout
     * lacks an id, so every later use checks for null first.
     */
    private GestureDetectRelativeLayout gestureContainer;
    private LinearLayout selectorContainer;
    private FrameLayout mainContainer;
    private LinearLayout customHeader;
    private JTextView customHeaderTitle;
    private LinearLayout header;
    private JTextView headerTitle;

    /**
     * These containers are handed to the base class through the getXxxView overrides below, which
     * lets it show or hide each region.
     */
    private View calendarContainer;
    private View listContainer;
    private View subListContainer;

    /**
     * Gets a CalendarAdapter in newView; its scroll and touch listeners cast the adapter to
     * CalendarAdapter without a type check.
     */
    private JStickyHeaderListView calendarList;

    /**
     * No adapter is set here, so every use tests the adapter's type with instanceof before calling
     * SelectorAdapter or interface methods.
     */
    private JStickyHeaderListView pageSelector;

    /**
     * Gets a ScheduleListAdapter in newView, bound to calendarIds.
     */
    private TimeviewListView secondaryList;

    private JToolbarButton todayButton;
    private JToolbarButton tomorrowButton;
    private JToolbarButton calendarButton;
    private JToolbarButton selectorButton;
    private JToolbarButton backButton;
    /**
     * Filled in newView and read by the secondary list's touch listener and by onEventChanged; it
     * stays null until newView has run.
     */
    private JToolbarButton[] toolbarButtons = null;

    /** 表示対象のカレンダー */
    private final ArrayList<CalendarId> calendarIds = new ArrayList<>();

    /**
     * Allowed page select modes. Order matters: setPageSelectMode falls back to index 0 (MONTH)
     * for a disallowed mode, and updateViews picks from this array when cycling.
     */
    private final static TimeviewPanel.PageSelectMode[] MODES = new TimeviewPanel.PageSelectMode[]{
            TimeviewPanel.PageSelectMode.MONTH,
            TimeviewPanel.PageSelectMode.DAY,
            TimeviewPanel.PageSelectMode.NONE
    };

    /**
     * Used by the clamping in getPageSelectMode and setPageSelectMode and by the cycling in
     * updateViews.
     */
    @Override
    protected PageSelectMode[] getPageSelectModes() {
        return MODES;
    }

    /**
     * Copies the varargs ids into calendarIds; a null or empty array leaves the list empty.
     * newView may later replace the list with ids from saved state.
     */
    public TimeviewRefillFragment(ExecutorService executor, EventManager eventManager, CalendarId... calendarIds) {
        super(executor, eventManager);

        if(calendarIds != null && calendarIds.length > 0) {
            this.calendarIds.clear();
            this.calendarIds.addAll(Arrays.asList(calendarIds));
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * The header layout is the view handed to the base class as its panel.
     */
    @Override
    protected View getPanelView() {
        return header;
    }

    /**
     * The main frame is the view handed to the base class as its header.
     */
    @Override
    protected View getHeaderView() {
        return mainContainer;
    }

    @Override
    protected View getListView() {
        return listContainer;
    }

    @Override
    protected View getSubListView() {
        return subListContainer;
    }

    @Override
    protected View getCalendarView() {
        return calendarContainer;
    }

    @Override
    protected View getContainerView() {
        return selectorContainer;
    }

    @Override
    protected JStickyHeaderListView getStickyHeaderListView() {
        return pageSelector;
    }

    /**
     * Returns null when the stored mode is not one of getShowModes(); callers compare with
     * constant.equals(mode) or map null to a start value, so a null result is handled.
     */
    @Override
    protected ShowMode getShowMode() {
        ShowMode mode = super.getShowMode();
        return ValueUtils.containsAny(mode, getShowModes()) ? mode : null;
    }

    /**
     * A mode outside getShowModes() is replaced by the first allowed mode, so getShowModes() must
     * hold at least one entry or indexing fails.
     */
    @Override
    protected void setShowMode(ShowMode showMode) {
        ShowMode[] availaves = getShowModes();
        super.setShowMode(ValueUtils.containsAny(showMode, availaves) ? showMode : availaves[0]);
    }

    /**
     * Returns null when the base mode is not in MODES, for example a mode that the base class
     * allows but this panel does not.
     */
    @Override
    protected PageSelectMode getPageSelectMode() {
        PageSelectMode mode = super.getPageSelectMode();
        return ValueUtils.containsAny(mode, getPageSelectModes()) ? mode : null;
    }

    /**
     * A mode outside MODES is stored as MONTH, the first entry.
     */
    @Override
    protected void setPageSelectMode(PageSelectMode mode) {
        PageSelectMode[] availaves = getPageSelectModes();
        super.setPageSelectMode(ValueUtils.containsAny(mode, availaves) ? mode : availaves[0]);
    }

    /**
     * The base class's toolbar is always hidden; this panel uses the buttons from its own layout
     * instead.
     */
    @Override
    protected ToolbarPosition getToolbarPosition() {
        return ToolbarPosition.HIDE;
    }

    /** イベントの現在詳細表示状態 */
    private Boolean showEventDetail2 = null;

    /**
     * Lazy cache: the first call copies the base class's value, and from then on only this field
     * is read.
     */
    @Override
    protected boolean isShowEventDetail() {
        if (showEventDetail2 == null) {
            showEventDetail2 = super.isShowEventDetail();
        }
        return showEventDetail2;
    }

    /**
     * Writes only the local field, not the base class's setting; the value survives recreation
     * through the bundle written in restoreState.
     */
    @Override
    protected void setShowEventDetail(boolean showEventDetail) {
        showEventDetail2 = showEventDetail;
    }

    /**
     * Builds the view tree, restores ids and the detail flag from the bundle, then binds buttons,
     * adapters and gesture listeners before setting today as the page.
     */
    @Override
    public View newView(Context context, Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without a parent, so layout params from the root are not applied here.
        final View rootView = inflater.inflate(R.layout.refill_specify_timeview, null, false);

        // Saved state wins over the constructor ids: a present key replaces the list, and a
        // present key holding null clears it.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("extras_specify_calendar_ids")) {
                final ArrayList<CalendarId> list = savedInstanceState.getParcelableArrayList("extras_specify_calendar_ids");
                calendarIds.clear();
                if(list != null) {
                    calendarIds.addAll(list);
                }
            }

            // A missing key restores false, so the flag is then fixed and isShowEventDetail will
            // not fall back to the base value.
            final boolean showEventDetail = savedInstanceState.containsKey("extras_show_event_detail") && savedInstanceState.getBoolean("extras_show_event_detail");
            this.showEventDetail2 = showEventDetail;
        }

        this.gestureContainer = (GestureDetectRelativeLayout)rootView.findViewById(R.id.gesture_container);
        this.selectorContainer = (LinearLayout)rootView.findViewById(R.id.selector_container);
        this.mainContainer = (FrameLayout)rootView.findViewById(R.id.main_container);
        this.customHeader = (LinearLayout)rootView.findViewById(R.id.custom_header);
        this.customHeaderTitle = (JTextView)rootView.findViewById(R.id.custom_header_title);
        this.header = (LinearLayout)rootView.findViewById(R.id.header);
        this.headerTitle = (JTextView)rootView.findViewById(R.id.header_title);

        this.calendarContainer = rootView.findViewById(R.id.calendar_container);
        this.listContainer = rootView.findViewById(R.id.list_container);
        this.subListContainer = rootView.findViewById(R.id.sub_list_container);
        this.calendarList = (JStickyHeaderListView)rootView.findViewById(R.id.list_calendar);
        this.pageSelector = (JStickyHeaderListView)rootView.findViewById(R.id.page_selector);

        this.todayButton = (JToolbarButton)rootView.findViewById(R.id.menu_today);
        this.tomorrowButton = (JToolbarButton)rootView.findViewById(R.id.menu_tomorrow);

        this.calendarButton = (JToolbarButton)rootView.findViewById(R.id.menu_calendar);

        this.selectorButton = (JToolbarButton)rootView.findViewById(R.id.menu_selector);
        this.backButton = (JToolbarButton)rootView.findViewById(R.id.menu_back);

        this.secondaryList = (TimeviewListView)rootView.findViewById(R.id.list_secondary);

        // イベント詳細表示状態
        isShowEventDetail();
        
        {
            // The buttons and items arrays are parallel: index i of one pairs with index i of the
            // other, so adding a button means adding an item at the same position.
            final JToolbarButton[] buttons = new JToolbarButton[]{
                    todayButton,
                    tomorrowButton,
                    calendarButton,
                    selectorButton,
                    backButton
            };
            final ToolbarItem[] items = new ToolbarItem[]{
                    new ToolbarItem(MenuItem2.TODAY, R.string.toolbar_today, R.drawable.ic_goto_today),
                    new ToolbarItem(MenuItem2.TOMORROW, R.string.toolbar_tomorrow, R.drawable.ic_goto_today),
                    new ToolbarItem(MenuItem2.CALENDAR, R.string.toolbar_calendar, R.drawable.ic_toolbar_month),
                    new ToolbarItem(MenuItem2.HAMBURGER, R.string.toolbar_select, R.drawable.ic_toolbar_sidelist).withSelected(true),
                    new ToolbarItem(MenuItem2.BACK, R.string.toolbar_back, R.drawable.ic_toolbar_back).withSelected(true)
            };
            // Stored before the loop so the touch listener and onEventChanged see the same array,
            // including null entries for buttons missing from the layout.
            this.toolbarButtons = buttons;
            final ToolbarBinder binder = new ToolbarBinder();
            // Null buttons are skipped; the index still advances, which keeps the pairing with
            // items intact.
            for(int i=0; i<buttons.length; i++) {
                final JToolbarButton button = buttons[i];
                if(button != null) {
                    button.setOnClickListener(this);

                    // Buttons whose item is visible get the button background.
                    if(items[i].visible) {
                        button.setButtonBackground(true);
                    }
                    button.setToolbarInfo(items[i]);
                    // Label size is 11.5 dip, scaled by the binder.
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, binder.scaleDimension(11.5f));
                    // Items that are not visible but are selected get 4dp of padding and the
                    // header text color for their icon; onEventChanged recolors this same subset
                    // when the theme changes.
                    if (!button.getToolbarInfo().visible && button.getToolbarInfo().selected) {
                        button.setPadding(Integer.valueOf((int)ThemeManager.getInstance().getDimensionConverter().toPixels(4.0f)));
                        button.setIconColor(ThemeManager.getInstance().getColorSetHolder().getHeaderTextColor());
                    }
                }
            }
        }

        // Header taps go to onClick, which has no case for the header id and so ignores them.
        if(this.header != null) {
            this.header.setOnClickListener(this);
        }
        // The calendar, selector and today buttons get long-click listeners, but onLongClick
        // handles only the calendar id and returns false for the others.
        if(this.calendarButton != null) {
            this.calendarButton.setOnLongClickListener(this);
        }
        if(this.selectorButton != null) {
            this.selectorButton.setOnLongClickListener(this);
        }
        if(this.todayButton != null) {
            this.todayButton.setOnLongClickListener(this);
        }
        // The adapter gets the executor only when the base class has one; otherwise it keeps its
        // own default.
        if(this.calendarList != null) {
            CalendarAdapter calendarAdapter = new CalendarAdapter(context);
            calendarAdapter.setHeaderView(this.calendarList);
            final ExecutorService executor = getExecutor();
            if(executor != null) {
                calendarAdapter.setExecutor(executor);
            }
            calendarAdapter.setDataListener(this);
            this.calendarList.setAdapter(calendarAdapter);
            // A touch scroll marks the adapter's scroll helper as user-driven, and every onScroll
            // callback stops a running fling.
            this.calendarList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                            ((CalendarAdapter) calendarList.getAdapter()).getScrollHelper().setUserScrolling(true);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // スクロールに応じてFlingを停止
                    ((CalendarAdapter) calendarList.getAdapter()).getScrollHelper().stopFling();
                }
            });
            // While the panel animates, every touch is consumed so the list cannot scroll
            // mid-transition.
            this.calendarList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(isAnimating()) {
                        return true;
                    }
                    switch(motionEvent.getAction()) {
                        // A drag on the calendar list while in BOTH_LIST_EMPHASIS switches to
                        // BOTH_EQUIVALENT and consumes the event; in any other mode the event
                        // falls through to normal scrolling.
                        case MotionEvent.ACTION_MOVE: {
                            // 現在のモードを取得
                            final ShowMode mode = getShowMode();
                            if(ShowMode.BOTH_LIST_EMPHASIS.equals(mode)) {
                                // 均等モードに変更
                                setShowMode(ShowMode.BOTH_EQUIVALENT);
                                return true;
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
        }

        if(this.pageSelector != null) {
            this.pageSelector.setOnItemClickListener(this);
            this.pageSelector.setOnItemLongClickListener(this);
            // Same fling handling as the calendar list, but guarded by instanceof because this
            // list's adapter is set elsewhere.
            this.pageSelector.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                            final StickyListHeadersAdapter adapter = pageSelector.getAdapter();
                            if(adapter instanceof SelectorAdapter) {
                                ((SelectorAdapter) adapter).getScrollHelper().setUserScrolling(true);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // スクロールに応じてFlingを停止
                    final StickyListHeadersAdapter adapter = pageSelector.getAdapter();
                    if(adapter instanceof SelectorAdapter) {
                        ((SelectorAdapter) adapter).getScrollHelper().stopFling();
                    }
                }
            });
        }

        // The adapter is given the host fragment and the live calendarIds list.
        if(this.secondaryList != null) {
            final ScheduleListAdapter adapter = new ScheduleListAdapter(context);
            adapter.setFragment(getHostFragment());
            adapter.setHeaderView(this.secondaryList);
            adapter.setCalendars(this.calendarIds);
            this.secondaryList.setAdapter(adapter);
            // The counterpart of the calendar list's gesture: a drag here while in BOTH_EQUIVALENT
            // restores the earlier mode, so the two lists toggle between layouts.
            this.secondaryList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch(motionEvent.getAction()) {
                        case MotionEvent.ACTION_MOVE: {
                            // 現在のモードを取得
                            final ShowMode mode = getShowMode();
                            if(ShowMode.BOTH_EQUIVALENT.equals(mode)) {
                                // One Rect is reused for each button; getGlobalVisibleRect and
                                // getRawX/getRawY are both in screen coordinates, so they can be
                                // compared directly.
                                final Rect clip = new Rect();
                                final JToolbarButton[] buttons = toolbarButtons;
                                if(buttons != null) {
                                    for(JToolbarButton button : buttons) {
                                        if(button != null) {
                                            // A button that is not on screen returns false from
                                            // getGlobalVisibleRect and is skipped, so only a
                                            // visible button can block the mode change.
                                            if(button.getGlobalVisibleRect(clip) && clip.contains(Math.round(motionEvent.getRawX()), Math.round(motionEvent.getRawY()))) {
                                                // ToolbarButtonの上をスワイプした場合は無視する
                                                return false;
                                            }
                                        }
                                    }
                                }
                                // 前回起動時のモードを取得
                                ShowMode lastMode = getLastShowMode();
                                // 前回起動時のモードに復元
                                setShowMode(lastMode == null ? ShowMode.BOTH_LIST_EMPHASIS : lastMode);
                                // With no saved last mode, BOTH_LIST_EMPHASIS is used; the drag is
                                // consumed either way.
                                return true;
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
        }

        // 対象日付の設定
        setPageInternal(new CalendarDate(new CalendarTime(QuatefenDateUtils.getTodayJulianDay())));

        // Applies the current theme once the views are bound; onEventChanged compares a design
        // hash stored on the root view to skip repeat work.
        onEventChanged(ThemeManager.getInstance().getThemeSource());
        return rootView;
    }

    @Override
    public void restoreState(Bundle savedData) {
        super.restoreState(savedData);
        // Writes the calendar ids and, once known, the detail flag under the keys newView
        // reads back.
        if(this.calendarIds != null) {
            savedData.putParcelableArrayList("extras_specify_calendar_ids", this.calendarIds);
        }
        // newView reads a missing key as false.
        if(this.showEventDetail2 != null) {
            savedData.putBoolean("extras_show_event_detail", this.showEventDetail2);
        }
    }

    /**
     * The title shows the first calendar id, or null when the list is empty; the header is hidden
     * after every base refresh.
     */
    @Override
    public void refreshLayout() {
        super.refreshLayout();
        if(this.customHeaderTitle != null) {
            final CalendarId calendarId = calendarIds.isEmpty() ? null : calendarIds.get(0);
            customHeaderTitle.setText(ViewCalendar.getDisplayName(customHeaderTitle.getContext(), calendarId));
        }
        if (this.header != null) {
            this.header.setVisibility(View.GONE);
        }
    }

    /**
     * A null view maps to -1 and falls to the default branch, so nothing happens.
     */
    @Override
    public void onClick(View v) {
        final int id = v == null ? -1 : v.getId();
        switch (id) {
            case R.id.menu_back: {
                getHostFragment().getActivity().onBackPressed();
                break;
            }
            // Long press toggles the detail flag instead; a short tap cycles the show mode through
            // handle.
            case R.id.menu_calendar: {
                cycleSelectedMode();
                break;
            }
            // Cycles the page select mode through updateViews.
            case R.id.menu_selector: {
                updateViews();
                break;
            }
            // From BOTH_EQUIVALENT it first switches to BOTH_LIST_EMPHASIS, then asks for a page
            // change with no date; slideLeft is always false here.
            case R.id.menu_today: {
                boolean slideLeft = false;
                final ShowMode mode = getShowMode();
                if(ShowMode.BOTH_EQUIVALENT.equals(mode)) {
                    // 左段表示モードに変更
                    setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
                }
                changePageWhenIdle(null, true, slideLeft);
                break;
            }
            case R.id.menu_tomorrow: {
                boolean slideLeft = false;
                final ShowMode mode = getShowMode();
                if(ShowMode.BOTH_EQUIVALENT.equals(mode)) {
                    // 左段表示モードに変更
                    setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
                }
                // The target is today's Julian day plus one: if today is day N, the page is N + 1.
                changePageWhenIdle(new CalendarDate(new CalendarTime(QuatefenDateUtils.getTodayJulianDay() + 1)), true, slideLeft);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only the calendar button is handled; other ids return false, so the system still treats
     * their long press as unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        final int id = v == null ? -1 : v.getId();
        switch(id) {
            // The new flag is computed from the current value first, the calendar adapter is asked
            // to redraw, then the flag is stored.
            case R.id.menu_calendar: {
                // イベント詳細表示状態の値を切り替える
                boolean showEventDetail = !isShowEventDetail();
                if(calendarList != null) {
                    final StickyListHeadersAdapter calendarAdapter = calendarList.getAdapter();
                    if(calendarAdapter instanceof CalendarAdapter) {
                        ((CalendarAdapter)calendarAdapter).notifyDataSetChanged();
                    }
                }
                setShowEventDetail(showEventDetail);
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Only CalendarDate2 items change the page; in MONTH selector mode a pick also switches to
     * BOTH_EQUIVALENT, and a null mode skips that switch.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Object item = parent.getItemAtPosition(position);
        if(item instanceof CalendarDate2) {
            final PageSelectMode mode = getPageSelectMode();
            if(mode != null) {
                switch (mode) {
                    case MONTH: {
                        setShowMode(ShowMode.BOTH_EQUIVALENT);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            changePageLater((CalendarDate2)item);
        }
    }

    /**
     * Returns false for every item type, so a long press on the selector is never consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Object item = parent.getItemAtPosition(position);
        if(item instanceof CalendarDate2) {

        } else if (item instanceof ViewCalendar) {

        } else {

        }
        return false;
    }

    /**
     * ビューに日付を適用する
     * @param date
     * @param force リフレッシュ有無
     */
    @Override
    protected void applyPage(final CalendarDate2 date, boolean force) {
        // A null date means today, for example when no page has been chosen yet.
        int launchDay = date == null ? QuatefenDateUtils.getTodayJulianDay() : date.toDayNumber();
        if(headerTitle != null) {
            // The title always shows today's date, not launchDay.
            headerTitle.setText(QuatefenDateUtils.formatJulianDay(headerTitle.getContext(), Integer.valueOf(QuatefenDateUtils.getTodayJulianDay())));
        }

        // ページセレクタに反映
        if(this.pageSelector != null) {
            // The selector is marked and redrawn, then scrolled to the day; if moveToDate reports
            // failure, resetToDate rebuilds it around that day.
            final StickyListHeadersAdapter adapter = this.pageSelector.getAdapter();
            if(adapter instanceof SelectedDateAware) {
                ((SelectedDateAware)adapter).setSelectedDate(launchDay);
            }
            if(adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
            if(adapter instanceof SelectorAdapter) {
                final SelectorAdapter sadapter = (SelectorAdapter) adapter;
                if(!sadapter.moveToDate(launchDay, true)) {
                    // 指定日付へのフォーカス処理に失敗したら強制リフレッシュ
                    sadapter.resetToDate(launchDay, true);
                }
            }
        }

        // イベントリストに反映
        if(this.secondaryList != null && this.secondaryList.getVisibility() == View.VISIBLE) {
            final Adapter adapter = this.secondaryList.getAdapter();
            if(adapter instanceof ScheduleListAdapter) {
                // The top visible item's rank is compared with the target day: rank 100 and day
                // 105 differ by 5, so the flag is true; day 120 differs by 20, so it is false. A
                // non-event top item gives -1.
                final int pos = this.secondaryList.getFirstVisiblePosition();
                Object topItem = null;
                if(pos >= 0 && pos < adapter.getCount()) {
                    topItem = adapter.getItem(pos);
                }
                int fromDate = topItem instanceof EventItem ? ((EventItem)topItem).getRank() : -1;
                ((ScheduleListAdapter)adapter).setScheduleFlag(launchDay, Math.abs(fromDate - launchDay) < 10);
            }
        }

        // カレンダービューに適用
        if(this.calendarList != null) {
            // force marks the day and redraws without scrolling; otherwise the calendar adapter
            // scrolls to the day itself.
            if(force) {
                final StickyListHeadersAdapter calendarAdapter = this.calendarList.getAdapter();
                if(calendarAdapter instanceof SelectedDateAware) {
                    ((SelectedDateAware)calendarAdapter).setSelectedDate(launchDay);
                }
                if(calendarAdapter instanceof BaseAdapter) {
                    ((BaseAdapter) calendarAdapter).notifyDataSetChanged();
                }
            } else {
                final StickyListHeadersAdapter calendarAdapter = this.calendarList.getAdapter();
                if(calendarAdapter instanceof CalendarAdapter) {
                    ((CalendarAdapter)calendarAdapter).moveToDate(launchDay, true);
                }
            }
        }
    }

    /**
     * フラグメント表示時にライフサイクルを介して日付を再設定する
     */
    @Override
    public void onAttach(Context context) {
        final CalendarDate2 page = getSelectedDate();
        int launchDay = page == null ? QuatefenDateUtils.getTodayJulianDay() : page.toDayNumber();

        if(customHeaderTitle != null) {
            final CalendarId calendarId = calendarIds.isEmpty() ? null : calendarIds.get(0);
            customHeaderTitle.setText(ViewCalendar.getDisplayName(customHeaderTitle.getContext(), calendarId));
        }
        if (header != null) {
            header.setVisibility(View.GONE);
        }

        // カレンダーに日付設定
        if(calendarList != null) {
            final StickyListHeadersAdapter calendarAdapter = calendarList.getAdapter();
            if(calendarAdapter instanceof SelectedDateAware) {
                ((SelectedDateAware)calendarAdapter).setSelectedDate(launchDay);
            }
            if(calendarAdapter instanceof Refreshable) {
                ((Refreshable)calendarAdapter).refresh();
            }
        }

        // ページセレクタのリロード
        if(this.pageSelector != null) {
            final StickyListHeadersAdapter adapter = this.pageSelector.getAdapter();
            if(adapter instanceof SelectedDateAware) {
                ((SelectedDateAware)adapter).setSelectedDate(launchDay);
            }
            if(adapter instanceof Refreshable) {
                ((Refreshable)adapter).refresh();
            }
        }

        // イベントリストに反映
        if(this.secondaryList != null && this.secondaryList.getVisibility() == View.VISIBLE) {
            final StickyListHeadersAdapter adapter = this.secondaryList.getAdapter();
            if(adapter instanceof SelectedDateAware) {
                ((SelectedDateAware)adapter).setSelectedDate(launchDay);
            }
            // List-lifecycle adapters are reloaded and then resumed; other adapters are only
            // refreshed.
            if(adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).reload();
                ((ListLifecycle) adapter).onResume();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh();
            }
        }

        // Reapplies the theme, which returns early when the design hash has not changed.
        onEventChanged(ThemeManager.getInstance().getThemeSource());
    }

    /**
     * Each adapter is closed out with the first interface it supports: ActionCompletable before
     * Refreshable, and for the secondary list ListLifecycle.onPause before both.
     */
    @Override
    public void onDetach(Context context) {
        if(this.calendarList != null) {
            final StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
            if(adapter instanceof ActionCompletable) {
                ((ActionCompletable)adapter).onActionComplete();
            } else if(adapter instanceof Refreshable){
                ((Refreshable)adapter).refresh();
            }
        }
        if(this.pageSelector != null) {
            final StickyListHeadersAdapter adapter = this.pageSelector.getAdapter();
            if(adapter instanceof ActionCompletable) {
                ((ActionCompletable)adapter).onActionComplete();
            } else if(adapter instanceof Refreshable){
                ((Refreshable)adapter).refresh();
            }
        }
        // A hidden secondary list is left alone, which matches onAttach skipping it.
        if(this.secondaryList != null && this.secondaryList.getVisibility() == View.VISIBLE) {
            final StickyListHeadersAdapter adapter = this.secondaryList.getAdapter();
            if(adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onPause();
            } else if(adapter instanceof ActionCompletable){
                ((ActionCompletable)adapter).onActionComplete();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable)adapter).refresh();
            }
        }
        onEventChanged(ThemeManager.getInstance().getThemeSource());
    }

    /**
     * Releases cursors on every adapter that supports it; unlike attach and detach, the secondary
     * list is included even when hidden.
     */
    @Override
    public void invalidateCells() {
        if(calendarList != null) {
            final StickyListHeadersAdapter adapter = this.calendarList.getAdapter();
            if(adapter instanceof CursorReleasable) {
                ((CursorReleasable)adapter).releaseCursor();
            }
        }
        if(pageSelector != null) {
            final StickyListHeadersAdapter adapter = this.pageSelector.getAdapter();
            if(adapter instanceof CursorReleasable) {
                ((CursorReleasable)adapter).releaseCursor();
            }
        }
        if(this.secondaryList != null) {
            final StickyListHeadersAdapter adapter = this.secondaryList.getAdapter();
            if(adapter instanceof CursorReleasable) {
                ((CursorReleasable)adapter).releaseCursor();
            }
        }
    }

    /**
     * Restyles the views from a theme source, skipping all work when the theme's preview bytes
     * match those stored on the root view.
     */
    @Override
    public void onEventChanged(ThemeSource source) {
        final View rootView = getView();
        if(rootView != null) {
            // デザイン変更検知
            {
                final Object tag = rootView.getTag(R.id.vtag_design_hash);
                final byte[] hash = source.getPreviewBytes();
                // MessageDigest.isEqual compares array contents, so an equal but distinct array
                // still counts as unchanged; a missing or non-array tag falls through and is then
                // replaced.
                if (tag instanceof byte[] && MessageDigest.isEqual((byte[]) tag, hash)) {
                    // 変更なし
                    return;
                }
                rootView.setTag(R.id.vtag_design_hash, hash);
            }
        }

        // When there is no root view yet, the hash check and default toolbar binding are skipped,
        // but the title and button colors below are still applied.
        if(rootView != null) {
            ToolbarBinder.bindDefault(rootView);
        }

        final ThemeColors paletteHolder = source.getPaletteHolder();
        if(headerTitle != null) {
            headerTitle.setTextColor(paletteHolder.getHeaderTextColor());
        }

        final JToolbarButton[] buttons = toolbarButtons;
        if(buttons != null) {
            for (final JToolbarButton button : buttons) {
                // Recolors only the not-visible but selected buttons, the same subset newView
                // styled with the header text color.
                if (button != null && !button.getToolbarInfo().visible && button.getToolbarInfo().selected) {
                    button.setIconColor(paletteHolder.getHeaderTextColor());
                    button.onEventChanged(source);
                }
            }
        }

    }

    /**
     * 表示モードの切り替えを行う
     * @param args
     */
    public void cycleSelectedMode(Object... args) {
        handle(args);
    }

    @Override
    public void handle(Object... args) {
        // Steps to the next show mode value, starting from 0 when the current mode is null or not
        // allowed.
        final ShowMode mode = getShowMode();
        int sel = mode == null ? 0 : mode.value()+1;
        // Values above the maximum wrap to the minimum: when value() equals getMaxValue(), sel is
        // one past it and becomes getMinValue().
        ShowMode valueOfSelf = ShowMode.valueOfSelf(Integer.valueOf(sel > ShowMode.getMaxValue() ? ShowMode.getMinValue() : sel));
        ShowMode[] availaves = getShowModes();

        // A next mode that is not allowed falls back to the first allowed mode rather than going
        // on to a later value.
        setShowMode(ValueUtils.containsAny(valueOfSelf, availaves) ? valueOfSelf : availaves[0]);
    }

    /**
     * Toggles the detail flag the same way as a long press on the calendar button; the received
     * values are ignored.
     */
    @Override
    public void receive(Object... value) {
        // イベント詳細表示状態の値を切り替える
        boolean showEventDetail = !isShowEventDetail();
        if(calendarList != null) {
            final StickyListHeadersAdapter calendarAdapter = calendarList.getAdapter();
            if(calendarAdapter instanceof CalendarAdapter) {
                ((CalendarAdapter)calendarAdapter).notifyDataSetChanged();
            }
        }
        setShowEventDetail(showEventDetail);
    }

    /**
     * Reports no selection.
     */
    @Override
    public boolean hasSelection() {
        return false;
    }

    /**
     * The passed modes and toolbar position are ignored; only button visibility is set here.
     */
    @Override
    protected void applySettings(ShowMode showMode, PageSelectMode pageSelectMode, ToolbarPosition toolbarPosition) {
        // 表示モードに関わらずカレンダーボタンは表示
        if(calendarButton != null) {
            calendarButton.setVisibility(View.VISIBLE);
        }
        // Today and tomorrow buttons follow the base class flags; the selector and back buttons
        // are left as the layout set them.
        if(todayButton != null) {
            if(!isShowToday()) {
                todayButton.setVisibility(View.GONE);
            } else {
                todayButton.setVisibility(View.VISIBLE);
            }
        }
        if(tomorrowButton != null) {
            if(!isShowTomorrow()) {
                tomorrowButton.setVisibility(View.GONE);
            } else {
                tomorrowButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void saveSetting(TimeviewRefillSetting setting) {
        // 本UIでは何もしない
    }

    /**
     * セレクタモードの切り替えを行う
     */
    @Override
    protected void updateViews() {
        // モードセレクタを順にループさせる
        PageSelectMode[] availaves = getPageSelectModes();
        PageSelectMode mode = getPageSelectMode();
        // sel first holds the enum ordinal after the current one, not an index into MODES.
        int sel = mode == null ? 0 : mode.ordinal()+1;
        int count = availaves.length;
        boolean isValid = false;
        // Looks for the allowed mode whose ordinal equals sel and turns sel into that mode's
        // index; if the current mode's ordinal is k and no allowed mode has ordinal k + 1, none
        // matches.
        for(int i=0; i<count; i++) {
            if(availaves[i].ordinal() == sel) {
                sel = i;
                isValid = true;
                break;
            }
        }
        // With no match the cycle wraps to index 0, MONTH.
        sel = isValid ? sel : 0;
        setPageSelectMode(availaves[sel]);
    }

}
