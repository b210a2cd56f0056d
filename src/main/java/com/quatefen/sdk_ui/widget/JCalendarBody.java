/*
 * Shows only the day grid of a month calendar, with showHeader and showWeekHeader turned off, and
 * measures itself from its width. It keeps its own CalendarLayout, guarded by synchronized(this),
 * which setYearAndMonth and setStartDayOfWeek update and onMeasure configures and reads. The
 * measured height is the total height of the rows, optionally cut to drop trailing rows outside
 * the month. The untrimmed size is cached for getCalendarWidth and getCalendarHeight. maxWidth and
 * maxHeight become padding when the width exceeds them and are kept across state saves.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

/**
 * カレンダー本体の表示専用View
 */
public class JCalendarBody extends JCalendar implements IViewInstanceState {
	/** ログタグ */
	private static final String TAG = "JCalendarBody";

	/** カレンダーの描画管理 */
	private final CalendarLayout layout = new CalendarLayout();

	/** 幅最大値 */
	private int maxWidth = -1;
	/** 高さ最大値 */
	private int maxHeight = -1;
	/** カレンダー幅 */
	private Integer calendarWidth = null;
	/** カレンダー高さ */
	private Integer calendarHeight = null;
	/** 自動サイズ調整 */
	private boolean autoSize = true;

	/**
	 * @see IViewInstanceState.ViewSavedState
	 */
	protected static class SavedState extends IViewInstanceState.ViewSavedState {
		/** 幅最大値 */
		public int maxWidth;
		/** 高さ最大値 */
		public int maxHeight;

		/**
		 * Constructor called from {@link JCalendarBody#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		SavedState(Parcel in) {
			super(in, SavedState.class.getClassLoader());
		}

		@Override
		protected void writeInstanceState(Parcel out, int flags) {
			// Both limits are written and read in the same order. The -1 read fallback matches the
			// field defaults, and onMeasure turns any non-positive limit into padding -1.
			ParcelUtil.writeNullableInt(out, Integer.valueOf(maxWidth));
			ParcelUtil.writeNullableInt(out, Integer.valueOf(maxHeight));
		}

		@Override
		protected void readInstanceState(Parcel in) {
			maxWidth = ParcelUtil.readIntOrDefault(in, -1);
			maxHeight = ParcelUtil.readIntOrDefault(in, -1);
		}

		@SuppressWarnings("hiding")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			@Override
			public SavedState[] newArray(int length) {
				return new SavedState[length];
			}
		};
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public JCalendarBody(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 * @param attrs
	 */
	public JCalendarBody(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 */
	public JCalendarBody(Context context) {
		super(context);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.maxWidth = maxWidth;
		ss.maxHeight = maxHeight;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		this.maxWidth = ss.maxWidth;
		this.maxHeight = ss.maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 幅をセットする
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Space beyond a limit becomes padding: width 1080 with maxWidth 900 gives 180, while
		// width 800 gives -1. The page is configured as width by width, so maxHeight is also
		// compared with the width.
		int paddingWidth = (this.maxWidth > 0 && width >= this.maxWidth ? width - this.maxWidth : -1);
		int paddingHeight = (this.maxHeight > 0 && width >= this.maxHeight ? width - this.maxHeight : -1);
		setPaddingWidth(paddingWidth);
		setPaddingHeight(paddingHeight);

		// 高さをセットする
		int height = width;
		// The lock keeps the month and week start from changing while the layout is configured and
		// read.
		synchronized (this) {
			CalendarLayout layout = this.layout;
			configurePage(getContext(), layout, width, width, paddingWidth, paddingHeight);

			// calendarHeight keeps the full grid height, taken before any trimming below.
			int rowsHeight = Math.round(layout.getRowHeight() * layout.rows);
			this.calendarWidth = Integer.valueOf(width);
			this.calendarHeight = Integer.valueOf(rowsHeight);

			// 自動サイズ調整しない場合は、月末の余り行を除いた高さにする
			if(!this.autoSize) {
				// Walks up from the last row while isCellInMonth(0, at) is false, setting the
				// height to the rows above it. With 6 rows where only the last fails the check,
				// the height becomes 5 row heights.
				for (int at = layout.rows - 1; at >= 0 && !layout.isCellInMonth(0, at); at--) {
					rowsHeight = Math.round(layout.getRowHeight() * at);
				}
			}

			// サイズが0の場合は幅をそのまま高さとする
			if(rowsHeight != 0) {
				height = rowsHeight;
			}
		}
		setMeasuredDimension(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, heightMeasureSpec));
	}

	@Override
	protected void configurePage(Context context, CalendarLayout layout, int width, int height) {
		super.configurePage(context, layout, width, height);

		// Only the day cells are drawn, and the layout's autoSize follows disableAutoSize.
		layout.showWeekHeader = false;
		layout.showHeader = false;
		layout.autoSize = this.autoSize;
	}

	@Override
	public void setYearAndMonth(int year, int month) {
		super.setYearAndMonth(year, month);

		synchronized (this) {
			// requestLayout follows because a new month can change the row count and so the
			// height.
			this.layout.setYearMonth(year, month);
		}
		requestLayout();
	}

	@Override
	public void setStartDayOfWeek(StartDayOfWeek startDayOfWeek) {
		super.setStartDayOfWeek(startDayOfWeek);

		synchronized (this) {
			CalendarLayout layout = this.layout;
			if(startDayOfWeek == null) {
				// weekStart is the StartDayOfWeek value plus one, and null is treated as Sunday.
				layout.weekStart = StartDayOfWeek.SUNDAY.value().intValue() + 1;
			}
			else {
				layout.weekStart = startDayOfWeek.value().intValue() + 1;
			}
			// Rebuilding the current month applies the new week start to the grid.
			layout.setYearMonth(layout.year, layout.month);
		}
		requestLayout();
	}

	@Override
	protected int getCalendarWidth() {
		// Before the first measure these fall back to the superclass values.
		return this.calendarWidth != null ? this.calendarWidth.intValue() : super.getCalendarWidth();
	}

	@Override
	protected int getCalendarHeight() {
		return this.calendarHeight != null ? this.calendarHeight.intValue() : super.getCalendarHeight();
	}

	/**
	 * 表示最大幅を設定します
	 * @param maxWidth
	 */
	public void setMaxWidth(int maxWidth) {
		// Read on the next measure; this setter does not request a layout itself.
		this.maxWidth = maxWidth;
	}

	/**
	 * 表示最大高さを設定します
	 * @param maxHeight
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/**
	 * 月末の余り行を表示せず、その分の高さを詰めるようにします。
	 */
	public void disableAutoSize() {
		// Takes effect on the next measure pass, through onMeasure and configurePage.
		this.autoSize = false;
	}
}
