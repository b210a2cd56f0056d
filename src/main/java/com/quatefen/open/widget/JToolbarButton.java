/*
 * A toolbar button that paints its own icon and label. setToolbarInfo stores a ToolbarItem and
 * runs onEventChanged, which builds a tinted icon and a sized drawable from the current theme. In
 * plain mode the sized drawable becomes the background and onDraw paints the icon. In
 * buttonBackground mode it is painted over the normal button as a foreground. onDraw draws, in
 * order, a rounded highlight for pressed or selected, the icon, the superclass content, the
 * foreground and then a centred label that shrinks to fit. Only the ToolbarItem survives
 * instance-state saving.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quatefen.open.define.ToolbarItem;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.drawing.TintedBitmapDrawable;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontFile;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.util.Locale;

/**
 * ツールバーのボタンです。
 */
public class JToolbarButton extends JButton implements IViewInstanceState {
    /**
     * The Paint, Matrix, RectF and Rect are created on the first draw and reused afterwards, so
     * onDraw does not allocate them each time.
     */
    private Paint paint = null;
    private Matrix matrix = null;
    private RectF pressedRect = null;
    private Rect clipBounds = null;
    /**
     * Extra inset added to the icon box in onDraw and passed to createSizedDrawable; null counts
     * as 0 for the icon box.
     */
    private Integer padding = null;
    /**
     * When set, this color takes precedence over the one onEventChanged derives in
     * buttonBackground mode.
     */
    private Integer iconColor = null;
    /**
     * Chooses the mode. False makes the sized drawable the background and has onDraw paint the
     * icon; true keeps the JButton background and draws the sized drawable as a foreground.
     */
    private boolean buttonBackground = false;
    /**
     * Assigned only in buttonBackground mode. When non-null, onDraw skips the highlight for
     * pressed or selected.
     */
    private Drawable foregroundDrawable = null;
    /**
     * Assigned by onEventChanged in plain mode and cleared to null when there is no ToolbarItem;
     * onDraw draws the icon only when this is non-null.
     */
    private TintedBitmapDrawable iconDrawable = null;

    /*
     * 以下、SavedState使用時は常に同期すること
     */
    private ToolbarItem toolbarItem = null;


    /**
     * コンストラクタ
     * @param context
     */
    public JToolbarButton(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public JToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     * @param defStyle
     */
    public JToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * コンテンツ表示領域の余白
     * @param padding
     */
    public void setPadding(Integer padding) {
        // Only stored. Like the next two setters, it takes effect at the next onEventChanged,
        // because nothing here rebuilds the drawables or redraws.
        this.padding = padding;
    }

    /**
     * 表示色
     * @param iconColor
     */
    public void setIconColor(Integer iconColor) {
        this.iconColor = iconColor;
    }

    /**
     * Buttonとして装飾するか否か
     * @param buttonBackground
     */
    public void setButtonBackground(boolean buttonBackground) {
        this.buttonBackground = buttonBackground;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState instanceState = new SavedState(superState);
        // Only toolbarItem is written; padding, colors and the mode flag are not saved.
        instanceState.toolbarItem = toolbarItem;
        return instanceState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not produced by this class goes straight to the superclass.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState instanceState = (SavedState)state;
        super.onRestoreInstanceState(instanceState.getSuperState());
        // Restores the item without calling onEventChanged, so the drawables are rebuilt only at
        // the next setToolbarInfo or theme event.
        toolbarItem = instanceState.toolbarItem;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
        DimensionConverter converter = ThemeManager.getInstance().getDimensionConverter();
        ThemeColors palette = themeSource.getPaletteHolder();

        Paint paint = this.paint;
        if(paint==null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            this.paint = paint;
        }

        Matrix matrix = this.matrix;
        if(matrix==null) {
            matrix = new Matrix();
            this.matrix = matrix;
        }

        RectF pressedRect = this.pressedRect;
        if(pressedRect==null) {
            pressedRect = new RectF();
            this.pressedRect = pressedRect;
        }

        Rect clipBounds = this.clipBounds;
        if(clipBounds==null) {
            clipBounds = new Rect();
            this.clipBounds = clipBounds;
        }
        // The canvas clip bounds serve as the drawing area for the highlight, the icon, the
        // foreground and the label.
        canvas.getClipBounds(this.clipBounds);

        // The highlight is drawn only with no foreground, when the button is pressed or selected;
        // pressed takes precedence. Plain mode uses the header text color if the palette has a
        // calendar border color, otherwise the toolbar text color, at alpha 160 when pressed or
        // 192 when selected. Button mode uses the toolbar text color at alpha 100 or 80.
        if(foregroundDrawable==null && (isPressed() || isSelected())) {
            paint.setAntiAlias(true);
            if(!buttonBackground) {
                if(palette.hasCalendarBorderColor()) {
                    paint.setColor(palette.getHeaderTextColor());
                } else {
                    paint.setColor(palette.getToolbarTextColor());
                }
                if(isPressed()) {
                    paint.setAlpha(160);
                } else if(isSelected()) {
                    paint.setAlpha(192);
                }
            } else {
                paint.setColor(palette.getToolbarTextColor());
                if (isPressed()) {
                    paint.setAlpha(100);
                } else if (isSelected()) {
                    paint.setAlpha(80);
                }
            }
            // The highlight is inset 2dp on every side and drawn with 2dp corner radii.
            float padding = converter.dpToPx(2);
            pressedRect.set(this.clipBounds.left + padding, this.clipBounds.top + padding, this.clipBounds.right - padding, this.clipBounds.bottom - padding);
            canvas.drawRoundRect(pressedRect, converter.dpToPx(2), converter.dpToPx(2), paint);
        }

        if (iconDrawable!=null) {
            int offset = (padding==null ? 0 : padding);

            Rect iconBounds;
            // A selected item gets an even 4dp inset so the icon fills the button. Otherwise the
            // insets are 8dp at the sides, 3dp at the top and 20dp at the bottom, leaving a strip
            // for the label. With clip 0,0,96,96 at 1x density and no padding, the box is
            // 8,3,88,76.
            if (toolbarItem.selected) {
                iconBounds = new Rect(this.clipBounds.left + (int) converter.dpToPx(4) + offset, this.clipBounds.top + (int) converter.dpToPx(4) + offset, this.clipBounds.right - (int) converter.dpToPx(4) - offset, this.clipBounds.bottom - (int) converter.dpToPx(4) - offset);
            } else {
                iconBounds = new Rect(this.clipBounds.left + (int) converter.dpToPx(8) + offset, this.clipBounds.top + (int) converter.dpToPx(3) + offset, this.clipBounds.right - (int) converter.dpToPx(8) - offset, this.clipBounds.bottom - (int) converter.dpToPx(20) - offset);
            }

            iconDrawable.setBounds(iconBounds);
            iconDrawable.drawTinted(canvas);
        }

        // Drawn after the highlight and the icon, so the superclass content appears above them.
        super.onDraw(canvas);

        if(buttonBackground && foregroundDrawable!=null) {
            int padding = (int)converter.dpToPx(4);
            // Replaces the local clipBounds with a rect inset 4dp, so in this mode drawLabel gets
            // the inset rect; in plain mode it gets the full clip.
            clipBounds = new Rect(clipBounds.left+padding, clipBounds.top+padding, clipBounds.right-padding, clipBounds.bottom-padding);
            foregroundDrawable.setBounds(clipBounds);
            foregroundDrawable.draw(canvas);
        }

        drawLabel(canvas, paint, matrix, clipBounds, themeSource, converter);
    }

    private void drawLabel(Canvas canvas, Paint paint, Matrix matrix, Rect rect, ThemeSource themeSource, DimensionConverter converter) {
        // No label is drawn without an item or for a selected item, which matches the larger icon
        // box used when the item is selected.
        if(toolbarItem==null || toolbarItem.selected) { return; }
        float width = rect.width();
        float height = rect.height();
        if(width<=0F || height<=0F) { return; }

        Theme theme = themeSource.getCurrentTheme();
        ThemeColors palette = themeSource.getPaletteHolder();

        String text = null;
        // The theme's localized name for the item's key comes first, and the string resource in
        // iconRes is the fallback. Null or empty becomes "", and "\n" splits the text into lines.
        text = getLabelText(theme, toolbarItem.key);
        if(text==null) {
            if(toolbarItem.iconRes != null) {
                text = getContext().getString(toolbarItem.iconRes);
            }
        }
        if(TextUtils.isEmpty(text)) { text = ""; }
        String[] labels = text.split("\n");

        float size = getTextSize();
        FontSpec font = ThemeManager.getInstance().getFont();
        paint.setTypeface(ThemeManager.getInstance().getTypeface());
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.STROKE);
        if (font != null) {
            paint.setFakeBoldText(font.bold);
        }
        int textColor = palette.getToolbarTextColor();
        // Button mode takes the palette's text color. In plain mode, pressed or selected inverts
        // to the toolbar background color; otherwise the toolbar text color is used.
        if (buttonBackground) {
            textColor = getTextColor(palette.getPalette());
        }else if(isSelected() || isPressed()){
            textColor = palette.getToolbarBackColor();
        }

        //テキストサイズ調整
        while(size>=1F) {
            paint.setTextSize(size);
            float textWidth = 0F;
            for(String label : labels) {
                textWidth = Math.max(paint.measureText(label), textWidth);
            }
            double paddingWidth = width * 0.9;
            // A widest line of 1px or less never shrinks the size.
            if(paddingWidth<textWidth && textWidth>1F) {
                size *= 0.9F;
            } else {
                break;
            }
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Line height is taken as |ascent+descent| and raised by 20% for labels with more than one
        // line; each next line moves down 1.3 times this value.
        float textLength = Math.abs(metrics.ascent + metrics.descent);
        if(labels.length>1) {
            textLength *= 1.2F;
        }

        paint.setStrokeWidth(0F);
        paint.setStyle(Paint.Style.FILL);

        float px = 0F;
        float topBase = height / 4F;
        // The label sits in the lowest quarter of the height. At height 96 and 1x density, topBase
        // is 24 and py is 69. With ascent+descent of -8, dy is 12+4-1 = 15, so the first baseline
        // falls at top+84.
        float py = 3F * topBase - converter.dpToPx(3F);
        float dy = topBase / 2F - (metrics.ascent+metrics.descent)/2F - converter.dpToPx(1F);
        final boolean PRESSED = isPressed();
        for(String label : labels) {
            // Each line is centred on its own measured width.
            float offsetWidth = (width - paint.measureText(label)) / 2F;
            if (PRESSED) {
                paint.setColor(textColor);
                // When textAlpha is set it replaces the paint alpha. A disabled button uses alpha
                // 100 in either case. The two branches differ only in that pressed labels get fake
                // bold.
                if(textAlpha!=null) {
                    paint.setAlpha(textAlpha);
                }
                if(!isEnabled()) {
                    paint.setAlpha(100);
                }
                paint.setFakeBoldText(true);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(label, rect.left + px + offsetWidth, rect.top + py + dy, paint);
            } else {
                paint.setColor(textColor);
                if(textAlpha!=null) {
                    paint.setAlpha(textAlpha);
                }
                if(!isEnabled()) {
                    paint.setAlpha(100);
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(label, rect.left + px + offsetWidth, rect.top + py + dy, paint);
            }

            dy += textLength * 1.3F;
        }
    }

    @Override
    public void onEventChanged(ThemeSource themeSource) {
        // Without an item, the icon is cleared and only the JButton theme handling runs.
        if(toolbarItem==null) {
            this.iconDrawable = null;
            super.onEventChanged(themeSource);
            return;
        }

        ThemeColors palette = themeSource.getPaletteHolder();
        CalendarColorSet colorSet = themeSource.getColorSet();

        Integer iconColor = null;
        // Precedence for the icon color: the explicit iconColor first. Otherwise, in button mode,
        // the color set's text color with textAlpha applied when set. Otherwise null is passed to
        // the factory.
        if(this.iconColor!=null) {
            iconColor = this.iconColor;
        } else if(buttonBackground) {
            iconColor=getTextColor(colorSet);
            if(textAlpha!=null) {
                iconColor = ThemeColors.withAlpha(iconColor, textAlpha);
            }
        }
        // The theme may supply an icon file for the item's key. Its source mode decides whether
        // the icon follows the color set.
        FontFile font = this.findIconInfo(themeSource.getCurrentTheme(), toolbarItem.key);
        File file = (font==null ? null : font.getFile());
        ColorSetMode iconColorMode = (font==null ? null : font.getSource());

        TintedBitmapDrawable iconDrawable = null;
        // One specific logo resource is always built from its resource in opaque white
        // (0xFFFFFFFF), ignoring theme files and iconColor.
        if (toolbarItem.labelRes == R.drawable.ic_pasonalogo) {
            iconDrawable = DrawableFactory.createIconDrawable(getContext(), toolbarItem.labelRes, null, false, Integer.valueOf(0xFFFFFFFF));
        }else {
            iconDrawable = DrawableFactory.createIconDrawable(getContext(), toolbarItem.labelRes, file, ColorSetMode.FOLLOW_COLORSET.equals(iconColorMode), iconColor);
        }

        // Marked hidden in plain mode; in that mode onDraw paints this drawable itself with
        // drawTinted at its own bounds.
        if(!buttonBackground) {
            iconDrawable.setHidden(true);
        }
        Drawable drawable = DrawableFactory.createSizedDrawable(getContext(), iconDrawable, toolbarItem.selected, padding);

        // Button mode colors the icon with the palette's text color. Plain mode uses the toolbar
        // background color for both the override and the tint.
        if(buttonBackground) {
            iconDrawable.setColorOverride(getTextColor(palette.getPalette()));
        } else {
            iconDrawable.setColorOverride(palette.getToolbarBackColor());
            iconDrawable.setTintColor(palette.getToolbarBackColor());
        }

        // JButton's own theme handling runs only in button mode, where the sized drawable becomes
        // the foreground. Plain mode instead replaces the background and keeps the icon for
        // onDraw.
        if(buttonBackground) {
            super.onEventChanged(themeSource);
            this.foregroundDrawable = drawable;
        } else {
            setBackgroundDrawable(drawable);
            this.iconDrawable = iconDrawable;
        }
    }

    public void setToolbarInfo(ToolbarItem toolbarItem) {
        this.toolbarItem = toolbarItem;
        // Rebuilds the drawables at once from the theme source held by ThemeManager.
        onEventChanged(ThemeManager.getInstance().getThemeSource());
    }

    public final ToolbarItem getToolbarInfo() {
        return toolbarItem;
    }

    private FontFile findIconInfo(Theme theme, String definitionKey) {
        return theme==null ? null : theme.findFontFile(definitionKey);
    }

    private String getLabelText(Theme theme, String definitionKey) {
        return theme==null ? null : theme.localizeName(Locale.getDefault(), definitionKey);
    }

    /**
     * Carries the ToolbarItem on top of the view's base state. ParcelUtil's nullable helpers let a
     * null item go in and out of the Parcel.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return readSavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return newSavedStateArray(size);
            }

            public SavedState readSavedState(Parcel source) {
                return new SavedState(source);
            }

            public SavedState[] newSavedStateArray(int size) {
                return new SavedState[size];
            }
        };

        public ToolbarItem toolbarItem;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel dest, int flags) {
            ParcelUtil.writeNullableParcelable(dest, toolbarItem, flags);
        }

        @Override
        protected void readInstanceState(Parcel parcel) {
            // Must read exactly what writeInstanceState wrote, and it uses ToolbarItem's class
            // loader to unparcel the item.
            this.toolbarItem = (ToolbarItem) ParcelUtil.readNullableParcelable(parcel, ToolbarItem.class.getClassLoader());
        }
    }

}
