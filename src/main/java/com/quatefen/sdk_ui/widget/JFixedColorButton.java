/*
 * Button whose text and background colors can be fixed from layout attributes, overriding the
 * theme. Each color is null unless its attribute is present. onEventChanged first lets JButton
 * apply the theme, then replaces only the text color or background that is non-null, so an unset
 * color keeps following the theme. Both colors are saved and restored with the view state, null
 * included.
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
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.IViewInstanceState;

/**
 * カラーパレットに対応したボタンです。
 */
public class JFixedColorButton extends JButton implements IViewInstanceState {
	/**
	 * 前景色
	 */
	protected Integer foregroundColor;
	/**
	 * 背景色
	 */
	protected Integer backgroundColor;

	public JFixedColorButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	public JFixedColorButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	public JFixedColorButton(final Context context) {
		super(context);
	}

	/**
	 * Reads the attributes through init and then applies the current theme, so the fixed colors
	 * are in place from the start.
	 */
	@Override
	protected void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		// カスタム属性を読み込みます。
		init(context, attrs);

		// デザインを適用します。
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}

	@Override
	protected void init(final Context context, final AttributeSet attrs) {
		super.init(context, attrs);
		// Without attributes both colors stay null and the button looks like a plain themed
		// JButton.
		if(attrs == null) return;
		TypedArray a = null;
		try{
			a = context.obtainStyledAttributes(attrs, StyleableIds.JFixedColorButton);
			// hasValue decides between null and a color; the white fallback passed to getColor is
			// not what an absent attribute yields, since absence gives null.
			this.backgroundColor = a.hasValue(StyleableIds.JFixedColorButton_backgroundColor) ? a.getColor(StyleableIds.JFixedColorButton_backgroundColor, 0xFFFFFFFF) : null;
			this.foregroundColor = a.hasValue(StyleableIds.JFixedColorButton_foregroundColor) ? a.getColor(StyleableIds.JFixedColorButton_foregroundColor, 0xFFFFFFFF) : null;
		} finally {
			if(a != null) a.recycle();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.backgroundColor = this.backgroundColor;
		ss.foregroundColor = this.foregroundColor;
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
		this.backgroundColor = ss.backgroundColor;
		this.foregroundColor = ss.foregroundColor;
	}

	protected static class SavedState extends ViewSavedState {
		public Integer backgroundColor;
		public Integer foregroundColor;

		SavedState(Parcelable superState) {
			super(superState);
		}
		SavedState(Parcel source) {
			super(source, SavedState.class.getClassLoader());
		}
		@Override
		protected void writeInstanceState(Parcel dest, int flags) {
			// Nullable writes keep the absent-color case, and the read order matches the write
			// order.
			ParcelUtil.writeNullableInt(dest, this.backgroundColor);
			ParcelUtil.writeNullableInt(dest, this.foregroundColor);
		}
		@Override
		protected void readInstanceState(Parcel in) {
			this.backgroundColor = ParcelUtil.readNullableInt(in);
			this.foregroundColor = ParcelUtil.readNullableInt(in);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}

	@Override
	public void onEventChanged(ThemeSource design) {
		super.onEventChanged(design);

		// Runs after super.onEventChanged so the fixed colors win over the theme's on every theme
		// change.
		if(this.foregroundColor != null){
			this.setTextColor(this.foregroundColor);
		}
		if(this.backgroundColor != null){
			// The background becomes a number drawable built from the fixed color and the current
			// design.
			setBackgroundDrawable(DrawableFactory.createNumberDrawable(this.getContext(), design, null, this.backgroundColor));
		}
	}
}
