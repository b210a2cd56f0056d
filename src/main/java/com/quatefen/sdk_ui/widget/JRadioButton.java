/*
 * Radio button styled from the current theme when it is built: the theme typeface, fake bold from
 * the theme font, the title text color, and a button drawable that is inset when the largeIcon
 * attribute is set. largeIcon is read from XML before the first onEventChanged, so the matching
 * drawable is chosen from the start. The flag is also saved and restored with the view state.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;

/**
 * 公開用API： ラジオボタン
 */
public class JRadioButton extends RadioButton implements IViewInstanceState, EventHandler {
	/** ラージ・アイコン */
	private boolean largeIcon = false;

	public JRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	public JRadioButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.radioButtonStyle);
	}

	public JRadioButton(Context context) {
		this(context, null);
	}

	protected void initView(Context context, AttributeSet attrs, int defStyle) {
		// 属性の読み込み
		readAttributes(context, attrs);
		// デザイン設定
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}

	protected void readAttributes(Context context, AttributeSet attrs) {
		// Without XML attributes largeIcon stays false. The TypedArray is recycled in finally even
		// if reading fails.
		if(attrs == null) {
			return;
		}
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JRadioButton);
			largeIcon = a.getBoolean(ResourceIds.StyleableIds.JRadioButton_largeIcon, false);
		}finally{
			if(a != null)
				a.recycle();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.largeIcon = largeIcon;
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
		// Only the flag is restored; the button drawable is built from it on the next
		// onEventChanged call.
		this.largeIcon = ss.largeIcon;
	}

	@Override
	public void onEventChanged(ThemeSource data) {
		data.getPaletteHolder();
		CalendarColorSet color = data.getColorSet();
		Typeface typeface = data.getTypeface();

		// Font padding is turned off and subpixel text on. Fake bold is set only when the theme
		// supplies a font; otherwise the paint keeps its earlier setting.
		setIncludeFontPadding(false);
		setTypeface(typeface);
		getPaint().setSubpixelText(true);
		FontSpec font = data.getFont();
		if(font != null)
			getPaint().setFakeBoldText(font.bold);
		setTextColor(color.title_color);
		if (largeIcon) {
			// Large icons use the inset variant, with insets 4, 4, 4, 0 passed to the factory.
			setButtonDrawable(DrawableFactory.createInsetButtonDrawable(getContext(), data, null, 4, 4, 4, 0));
		} else {
			setButtonDrawable(DrawableFactory.createPlainButtonDrawable(getContext(), data, null));
		}
	}

	protected static class SavedState extends ViewSavedState {
		public boolean largeIcon;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in) {
			super(in, SavedState.class.getClassLoader());
		}

		@Override
		protected void writeInstanceState(Parcel out, int flags) {
			// Written with the nullable-boolean helper and read back with false as the default.
			ParcelUtil.writeNullableBoolean(out, largeIcon);
		}

		@Override
		protected void readInstanceState(Parcel in) {
			largeIcon = ParcelUtil.readBooleanOrDefault(in, false);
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
