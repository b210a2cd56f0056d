/*
 * Paints the theme's back color on a window layout, or for a dark design sets up a themed image
 * background. applyDimensions finds the header, footer and sidebar children and gives each its
 * image. It takes the header and footer heights and the sidebar width from those images. It then
 * loads a work-area image for the space left and wraps it in a FixedMarginDrawable that keeps
 * those margins. The four margin sizes are saved across recreation. Theme events update the
 * existing background's color instead of rebuilding images.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;

/**
 * テーマ用Layout
 */
public class JThemeLayout extends AbstractWinLinearLayout implements IViewInstanceState {
    private static final String TAG = "JThemeLayout";

    /**
     * Margins in pixels that shape the work-area image and the FixedMarginDrawable; each keeps its
     * last value when its part or image is missing.
     */
    private int headerSize = 0;
    private int bottomSize = 0;
    private int sidebarSize = 0;
    private int footerSize = 0;

    public JThemeLayout(Context context) {
        super(context);
    }
    public JThemeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public JThemeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.headerSize = this.headerSize;
        state.bottomSize = this.bottomSize;
        state.sidebarSize = this.sidebarSize;
        state.footerSize = this.footerSize;

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.headerSize = ss.headerSize;
        this.bottomSize = ss.bottomSize;
        this.sidebarSize = ss.sidebarSize;
        this.footerSize = ss.footerSize;
    }

    protected static class SavedState extends ViewSavedState {
        public int headerSize;
        public int bottomSize;
        public int sidebarSize;
        public int footerSize;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            ParcelUtil.writeNullableInt(out, this.headerSize);
            ParcelUtil.writeNullableInt(out, this.bottomSize);
            ParcelUtil.writeNullableInt(out, this.sidebarSize);
            ParcelUtil.writeNullableInt(out, this.footerSize);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            // Read in the order writeInstanceState wrote them, each falling back to 0.
            this.headerSize = ParcelUtil.readIntOrDefault(in, 0);
            this.bottomSize = ParcelUtil.readIntOrDefault(in, 0);
            this.sidebarSize = ParcelUtil.readIntOrDefault(in, 0);
            this.footerSize = ParcelUtil.readIntOrDefault(in, 0);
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
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected int resolveColor(ThemeSource theme) {
        // A null theme falls back to the design held by the layout.
        if(theme == null) {
            theme = getDesign();
        }
        CalendarColorSet colorSet = theme.getColorSet();
        int backColor = colorSet.back_color;

        return backColor;
    }

    @Override
    protected int getDefaultColor() {
        return resolveColor(getDesign());
    }

    @Override
    protected void applyDimensions(int w, int h) {
        // Without a dark design no images are loaded and only the plain back color is set.
        if(!isDesignDark()) {
            setBackgroundColor(getDefaultColor());
            return;
        }

        JHeaderLayout header = findHeaderLayout(this);
        JFooterLayout footer = findFooterLayout(this);
        JSidebarLayout sidebar = findSidebarLayout(this);
        // Header and footer images are requested for the layout width, the sidebar image for its
        // height.
        FontResource headerImage = getImage(header, w, 0);
        FontResource footerImage = getImage(footer, w, 0);
        FontResource sidebarImage = getImage(sidebar, h, 0);

        setViewImage(header, headerImage);
        setViewImage(footer, footerImage);
        setViewImage(sidebar, sidebarImage);

        loadBackgroundImage(header, headerImage, Bitmap.Config.RGB_565);
        loadBackgroundImage(footer, footerImage, Bitmap.Config.RGB_565);
        loadBackgroundImage(sidebar, sidebarImage, Bitmap.Config.RGB_565);

        // Sizes are taken only when both the part and its image exist, and before the work image
        // is requested so it excludes these margins.
        if(header != null && headerImage != null) {
            Dimension imageSize = getImageSize(header, headerImage, w, h);
            this.headerSize = imageSize == null?0:imageSize.height();
        }
        if(footer != null && footerImage != null) {
            Dimension imageSize = getImageSize(footer, footerImage, w, h);
            this.footerSize = imageSize == null?0:imageSize.height();
        }
        if(sidebar != null && sidebarImage != null) {
            Dimension imageSize = getImageSizeFallback(sidebar, sidebarImage, w, h);
            this.sidebarSize = imageSize == null?0:imageSize.width();
        }
        // Example: 1080 by 1920 with header 200, footer 150, sidebar 0 and bottom 0 requests a
        // 1080 by 1570 work image.
        FontResource workImage = getWindowImage(w-this.sidebarSize, h-this.headerSize-this.footerSize-this.bottomSize, 0);
        setViewImage(this, workImage);
        loadBackgroundImage(this, workImage, Bitmap.Config.RGB_565);

        // No work image means a plain color; otherwise the drawable draws the image inside the
        // margins with the default color behind it.
        if(workImage == null) {
            setBackgroundColor(getDefaultColor());
        } else {
            FixedMarginDrawable bgDrawable = new FixedMarginDrawable(getViewImage(this),
                    getDefaultColor(), this.headerSize, this.bottomSize, this.sidebarSize, this.footerSize);
            setBackgroundDrawable(bgDrawable);
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Rebuilds backgrounds from the current width and height each time layout is requested.
        applyDimensions(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        applyDimensions(w, h);
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        // The design is stored first so getDesign and isDesignDark use the new theme from here on.
        setDesign(theme);
        Drawable bgDrawable = getBackground();
        // Checked in order, so a background that handles theme events itself is handed the theme
        // and is not recolored here.
        if(bgDrawable instanceof EventHandler) {
            ((EventHandler)bgDrawable).onEventChanged(theme);
        } else if(bgDrawable instanceof FixedMarginDrawable) {
            ((FixedMarginDrawable)bgDrawable).setBackgroundColor(resolveColor(theme));
        } else {
            setBackgroundColor(resolveColor(theme));
        }
    }
}
