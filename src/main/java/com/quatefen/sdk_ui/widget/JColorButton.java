/*
 * Button whose background is a badge drawable filled with one of three colors, chosen on every
 * onEventChanged call. It uses an explicit color if set, else the palette entry selected by
 * colorCode, else the theme color set's title color. The setters keep at most one of color and
 * colorCode non-null and reapply the current theme at once, and boxPadding is passed to the badge
 * in every case. The three fields, nulls included, are saved and restored with the view state, so
 * the same branch is taken after a restore.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds.StyleableIds;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * カラーパレットに対応したボタンです。
 */
public class JColorButton extends JButton implements IViewInstanceState {
	/**
	 * カラーパレットコード
	 */
	protected Integer colorCode;
	/**
	 * カラーコード
	 */
	protected Integer color;
	/**
	 * ボックスパディング
	 */
	protected Integer boxPadding = 10;

	public JColorButton(final Context context) {
		super(context);
	}
	public JColorButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	public JColorButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Hook overridden from JButton: the parent's init runs before the custom attribute is read,
	 * and the theme is applied last so the badge uses the padding just read.
	 */
	@Override
	protected void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		// カスタム属性を読み込みます。
		init(context, attrs);

		// When attributes exist but omit boxPadding it becomes 12; only a view built without
		// attributes keeps the field's initial 10.
		if(attrs != null){
			TypedArray a = null;
			try{
				a = context.obtainStyledAttributes(attrs, StyleableIds.JColorButton);
				this.boxPadding = a.getInteger(StyleableIds.JColorButton_boxPadding, 12);

			} finally {
				if(a != null) a.recycle();
			}
		}

		// デザインを適用します。
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.colorCode = this.colorCode;
		ss.color = this.color;
		ss.boxPadding = this.boxPadding;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		this.colorCode = ss.colorCode;
		this.color = ss.color;
		this.boxPadding = ss.boxPadding;
	}

	protected static class SavedState extends ViewSavedState {
		public Integer colorCode;
		public Integer color;
		public Integer boxPadding;

		SavedState(Parcelable superState) {
			super(superState);
		}
		SavedState(Parcel source) {
			super(source, SavedState.class.getClassLoader());
		}
		@Override
		protected void writeInstanceState(Parcel dest, int flags) {
			// Nullable ints keep null apart from zero, which matters because null decides the
			// branch in onEventChanged; the values are read back in the same order.
			ParcelUtil.writeNullableInt(dest, this.colorCode);
			ParcelUtil.writeNullableInt(dest, this.color);
			ParcelUtil.writeNullableInt(dest, this.boxPadding);
		}
		@Override
		protected void readInstanceState(Parcel in) {
			this.colorCode = ParcelUtil.readNullableInt(in);
			this.color = ParcelUtil.readNullableInt(in);
			this.boxPadding = ParcelUtil.readNullableInt(in);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}

	/**
	 * カラーパレットコードを設定します。
	 */
	public void setColorCode(int colorCode) {
		// Clearing color is needed because color wins over colorCode in onEventChanged; for
		// example, setColorCode(3) after setColor makes the badge use palette entry 3.
		this.colorCode = colorCode;
		this.color = null;
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}
	/**
	 * カラーコードを設定します。
	 */
	public void setColor(int color) {
		this.color = color;
		this.colorCode = null;
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}
	/**
	 * カラーコード/ボックスパディングを設定します。
	 */
	public void setColor(int color, int boxPadding) {
		// Like setColor(int), but also replaces the padding before the theme is reapplied.
		this.color = color;
		this.colorCode = null;
		this.boxPadding = boxPadding;
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}

	@Override
	public void onEventChanged(ThemeSource design) {
		// The parent styles the button first; the badge background set below replaces the
		// background it chose.
		super.onEventChanged(design);

		// Precedence is color, then colorCode, then the color set's title color as the fill.
		if(this.color != null) {
			CalendarColorSet colors = design.getColorSet();
			setBackgroundDrawable(DrawableFactory.createBadgeDrawable(this.getContext(), null, null, false, this.color, colors.line_color, this.boxPadding	));
		} else
		if(this.colorCode == null){
			// カラーセット。背景色を提供します。
			// 背景色はカラーセットの文字色とする
			CalendarColorSet colors = design.getColorSet();
			setBackgroundDrawable(DrawableFactory.createBadgeDrawable(this.getContext(), null, null, false, colors.title_color, colors.line_color, this.boxPadding));
		}else{
			// デザイン。カスタムカラーを提供します。
			ThemeColors colorPalette = design.getPaletteHolder();
			CalendarColorSet colors = colorPalette.getPalette();
			// Only this branch reads the palette, and its line color comes from the palette's own
			// color set instead of design.getColorSet().
			setBackgroundDrawable(DrawableFactory.createBadgeDrawable(this.getContext(), null, null, false, colorPalette.getPaletteColor(this.colorCode), colors.line_color, this.boxPadding));
		}
	}
}
