/*
 * Provides the base panel for a time-axis view, which splits the header view's height among a
 * calendar, a main list and an optional sub-list, and animates between those splits. bindView
 * takes the display mode and page-selection mode from a restore bundle or from saved refill
 * settings. Each change through setShowMode or setPageSelectMode is persisted with saveSetting and
 * then laid out again. Display flags are loaded lazily from GeneralSettings and cleared by
 * refreshLayout, so the next read reloads them. Page changes pass through changePage, which
 * records the date in the superclass and asks the subclass to draw it.
 */
package com.quatefen.open.view.refill;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quatefen.open.EventManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.define.ToolbarPosition;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.section.CalendarSelectorAdapter;
import com.quatefen.open.view.section.DateListAdapter.DateUnit;
import com.quatefen.open.view.adapter.section.FilterSelectorAdapter;
import com.quatefen.open.view.section.SelectorAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.RefillPanel;
import com.quatefen.sdk_ui.widget.JCalendar;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * 時間軸表示リフィルのパネル(基底)
 */
public abstract class TimeviewPanel extends RefillPanel implements JCalendar.CalendarSelectedListener {
	/**
	 * Handler on the main looper; layout-parameter changes and the deferred applyCurrentShowMode
	 * are posted here so they run on the UI thread after the current call returns.
	 */
	protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Executor supplied by the constructor; this class only hands it out through getExecutor.
	 */
	private final ExecutorService executor;

	/** アクティビティホスト */
	private Fragment hostFragment;

	/** 表示モードとサブモード */
	private ShowMode showMode;
	/**
	 * Set by setShowMode only when BOTH_LIST_EMPHASIS is entered, or restored from the bundle in
	 * bindView; null until then.
	 */
	private ShowMode lastShowMode;

	/** 選択モード */
	private PageSelectMode pageSelectMode;

	/** ツールバーの表示位置 */
	private ToolbarPosition toolbarPosition;

	/** 表示設定: カレンダーの要素最小数 */
	private Integer minimumWeek;

	/** 表示設定: イベント詳細表示 */
	private Boolean showEventDetail;

	/** 表示設定: anew表示 */
	private Boolean showAnew;

	/** 表示設定: TODO表示 */
	private Boolean showTodo;

	/**
	 * Lazily loaded flags; null means not yet read, and refreshLayout puts them back to null.
	 */
	private Boolean showToday;
	private Boolean showTomorrow;

	/**
	 * Source of the refill manager given to the superclass.
	 */
	private final EventManager environment;

	/**
	 * Set at the start of applyLayout and cleared by the first animation-finish run; only read
	 * through isAnimating.
	 */
	private boolean animating = false;

	/**
	 * In-memory copy of the persisted refill setting; setShowMode and setPageSelectMode edit its
	 * fields, and restoreSettings reads the mode pair back from it.
	 */
	private final TimeviewRefillSetting setting = new TimeviewRefillSetting();

	/**
	 * Every lazily loaded field starts null, so the first getter call reads GeneralSettings.
	 */
	public TimeviewPanel(ExecutorService executor, EventManager environment) {
		super(environment.getRefillManager());
		this.hostFragment = null;
		this.executor = executor;
		this.showMode = null;
		this.lastShowMode = null;
		this.pageSelectMode = null;
		this.toolbarPosition = null;
		this.minimumWeek = null;
		this.showEventDetail = null;
		this.showAnew = null;
		this.showTodo = null;
		this.showToday = null;
		this.showTomorrow = null;
		this.environment = environment;
	}

	protected void beginAnimating() {
		this.animating = true;
	}

	protected void endAnimating() {
		this.animating = false;
	}

	/**
	 * True from the start of applyLayout until a finish run of its animations ends it; the first
	 * animation to finish clears it even if others are still running.
	 */
	protected boolean isAnimating() {
		return animating;
	}

	@Override
	public ViewMode getEventStore() {
		return ViewMode.TIMEVIEW;
	}

	/**
	 * Passes the mode pair held in the in-memory setting to the subclass; runs at the end of each
	 * layout animation. A value/status pair that matches no mode reaches applySettings as null.
	 */
	protected void restoreSettings() {
		this.applySettings(ShowMode.valueOfSelf(setting.showModeValue, setting.showModeStatus), PageSelectMode.valueOfSelf(setting.pageSelectMode), this.getToolbarPosition());
	}

	/**
	 * Returns whether the superclass accepted a different date; applyPage runs when the date
	 * changed or reload is forced, so changePage(d, true, false) on the already-selected date
	 * still redraws without passing the scroll flag.
	 */
	protected boolean changePage(CalendarDate2 date, boolean reload, boolean scroll) {
		if (AppBuildConfig.debugEnabled) {
			CalendarDate2 current = getSelectedDate();
			if (!ValueUtils.equalsNullable(current, date)) {
				Log.d(getLogTag(), "Change current page. [" + current + "] to [" + date + "]");
			}
		}
		final boolean changed = this.setPageInternal(date);
		if (changed || reload) {
			this.applyPage(date, scroll);
		}
		return changed;
	}
	
	/**
	 * Routes the superclass's selection hook through changePage, with no forced reload or scroll.
	 */
	@Override
	public boolean isSelectedDate(CalendarDate2 date) {
		return changePage(date, false, false);
	}
	

	/**
	 * Calls the superclass implementation directly; going through this class's override would loop
	 * back into changePage.
	 */
	protected boolean setPageInternal(CalendarDate2 date) {
		return super.isSelectedDate(date);
	}
	
	/**
	 * Queues the page change to run when the calling thread's message queue goes idle, after
	 * pending layout work. queueIdle returns false, so the handler runs once and is removed. The
	 * weak reference lets the panel be collected first, in which case nothing happens.
	 */
	protected void changePageWhenIdle(final CalendarDate2 date, final boolean reload, final boolean scroll) {
		// メインスレッドのアイドル時にページを変更
		final WeakReference<TimeviewPanel> ref = new WeakReference<>(this);
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				TimeviewPanel self = ref.get();
				if (self != null) {
					self.changePage(date, reload, scroll);
				}
				return false;
			}
		});
	}
	
	/**
	 * Deferred page change with neither reload nor scroll.
	 */
	protected void changePageLater(final CalendarDate2 date) {
		changePageWhenIdle(date, false, false);
	}

	/**
	 * 表示モードを取得
	 */
	protected ShowMode[] getShowModes() {
		// Subclasses may narrow this list; bindView, refreshLayout and applyCurrentShowMode fall
		// back to its first entry.
		return ShowMode.values();
	}

	/**
	 * ページ移動モードを取得
	 */
	protected PageSelectMode[] getPageSelectModes() {
		return PageSelectMode.values();
	}

	/**
	 * アクティビティホストを設定
	 */
	public void setHost(Fragment host) {
		this.hostFragment = host;
	}

	/**
	 * アクティビティホストを取得
	 */
	public final Fragment getHostFragment() {
		return hostFragment;
	}

	/**
	 * エグゼキューターを取得
	 */
	protected ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * 表示モードを取得
	 */
	protected ShowMode getShowMode() {
		return showMode;
	}

	/**
	 * 直前の表示モードを取得
	 */
	protected ShowMode getLastShowMode() {
		return lastShowMode;
	}

	/**
	 * ページ移動モードを取得
	 */
	protected PageSelectMode getPageSelectMode() {
		return pageSelectMode;
	}

	/**
	 * ツールバーの表示位置を取得
	 */
	protected ToolbarPosition getToolbarPosition() {
		// Double-checked lazy load: the re-read inside the lock stops two threads that both saw
		// null from loading twice. refreshLayout resets the field so the setting is read again.
		ToolbarPosition tp = this.toolbarPosition;
		if (tp == null) {
			synchronized (this) {
				tp = this.toolbarPosition;
				if (tp == null) {
					tp = ToolbarPosition.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_toolbar_position"));
					this.toolbarPosition = tp;
				}
			}
		}
		return tp;
	}

	/**
	 * Builds a fresh setting filled from GeneralSettings; the in-memory copy is left unchanged
	 * until a caller exports into it.
	 */
	protected TimeviewRefillSetting loadSetting() {
		TimeviewRefillSetting setting = new TimeviewRefillSetting();
		GeneralSettings.getInstance().loadRefillSetting(setting);
		return setting;
	}

	/**
	 * Copies the given setting into the in-memory copy and then persists it; setShowMode passes
	 * the in-memory copy itself.
	 */
	protected void saveSetting(TimeviewRefillSetting setting) {
		setting.exportTo(this.setting);
		GeneralSettings.getInstance().saveRefillSetting(setting);
	}

	/**
	 * 表示設定: カレンダーの要素最小数を取得
	 */
	protected int getMinimumWeek() {
		// Defaults to 1 and caches it when the key is absent. A value of 2 or more gives the
		// list-emphasis calendar two or three rows in applyLayout and changes how onCellClick
		// handles a tap.
		Integer mw = this.minimumWeek;
		if (mw == null) {
			synchronized (this) {
				mw = this.minimumWeek;
				if (mw == null) {
					if (GeneralSettings.getInstance().contains("display_setting_calendar_minimum_week")) {
						mw = GeneralSettings.getInstance().getIntegerSetting("display_setting_calendar_minimum_week");
						this.minimumWeek = mw;
					} else {
						this.minimumWeek = mw = 1;
					}
				}
			}
		}

		return mw;
	}

	/**
	 * 表示設定: イベント詳細表示
	 */
	protected boolean isShowEventDetail() {
		// Defaults to false when the setting is absent; cached until refreshLayout.
		Boolean yn = this.showEventDetail;
		if (yn == null) {
			synchronized (this) {
				yn = this.showEventDetail;
				if (yn == null) {
					yn = GeneralSettings.getInstance().getBoolean("show_event_detail_on_calendar", false);
					this.showEventDetail = yn;
				}
			}
		}
		return yn;
	}

	/**
	 * Updates the cache and persists at once, so later reads skip GeneralSettings until
	 * refreshLayout clears the cache.
	 */
	protected void setShowEventDetail(boolean yn) {
		this.showEventDetail = yn;
		GeneralSettings.getInstance().putBoolean("show_event_detail_on_calendar", yn);
	}

	/**
	 * 表示設定: anew表示を取得
	 */
	protected boolean isShowAnew() {
		// Same lazy pattern, defaulting to false.
		Boolean yn = this.showAnew;
		if (yn == null) {
			synchronized (this) {
				yn = this.showAnew;
				if (yn == null) {
					yn = GeneralSettings.getInstance().getBoolean("display_setting_show_anew", false);
					this.showAnew = yn;
				}
			}
		}
		return yn;
	}

	/**
	 * 表示設定: TODO表示を取得
	 */
	protected boolean isShowTodo() {
		// Same lazy pattern, defaulting to false.
		Boolean yn = this.showTodo;
		if (yn == null) {
			synchronized (this) {
				yn = this.showTodo;
				if (yn == null) {
					yn = GeneralSettings.getInstance().getBoolean("display_setting_show_todo", false);
					this.showTodo = yn;
				}
			}
		}
		return yn;
	}

	/**
	 * Same lazy pattern, but defaulting to true, unlike the other flags.
	 */
	protected boolean isShowToday() {
		Boolean yn = this.showToday;
		if (yn == null) {
			synchronized (this) {
				yn = this.showToday;
				if (yn == null) {
					yn = GeneralSettings.getInstance().getBoolean("display_setting_show_today", true);
					this.showToday = yn;
				}
			}
		}
		return yn;
	}

	/**
	 * Same lazy pattern, defaulting to false.
	 */
	protected boolean isShowTomorrow() {
		Boolean yn = this.showTomorrow;
		if (yn == null) {
			synchronized (this) {
				yn = this.showTomorrow;
				if (yn == null) {
					yn = GeneralSettings.getInstance().getBoolean("display_setting_show_tomorrow", false);
					this.showTomorrow = yn;
				}
			}
		}
		return yn;
	}

	/**
	 * With a bundle, each mode is stored as an ordinal into getShowModes and getPageSelectModes. A
	 * missing or out-of-range position falls back to entry 0 for the two modes and to null for the
	 * last mode. For example, show-mode position 9 with the default seven modes gives TIMELIST.
	 * setShowMode and setPageSelectMode persist the result and lay it out whenever it differs from
	 * the current mode.
	 */
	@Override
	public void bindView(Context context, View view, Bundle args) {
		if (args != null) {
			ShowMode[] showModes = this.getShowModes();
			PageSelectMode[] pageSelectModes = this.getPageSelectModes();
			Integer showModePos = !args.containsKey(EXTRA_SHOW_MODE) ? null : args.getInt(EXTRA_SHOW_MODE);
			this.setShowMode(showModePos == null || showModePos < 0 || showModePos >= showModes.length ? showModes[0] : showModes[showModePos]);
			Integer pageSelectMode = !args.containsKey(EXTRA_PAGE_SELECT_MODE) ? null : args.getInt(EXTRA_PAGE_SELECT_MODE);
			this.setPageSelectMode(pageSelectMode == null || pageSelectMode < 0 || pageSelectMode >= pageSelectModes.length ? pageSelectModes[0] : pageSelectModes[pageSelectMode]);
			Integer lastShowModePos = !args.containsKey(EXTRA_LAST_SHOW_MODE) ? null : args.getInt(EXTRA_LAST_SHOW_MODE);
			this.lastShowMode = lastShowModePos == null || lastShowModePos < 0 || lastShowModePos >= showModes.length ? null : showModes[lastShowModePos];
		} else {
			// Without a bundle, saved settings are loaded into the in-memory copy and mapped by
			// value and status rather than by ordinal.
			loadSetting().exportTo(this.setting);
			ShowMode[] showModes = this.getShowModes();
			PageSelectMode[] pageSelectModes = this.getPageSelectModes();
			ShowMode showMode = ShowMode.valueOfSelf(setting.showModeValue, setting.showModeStatus);
			PageSelectMode pageSelectMode = PageSelectMode.valueOfSelf(setting.pageSelectMode);
			this.setShowMode(showMode == null ? showModes[0] : showMode);
			this.setPageSelectMode(pageSelectMode == null ? pageSelectModes[0] : pageSelectMode);
			this.lastShowMode = null;
		}
	}

	/**
	 * Bundle keys whose values are enum ordinals, so reordering either enum changes how earlier
	 * bundles are read.
	 */
	private static final String EXTRA_SHOW_MODE = "extras_show_mode";
	private static final String EXTRA_LAST_SHOW_MODE = "extras_last_show_mode";
	private static final String EXTRA_PAGE_SELECT_MODE = "extras_page_select_mode";

	/**
	 * Writes the current modes into the given bundle as ordinals after the superclass has run;
	 * bindView reads them back by the same keys. Null modes are left out, and bindView then falls
	 * back.
	 */
	@Override
	public void restoreState(Bundle bundle) {
		super.restoreState(bundle);
		if (this.showMode != null) {
			bundle.putInt(EXTRA_SHOW_MODE, this.showMode.ordinal());
		}
		if (this.lastShowMode != null) {
			bundle.putInt(EXTRA_LAST_SHOW_MODE, this.lastShowMode.ordinal());
		}
		if (this.pageSelectMode != null) {
			bundle.putInt(EXTRA_PAGE_SELECT_MODE, this.pageSelectMode.ordinal());
		}
	}

	/**
	 * Clears each cached display value so the getters reload them, then reloads the refill
	 * setting. setShowMode and setPageSelectMode receive the entry-0 fallbacks, while
	 * applySettings receives the raw lookups, which may be null.
	 */
	@Override
	public void refreshLayout() {
		super.refreshLayout();
		this.toolbarPosition = null;
		this.minimumWeek = null;
		this.showEventDetail = null;
		this.showAnew = null;
		this.showTodo = null;
		this.showToday = null;
		this.showTomorrow = null;

		TimeviewRefillSetting setting = this.loadSetting();
		setting.exportTo(this.setting);
		ShowMode showMode = ShowMode.valueOfSelf(setting.showModeValue, setting.showModeStatus);
		PageSelectMode pageSelectMode = PageSelectMode.valueOfSelf(setting.pageSelectMode);
		this.setShowMode(showMode == null ? this.getShowModes()[0] : showMode);
		this.setPageSelectMode(pageSelectMode == null ? this.getPageSelectModes()[0] : pageSelectMode);
		this.applySettings(showMode, pageSelectMode, this.getToolbarPosition());
	}

	/**
	 * When the superclass reports the day as visible, posts a change that sizes the panel view to
	 * full width and the given height, or wrap-content for a height of 0 or less. The weak
	 * reference drops the change if the view is gone by then.
	 */
	@Override
	public boolean isDayVisible(final int height) {
		boolean result = super.isDayVisible(height);
		if (result) {
			View view = this.getPanelView();
			if (view != null) {
				final WeakReference<View> viewRef = new WeakReference<>(view);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						View v = viewRef.get();
						if (v != null) {
							v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height <= 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : height));
						}
					}
				});
			}
		}
		
		return result;
	}

	/**
	 * Only logs; month is zero-based and is shown plus one.
	 */
	@Override
	public void onCalendarClick(int year, int month) {
		if (AppBuildConfig.debugEnabled) {
			Log.d(getLogTag(), "onCalendarSelected : " + year + " / " + (month+1));
		}
	}

	/**
	 * In BOTH_LIST_EMPHASIS a header tap switches to BOTH_EQUIVALENT and consumes the tap; in
	 * every other mode the tap is left unhandled.
	 */
	@Override
	public boolean onHeaderClick(int year, int month) {
		if (AppBuildConfig.debugEnabled) {
			Log.d(getLogTag(), "onCalendarHeaderClick : " + year + " / " + (month+1));
		}
		ShowMode mode = this.getShowMode();
		if (ShowMode.BOTH_LIST_EMPHASIS.equals(mode)) {
			this.setShowMode(ShowMode.BOTH_EQUIVALENT);
			return true;
		}
		return false;
	}

	/**
	 * Sends a click_calendar analytics event and always consumes the tap. In list emphasis with at
	 * least two calendar rows, the page changes now with reload and scroll. Otherwise the mode
	 * switches to list emphasis first, which starts the layout animation, and the page change
	 * waits for idle with reload but no scroll.
	 */
	@Override
	public boolean onCellClick(int year, int month, int day) {
		if (AppBuildConfig.debugEnabled) {
			Log.d(getLogTag(), "onCalendarCellClick : " + year + " / " + (month+1) + " / " + day);
		}
		FlurryManager.getInstance().sendLogEvent("click_calendar");
		ShowMode mode = this.getShowMode();
		Integer minimumWeek = this.getMinimumWeek();
		if (ShowMode.BOTH_LIST_EMPHASIS.equals(mode) && minimumWeek >= 2) {
			this.changePage(new CalendarDate(year, month, day), true, true);
		} else {
			this.setShowMode(ShowMode.BOTH_LIST_EMPHASIS);
			this.changePageWhenIdle(new CalendarDate(year, month, day), true, false);
		}
		return true;
	}

	/**
	 * 表示モードを変更
	 */
	protected void setShowMode(ShowMode showMode) {
		// Does nothing when the mode is unchanged; callers pass a non-null mode, since its value
		// and status are read. Each change persists the setting and starts applyLayout.
		if (!ValueUtils.equalsNullable(this.showMode, showMode)) {
			this.showMode = showMode;
			this.setting.showModeValue = showMode.value();
			this.setting.showModeStatus = showMode.status();
			if (showMode.equals(ShowMode.BOTH_LIST_EMPHASIS)) {
				this.lastShowMode = showMode;
			}
			this.saveSetting(setting);
			applyLayout(showMode);
		}
	}

	/**
	 * 選択モードを変更
	 */
	protected void setPageSelectMode(PageSelectMode pageSelectMode) {
		// Does nothing when unchanged. setHost must already have been called, because the host's
		// activity supplies the resources used for sizing.
		if (!ValueUtils.equalsNullable(this.pageSelectMode, pageSelectMode)) {
			this.pageSelectMode = pageSelectMode;
			this.setting.pageSelectMode = pageSelectMode.value();
			this.saveSetting(setting);

			Fragment host = this.getHostFragment();
			Context context = host.getActivity();
			View containerView = this.getContainerView();
			JStickyHeaderListView stickyHeaderLayout = this.getStickyHeaderListView();
			if (containerView != null) {
				// The selector container is hidden for NONE, twice the date width for CALENDAR and
				// FILTER, and one date width for MONTH and DAY.
				containerView.setVisibility(PageSelectMode.NONE.equals(pageSelectMode) ? View.GONE : View.VISIBLE);
				if (!PageSelectMode.NONE.equals(pageSelectMode)) {
					if (PageSelectMode.CALENDAR.equals(pageSelectMode) || PageSelectMode.FILTER.equals(pageSelectMode)) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerView.getLayoutParams();
						// For example, a date-width dimension of 48.5 px gives round(97.0) = 97
						// px.
						lp.width = Math.round(context.getResources().getDimension(R.dimen.timeview_date_width) * 2.0f);
						containerView.setLayoutParams(lp);
					} else {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerView.getLayoutParams();
						lp.width = Math.round(context.getResources().getDimension(R.dimen.timeview_date_width));
						containerView.setLayoutParams(lp);
					}
				}
			}
			if (stickyHeaderLayout != null) {
				// アダプタの差し替えを行う
				CalendarDate2 currentDate = this.getSelectedDate();
				// An adapter is replaced only when it is the wrong type; the outgoing one releases
				// its cursor if it is CursorReleasable. A matching adapter is kept and refreshed.
				se.emilsjolander.stickylistheaders.StickyListHeadersAdapter adapter = stickyHeaderLayout.getAdapter();
				if (PageSelectMode.CALENDAR.equals(pageSelectMode)) {
					if (!(adapter instanceof CalendarSelectorAdapter)) {
						if (adapter != null && adapter instanceof CursorReleasable) {
							((CursorReleasable) adapter).releaseCursor();
						}
						adapter = new CalendarSelectorAdapter(this.getHostFragment().getActivity());
						((CalendarSelectorAdapter) adapter).setFragment(this.getHostFragment());
						stickyHeaderLayout.setAdapter(adapter);
					}
					((CalendarSelectorAdapter) adapter).refresh();
				} else if (PageSelectMode.FILTER.equals(pageSelectMode)) {
					if (!(adapter instanceof FilterSelectorAdapter)) {
						if (adapter != null && adapter instanceof CursorReleasable) {
							((CursorReleasable) adapter).releaseCursor();
						}
						adapter = new FilterSelectorAdapter(this.getHostFragment().getActivity());
						((FilterSelectorAdapter) adapter).setFragment(this.getHostFragment());
						stickyHeaderLayout.setAdapter(adapter);
					}
					((FilterSelectorAdapter) adapter).refresh();
				} else {
					if (!(adapter instanceof SelectorAdapter)) {
						if (adapter != null && adapter instanceof CursorReleasable) {
							((CursorReleasable) adapter).releaseCursor();
						}
						adapter = new SelectorAdapter(this.getHostFragment().getActivity());
						((SelectorAdapter) adapter).setHeaderView(stickyHeaderLayout);
						((SelectorAdapter) adapter).setUnit(PageSelectMode.DAY.equals(pageSelectMode) ? DateUnit.DAY : DateUnit.MONTH, false);
						stickyHeaderLayout.setAdapter(adapter);
					}
					// MONTH and DAY reset the unit and select the current date's day number, or
					// none when no date is selected; NONE reaches default and the adapter is not
					// updated.
					switch (pageSelectMode) {
						case DAY:
							((SelectorAdapter) adapter).setUnit(DateUnit.DAY, false);
							((SelectorAdapter) adapter).setSelectedDate(currentDate != null ? Integer.valueOf(currentDate.toDayNumber()) : null);
							((SelectorAdapter) adapter).onActionComplete();
							break;
						case MONTH:
							((SelectorAdapter) adapter).setUnit(DateUnit.MONTH, false);
							((SelectorAdapter) adapter).setSelectedDate(currentDate != null ? Integer.valueOf(currentDate.toDayNumber()) : null);
							((SelectorAdapter) adapter).onActionComplete();
							break;
						default:
							break;
					}
				}
			}

			// メインスレッドでレイアウトを再適用
			final WeakReference<TimeviewPanel> ref = new WeakReference<>(this);
			// Layout is re-applied on a later main-loop pass, since the new container width
			// changes the space available to the calendar.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					TimeviewPanel self = ref.get();
					if (self != null) {
						self.applyCurrentShowMode();
					}
				}
			});
		}
	}

	/**
	 * 表示モードを適用
	 */
	protected boolean applyLayout(ShowMode showMode) {
		// Returns false without animating when the header, list or calendar view is missing or the
		// list or calendar lacks layout parameters. The total height is the header's height, or
		// the screen's long side if it is not yet measured. Target heights are computed per mode,
		// and the calendar, sub-list and list animations are started. Each animation ends by
		// running finishRunnable, which commits the final sizes.
		final View headerView = this.getHeaderView();
		final View listView = this.getListView();
		final View calendarView = this.getCalendarView();
		final View subListView = this.getSubListView();
		if (headerView != null && listView != null && calendarView != null) {
			if (listView.getLayoutParams() == null || calendarView.getLayoutParams() == null) {
				return false;
			}
			final Context context = calendarView.getContext();
			final int caption;
			final int dayLabel;
			final int calendar;
			int list;
			int subList;
			int calendarArea;
			int total = headerView.getHeight() > 0 ? headerView.getHeight() : ThemeManager.getInstance().getScreenLongSide();
			final int width = calendarView.getWidth() > 0 ? calendarView.getWidth() : ThemeManager.getInstance().getScreenShortSide();

			if (subListView == null) {
				// Assigns the parameter, not the field: without a sub-list view every request is
				// laid out as TIMELIST, the mode with the minimum value, so the list takes the
				// full height.
				showMode = ShowMode.valueOfSelf(ShowMode.getMinValue());
			}
			final Integer minimumWeek = this.getMinimumWeek();
			PageSelectMode pageSelectMode = this.getPageSelectMode();

			CalendarLayout calendarLayout = new DisplayCalendarView();
			// For example, width 1080, screen short side 1080 and date width 100 give a last
			// argument of 1080 − round(1080 − 100) = 100 for MONTH or DAY, and 200 for CALENDAR or
			// FILTER.
			calendarLayout.initialize(context, width, width, 0, ViewGroup.LayoutParams.MATCH_PARENT, width - Math.round(ThemeManager.getInstance().getScreenShortSide() - context.getResources().getDimension(R.dimen.timeview_date_width) * (PageSelectMode.CALENDAR.equals(pageSelectMode) || PageSelectMode.FILTER.equals(pageSelectMode) ? 2.0f : 1.0f)));
			caption  = Math.round(calendarLayout.getPaddingLeft() + calendarLayout.getPaddingTop());
			dayLabel = Math.round(calendarLayout.getCellHeight());
			calendar = Math.round(calendarLayout.getCellHeight() * calendarLayout.textScale);

			// リサイズ量を決定
			switch (showMode) {
				case CALENDAR:
					calendarArea = total;
					subList = 0;
					list = 0;
					break;

				case BOTH_EQUIVALENT:
					calendarArea = caption + calendar;
					list = total - calendarArea;
					subList = 0;
					break;

				case BOTH_LIST_EMPHASIS:
					if (minimumWeek != null && minimumWeek > 1) {
						if (minimumWeek == 2) {
							calendarArea = caption + (dayLabel * 2);
						} else {
							calendarArea = caption + (dayLabel * 3);
						}
					} else {
						calendarArea = caption + dayLabel;
					}
					// Clamped at 0 when the calendar rows are taller than the total.
					list = Math.max(total - calendarArea, 0);
					subList = 0;
					break;

				case SUBLIST:
					subList = total;
					calendarArea = 0;
					list = 0;
					break;

				case SUBLIST_MEDIUM:
					subList = Math.round(total / 6.0f * 4.0f);
					list = total - subList;
					calendarArea = 0;
					break;

				case SUBLIST_MIN:
					subList = Math.round(total / 6.0f);
					list = total - subList;
					calendarArea = 0;
					break;

				default:
					list = total;
					subList = 0;
					calendarArea = 0;
					break;
			}

			// Weak references let the panel and views be collected while animations run; each
			// callback checks for null first.
			final WeakReference<TimeviewPanel> thisRef = new WeakReference<>(this);
			final WeakReference<View> listRef = new WeakReference<>(listView);
			final WeakReference<View> subListRef = new WeakReference<>(subListView);
			final WeakReference<View> calendarRef = new WeakReference<>(calendarView);

			final int totalHeight = total;
			final int listHeight = list;
			final int subListHeight = subList;
			final int calendarHeight = calendarArea;

			this.beginAnimating();
			// Commits the final state: calendar at the top, list below it and sub-list below the
			// list, with animations cleared, then restoreSettings and endAnimating. Every started
			// animation runs it at its end, so it may run two or three times with the same values.
			final Runnable finishRunnable = new Runnable() {
				@Override
				public void run() {
					View lv = listRef.get();
					View cv = calendarRef.get();
					View slv = subListRef.get();
					if (lv != null && cv != null) {
						ViewGroup.LayoutParams lp;

						// リストの表示領域を回復
						lp = lv.getLayoutParams();
						if (lp instanceof ViewGroup.MarginLayoutParams) {
							((ViewGroup.MarginLayoutParams) lp).topMargin = calendarHeight;
						}
						// The list height is kept only when the calendar and sub-list targets both
						// equal the total; in CALENDAR mode the list gets height 0.
						if (totalHeight != calendarHeight || totalHeight != subListHeight) {
							lp.height = listHeight;
						}
						lv.setLayoutParams(lp);
						lv.setAnimation(null);

						// サブリストを回復
						if (slv != null) {
							lp = slv.getLayoutParams();
							if (lp instanceof ViewGroup.MarginLayoutParams) {
								((ViewGroup.MarginLayoutParams) lp).topMargin = calendarHeight + listHeight;
							}
							lp.height = subListHeight;
							slv.setLayoutParams(lp);
							slv.setAnimation(null);
						}

						// カレンダーを回復
						lp = cv.getLayoutParams();
						if (lp instanceof ViewGroup.MarginLayoutParams) {
							((ViewGroup.MarginLayoutParams) lp).topMargin = 0;
						}
						lp.height = calendarHeight;
						cv.setLayoutParams(lp);
						cv.setAnimation(null);

						// 設定を反映してアニメーションを終了
						final TimeviewPanel self = thisRef.get();
						if (self != null) {
							self.restoreSettings();
							self.endAnimating();
						}
					}
				}
			};

			// The calendar animates only if its current or target height is non-zero. When
			// shrinking or unchanged, a ValueAnimator steps the height over 350 ms.
			if (calendarView.getLayoutParams().height != 0 || calendarHeight != 0) {
				if (calendarHeight <= calendarView.getLayoutParams().height) {
					ValueAnimator animator = ValueAnimator.ofInt(calendarView.getLayoutParams().height, calendarHeight);
					animator.setDuration(350);
					animator.setInterpolator(new AccelerateDecelerateInterpolator());
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							View lv = listRef.get();
							View cv = calendarRef.get();
							if (lv != null && cv != null) {
								ViewGroup.LayoutParams lp;

								// カレンダーの表示領域を縮小
								lp = cv.getLayoutParams();
								lp.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
								cv.setLayoutParams(lp);
							}
						}
					});
					animator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {
						}

						@Override
						public void onAnimationEnd(Animator animator) {
							finishRunnable.run();
						}

						@Override
						public void onAnimationCancel(Animator animator) {
						}

						@Override
						public void onAnimationRepeat(Animator animator) {
						}
					});
					animator.start();
				} else {
					// When growing, the height is set at the start with a top margin of −target,
					// and the view slides down by the difference. For example, from 140 to 240 the
					// margin is −240 and the slide is 100; finishRunnable then sets the margin to
					// 0.
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0, calendarHeight - calendarView.getLayoutParams().height);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					anim.setDuration(350);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							View lv = listRef.get();
							View cv = calendarRef.get();
							if (lv != null && cv != null) {
								ViewGroup.LayoutParams lp;

								// カレンダーの表示領域を拡大
								lp = cv.getLayoutParams();
								if (lp instanceof ViewGroup.MarginLayoutParams) {
									((ViewGroup.MarginLayoutParams) lp).topMargin = -calendarHeight;
								}
								lp.height = calendarHeight;
								cv.setLayoutParams(lp);
							}
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							finishRunnable.run();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					calendarView.startAnimation(anim);
				}
			}

			// Skipped when the sub-list is absent or both heights are 0. When growing, its height
			// is set at the start and it slides from its current top margin to calendar plus list.
			if (subListView != null && (subListView.getLayoutParams().height != 0 || subListHeight != 0)) {
				if (subListHeight > subListView.getLayoutParams().height) {
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0, calendarHeight + listHeight - (subListView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) subListView.getLayoutParams()).topMargin : 0));
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					anim.setDuration(350);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							View lv = listRef.get();
							View slv = subListRef.get();
							if (lv != null && slv != null) {
								ViewGroup.LayoutParams lp;
								// サブリストの表示領域を復帰
								lp = slv.getLayoutParams();
								lp.height = subListHeight;
								slv.setLayoutParams(lp);
							}
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							finishRunnable.run();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					subListView.startAnimation(anim);
				} else {
					// When shrinking, the margin is recomputed at each step so the bottom stays at
					// the total; for example, total 1800 and value 300 give a margin of 1500.
					ValueAnimator animator = ValueAnimator.ofInt(subListView.getLayoutParams().height, subListHeight);
					animator.setDuration(350);
					animator.setInterpolator(new AccelerateDecelerateInterpolator());
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							View lv = listRef.get();
							View slv = subListRef.get();
							if (lv != null && slv != null) {
								ViewGroup.LayoutParams lp;

								// サブリストの表示領域を縮小
								lp = slv.getLayoutParams();
								if (lp instanceof ViewGroup.MarginLayoutParams) {
									((ViewGroup.MarginLayoutParams) lp).topMargin = totalHeight - ((Integer) valueAnimator.getAnimatedValue()).intValue();
								}
								lp.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
								slv.setLayoutParams(lp);
							}
						}
					});
					animator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animator) {
						}

						@Override
						public void onAnimationEnd(Animator animator) {
							finishRunnable.run();
						}

						@Override
						public void onAnimationCancel(Animator animator) {
						}

						@Override
						public void onAnimationRepeat(Animator animator) {
						}
					});
					animator.start();
				}
			}
			// リストを整形
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, calendarHeight - (listView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) listView.getLayoutParams()).topMargin : 0));
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setDuration(350);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					View lv = listRef.get();
					View cv = calendarRef.get();
					if (lv != null && cv != null) {
						ViewGroup.LayoutParams lp;
						// リストの表示領域を復帰
						if (lv.getLayoutParams().height != totalHeight) {
							lp = lv.getLayoutParams();
							lp.height = totalHeight;
							lv.setLayoutParams(lp);
						}
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					finishRunnable.run();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			listView.startAnimation(anim);

			// True means the animations were started, not that they have finished.
			return true;
		}
		return false;
	}

	/**
	 * Falls back to the first entry of getShowModes before any mode is set.
	 */
	protected boolean applyCurrentShowMode() {
		return applyLayout(showMode == null ? this.getShowModes()[0] : showMode);
	}

	public boolean refresh() {
		return this.applyCurrentShowMode();
	}

	/**
	 * Modes persisted as a value/status pair. BOTH_LIST_EMPHASIS shares value 2 with
	 * BOTH_EQUIVALENT and is told apart by status 1. getMaxValue returns 2, below the sub-list
	 * values 3 to 5.
	 */
	public static enum ShowMode {
		TIMELIST(0),
		CALENDAR(1),
		BOTH_EQUIVALENT(2),
		BOTH_LIST_EMPHASIS(2, 1),
		SUBLIST_MIN(3),
		SUBLIST_MEDIUM(4),
		SUBLIST(5),
		;

		public static int getMinValue() {
			return TIMELIST.value();
		}

		public static int getMaxValue() {
			return BOTH_EQUIVALENT.value();
		}

		private final Integer value;
		private final Integer status;

		ShowMode(Integer value, Integer status) {
			this.value = value;
			this.status = status;
		}

		ShowMode(Integer value) {
			this(value, null);
		}

		public static ShowMode valueOfSelf(Integer value) {
			return valueOfSelf(value, null);
		}

		/**
		 * Tries an exact value and status match first; if none matches and status is non-null,
		 * retries with a null status. For example, (2, 1) gives BOTH_LIST_EMPHASIS, (2, 7) gives
		 * BOTH_EQUIVALENT, and (9, null) or a null value gives null.
		 */
		public static ShowMode valueOfSelf(Integer value, Integer status) {
			for (ShowMode mode : values()) {
				if (mode.value.equals(value) && ValueUtils.equalsNullable(mode.status, status)) {
					return mode;
				}
			}
			return status != null ? valueOfSelf(value, null) : null;
		}

		public Integer value() {
			return value;
		}

		public Integer status() {
			return status;
		}
	}

	/**
	 * Codes are persisted in settings while ordinals go into bundles; NONE is declared last, so
	 * its ordinal is 4 although its code is 0.
	 */
	public static enum PageSelectMode {
		MONTH(1),
		DAY(2),
		CALENDAR(3),
		FILTER(4),
		NONE(0),
		;

		private final Integer code;
		PageSelectMode(Integer code) {
			this.code = code;
		}

		/**
		 * Linear search by code; a null or unknown code gives null.
		 */
		public static PageSelectMode valueOfSelf(Integer code) {
			for (PageSelectMode mode : values()) {
				if (mode.code.equals(code)) {
					return mode;
				}
			}
			return null;
		}

		/**
		 * Non-numeric text, including null, raises NumberFormatException and gives null.
		 */
		public static PageSelectMode valueOfSelf(String code) {
			try {
				return valueOfSelf(Integer.valueOf(code));
			} catch (NumberFormatException e) {
				return null;
			}
		}

		public Integer value() {
			return code;
		}
	}

	/**
	 * Called from restoreSettings and refreshLayout; either mode may be null.
	 */
	protected abstract void applySettings(ShowMode showMode, PageSelectMode pageSelectMode, ToolbarPosition toolbarPosition);

	/**
	 * The second argument receives changePage's scroll flag.
	 */
	protected abstract void applyPage(CalendarDate2 page, boolean applyToList);

	protected abstract String getLogTag();

	/**
	 * May return null, in which case isDayVisible posts nothing.
	 */
	protected abstract View getPanelView();

	protected abstract View getHeaderView();

	protected abstract View getListView();

	/**
	 * A null result makes applyLayout use the TIMELIST split.
	 */
	protected abstract View getSubListView();

	protected abstract View getCalendarView();

	/**
	 * The container and sticky list may return null; setPageSelectMode then skips that part.
	 */
	protected abstract View getContainerView();

	protected abstract JStickyHeaderListView getStickyHeaderListView();

	protected abstract void updateViews();

	/**
	 * Fixed answers for the superclass: the panel never reports loading, supplies no style, is
	 * editable and allows only single selection.
	 */
	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public LongLongPair createStyle(Context context) { return null;}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public boolean isMultiSelect() {
		return false;
	}
}
