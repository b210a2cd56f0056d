/*
 * Backs a scrolling list of dates shown as days, months or years, built in pages around a selected
 * date. refresh fills about forty units around the selection and, after a short delay, scrolls to
 * it and attaches leading and trailing boundary items. loadPrevious and loadNext add twenty units
 * at one end and, past 102 entries, trim the other end and rebuild its boundary item. onLoadState
 * groups the rows into sections (months for days, years for months, none for years), which feed
 * header views and the section index. The unit field picks the item type, the Calendar step, the
 * text and the styling throughout, so changing it needs a refresh.
 */
package com.quatefen.open.view.section;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.util.ListViewHelper;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.EndlessListAdapter;
import com.quatefen.open.view.adapter.ExpandableItem;
import com.quatefen.open.view.adapter.HeaderViewAware;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.adapter.Selectable;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.date.LocaleDateNames;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.drawing.TodayMarkDrawable;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.Year;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 日付一覧用のadapter.
 */
public class DateListAdapter extends EndlessListAdapter<CalendarDate2> implements RowAdapter, SectionIndexAdapter, Selectable, Refreshable, ActionCompletable, HeaderViewAware, SelectedDateAware {
	/** 表示単位 */
	public enum DateUnit {
		/** 日 */
		DAY,
		/** 月 */
		MONTH,
		/** 年 */
		YEAR
	}

	/** セクション開始位置一覧 */
	private int[] sectionStarts = null;
	/** セクションラベル一覧 */
	private Integer[] sectionLabels = null;

	/** オフセット */
	private int offset = 0;
	/** 選択中アイテム */
	private CalendarDate2 selectedItem = null;

	/**
	 * Display unit; it decides which CalendarDate2 subtype createItem builds, so items made under
	 * different units do not compare equal.
	 */
	private DateUnit unit = DateUnit.DAY;
	/**
	 * Together with savedReason, records which pause reason must be matched before
	 * resetModeWithReason resumes the base adapter.
	 */
	private boolean restorable = true;
	private String savedReason = null;

	public DateListAdapter(Context context) {
		super(context);
	}

	@Override
	protected ExpandableItem createPrevTerminus() {
		return new LeadingItem(unit);
	}

	@Override
	protected ExpandableItem createNextTerminus() {
		return new TrailingItem(unit);
	}

	@Override
	protected void loadPrevious(CalendarDate2 item) {
		// The item's day number becomes the anchor: twenty units ending just before it are added
		// in front.
		loadAround(PageDirection.PREV, item.toDayNumber());
	}

	@Override
	protected void loadNext(CalendarDate2 item) {
		loadAround(PageDirection.NEXT, item.toDayNumber());
	}

	@Override
	protected View newView(Context context, int position, CalendarDate2 item, ViewGroup parent) {
		// Inflated with no parent, so the layout's root parameters are not applied against the
		// list.
		return getInflater().inflate(R.layout.item_timeview_date, null, false);
	}

	@Override
	protected void bindView(View view, Context context, int position, CalendarDate2 item) {
		ItemViewHolder holder = null;
		if (view.getTag(R.id.vtag_view_holder) instanceof ItemViewHolder) {
			holder = (ItemViewHolder)view.getTag(R.id.vtag_view_holder);
		}
		// The holder is rebuilt when any of the required views is missing, so a view tagged by
		// other code is filled in again.
		if (holder == null || holder.weekdayView == null || holder.dateView == null || holder.weekNameView == null) {
			holder = new ItemViewHolder();
			holder.weekdayView = view.findViewById(R.id.weekday);
			holder.dateView = (TextView) view.findViewById(R.id.date);
			holder.focusView = view.findViewById(R.id.focus);
			holder.weekNameView = (TextView) view.findViewById(R.id.weekName);
			holder.dummyView = view.findViewById(R.id.dummy);
			view. setTag(R.id.vtag_view_holder, holder);
		}

		// get current date
		CalendarDate2 selected = selectedItem;
		// With no selection, today in the current unit is the item that gets the focus mark.
		if (selected == null) {
			selected = createItem(QuatefenDateUtils.getTodayJulianDay());
		}
		DateUnit u = unit;

		switch (u) {
			case DAY:
				if (holder.weekdayView != null) {
					holder.weekdayView.setBackgroundResource(R.drawable.transparent_rectangle);
					holder.weekdayView.setVisibility(View.VISIBLE);
				}
				if (holder.dateView != null) {
					holder.dateView.setText(String.valueOf(item.getDay()));
					holder.dateView.setTextSize(15);
				}
				if (holder.weekNameView != null) {
					LocaleDateNames ldn = QuatefenDateUtils.getInstance().getLocalizedNames(context);
					CalendarTime time = new CalendarTime(item.toDayNumber());
					// time.weekday is used straight as the index into shortWeekdays.
					String word = ldn.shortWeekdays[time.weekday];
					holder.weekNameView.setText(word);
					holder.weekNameView.setVisibility(View.VISIBLE);
				}
				if (holder.dummyView != null) {
					holder.dummyView.setVisibility(View.VISIBLE);
				}
				break;
			case MONTH:
				if (holder.weekdayView != null) {
					holder.weekdayView.setVisibility(View.GONE);
				}
				if (holder.dateView != null) {
					holder.dateView.setTextSize(15);
					// Day 1 of the item's month and year is enough, since only the month name is
					// shown.
					CalendarTime time = new CalendarTime();
					time.setDate(1, item.getMonth(), item.getYear());
					holder.dateView.setText(QuatefenDateUtils.getMonthAltName(context, time));
				}
				if (holder.weekNameView != null) {
					holder.weekNameView.setVisibility(View.GONE);
				}
				if (holder.dummyView != null) {
					holder.dummyView.setVisibility(View.GONE);
				}
				break;
			case YEAR:
				if (holder.weekdayView != null) {
					holder.weekdayView.setVisibility(View.GONE);
				}
				if (holder.dateView != null) {
					holder.dateView.setTextSize(15);
					holder.dateView.setText(Integer.toString(item.getYear()));
				}
				if (holder.weekNameView != null) {
					holder.weekNameView.setVisibility(View.GONE);
				}
				if (holder.dummyView != null) {
					holder.dummyView.setVisibility(View.GONE);
				}
				break;
			default:
				// never come
				throw new RuntimeException(String.format("Unknown item unit. [%s]", u));
		}

		// styling
		boolean focused = selected.equals(item);
		// Only the item equal to the selection, or to today when nothing is selected, gets the
		// mark; other rows are reset to a transparent background because views are reused.
		if (holder.focusView != null) {
			if (!focused) {
				holder.focusView.setBackgroundResource(R.drawable.transparent_rectangle);
			} else {
				holder.focusView.setBackgroundDrawable(new TodayMarkDrawable());
			}
		}

		ToolbarBinder.bindDefault(view);

		// Cell style
		view.setBackgroundDrawable(new CellStateDrawable(getContext2()));

		switch (u) {
			case DAY:
				if (holder.dateView != null) {
					holder.dateView.setTypeface(ThemeManager.getInstance().getBoldTypeface());
					holder.dateView.setTextSize(15);
				}
				if (holder.weekdayView != null && holder.dateView != null) {
					// A weak reference lets the view be released while the holiday lookup is still
					// pending.
					final WeakReference<View> viewRef = new WeakReference<View>(view);
					final Integer itemId = item.toDayNumber();
					// Tags the view with its day number so the callback can tell whether the view
					// has since been rebound to another date.
					view.setTag(R.id.vtag_item, itemId);
					// isLoaded returns the holiday flag known now and runs the callback later,
					// which restyles the row with the updated flag.
					final boolean holiday = EventManager.getDefault().isLoaded(itemId, new Runnable() {
						@Override
						public void run() {
							View view = viewRef.get();
							if (view == null) {
								return;
							}
							// Skips restyling when the recycled view now shows a different day.
							if (!itemId.equals(view.getTag(R.id.vtag_item))) {
								return;
							}
							ItemViewHolder holder = (view.getTag(R.id.vtag_view_holder) instanceof ItemViewHolder) ? (ItemViewHolder) view.getTag(R.id.vtag_view_holder) : null;
							if (holder != null && holder.weekdayView != null && holder.dateView != null) {
								styleTitle(holder.weekdayView, holder.dateView, holder.focusView, itemId, EventManager.getDefault().isLoaded(itemId, null), focused);
								if (holder.weekNameView != null) {
									holder.weekNameView.setTextColor(ThemeColors.withAlpha(holder.dateView.getCurrentTextColor(), 128));
								}
							}
						}
					});
					// Styles at once with the flag known now; the callback above may style the row
					// again later.
					styleTitle(holder.weekdayView, holder.dateView, holder.focusView, itemId, holiday, focused);
					// The weekday name takes the date's final text color at alpha 128, so it must
					// follow styleTitle.
					if (holder.weekNameView != null) {
						holder.weekNameView.setTextColor(ThemeColors.withAlpha(holder.dateView.getCurrentTextColor(), 128));
					}
				}
				break;
			case MONTH:
				if (holder.dateView != null) {
					holder.dateView.setTextSize(15);
				}
				break;
			case YEAR:
				if (holder.dateView != null) {
					holder.dateView.setTextSize(15);
				}
				break;
			default:
				// never come
				throw new RuntimeException(String.format("Unknown item unit. [%s]", u));
		}
	}

	@Override
	public RowAdapter.RowType getRowType(int position) {
		return RowAdapter.RowType.CUSTOM;
	}

	@Override
	public boolean isRowEnabled(int position) {
		// Year rows are never enabled, and no sections exist in that unit.
		if (DateUnit.YEAR.equals(unit)) {
			return false;
		}
		// Position 0 and an empty section list both disable the row.
		return position > 0 && sectionStarts != null && 0 < sectionStarts.length;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			result = getInflater().inflate(R.layout.item_timeview_date_section, null, false);
		}

		// 項目取得
		Integer section = getSectionLabel(position);

		DateUnit u = unit;

		TextView titleView = (TextView)result.findViewById(R.id.section_title);
		if (titleView != null) {
			// A position outside every section gives a null label and an empty title.
			if (section == null || DateUnit.YEAR.equals(u)) {
				titleView.setText("");
			} else if (DateUnit.MONTH.equals(u)) {
				titleView.setText(Integer.toString(section));
			} else if (DateUnit.DAY.equals(u)) {
				Context context = getContext2();
				CalendarTime time = new CalendarTime();
				time.setDate(1, section % 12, section / 12);
				titleView.setText(QuatefenDateUtils.getMonthAltName(context, time));
			} else {
				// never come
				throw new RuntimeException(String.format("Unknown item unit. [%s]", u));
			}
		}

		ToolbarBinder.bindDefault(result);
		return result;
	}

	@Override
	public long getHeaderId(int position) {
		// 項目取得
		Integer section = getSectionLabel(position);
		// Rows in the same section share the label as their header id; rows with no section all
		// share 0.
		return section == null ? 0 : section;
	}

	public Integer getSectionLabel(int position) {
		// セクション取得
		int section = getSectionForPosition(position);
		if (sectionLabels == null) {
			return null;
		}
		// getSectionForPosition returns -1 for rows before the first section start or when there
		// are no sections; both yield null here.
		if (section < 0 || sectionLabels.length <= section) {
			return null;
		}
		return sectionLabels[section];
	}

	private static class ItemViewHolder {
		public View weekdayView;
		public View focusView;
		public TextView dateView;
		public TextView weekNameView;
		public View dummyView;
	}

	/**
	 * Sets text color and the focus-mark tint. Holidays use the holiday color; other days use the
	 * weekday color only when the palette marks that weekday as different, and otherwise the text
	 * color is left as it is.
	 */
	private static void styleTitle(View weekdayView, TextView dateView, View focusView, int julianday, boolean holiday, boolean focused) {
		ThemeColors theme = ThemeManager.getInstance().getThemeSource().getPaletteHolder();
		CalendarColorSet colors = theme.getPalette();

		// When focused, the text uses the title color and the mark carries the highlight color at
		// alpha 192.
		if (holiday) {
			// 祝日/休日背景色・文字色
			if (focused) {
				dateView. setTextColor(colors.title_color);
				if (focusView != null) {
					focusView.setBackgroundDrawable(new TodayMarkDrawable(ThemeColors.withAlpha(colors.holiday_title_color, 192)));
				}
			} else {
				dateView. setTextColor(colors.holiday_title_color);
			}

		} else {
			// 平日/土曜日/日曜日背景色・文字色
			CalendarTime time = new CalendarTime();
			time.setJulianDay(julianday);
			// Calendar.SUNDAY is 1, so weekday - 1 is time.weekday again.
			int weekday = time.weekday + Calendar.SUNDAY;
			if (theme.getPalette().isCellColorDifferent(weekday - 1)) {
				if (focused) {
					dateView. setTextColor(colors.title_color);
					if (focusView != null) {
						focusView.setBackgroundDrawable(new TodayMarkDrawable(ThemeColors.withAlpha(colors.getDayNumberColor(time.weekday), 192)));
					}
				} else {
					dateView. setTextColor(colors.getDayNumberColor(time.weekday));
				}
			}
		}
	}

	@Override
	public Object[] getSections() {
		if (sectionLabels == null) {
			return new Object[0];
		}
		return sectionLabels;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// With no sections, every index maps to the first row after the offset.
		if (sectionStarts == null || sectionStarts.length == 0) {
			return offset;
		}
		// Out-of-range indexes are clamped: with starts {0, 12, 43} and offset 2, index 7 gives 43
		// + 2 = 45 and index -3 gives 0 + 2 = 2.
		if (sectionIndex >= sectionStarts.length) {
			sectionIndex = sectionStarts.length - 1;
		} else if (sectionIndex < 0) {
			sectionIndex = 0;
		}
		return sectionStarts[sectionIndex] + offset;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (sectionStarts == null) {
			return 0;
		}
		// Returns the last section starting at or before the row: with starts {0, 12, 43}, offset
		// 2 and position 22, the row index is 20, the first start above 20 is 43 at i = 2, so the
		// section is 1.
		for (int i=0; i<sectionStarts.length; i++) {
			if ((position - offset) < sectionStarts[i]) {
				return i - 1;
			}
		}
		// Rows past every start belong to the last section; an empty list of starts gives -1.
		return sectionStarts.length - 1;
	}

	@Override
	public void setSelectedDate(Integer julianDay) {
		// The day is stored as an item of the current unit, so it compares equal to list items of
		// the same unit.
		selectedItem = julianDay == null ? null : createItem(julianDay);
	}

	@Override
	public boolean isReady() {
		return super.isReady();
	}

	@Override
	@Deprecated
	public void onShown() {
		// Uses the shared "default" reason, which only resumes a pause made under "default" or
		// when no pause reason is held.
		resetModeWithReason("default");
	}

	public synchronized void resetModeWithReason(String reason) {
		// Only the first pause reason is kept: after pauseModeWithReason("dialog"),
		// resetModeWithReason("refresh") does nothing and resetModeWithReason("dialog") resumes
		// and clears it.
		if (savedReason == null || savedReason.equals(reason)) {
			super.onShown();
			restorable = true;
			savedReason = null;
		}
	}

	@Override
	@Deprecated
	public void onHidden() {
		pauseModeWithReason("default");
	}

	public synchronized void pauseModeWithReason(String reason) {
		// The base adapter is paused on every call, even when a reason is already held.
		super.onHidden();
		if (restorable) {
			savedReason = reason;
			restorable = false;
		}
	}

	public void setUnit(DateUnit unit, boolean refresh) {
		// Setting the same unit again, or passing refresh as false, only stores the unit.
		boolean changed = !unit.equals(this.unit);
		this.unit = unit;
		if (changed && refresh) {
			// Rebuilds the selection as an item of the new unit so bindView's equals check still
			// finds it.
			setSelectedDate(selectedItem == null ? null : selectedItem.toDayNumber());
			refresh();
		}
	}

	private CalendarDate2 createItem(int julianDay) {
		switch (unit) {
			case DAY:
				return new CalendarDate(new CalendarTime(julianDay));
			case MONTH:
				return new YearMonth(new CalendarTime(julianDay));
			case YEAR:
				return new Year(new CalendarTime(julianDay));
			default:
				// nerver come.
				throw new RuntimeException(String.format("Unknown item unit. [%s]", unit));
		}
	}

	private CalendarDate2 createItem(Calendar cal) {
		switch (unit) {
			case DAY:
				return new CalendarDate(cal);
			case MONTH:
				return new YearMonth(cal);
			case YEAR:
				return new Year(cal);
			default:
				// nerver come.
				throw new RuntimeException(String.format("Unknown item unit. [%s]", unit));
		}
	}

	/**
	 * The values are the java.util.Calendar field constants DATE (5), MONTH (2) and YEAR (1),
	 * passed as the field argument of Calendar.add.
	 */
	private int getUnitStep() {
		switch (unit) {
			case DAY:
				return 5;
			case MONTH:
				return 2;
			case YEAR:
				return 1;
			default:
				// nerver come.
				throw new RuntimeException(String.format("Unknown item unit. [%s]", unit));
		}
	}

	@Override
	public void refresh() {
		// The list is centred on the selection, or on today when nothing is selected.
		final int julianDay = (selectedItem == null ? createItem(QuatefenDateUtils.getTodayJulianDay()) : selectedItem).toDayNumber();

		DateUnit u = unit;

		int step = getUnitStep();
		CalendarTime current = new CalendarTime();
		current.setJulianDay(julianDay);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(current.getMillisResolved(false));
		// In DAY unit this is cal.add(Calendar.DATE, -20), so the first item is twenty days before
		// the centre.
		cal.add(step, -20);

		// The leading boundary takes the first item's date, before the loop moves cal.
		final TermItem leadingItem = new LeadingItem(u, CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), current.gmtOffset));
		// 20 units before and after the selected date
		List<CalendarDate2> items = new ArrayList<CalendarDate2>();
		for (int i=0; i<40; i++) {
			items.add(createItem(cal));
			cal.add(step, 1);
		}
		// The extra add after the loop makes 41 items, from the centre minus 20 units to the
		// centre plus 20.
		items.add(createItem(cal));
		final TermItem trailingItem = new TrailingItem(u, CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), current.gmtOffset));
		// Boundary items are not added here; the delayed task attaches them after the scroll.
		clear();
		addAll(items);
		notifyDataSetChanged();

		// A weak reference keeps the pending task from holding the adapter alive.
		final WeakReference<DateListAdapter> adapterRef = new WeakReference<DateListAdapter>(this);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				DateListAdapter adapter = adapterRef.get();
				if (adapter == null) {
					return;
				}
				// ensureDate returns false after it has already reset the selection and started
				// another refresh, so this run stops.
				if (!adapter.ensureDate(julianDay, false)) {
					return;
				}
				adapter.prependTerminus(leadingItem);
				adapter.appendTerminus(trailingItem);
				// The reset is posted again so it runs after the list has taken in the boundary
				// items.
				adapter.getHandler().post(new Runnable() {
					@Override
					public void run() {
						DateListAdapter adapter = adapterRef.get();
						if (adapter != null) {
							adapter.resetModeWithReason("refresh");
						}
					}
				});
			}
		};
		// The 200 ms delay gives the list time to show the new items before scrolling to the
		// centre.
		getHandler().postDelayed(task, 200);
	}

	@Override
	public void onActionComplete() {
		CalendarDate2 item = selectedItem == null ? createItem(QuatefenDateUtils.getTodayJulianDay()) : selectedItem;
		// Redraws when the selection is on screen or can be scrolled to; only otherwise is the
		// whole list rebuilt.
		if (isVisible(item)) {
			notifyDataSetChanged();
		} else if (scrollIntoView(item, true)) {
			notifyDataSetChanged();
		} else {
			refresh();
		}
	}

	@Override
	protected void onLoadState(boolean prepend, boolean append) {
		// Section starts are raw adapter indexes that include boundary items; offset is applied
		// later when the starts are read.
		int count = getCount();
		List<Integer> sections = new ArrayList<Integer>();
		List<Integer> labels = new ArrayList<Integer>();
		Integer last = null;

		DateUnit u = unit;

		switch (u) {
			case DAY:
				for (int i=0; i<count; i++) {
					CalendarDate2 item = getItem(i);
					if (!(item instanceof TermItem)) {
						// The section label is year * 12 + month, and getHeaderView decodes it with %
						// 12 and / 12. For example, year 2024 and month 5 give 24293. This
						// round-trips only while getMonth stays within 0 to 11.
						if (last == null || !last.equals(item.getYear() * 12 + item.getMonth())) {
							last = item.getYear() * 12 + item.getMonth();
							sections.add(i);
							labels.add(item.getYear() * 12 + item.getMonth());
						}
					}
				}
				break;
			case MONTH:
				for (int i=0; i<count; i++) {
					CalendarDate2 item = getItem(i);
					if (!(item instanceof TermItem)) {
						if (last == null || !last.equals(item.getYear())) {
							last = item.getYear();
							sections.add(i);
							labels.add(item.getYear());
						}
					}
				}
				break;
			case YEAR:
				// セクション無し
				break;
			default:
				// never come
				throw new RuntimeException(String.format("Unknown item unit. [%s]", u));
		}

		// YEAR unit passes two empty lists, which leaves empty arrays rather than null.
		storeSections(sections, labels);
	}

	@Override
	public void setPosition(int position) {
		// The offset is added to every scroll target and subtracted from positions before they are
		// compared with section starts, for example to skip rows placed above the adapter's items.
		offset = position;
	}

	@Override
	protected String getLoadingText(ExpandableItem item) {
		// Boundary rows show one fixed character, whatever the item.
		return "\u25B2";
	}

	@Override
	protected String getErrorText(ExpandableItem item) {
		return "\u25BC";
	}

	/**
	 * 指定された直前/直後を読み込む
	 * @param direction 方向
	 * @param currentDay  現在の日
	 */
	private void loadAround(PageDirection direction, Integer currentDay) {
		List<CalendarDate2> currentItems = getItems();
		// Items already in the list are collected so the new page skips duplicates.
		Set<CalendarDate2> current = new LinkedHashSet<CalendarDate2>();
		if (currentItems != null) {
			current.addAll(currentItems);
		}

		ListView listView = ListViewHelper.asListView(getCurrentView());
		CalendarDate2 lastVisibleItem = null;
		if (listView != null) {
			// Only the first date item on screen is needed, so the loop breaks at the first match.
			for (int i = listView.getFirstVisiblePosition(), last = listView.getLastVisiblePosition(); i <= last; i++) {
				Object item = listView.getItemAtPosition(i);
				if (!(item instanceof TermItem) && item instanceof CalendarDate2) {
					lastVisibleItem = (CalendarDate2)item;
					break;
				}
			}
		}

		DateUnit u = unit;

		int step = getUnitStep();
		CalendarTime c = new CalendarTime();
		c.setJulianDay(currentDay);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(c.getMillisResolved(false));
		// For PREV the page covers the twenty units before currentDay; for NEXT it starts at
		// currentDay itself, which the duplicate check skips if it is already present.
		if (PageDirection.PREV.equals(direction)) {
			cal.add(step, -20);
		}

		final TermItem leadingItem = new LeadingItem(u, CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), c.gmtOffset));
		List<CalendarDate2> items = new ArrayList<CalendarDate2>();
		for (int i=0; i<20; i++) {
			CalendarDate2 item = createItem(cal);
			if (!current.contains(item)) {
				items.add(item);
			}
			cal.add(step, 1);
		}
		// After twenty steps cal is currentDay for PREV, or currentDay plus 20 units for NEXT.
		final TermItem trailingItem = new TrailingItem(u, CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), c.gmtOffset));
		if (PageDirection.PREV.equals(direction)) {
			addAll(0, items);
		} else {
			addAll(items);
		}

		// resize data (at most 100 items plus the two terminal items)
		if (getCount() > 102) {
			// Removal stays inside the boundary rows at index 0 and getCount() - 1, taking from
			// the end away from the new page.
			do {
				// prevの場合はtailが対象、nextの場合はheadが対象
				removeRaw(PageDirection.PREV.equals(direction) ? getCount() - 2 : 1);
			} while (getCount() > 102);
			// The trimmed end gets a new boundary item dated at its new edge item.
			if (PageDirection.PREV.equals(direction)) {
				CalendarDate2 lastItem = getItem(getCount() - 2);
				// update trailing
				appendTerminus(new TrailingItem(u, lastItem.toDayNumber()));
			} else {
				CalendarDate2 firstItem = getItem(1);
				// update leading
				prependTerminus(new LeadingItem(u, firstItem.toDayNumber()));
			}

			// Sections are rebuilt only here, because trimming shifts every index.
			onLoadState(PageDirection.PREV.equals(direction), !PageDirection.PREV.equals(direction));
		}

		// displayed position recovery
		Integer visiblePosition = null;
		// PREV searches forward from the top and NEXT backward from the bottom, so the saved item
		// is found nearest the side that grew.
		int position = PageDirection.PREV.equals(direction) ? 0 : getCount() - 1;

		int end = PageDirection.PREV.equals(direction) ? getCount() : -1;
		int step2 = PageDirection.PREV.equals(direction) ? 1 : -1;

		for (int i = position; i != end; i += step2) {
			CalendarDate2 item = getItem(i);
			if (!(item instanceof TermItem)) {
				// With no saved item, the first date item met from that side is used.
				if (lastVisibleItem == null || lastVisibleItem.equals(item)) {
					visiblePosition = i;
					break;
				}
			}
		}
		if (visiblePosition == null) {
			// Falls back to the first or last row inside the boundary items.
			visiblePosition = PageDirection.PREV.equals(direction) ? 1 : getCount() - 2;
		}

		if (PageDirection.PREV.equals(direction)) {
			// update leading
			prependTerminus(leadingItem);
		} else if (PageDirection.NEXT.equals(direction)) {
			// update trailing
			appendTerminus(trailingItem);
		}

		notifyDataSetChanged();

		// move visible position
		if (visiblePosition != null) {
			// scrollToItemTop adds the offset before passing the position on.
			scrollToItemTop(visiblePosition);
		}
	}

	private void storeSections(List<Integer> sections, List<Integer> labels) {
		// Both callers add starts and labels in pairs, so the sizes match; a mismatch clears both
		// arrays.
		if (sections.size() != labels.size()) {
			sectionStarts = null;
			sectionLabels = null;
			return;
		}
		int ms = sections.size();
		sectionStarts = new int[ms];
		sectionLabels = new Integer[ms];
		for (int i=0; i<ms; i++) {
			sectionStarts[i] = sections.get(i);
			sectionLabels[i] = labels.get(i);
		}
	}

	public int getOffset() {
		return offset;
	}

	@Override
	protected void scrollToItemTop(int position) {
		// Every scroll helper converts an adapter position to a list position by adding the
		// offset.
		super.scrollToItemTop(position + getOffset());
	}

	@Override
	protected void scrollToItemAt(int position, int offset) {
		super.scrollToItemAt(position + getOffset(), offset);
	}

	@Override
	protected void scrollToItem(int position) {
		super.scrollToItem(position + getOffset());
	}

	@Override
	protected void scrollToItemOffset(int position, int offset) {
		super.scrollToItemOffset(position + getOffset(), offset);
	}

	public boolean ensureDate(int julianday, boolean animate) {
		// When the date is not in the list, the selection moves to it and the list is rebuilt, and
		// false is returned.
		if (scrollToElement(createItem(julianday), animate)) {
			return true;
		}
		setSelectedDate(julianday);
		refresh();
		return false;
	}

	/**
	 * 選択処理.
	 */
	@Override
	public boolean isSelectionEnabled() {
		// Called for its side effect of moving to today; it always returns true.
		if (!ensureDate(QuatefenDateUtils.getTodayJulianDay(), true)) {
			// 選択日付変更
			setSelectedDate(QuatefenDateUtils.getTodayJulianDay());
			refresh();
		}
		return true;
	}

	/**
	 * 日付の位置に表示する。
	 * @param julianday
	 * @param animate
	 * @return 日付が見つかればtrue
	 */
	public boolean ensureDateAt(int julianday, boolean animate) {
		// Unlike ensureDate, a missing date leaves the list and the selection unchanged.
		return scrollIntoView(createItem(julianday), animate);
	}

	/**
	 * 境界項目
	 */
	protected abstract class TermItem extends CalendarDate implements ExpandableItem {
		// 最後に選択された時間
		private Integer selectedTime = null;
		/**
		 * Expanded state, switched by expand and collapse; starts as expanded.
		 */
		private boolean ready = true;

		// 時間の単位
		private final DateUnit unit;

		public TermItem(DateUnit unit) {
			// Placeholder date until setTime copies a real one in.
			super(0, 0, 0);
			this.unit = unit;
		}

		public void setTime(int julianday) {
			DateUnit u = unit;

			switch (u) {
				case DAY:
					selectedTime = julianday;
					break;
				case MONTH:
				{
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(new CalendarTime(julianday).getMillisResolved(false));
					// MONTH boundaries are moved to the first day of their month, YEAR boundaries
					// below to January 1, so they line up with the items they bound.
					cal.set(Calendar.DATE, 1);
					selectedTime = QuatefenDateUtils.toJulianDay(cal);
					break;
				}
				case YEAR:
				{
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(new CalendarTime(julianday).getMillisResolved(false));
					cal.set(Calendar.MONTH, Calendar.JANUARY);
					cal.set(Calendar.DATE, 1);
					selectedTime = QuatefenDateUtils.toJulianDay(cal);
					break;
				}
				default:
					// nerver come.
					throw new RuntimeException(String.format("Unknown item unit. [%s]", u));
			}

			// Copies the normalized day into the inherited year, month and day fields.
			CalendarTime time = new CalendarTime();
			time.setJulianDay(selectedTime);
			year = time.year;
			month = time.month;
			day = time.day;
		}

		@Override
		public int toDayNumber() {
			// A boundary whose time was never set reports today.
			return selectedTime != null ? selectedTime : QuatefenDateUtils.getTodayJulianDay();
		}

		@Override
		public void setParent(ExpandableItem parent) {
			// Only another boundary item can supply the time; any other parent throws.
			if (parent instanceof TermItem) {
				setTime(((TermItem)parent).toDayNumber());
			} else {
				throw new IllegalArgumentException("Update item must be TermItem.");
			}
		}

		@Override
		public boolean isExpanded() {
			return ready;
		}

		@Override
		public void expand() {
			ready = true;
		}

		@Override
		public void collapse() {
			ready = false;
		}
	}

	protected class LeadingItem extends TermItem {

		public LeadingItem(DateUnit unit) {
			super(unit);
		}

		public LeadingItem(DateUnit unit, int selectedItem) {
			super(unit);
			setTime(selectedItem);
		}

		@Override
		public boolean isCollapsible() {
			// Leading boundaries report collapsible and non-empty; trailing boundaries report the
			// opposite.
			return true;
		}

		@Override
		public boolean isEmpty2() {
			return false;
		}
	}

	protected class TrailingItem extends TermItem {

		public TrailingItem(DateUnit unit) {
			super(unit);
		}

		public TrailingItem(DateUnit unit, int selectedItem) {
			super(unit);
			setTime(selectedItem);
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
}
