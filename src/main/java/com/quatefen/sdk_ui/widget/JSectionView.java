/*
 * Section container whose background is the theme's section color, or the header color when no
 * section color is set. With reflectBgAlpha that color takes the palette alpha. The flag is read
 * from layout XML or set in code, and it is kept across state saving. Without the flag the color
 * stays as given, unless the current theme descriptor sets a section transparency percentage,
 * which is turned into an alpha. The color is only applied when onEventChanged is called.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;

public class JSectionView extends LinearLayout implements IViewInstanceState, EventHandler {

    /** 半透過の再現 */
    private boolean reflectBgAlpha = false;

    /**
     * Code-only construction passes null attrs, so reflectBgAlpha keeps its false default.
     */
    public JSectionView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public JSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public JSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    protected void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        if(attrs==null) {
            return;
        }
        // The typed array is recycled in finally, so it is released even if reading throws.
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JSectionView);
            reflectBgAlpha = a.getBoolean(ResourceIds.StyleableIds.JSectionView_reflectBgAlpha, false);
        } finally {
            if(a!=null) {
                a.recycle();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // コールバックを呼び、親に親自身の値を上書きさせる。
        // この際、親はid属性に設定された状態を保存しようとするので、idが必須。
        Parcelable parcelable = super.onSaveInstanceState();

        // 保存対象の状態オブジェクトを生成、呼び出し元に返却する
        SavedState savedState = new SavedState(parcelable);
        savedState.reflectBgAlpha = reflectBgAlpha;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // 対象でない場合には親に委譲する。
        // このとき親はid属性からの自動復元を試みる。
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState)state;

        // 親にスーパーステートを通知(必須)
        super.onRestoreInstanceState(savedState.getSuperState());

        // 状態からメンバ変数を状態を復元
        reflectBgAlpha = savedState.reflectBgAlpha;
    }

    /**
     * This only updates the flag; the background changes on the next onEventChanged call.
     */
    public void setReflectBgAlpha(boolean reflectBgAlpha) {
        this.reflectBgAlpha = reflectBgAlpha;
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        ThemeColors colors = theme.getPaletteHolder();
        CalendarColorSet set = theme.getColorSet();
        int backColor;
        // Palette alpha wins over any descriptor transparency, because the transparency branch
        // below runs only when this flag is off.
        if(reflectBgAlpha) {
            if(set.section_back_color != null) {
                backColor = ThemeColors.withAlpha(set.section_back_color, colors.getAlpha());
            } else {
                backColor = ThemeColors.withAlpha(set.header_back_color, colors.getAlpha());
            }
        } else {
            if(set.section_back_color != null) {
                backColor = set.section_back_color;
            } else {
                backColor = set.header_back_color;
            }
            // Only a ThemeDescriptor theme can supply sectionTransparency; any other theme object
            // leaves backColor untouched.
            if(theme.hasTheme() && theme.getCurrentTheme() instanceof ThemeDescriptor) {
                ThemeDescriptor descriptor = (ThemeDescriptor)theme.getCurrentTheme();
                CalendarStyle filter = descriptor.getColorSet();
                if(filter != null && filter.sectionTransparency !=null) {
                    // Converts a percentage to a 0–255 alpha. 50 gives round(127.5) = 128, and 100
                    // gives 255. For non-negative inputs the modulo keeps the result below 256.
                    int alpha = Math.round(filter.sectionTransparency * 255.0f / 100.0f) % 256;
                    backColor = ThemeColors.withAlpha(backColor, alpha);
                }
            }
        }
        this.setBackgroundColor(backColor);
    }

    /**
     * インスタンス状態情報
     *
     */
    protected static class SavedState extends ViewSavedState {
        public boolean reflectBgAlpha;

        /**
         * コンストラクタ
         */
        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        /**
         * コンストラクタ
         */
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // The flag is the single value of this state; reading it back defaults to false.
            ParcelUtil.writeNullableBoolean(out, reflectBgAlpha);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            reflectBgAlpha = ParcelUtil.readBooleanOrDefault(in, false);
        }

        /**
         * Framework hook that rebuilds SavedState from a parcel, going through the Parcel
         * constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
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
