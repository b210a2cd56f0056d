/*
 * Shows an image from a drawable resource, URI or file, scaled by an optional ScaleMode, and
 * relays loading events to a caller's listener. Each load clears the current drawable, stores the
 * source group, key and listener as view tags, and installs a new ScalingDrawable; that drawable
 * turns the view size and mode into a request size, asks the sdk_ui ImageLoader for the bitmap and
 * draws it scaled. Loader callbacks reach the view, which forwards them to the tagged listener and
 * swaps in the invalid image when a change is reported for the displayed source.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.drawing.BorderDrawable;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.ImageLoader.FullImageListener;
import com.quatefen.sdk_ui.util.ImageLoader.ImageListener;
import com.quatefen.sdk_ui.util.ImageLoader.SimpleImageListener;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * URIの先がコンテンツによって
 * URI画像/コンテンツ画像を指定するUniversalImageView
 */
public class UniversalImageView extends BitmapCacheView implements IViewInstanceState, ImageLoader.FullImageListener {

    private static final String	TAG =
        	UniversalImageView.class.getSimpleName();

    /**
     * Numeric values match the adjust XML attribute and the saved-state encoding; a null mode
     * means no ScaleMode applies and the base CacheDrawable draws the image.
     */
    public enum ScaleMode {
        /** 横幅に合わせます。 */
        WIDTH(0),
        /** 高さに合わせます。 */
        HEIGHT(1),
        /** 短い方の辺長に合わせます。ビューからはみ出る辺があります。 */
        SHORT_SIDE(2),
        /** 長い方の辺長に合わせます。画像の余白は左上に詰められます。 */
        LONG_SIDE(3),
        /** 長い方の辺長に合わせます。画像の余白が中央になるように均等配置されます。 */
        LONG_SIDE_CENTER(4);

        public final Integer value;

        ScaleMode(Integer value) {
            this.value = value;
        }
        /**
         * Linear search by value; an unknown value such as the -1 attribute default, or null,
         * returns null.
         */
        public static ScaleMode valueOfSelf(Integer value) {
            for (ScaleMode v : ScaleMode.values()) {
                if (v.value.equals(value)) return v;
            }
            return null;
        }
        public Integer value() {
            return value;
        }
    }

    /**
     * Copied into each new ScalingDrawable when a load starts; null leaves drawing to the base
     * drawable.
     */
    private ScaleMode adjust;
    public ScaleMode getAdjust() {
        return adjust;
    }
    /**
     * Only requests layout; an already installed drawable keeps the mode it was given, so a new
     * mode takes effect at the next setImage call.
     */
    public void setAdjust(ScaleMode adjust) {
        this.adjust = adjust;
        requestLayout();
    }

    public UniversalImageView(Context context) {
        super(context);
    }

    public UniversalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UniversalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Returns only when both sizes are non-positive; a 0x200 view still reaches setSize.
        if (w <= 0 && h <= 0) {
            return;
        }
        // Only a ScalingDrawable is resized; the invalid image or no image is left alone.
        Drawable drawable = super.getDrawable();
        if (drawable instanceof ScalingDrawable) {
            // Changes of at most 1 px in both directions send no new request: 300x200 to 301x200
            // is skipped, 300x200 to 300x203 is not, and the first layout from 0x0 always
            // requests.
            if (Math.abs(w - oldw) > 1 || Math.abs(h - oldh) > 1) {
                ((ScalingDrawable) drawable).setSize(w, h);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parent = super.onSaveInstanceState();
        // Only the scale mode is added to the parent state.
        SavedState state = new SavedState(parent);
        state.scaleMode = adjust;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not written by this class is handed to the parent unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The mode is restored to the field only; no drawable is rebuilt here.
        adjust = ss.scaleMode;
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs) {
        super.readAttributes(context, attrs);

        // With no attribute set, adjust is left untouched.
        if (attrs == null) return;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.UniversalImageView);
            // A missing adjust attribute reads as -1, which valueOfSelf maps to null.
            adjust = ScaleMode.valueOfSelf(a.getInteger(ResourceIds.StyleableIds.UniversalImageView_adjust, -1));
        } finally {
            // The TypedArray is recycled in finally even when reading fails.
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * 利用禁止
     *
     * @deprecated Please use the setImageUri or setImageFile.
     */
    @Deprecated
    @Override
    public void setImageBitmap(Bitmap bm) {
        // Always throws; images are set by resource, URI or file.
        throw new UnsupportedOperationException("Please use the setImageUri.");
    }

    /**
     * 利用禁止
     *
     * @deprecated Please use the setImageUri or setImageFile.
     */
    @Deprecated
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Ignores the argument and only clears the image.
        super.setImageDrawable(null);
    }

    /**
     * 利用禁止
     *
     * @deprecated Please use the setImageResource or setImageURI or setImageURI.
     */
    @Deprecated
    @Override
    public void setImageCacheBitmap(com.quatefen.sdk_common.image.ImageLoader loader, ImageSourceType groupKey, CacheStore.ImageKey itemId, Bitmap.Config bmpConfig) {
        // Like the other cache-bitmap overloads, always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Please use the setImageResource or setImageURI or setImageURI.");
    }

    /**
     * 利用禁止
     *
     * @deprecated Please use the setImageResource or setImageURI or setImageURI.
     */
    @Deprecated
    @Override
    public void setImageCacheBitmap(com.quatefen.sdk_common.image.ImageLoader loader, ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        throw new UnsupportedOperationException("Please use the setImageResource or setImageURI or setImageURI.");
    }

    /**
     * 利用禁止
     *
     * @deprecated Please use the setImageResource or setImageURI or setImageURI.
     */
    @Deprecated
    @Override
    public void setImageCacheBitmap(BitmapCache loader, ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        throw new UnsupportedOperationException("Please use the setImageResource or setImageURI or setImageURI.");
    }

    /**
     * リソースを元に画像の読み込み/表示を行う
     * @param resId image resource
     */
    @Override
    public void setImageResource(int resId) {
        // Delegates with no listener, so later loader callbacks find no tagged listener and are
        // dropped.
        loadResource(resId, null);
    }

    /**
     * URIを元に画像の読み込み/表示を行う
     *
     * @param uri image uri
     */
    @Override
    public void setImageURI(Uri uri) {
        loadUri(uri, null);
    }

    /**
     * ファイルを元に画像の読み込み/表示を行う
     *
     * @param path
     */
    public void setImageFile(File path) {
        loadFile(path, null);
    }

    /**
     * リソースを元に画像の読み込み/表示を行う
     * @param resId
     * @param listener
     */
    public void setImageResource(int resId, ImageListener listener) {
        // The listener is stored as a tag and also receives onLoadingStarted directly when setSize
        // sends a request.
        loadResource(resId, listener);
    }

    /**
     * URIを元に画像の読み込み/表示を行う
     *
     * @param uri image uri
     * @param listener 結果受取リスナ
     */
    public void setImageURI(Uri uri, ImageListener listener) {
        loadUri(uri, listener);
    }


    /**
     * ファイルを元に画像の読み込み/表示を行う
     *
     * @param path
     * @param listener
     */
    public void setImageFile(File path, ImageListener listener) {
        loadFile(path, listener);
    }

    /**
     * 現在設定されている画像を解除します。
     */
    public void clearImage() {
        // The group, key and listener tags stay set, so later callbacks for the cleared load still
        // reach the tagged listener.
        super.setImageDrawable(null);
    }

    /**
     * リソースを元に画像の読み込み/表示を行う
     * @param resId
     * @param listener
     */
    public void setImageResource(int resId, final ImageListener listener, boolean relayout) {
        // The view is held weakly so the pending listener does not keep it reachable; the wrapper
        // forwards the five base callbacks to a non-null listener, the other three only when the
        // listener implements the interface each is cast to, and on completion with relayout set
        // it requests layout and a redraw, which postInvalidate allows from any thread.
        final WeakReference<UniversalImageView> viewRef = new WeakReference<UniversalImageView>(this);
        loadResource(resId, new FullImageListener() {

            @Override
            public void onLoadingStarted(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingStarted(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingCancelled(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingFailed(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingFailed(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingDuplicated(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingComplete(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingComplete(groupKey, itemId);
                }
                if (relayout) {
                    // Skipped when the view has already been collected.
                    UniversalImageView view = viewRef.get();
                    if (view != null) {
                        view.requestLayout();
                        view.postInvalidate();
                    }
                }
            }

            @Override
            public void onDetectedChange(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnFailedListener) {
                    ((ImageLoader.OnFailedListener) listener).onDetectedChange(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingDetected(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnCompletedListener) {
                    ((ImageLoader.OnCompletedListener) listener).onLoadingDetected(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingFinished(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnCancelledListener) {
                    ((ImageLoader.OnCancelledListener) listener).onLoadingFinished(groupKey, itemId);
                }
            }
        });

    }

    /**
     * URIを元に画像の読み込み/表示を行う
     *
     * @param uri image uri
     * @param listener 結果受取リスナ
     */
    public void setImageURI(Uri uri, final ImageListener listener, boolean relayout) {
        // Same wrapping as the resource overload, applied to a URI load.
        final WeakReference<UniversalImageView> viewRef = new WeakReference<UniversalImageView>(this);
        loadUri(uri, new FullImageListener() {

            @Override
            public void onLoadingStarted(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingStarted(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingCancelled(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingFailed(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingFailed(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingDuplicated(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingComplete(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingComplete(groupKey, itemId);
                }
                if (relayout) {
                    UniversalImageView view = viewRef.get();
                    if (view != null) {
                        view.requestLayout();
                        view.postInvalidate();
                    }
                }
            }

            @Override
            public void onDetectedChange(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnFailedListener) {
                    ((ImageLoader.OnFailedListener) listener).onDetectedChange(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingDetected(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnCompletedListener) {
                    ((ImageLoader.OnCompletedListener) listener).onLoadingDetected(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingFinished(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnCancelledListener) {
                    ((ImageLoader.OnCancelledListener) listener).onLoadingFinished(groupKey, itemId);
                }
            }
        });

    }


    /**
     * ファイルを元に画像の読み込み/表示を行う
     *
     * @param path
     * @param listener
     */
    public void setImageFile(File path, final ImageListener listener, boolean relayout) {
        // Same wrapping as the resource overload, applied to a file load.
        final WeakReference<UniversalImageView> viewRef = new WeakReference<UniversalImageView>(this);
        loadFile(path, new FullImageListener() {

            @Override
            public void onLoadingStarted(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingStarted(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingCancelled(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingFailed(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingFailed(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingDuplicated(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingComplete(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener != null) {
                    listener.onLoadingComplete(groupKey, itemId);
                }
                if (relayout) {
                    UniversalImageView view = viewRef.get();
                    if (view != null) {
                        view.requestLayout();
                        view.postInvalidate();
                    }
                }
            }

            @Override
            public void onDetectedChange(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnFailedListener) {
                    ((ImageLoader.OnFailedListener) listener).onDetectedChange(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingDetected(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnCompletedListener) {
                    ((ImageLoader.OnCompletedListener) listener).onLoadingDetected(groupKey, itemId);
                }
            }

            @Override
            public void onLoadingFinished(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
                if (listener instanceof ImageLoader.OnCancelledListener) {
                    ((ImageLoader.OnCancelledListener) listener).onLoadingFinished(groupKey, itemId);
                }
            }
        });
    }

    /**
     * リソースを元に画像の読み込み/表示を行う
     * @param resId
     */
    private void loadResource(int resId, ImageListener listener) {
        // 現在の画像を解除
        super.setImageDrawable(null);
        // Clearing first means the previous image is not drawn while the new one loads.
        super.invalidate();

        // 新規の画像を設定
        CacheStore.ImageKey itemId = new CacheStore.DrawableResource(resId);
        // Resources use the QUATEFEN_RES group, ARGB_8888 and no cache-file reuse; URI and file
        // loads use RGB_565 and allow it.
        ImageSourceType groupKey = ImageSourceType.QUATEFEN_RES;
        // The group, key and listener live in view tags; getImageLoadingListener reads the
        // listener back when loader callbacks reach the view.
        setTag(ResourceIds.ViewIds.vtag_image_cache_group, groupKey);
        setTag(ResourceIds.ViewIds.vtag_image_cache_id, itemId);
        setImageLoadingListener(listener);

        // The view itself is the drawable's listener, so loader events pass through the view's
        // callbacks and on to the tagged listener.
        ScalingDrawable imageDrawable = new ScalingDrawable(
                new WeakReference<View>(this),
                groupKey, itemId, Bitmap.Config.ARGB_8888, false, this);
        imageDrawable.setScaleMode(adjust);
        // setSize returns true only when a load request was sent. Before layout, with no mode,
        // WIDTH or HEIGHT and a 0x0 view, the request stays 0x0 and nothing is sent, so the load
        // waits for onSizeChanged; LONG_SIDE, LONG_SIDE_CENTER and SHORT_SIDE use screen sizes and
        // request at once.
        if (imageDrawable.setSize(getWidth(), getHeight())) {
            if (listener != null) {
                listener.onLoadingStarted(groupKey, itemId);
            }
        }
        // Installed after the request so the drawable becomes the view's image even when no
        // request was sent.
        super.setImageDrawable(imageDrawable);
    }

    /**
     * URIを元に画像の読み込み/表示を行う
     *
     * @param uri image uri
     */
    private void loadUri(Uri uri, ImageListener listener) {
        // 現在の画像を解除
        super.setImageDrawable(null);
        super.invalidate();

        // 新規の画像を設定
        CacheStore.CacheRequest itemId = new CacheStore.CacheRequest(uri);
        // CacheRequest decides whether the URI is online; online images never take the cache-file
        // shortcut in applySize.
        ImageSourceType groupKey = itemId.isOnline() ? ImageSourceType.ONLINE : ImageSourceType.LOCAL_FILE;
        setTag(ResourceIds.ViewIds.vtag_image_cache_group, groupKey);
        setTag(ResourceIds.ViewIds.vtag_image_cache_id, itemId);
        setImageLoadingListener(listener);

        ScalingDrawable imageDrawable = new ScalingDrawable(
                new WeakReference<View>(this),
                groupKey, itemId, Bitmap.Config.RGB_565, true, this);
        imageDrawable.setScaleMode(adjust);
        if (imageDrawable.setSize(getWidth(), getHeight())) {
            if (listener != null) {
                listener.onLoadingStarted(groupKey, itemId);
            }
        }
        super.setImageDrawable(imageDrawable);
    }

    /**
     * ファイルを元に画像の読み込み/表示を行う
     *
     * @param path
     */
    private void loadFile(File path, ImageListener listener) {
        // 現在の画像を解除
        super.setImageDrawable(null);
        super.invalidate();

        // 新規の画像を設定
        CacheStore.CacheRequest itemId = new CacheStore.CacheRequest(path);
        // Same sequence as loadUri, with the request built from a file.
        ImageSourceType groupKey = itemId.isOnline() ? ImageSourceType.ONLINE : ImageSourceType.LOCAL_FILE;
        setTag(ResourceIds.ViewIds.vtag_image_cache_group, groupKey);
        setTag(ResourceIds.ViewIds.vtag_image_cache_id, itemId);
        setImageLoadingListener(listener);

        ScalingDrawable imageDrawable = new ScalingDrawable(
                new WeakReference<View>(this),
                groupKey, itemId, Bitmap.Config.RGB_565, true, this);
        imageDrawable.setScaleMode(adjust);
        if (imageDrawable.setSize(getWidth(), getHeight())) {
            if (listener != null) {
                listener.onLoadingStarted(groupKey, itemId);
            }
        }
        super.setImageDrawable(imageDrawable);
    }

    /**
     * 無効な画像を表示する
     */
    public void setInvalidImage() {
        // The group and key tags keep the last requested source.
        super.setImageDrawable(new BorderDrawable());
    }

	/**
	 * Nothing happens before layout or when the drawable is not a ScalingDrawable; extend decides
	 * whether the loader's callbacks reach the view, since false passes a null listener.
	 */
	public void resizeDrawable(boolean extend) {
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            Drawable drawable = super.getDrawable();
            if (drawable instanceof ScalingDrawable) {
            	((ScalingDrawable) drawable).setSizeAndCache(width, height, extend);
            }
        }
	}

	/**
	 * Re-requests at the current size without notifying any listener.
	 */
	public void refreshImage() {
        resizeDrawable(false);
	}

    /**
     * 読み込みリスナの設定
     *
     * @param listener
     */
    private void setImageLoadingListener(ImageListener listener) {
        // Each load overwrites the tag, so only the latest listener receives callbacks, including
        // ones for an earlier request.
        setTag(ResourceIds.ViewIds.vtag_image_loading_listener, listener);
    }

    /**
     * 読み込みリスナの取得
     *
     * @return 設定されているリスナ、無い場合はnull
     */
    private ImageListener getImageLoadingListener() {
        // Any tag value that is not an ImageListener, including none, gives null.
        Object obj = getTag(ResourceIds.ViewIds.vtag_image_loading_listener);
        if (obj instanceof ImageListener) {
            return (ImageListener) obj;
        }
        return null;
    }

    /**
     * These callbacks come from ImageLoader through ScalingDrawable's listener, which is this
     * view, and go to whatever listener is tagged at that moment.
     */
    @Override
    public void onLoadingStarted(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        ImageListener listener = getImageLoadingListener();
        if (listener != null) {
            listener.onLoadingStarted(groupKey, itemId);
        }
    }

    @Override
    public void onLoadingFailed(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        ImageListener listener = getImageLoadingListener();
        if (listener != null) {
            listener.onLoadingFailed(groupKey, itemId);
        }
    }

    @Override
    public void onLoadingCancelled(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        ImageListener listener = getImageLoadingListener();
        if (listener != null) {
            listener.onLoadingCancelled(groupKey, itemId);
        }
    }

    @Override
    public void onLoadingDuplicated(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        ImageListener listener = getImageLoadingListener();
        if (listener != null) {
            listener.onLoadingDuplicated(groupKey, itemId);
        }
    }

    @Override
    public void onLoadingComplete(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        ImageListener listener = getImageLoadingListener();
        if (listener != null) {
            listener.onLoadingComplete(groupKey, itemId);
        }
    }

    /**
     * onLoadingFinished, onLoadingDetected and onDetectedChange are forwarded only when the tagged
     * listener implements the interface each is cast to.
     */
    @Override
    public void onLoadingFinished(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        ImageListener listener = getImageLoadingListener();
        if (listener instanceof ImageLoader.OnCancelledListener) {
            ((ImageLoader.OnCancelledListener) listener).onLoadingFinished(groupKey, itemId);
        }
    }

    @Override
    public void onLoadingDetected(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        ImageListener listener = getImageLoadingListener();
        if (listener instanceof ImageLoader.OnCompletedListener) {
            ((ImageLoader.OnCompletedListener) listener).onLoadingDetected(groupKey, itemId);
        }
    }

    @Override
    public void onDetectedChange(ImageSourceType groupKey, CacheStore.ImageKey itemId) {
        ImageListener listener = getImageLoadingListener();
        if (listener instanceof ImageLoader.OnFailedListener) {
            ((ImageLoader.OnFailedListener) listener).onDetectedChange(groupKey, itemId);
        }
        // The invalid image replaces the drawable only when the report's group and key match the
        // drawable now shown; a report for an older image leaves it.
        Drawable drawable = getDrawable();
        if (!(drawable instanceof CacheDrawable)) {
            if (AppBuildConfig.debugEnabled) {
                Log.w(TAG, String.format("onIllegalImageLoaded (is unknown drawable). (group : %s, itemId : %s)", groupKey.value(), itemId));
            }
        } else {
            if (AppBuildConfig.debugEnabled) {
                Log.w(TAG, String.format("onIllegalImageLoaded (is CacheBitmapDrawable). (group : %s, itemId : %s)", groupKey.value(), itemId));
            }
            CacheDrawable cacheDrawable = (CacheDrawable) drawable;
            if (ValueUtils.equalsNullable(groupKey, cacheDrawable.getGroup())
                    && ValueUtils.equalsNullable(itemId, cacheDrawable.getItemId())) {
                setInvalidImage();
            }
        }
    }


    /**
     * サムネイルリソースの読み込み・サムネイルの出力・リサイズを行うDrawable
     */
    protected class ScalingDrawable extends CacheDrawable {

        /**
         * Weak, so display requests made by this drawable do not keep the view reachable.
         */
        private final WeakReference<View> viewRef;
        /**
         * Set by the load methods; null selects the base drawing path.
         */
        private ScaleMode scaleMode;
        /**
         * Counts retries scheduled from drawScaled; it is only incremented, capping retries at
         * five for the drawable's life.
         */
        private int retryCount = 0;
        /**
         * False for resources: applySize then never takes the cache-file shortcut.
         */
        private final boolean cacheAllowed;
        /**
         * Receives loader callbacks for setSize and for setSizeAndCache with extend true; the view
         * passes itself here.
         */
        private final ImageListener listener;

        /**
         * @param view       {@link View}
         * @param group  グループID
         * @param itemId それに対応する一意のID
         * @param config     解像度
         */
        public ScalingDrawable(WeakReference<View> view, ImageSourceType group, CacheStore.ImageKey itemId, Bitmap.Config config, boolean cacheAllowed, ImageListener listener) {
            // Cache reads go through the sdk_common ImageLoader singleton, while applySize sends
            // display requests through the sdk_ui ImageLoader.
            super(view, com.quatefen.sdk_common.image.ImageLoader.getInstance(), group, itemId, config);
            this.viewRef = view;
            this.cacheAllowed = cacheAllowed;
            this.listener = listener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void drawScaled(Canvas canvas, Matrix matrix, Paint paint, Rect bounds) {
            // Without a mode the base drawable draws with the given matrix.
            if (scaleMode == null) {
                super.drawScaled(canvas, matrix, paint, bounds);

            } else {
                // May start a resource load and return null, which then takes the retry branch.
                Bitmap bitmap = loadBitmap();
                try {
                    Rect newBounds = getBounds();
                    // A recycled bitmap is treated like a missing one.
                    if (newBounds.width() > 0 && newBounds.height() > 0 && bitmap != null && !bitmap.isRecycled()) {
                        float scale;
                        // For 300x200 bounds and a 600x800 bitmap: WIDTH gives 0.5 (300x400),
                        // HEIGHT 0.25 (150x200), LONG_SIDE and LONG_SIDE_CENTER 300/800 = 0.375
                        // (225x300), and SHORT_SIDE 200/600, about 0.333 (200x267).
                        switch (scaleMode) {
                            case WIDTH:
                                scale = (float) newBounds.width() / (float) bitmap.getWidth();
                                break;
                            case HEIGHT:
                                scale = (float) newBounds.height() / (float) bitmap.getHeight();
                                break;
                            case LONG_SIDE:
                            case LONG_SIDE_CENTER:
                                scale = (float) Math.max(newBounds.width(), newBounds.height()) / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
                                break;
                            default:
                                scale = (float) Math.min(newBounds.width(), newBounds.height()) / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
                                break;
                        }
                        // The scaled size is used only for centering.
                        int w = Math.round(bitmap.getWidth() * scale);
                        int h = Math.round(bitmap.getHeight() * scale);
                        // The matrix passed in is discarded and rebuilt from scale and offset.
                        matrix.reset();
                        matrix.postScale(scale, scale);
                        // Only SHORT_SIDE and LONG_SIDE_CENTER are centered: 225x300 in 300x200
                        // shifts by (38, -50); the other modes stay at the top-left.
                        if (!ScaleMode.WIDTH.equals(scaleMode) && !ScaleMode.HEIGHT.equals(scaleMode) && !ScaleMode.LONG_SIDE.equals(scaleMode)) {
                            matrix.postTranslate(Math.round((newBounds.width() - w) / 2F), Math.round((newBounds.height() - h) / 2F));
                        }
                        canvas.drawBitmap(bitmap, matrix, paint);
                    } else {
                        // With empty bounds or no usable bitmap nothing is drawn and a redraw is
                        // scheduled; retryCount rises only when scheduleRetry accepts.
                        if (retryCount < 5) {
                            if (scheduleRetry()) {
                                retryCount++;
                            }
                        }
                    }
                } catch (final Throwable e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.d(TAG, String.format("Failed to drawBitmap. (group : %s, itemId : %s)", getGroup().value(), getItemId()), e);
                    }
                }
            }
        }

        /**
         * read cache bitmap.
         * リソース画像が読み込まれていない場合は読み込みを開始する。
         *
         * @return Bitmap or null
         */
        @Override
        protected Bitmap loadBitmap() {
            // Only DrawableResource keys load on demand here; URI and file keys rely on applySize
            // requests made by the view.
            Bitmap bitmap = super.loadBitmap();
            if ((bitmap == null || bitmap.isRecycled()) && (getItemId() instanceof CacheStore.DrawableResource)) {
                // While a load runs, a retry is flagged and null returned so the finish callback
                // can redraw.
                if (isLoading()) {
                    markRetryPending();
                    return null;
                } else {
                    // Marks the load as running before requesting it, so draws during the load
                    // take the pending branch; the finish callback holds the drawable weakly, ends
                    // the loading state, clears the pending flag and schedules a redraw.
                    startLoading();
                    final WeakReference<CacheDrawable> weakSelf = new WeakReference<CacheDrawable>(this);
                    applySize(UniversalImageView.this.getWidth(), UniversalImageView.this.getHeight(), new SimpleImageListener() {
                        @Override
                        public void onLoadingFinished(ImageSourceType group, CacheStore.ImageKey itemId) {
                            CacheDrawable self = weakSelf.get();
                            if (self != null) {
                                self.finishLoading();
                            }

                            if (self != null) {
                                if (self.isRetryPending()) {
                                    self.clearRetryPending();
                                }
                                self.scheduleRetry();
                            }
                        }
                    });
                }
            }
            // Returns the cached bitmap, or null when a load was just started.
            return bitmap;
        }

        /**
         * スケールすべき割合の設定
         * @param adjust
         */
        public void setScaleMode(ScaleMode adjust) {
            this.scaleMode = adjust;
        }

        /**
         * 指定されたサイズのサムネイルイメージより、サムネイルを
         * 選択/生成します。
         *
         * @param fw 幅
         * @param fh 高さ
         * @param listener コールバックリスナ
         * @return true:リクエスト成功
         */
        private boolean applySize(int fw, int fh, final ImageListener listener) {
            // Turns the view size into a request size: WIDTH clears the height and HEIGHT the
            // width so only one side constrains, LONG_SIDE and LONG_SIDE_CENTER request a square
            // of the screen's long side, SHORT_SIDE a square of its short side, and no mode keeps
            // both view sides.
            int w = fw;
            int h = fh;

            if (ScaleMode.WIDTH.equals(scaleMode)) {
                h = 0;
            } else if (ScaleMode.HEIGHT.equals(scaleMode)) {
                w = 0;
            } else if (ScaleMode.LONG_SIDE.equals(scaleMode) || ScaleMode.LONG_SIDE_CENTER.equals(scaleMode)) {
                // Screen sizes come from ThemeManager and do not depend on the view size, so these
                // modes request even before layout.
                w = ThemeManager.getInstance().getScreenLongSide();
                h = w;
            } else if (ScaleMode.SHORT_SIDE.equals(scaleMode)) {
                w = ThemeManager.getInstance().getScreenShortSide();
                h = w;
            }

            // The square screen-side requests skip quantizing; WIDTH, HEIGHT and no mode are
            // rounded to a reserved size.
            if (!ScaleMode.LONG_SIDE.equals(scaleMode) && !ScaleMode.LONG_SIDE_CENTER.equals(scaleMode) && !ScaleMode.SHORT_SIDE.equals(scaleMode)) {
                // 予約サイズへ変換
                int l = Math.max(w, h);
                // Sizes below getScreenShortSide() are raised to the next of 8 even steps. Example:
                // with a count of 800, the step is 100, and a long side of 250 matches the first
                // step of 200 or less (i=5). The ratio is 300/250=1.2, so 250x100 becomes 300x120.
                // Larger sizes are scaled so the long side equals getScreenLongSide().
                if (l < ThemeManager.getInstance().getScreenShortSide()) {
                    // count is the number of steps between 0 and the screen's short side.
                    final int count = 8;
                    int step = Math.round(ThemeManager.getInstance().getScreenShortSide() / (float) count);
                    for (int i=0; i < count; i++) {
                        // Steps are tested from the largest down: i = 0 checks l against 7 steps,
                        // each later pass one step less, and the last pass always matches.
                        if (l >= step * (count - (i + 1)) || i == count - 1) {
                            // If l is below the first step the last pass fires: with step 100, l =
                            // 50 gives ratio 2, and Math.max(l, 1) keeps l = 0 from dividing by
                            // zero, leaving a 0x0 request.
                            float ratio = (float) (step * (count - i)) / (float) Math.max(l, 1);
                            w = Math.round(w * ratio);
                            h = Math.round(h * ratio);
                            break;
                        }
                    }
                } else {
                    // With an 800 short side and 1280 long side, a 1000x600 view gives ratio 1.28
                    // and a 1280x768 request.
                    float ratio = (float) ThemeManager.getInstance().getScreenLongSide() / (float) l;
                    w = Math.round(w * ratio);
                    h = Math.round(h * ratio);
                }
            }

            // Both sides zero sends nothing and returns false, so no started callback fires.
            if (w > 0 || h > 0) {
                boolean result;
                CacheStore.ImageKey itemId = getItemId();
                // Setting the request size can change the cache key. The cache-file shortcut is
                // tried only when the key is unchanged, the group is not ONLINE, caching is
                // allowed and the loader has a cache file. In that case the
                // drawable is only redrawn and false is returned, so no started callback fires.
                String beforeKey = itemId.getKey();
                if (itemId instanceof CacheStore.CacheRequest) {
                    ((CacheStore.CacheRequest) itemId).setRequestSize(w, h);
                }
                String nextKey = itemId.getKey();
                if (beforeKey.equals(nextKey) && !ImageSourceType.ONLINE.equals(getGroup()) && cacheAllowed && com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(getGroup(), getItemId())) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", getGroup(), getItemId()));
                    }
                    invalidateSelf();
                    result = false;

                } else {
                    // Resource and CacheRequest keys go to different display calls; any other key
                    // type sends nothing and returns false.
                    if (itemId instanceof CacheStore.DrawableResource) {
                        ImageLoader.getInstance().displayResourceInViewDefault(viewRef, ((CacheStore.DrawableResource) itemId).getResId(), w, h, getConfig(), cacheAllowed, listener);
                        result = true;

                    } else if (itemId instanceof CacheStore.CacheRequest) {
                        ImageLoader.getInstance().displayUriInViewDefault(viewRef, ((CacheStore.CacheRequest) itemId).getUri(), w, h, getConfig(), cacheAllowed, listener);
                        result = true;

                    } else {
                        result = false;
                    }
                }
                return result;

            } else {
                return false;
            }
        }

        /**
         * サイズからサムネイルを読み込み/生成します。
         *
         * @param w
         * @param h
         */
        public boolean setSize(int w, int h) {
            // Reports to the drawable's own listener, which is the view for drawables made here.
            return applySize(w, h, listener);
        }
        /**
         * サイズからサムネイルを読み込み/生成します。
         * extendがfalseの場合はリスナへ通知しません。
         *
         * @param w
         * @param h
         */
        public boolean setSizeAndCache(int w, int h, boolean extend) {
            return applySize(w, h, extend ? listener : null);
        }
    }

    /**
     * Adds the scale mode to the view's saved state, written as a nullable int of its value so a
     * null mode round-trips as null.
     */
    protected static class SavedState extends ViewSavedState {
        public ScaleMode scaleMode;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source, SavedState.class.getClassLoader());
        }

        /**
         * Required by Parcelable; rebuilds the state through the Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel parcel){
                        return new SavedState(parcel);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            ParcelUtil.writeNullableInt(out, scaleMode == null ? null : scaleMode.value);
        }

        @Override
        protected void readInstanceState(Parcel src) {
            // A value no mode matches reads back as null.
            scaleMode = ScaleMode.valueOfSelf(ParcelUtil.readNullableInt(src));
        }
    }
}
