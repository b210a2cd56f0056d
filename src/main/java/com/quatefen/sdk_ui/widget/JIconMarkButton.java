/*
 * Button that can show an event mark or icon as its background in place of its label. setMark,
 * setIcon, state restore and theme events each rebuild the background through
 * DrawableFactory.createMarkDrawable with the current mark and icon, and onDraw hides the text
 * while either is set. Mark and icon go through SavedState, so a recreated view shows the same
 * decoration.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.drawing.EventIconDrawable;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.IViewInstanceState;

/**
 * 公開用API： アイコン/図形マーク付きボタン
 */
public class JIconMarkButton extends JButton implements EventIconDrawable.RenderCallback, IViewInstanceState {

	/**
	 * マーク
	 */
	private EventMark mark = null;

	/**
	 * アイコン
	 */
	private EventIcon icon = null;

	/**
	 * 文字色の適用状態. <br>
	 * 0: 未適用, 1: マーク表示中, 2: アイコン表示中,
	 * 3: テーマの文字色を適用済み
	 */
	private int colorMode = 0;

	public JIconMarkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public JIconMarkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JIconMarkButton(Context context) {
		super(context);
	}

	@Override
	protected void readAttributes(Context context, AttributeSet attrs, int defStyleRes) {
		// The three ignore flags are set before onEventChanged runs, so that first call already
		// sees them; mark and icon are still null at this point.
		init(context, attrs);
		ignoreImage = true;
		ignoreBackground = true;
		ignoreTextColor = true;
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Text color is set after super.onDraw, so it takes effect from the next draw. A mark wins
		// over an icon, and either one makes the label transparent. Only when neither is set does
		// the theme's button text color come back, black if unset. colorMode 3 keeps it from being
		// set again on every draw.
		if (mark != null) {
			setTextColor(Color.TRANSPARENT);
			colorMode = 1;
		} else if (icon != null) {
			setTextColor(Color.TRANSPARENT);
			colorMode = 2;
		} else if (colorMode != 3) {
			CalendarColorSet colorSet = ThemeManager.getInstance().getColorSetHolder().getColorSet();
			setTextColor(colorSet.button_text_color == null ? Color.BLACK : colorSet.button_text_color);
			colorMode = 3;
		}
	}

	public void setMark(EventMark mark) {
		// Rebuilds the background with the new mark. Passing null removes the mark, and the next
		// draw brings back the theme text color unless an icon is set.
		this.mark = mark;
		onEventChanged(ThemeManager.getInstance().getThemeSource());
		invalidate();
	}

	public EventMark getMark() {
		return mark;
	}

	public void setIcon(EventIcon icon) {
		// Same rebuild as setMark, for the icon.
		this.icon = icon;
		onEventChanged(ThemeManager.getInstance().getThemeSource());
		invalidate();
	}

	public EventIcon getIcon() {
		return icon;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.icon = icon;
		savedState.mark = mark;
		return savedState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// Restoring rebuilds the background so the drawable reflects these values.
		icon = savedState.icon;
		mark = savedState.mark;
		onEventChanged(ThemeManager.getInstance().getThemeSource());
		invalidate();
	}

	@Override
	public void onEventChanged(ThemeSource data) {
		super.onEventChanged(data);
		// super applies the theme first. The background is then replaced by the mark drawable,
		// with this view passed in to receive its render callbacks.
		setBackgroundDrawable(DrawableFactory.createMarkDrawable(getContext(), null, null, mark, icon, this));
	}

	@Override
	public void onIconRendered(final EventIcon icon, boolean isFirst) {
		if (!isFirst) {
			ValueUtils.equalsNullable(this.icon, icon);
		}
	}

	@Override
	public void onMarkRendered(final EventMark mark, boolean isFirst) {
		if (!isFirst) {
			ValueUtils.equalsNullable(this.mark, mark);
		}
	}

	protected static class SavedState extends ViewSavedState {
		public EventIcon icon;
		public EventMark mark;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in) {
			super(in, SavedState.class.getClassLoader());
		}

		@Override
		protected void writeInstanceState(Parcel out, int flags) {
			// Icon is written before mark and read back in the same order, and either may be null.
			ParcelUtil.writeNullableParcelable(out, icon, flags);
			ParcelUtil.writeNullableParcelable(out, mark, flags);
		}

		@Override
		protected void readInstanceState(Parcel in) {
			icon = ParcelUtil.<EventIcon>readNullableParcelable(in, EventIcon.class.getClassLoader());
			mark = ParcelUtil.<EventMark>readNullableParcelable(in, EventMark.class.getClassLoader());
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
