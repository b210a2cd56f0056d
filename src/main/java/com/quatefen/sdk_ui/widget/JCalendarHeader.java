/*
 * Draws only the header part of a month calendar, with day cells hidden and an opaque background.
 * Its height comes from its own CalendarLayout. onMeasure turns maxWidth and maxHeight into
 * padding as the body view does, configures the layout as a width-by-width page, and uses the
 * layout's left plus top padding as the height. The layout is guarded by synchronized(this) and
 * updated by setYearAndMonth and setStartDayOfWeek. The executor and event-list setters have empty
 * bodies, and the two limits are saved across state restores.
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
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;

import java.util.concurrent.ExecutorService;

/**
 * カレンダーのヘッダー部分描画専用View
 */
public class JCalendarHeader extends JCalendar implements IViewInstanceState {
	/** ログタグ */
	private static final String TAG = "JCalendarHeader";

	/** カレンダーの描画管理 */
	private final CalendarLayout layout = new CalendarLayout();

	/** 幅最大値 */
	private int maxWidth = -1;
	/** 高さ最大値 */
	private int maxHeight = -1;

	/**
	 * @see IViewInstanceState.ViewSavedState
	 */
	protected static class SavedState extends IViewInstanceState.ViewSavedState {
		/** 幅最大値 */
		public int maxWidth;
		/** 高さ最大値 */
		public int maxHeight;

		/**
		 * Constructor called from {@link JCalendarHeader#onSaveInstanceState()}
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
			ParcelUtil.writeNullableInt(out, Integer.valueOf(maxWidth));
			ParcelUtil.writeNullableInt(out, Integer.valueOf(maxHeight));
		}

		@Override
		protected void readInstanceState(Parcel in) {
			maxWidth = ParcelUtil.readIntOrDefault(in, -1);
			// The -1 fallback matches the field defaults, which onMeasure treats as no limit.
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
	public JCalendarHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 * @param attrs
	 */
	public JCalendarHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 */
	public JCalendarHeader(Context context) {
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
		// State saved by some other class goes to the superclass untouched.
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
		// A limit larger than the width, or a non-positive limit, gives -1. maxHeight is compared
		// with the width because the page is configured as width by width.
		int paddingWidth = (this.maxWidth > 0 && width >= this.maxWidth ? width - this.maxWidth : -1);
		int paddingHeight = (this.maxHeight > 0 && width >= this.maxHeight ? width - this.maxHeight : -1);
		setPaddingWidth(paddingWidth);
		setPaddingHeight(paddingHeight);

		// 高さをセットする
		int height = 0;
		int nextHeight = 0;
		synchronized (this) {
			CalendarLayout layout = this.layout;
			// The height is read both before and after configuring so that a change can be
			// detected.
			height = Math.round(layout.getPaddingLeft() + layout.getPaddingTop());

			configurePage(getContext(), layout, width, width, paddingWidth, paddingHeight);

			nextHeight = Math.round(layout.getPaddingLeft() + layout.getPaddingTop());
		}
		setMeasuredDimension(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(nextHeight, heightMeasureSpec));
		// A zero height before configuring, as on the first measure, skips the redraw. Otherwise a
		// changed header height forces one.
		if (height != 0 && height != nextHeight) {
			invalidate();
		}
	}

	@Override
	protected void configurePage(Context context, CalendarLayout layout, int width, int height) {
		super.configurePage(context, layout, width, height);

		// backgroundAlpha 255 makes the header background fully opaque.
		layout.showDays = false;
		layout.backgroundAlpha = 255;
	}

	@Override
	public void setYearAndMonth(int year, int month) {
		super.setYearAndMonth(year, month);

		// Unlike the body view, no requestLayout follows a month change here.
		synchronized (this) {
			this.layout.setYearMonth(year, month);
		}
	}

	@Override
	public void setStartDayOfWeek(StartDayOfWeek startDayOfWeek) {
		super.setStartDayOfWeek(startDayOfWeek);

		synchronized (this) {
			CalendarLayout layout = this.layout;
			if(startDayOfWeek == null) {
				// Null is treated as Sunday, and weekStart is the value plus one. The current
				// month is then rebuilt so the new start is applied.
				layout.weekStart = StartDayOfWeek.SUNDAY.value().intValue() + 1;
			}
			else {
				layout.weekStart = startDayOfWeek.value().intValue() + 1;
			}
			layout.setYearMonth(layout.year, layout.month);
		}
	}

	/**
	 * 表示最大幅を設定します
	 * @param maxWidth
	 */
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	/**
	 * 表示最大高さを設定します
	 * @param maxHeight
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	@Override
	public void setExecutorService(ExecutorService executorService) {
	}

	@Override
	public void setEventListLoader(EventListCache eventListLoader) {
	}
}
