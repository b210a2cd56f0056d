/*
 * Button drawn as a rounded plain drawable with a symbol, set up from four layout attributes:
 * symbol type, shape type, whether the symbol uses the text color, and whether the frame is left
 * out. After JButton styles the button, onEventChanged replaces its background with that drawable,
 * both on construction and on each theme change. The four values are saved and restored with the
 * view state.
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
 * ハンバーガーボタンです。
 */
public class JHamburgerButton extends JButton implements IViewInstanceState {

	/**
	 * シンボル種別
	 */
	protected int symbolType;
	/**
	 * シェイプ種別
	 */
	protected int shapeType;
	/**
	 * シンボルをテキストカラーにするか
	 */
	protected boolean symbolIsTextColor;
	/**
	 * 枠線はない
	 */
	protected boolean noneFrame;

	public JHamburgerButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	public JHamburgerButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	public JHamburgerButton(final Context context) {
		super(context);
	}

	/**
	 * Reads attributes first and applies the theme last, so the drawable is built from the values
	 * just read.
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
		// Without attributes all four settings keep their defaults: 0 for both types and false for
		// both flags.
		if(attrs == null) return;
		TypedArray a = null;
		try{
			// The values come from the JSignButton styleable set, so changing that set's
			// attributes changes this button as well.
			a = context.obtainStyledAttributes(attrs, StyleableIds.JSignButton);
			this.symbolType = a.getInt(StyleableIds.JSignButton_symbolType, 0);
			this.shapeType = a.getInt(StyleableIds.JSignButton_shapeType, 0);
			this.symbolIsTextColor = a.getBoolean(StyleableIds.JSignButton_symbolIsTextColor, false);
			this.noneFrame = a.getBoolean(StyleableIds.JSignButton_noneFrame, false);
		} finally {
			if(a != null) a.recycle();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.symbolType = this.symbolType;
		ss.shapeType = this.shapeType;
		ss.symbolIsTextColor = this.symbolIsTextColor;
		ss.noneFrame = this.noneFrame;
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
		this.symbolType = ss.symbolType;
		this.shapeType = ss.shapeType;
		this.symbolIsTextColor = ss.symbolIsTextColor;
		this.noneFrame = ss.noneFrame;
	}

	protected static class SavedState extends ViewSavedState {
		public int symbolType;
		public int shapeType;
		public boolean symbolIsTextColor;
		public boolean noneFrame;

		SavedState(Parcelable superState) {
			super(superState);
		}
		SavedState(Parcel source) {
			super(source, SavedState.class.getClassLoader());
		}
		@Override
		protected void writeInstanceState(Parcel dest, int flags) {
			// Ints and booleans are written as nullable values and read back with defaults 0 and
			// false in the same order; reordering either side would assign values to the wrong
			// fields.
			ParcelUtil.writeNullableInt(dest, this.symbolType);
			ParcelUtil.writeNullableInt(dest, this.shapeType);
			ParcelUtil.writeNullableBoolean(dest, this.symbolIsTextColor);
			ParcelUtil.writeNullableBoolean(dest, this.noneFrame);
		}
		@Override
		protected void readInstanceState(Parcel in) {
			this.symbolType = ParcelUtil.readIntOrDefault(in, 0);
			this.shapeType = ParcelUtil.readIntOrDefault(in, 0);
			this.symbolIsTextColor = ParcelUtil.readBooleanOrDefault(in, false);
			this.noneFrame = ParcelUtil.readBooleanOrDefault(in, false);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}

	@Override
	public void onEventChanged(ThemeSource design) {
		// The parent applies the theme first, and the background set below replaces the one it
		// chose.
		super.onEventChanged(design);

		// Every setting is passed through unchanged, so the meaning of each type number is left to
		// DrawableFactory.
		setBackgroundDrawable(DrawableFactory.createRoundPlainDrawable(this.getContext(), design, null, this.shapeType, this.symbolType, this.symbolIsTextColor, this.noneFrame));
	}
}
