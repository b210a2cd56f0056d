/*
 * Builds and drives a time-view panel. newView inflates the layout, caches its views in fields,
 * binds ten toolbar buttons to ToolbarItem definitions, and attaches adapters, touch listeners and
 * scroll listeners to the calendar grid, page selector, time-view list and schedule list. Date
 * changes flow through applyPage, which pushes the selected Julian day into each list adapter.
 * onAttach and onDetach forward lifecycle calls to adapters according to the interfaces they
 * implement. Show mode and page-select mode are read and set through inherited accessors and are
 * cycled by handle and updateViews. The time-view adapter is paused in newView and resumed by an
 * idle handler in onLoadFinished once it has moved to the top.
 */
package com.quatefen.open.view.refill;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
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
import android.widget.ListAdapter;

import com.quatefen.open.EventManager;
import com.quatefen.open.MainFragment;
import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.define.ToolbarPosition;
import com.quatefen.open.dialog.SideListSettingDialog;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.TimeviewListView;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.adapter.Selectable;
import com.quatefen.open.view.section.CalendarAdapter;
import com.quatefen.open.view.section.ScheduleListAdapter;
import com.quatefen.open.view.section.SectionListAdapter;
import com.quatefen.open.view.section.SelectorAdapter;
import com.quatefen.open.view.sidemenu.SideMenuPosition;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * リフィル済の新UIによるタイムビューパネル。
 * 
 */
public class RefillTimeviewFragment extends TimeviewPanel
	implements View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		SectionListAdapter.DataListener, ArgumentHandler, ArgumentReceiver, EventHandler {

	private LinearLayout selectorContainer;
	private FrameLayout mainContainer;
	private LinearLayout headerContainer;
	private JTextView headerTitle;
	private View calendarContainer;
	private View listContainer;
	private View subListContainer;
	private JStickyHeaderListView calendarList;
	private JStickyHeaderListView pageSelector;
	private JToolbarButton addNewButton1, addNewButton2, todayButton, tomorrowButton, todoButton, notificationsButton, settingsButton, hamburgerButton1, hamburgerButton2, selectorButton, fillEventButton;
	/**
	 * Runs parallel to the ToolbarItem array built in newView: the button at index i is configured
	 * from items[i], so both arrays must keep the same length and order. The field stays null
	 * until newView runs, which is why the touch listeners and onEventChanged check it.
	 */
	private JToolbarButton[] toolbarButtons = null;
	private TimeviewListView timeviewList;
	private TimeviewListView secondaryList;
	private TimeviewListView subList;
	private GestureDetectRelativeLayout gestureContainer;

	/**
	 * コンストラクタ。
	 */
	public RefillTimeviewFragment(ExecutorService executor, EventManager eventManager) {
		// Hands the executor and event manager to the base panel; the executor is read back later
		// through getExecutor for the calendar adapter. No views exist until newView runs.
		super(executor, eventManager);
	}

	/**
	 * These getters give the base panel the containers cached by newView, and each one returns
	 * null before newView has run.
	 */
	@Override
	protected View getPanelView() {
		return headerContainer;
	}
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

	/**
	 * The page selector is exposed to the base panel here; nothing in this class sets its adapter,
	 * so its scroll listener checks the adapter type on every event.
	 */
	@Override
	protected JStickyHeaderListView getStickyHeaderListView() {
		return pageSelector;
	}

	@Override
	public View newView(final Context context, Bundle savedInstanceState) {
		// Inflates without a parent. Each findViewById result below may be null if the layout
		// lacks that id, so later code checks each view for null before using it.
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.refill_timeview, null, false);
		gestureContainer = (GestureDetectRelativeLayout) view.findViewById(R.id.gesture_container);
		selectorContainer = (LinearLayout) view.findViewById(R.id.selector_container);
		mainContainer = (FrameLayout) view.findViewById(R.id.main_container);
		headerContainer = (LinearLayout) view.findViewById(R.id.header);
		headerTitle = (JTextView) view.findViewById(R.id.header_title);
		calendarContainer = view.findViewById(R.id.calendar_container);
		listContainer = view.findViewById(R.id.list_container);
		subListContainer = view.findViewById(R.id.sub_list_container);
		calendarList = (JStickyHeaderListView) view.findViewById(R.id.list_calendar);
		pageSelector = (JStickyHeaderListView) view.findViewById(R.id.page_selector);
		addNewButton1 = (JToolbarButton) view.findViewById(R.id.menu_add_new1);
		addNewButton2 = (JToolbarButton) view.findViewById(R.id.menu_add_new2);
		todayButton = (JToolbarButton) view.findViewById(R.id.menu_today);
		tomorrowButton = (JToolbarButton) view.findViewById(R.id.menu_tomorrow);
		todoButton = (JToolbarButton) view.findViewById(R.id.menu_todo);
		notificationsButton = (JToolbarButton) view.findViewById(R.id.menu_pasona_notifications);
		notificationsButton.setVisibility(View.GONE);
		settingsButton = (JToolbarButton) view.findViewById(R.id.menu_setting);
		fillEventButton = (JToolbarButton) view.findViewById(R.id.menu_fill_event);
		selectorButton = (JToolbarButton) view.findViewById(R.id.menu_selector);
		hamburgerButton1 = (JToolbarButton) view.findViewById(R.id.menu_hamburger1);
		hamburgerButton2 = (JToolbarButton) view.findViewById(R.id.menu_hamburger2);
		timeviewList = (TimeviewListView) view.findViewById(R.id.list_timeview);
		secondaryList = (TimeviewListView) view.findViewById(R.id.list_secondary);
		subList = (TimeviewListView) view.findViewById(R.id.sub_list);

		// Read once here to pick the fill-event icon; refreshLayout and receive rewrite the same
		// button's labelRes later when the flag changes.
		boolean isShowEventDetail = isShowEventDetail();
		toolbarButtons = new JToolbarButton[] {
				addNewButton1, addNewButton2, todayButton, tomorrowButton, todoButton, fillEventButton, settingsButton, selectorButton, hamburgerButton1, hamburgerButton2
		};

		ToolbarItem[] items = null;
		{
			// Ten items, one for each button at the same index in toolbarButtons. For example,
			// index 5 is fillEventButton, which gets the EVENT item whose icon depends on
			// isShowEventDetail.
			items = new ToolbarItem[] {
					new ToolbarItem(MenuItem2.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_add).withVisible(false).withSelected(true),
					new ToolbarItem(MenuItem2.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_new),
					new ToolbarItem(MenuItem2.TODAY, R.string.toolbar_today, R.drawable.ic_goto_today),
					new ToolbarItem(MenuItem2.TOMORROW, R.string.toolbar_tomorrow, R.drawable.ic_goto_today),
					new ToolbarItem(MenuItem2.TODO, R.string.toolbar_todo, R.drawable.ic_toolbar_todo),
					new ToolbarItem(MenuItem2.EVENT, R.string.toolbar_event, isShowEventDetail ? R.drawable.ic_toolbar_todo : R.drawable.ic_toolbar_box),
					new ToolbarItem(MenuItem2.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings),
					new ToolbarItem(MenuItem2.HAMBURGER, R.string.toolbar_select, R.drawable.ic_toolbar_sidelist).withSelected(true),
					new ToolbarItem(MenuItem2.PREFERENCES, R.string.toolbar_select, R.drawable.ic_toolbar_menu).withVisible(false).withSelected(true),
					new ToolbarItem(MenuItem2.PREFERENCES, R.string.toolbar_select, R.drawable.ic_toolbar_menu).withSelected(true),
			};
		}

		// For each non-null button, the loop sets the click listener, sets a background only when
		// the item is visible, binds the item, and scales an 11.5sp text size through
		// scaleDimension.
		ToolbarBinder toolbarBinder = new ToolbarBinder();
		for (int i=0; i<toolbarButtons.length; i++) {
			if (toolbarButtons[i] != null) {
				toolbarButtons[i].setOnClickListener(this);
				if (items[i].visible) {
					toolbarButtons[i].setButtonBackground(true);
				}
				toolbarButtons[i].setToolbarInfo(items[i]);
				toolbarButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, toolbarBinder.scaleDimension(11.5f));

				// Buttons whose bound info is not visible but is selected get 4 units converted to
				// pixels as padding, plus the color-set color as their icon color; onEventChanged
				// later recolors exactly this set of buttons.
				if (!toolbarButtons[i].getToolbarInfo().visible && toolbarButtons[i].getToolbarInfo().selected) {
					toolbarButtons[i].setPadding(Integer.valueOf((int)ThemeManager.getInstance().getDimensionConverter().toPixels(4.0f)));
					toolbarButtons[i].setIconColor(ThemeManager.getInstance().getColorSetHolder().getColor());
				}
			}
		}

		if (headerContainer != null) {
			headerContainer.setOnClickListener(this);
		}

		if (hamburgerButton1 != null) {
			hamburgerButton1.setOnClickListener(this);
		}

		if (hamburgerButton2 != null) {
			hamburgerButton2.setOnClickListener(this);
		}

		if (fillEventButton != null) {
			fillEventButton.setOnClickListener(this);
		}

		// Only the selector and today buttons get long-click listeners, and they match the first
		// two cases of onLongClick.
		if (selectorButton != null) {
			selectorButton.setOnLongClickListener(this);
		}

		if (todayButton != null) {
			todayButton.setOnLongClickListener(this);
		}

		// calendar
		if (calendarList != null) {
			// The calendar adapter reports back through this fragment as its DataListener
			// (onLoaded). It is given the base panel's executor only when one exists.
			CalendarAdapter calendarAdapter = new CalendarAdapter(context);
			calendarAdapter.setHeaderView(calendarList);
			ExecutorService executor = getExecutor();
			if (executor != null) {
				calendarAdapter.setExecutor(executor);
			}
			calendarAdapter.setDataListener(this);
			calendarList.setAdapter(calendarAdapter);

			calendarList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// A finger-driven scroll marks the adapter as scrolling, while fling and idle
					// leave the flag unchanged. The direct cast relies on the adapter set just
					// above staying a CalendarAdapter.
					switch(scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							((CalendarAdapter) calendarList.getAdapter()).getScrollListener().setScrolling(true);
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						default:
							break;
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					((CalendarAdapter) calendarList.getAdapter()).getScrollListener().onScrolled();
				}
			});
			calendarList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// While the panel animates, every touch on the calendar is consumed so the
					// list cannot scroll. A drag in BOTH_LIST_EMPHASIS switches the mode to
					// BOTH_EQUIVALENT and consumes that move.
					if (isAnimating()) return true;
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						ShowMode showMode = getShowMode();
						if (ShowMode.BOTH_LIST_EMPHASIS.equals(showMode)) {
							setShowMode(ShowMode.BOTH_EQUIVALENT);
							return true;
						}
					}
					return false;
				}
			});
		}

		// page selector
		if (pageSelector != null) {
			pageSelector.setOnItemClickListener(this);
			pageSelector.setOnItemLongClickListener(this);
			pageSelector.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch(scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							StickyListHeadersAdapter adapter = pageSelector.getAdapter();
							if (adapter instanceof SelectorAdapter) {
								((SelectorAdapter) adapter).getScrollListener().setScrolling(true);
							}
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						default:
							break;
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					StickyListHeadersAdapter adapter = pageSelector.getAdapter();
					if (adapter instanceof SelectorAdapter) {
						((SelectorAdapter) adapter).getScrollListener().onScrolled();
					}
				}
			});
		}

		// timeview list
		if (timeviewList != null) {
			// The adapter is tied to the host fragment and given this fragment as its data
			// listener before the list receives it.
			SectionListAdapter adapter = new SectionListAdapter(context);
			adapter.setFragment(getHostFragment());
			adapter.setHeaderView(timeviewList);
			adapter.setDataListener(this);
			// Pauses the adapter under the "TimeviewRefill" tag. Only the idle handler in
			// onLoadFinished resumes it, with the same tag, so both strings must stay identical.
			adapter.pauseAll("TimeviewRefill");
			timeviewList.setAdapter(adapter);
			timeviewList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A drag is handled only when neither TIMELIST nor BOTH_LIST_EMPHASIS is
					// shown. The event is left alone if the raw touch point lies inside any
					// toolbar button's visible screen rectangle, so the button keeps its gesture.
					// Otherwise the list switches to the last show mode, or to TIMELIST when none
					// is recorded, and consumes the move.
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						ShowMode showMode = getShowMode();
						if (!ShowMode.TIMELIST.equals(showMode) && !ShowMode.BOTH_LIST_EMPHASIS.equals(showMode)) {
							Rect r = new Rect();
							JToolbarButton[] buttons = toolbarButtons;
							if (buttons != null) {
								for (JToolbarButton button : buttons) {
									if (button != null && button.getGlobalVisibleRect(r)) {
										if (r.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
											return false;
										}
									}
								}
							}
							ShowMode lastShowMode = getLastShowMode();
							if (ShowMode.BOTH_LIST_EMPHASIS.equals(showMode)) {
								setShowMode(lastShowMode == null ? ShowMode.BOTH_LIST_EMPHASIS : lastShowMode);
							} else {
								setShowMode(lastShowMode == null ? ShowMode.TIMELIST : lastShowMode);
							}
							return true;
						}
					}
					return false;
				}
			});
		}

		// schedule list
		if (secondaryList != null) {
			// Drags are handled the same way as in the time-view list. This adapter, however, gets
			// no data listener and is never paused.
			ScheduleListAdapter adapter = new ScheduleListAdapter(context);
			adapter.setFragment(getHostFragment());
			adapter.setHeaderView(secondaryList);
			secondaryList.setAdapter(adapter);
			secondaryList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						ShowMode showMode = getShowMode();
						if (!ShowMode.TIMELIST.equals(showMode) && !ShowMode.BOTH_LIST_EMPHASIS.equals(showMode)) {
							Rect r = new Rect();
							JToolbarButton[] buttons = toolbarButtons;
							if (buttons != null) {
								for (JToolbarButton button : buttons) {
									if (button != null && button.getGlobalVisibleRect(r)) {
										if (r.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
											return false;
										}
									}
								}
							}
							ShowMode lastShowMode = getLastShowMode();
							if (ShowMode.BOTH_LIST_EMPHASIS.equals(showMode)) {
								setShowMode(lastShowMode == null ? ShowMode.BOTH_LIST_EMPHASIS : lastShowMode);
							} else {
								setShowMode(lastShowMode == null ? ShowMode.TIMELIST : lastShowMode);
							}
							return true;
						}
					}
					return false;
				}
			});
		}

		// 初期表示
		receive(new CalendarDate(new CalendarTime(QuatefenDateUtils.getTodayJulianDay())));

		// テーマ初回設定
		onEventChanged(ThemeManager.getInstance().getThemeSource());
		return view;
	}

	@Override
	public void reloadData() {
		super.reloadData();
	}

	@Override
	public void refreshLayout() {
		super.refreshLayout();
		// After the base layout refresh, the header is shown only when the toolbar is at TOP. The
		// fill-event labelRes is set to the drawable for the current event-detail flag, which is
		// the same rule receive uses.
		ToolbarPosition position = getToolbarPosition();
		if (headerContainer != null) {
			headerContainer.setVisibility(ToolbarPosition.TOP.equals(position) ? View.VISIBLE : View.GONE);
		}

		if (fillEventButton != null) {
			boolean isShowEventDetail = isShowEventDetail();
			ToolbarItem toolbarInfo = fillEventButton.getToolbarInfo();
			toolbarInfo.labelRes = isShowEventDetail ? R.drawable.ic_toolbar_todo : R.drawable.ic_toolbar_box;
			fillEventButton.setToolbarInfo(toolbarInfo);
		}
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case and falls through to default.
		switch (v == null ? -1 : v.getId()) {
			case R.id.menu_calendar: {
				// カレンダー押下で表示モード切替
				FlurryManager.getInstance().sendLogEvent("button_calendar");
				showCalendar();
				break;
			}
			case R.id.menu_fill_event: {
				// イベント詳細表示モード変更
				FlurryManager.getInstance().sendLogEvent("button_fill_event");
				// receive flips the event-detail flag and updates this button's icon.
				receive();
				break;
			}
			case R.id.menu_add_new1:
			case R.id.menu_add_new2: {
				// 予定・TODO追加押下
				FlurryManager.getInstance().sendLogEvent("button_add");
				Fragment host = getHostFragment();
				// The action goes to the host only when the host implements
				// ActionRequest.ActionListener; otherwise the tap only logs an analytics event.
				if (host instanceof ActionRequest.ActionListener) {
					((ActionRequest.ActionListener) host).onAction(new ActionRequest(ActionRequest.ActionType.CHOICE_NEW_EVENT));
				}
				break;
			}
			case R.id.menu_today: {
				// 今日押下
				FlurryManager.getInstance().sendLogEvent("button_today");
				// 2分割モードの場合は1固定
				ShowMode showMode = getShowMode();
				if (ShowMode.BOTH_EQUIVALENT.equals(showMode)) {
					setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
				}
				// receive does not read (null, true, false), so this call flips the event-detail
				// flag, just as the fill-event button does.
				receive(null, true, false);
				break;
			}
			case R.id.menu_tomorrow: {
				// 明日押下
				FlurryManager.getInstance().sendLogEvent("button_tomorrow");
				// 2分割モードの場合は1固定
				ShowMode showMode = getShowMode();
				if (ShowMode.BOTH_EQUIVALENT.equals(showMode)) {
					setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
				}
				// 明日
				CalendarDate date = new CalendarDate(new CalendarTime(QuatefenDateUtils.getTodayJulianDay()+1));
				receive(date, true, false);
				break;
			}
			case R.id.menu_todo: {
				// TODO押下
				FlurryManager.getInstance().sendLogEvent("button_todo");
				// 2分割モードの場合は1固定
				ShowMode showMode = getShowMode();
				if (ShowMode.BOTH_EQUIVALENT.equals(showMode)) {
					setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
				}
				// TODOへ移動
				if (timeviewList != null) {
					Adapter adapter = timeviewList.getAdapter();
					if (adapter instanceof SectionListAdapter) {
						// Takes the rank of the first visible row; an out-of-range position or a
						// non-EventItem row gives -1. The flag passed to moveToTodo is true only
						// when that rank is within 9 days of today. With today at 2460000, rank
						// 2460005 gives 5 < 10 and true, while -1 gives false.
						int first = timeviewList.getFirstVisiblePosition();
						Object item = first < 0 || first >= adapter.getCount() ? null : adapter.getItem(first);
						int rank = (item instanceof EventItem ? ((EventItem) item).getRank() : -1);
						((SectionListAdapter)adapter).moveToTodo(Math.abs(rank - QuatefenDateUtils.getTodayJulianDay()) < 10);
					}
				}
				break;
			}
			case R.id.menu_hamburger1:
			case R.id.menu_hamburger2:
			case R.id.menu_setting: {
				// 右サイドメニュー
				if (v != null) {
					// Every tap here logs the side-menu event, and the settings button logs a
					// second event. All three buttons then request the side menu.
					FlurryManager.getInstance().sendLogEvent("button_header_sidemenu");
					if (v.getId() == R.id.menu_setting) {
						FlurryManager.getInstance().sendLogEvent("button_setting");
					}
				}
				Fragment host = getHostFragment();
				if (host instanceof ActionRequest.ActionListener) {
					((ActionRequest.ActionListener) host).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU));
				}
				break;
			}
			case R.id.menu_pasona_notifications: {
				// お知らせ押下
				FlurryManager.getInstance().sendLogEvent("button_notifications");
				FirebaseAnalyticsManager.getInstance().sendCategoryEvent("button_notifications");
				((MainFragment) getHostFragment()).updateSidemenuType(SideMenuPosition.DATA_LIST);
				((MainFragment)getHostFragment()).closeDrawer(5);
				break;
			}
			case R.id.menu_selector: {
				// 左サイドメニュー
				FlurryManager.getInstance().sendLogEvent("button_date_selector");
				Fragment host = getHostFragment();
				// The selector dialog opens only when there is a host fragment, and the second log
				// event is sent only on that path.
				if (host != null) {
					SideListSettingDialog dialog = SideListSettingDialog.newInstance(host, R.id.menu_selector);
					ActivityUtils.showDialog(host.getActivity(), dialog);
					FlurryManager.getInstance().sendLogEvent("button_leftsidelist");
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press so that no click follows; unknown ids fall
		// through and return false.
		switch (v == null ? -1 : v.getId()) {
			case R.id.menu_selector: {
				// セレクタボタン長押下
				FlurryManager.getInstance().sendLogEvent("button_date_selector_long");
				Fragment host = getHostFragment();
				if (host instanceof ActionRequest.ActionListener) {
					((ActionRequest.ActionListener) host).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_SIDEMENU));
				}
				return true;
			}
			case R.id.menu_today: {
				// 今日ボタン長押下
				FlurryManager.getInstance().sendLogEvent("button_today_long");
				Fragment host = getHostFragment();
				if (host instanceof ActionRequest.ActionListener) {
					((ActionRequest.ActionListener) host).onAction(new ActionRequest(ActionRequest.ActionType.CHOICE_NEW_EVENT));
				}
				return true;
			}
			case R.id.menu_calendar: {
				// カレンダー長押下でイベント表示モード変更
				boolean isShowEventDetail = !isShowEventDetail();
				if (calendarList != null) {
					StickyListHeadersAdapter adapter = calendarList.getAdapter();
					if (adapter instanceof CalendarAdapter) {
						((CalendarAdapter) adapter).notifyDataSetChanged();
					}
				}
				setShowEventDetail(isShowEventDetail);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only CalendarDate2 rows act. Each page-select mode maps to an analytics value sent with
		// the click, and with no mode the pair carries null.
		Object item = parent.getItemAtPosition(position);
		if(item instanceof CalendarDate2) {
			// カレンダー選択クリック
			AnalyticsEnums.WidgetDisplay sendSelectType = null;
			PageSelectMode pageSelectMode = getPageSelectMode();
			if(pageSelectMode != null) {
				switch (pageSelectMode) {
					case NONE:
						sendSelectType = AnalyticsEnums.WidgetDisplay.HIDE;
						break;
					case MONTH:
						sendSelectType = AnalyticsEnums.WidgetDisplay.MONTH;
						// 月ビューのみ2分割強制解除
						setShowMode(ShowMode.BOTH_EQUIVALENT);
						break;
					case CALENDAR:
						sendSelectType = AnalyticsEnums.WidgetDisplay.CALENDAR;
						break;
					case DAY:
						sendSelectType = AnalyticsEnums.WidgetDisplay.DAY;
						break;
					case FILTER:
						sendSelectType = AnalyticsEnums.WidgetDisplay.FILTER;
						break;
					default:
						break;
				}
			}
			FlurryManager.getInstance().sendLogEventWithPairs("click_date_selector", new String[][]{{"dateSelector", sendSelectType != null ? sendSelectType.value() : null}});
			// showCalendar forwards to handle, which advances the show mode and does not read the
			// date argument.
			showCalendar((CalendarDate2) item);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if(item instanceof CalendarDate2) {
		} else if(item instanceof ViewCalendar) {
		}
		// Returns false in every case, so the long press is never consumed.
		return false;
	}

	@Override
	protected void applyPage(final CalendarDate2 date, boolean anim) {
		// A null date falls back to today's Julian day; rank is the day number that each list
		// below is moved to.
		final int rank = date == null ? QuatefenDateUtils.getTodayJulianDay() : date.toDayNumber();

		// ヘッダタイトル表記
		if (headerTitle != null) {
			// The header always formats today's Julian day, whatever rank is.
			headerTitle.setText(QuatefenDateUtils.formatJulianDay(headerTitle.getContext(), QuatefenDateUtils.getTodayJulianDay()));
		}

		// 年月選択
		if (pageSelector != null) {
			// 日付を更新
			StickyListHeadersAdapter adapter = pageSelector.getAdapter();
			// The selector receives the date and redraws. It scrolls to the day only when hasDay
			// reports that the day is not already present.
			if (adapter instanceof SelectedDateAware) {
				((SelectedDateAware) adapter).setSelectedDate(rank);
			}
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
			if (adapter instanceof SelectorAdapter) {
				if (!((SelectorAdapter) adapter).hasDay(rank, true)) {
					((SelectorAdapter) adapter).selectDay(rank, true);
				}
			}
		}

		// 予定リスト
		if (timeviewList != null && timeviewList.getVisibility() == View.VISIBLE) {
			Adapter adapter = timeviewList.getAdapter();
			if (adapter instanceof SectionListAdapter) {
				// 先頭表示アイテムと対象日が近いかを判定して移動
				int first = timeviewList.getFirstVisiblePosition();
				Object item = first < 0 || first >= adapter.getCount() ? null : adapter.getItem(first);
				int selected = (item instanceof EventItem ? ((EventItem) item).getRank() : -1);
				((SectionListAdapter) adapter).moveToDay(rank, Math.abs(selected - rank) < 10);
			}
		}
		// スケジュールリスト
		if (secondaryList != null && secondaryList.getVisibility() == View.VISIBLE) {
			Adapter adapter = secondaryList.getAdapter();
			if (adapter instanceof ScheduleListAdapter) {
				// 先頭表示アイテムと対象日が近いかを判定して移動
				int first = secondaryList.getFirstVisiblePosition();
				// Uses the same nearness rule as the time-view list, but here the flag goes to
				// setScheduleFlag.
				Object item = first < 0 || first >= adapter.getCount() ? null : adapter.getItem(first);
				int selected = (item instanceof EventItem ? ((EventItem) item).getRank() : -1);
				((ScheduleListAdapter) adapter).setScheduleFlag(rank, Math.abs(selected - rank) < 10);
			}
		}

		// 日グリッドカレンダー
		if (calendarList != null) {
			// With anim set, the calendar only takes the new selected date and redraws. Without
			// it, the adapter scrolls to the day through moveToDay.
			if (anim) {
				// 日付を更新
				StickyListHeadersAdapter adapter = calendarList.getAdapter();
				if (adapter instanceof SelectedDateAware) {
					((SelectedDateAware) adapter).setSelectedDate(rank);
				}
				if (adapter instanceof BaseAdapter) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			} else {
				// スクロール
				StickyListHeadersAdapter adapter = calendarList.getAdapter();
				if (adapter instanceof CalendarAdapter) {
					((CalendarAdapter) adapter).moveToDay(rank, true);
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		// The selected date, or today when none is set, is pushed into each date-aware adapter
		// before it refreshes, so redrawn rows mark the right day.
		CalendarDate2 sel = getSelectedDate();
		final int rank = sel == null ? QuatefenDateUtils.getTodayJulianDay() : sel.toDayNumber();
		if (headerContainer != null) {
			ToolbarPosition position = getToolbarPosition();
			headerContainer.setVisibility(ToolbarPosition.TOP.equals(position) ? View.VISIBLE : View.GONE);
		}

		if (calendarList != null) {
			StickyListHeadersAdapter adapter = calendarList.getAdapter();
			if (adapter instanceof SelectedDateAware) {
				((SelectedDateAware) adapter).setSelectedDate(rank);
			}
			// The calendar and selector refresh whatever their visibility, whereas the lists below
			// act only when visible.
			if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}
		if (pageSelector != null) {
			StickyListHeadersAdapter adapter = pageSelector.getAdapter();
			if (adapter instanceof SelectedDateAware) {
				((SelectedDateAware) adapter).setSelectedDate(rank);
			}
			if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}
		// Only visible lists reload. A ListLifecycle adapter gets reload and then onResume; any
		// other adapter gets only refresh.
		if (timeviewList != null && timeviewList.getVisibility() == View.VISIBLE) {
			StickyListHeadersAdapter adapter = timeviewList.getAdapter();
			if (adapter instanceof SelectedDateAware) {
				((SelectedDateAware) adapter).setSelectedDate(rank);
			}
			if (adapter instanceof ListLifecycle) {
				((ListLifecycle) adapter).reload();
				((ListLifecycle) adapter).onResume();
			} else if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}
		if (secondaryList != null && secondaryList.getVisibility() == View.VISIBLE) {
			StickyListHeadersAdapter adapter = secondaryList.getAdapter();
			if (adapter instanceof SelectedDateAware) {
				((SelectedDateAware) adapter).setSelectedDate(rank);
			}
			if (adapter instanceof ListLifecycle) {
				((ListLifecycle) adapter).reload();
				((ListLifecycle) adapter).onResume();
			} else if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}
		// The sub list only refreshes; it is never given a selected date.
		if (subList != null && subList.getVisibility() == View.VISIBLE) {
			StickyListHeadersAdapter adapter = subList.getAdapter();
			if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}

		// Reapplies the theme, which onEventChanged skips when it is unchanged.
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}

	@Override
	public void onDetach(Context context) {
		// For the calendar and the selector, ActionCompletable takes precedence over Refreshable,
		// and only one of the two runs.
		if (calendarList != null) {
			StickyListHeadersAdapter adapter = calendarList.getAdapter();
			if (adapter instanceof ActionCompletable) {
				((ActionCompletable) adapter).onActionComplete();
			} else if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}
		if (pageSelector != null) {
			StickyListHeadersAdapter adapter = pageSelector.getAdapter();
			if (adapter instanceof ActionCompletable) {
				((ActionCompletable) adapter).onActionComplete();
			} else if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}
		if (timeviewList != null && timeviewList.getVisibility() == View.VISIBLE) {
			StickyListHeadersAdapter adapter = timeviewList.getAdapter();
			// Only visible lists act, in this order of precedence: ListLifecycle.onPause, then
			// onActionComplete, then refresh. A ListLifecycle adapter paused here is reloaded and
			// resumed in onAttach.
			if (adapter instanceof ListLifecycle) {
				((ListLifecycle) adapter).onPause();
			} else if (adapter instanceof ActionCompletable) {
				((ActionCompletable) adapter).onActionComplete();
			} else if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}
		if (secondaryList != null && secondaryList.getVisibility() == View.VISIBLE) {
			StickyListHeadersAdapter adapter = secondaryList.getAdapter();
			if (adapter instanceof ListLifecycle) {
				((ListLifecycle) adapter).onPause();
			} else if (adapter instanceof ActionCompletable) {
				((ActionCompletable) adapter).onActionComplete();
			} else if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}
		if (subList != null && subList.getVisibility() == View.VISIBLE) {
			StickyListHeadersAdapter adapter = subList.getAdapter();
			if (adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh();
			}
		}

		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}

	@Override
	public void onLoadFinished() {
		// The idle handler runs whenever the calling thread's message queue goes idle and stays
		// registered while it returns true. It retries moveToTop until that reports success, then
		// resumes the paused adapter and unregisters. The weak reference lets the adapter be
		// collected; once it is gone, the handler removes itself.
		if (timeviewList != null) {
			StickyListHeadersAdapter adapter = timeviewList.getAdapter();
			if (adapter instanceof SectionListAdapter) {
				final WeakReference<SectionListAdapter> weakRef = new WeakReference<SectionListAdapter>((SectionListAdapter) adapter);
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						// 先頭へ移動できたら一時停止を解除
						SectionListAdapter adapter = weakRef.get();
						if (adapter != null) {
							boolean fired = adapter.moveToTop(false);
							if (fired) {
								adapter.resumeAll("TimeviewRefill");
							}
							return !fired;
						}
						return false;
					}
				});
			}
		}
		if (pageSelector != null) {
			StickyListHeadersAdapter adapter = pageSelector.getAdapter();
			if (adapter instanceof Selectable) {
				// The selector handler runs only once because it returns false. It calls
				// isSelectionEnabled and discards the result.
				final WeakReference<Selectable> weakRef = new WeakReference<Selectable>((Selectable) adapter);
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						// セレクタ事前検索
						Selectable adapter = weakRef.get();
						if (adapter != null) {
							adapter.isSelectionEnabled();
						}
						return false;
					}
				});
			}
		}
	}

	@Override
	public void invalidateCells() {
		// Releases the cursor of each adapter that implements CursorReleasable; adapters of any
		// other type are left untouched.
		if (calendarList != null) {
			StickyListHeadersAdapter adapter = calendarList.getAdapter();
			if (adapter instanceof CursorReleasable) {
				((CursorReleasable) adapter).releaseCursor();
			}
		}
		if (pageSelector != null) {
			StickyListHeadersAdapter adapter = pageSelector.getAdapter();
			if (adapter instanceof CursorReleasable) {
				((CursorReleasable) adapter).releaseCursor();
			}
		}
		if (timeviewList != null) {
			StickyListHeadersAdapter adapter = timeviewList.getAdapter();
			if (adapter instanceof CursorReleasable) {
				((CursorReleasable) adapter).releaseCursor();
			}
		}
		if (secondaryList != null) {
			StickyListHeadersAdapter adapter = secondaryList.getAdapter();
			if (adapter instanceof CursorReleasable) {
				((CursorReleasable) adapter).releaseCursor();
			}
		}
	}

	@Override
	public void onEventChanged(ThemeSource themeHolder) {
		View view = getView();
		if (view != null) {
			// The tag holds the preview bytes of the last theme applied to this view.
			// MessageDigest.isEqual compares them byte by byte, and a match returns early. The new
			// bytes are stored before the theme is applied. When getView returns null, nothing is
			// cached and the colors below are applied on every call.
			Object hash = view.getTag(R.id.vtag_design_hash);
			byte[] architecture = themeHolder.getPreviewBytes();
			if (hash instanceof byte[] && MessageDigest.isEqual((byte[]) hash, architecture)) {
				// スキップ
				return;
			} else {
				view.setTag(R.id.vtag_design_hash, architecture);
			}
		}

		// テーマ適用
		if (view != null) {
			// bindDefault styles the view tree, and it runs only when a view exists.
			ToolbarBinder.bindDefault(view);
		}

		// The palette's header text color is used both for the title and for the icon-only toolbar
		// buttons.
		ThemeColors palette = themeHolder.getPaletteHolder();
		if (headerTitle != null) {
			headerTitle.setTextColor(palette.getHeaderTextColor());
		}
		if (toolbarButtons != null) {
			for (JToolbarButton toolbarButton : toolbarButtons) {
				// Only the icon-only buttons set up in newView are recolored here; the other
				// buttons are left to bindDefault.
				if (toolbarButton != null && !toolbarButton.getToolbarInfo().visible && toolbarButton.getToolbarInfo().selected) {
					toolbarButton.setIconColor(palette.getHeaderTextColor());

					toolbarButton.onEventChanged(themeHolder);
				}
			}
		}
	}

	@Override
	public boolean hasSelection() {
		return false;
	}

	public void showCalendar(Object... args) {
		handle(args);
	}

	@Override
	public void handle(Object... args) {
		// Advances the show mode by value: a null mode counts as -1, so the next value is 0.
		// Values past getMaxValue wrap to getMinValue; with a maximum of 3, value 3 gives 4, which
		// wraps to the minimum. A next mode that is not in getShowModes is replaced by
		// compares[0], so that array must hold at least one mode.
		ShowMode current = getShowMode();
		int ord = (current == null ? 0 : current.value() + 1);
		ShowMode next = ShowMode.valueOfSelf(ord > ShowMode.getMaxValue() ? ShowMode.getMinValue() : ord);
		ShowMode[] compares = getShowModes();
		if (!ValueUtils.containsAny(next, compares)) {
			next = null;
		}
		setShowMode(next == null ? compares[0] : next);
	}

	@Override
	public void receive(Object... args) {

		// イベント表示モードの切り替え
		boolean isShowEventDetail = !isShowEventDetail();
		if (calendarList != null) {
			StickyListHeadersAdapter adapter = calendarList.getAdapter();
			if (adapter instanceof CalendarAdapter) {
				((CalendarAdapter) adapter).notifyDataSetChanged();
			}
		}
		setShowEventDetail(isShowEventDetail);
		if (fillEventButton != null) {
			ToolbarItem toolbarInfo = fillEventButton.getToolbarInfo();
			toolbarInfo.labelRes = isShowEventDetail ? R.drawable.ic_toolbar_todo : R.drawable.ic_toolbar_box;
			fillEventButton.setToolbarInfo(toolbarInfo);
		}
	}

	@Override
	protected void updateViews() {
		// セレクタの表示変更
		PageSelectMode[] compares = getPageSelectModes();
		PageSelectMode pageSelectMode = getPageSelectMode();
		// Moves to the page-select mode whose ordinal is one past the current one; with no current
		// mode, it looks for ordinal 0. The matching mode is then read from compares by its
		// position in the array. For example, from ordinal 1 the
		// code looks for ordinal 2, and if it is absent it falls back to compares[0].
		int selected = pageSelectMode == null ? 0 : pageSelectMode.ordinal() + 1;
		boolean contains = false;
		for (int i = 0; i < compares.length; i++) {
			if (compares[i].ordinal() == selected) {
				// From here on, selected changes from an ordinal into an index into compares.
				selected = i;
				contains = true;
				break;
			}
		}
		if (!contains) {
			selected = 0;
		}
		setPageSelectMode(compares[selected]);
	}

	@Override
	protected void applySettings(ShowMode showMode, PageSelectMode pageMode, ToolbarPosition position) {
		// ボタン配置変更
		if (fillEventButton != null) {
			// The fill-event button shows only in CALENDAR show mode; pageMode is not read in this
			// method.
			fillEventButton.setVisibility(ShowMode.CALENDAR.equals(showMode) ? View.VISIBLE : View.GONE);
		}

		// The second add button shows only when isShowAnew is true and the toolbar is not at
		// BOTTOM.
		if (addNewButton2 != null) {
			// 予定追加
			if (!isShowAnew()) {
				addNewButton2.setVisibility(View.GONE);
			} else {
				addNewButton2.setVisibility(ToolbarPosition.BOTTOM.equals(position) ? View.GONE : View.VISIBLE);
			}
		}
		if (todayButton != null) {
			// 今日ボタン
			if (!isShowToday()) {
				todayButton.setVisibility(View.GONE);
			} else {
				todayButton.setVisibility(View.VISIBLE);
			}
		}
		if (tomorrowButton != null) {
			// 明日ボタン
			if (!isShowTomorrow()) {
				tomorrowButton.setVisibility(View.GONE);
			} else {
				tomorrowButton.setVisibility(View.VISIBLE);
			}
		}
		if (todoButton != null) {
			// TODOボタン
			if (!isShowTodo()) {
				todoButton.setVisibility(View.GONE);
			} else {
				todoButton.setVisibility(View.VISIBLE);
			}
		}
		if(hamburgerButton2 != null) {
			// The second hamburger button shows only when the toolbar position is HIDE.
			hamburgerButton2.setVisibility(ToolbarPosition.HIDE.equals(position) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onLoaded(Map<ListAdapter, Boolean> state) {
		// nop.
	}

	@Override
	protected String getLogTag() {
		// Returns the same string that newView and onLoadFinished use as the pause tag.
		return "TimeviewRefill";
	}
}
