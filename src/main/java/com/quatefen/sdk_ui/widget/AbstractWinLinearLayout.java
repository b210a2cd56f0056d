/*
 * Base LinearLayout for themed window parts. It resolves the active design and colors, picks
 * wallpaper images for header, footer, sidebar, toolbar and window areas, sizes target views to
 * fit them, and draws them through the nested drawables. A design or color set given through the
 * setters overrides the one from ThemeManager; with neither set, each lookup goes to the
 * ThemeManager singleton. Images are chosen by comparing the view width with the screen short side
 * and by aspect ratio, then loaded into a cache keyed by file and screen long side.
 * loadBackgroundImage fills that cache and the ImageDrawable subclasses read it at draw time,
 * painting the background color until a bitmap is available.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_ui.ResourceIds.ViewIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme2.QuadrantImages;
import com.quatefen.sdk_ui.theme2.ResponsiveImages;
import com.quatefen.sdk_ui.theme2.TripleImages;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.ThemeColors;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 継承ウインドウレイアウト描画エンジン
 */
abstract class AbstractWinLinearLayout extends LinearLayout implements IViewInstanceState, EventHandler {

    /**
     * Design assigned through setDesign. When it is null, getDesign falls back to the ThemeManager
     * source on every call rather than keeping it.
     */
    private ThemeSource design = null;

    /**
     * Explicit color set. When non-null it takes priority over any design color set in both
     * getColorSet and getColorUtil.
     */
    private CalendarColorSet colorSet = null;

    /**
     * Pixel offset added to the screen short side in isWiderThanThreshold. It is computed lazily
     * only on API levels 11 and 12 and carried through saved instance state. It stays null on
     * other levels or while no context is available.
     */
    private Integer extraBgOffset = null;

    /**
     * Background alpha stored by setBgAlpha for subclasses. This class neither reads it nor writes
     * it to saved state.
     */
    protected Integer bgAlpha = null;

    public AbstractWinLinearLayout(Context context) {
        super(context);
        // All three constructors route through init, using a default style of 0 where none is
        // given. It runs inside the superclass constructor chain, so an override executes before
        // the subclass's own field initializers.
        init(context, null, 0);
    }

    public AbstractWinLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AbstractWinLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * 背景アルファ値を設定する。
     * @param alpha 背景アルファ値
     */
    public void setBgAlpha(Integer alpha) {
        bgAlpha = alpha;
    }

    /**
     * 初期化処理
     * @param context
     * @param attrs
     * @param defStyle
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // 属性指定の取得
        initAttributes(context, attrs);
    }

    /**
     * 属性を読み込む
     * @param context
     * @param attrs
     */
    protected void initAttributes(Context context, AttributeSet attrs) {
        // A null attrs means the view was created from code. The base implementation reads nothing
        // in either case.
        if (attrs == null) {
            return;
        }
    }

    /**
     * デザインにテーマがあるかを返す
     * @return
     */
    protected boolean isDesignDark() {
        // Uses the effective design from getDesign, so with no assigned design the answer comes
        // from ThemeManager's current source.
        return getDesign().hasTheme();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the lazily computed offset is written, in the savedBgAlpha field, so a restored
        // view skips recomputing it in isWiderThanThreshold. bgAlpha is not part of the state.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.savedBgAlpha = this.extraBgOffset;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class, such as a plain superclass state, is passed to the
        // superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        // The wrapped superclass state is restored first, so LinearLayout receives exactly the
        // Parcelable it saved.
        super.onRestoreInstanceState(ss.getSuperState());
        this.extraBgOffset = ss.savedBgAlpha;
    }

    public void setDesign(ThemeSource design) {
        this.design = design;
    }

    public void setColorSet(CalendarColorSet colorSet) {
        this.colorSet = colorSet;
    }

    protected ThemeSource getDesign() {
        // Resolved on each call, so a theme change in ThemeManager is picked up at once while no
        // design is assigned.
        if (this.design != null) {
            return this.design;
        }
        return ThemeManager.getInstance().getThemeSource();
    }

    protected CalendarColorSet getColorSet() {
        // Order of priority: explicit color set, then the assigned design's color set, then the
        // effective design from getDesign. When a design is assigned but returns null, the last
        // step asks that same design again and so yields null.
        if (this.colorSet != null) {
            return this.colorSet;
        }
        if (this.design != null) {
            CalendarColorSet designColorSet = this.design.getColorSet();
            if (designColorSet != null) {
                return designColorSet;
            }
        }
        return getDesign().getColorSet();
    }

    protected ThemeColors getColorUtil() {
        if (this.colorSet != null) {
            // A new ThemeColors is built on each call when an explicit color set exists, pairing
            // it with the effective design. Otherwise the design's own palette holder is returned.
            return new ThemeColors(getDesign(), this.colorSet);
        }
        if (this.design != null) {
            ThemeColors colorUtil = this.design.getPaletteHolder();
            if (colorUtil != null) {
                return colorUtil;
            }
        }
        return getDesign().getPaletteHolder();
    }

    /**
     * 背景色を返す
     * @param design
     * @return
     */
    protected abstract int resolveColor(ThemeSource design);

    /**
     * パディングを設定する
     * @param width
     * @param height
     */
    protected abstract void applyDimensions(int width, int height);

    /**
     * デフォルトカラーを返す
     * @return
     */
    protected abstract int getDefaultColor();

    /**
     * 指定幅がしきい値より大きいかを返す
     * @param width
     * @return
     */
    protected boolean isWiderThanThreshold(int width) {
        // The plain comparison applies on API 13 and up and below 11; only 11 and 12 add a
        // correction. Example: short side 800 px and width 820 px gives 800 < 820, so true.
        if (Build.VERSION.SDK_INT >= 13) {
            return ((ThemeManager.getInstance().getScreenShortSide() < width));
        } else if (Build.VERSION.SDK_INT < 11) {
            return ((ThemeManager.getInstance().getScreenShortSide() < width));
        } else {
            // APIレベル11,12では25dp分の補正値を加える
            if (extraBgOffset == null) {
                // 補正値が未算出なら算出する
                float heightPad = 25f;
                // DPIベースの算出
                DimensionConverter converter = (getContext() == null ? null : new DimensionConverter(getContext()));
                if (converter != null) {
                    // The dpToPx result is rounded up, so 37.5 becomes an offset of 38. The value
                    // is cached in extraBgOffset and reused on later calls and after restore.
                    extraBgOffset = (int)Math.ceil(converter.dpToPx(heightPad));
                }
            }
            // With an offset of 38 and a short side of 800, a width of 830 gives 838 < 830, which
            // is false, where the plain rule would give true. A missing offset counts as 0.
            return ((ThemeManager.getInstance().getScreenShortSide() + (extraBgOffset == null ? 0 : extraBgOffset.intValue()) < width));
        }
    }

    /**
     * 同一クラスの最も近い先祖ビューを検索する
     * @param view
     * @param clazz
     * @return
     */
    private View findAncestorOfClass(View view, Class<?> clazz) {
        // Checks the starting view itself before walking up. It matches the exact runtime class
        // only, so subclasses of clazz are not found.
        while (view != null) {
            if (view.getClass().equals(clazz)) {
                return view;
            }
            ViewParent parent = view.getParent();
            // The walk stops at the first parent that is not a View, such as the view root, and
            // then reports no match.
            if (parent instanceof View) {
                view = (View) parent;
            } else {
                break;
            }
        }

        // 見つからなかった
        return null;
    }

    /**
     * 同一クラスの最も近い子孫ビューを検索する
     * @param parent
     * @param clazz
     * @return
     */
    private View findDescendantOfClass(ViewGroup parent, Class<?> clazz) {
        // Each level is scanned fully before descending, so a match among direct children wins
        // over any deeper one. The deeper search then goes group by group, finishing one subtree
        // before starting the next. Matching uses exact class equality.
        List<ViewGroup> children = new ArrayList<ViewGroup>();
        final int childCount = parent.getChildCount();
        View child;
        for (int i = 0; i < childCount; i++) {
            child = parent.getChildAt(i);
            if (child.getClass().equals(clazz)) {
                return child;
            } else if (child instanceof ViewGroup) {
                // 子グループを保持する
                children.add((ViewGroup) child);
            }
        }

        // 子ビューをすべて走査したので深い階層で再帰
        for (ViewGroup v : children) {
            // The first subtree that yields a match ends the search; later sibling groups are not
            // visited.
            child = findDescendantOfClass(v, clazz);
            if (child != null) {
                return child;
            }
        }

        // 見つからなかった
        return null;
    }

    protected JHeaderLayout findHeaderLayout(ViewGroup viewGroup) {
        // Because matching is by exact class, a subclass of JHeaderLayout in the tree is not
        // returned. The instanceof check only narrows the type.
        View found = findDescendantOfClass(viewGroup, JHeaderLayout.class);
        if (found instanceof JHeaderLayout) {
            return (JHeaderLayout) found;
        }
        return null;
    }

    protected JFooterLayout findFooterLayout(ViewGroup viewGroup) {
        // Same exact-class downward search as findHeaderLayout, applied to the footer type.
        View found = findDescendantOfClass(viewGroup, JFooterLayout.class);
        if (found instanceof JFooterLayout) {
            return (JFooterLayout) found;
        }
        return null;
    }

    protected JSidebarLayout findSidebarLayout(ViewGroup viewGroup) {
        // Same exact-class downward search, applied to the sidebar type.
        View found = findDescendantOfClass(viewGroup, JSidebarLayout.class);
        if (found instanceof JSidebarLayout) {
            return (JSidebarLayout) found;
        }
        return null;
    }

    protected JThemeLayout findThemeLayout(View view) {
        // Searches upward from view, including view itself, for the nearest layout whose class is
        // exactly JThemeLayout.
        View found = findAncestorOfClass(view, JThemeLayout.class);
        if (found instanceof JThemeLayout) {
            return (JThemeLayout) found;
        }
        return null;
    }

    /**
     * ヘッダーに指定する壁紙を返す
     * @param headerLayout
     * @param width
     * @param height
     * @return
     */
    protected FontResource getImage(JHeaderLayout headerLayout, int width, int height) {
        // The layout argument only selects this overload and guards against null. The image set
        // comes from the design's palette style for the given height.
        if (headerLayout == null) {
            return null;
        }
        QuadrantImages images = getDesign().getPaletteStyle(height);
        if (images == null) {
            return null;
        }
        FontResource[] candidates;
        // A width above the possibly corrected screen short side picks the large variant;
        // otherwise the short one is picked. The tile image is the fallback in both cases, and
        // null is returned only when both are missing.
        if (isWiderThanThreshold(width)) {
            // 上位画像を優先
            candidates = new FontResource[]{images.getXLarge(), images.getTile()};
        } else {
            // 下位画像を優先
            candidates = new FontResource[]{images.getXShort(), images.getTile()};
        }

        // 最初に見つかった候補画像を返す
        for (FontResource font : candidates) {
            if (font != null) {
                return font;
            }
        }
        return null;
    }

    protected FontResource getImage(JFooterLayout footerLayout, int width, int height) {
        if (footerLayout == null) {
            return null;
        }
        // Uses getPaletteItem rather than getPaletteStyle; otherwise the selection is the same as
        // the header overload.
        QuadrantImages images = getDesign().getPaletteItem(height);
        if (images == null) {
            return null;
        }
        FontResource[] candidates;
        if (isWiderThanThreshold(width)) {
            // 上位画像を優先
            candidates = new FontResource[]{images.getXLarge(), images.getTile()};
        } else {
            // 下位画像を優先
            candidates = new FontResource[]{images.getXShort(), images.getTile()};
        }

        // 最初に見つかった候補画像を返す
        for (FontResource font : candidates) {
            if (font != null) {
                return font;
            }
        }
        return null;
    }

    protected FontResource getImage(JSidebarLayout sidebarLayout, int width, int height) {
        if (sidebarLayout == null) {
            return null;
        }
        // Sidebar selection ignores the width: the Y-short variant comes first, then the tile.
        QuadrantImages images = getDesign().getPaletteItem(height);
        if (images == null) {
            return null;
        }
        FontResource[] candidates = new FontResource[]{images.getYShort(), images.getTile()};

        // 最初に見つかった候補画像を返す
        for (FontResource font : candidates) {
            if (font != null) {
                return font;
            }
        }
        return null;
    }

    protected FontResource getImage(JToolbarLayout toolbarLayout, int width, int height) {
        if (toolbarLayout == null) {
            return null;
        }
        // Toolbar images do not depend on height. The aspect test runs before the width threshold,
        // so any portrait or near-square area takes the Y-short variant even when it is wider than
        // the screen short side.
        ResponsiveImages images = getDesign().getCellStyle();
        if (images == null) {
            return null;
        }
        FontResource[] candidates;
        if (isWithinAspectRatio(width, height)) {
            // 縦長画像を優先
            candidates = new FontResource[]{images.getYShort(), images.getTile()};
        } else if (isWiderThanThreshold(width)) {
            // 上位画像を優先
            candidates = new FontResource[]{images.getXLarge(), images.getTile()};
        } else {
            // 下位画像を優先
            candidates = new FontResource[]{images.getXShort(), images.getTile()};
        }

        // 最初に見つかった候補画像を返す
        for (FontResource font : candidates) {
            if (font != null) {
                return font;
            }
        }
        return null;
    }

    protected FontResource getWindowImage(int width, int height, int palette) {
        // palette selects the triple image set. Portrait or near-square areas prefer the Y-long
        // image and wider ones the X-long image, each with the tile as fallback.
        TripleImages images = getDesign().getIndexedStyle(palette);
        if (images == null) {
            return null;
        }
        FontResource[] candidates;
        if (isWithinAspectRatio(width, height)) {
            // 縦長画像を優先
            candidates = new FontResource[]{images.getYLong(), images.getTile()};
        } else {
            // 横長画像を優先
            candidates = new FontResource[]{images.getXLong(), images.getTile()};
        }

        // 最初に見つかった候補画像を返す
        for (FontResource font : candidates) {
            if (font != null) {
                return font;
            }
        }
        return null;
    }

    /**
     * 横長比率
     */
    private static final double landscapeRatio = 1.2;

    /**
     * 描画幅と高さから縦長／横長が基準以内か判断する
     * @param width 描画幅
     * @param height 描画高さ
     * @return
     */
    protected boolean isWithinAspectRatio(int width, int height) {
        // Examples: 900x1000 is portrait, so true. 1100x1000 is within the 1.2 limit, so true.
        // 1300x1000 exceeds 1200, so false. A 0x0 area counts as within.
        if (width < height) {
            // 縦長
            return true;
        } else if (width > height * landscapeRatio) {
            // 横向き
            return false;
        } else {
            return true;
        }
    }

    /**
     * ビューのサイズに合わせた画像の表示サイズを返す
     * @param target
     * @param image
     * @param width
     * @param height
     * @return
     */
    private Dimension computeImageSize(View target, FontResource image, int width, int height) {
        // Reads only the stored size of the image file, then scales it against the current size of
        // target. Returns null when the image is missing, its size cannot be read, or target has
        // not been laid out yet.
        if (image == null) {
            return null;
        }
        Dimension original = BitmapSizer.readSize(image.getFile().getAbsolutePath());
        if (original == null) {
            // 画像取得エラー
            return null;
        }
        // ビューサイズを取得
        final int windowWidth = target.getWidth();
        final int windowHeight = target.getHeight();

        // A view with zero width or height has not been measured, so no size can be derived.
        if (windowWidth > 0 && windowHeight > 0) {
            if (!image.isTile()) {
                // タイル画像以外の場合
                final int iw = original.width();
                final int ih = original.height();
                // まず幅合わせ
                float ratio = (float)windowWidth / iw;
                int drawWidth = Math.round(iw * ratio);
                int drawHeight = Math.round(ih * ratio);
                if (drawHeight < windowHeight) {
                    // 高さが足りなければさらに拡大
                    ratio = (float)windowHeight / drawHeight;
                    drawWidth = Math.round(drawWidth * ratio);
                    drawHeight = Math.round(drawHeight * ratio);
                }

                // Orientation here comes from the width and height arguments, not from the view
                // size. With width above height the result is the view width by the scaled height,
                // 800x600 in the example.
                if (width > height) {
                    // 横長表示の場合は画像の表示高さに合わせる
                    return new Dimension(windowWidth, drawHeight);
                } else {
                    // 縦長表示の場合は画像の表示幅に合わせる
                    return new Dimension(drawWidth, windowHeight);
                }
            } else {
                // タイル画像の場合
                final int iw = original.width();
                final int ih = original.height();
                // Tile images keep their size along the repeat direction and are only scaled up to
                // fill the cross direction. Example: a 100x200 tile in an 800x500 view is
                // landscape; 200 < 500 gives ratio 2.5 and 800x500. A 600-high tile gives 800x600
                // unchanged.
                if (windowWidth > windowHeight) {
                    // 横長の場合は高さを合わせる
                    if (ih < windowHeight) {
                        // 高さが足りなければ拡大
                        float ratio = (float)windowHeight / ih;
                        Math.round(iw * ratio);
                        int drawHeight = Math.round(ih * ratio);
                        return new Dimension(windowWidth, drawHeight);
                    }
                    return new Dimension(windowWidth, ih);
                } else {
                    // 縦長の場合は幅を合わせる
                    if (iw < windowWidth) {
                        // 幅が足りなければ拡大
                        float ratio = (float)windowWidth / iw;
                        int drawWidth = Math.round(iw * ratio);
                        Math.round(ih * ratio);
                        return new Dimension(drawWidth, windowHeight);
                    }
                    return new Dimension(iw, windowHeight);
                }
            }
        }

        return null;
    }

    /**
     * Both this accessor and getImageSizeFallback delegate to the same computation, so a subclass
     * can override either one on its own.
     */
    protected Dimension getImageSize(View target, FontResource image, int width, int height) {
        return computeImageSize(target, image, width, height);
    }

    protected Dimension getImageSizeFallback(View target, FontResource image, int width, int height) {
        return computeImageSize(target, image, width, height);
    }

    protected boolean applyImageSize(View target, Dimension size) {
        // Returns true only when the layout params actually changed. Null target or size leaves
        // the view untouched.
        if (target == null || size == null) {
            return false;
        }
        int w = size.width();
        int h = size.height();
        final ViewGroup.LayoutParams params = target.getLayoutParams();

        // Comparing first avoids reapplying identical params; setLayoutParams makes the view
        // request a new layout pass.
        if (params.width != w || params.height != h) {
            params.width = size.width();
            params.height = size.height();
            target.setLayoutParams(params);
            return true;
        }
        return false;
    }

    /**
     * 指定のView要素に指定画像を設定する
     * @param target View
     * @param image Image
     */
    protected void setViewImage(View target, FontResource image) {
        // The image is kept as a keyed tag so getViewImage can read it back later. Passing null
        // clears it.
        if (target != null) {
            target.setTag(ViewIds.vtag_window_image, image);
        }
    }

    /**
     * 指定のView要素に設定された画像を返す
     * @param target View
     * @return 画像
     */
    protected FontResource getViewImage(View target) {
        if (target == null) {
            return null;
        }
        Object tag = target.getTag(ViewIds.vtag_window_image);
        // A tag value of any other type is treated as no image.
        return (tag instanceof FontResource ? (FontResource)tag : null);
    }

    private CacheStore.ImageSourceType getCacheKind(FontResource file) {
        // Every non-null image maps to the local file source kind. It must match the kind used
        // with hasCacheFile and the BitmapCache lookups, since both take it together with the key.
        return (file == null ? null : CacheStore.ImageSourceType.LOCAL_FILE);
    }

    /**
     * This key and the load size in loadBackgroundImage both come from getScreenLongSide, used as width
     * and height alike. ImageDrawable looks its bitmap up under this same key, so changing how
     * either side is sized stops the drawable from finding the cached image.
     */
    private CacheStore.ImageKey getCacheItemId(FontResource file) {
        ThemeManager tm = ThemeManager.getInstance();
        int windowWidth = tm.getScreenLongSide();
        return (file == null
                ? null
                : new CacheStore.CacheRequest(file.getFile(),
                windowWidth,
                windowWidth));
    }

    /**
     * キャッシュファイルが無い場合は背景画像を読み込み、完了後にビューを再描画する
     * @param target
     * @param image
     * @param preferredConfig
     */
    protected void loadBackgroundImage(final View target, final FontResource image, final Bitmap.Config preferredConfig) {
        // Loading happens only when target and image are given, the current theme is an enabled
        // ThemeDescriptor, the image file's size can be read, and no cache file exists yet.
        if (target == null || image == null) {
            return;
        }
        Theme theme = getDesign().getCurrentTheme();
        if (!(theme instanceof ThemeDescriptor) || !theme.isEnabled()) {
            return;
        }
        Dimension size = BitmapSizer.readSize(image.getFile().getAbsolutePath());
        if (size == null) {
            // 画像サイズを取得できない
            return;
        }
        ThemeManager tm = ThemeManager.getInstance();

        final CacheStore.ImageSourceType groupKey = getCacheKind(image);
        final CacheStore.ImageKey itemId = getCacheItemId(image);
        // The cache check uses the same kind and key that ImageDrawable later uses for its lookup.
        // A hit here means the drawable can reload from disk by itself.
        boolean isCached = com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(groupKey, itemId);
        if (isCached) {
            // すでにキャッシュファイルがあるのでスキップ
            if (AppBuildConfig.debugEnabled) {
                Log.v(getClass().getSimpleName(), String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", groupKey, itemId));
            }
            return;
        }
        // The load size is square, with both sides equal to the screen long side, matching the key
        // built by getCacheItemId.
        int windowWidth = tm.getScreenLongSide();
        int windowHeight = windowWidth;

        tm.getScreenShortSide();
        ((ThemeDescriptor) theme).getBaseImageSize();
        ((ThemeDescriptor) theme).getBaseImageRatio(windowHeight);
        // The listener holds the view only weakly, so a pending load does not keep a detached view
        // alive. Both callbacks just invalidate the view so its drawable checks the cache again.
        final WeakReference<View> viewRef = new WeakReference<View>(target);
        ImageLoader.SimpleLoadListener viewReloadListener = new ImageLoader.SimpleLoadListener() {
            @Override
            public void onLoadingDuplicated(CacheStore.ImageSourceType groupKey, CacheStore.ImageKey identify) {
                View view = viewRef.get();
                if (view != null) {
                    view.invalidate();
                }
            }

            @Override
            public void onLoadingComplete(CacheStore.ImageSourceType groupKey, CacheStore.ImageKey identify) {
                // 再描画
                View view = viewRef.get();
                if (view != null) {
                    view.invalidate();
                }
            }
        };
        // Storing the listener as a tag on target keeps it reachable for as long as the view
        // itself is.
        target.setTag(ViewIds.vtag_listener, viewReloadListener);
        // The branch follows the concrete key type. For a CacheRequest, the file source is loaded
        // at the square size computed above.
        if (itemId instanceof CacheStore.DrawableResource) {
            ImageLoader.getInstance().displayResourceDefault(
                    ((CacheStore.DrawableResource) itemId).getResource(),
                    preferredConfig,
                    true, viewReloadListener);
        } else if (itemId instanceof CacheStore.CacheRequest) {
            ImageLoader.getInstance().displayUriSizedDefault(
                    ((CacheStore.CacheRequest) itemId).getSource(),
                    windowWidth, windowHeight,
                    preferredConfig,
                    true, viewReloadListener);
        }
    }

    /**
     * 余白を除いた領域を覆うよう画像を拡大し、指定の配置で描画するドローアブル
     */
    protected class FixedMarginDrawable extends ImageDrawable {
        /**
         * Margins in pixels, fixed at construction, that shrink the area the image must cover. The
         * color overlay drawn afterwards still spans the whole canvas.
         */
        private final int top;
        private final int left;
        private final int right;
        private final int bottom;

        public FixedMarginDrawable(FontResource image, int backgroundColor,
                                   int marginTop, int marginLeft, int marginRight, int marginBottom) {
            super(image, backgroundColor);
            this.top = marginTop;
            this.left = marginLeft;
            this.right = marginRight;
            this.bottom = marginBottom;
        }

        @Override
        protected boolean drawImage(Canvas canvas, Matrix matrix, Paint paint, Rect bounds, FontResource image, Bitmap bitmap) {
            // getWidth and getHeight are the enclosing layout's size, not the drawable's bounds.
            // Drawing needs a laid-out layout and a live bitmap; returning false makes draw paint
            // the plain background color instead.
            final int windowWidth = getWidth();
            final int windowHeight = getHeight();
            if (windowWidth > 0 && windowHeight > 0 && image != null && bitmap != null && !bitmap.isRecycled()) {
                if (!image.isTile()) {
                    // タイル画像以外の場合
                    matrix.reset();

                    // 描画領域（余白を除く）
                    final int drawAreaWidth = windowWidth - this.left - this.right;
                    final int drawAreaHeight = windowHeight - this.top - this.bottom;
                    // 拡大率を計算
                    float ratio = Math.max((float)drawAreaWidth / bitmap.getWidth(),
                            (float)drawAreaHeight / bitmap.getHeight());
                    int drawWidth = Math.round(bitmap.getWidth() * ratio);
                    int drawHeight = Math.round(bitmap.getHeight() * ratio);
                    // 拡大率
                    matrix.postScale(ratio, ratio);
                    // まず左上基準で配置
                    int offsetX = this.left;
                    int offsetY = this.top;
                    if (!image.isAlignUnset()) {
                        // 指定の配置に合わせる
                        if (image.isAlignRight()) {
                            offsetX = this.left;
                        } else if (image.isAlignBottom()) {
                            offsetX = windowWidth - this.right - drawWidth;
                        } else if (image.isAlignCenter()) {
                            // Centering example: 20 + (960 - 1200) / 2 = -100, so the overflow is
                            // split evenly between both sides.
                            offsetX = Math.round(this.left + (drawAreaWidth - drawWidth) / 2f);
                        }
                        if (image.isAlignLeft()) {
                            offsetY = this.top;
                        } else if (image.isAlignTop()) {
                            offsetY = windowHeight - this.bottom - drawHeight;
                        } else if (image.isAlignCenter()) {
                            offsetY = Math.round(this.top + (drawAreaHeight - drawHeight) / 2f);
                        }
                    }
                    // 画像描画用Matrixを指定の位置に移動
                    matrix.postTranslate(offsetX, offsetY);
                    // Matrixを指定して描画
                    canvas.drawBitmap(bitmap, matrix, paint);
                    // bounds receives the full window width and the scaled height, 1000x500 in the
                    // example.
                    bounds.set(0, 0, windowWidth, drawHeight);

                } else {
                    matrix.reset();
                    // 画像をタイルにする
                    canvas.save();
                    try {
                        // A REPEAT shader in both directions with an identity matrix tiles the
                        // bitmap from the canvas origin across the whole clip.
                        Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        // 原点を基準にタイル描画
                        paint.setShader(shader);
                        canvas.setMatrix(matrix);
                        canvas.drawPaint(paint);
                    } finally {
                        canvas.restore();
                    }
                }
                // Resetting clears the tiling shader and any other paint changes; the three
                // quality flags are then turned back on for the next draw.
                paint.reset();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setFilterBitmap(true);

                // 背景色を画像のアルファ値で重ねる
                final int bc = getBackgroundColor();
                canvas.drawARGB(
                        image.getAlpha(),
                        ((bc >>16) & 0x000000FF),
                        ((bc >> 8) & 0x000000FF),
                        ((bc >> 0) & 0x000000FF));
                return true;
            }
            return false;
        }
    }

    /**
     * 画像をビューに合わせて拡大描画、またはタイル描画するドローアブル
     */
    protected class FitOrTileDrawable extends ImageDrawable {
        /**
         * With no margins, the image is scaled against the full size of the enclosing layout.
         */
        public FitOrTileDrawable(FontResource image, int backgroundColor) {
            super(image, backgroundColor);
        }

        @Override
        protected boolean drawImage(Canvas canvas, Matrix matrix, Paint paint, Rect bounds, FontResource image, Bitmap bitmap) {
            final int windowWidth = getWidth();
            final int windowHeight = getHeight();
            if (windowWidth > 0 && windowHeight > 0 && image != null && bitmap != null && !bitmap.isRecycled()) {
                if (!image.isTile()) {
                    // タイル画像以外の場合
                    final int iw = bitmap.getWidth();
                    final int ih = bitmap.getHeight();
                    // まず幅合わせ
                    float ratio;
                    int drawWidth;
                    int drawHeight;

                    matrix.reset();
                    // The second postScale compounds with the first, so the total scale is the
                    // product of both ratios, and drawWidth and drawHeight track it. Example:
                    // 400x300 into 800x700 scales by 2, then by 700/600 ≈ 1.167, ending at about
                    // 933x700.
                    ratio = (float)windowWidth / iw;
                    matrix.postScale(ratio, ratio);
                    drawWidth = Math.round(iw * ratio);
                    drawHeight = Math.round(ih * ratio);
                    if (drawHeight < windowHeight) {
                        // 高さが足りなければさらに拡大
                        ratio = (float)windowHeight / drawHeight;
                        matrix.postScale(ratio, ratio);
                        drawWidth = Math.round(drawWidth * ratio);
                        drawHeight = Math.round(drawHeight * ratio);
                    }
                    canvas.drawBitmap(bitmap, matrix, paint);
                    // Here orientation comes from the view size, so bounds span the full long side
                    // and the scaled extent of the short one.
                    if (windowWidth > windowHeight) {
                        // 横長表示の場合は画像の表示高さに合わせる
                        bounds.set(0, 0, windowWidth, drawHeight);
                    } else {
                        // 縦長表示の場合は画像の表示幅に合わせる
                        bounds.set(0, 0, drawWidth, windowHeight);
                    }
                } else {
                    // タイル画像の場合
                    float ratio;
                    final int iw = bitmap.getWidth();
                    final int ih = bitmap.getHeight();
                    matrix.reset();
                    float tileSize;
                    int count;
                    // Tiles repeat along the long axis. The cross axis is scaled up only when the
                    // bitmap is too small and is never scaled down.
                    if (windowWidth > windowHeight) {
                        // 横長の場合は高さを合わせる
                        int drawHeight = ih;
                        ratio = 1.0f;
                        if (ih < windowHeight) {
                            // 高さが足りなければ拡大
                            ratio = (float)windowHeight / ih;
                            matrix.postScale(ratio, ratio);
                            Math.round(iw * ratio);
                            drawHeight = Math.round(ih * ratio);
                        }
                        // タイル幅
                        tileSize = (float)(1.0f * ratio * bitmap.getWidth());
                        count = (int) Math.ceil((double) windowWidth / tileSize);
                        // Each pass draws and then shifts the matrix by one tile, so the last tile
                        // can extend past the edge and be clipped.
                        for (int i = 0; i < count; i++) {
                            canvas.drawBitmap(bitmap, matrix, paint);
                            matrix.postTranslate(tileSize , 0);
                        }
                        bounds.set(0, 0, windowWidth, drawHeight);
                    } else {
                        // 縦長の場合は幅を合わせる
                        int drawWidth = iw;
                        ratio = 1.0f;
                        if (iw < windowWidth) {
                            // 幅が足りなければ拡大
                            ratio = (float)windowWidth / iw;
                            matrix.postScale(ratio, ratio);
                            drawWidth = Math.round(iw * ratio);
                            Math.round(ih * ratio);
                        }
                        // タイル高さ
                        tileSize = (float)(1.0f * ratio * bitmap.getHeight());
                        count = (int) Math.ceil((double) windowHeight / tileSize);
                        for (int i = 0; i < count; i++) {
                            canvas.drawBitmap(bitmap, matrix, paint);
                            matrix.postTranslate(0, tileSize);
                        }
                        bounds.set(0, 0, drawWidth, windowHeight);
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 壁紙画像を描画し、描画できない場合は背景色で塗るドローアブル
     */
    private abstract class ImageDrawable extends Drawable {
        /**
         * Drawing is on by default. disable makes draw paint the background color even when a
         * bitmap is cached.
         */
        private boolean enabled = true;
        /**
         * Paint, matrix and bounds are created on first draw and reused afterwards, so setAlpha
         * and setColorFilter have no effect before the drawable has been drawn once.
         */
        private Paint paint = null;
        private Matrix matrix = null;
        private Rect bounds = null;
        private final FontResource image;
        private int backgroundColor;
        /**
         * File, cache kind and key are fixed at construction. The key uses the screen long side at
         * that moment, so it must match the key loadBackgroundImage used.
         */
        private final File file;
        private final CacheStore.ImageSourceType cacheKind;
        private final CacheStore.ImageKey cacheItemId;

        public ImageDrawable(FontResource image, int backgroundColor) {
            super();
            this.image = image;
            this.backgroundColor = backgroundColor;
            this.file = (image != null ? image.getFile() : null);
            this.cacheKind = getCacheKind(image);
            this.cacheItemId = getCacheItemId(image);
        }

        /**
         * 背景色を返す
         *
         * @return 背景色
         */
        protected int getBackgroundColor() {
            return this.backgroundColor;
        }

        /**
         * 背景色を設定する
         *
         * @param backgroundColor 背景色
         */
        protected void setBackgroundColor(int backgroundColor) {
            // Takes effect on the next draw; it does not invalidate the drawable by itself.
            this.backgroundColor = backgroundColor;
        }

        /**
         * ドローアブルの描画を有効化する
         */
        protected void enable() {
            this.enabled = true;
        }

        /**
         * ドローアブルの描画を無効化する
         */
        protected void disable() {
            this.enabled = false;
        }

        /*
         * 透明度を設定する時に呼ばれるメソッド。透明度の変化を描画に反映する
         */
        @Override
        public void setAlpha(int alpha) {
            Paint p = this.paint;
            if (p != null) {
                // Invalidates only when the alpha actually changes, so repeated identical calls do
                // not cause redraws.
                if (alpha != p.getAlpha()) {
                    p.setAlpha(alpha);
                    invalidateSelf();
                }
            }
        }

        /*
         * このDrawableに適用されるColorFilterを設定するハンドラ。
         * ColorFilterの変化を描画に適用する
         */
        @Override
        public void setColorFilter(ColorFilter cf) {
            Paint p = this.paint;
            if (p != null) {
                // A null filter clears any earlier one from the paint, and the change triggers a
                // redraw.
                p.setColorFilter(cf);
                invalidateSelf();
            }
        }

        /*
         * Drawableの描画
         */
        @Override
        public void draw(Canvas canvas) {
            Paint p = this.paint;
            if (p == null) {
                this.paint = p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            }

            Matrix m = this.matrix;
            if (m == null) {
                this.matrix = m = new Matrix();
            }

            Rect b = this.bounds;
            if (b == null) {
                this.bounds = b = new Rect();
            }

            // 画像を描画できなければ背景色で塗る
            if (file == null || !file.exists() || !enabled || !drawImage(canvas, m, p, b, image, loadBitmap())) {
                canvas.drawColor(this.backgroundColor);
            }
        }

        /**
         * キャッシュ済みのビットマップを返す。
         * 無い場合でキャッシュファイルがあれば非同期で読み込み、完了後に再描画する。
         * @return ビットマップ。読み込まれていない場合はnull
         */
        private Bitmap loadBitmap() {
            // RGB_565 carries no alpha channel, so reloaded bitmaps are opaque; the overlay in
            // drawImage supplies any tint.
            Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap = BitmapCache.getInstance().getBitmap(cacheKind, cacheItemId);
            if ((bitmap == null || bitmap.isRecycled())) {
                // キャッシュファイルがあれば読み込み直す
                if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(cacheKind, cacheItemId)) {
                    // A weak reference keeps the pending load from holding the drawable. Both
                    // callbacks invalidate it so the next draw finds the bitmap in memory.
                    final WeakReference<Drawable> ref = new WeakReference<Drawable>(this);
                    ImageLoader.getInstance().reloadAsync(
                            cacheKind, cacheItemId,
                            bitmapConfig,
                            new ImageLoader.SimpleLoadListener() {
                                @Override
                                public void onLoadingDuplicated(CacheStore.ImageSourceType groupKey, CacheStore.ImageKey identify) {
                                    Drawable view = ref.get();
                                    if (view != null) {
                                        view.invalidateSelf();
                                    }
                                }

                                @Override
                                public void onLoadingComplete(CacheStore.ImageSourceType groupKey, CacheStore.ImageKey identify) {
                                    // 再描画
                                    Drawable view = ref.get();
                                    if (view != null) {
                                        view.invalidateSelf();
                                    }
                                }
                            }
                    );
                }
            }
            // A recycled bitmap is reported as null, so drawImage never receives one; the caller
            // then paints the background color for this frame.
            return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
        }

        /**
         * 指定パラメータで壁紙を描画する。
         * @param canvas    壁紙描画キャンバス
         * @param matrix    画像描画Matrix
         * @param paint     画像描画Paint
         * @param bounds    画像描画位置
         * @param image     画像情報
         * @param bitmap    読み込み済みBitmap
         * @return true：描画した
         */
        protected abstract boolean drawImage(Canvas canvas, Matrix matrix, Paint paint, Rect bounds, FontResource image, Bitmap bitmap);

        /*
         * 不透明度を返す
         */
        @Override
        public int getOpacity() {
            // 0 is PixelFormat.UNKNOWN, so the drawable declares itself neither opaque nor
            // transparent.
            return 0;
        }

    }

    /**
     * ビューの状態を保持する
     *
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {

        /**
         * Parcelable requires this CREATOR field to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Holds the layout's extraBgOffset despite its name; it is null when the offset was never
         * computed.
         */
        public Integer savedBgAlpha;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel parcel) {
            // Rebuilds the state from a parcel using this class's loader.
            super(parcel, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // Written through the nullable helper so a null value survives the round trip;
            // readInstanceState must read the fields in the same order.
            ParcelUtil.writeNullableInt(out, this.savedBgAlpha);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            this.savedBgAlpha = ParcelUtil.readNullableInt(in);
        }

    }
}
