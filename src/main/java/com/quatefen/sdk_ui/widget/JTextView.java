/*
 * Applies the current theme to a TextView and can shrink its text to fit the view's size.
 * onEventChanged picks the typeface, fake bold, line spacing and a text color. The color comes
 * from an explicit color, else from type and colorType, and colorAlpha is applied last. With
 * adjustText on, every size, text or typeface change calls fitTextToSize. That method keeps the
 * caller's requested size as a "default" in a view tag and sets the real size from ViewScaler.
 * Only type and adjustText are saved across recreation.
 */
package com.quatefen.sdk_ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.util.ViewScaler;

/**
 * テキストView
 */
public class JTextView extends TextView implements IViewInstanceState, EventHandler {
    /**
     * XML only accepts 1 or 2, but setType stores any value. In onEventChanged null or 0 gives the
     * title color, 1 and 2 the section text color, and any other value keeps the title color.
     */
    private Integer type;

    /**
     * Overrides the type-based color when it is 1 (base), 2 (red) or 3 (blue) day-number color;
     * other values and null leave the type-based color.
     */
    private Integer colorType;

    /**
     * When non-null, applied to the final text color after all other color choices.
     */
    private Integer colorAlpha;

    /**
     * When non-null, wins over type and colorType, but colorAlpha is still applied to it.
     */
    private Integer color;

    private boolean adjustText = false;

    /**
     * Filled on the first line-spacing call and never refreshed, so it holds the multiplier the
     * view had before any theme touched it.
     */
    private Float lineSpacingMultiplier = null;

    public JTextView(Context context) {
        super(context);
        init(context, null, 0);
    }
    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    public JTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        if(attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JTextView);

            int type = a.getInt(ResourceIds.StyleableIds.JTextView_type, 0);
            // Other values, including the default 0, leave type null, which onEventChanged treats
            // like 0.
            if(type == 1 || type == 2) {
                this.type = type;
            }

            this.adjustText = a.getBoolean(ResourceIds.StyleableIds.JTextView_adjustText, false);
        } finally {
            if(a != null) {
                a.recycle();
            }
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public void setColorAlpha(Integer colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setAdjustText(boolean adjustText) {
        this.adjustText = adjustText;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        // colorType, colorAlpha and color are not part of the saved state and are null after
        // recreation unless code sets them again.
        state.type = this.type;
        state.adjustText = this.adjustText;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.type = ss.type;
        this.adjustText = ss.adjustText;
    }

    protected static class SavedState extends ViewSavedState {
        public Integer type;
        public boolean adjustText = false;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            ParcelUtil.writeNullableInt(out, this.type);
            ParcelUtil.writeNullableBoolean(out, this.adjustText);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            // Read in the same order as written, since the Parcel is consumed sequentially.
            this.type = ParcelUtil.readNullableInt(in);
            this.adjustText = ParcelUtil.readBooleanOrDefault(in, false);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Refitting on size change is what makes the text track the view's bounds.
        if(this.isAdjustText()) {
            fitTextToSize(w, h);
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);

        if(this.isAdjustText()) {
            fitTextToSize(getWidth(), getHeight());
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);

        if(this.isAdjustText()) {
            fitTextToSize(getWidth(), getHeight());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        if(this.isAdjustText()) {
            fitTextToSize(getWidth(), getHeight());
        }
    }

    @Override
    public void setTextSize(float size) {
        // When fitting is on and a default size is already recorded, the real size is left to
        // fitTextToSize, so this request only replaces the default below. The first call, with no
        // tag yet, still sets the size directly.
        if(!this.isAdjustText() || !(getTag(ResourceIds.ViewIds.vtag_default_textsize) instanceof Float)) {
            super.setTextSize(size);
        }
        // The tag holds the size in pixels; sp is converted with the display metrics so it matches
        // getTextSize.
        setTag(ResourceIds.ViewIds.vtag_default_textsize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));

        if(this.isAdjustText()) {
            fitTextToSize(getWidth(), getHeight());
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        if(!this.isAdjustText() || !(getTag(ResourceIds.ViewIds.vtag_default_textsize) instanceof Float)) {
            super.setTextSize(unit, size);
        }
        setTag(ResourceIds.ViewIds.vtag_default_textsize,
                TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));

        if(this.isAdjustText()) {
            fitTextToSize(getWidth(), getHeight());
        }
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        ThemeColors colors = theme.getPaletteHolder();
        CalendarColorSet colorSet = theme.getColorSet();
        Typeface typeface = theme.getTypeface();
        FontSpec font = theme.getFont();

        int titleColor = colorSet.title_color;
        int inputType = getInputType();
        setIncludeFontPadding(false);
        // パスワード入力欄
        int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        // Masking keeps only the class and variation bits, so flags such as multi-line do not stop
        // a match.
        if (variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
            // Text, visible (0x91) and web (0xE1) password text match; a numeric password (0x12)
            // does not.
            setTypeface(FontSpec.getSystemTypeface());
        } else {
            setTypeface(typeface);
        }
        getPaint().setSubpixelText(true);
        if(font != null) {
            getPaint().setFakeBoldText(font.bold);
        }

        // Example: color null, type 1, colorType 2 gives section text color, then red replaces it;
        // with colorAlpha set, withAlpha is applied to red.
        if(this.color != null) {
            titleColor = this.color;
        } else {
            if (type == null || type == 0) {// ウィンドウタイトルのテキストカラー
                titleColor = colorSet.title_color;

            } else if (type == 1) { // セクションテキストのテキストカラー
                titleColor = colors.getSectionTextColor();

            } else if (type == 2) {
                titleColor = colors.getSectionTextColor();
            }

            if(colorType != null) {
                if(colorType == 2) {
                    titleColor = colorSet.day_number_color_red;
                } else if(colorType == 3) {
                    titleColor = colorSet.day_number_color_blue;
                } else if(colorType == 1) {
                    titleColor = colorSet.day_number_color_base;
                }
            }
        }

        if(this.colorAlpha != null) {
            titleColor = ThemeColors.withAlpha(titleColor, colorAlpha);
        }
        // getLineSpacingMultiplier exists only from Jelly Bean, so older devices keep their
        // spacing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                theme.getFont() != null && theme.getFont().shadowRadius != null) {
            setLineSpacingMultiplier(theme, theme.getFont().shadowRadius);
        }
        setTextColor(titleColor);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setLineSpacingMultiplier(ThemeSource theme, Float multiplier) {
        if(multiplier == null) {
            return;
        }
        // Example: XML spacing 1.2 is cached as 1.2 and the theme value is never applied; a
        // default 1.0 lets the theme value replace it on every call.
        if(this.lineSpacingMultiplier == null) {
            this.lineSpacingMultiplier = getLineSpacingMultiplier();
        }
        // 行間が既定値のときだけテーマの値を適用する。
        if(this.lineSpacingMultiplier == 1.0f) {
            setLineSpacing(0f, theme.getFont().shadowRadius);
        }
    }

    public boolean isAdjustText() {
        return adjustText;
    }

    protected void fitTextToSize(final int w, final int h) {
        // Zero sizes happen before the first layout, and there is nothing to fit for empty text.
        if(w <= 0 || h <= 0) {
            return;
        }
        if(TextUtils.isEmpty(getText())) {
            return;
        }
        final Object minWidthObj = getTag(ResourceIds.ViewIds.vtag_min_width);
        final Object minHeightObj = getTag(ResourceIds.ViewIds.vtag_min_height);
        // The stored minimum only grows: with tag 100, w 120 sets 120, while a later w 80 leaves
        // 120 in place.
        if(!(minWidthObj instanceof Integer) || ((Integer) minWidthObj) < w) {
            setMinWidth(w);
            setTag(ResourceIds.ViewIds.vtag_min_width, w);
        }
        if(!(minHeightObj instanceof Integer) || ((Integer) minHeightObj) < h) {
            setMinHeight(h);
            setTag(ResourceIds.ViewIds.vtag_min_height, h);
        }

        Float defaultTextSize = null;
        if (getTag(ResourceIds.ViewIds.vtag_default_textsize) instanceof Float) {
            defaultTextSize = (Float) getTag(ResourceIds.ViewIds.vtag_default_textsize);
        }
        // With no recorded default, the current size in pixels becomes the baseline all later fits
        // start from.
        if(defaultTextSize == null) {
            defaultTextSize = super.getTextSize();
            setTag(ResourceIds.ViewIds.vtag_default_textsize, defaultTextSize);
        }

        Float fitTextSize = ViewScaler.fitTextSize(this, defaultTextSize, w, h);
        // A null result leaves the current size unchanged.
        if(fitTextSize == null) {
            return;
        }

        // Calls super so the override does not record the fitted size as the new default or start
        // another fit.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextSize);
    }
}
