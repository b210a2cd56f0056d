/*
 * A themed Android button. It reads its flags, optional alphas and border scale from XML
 * attributes, then applies the current theme through onEventChanged. That step sets the typeface,
 * a four-state text color list and a background drawable, and passes the theme on to compound
 * drawables that handle theme events. The red, blue and gray flags pick which color set entries
 * are used, with red winning over blue and blue over gray. When adjustText is on, changes of size,
 * typeface, text or text size run fitText, which scales the text from a remembered default size to
 * fit the current bounds.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ViewScaler;

/**
 * ボタンカスタマイズクラス
 */
public class JButton extends Button implements IViewInstanceState, EventHandler {
	/** ボタン種類 */
	public enum ButtonType {
		/**
		 * setButtonType clears all three color flags for DEFAULT, while OK, CANCEL and ACTION set
		 * red, gray and blue respectively.
		 */
		DEFAULT,
		OK,
		CANCEL,
		ACTION
	}

	/** ノーマルボタン */
	protected static final int[] STATE_NORMAL = new int[] {
			android.R.attr.state_enabled,
			-android.R.attr.state_pressed,
			-android.R.attr.state_selected
	};

	/** 選択状態 */
	protected static final int[] STATE_SELECTED = new int[] {
			android.R.attr.state_enabled,
			-android.R.attr.state_pressed,
			android.R.attr.state_selected
	};

	/** 押下状態 */
	protected static final int[] STATE_PRESSED = new int[] {
			android.R.attr.state_enabled,
			android.R.attr.state_pressed
	};

	/** 非アクティブ状態 */
	protected static final int[] STATE_DISABLED = new int[] {
			-android.R.attr.state_enabled
	};

	/**
	 * @see IViewInstanceState.ViewSavedState
	 */
	protected static class SavedState extends IViewInstanceState.ViewSavedState {
		/** 確定ボタン */
		public boolean red;
		/** アクションボタン */
		public boolean blue;
		/** キャンセルボタン */
		public boolean gray;
		/** トグルボタン */
		public boolean toggle;
		/** 矩形 */
		public boolean rectBox;
		/** フラット */
		public boolean flat;
		/** 文字色を無視するか */
		public boolean ignoreTextColor;
		/** フォントを無視するか */
		public boolean ignoreFont;
		/** 画像を無視するか */
		public boolean ignoreImage;
		/** 背景を無視するか */
		public boolean ignoreBackground;
		/** ボタン文字サイズを自動調整するか */
		public boolean adjustText;

		/**
		 * Constructor called from {@link JButton#onSaveInstanceState()}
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
			// The eleven flags are written in a fixed order that readInstanceState reads back in
			// the same order, so a new flag must be added at the same position in both methods.
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(red));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(blue));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(gray));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(toggle));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(rectBox));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(flat));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(ignoreTextColor));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(ignoreFont));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(ignoreImage));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(ignoreBackground));
			ParcelUtil.writeNullableBoolean(out, Boolean.valueOf(adjustText));
		}

		@Override
		protected void readInstanceState(Parcel in) {
			// Each read uses false as its fallback, the same value init gives a flag whose
			// attribute is absent, except adjustText, whose attribute default is true.
			red = ParcelUtil.readBooleanOrDefault(in, false);
			blue = ParcelUtil.readBooleanOrDefault(in, false);
			gray = ParcelUtil.readBooleanOrDefault(in, false);
			toggle = ParcelUtil.readBooleanOrDefault(in, false);
			rectBox = ParcelUtil.readBooleanOrDefault(in, false);
			flat = ParcelUtil.readBooleanOrDefault(in, false);
			ignoreTextColor = ParcelUtil.readBooleanOrDefault(in, false);
			ignoreFont = ParcelUtil.readBooleanOrDefault(in, false);
			ignoreImage = ParcelUtil.readBooleanOrDefault(in, false);
			ignoreBackground = ParcelUtil.readBooleanOrDefault(in, false);
			adjustText = ParcelUtil.readBooleanOrDefault(in, false);
		}

		@SuppressWarnings("hiding")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				// Used by the framework to rebuild the state from a parcel when the view hierarchy
				// is restored.
				return new SavedState(in);
			}
			@Override
			public SavedState[] newArray(int length) {
				return new SavedState[length];
			}
		};
	}

	/** 確定ボタン */
	protected boolean red;
	/** アクションボタン */
	protected boolean blue;
	/** キャンセルボタン */
	protected boolean gray;
	/** トグルボタン */
	protected boolean toggle;
    /** 矩形 */
    protected boolean rectBox;
	/** フラット */
	protected boolean flat;
	/** 文字色を無視するか */
	protected boolean ignoreTextColor;
	/** フォントを無視するか */
	protected boolean ignoreFont;
	/** 画像を無視するか */
	protected boolean ignoreImage;
	/** 背景を無視するか */
	protected boolean ignoreBackground;
	/** ボタン文字サイズを自動調整するか */
	protected boolean adjustText;
	/** 文字のアルファ */
	protected Integer textAlpha;
	/** 塗りつぶしのアルファ */
	protected Integer fillAlpha;
	/** 枠線の太さの倍率 */
	protected Float borderWidthScale;

	/**
	 * Constructor.
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public JButton(Context context, AttributeSet attrs, int defStyle) {
		// readAttributes runs only after the Button constructor returns, so any setText or
		// setTextSize override reached from the superclass constructor sees adjustText still false
		// and skips fitText.
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 * @param attrs
	 */
	public JButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	/**
	 * Constructor.
	 *
	 * @param context
	 */
	public JButton(Context context) {
		super(context);
		readAttributes(context, null, 0);
	}

	/**
	 * 属性解析
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	protected void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// init must run before onEventChanged, because the theme step reads the flags and alphas
		// that init fills in.
		init(context, attrs);

		// スタイルを適用する
		ThemeSource theme = ThemeManager.getInstance().getThemeSource();
		// At construction the view has no size yet, so the setTypeface call inside onEventChanged
		// reaches fitText only to return early on the zero width.
		onEventChanged(theme);
	}
	
	/**
	 * 属性から設定値を読み込む
	 */
	protected void init(Context context, AttributeSet attrs) {
		// A button built in code gets all flags false and only adjustText turned on, matching the
		// attribute's XML default of true.
		if (attrs == null) {
			this.adjustText = true;
			return;
		}
		
		TypedArray ta = null;
		try {
			ta = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JButton);
			this.red = ta.getBoolean(ResourceIds.StyleableIds.JButton_red, false);
			this.blue = ta.getBoolean(ResourceIds.StyleableIds.JButton_blue, false);
			this.gray = ta.getBoolean(ResourceIds.StyleableIds.JButton_gray, false);
			this.toggle = ta.getBoolean(ResourceIds.StyleableIds.JButton_toggle, false);
            this.rectBox = ta.getBoolean(ResourceIds.StyleableIds.JButton_rectBox, false);
			this.flat = ta.getBoolean(ResourceIds.StyleableIds.JButton_flat, false);
			this.ignoreTextColor = ta.getBoolean(ResourceIds.StyleableIds.JButton_ignoreTextColor, false);
			this.ignoreFont = ta.getBoolean(ResourceIds.StyleableIds.JButton_ignoreFont, false);
			this.ignoreImage = ta.getBoolean(ResourceIds.StyleableIds.JButton_ignoreImage, false);
			this.ignoreBackground = ta.getBoolean(ResourceIds.StyleableIds.JButton_ignoreBackground, false);
			this.adjustText = ta.getBoolean(ResourceIds.StyleableIds.JButton_adjustText, true);
			// hasValue keeps an absent attribute as null rather than a number, so null here means
			// the attribute was not set in XML.
			this.textAlpha = ta.hasValue(ResourceIds.StyleableIds.JButton_textAlpha) ? Integer.valueOf(ta.getInteger(ResourceIds.StyleableIds.JButton_textAlpha, -1)) : null;
			this.fillAlpha = ta.hasValue(ResourceIds.StyleableIds.JButton_fillAlpha) ? Integer.valueOf(ta.getInteger(ResourceIds.StyleableIds.JButton_fillAlpha, -1)) : null;
			this.borderWidthScale = ta.hasValue(ResourceIds.StyleableIds.JButton_borderWidthScale) ? Float.valueOf(ta.getFloat(ResourceIds.StyleableIds.JButton_borderWidthScale, -1.0F)) : null;
		} finally {
			if (ta != null) {
				// The TypedArray is recycled in finally, so it is released even if a read throws.
				ta.recycle();
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// textAlpha, fillAlpha and borderWidthScale are not part of the saved state; only the
		// eleven flags are copied.
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.red = red;
		ss.blue = blue;
		ss.gray = gray;
		ss.toggle = toggle;
		ss.rectBox = rectBox;
		ss.flat = flat;
		ss.ignoreTextColor = ignoreTextColor;
		ss.ignoreFont = ignoreFont;
		ss.ignoreImage = ignoreImage;
		ss.ignoreBackground = ignoreBackground;
		ss.adjustText = adjustText;
		return ss;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State saved by some other class is handed to the superclass untouched.
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState)state;
		// The superclass receives its own nested state, not the wrapper. The restored flags reach
		// the colors and background only when onEventChanged runs again.
		super.onRestoreInstanceState(ss.getSuperState());
		this.red = ss.red;
		this.blue = ss.blue;
		this.gray = ss.gray;
		this.toggle = ss.toggle;
		this.rectBox = ss.rectBox;
		this.flat = ss.flat;
		this.ignoreTextColor = ss.ignoreTextColor;
		this.ignoreFont = ss.ignoreFont;
		this.ignoreImage = ss.ignoreImage;
		this.ignoreBackground = ss.ignoreBackground;
		this.adjustText = ss.adjustText;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout, going from zero to a real size, is usually where the first effective
		// fit happens, since earlier calls return on the zero size.
		if(isAdjustText()) {
			fitText(w, h);
		}
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
		// A new typeface changes glyph widths, so the text is fitted again against the current
		// bounds.
		if(isAdjustText()) {
			fitText(getWidth(), getHeight());
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(tf, style);
		if(isAdjustText()) {
			fitText(getWidth(), getHeight());
		}
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Empty text makes fitText return without changing the size.
		super.setText(text, type);
		if(isAdjustText()) {
			fitText(getWidth(), getHeight());
		}
	}

	@Override
	public void setTextSize(float size) {
		// Before any default is stored under the tag, the size is applied normally. Once the tag
		// holds a Float, super is skipped and the request only replaces the stored default, which
		// fitText then scales from.
		if(!(getTag(ResourceIds.ViewIds.vtag_default_textsize) instanceof Float)) {
			super.setTextSize(size);
		}
		// Stored in pixels: 14 sp at a scaled density of 2.0 becomes 28 px, the unit fitText works
		// in.
		setTag(ResourceIds.ViewIds.vtag_default_textsize, Float.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics())));
		if(isAdjustText()) {
			fitText(getWidth(), getHeight());
		}
	}

	@Override
	public void setTextSize(int unit, float size) {
		if(!(getTag(ResourceIds.ViewIds.vtag_default_textsize) instanceof Float)) {
			super.setTextSize(unit, size);
		}
		// applyDimension converts from the given unit, so 10 dp at a density of 3.0 is stored as
		// 30 px.
		setTag(ResourceIds.ViewIds.vtag_default_textsize, Float.valueOf(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics())));
		if(isAdjustText()) {
			fitText(getWidth(), getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	public void onEventChanged(ThemeSource theme) {
		theme.getPaletteHolder();
		CalendarColorSet cs = theme.getColorSet();
		Typeface t = theme.getTypeface();
		// Horizontal scrolling keeps the label on one line instead of wrapping it.
		setHorizontallyScrolling(true);
		setIncludeFontPadding(false);
		getPaint().setSubpixelText(true);

		if(!this.ignoreFont) {
			// フォントを設定する
			setTypeface(t);
            FontSpec font = theme.getFont();
            // A null FontSpec leaves the fake bold setting as it was.
            if (font != null) {
                getPaint().setFakeBoldText(font.bold);
            }
		}
		
		if(!this.ignoreTextColor) {
			// テキストの色を設定する
			Integer borderColor = getBorderColor(cs);
			// Each getter falls back first to the general button color and then to title_color.
			Integer textColor = getTextColor(cs);
			Integer pressedTextColor = getPressedTextColor(cs);

			// ColorStateList uses the first spec that matches, so the order matters. A pressed and
			// selected button fails the first two specs and takes the pressed color. Selected and
			// pressed both show the pressed color.
			int[][] states = new int[][] {
					STATE_NORMAL,
					STATE_SELECTED,
					STATE_PRESSED,
					STATE_DISABLED
			};

			// The disabled color keeps the RGB of textColor at alpha 0x7f, so 0xFF336699 becomes
			// 0x7F336699.
			int[] colors = new int[] {
					textColor,
					pressedTextColor,
					pressedTextColor,
					Color.argb(0x7f,
							Color.red(textColor),
							Color.green(textColor),
							Color.blue(textColor)
					)
			};

			ColorStateList textColorList = new ColorStateList(states, colors);
			setTextColor(textColorList);
		}

		if(!this.ignoreBackground) {
			// 背景を設定する
			Drawable bg = DrawableFactory.createCheckableDrawable(getContext(), theme, null, textAlpha, fillAlpha, borderWidthScale, false, red, blue, gray, toggle, rectBox, flat, ignoreImage);
			setBackgroundDrawable(bg);
		}

		// Compound drawables that handle theme events are refreshed with the same theme. Empty
		// slots are null, fail the instanceof check and are skipped.
		Drawable[] ds = getCompoundDrawables();
		for (Drawable d : ds) {
			if (d instanceof EventHandler) {
				((EventHandler) d).onEventChanged(theme);
			}
		}
	}

	/**
	 * テキスト色を取得する
	 * @param cs
	 * @return
	 */
	public Integer getTextColor(CalendarColorSet cs) {
		Integer textColor = null;
		// red is checked first, so a button with both red and blue set uses the OK colors. A null
		// entry falls back to button_text_color, then to title_color.
		if(this.red) {
			textColor = cs.button_text_color_ok;
		}
		else if(this.blue) {
			textColor = cs.button_text_color_action;
		}
		else if(this.gray) {
			textColor = cs.button_text_color_cancel;
		}
		return textColor != null ? textColor : (cs.button_text_color != null ? cs.button_text_color : cs.title_color);
	}

	/**
	 * 枠線色を取得する
	 * @param cs
	 * @return
	 */
	protected Integer getBorderColor(CalendarColorSet cs) {
		// Same red, blue, gray order and fallback chain as getTextColor, applied to the border
		// color entries.
		Integer borderColor = null;
		if(this.red) {
			borderColor = cs.button_border_color_ok;
		}
		else if(this.blue) {
			borderColor = cs.button_border_color_action;
		}
		else if(this.gray) {
			borderColor = cs.button_border_color_cancel;
		}
		return borderColor != null ? borderColor : (cs.button_border_color != null ? cs.button_border_color : cs.title_color);
	}

	/**
	 * 押下中テキスト色を取得する
	 * @param cs
	 * @return
	 */
	protected Integer getPressedTextColor(CalendarColorSet cs) {
		// Same order and fallbacks as getTextColor, applied to the pressed text color entries.
		Integer pressedTextColor = null;		
		if(this.red) {
			pressedTextColor = cs.button_text_color_press_ok;
		}
		else if(this.blue) {
			pressedTextColor = cs.button_text_color_press_action;
		}
		else if(this.gray) {
			pressedTextColor = cs.button_text_color_press_cancel;
		}
		return pressedTextColor != null ? pressedTextColor : (cs.button_text_color_press != null ? cs.button_text_color_press : cs.title_color);
	}

	/**
	 * ボタンタイプを変更したい場合のみ使用
	 * @param type
	 */
	public void setButtonType(ButtonType type) {
		// Clearing all three first leaves at most one color flag set. The flags are read only by
		// onEventChanged, so the new colors and background appear after the next call to it.
		this.red = false;
		this.blue = false;
		this.gray = false;
		switch (type) {
		case OK:
			this.red = true;
			break;
		case CANCEL:
			this.gray = true;
			break;
		case ACTION:
			this.blue = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns whether the text size is adjusted automatically.
	 * @return
	 */
	public boolean isAdjustText() {
		return this.adjustText;
	}

	/**
	 * Fits for text in a button.
	 * @param w
	 * @param h
	 */
	protected void fitText(int w, int h) {
		// There is nothing to fit until layout has given a positive size, or while the text is
		// empty.
		if(w <= 0 || h <= 0) {
			return;
		}
		if(TextUtils.isEmpty(getText())) {
			return;
		}

		// store min width/height
		Object vwidth = getTag(ResourceIds.ViewIds.vtag_min_width);
		Object vheight = getTag(ResourceIds.ViewIds.vtag_min_height);
		// The minimum width and height only grow: after fits at 200 and then 150 wide, the minimum
		// stays 200.
		if(!(vwidth instanceof Integer) || ((Integer)vwidth).intValue() < w) {
			setMinWidth(w);
			setTag(ResourceIds.ViewIds.vtag_min_width, Integer.valueOf(w));
		}
		if(!(vheight instanceof Integer) || ((Integer)vheight).intValue() < h) {
			setMinHeight(h);
			setTag(ResourceIds.ViewIds.vtag_min_height, Integer.valueOf(h));
		}

		// The default size is captured once, from setTextSize or the first fit, and each fit
		// starts from it rather than from the current, possibly shrunken, size.
		Float defaultSizePx = (getTag(ResourceIds.ViewIds.vtag_default_textsize) instanceof Float ? (Float)getTag(ResourceIds.ViewIds.vtag_default_textsize) : null);
		if(defaultSizePx == null) {
			defaultSizePx = Float.valueOf(super.getTextSize());
			setTag(ResourceIds.ViewIds.vtag_default_textsize, defaultSizePx);
		}

		// A null result leaves the current text size in place.
		Float size = ViewScaler.fitTextSize(this, defaultSizePx.floatValue(), w, h);
		if(size == null) {
			return;
		}
		// Calling super directly keeps the fitted size from being stored as the new default and
		// from triggering another fit through the override.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.floatValue());
	}
}
