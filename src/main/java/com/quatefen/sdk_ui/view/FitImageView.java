/*
 * Image view that can size itself from its image's natural proportions and remembers which image
 * source it was last given. When the adjust mode is WIDTH or HEIGHT, onMeasure takes one side from
 * the measure spec and computes the other from the CacheDrawable's resolved size. If no size is
 * known, it keeps the incoming spec. The single-argument and listener setters store the source in
 * the loadImage field before delegating, and wrap the caller's listener so that a finished or
 * duplicate load requests a new layout. That stored source is replayed by loadImage whenever the
 * view's size changes, and it is carried through saved instance state.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.ImageLoader.FullImageListener;
import com.quatefen.sdk_ui.util.ImageLoader.ImageListener;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 元画像の幅や高さに合わせてサイズ調整を行う{@link UniversalImageView}のサブクラス
 */
public class FitImageView extends UniversalImageView implements IViewInstanceState {
    /** 設定待ちの画像 */
    private LoadImage loadImage = null;

    public FitImageView(Context context) {
        super(context);
    }

    public FitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 自然な形でサイズ調整 */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // With no adjust mode, or a mode other than WIDTH and HEIGHT, measuring is left entirely
        // to the superclass.
        final ScaleMode adjust = getAdjust();
        if (adjust == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (ScaleMode.WIDTH.equals(adjust)) {
            // The width spec size is the fixed side; for example, a width of 300 and an image of
            // 600x400 give an exact height spec of round(400 * 300 / 600) = 200.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpec = heightMeasureSpec;
            // The finally block makes super.onMeasure run even if reading the drawable's size
            // throws, so a measured dimension is still set before the exception propagates.
            try {
                final Drawable drawable = getDrawable();
                // A zero width, which an UNSPECIFIED spec can give, or a drawable that is not a
                // CacheDrawable leaves the incoming height spec unchanged.
                if (width > 0 && drawable instanceof BitmapCacheView.CacheDrawable) {
                    final Dimension size = ((BitmapCacheView.CacheDrawable)drawable).resolveSize();
                    // When resolveSize has no size yet it returns null, and the original spec is
                    // used until a later layout pass.
                    if (size != null) {
                        heightSpec = MeasureSpec.makeMeasureSpec(Math.round((float) size.height() * ((float) width / (float) size.width())), MeasureSpec.EXACTLY);
                    }
                }
            } finally {
                super.onMeasure(widthMeasureSpec, heightSpec);
            }
        } else if (ScaleMode.HEIGHT.equals(adjust)) {
            // Mirror of the WIDTH case with the height fixed: a height of 200 and an image of
            // 300x150 give an exact width spec of round(300 * 200 / 150) = 400.
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            int widthSpec = widthMeasureSpec;
            try {
                final Drawable drawable = getDrawable();
                if (height > 0 && drawable instanceof BitmapCacheView.CacheDrawable) {
                    final Dimension size = ((BitmapCacheView.CacheDrawable)drawable).resolveSize();
                    if (size != null) {
                        widthSpec = MeasureSpec.makeMeasureSpec(Math.round((float) size.width() * ((float) height / (float) size.height())), MeasureSpec.EXACTLY);
                    }
                }
            } finally {
                super.onMeasure(widthSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** サイズが変更された時 */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only a real change in either side replays the stored source, for example the first
        // layout from 0x0; a layout pass that keeps the size does nothing here.
        if (width != oldWidth || height != oldHeight) {
            loadImage();
        }
    }

    /** 画像のリソースを設定 */
    @Override
    public void setImageResource(int resId) {
        // Routed through the listener overload with no listener, so the source is still recorded
        // in loadImage and a completed load still triggers relayout.
        setImageResource(resId, (ImageListener)null);
    }

    /** 画像のURIを設定 */
    @Override
    public void setImageURI(Uri uri) {
        setImageURI(uri, (ImageListener)null);
    }

    /** 画像のファイルを設定 */
    @Override
    public void setImageFile(File file) {
        setImageFile(file, (ImageListener)null);
    }

    /** 画像のリソースを設定 */
    @Override
    public void setImageResource(int resId, ImageListener listener) {
        // Recorded before the load starts and replaces any earlier pending source, so a later size
        // change or state restore replays this resource.
        loadImage = new LoadImage(resId);
        // The wrapper holds the view only weakly, so a pending load does not keep a discarded view
        // alive; if the view has been collected, the layout step is skipped.
        final WeakReference<FitImageView> viewRef = new WeakReference<>(this);
        super.setImageResource(resId, new FullImageListener() {
            @Override
            public void onLoadingStarted(ImageSourceType type, ImageKey key) {
                // The caller's listener may be null; the basic callbacks are forwarded only when
                // one was given.
                if (listener != null) {
                    listener.onLoadingStarted(type, key);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingCancelled(type, key);
                }
            }

            @Override
            public void onLoadingFailed(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingFailed(type, key);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingDuplicated(type, key);
                }
                // Handled like completion: the view re-measures and redraws.
                FitImageView view = viewRef.get();
                if (view != null) {
                    view.requestLayout();
                    view.postInvalidate();
                }
            }

            @Override
            public void onLoadingComplete(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingComplete(type, key);
                }
                // requestLayout makes onMeasure run again now that the drawable can resolve its
                // size, and postInvalidate, which may be called off the UI thread, schedules the
                // redraw.
                FitImageView view = viewRef.get();
                if (view != null) {
                    view.requestLayout();
                    view.postInvalidate();
                }
            }

            @Override
            public void onDetectedChange(ImageSourceType type, ImageKey key) {
                // The extended callbacks reach the caller only if its listener implements the
                // matching ImageLoader interface; a null listener fails the instanceof test, so no
                // separate null check is needed.
                if (listener instanceof ImageLoader.OnFailedListener) {
                    ((ImageLoader.OnFailedListener)listener).onDetectedChange(type, key);
                }
            }

            @Override
            public void onLoadingDetected(ImageSourceType type, ImageKey key) {
                if (listener instanceof ImageLoader.OnCompletedListener) {
                    ((ImageLoader.OnCompletedListener)listener).onLoadingDetected(type, key);
                }
            }

            @Override
            public void onLoadingFinished(ImageSourceType type, ImageKey key) {
                if (listener instanceof ImageLoader.OnCancelledListener) {
                    ((ImageLoader.OnCancelledListener)listener).onLoadingFinished(type, key);
                }
            }
        });
    }

    /** 画像のURIを設定 */
    @Override
    public void setImageURI(Uri uri, ImageListener listener) {
        // Same wrapping as the resource setter, with the URI recorded as the pending source.
        loadImage = new LoadImage(uri);
        final WeakReference<FitImageView> viewRef = new WeakReference<>(this);
        super.setImageURI(uri, new FullImageListener() {
            @Override
            public void onLoadingStarted(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingStarted(type, key);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingCancelled(type, key);
                }
            }

            @Override
            public void onLoadingFailed(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingFailed(type, key);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingDuplicated(type, key);
                }
                FitImageView view = viewRef.get();
                if (view != null) {
                    view.requestLayout();
                    view.postInvalidate();
                }
            }

            @Override
            public void onLoadingComplete(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingComplete(type, key);
                }
                FitImageView view = viewRef.get();
                if (view != null) {
                    view.requestLayout();
                    view.postInvalidate();
                }
            }

            @Override
            public void onDetectedChange(ImageSourceType type, ImageKey key) {
                if (listener instanceof ImageLoader.OnFailedListener) {
                    ((ImageLoader.OnFailedListener)listener).onDetectedChange(type, key);
                }
            }

            @Override
            public void onLoadingDetected(ImageSourceType type, ImageKey key) {
                if (listener instanceof ImageLoader.OnCompletedListener) {
                    ((ImageLoader.OnCompletedListener)listener).onLoadingDetected(type, key);
                }
            }

            @Override
            public void onLoadingFinished(ImageSourceType type, ImageKey key) {
                if (listener instanceof ImageLoader.OnCancelledListener) {
                    ((ImageLoader.OnCancelledListener)listener).onLoadingFinished(type, key);
                }
            }
        });
    }

    /** 画像のファイルを設定 */
    @Override
    public void setImageFile(File file, ImageListener listener) {
        // Same wrapping as the resource setter, with the file recorded as the pending source.
        loadImage = new LoadImage(file);
        final WeakReference<FitImageView> viewRef = new WeakReference<>(this);
        super.setImageFile(file, new FullImageListener() {
            @Override
            public void onLoadingStarted(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingStarted(type, key);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingCancelled(type, key);
                }
            }

            @Override
            public void onLoadingFailed(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingFailed(type, key);
                }
            }

            @Override
            public void onLoadingDuplicated(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingDuplicated(type, key);
                }
                FitImageView view = viewRef.get();
                if (view != null) {
                    view.requestLayout();
                    view.postInvalidate();
                }
            }

            @Override
            public void onLoadingComplete(ImageSourceType type, ImageKey key) {
                if (listener != null) {
                    listener.onLoadingComplete(type, key);
                }
                FitImageView view = viewRef.get();
                if (view != null) {
                    view.requestLayout();
                    view.postInvalidate();
                }
            }

            @Override
            public void onDetectedChange(ImageSourceType type, ImageKey key) {
                if (listener instanceof ImageLoader.OnFailedListener) {
                    ((ImageLoader.OnFailedListener)listener).onDetectedChange(type, key);
                }
            }

            @Override
            public void onLoadingDetected(ImageSourceType type, ImageKey key) {
                if (listener instanceof ImageLoader.OnCompletedListener) {
                    ((ImageLoader.OnCompletedListener)listener).onLoadingDetected(type, key);
                }
            }

            @Override
            public void onLoadingFinished(ImageSourceType type, ImageKey key) {
                if (listener instanceof ImageLoader.OnCancelledListener) {
                    ((ImageLoader.OnCancelledListener)listener).onLoadingFinished(type, key);
                }
            }
        });
    }

    /** 画像のリソースを設定 */
    @Override
    @Deprecated
    public void setImageResource(int resId, ImageListener listener, boolean force) {
        // The forcing variants delegate directly and leave loadImage untouched, so replays keep
        // using whatever source was recorded before.
        super.setImageResource(resId, listener, force);
    }

    /** 画像のURIを設定 */
    @Override
    @Deprecated
    public void setImageURI(Uri uri, ImageListener listener, boolean force) {
        super.setImageURI(uri, listener, force);
    }

    /** 画像のファイルを設定 */
    @Override
    @Deprecated
    public void setImageFile(File file, ImageListener listener, boolean force) {
        super.setImageFile(file, listener, force);
    }

    /** 未設定の画像データを実際に設定 */
    public void loadImage() {
        // Copied to a local because each setter called below replaces the field with a new
        // LoadImage of the same source.
        final LoadImage loadImage = this.loadImage;
        if (loadImage == null) {
            return;
        }
        // A resource ID of zero or less counts as absent; a LoadImage built from such an ID has no
        // other source, so nothing is set.
        if (loadImage.resId != null && loadImage.resId > 0) {
            // Going through the single-argument setter means the replay gets a fresh listener that
            // triggers layout, but not the listener passed with the original call.
            setImageResource(loadImage.resId);
        } else if (loadImage.uri != null) {
            setImageURI(loadImage.uri);
        } else if (loadImage.file != null) {
            setImageFile(loadImage.file);
        }
    }

    /** 状態を保存 */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The pending source is stored alongside the superclass state so it can be replayed after
        // the view is recreated.
        SavedState state = new SavedState(superState);
        state.loadImage = loadImage;
        return state;
    }

    /** 状態を復元 */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class goes straight to the superclass and leaves loadImage as
        // it is.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState s = (SavedState)state;
        super.onRestoreInstanceState(s.getSuperState());
        // Only the field is restored; the image itself is reloaded when loadImage runs, for
        // instance from the next size change.
        loadImage = s.loadImage;
    }

    /** 設定待ちの画像 */
    private static class LoadImage implements Parcelable {
        /** リソースID */
        public Integer resId;
        /** リソースURI */
        public Uri uri;
        /** リソースファイル */
        public File file;

        /**
         * With all fields null, loadImage sets nothing.
         */
        public LoadImage() {}
        /**
         * Each constructor sets exactly one source. loadImage checks them in the order
         * resource ID, URI, file.
         */
        public LoadImage(int resId) {
            this.resId = resId;
            this.uri = null;
            this.file = null;
        }
        public LoadImage(Uri uri) {
            this.resId = null;
            this.uri = uri;
            this.file = null;
        }
        public LoadImage(File file) {
            this.resId = null;
            this.uri = null;
            this.file = file;
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written as nullable values in this order, and the Parcel constructor must
            // read them back in the same order; the file goes through serialization.
            ParcelUtil.writeNullableInt(dest, resId);
            ParcelUtil.writeNullableParcelable(dest, uri);
            ParcelUtil.writeNullableSerializable(dest, file);
        }
        private LoadImage(Parcel in) {
            this.resId = ParcelUtil.readNullableInt(in);
            // The Uri class loader is passed so the nested Uri parcelable can be recreated.
            this.uri = (Uri) ParcelUtil.readNullableParcelable(in, Uri.class.getClassLoader());
            this.file = (File) ParcelUtil.readNullableSerializable(in);
        }
        /**
         * Creator
         */
        public static final Parcelable.Creator<LoadImage> CREATOR = new Parcelable.Creator<LoadImage>() {
            @Override
            public LoadImage createFromParcel(Parcel in) {
                // Parcelable requires this static CREATOR field to rebuild instances from a
                // parcel.
                return new LoadImage(in);
            }
            @Override
            public LoadImage[] newArray(int size) {
                return new LoadImage[size];
            }
        };
    }

    /**
     * 保存状態
     */
    protected static class SavedState extends ViewSavedState {
        /**
         * Pending source carried across recreation; it is null when no image was set.
         */
        public LoadImage loadImage;
        SavedState(Parcelable superState) {
            super(superState);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // Written as a nullable parcelable, so a view with no pending image saves and restores
            // null.
            ParcelUtil.writeNullableParcelable(out, loadImage, flags);
        }
        @Override
        protected void readInstanceState(Parcel in) {
            // Mirrors writeInstanceState, reading the nullable LoadImage back with the
            // UniversalImageView class loader.
            loadImage = (LoadImage) ParcelUtil.readNullableParcelable(in, UniversalImageView.class.getClassLoader());
        }
        /**
         * Creator
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                // Parcelable requires this CREATOR; each instance is rebuilt through the Parcel
                // constructor.
                return new SavedState(in);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
