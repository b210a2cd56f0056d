/*
 * Themed linear layout that paints its background from the palette back color and keeps four
 * integer values across view state saving. onSaveInstanceState wraps the parent's state in
 * SavedState together with the four values. onRestoreInstanceState unwraps it, hands the inner
 * state back to the parent, then copies the values back. On a theme change the background becomes
 * a transparent rectangle when a theme is set; otherwise a background drawable that handles events
 * gets the event, or the resolved back color is applied directly.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;

public class JRefillThemeLayout extends AbstractRefillLinearLayout implements IViewInstanceState {
    private static final String TAG = "JRefillThemeLayout";
    /**
     * The four values are only carried into and out of SavedState here; each starts at 0.
     */
    private int firstValue = 0;
    private int secondValue = 0;
    private int thirdValue = 0;
    private int fourthValue = 0;

    public JRefillThemeLayout(Context context) {
        super(context);
    }

    public JRefillThemeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JRefillThemeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // コールバックを呼び、親に親自身の値を上書きさせる。
        // この際、親はid属性に設定された状態を保存しようとするので、idが必須。
        Parcelable parcelable = super.onSaveInstanceState();

        // 保存対象の状態オブジェクトを生成、呼び出し元に返却する
        SavedState savedState = new SavedState(parcelable);
        savedState.firstValue = firstValue;
        savedState.secondValue = secondValue;
        savedState.thirdValue = thirdValue;
        savedState.fourthValue = fourthValue;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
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
        firstValue = savedState.firstValue;
        secondValue = savedState.secondValue;
        thirdValue = savedState.thirdValue;
        fourthValue = savedState.fourthValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected int resolveColor(ThemeSource theme) {
        // A null theme falls back to the stored design. Unlike the header layout, only back_color
        // is used, with no header color or blending.
        ThemeColors colors = theme!=null ? theme.getPaletteHolder() : getDesign().getPaletteHolder();
        CalendarColorSet set = colors.getPalette();
        Integer colorId = theme!=null ? theme.getColorId() : getDesign().getColorId();
        if(colorId!=null) {
            // colorId is passed as withAlpha's alpha argument; with a null colorId the back color
            // is returned as is.
            return ThemeColors.withAlpha(set.back_color, colorId);
        } else {
            return set.back_color;
        }
    }

    @Override
    protected int getDefaultColor() {
        return resolveColor(getDesign());
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        // The theme is stored before branching so getDesign-based helpers such as getDefaultColor
        // resolve against the new theme.
        setDesign(theme);
        if(theme.hasTheme()) {
            setBackgroundResource(ResourceIds.ColorIds.transparent_rectangle);
        } else {
            Drawable background = getBackground();
            // A background drawable that handles events recolors itself, so the view's own color
            // is left untouched.
            if(background instanceof EventHandler) {
                ((EventHandler)background).onEventChanged(theme);
            } else {
                setBackgroundColor(resolveColor(theme));
            }
        }
    }

    /**
     * インスタンス状態情報
     *
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        /**
         * These public fields are filled by the view before writing and by readInstanceState after
         * reading.
         */
        public int firstValue;
        public int secondValue;
        public int thirdValue;
        public int fourthValue;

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
            // Hands the class loader of SavedState to ViewSavedState for reading the parcel.
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // Fields are written in a fixed order. readInstanceState must read them in exactly the
            // same order, or values land in the wrong field.
            ParcelUtil.writeNullableInt(out, firstValue);
            ParcelUtil.writeNullableInt(out, secondValue);
            ParcelUtil.writeNullableInt(out, thirdValue);
            ParcelUtil.writeNullableInt(out, fourthValue);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            // Each value is read with 0 as its default, matching the view's own field defaults.
            firstValue = ParcelUtil.readIntOrDefault(in, 0);
            secondValue = ParcelUtil.readIntOrDefault(in, 0);
            thirdValue = ParcelUtil.readIntOrDefault(in, 0);
            fourthValue = ParcelUtil.readIntOrDefault(in, 0);
        }

        /**
         * Framework hook that rebuilds SavedState from a parcel during restore, going through the
         * Parcel constructor.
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
