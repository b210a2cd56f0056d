/*
 * Themed check box: it reads the largeIcon attribute, then styles itself from the current
 * ThemeManager theme through onEventChanged, which a theme change can call again. The text gets
 * the theme typeface, optional bold and the color set's title color, while three flags choose the
 * button image. When colorCheck is true, the caller's float drawable stays and theme updates leave
 * the button image alone; otherwise smallIcon, then largeIcon, picks an inset themed drawable,
 * falling back to the plain one. All three flags survive instance-state save and restore through
 * SavedState.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds.StyleableIds;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * テーマに対応したチェックボックスを提供します。
 */
public class JCheckBox extends CheckBox implements IViewInstanceState, EventHandler {
	/**
	 * アイコンを大きくするフラグ
	 */
	private boolean largeIcon = false;
	/**
	 * チェックを色で表現するフラグ
	 */
	private boolean colorCheck = false;
	/**
	 * アイコンを小さくするフラグ
	 */
	private boolean smallIcon = false;
	/**
	 * Only sets the flag; the button image changes on the next onEventChanged call, where
	 * smallIcon takes priority over largeIcon.
	 */
	public void setSmallIcon() {
		this.smallIcon = true;
	}

	public JCheckBox(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}
	public JCheckBox(final Context context, final AttributeSet attrs) {
		// Supplies the platform check box style as the default style attribute, so both shorter
		// constructors end in the three-argument one and run init once.
		this(context, attrs, android.R.attr.checkboxStyle);
	}
	public JCheckBox(final Context context) {
		this(context, null);
	}
	protected void init(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		readAttributes(context, attrs);
		// The theme is applied after attributes are read, so largeIcon already counts when the
		// button drawable is chosen.
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}
	protected void readAttributes(final Context context, final AttributeSet attrs) {
		// Without attributes, as with the one-argument constructor, largeIcon keeps its default
		// false.
		if(attrs == null) return;
		TypedArray a = null;
		try{
			a = context.obtainStyledAttributes(attrs, StyleableIds.JCheckBox);
			this.largeIcon = a.getBoolean(StyleableIds.JCheckBox_largeIcon, false);
		} finally {
			// The typed array is recycled even when reading it throws.
			if(a != null) a.recycle();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.largeIcon = this.largeIcon;
		ss.colorCheck = this.colorCheck;
		ss.smallIcon = this.smallIcon;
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
		this.largeIcon = ss.largeIcon;
		this.smallIcon = ss.smallIcon;
		this.colorCheck = ss.colorCheck;
	}

	protected static class SavedState extends ViewSavedState {
		public boolean largeIcon;
		public boolean colorCheck;
		public boolean smallIcon;

		SavedState(Parcelable superState) {
			super(superState);
		}
		SavedState(Parcel source) {
			super(source, SavedState.class.getClassLoader());
		}
		@Override
		protected void writeInstanceState(Parcel dest, int flags) {
			// Write and read order must match: largeIcon, colorCheck, smallIcon.
			ParcelUtil.writeNullableBoolean(dest, this.largeIcon);
			ParcelUtil.writeNullableBoolean(dest, this.colorCheck);
			ParcelUtil.writeNullableBoolean(dest, this.smallIcon);
		}
		@Override
		protected void readInstanceState(Parcel in) {
			this.largeIcon = ParcelUtil.readBooleanOrDefault(in, false);
			this.colorCheck = ParcelUtil.readBooleanOrDefault(in, false);
			this.smallIcon = ParcelUtil.readBooleanOrDefault(in, false);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
	}

	public void setColorCheck(boolean checked, CalendarColorSet colors, float size) {
		this.colorCheck = checked;
		// true installs a float button drawable built from the given colors and size; false clears
		// the flag and reapplies the current theme, which puts the themed button image back.
		if(checked) {
			setButtonDrawable(DrawableFactory.createFloatButtonDrawable(getContext(), null, colors, size));
		} else {
			onEventChanged(ThemeManager.getInstance().getThemeSource());
		}
	}

	@Override
	public void onEventChanged(ThemeSource design) {
		// カラーパレット。背景色とそれ以外の色を提供します。
		ThemeColors colorPalette = design.getPaletteHolder();
		// 現在有効なカラーセット。前景色を提供します。
		CalendarColorSet colors = design.getColorSet();
		// 標準のタイプフェイス。
		Typeface type = design.getTypeface();

		// フォントパディングを削除
		setIncludeFontPadding(false);

		// タイプフェイスの更新
		setTypeface(type);

		// サブピクセルに合わせます
		getPaint().setSubpixelText(true);

		// 文字スタイルの更新(太字)
		FontSpec fs = design.getFont();
		// A theme without a font spec leaves the fake-bold setting as it was.
		if(fs != null){
			getPaint().setFakeBoldText(fs.bold);
		}

		setTextColor(colors.title_color);

		// 背景色は変更しない
		if(!this.colorCheck) {
			// Reached only when colorCheck is off; smallIcon is tested first, so with both flags
			// set the insets are 12 on each side rather than 7, and with neither the plain themed
			// drawable is used.
			if(this.smallIcon) {
				setButtonDrawable(DrawableFactory.createInsetButtonDrawable(this.getContext(), design, null, 12, 12, 12, 12));
			} else if(this.largeIcon) {
				setButtonDrawable(DrawableFactory.createInsetButtonDrawable(this.getContext(), design, null, 7, 7, 7, 7));
			} else {
				setButtonDrawable(DrawableFactory.createButtonDrawable(this.getContext(), design, null));
			}
		}
	}
}
