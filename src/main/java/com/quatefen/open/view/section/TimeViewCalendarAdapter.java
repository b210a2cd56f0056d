/*
 * Feeds a scrolling list of month calendars in which each row is a YearMonth: ordinary MonthItem
 * rows, with a NextItem terminus at the head and a PreviousItem terminus at the tail. refresh
 * builds a thirteen-month window around the selected month, and loadAdjacentMonths grows it by up
 * to six months on either side, trimming it whenever it exceeds twenty items. After loads,
 * onLoadState rebuilds the sectionStarts/sections arrays that map positions to months for headers
 * and fast scrolling, and positionOffset converts between adapter and list positions. Body rows
 * are bound in two steps: a ParallelAsyncTask gathers the display settings, then onPostExecute
 * pushes them into the JCalendarBody only when they differ from what the row's ViewHolder last
 * applied. Calendar clicks are forwarded to the listener from setListener, and rendered month
 * layouts live in a six-entry LRU cache.
 */
package com.quatefen.open.view.section;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.LayoutSize;
import com.quatefen.open.define.VisibilityMode;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.util.ListViewHelper;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.EndlessListAdapter;
import com.quatefen.open.view.adapter.ExpandableItem;
import com.quatefen.open.view.adapter.HeaderViewAware;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.adapter.Selectable;
import com.quatefen.open.view.refill.DisplayCalendarView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.quatefen.sdk_ui.widget.JCalendar;
import com.quatefen.sdk_ui.widget.JCalendarBody;
import com.quatefen.sdk_ui.widget.JCalendarHeader;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class TimeViewCalendarAdapter extends EndlessListAdapter
		implements RowAdapter, SectionIndexAdapter, Selectable, Refreshable,
			ActionCompletable, HeaderViewAware, SelectedDateAware, JCalendar.DrawCacheListener, JCalendar.EmphasisListener, JCalendar.CalendarSelectedListener {
	/**
	 * Adapter positions, before positionOffset is applied, where each distinct month first
	 * appears; index-aligned with sections and rebuilt by setSections. Null until the first
	 * onLoadState, or after a size mismatch.
	 */
	private int[] sectionStarts = null;
	/**
	 * Month for each section index, parallel to sectionStarts; returned by getSections and used by
	 * getItemAt.
	 */
	private YearMonth[] sections = null;
	/**
	 * Shift between this adapter's positions and the list's positions, set by setPosition: section
	 * lookups subtract it and every scroll override adds it.
	 */
	private int positionOffset = 0;
	/**
	 * Julian day chosen through setSelectedDate; when null, getEmphasizedDay falls back to today.
	 */
	private Integer selectedDate = null;
	/**
	 * Month of selectedDate, kept in step by setSelectedDate; refresh compares it with the loaded
	 * range to decide whether to rebuild the window.
	 */
	private YearMonth selectedItem = null;
	/**
	 * Handed to every JCalendarBody on each bind; stays null until setExecutorService is called.
	 */
	private ExecutorService executorService = null;
	/**
	 * Receives the forwarded click callbacks; while it is null, onHeaderClick and onCellClick
	 * return false.
	 */
	private JCalendar.CalendarSelectedListener listener = null;

	@Override
	protected View newView(Context context, int position, Object value, ViewGroup parent) {
		// The cast holds for items this class adds, which are MonthItem or TermItem instances and
		// therefore YearMonth.
		return createBodyView(context, position, (YearMonth)value, parent);
	}

	@Override
	protected void bindView(View view, Context context, int position, Object value) {
		bindBodyView(view, context, position, (YearMonth)value);
	}

	@Override
	protected void loadPrevious(Object firstItem) {
		loadPreviousMonths((YearMonth)firstItem);
	}

	@Override
	protected void loadNext(Object lastItem) {
		loadNextMonths((YearMonth)lastItem);
	}

	public TimeViewCalendarAdapter(Context context) {
		super(context);
	}

	@Override
	protected ExpandableItem createPrevTerminus() {
		// NextItem is used as the head terminus and PreviousItem as the tail one, matching
		// refresh and loadAdjacentMonths.
		return new NextItem();
	}

	@Override
	protected ExpandableItem createNextTerminus() {
		return new PreviousItem();
	}

	@Override
	public RowType getRowType(int position) {
		return RowType.CUSTOM;
	}

	@Override
	public boolean isRowEnabled(int position) {
		// Until onLoadState has produced sections, no row can be selected.
		if(sectionStarts == null || sectionStarts.length <= 0) {
			return false;
		}
		YearMonth item = getItemAt(position);
		// getItemAt resolves through sections, so a row is enabled only when its position falls at
		// or after the first section start.
		return item != null && !(item instanceof TermItem);
	}

	@Override
	public View getHeaderView(int position, View row, ViewGroup parent) {
		if(row == null) {
			// Inflated only for a new row; a recycled row keeps its JCalendarHeader and is just
			// reconfigured below.
			row = getInflater().inflate(R.layout.item_timeview_calendar_header, null, false);
		}
		final YearMonth item = getItemAt(position);
		// Read on every header bind, so a changed setting reaches headers as they are rebound.
		final Boolean eventDetail = GeneralSettings.getInstance().getBoolean("show_event_detail_on_calendar", false);
		JCalendarHeader calendar = (JCalendarHeader) row.findViewById(R.id.calendar);
		if(calendar != null && item != null) {
			calendar.setOnCalendarSelectedListener(this);
			calendar.setYearAndMonth(item.getYear(), item.getMonth());
			calendar.setMaxHeight(getMaxHeight(row.getContext()));
			calendar.setDisplayEventDetail(eventDetail);
			// Only languages with the special calendar touch the Islamic flag; for other languages
			// setDisplayIslamicCal is not called and the header keeps whatever it had.
			if(LocaleHelper.isSpecialCalendarLanguage(getContext2())) {
				Set<StringIntegerPair> islamicCal = EventManager.getDefault().getEventMap(getContext2()).get(CalendarId.islamicCalendar.toPair());
				calendar.setDisplayIslamicCal(islamicCal != null && islamicCal.size() > 0 && LocaleHelper.isSpecialCalendarLanguage(getContext2()));
			}
			// The stored start-of-week preference wins; the locale's week start is only the
			// default for an unset preference.
			calendar.setStartDayOfWeek(StartDayOfWeek.valueOfSelf(ThemePreferences.getInstance().getInt("start_day_of_week", LocaleHelper.getWeekStart(getContext2()).value())));
		}
		return row;
	}

	@Override
	public long getHeaderId(int position) {
		YearMonth item = getItemAt(position);
		// The id comes from the section month's hash, so all positions in one month share a
		// header; an unresolved position maps to 0.
		return item == null ? 0L : item.hashCode();
	}

	public YearMonth getItemAt(int position) {
		// getSectionForPosition returns -1 for positions before the first section start and the
		// last index for positions past the end, so the bounds check below turns -1 into null.
		int section = getSectionForPosition(position);
		if (sections == null) {
			return null;
		}
		if(0 <= section && section < sections.length) {
			return sections[section];
		}
		return null;
	}

	protected View createBodyView(Context context, int position, YearMonth month, ViewGroup parent) {
		return getInflater().inflate(R.layout.item_timeview_calendar_body, null, false);
	}

	/**
	 * The holder is set up once per view; each bind then launches a task whose result is applied
	 * only if the view is still bound to this same item object.
	 */
	protected void bindBodyView(View view, Context context, int position, final YearMonth item) {
		// Any tag that is not a ViewHolder, including none, leads to a fresh holder and full
		// listener setup.
		ViewHolder holder = (view.getTag(R.id.vtag_view_holder) instanceof ViewHolder ? (ViewHolder)view.getTag(R.id.vtag_view_holder) : null);
		if(holder == null || holder.calendarBody == null) {
			holder = new ViewHolder();
			holder.calendarBody  = (JCalendarBody)view.findViewById(R.id.calendar);
			// The adapter itself serves as selection, emphasis and draw-cache listener, which ties
			// the body to selectedDate and itemCache.
			holder.calendarBody.setOnCalendarSelectedListener(this);
			holder.calendarBody.setEmphasisListener(this);
			holder.calendarBody.setDrawCacheListener(this);
			holder.calendarBody.setEventListLoader(EventManager.getDefault().getRefillManager());
			holder.calendarBody.setMaxHeight(getMaxHeight(context));
			holder.calendarBody.disableAutoSize();
			holder.selectedDate = selectedDate;
			view.setTag(R.id.vtag_view_holder, holder);
		}
		// Set on every bind because setExecutorService can replace the executor after the holder
		// was created.
		holder.calendarBody.setExecutorService(executorService);
		// Recorded before the task starts, so if the recycled view is rebound to another month
		// first, the older task sees a different boundItem and drops its result.
		holder.boundItem = item;
		// Weak references keep a pending task from holding the context or the row view alive.
		final WeakReference<Context> contextRef = new WeakReference<Context>(context);
		final WeakReference<View> viewRef = new WeakReference<View>(view);
		new ParallelAsyncTask<Void, Void, Void>() {
			// Non-null Boolean defaults keep the equals calls in onPostExecute from throwing when
			// compute returns early; iconAndMark, startDayOfWeek and textScale may stay null and
			// are compared with equalsNullable instead.
			Boolean rokuyo = false;
			Boolean oldCalendar = false;
			Boolean islamicCalendar = false;
			Boolean weekNumber = false;
			Boolean moonAge = false;
			Boolean eventDetail = false;
			Boolean iconAndMark = null;
			Boolean outOfMonth = true;
			StartDayOfWeek startDayOfWeek = null;
			Float textScale = null;
			int countViewMode = 0;
			int countViewType = 0;
			int colorType = 0;
			int cellHeight = 0;

			@Override
			protected Void compute(Void... arg0) {
				Context ctx = contextRef.get();
				// With the context gone, compute stops and every field keeps its default.
				if(ctx == null) {
					return null;
				}
				Map<StringLongPair, Set<StringIntegerPair>> eventMap = EventManager.getDefault().getEventMap(ctx);
				// Each overlay flag needs entries for its calendar in the event map, and the first
				// three also need a locale condition; a missing or empty set gives false.
				Set<StringIntegerPair> rokuyo1 = eventMap.get(CalendarId.rokuyo.toPair());
				rokuyo = rokuyo1 != null && rokuyo1.size() > 0 && LocaleHelper.isEastAsianDefault();

				Set<StringIntegerPair> oldCalendars = eventMap.get(CalendarId.oldCalendar.toPair());
				oldCalendar = oldCalendars != null && oldCalendars.size() > 0 && LocaleHelper.isCjkOrEnglishDefault();

				Set<StringIntegerPair> islamicCal = eventMap.get(CalendarId.islamicCalendar.toPair());
				islamicCalendar = islamicCal != null && islamicCal.size() > 0 && LocaleHelper.isSpecialCalendarLanguage(TimeViewCalendarAdapter.this.getContext2());

				Set<StringIntegerPair> weekNumbers = eventMap.get(CalendarId.weekNumber.toPair());
				weekNumber = weekNumbers != null && weekNumbers.size() > 0;

				Set<StringIntegerPair> moonAges = eventMap.get(CalendarId.moonAge.toPair());
				moonAge = moonAges != null && moonAges.size() > 0;

				eventDetail = GeneralSettings.getInstance().getBoolean("show_event_detail_on_calendar", false);
				VisibilityMode attachIcon = VisibilityMode.valueOfSelf(GeneralSettings.getInstance().getInt("display_setting_calendar_attach_icon", -1));
				// A null result from valueOfSelf is handled as AUTO, so icons and marks then
				// follow the event-detail setting.
				switch (attachIcon == null ? VisibilityMode.AUTO : attachIcon) {
					case AUTO: {
						iconAndMark = eventDetail;
						break;
					}
					case SHOW: {
						iconAndMark = true;
						break;
					}
					case HIDE: {
						iconAndMark = false;
						break;
					}
				}
				// Same lookup as getHeaderView, so header and body agree on the first day of the
				// week.
				startDayOfWeek = StartDayOfWeek.valueOfSelf(ThemePreferences.getInstance().getInt("start_day_of_week", LocaleHelper.getWeekStart(ctx).value()));
				textScale = LayoutSize.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_text_size")).getScale();
				countViewMode = GeneralSettings.getInstance().getInt("display_setting_event_count_view_mode", 0);
				countViewType = GeneralSettings.getInstance().getInt("display_setting_event_count_view_type", 0);
				colorType = GeneralSettings.getInstance().getInt("display_setting_event_color_type", 0);
				cellHeight = GeneralSettings.getInstance().getInt("display_setting_calendar_cell_height", 0);
				outOfMonth = GeneralSettings.getInstance().getBoolean("display_setting_calendar_out_of_month", true);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				View view = viewRef.get();
				// The view may have been collected or given another tag since the task started.
				ViewHolder holder = (view != null && view.getTag(R.id.vtag_view_holder) instanceof ViewHolder ? (ViewHolder)view.getTag(R.id.vtag_view_holder) : null);
				// Identity comparison on purpose: a rebind to a different item object invalidates
				// this result even if the month is equal.
				if(holder == null || holder.boundItem != item) {
					return;
				}
				// Reapply only when the month or any gathered setting differs from what the holder
				// last applied, or when notifyDataSetChanged has marked the MonthItem dirty;
				// otherwise the body keeps its current drawing.
				if (!item.equals(holder.item)
						|| !rokuyo.equals(holder.rokuyo)
						|| !oldCalendar.equals(holder.oldCalendar)
						|| !islamicCalendar.equals(holder.islamicCalendar)
						|| !weekNumber.equals(holder.weekNumber)
						|| !moonAge.equals(holder.moonAge)
						|| !eventDetail.equals(holder.eventDetail)
						|| !ValueUtils.equalsNullable(iconAndMark, holder.iconAndMark)
						|| !ValueUtils.equalsNullable(startDayOfWeek, holder.startDayOfWeek)
						|| !ValueUtils.equalsNullable(textScale, holder.textScale)
						|| countViewMode != holder.countViewMode
						|| countViewType != holder.countViewType
						|| colorType != holder.colorType
						|| cellHeight != holder.cellHeight
						|| outOfMonth != holder.outOfMonth
						|| (item instanceof MonthItem && ((MonthItem) item).isDirty())
						) {
					// Clearing here means a later bind with unchanged values skips the update
					// until the next notifyDataSetChanged.
					if(item instanceof MonthItem) {
						((MonthItem) item).clearDirty();
					}
					holder.calendarBody.setYearAndMonth(item.getYear(), item.month);
					holder.calendarBody.setDisplayRokuyo(rokuyo);
					holder.calendarBody.setDisplayOldCal(oldCalendar);
					holder.calendarBody.setDisplayIslamicCal(islamicCalendar);
					holder.calendarBody.setDisplayWeekNumber(weekNumber);
					holder.calendarBody.setDisplayMoonAge(moonAge);
					holder.calendarBody.setDisplayEventDetail(eventDetail);
					holder.calendarBody.setDisplayIconAndMark(iconAndMark);
					holder.calendarBody.setStartDayOfWeek(startDayOfWeek);
					holder.calendarBody.setTextScale(textScale);
					holder.calendarBody.setEventCountViewMode(countViewMode);
					holder.calendarBody.setEventCountViewType(countViewType);
					holder.calendarBody.setEventColorType(colorType);
					holder.calendarBody.setCalendarCellSizeType(cellHeight);
					holder.calendarBody.setDisplayOutOfMonth(outOfMonth);
					// Cell height changes the body's size, so it needs a layout pass and the
					// cached page bitmap is dropped; holder.cellHeight still holds the old value
					// here. A new holder starts at 1, so a stored setting of 0 triggers this on
					// the first bind.
					if(cellHeight != holder.cellHeight) {
						holder.calendarBody.requestLayout();
						holder.calendarBody.clearPageBitmap();
					}

					// These cached values are what the comparison above tests on the next bind.
					holder.item = item;
					holder.rokuyo = rokuyo;
					holder.oldCalendar = oldCalendar;
					holder.islamicCalendar = islamicCalendar;
					holder.weekNumber = weekNumber;
					holder.moonAge = moonAge;
					holder.eventDetail = eventDetail;
					holder.iconAndMark = iconAndMark;
					holder.startDayOfWeek = startDayOfWeek;
					holder.textScale = textScale;
					// Copied from the adapter at apply time; selection changes alone do not
					// trigger a reapply.
					holder.selectedDate = TimeViewCalendarAdapter.this.selectedDate;
					holder.countViewMode = countViewMode;
					holder.countViewType = countViewType;
					holder.colorType = colorType;
					holder.cellHeight = cellHeight;
					holder.outOfMonth = outOfMonth;
				}
			}
		}.execute();
	}

	@Override
	public Object[] getSections() {
		// An empty array rather than null before any sections exist.
		return sections == null ? new Object[0] : sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Without sections, every index maps to the first list row of this adapter.
		if(sectionStarts == null || sectionStarts.length == 0) {
			return this.positionOffset;
		}
		// Out-of-range indexes are clamped: with starts {1,4,7} and offset 2, index 5 gives 7+2=9
		// and index -1 gives 1+2=3.
		if(sectionIndex >= sectionStarts.length) {
			sectionIndex = sectionStarts.length - 1;
		} else if(sectionIndex < 0) {
			sectionIndex = 0;
		}
		return sectionStarts[sectionIndex] + this.positionOffset;
	}

	@Override
	public int getSectionForPosition(int position) {
		if(sectionStarts == null) {
			return 0;
		}
		// Linear scan for the first start past the adapter position, returning the section before
		// it. With starts {1,4,7} and offset 0: position 5 gives 1, 9 gives 2, 0 gives -1; an
		// empty array also gives -1.
		for(int i=0; i<sectionStarts.length; i++) {
			if(position - this.positionOffset < sectionStarts[i]) {
				return i - 1;
			}
		}
		return sectionStarts.length - 1;
	}

	/**
	 * @param julianDay 選択する日付(JulianDay)
	 */
	@Override
	public void setSelectedDate(Integer julianDay) {
		// selectedItem is derived here so refresh can test whether the loaded window already holds
		// the selection.
		this.selectedDate = julianDay;
		selectedItem = julianDay == null ? null : new YearMonth(new CalendarTime(julianDay));
	}

	@Override
	public void onCalendarClick(int julianDay, int offset) {
		if(listener != null) {
			listener.onCalendarClick(julianDay, offset);
		}
	}

	@Override
	public boolean onHeaderClick(int julianDay, int offset) {
		return listener != null && listener.onHeaderClick(julianDay, offset);
	}

	@Override
	public boolean onCellClick(int julianDay, int offset, int position) {
		return listener != null && listener.onCellClick(julianDay, offset, position);
	}

	@Override
	public Integer getEmphasizedDay() {
		// This is also the day refresh scrolls to, so with nothing selected the list is positioned
		// on today.
		return selectedDate == null ? QuatefenDateUtils.getTodayJulianDay() : selectedDate;
	}

	/** キャッシュサイズ */
	@Deprecated
	private static final int MAX_CACHE_SIZE = 6;
	/**
	 * At most six month layouts, keyed by getMonthIndex.
	 */
	@Deprecated
	private final LruCache<Integer, CalendarLayout> itemCache = new LruCache<Integer, CalendarLayout >(MAX_CACHE_SIZE){
		@Override
		protected void entryRemoved(boolean evicted, Integer key, CalendarLayout oldValue, CalendarLayout newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			if(AppBuildConfig.debugEnabled) {
				Log.d(TimeViewCalendarAdapter.class.getSimpleName(), String.format("entryRemoved : %s", new CalendarTime(YearMonth.ofMonthIndex(key).toDayNumber()).formatDate(true)));
			}
			if(oldValue != null && oldValue.dayBuckets != null) {
				oldValue.dayBuckets.clear();
			}
		}
	};

	@Override
	public CalendarLayout getCache(CalendarDate2 date) {
		return itemCache.get(date.getMonthIndex());
	}

	@Override
	public void putCache(CalendarDate2 date, CalendarLayout layout) {
		itemCache.put(date.getMonthIndex(), layout);
	}

	@Override
	public void clearCache() {
		// evictAll runs entryRemoved for every entry, clearing all their day buckets.
		itemCache.evictAll();
	}

	public void setExecutorService(ExecutorService executorService) {
		// Applied to bodies as they are next bound; bound rows keep the previous executor until
		// then.
		this.executorService = executorService;
	}

	public void setListener(JCalendar.CalendarSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void refresh() {
		// With nothing selected the window is centred on today's month.
		YearMonth selectedItem = this.selectedItem;
		if(selectedItem == null) {
			selectedItem = new YearMonth(new CalendarTime(QuatefenDateUtils.getTodayJulianDay()));
		}
		final TermItem finalLast, finalFirst;
		YearMonth firstItem = (YearMonth)getFirstItem();
		YearMonth lastItem = (YearMonth)getLastItem();
		// When the selected month is already loaded, the rows are only redrawn and then scrolled
		// to the emphasized day after a delay.
		if(firstItem != null && lastItem != null && firstItem.getMonthIndex() <= selectedItem.getMonthIndex() && selectedItem.getMonthIndex() <= lastItem.getMonthIndex()) {
			notifyDataSetChanged();
			final WeakReference<TimeViewCalendarAdapter> adapterRef = new WeakReference<TimeViewCalendarAdapter>(this);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					TimeViewCalendarAdapter adapter = adapterRef.get();
					if(adapter != null) {
						// A false result here means selectDate has stored the day and started
						// another refresh.
						adapter.selectDate(adapter.getEmphasizedDay(), false);
					}
				}
			};
			// The runnable holds the adapter weakly, so an adapter dropped within the 200 ms is
			// skipped.
			getHandler().postDelayed(r, 200L);
			return;
		}
		CalendarTime time = new CalendarTime();
		time.setJulianDay(selectedItem.toDayNumber());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time.getMillisResolved(false));
		// The window starts six months before the selected month M: the loop adds M-6 to M+5, the
		// extra add gives M+6, so thirteen MonthItems in all.
		calendar.add(Calendar.MONTH, -6);
		// The head terminus carries the day of the window's first month, M-6.
		finalLast = new NextItem(CalendarTime.julianDayWithOffset(calendar.getTimeInMillis(), time.gmtOffset));
		List<YearMonth> newDates = new ArrayList<YearMonth>();
		for(int i=0; i<12; i++) {
			newDates.add(new MonthItem(calendar));
			calendar.add(Calendar.MONTH, 1);
		}
		newDates.add(new MonthItem(calendar));
		// The tail terminus carries the day of the last month, M+6, read after the loop has
		// advanced the calendar.
		finalFirst = new PreviousItem(CalendarTime.julianDayWithOffset(calendar.getTimeInMillis(), time.gmtOffset));
		// The list is replaced without termini; they are attached in the runnable only once the
		// scroll succeeds.
		clear();
		addAll(newDates);
		notifyDataSetChanged(); // select時にpositionから算出する集計のため，更新しておく
		final WeakReference<TimeViewCalendarAdapter> adapterRef = new WeakReference<TimeViewCalendarAdapter>(this);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				TimeViewCalendarAdapter adapter = adapterRef.get();
				if(adapter != null) {
					// Termini are attached and onShown is called only when the selection scroll
					// succeeded. Otherwise selectDate has already stored the date and run refresh
					// again.
					boolean success = adapter.selectDate(adapter.getEmphasizedDay(), false);
					if(!success) {
						return;
					}
					adapter.prependTerminus(finalLast);
					adapter.appendTerminus(finalFirst);
					adapter.onShown();
				}
			}
		};
		getHandler().postDelayed(r, 200L);
	}

	@Override
	public void onActionComplete() {
		// A finished action marks every month dirty so all bodies reapply on their next bind.
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Dirty flags are set before the superclass notifies, so rebinding bodies redraw even when
		// no compared setting changed.
		List<YearMonth> items = getItems();
		if(items != null && !items.isEmpty()) {
			for(YearMonth item : items) {
				if (item instanceof MonthItem) {
					((MonthItem) item).markDirty();
				}
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	protected void onLoadState(boolean prev, boolean added) {
		final int headerCount = getCount();
		List<Integer> positions = new ArrayList<Integer>();
		List<YearMonth> sections = new ArrayList<YearMonth>();
		YearMonth prevMonth = null;
		// Termini are skipped and a section starts whenever a month differs from the previous one.
		// Items [Next, Jan, Feb, Mar, Prev] give starts {1,2,3} and sections {Jan, Feb, Mar}.
		for(int i=0; i<headerCount; i++) {
			YearMonth month = (YearMonth)getItem(i);
			if(month instanceof TermItem) {
				continue;
			}
			boolean isFirst = (prevMonth == null || !ValueUtils.equalsNullable(prevMonth, month));
			if (isFirst) {
				positions.add(i);
				sections.add(month);
				prevMonth = month;
			}
		}
		setSections(positions, sections);
	}

	@Override
	public void setPosition(int position) {
		// Every position this class exchanges with the list view is shifted by this value.
		this.positionOffset = position;
	}

	protected void loadPreviousMonths(YearMonth firstItem) {
		// PREV produces the six months before the anchor's month; the anchor month itself is not
		// added.
		loadAdjacentMonths(PageDirection.PREV, firstItem.toDayNumber());
	}

	protected void loadNextMonths(YearMonth lastItem) {
		// NEXT starts at the anchor's own month, which is skipped if it is already loaded.
		loadAdjacentMonths(PageDirection.NEXT, lastItem.toDayNumber());
	}

	private void loadAdjacentMonths(PageDirection direction, Integer julianDay) {
		List<YearMonth> currentList = getItems();
		// Set membership uses YearMonth's equals and hashCode, so a month already in the list is
		// not added twice.
		Set<YearMonth> currentSet = new LinkedHashSet<YearMonth>();
		if(currentList != null) {
			currentSet.addAll(currentList);
		}
		ListView listView = ListViewHelper.asListView(getCurrentView());
		Integer position = null;
		CalendarDate2 currentItem = null;
		if(listView != null) {
			// The first visible non-terminus month is remembered so the scroll can be kept on it
			// after insertion.
			for (int i=listView.getFirstVisiblePosition(), max=listView.getLastVisiblePosition(); i<=max; i++) {
				Object value = listView.getItemAtPosition(i);
				if(!(value instanceof TermItem) && value instanceof CalendarDate2) {
					currentItem = (CalendarDate2) value;
					break;
				}
			}
		}

		CalendarTime time = new CalendarTime();
		time.setJulianDay(julianDay);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time.getMillisResolved(false));
		// For PREV with anchor month M the loop covers M-6 to M-1; for NEXT it covers M to M+5.
		if(PageDirection.PREV.equals(direction)) {
			calendar.add(Calendar.MONTH, -6);
		}
		// Built from the first generated month, before the loop moves the calendar.
		NextItem nextTerm = new NextItem(CalendarTime.julianDayWithOffset(calendar.getTimeInMillis(), time.gmtOffset));
		List<YearMonth> newDates = new ArrayList<YearMonth>();
		for(int i=0; i<6; i++) {
			MonthItem dateItem = new MonthItem(calendar);
			if(!currentSet.contains(dateItem)) {
				newDates.add(dateItem);
			}
			calendar.add(Calendar.MONTH, 1);
		}
		// Built after the loop, so it carries the day of the month just past the last generated
		// one.
		PreviousItem prevTerm = new PreviousItem(CalendarTime.julianDayWithOffset(calendar.getTimeInMillis(), time.gmtOffset));

		boolean prev = PageDirection.PREV.equals(direction);
		if(prev) {
			addAll(0, newDates);
		} else {
			addAll(newDates);
		}
		// Above twenty items, rows are removed from the end opposite the insertion: index count-2
		// after prepending, index 1 after appending, leaving indexes 0 and count-1 in place. With
		// 18 items and 6 prepended, four rows go from the tail.
		if(getCount() > 20) {
			while(getCount() > 20) {
				removeRaw(prev ? getCount() - 2 : 1);
			}
			if(prev) {
				// The far-end terminus is rebuilt from the day of the month now next to it, and
				// sections are recomputed for the trimmed list.
				appendTerminus(new PreviousItem(((YearMonth) getItem(getCount() - 2)).toDayNumber()));
			} else {
				prependTerminus(new NextItem(((YearMonth) getItem(1)).toDayNumber()));
			}
			onLoadState(prev, !prev);
		}
		int count = getCount();
		// Searched from the end that received new months; with nothing visible, the first
		// non-terminus item from that end is taken.
		for(int i=(prev ? 0 : count-1); prev ? i < count : i >= 0; i+=prev?1:-1) {
			CalendarDate2 item = (CalendarDate2)getItem(i);
			if(item instanceof TermItem) {
				continue;
			}
			if(currentItem == null || currentItem.equals(item)) {
				position = i;
				break;
			}
		}
		if(position == null) {
			// Fallback to the row just inside the edge that grew: 1 for PREV, count-2 for NEXT.
			position = (prev ? 1 : getCount() - 2);
		}

		if(PageDirection.PREV.equals(direction)) {
			prependTerminus(nextTerm);
		} else if(PageDirection.NEXT.equals(direction)) {
			appendTerminus(prevTerm);
		}
		// Also marks every MonthItem dirty before the list redraws.
		notifyDataSetChanged();
		if(position != null) {
			scrollToItemTop(position);
		}
	}

	private void setSections(List<Integer> sectionStarts, List<YearMonth> sections) {
		// onLoadState fills both lists together; unequal sizes clear both arrays so lookups act as
		// if no sections existed.
		if(sectionStarts.size() != sections.size()) {
			this.sectionStarts = null;
			this.sections = null;
			return;
		}
		final int sectionCount = sectionStarts.size();
		this.sectionStarts = new int[sectionCount];
		this.sections = new YearMonth[sectionCount];
		for(int i=0; i<sectionCount; i++) {
			this.sectionStarts[i] = sectionStarts.get(i);
			this.sections[i] = sections.get(i);
		}
	}

	public int getPositionOffset() {
		return positionOffset;
	}

	@Override
	protected void scrollToItemTop(int position) {
		// Callers pass adapter positions; the offset converts them to list positions, so passing
		// list positions would shift twice.
		super.scrollToItemTop(position + getPositionOffset());
	}

	@Override
	protected void scrollToItemAt(int position, int dy) {
		super.scrollToItemAt(position + getPositionOffset(), dy);
	}

	@Override
	protected void scrollToItem(int position) {
		super.scrollToItem(position + getPositionOffset());
	}

	@Override
	protected void scrollToItemOffset(int position, int offset) {
		super.scrollToItemOffset(position + getPositionOffset(), offset);
	}

	private boolean scrollToDate(int julianDay, boolean smooth) {
		// Returns false when the day's month is not loaded, which makes selectDate fall back to
		// refresh.
		YearMonth yearMonth = new YearMonth(new CalendarTime(julianDay));
		int position = indexOf(yearMonth);
		if(position < 0) {
			return false;
		}
		int y = 0;
		// 上部Offsetピクセルを求める
		View currentView = getCurrentView();
		// A view that is not laid out yet has width 0, so y stays 0 and the month row is scrolled
		// to its top.
		int viewWidth = currentView == null ? 0 : currentView.getWidth();
		if(viewWidth > 0) {
			// A throwaway square layout of viewWidth by viewWidth is built only to measure where
			// the day's week row sits.
			CalendarLayout calendarView = new DisplayCalendarView();
			int viewHeight = viewWidth;
			int maxHeight = viewHeight - getMaxHeight(getContext2());
			calendarView.initialize(getContext2(), viewWidth, viewHeight, 0, -1, maxHeight);
			calendarView.setMonth(yearMonth.getYear(), yearMonth.getMonth(), StartDayOfWeek.valueOfSelf(ThemePreferences.getInstance().getInt("start_day_of_week", LocaleHelper.getWeekStart(getContext2()).value())));
			Point2 point = calendarView.getCellPoint(julianDay);
			if(point != null) {
				// y is the pixel height of the rows above the day: row height 80.4 with the day in
				// row 3 gives y = 241.
				y = Math.round(calendarView.getRowHeight() * point.y);
			}
		}
		if(smooth) {
			// The negated y is passed so the target row is shifted up by the rows above the day.
			scrollToItemOffset(position, -y);
		} else {
			scrollToItemAt(position, -y);
		}
		return true;
	}

	/**
	 * @param julianDay 選択する日付(JulianDay)
	 */
	public boolean selectDate(int julianDay, boolean smooth) {
		// スクロールのみ
		if(selectedDate != null && selectedDate == julianDay) {
			// Unboxing makes this a value comparison. Only a repeat selection of an already loaded
			// day scrolls directly.
			if(scrollToDate(julianDay, smooth)) {
				return true;
			}
		}
		// Otherwise the day is stored and refresh runs; its delayed runnable calls selectDate
		// again, which then takes the scroll branch.
		setSelectedDate(julianDay);
		refresh();
		return false;
	}

	/**
	 * @param julianDay 選択する日付(JulianDay)
	 */
	public boolean selectDateAndScroll(int julianDay) {
		// Same as selectDate with smooth scrolling; the result is true only when the day was
		// already selected and loaded.
		return selectDate(julianDay, true);
	}

	@Override
	public boolean isSelectionEnabled() {
		// Has a side effect: it selects today with a smooth scroll, and returns true only if today
		// was already selected and its month is loaded.
		return selectDateAndScroll(QuatefenDateUtils.getTodayJulianDay());
	}

	/**
	 * テーママネージャの値から日付表示部分の幅を引いた高さの上限を返します．
	 */
	private int getMaxHeight(Context context) {
		// For example, a short side of 1080 px and a date width of 150 px give 930.
		final ThemeManager themeManager = ThemeManager.getInstance();

		return Math.round(
				themeManager.getScreenShortSide() - context.getResources().getDimension(R.dimen.timeview_date_width)
		);
	}

	/**
	 * Values last pushed into calendarBody; boundItem is the most recently requested month, while
	 * item is the month actually applied.
	 */
	private static class ViewHolder {
		public JCalendarBody calendarBody;
		public YearMonth boundItem;
		public YearMonth item;
		public boolean rokuyo;
		public boolean oldCalendar;
		public boolean islamicCalendar;
		public boolean weekNumber;
		public boolean moonAge;
		public boolean eventDetail;
		public Boolean iconAndMark;
		public StartDayOfWeek startDayOfWeek;
		public Float textScale;
		public Integer selectedDate;
		public int countViewMode = 0;
		public int countViewType = 0;
		public int colorType = 0;
		/**
		 * Starts at 1, unlike the setting's default of 0, so the first apply sees a cell-height
		 * change and relays out.
		 */
		public int cellHeight = 1;
		public boolean outOfMonth;
	}

	/**
	 * The dirty flag is set by notifyDataSetChanged and cleared by bindBodyView once the body is
	 * updated, forcing a redraw even when no compared setting changed.
	 */
	protected class MonthItem extends YearMonth {
		private boolean dirty = false;

		public MonthItem(int year, int month) {
			super(year, month);
		}

		public MonthItem(Calendar calendar) {
			super(calendar);
		}

		public boolean isDirty() {
			return dirty;
		}

		public void markDirty() {
			this.dirty = true;
		}

		public void clearDirty() {
			this.dirty = false;
		}
	}

	/**
	 * A list terminus: built as year 0 and month 0, then given a Julian day whose year and month
	 * replace those fields; toDayNumber returns that stored day. The updatable flag backs
	 * isExpanded, expand and collapse.
	 */
	protected abstract class TermItem extends MonthItem implements ExpandableItem {
		private int julianDay = 0;
		private boolean updatable = true;

		public TermItem() {
			super(0, 0);
		}

		public void setOffsetFromTime(long timeMillis) {
			// The millis are turned into a Julian day using the current GMT offset; year and month
			// are then derived from that day.
			this.julianDay = CalendarTime.julianDayWithOffset(timeMillis, new CalendarTime().gmtOffset);
			CalendarTime time = new CalendarTime();
			time.setJulianDay(julianDay);
			this.year = time.year;
			this.month = time.month;
		}

		public void setOffset(int offset) {
			this.julianDay = offset;
			CalendarTime time = new CalendarTime();
			time.setJulianDay(julianDay);
			this.year = time.year;
			this.month = time.month;
		}

		@Override
		public int toDayNumber() {
			return julianDay;
		}

		@Override
		public void setParent(ExpandableItem parent) {
			// Copies another terminus's day; passing anything that is not a TermItem throws.
			if(parent instanceof TermItem) {
				setOffset(((TermItem)parent).toDayNumber());
			} else {
				throw new IllegalArgumentException("Update item must be TermItem.");
			}
		}

		@Override
		public boolean isExpanded() {
			return updatable;
		}

		@Override
		public void expand() {
			updatable = true;
		}

		@Override
		public void collapse() {
			updatable = false;
		}
	}

	/**
	 * Tail terminus: not collapsible and reports itself empty.
	 */
	protected class PreviousItem extends TermItem {
		public PreviousItem(long timeMillis) {
			super();
			setOffsetFromTime(timeMillis);
		}

		public PreviousItem(int offset) {
			super();
			setOffset(offset);
		}

		public PreviousItem() {
			// Without an argument the terminus carries today's date.
			this(System.currentTimeMillis());
		}

		@Override
		public boolean isCollapsible() {
			return false;
		}

		@Override
		public boolean isEmpty2() {
			return true;
		}
	}

	/**
	 * Head terminus: collapsible and not empty, the opposite of PreviousItem.
	 */
	protected class NextItem extends TermItem {
		public NextItem(long timeMillis) {
			super();
			setOffsetFromTime(timeMillis);
		}

		public NextItem(int offset) {
			super();
			setOffset(offset);
		}

		public NextItem() {
			this(System.currentTimeMillis());
		}

		@Override
		public boolean isCollapsible() {
			return true;
		}

		@Override
		public boolean isEmpty2() {
			return false;
		}
	}
}
