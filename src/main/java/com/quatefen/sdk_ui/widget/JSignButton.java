/*
 * Button whose background is a round drawable built by DrawableFactory from four settings: a
 * symbol type, an outline shape type, a text-color flag and a no-frame flag. init reads these
 * settings from layout XML attributes, SavedState keeps them across state saving, and
 * onEventChanged uses them on each rebuild. readAttributes reads them and then immediately applies
 * the current ThemeManager theme, so the first background is built during construction.
 * getMarkShape maps the stored outline number to a MarkerShape.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.types.MarkerShape;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.IViewInstanceState;

public class JSignButton extends JButton implements IViewInstanceState {
    /** マーク図形 */
    protected int symbolType;
    /** 輪郭図形 */
    protected int shapeType;
    /** マークの色をテキストの色にするか */
    protected boolean symbolIsTextColor;
    /** 枠線を表示しない */
    protected boolean noneFrame;

    public JSignButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JSignButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSignButton(Context context) {
        super(context);
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // カスタムアトリビュートの読み込み
        init(context, attrs);

        // The global theme is applied right after the fields are read, so the drawable uses the
        // XML values rather than the 0/false defaults.
        ThemeSource theme = ThemeManager.getInstance().getThemeSource();
        onEventChanged(theme);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        // Parent attributes are read first. With null attrs, the four fields keep 0 and false.
        super.init(context, attrs);
        if(attrs==null) {
            return;
        }
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JSignButton);
            symbolType = a.getInt(ResourceIds.StyleableIds.JSignButton_symbolType, 0);
            shapeType = a.getInt(ResourceIds.StyleableIds.JSignButton_shapeType, 0);
            symbolIsTextColor = a.getBoolean(ResourceIds.StyleableIds.JSignButton_symbolIsTextColor, false);
            noneFrame = a.getBoolean(ResourceIds.StyleableIds.JSignButton_noneFrame, false);
        } finally {
            if(a!=null) {
                // Recycled in finally, so the typed array is released even if a read throws.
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
        savedState.symbolType = symbolType;
        savedState.shapeType = shapeType;
        savedState.symbolIsTextColor = symbolIsTextColor;
        savedState.noneFrame = noneFrame;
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

        // Restoring does not rebuild the background; the restored values take effect on the next
        // onEventChanged.
        SavedState savedState = (SavedState)state;

        // 親にスーパーステートを通知(必須)
        super.onRestoreInstanceState(savedState.getSuperState());

        // 状態からメンバ変数を状態を復元
        symbolType = savedState.symbolType;
        shapeType = savedState.shapeType;
        symbolIsTextColor = savedState.symbolIsTextColor;
        noneFrame = savedState.noneFrame;
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        super.onEventChanged(theme);

        // Built after super.onEventChanged so it replaces any background set earlier. It is
        // rebuilt with the current fields on each theme change.
        setBackgroundDrawable(
                DrawableFactory.createRoundDrawable(getContext(), theme, null, shapeType, symbolType, symbolIsTextColor, noneFrame)
        );
    }

    public MarkerShape getMarkShape() {
        // Values 1 to 5 select circle, round box, box, triangle and down triangle. 0, the
        // attribute default, and any other value give NONE.
        switch (shapeType) {
            case 1: return MarkerShape.CIRCLE;
            case 2: return MarkerShape.ROUND_BOX;
            case 3: return MarkerShape.BOX;
            case 4: return MarkerShape.TRIANGLE;
            case 5: return MarkerShape.DOWN_TRIANGLE;
            default: return MarkerShape.NONE;
        }
    }

    /**
     * インスタンス状態情報
     *
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        /** マーク図形 */
        public int symbolType;
        /** 輪郭図形 */
        public int shapeType;
        /** マークの色をテキストの色にするか */
        public boolean symbolIsTextColor;
        /** 枠線を表示しない */
        public boolean noneFrame;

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
            // Two ints are written, then two booleans; readInstanceState must keep this exact
            // order.
            ParcelUtil.writeNullableInt(out, symbolType);
            ParcelUtil.writeNullableInt(out, shapeType);
            ParcelUtil.writeNullableBoolean(out, symbolIsTextColor);
            ParcelUtil.writeNullableBoolean(out, noneFrame);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            // Values are read back with 0 and false as defaults, matching an unset XML attribute.
            symbolType = ParcelUtil.readIntOrDefault(in, 0);
            shapeType = ParcelUtil.readIntOrDefault(in, 0);
            symbolIsTextColor = ParcelUtil.readBooleanOrDefault(in, false);
            noneFrame = ParcelUtil.readBooleanOrDefault(in, false);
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
