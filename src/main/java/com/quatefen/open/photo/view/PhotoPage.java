/*
 * Draws one photo item as a bitmap fetched through the shared image cache and placed by its own
 * PhotoZoom. draw calls loadBitmap, which resolves a cache key once and returns the cached bitmap
 * if there is one. On a miss it starts an asynchronous load whose listener posts ImageStart,
 * ImageReady, ImageRetry or ImageError back to the EventLoop. The loading and failed flags, shared
 * with those callbacks, hold back repeat requests and switch the key to an error drawable after a
 * failure. Image width and height come from the cached dimension or the bitmap, and they feed
 * PhotoZoom's fitting and clamping.
 */
package com.quatefen.open.photo.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.define.PhotoItemWithAuth;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.download.UriWithAuth;
import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.DrawableResource;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.pasonatquila.pasonamypage.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Stored image with draw functions.
 */
public class PhotoPage extends BaseRenderer {
    /**
     * Image to display on the view.
     */
    private final PhotoItem item;

    /**
     * Reused by draw on every frame, and reset and rebuilt each call.
     */
    private Matrix matrix;
    private PhotoZoom zoomer;
    private Paint paint;
    private float ratio;
    /**
     * The cache key and its type, set together by prepareSource or by the error switch in
     * loadBitmap. They are volatile so that the unlocked null checks see values written under the
     * lock.
     */
    private volatile ImageKey source = null;
    private volatile ImageSourceType sourceType = null;
    /**
     * loading stops loadBitmap from requesting another load while one is outstanding, and failed
     * makes it switch to the error drawable.
     */
    private boolean loading = false;
    private boolean failed = false;

    /**
     * The PhotoZoom is built with this page, so it can read the image size back through
     * getImageWidth and getImageHeight.
     */
    public PhotoPage(EventLoop queue, BaseRenderer.ZoomState zoom, PhotoItem item, float ratio, int mode) {
        this.item = item;
        eventQueue = queue;
        this.zoom = zoom;
        this.ratio = ratio;
        matrix = new Matrix();
        zoomer = new PhotoZoom(PhotoPage.this, zoom, mode);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    protected float computeRatio() {
        return zoom.toPixels(ratio);
    }

    /**
     * These accessors lock the page, so flag changes made by the loader callbacks are seen by the
     * thread calling loadBitmap.
     */
    private synchronized boolean isLoading() {
        return loading;
    }

    private synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    private synchronized boolean isFailed() {
        return failed;
    }

    private synchronized void setFailed(boolean failed) {
        this.failed = failed;
    }

    private void prepareSource(int width, int height) {
        if(source == null || sourceType == null) {
            synchronized ((Object)this) {
                if(source == null || sourceType == null) {
                    if(!TextUtils.isEmpty(item.copyright) && new File(Uri.parse(item.copyright).getPath()).exists()) {
                        source = new CacheRequest(item.copyright);
                    } else {
                        source = new CacheRequest(item.title);
                    }
                }
                if(source instanceof CacheRequest) {
                    sourceType = ((CacheRequest) source).isOnline() ? ImageSourceType.ONLINE : ImageSourceType.LOCAL_FILE;
                }
            }
        }

        if(source instanceof CacheRequest) {
            ((CacheRequest) source).setSize(width, height);
        }
    }

    /**
     * 画像を展開して返す。
     *
     * 読込に失敗した場合は、エラー表示用の画像に切り替える。
     * 画像が未ロードの場合はロード処理をリクエストし、ロード中は null を返す。
     *
     * @return Bitmap
     */
    private Bitmap loadBitmap() {
        if(item != null) {
            if(!TextUtils.isEmpty(item.copyright) || !TextUtils.isEmpty(item.title)) {

                final int width = Math.round(zoom.getScale());
                final int height = Math.round(zoom.getOffset());
                if(width > 0 && height > 0) {
                    // After a failed load, the key switches once to the error drawable. A stored
                    // QUATEFEN_RES type then keeps prepareSource from rebuilding the original
                    // request.
                    if (isFailed() && !(source instanceof DrawableResource)) {
                        synchronized ((Object)this) {
                            if (!(source instanceof DrawableResource)) {
                                this.source = new DrawableResource(R.drawable.ic_error);
                                this.sourceType = ImageSourceType.QUATEFEN_RES;
                            }
                        }
                    }

                    prepareSource(width, height);

                    Bitmap bitmap = com.quatefen.sdk_common.image.ImageLoader.getInstance().getBitmap(this.sourceType, this.source);
                    // A cache miss or a recycled bitmap leads to a load request; draw checks
                    // isRecycled again before drawing.
                    if(bitmap == null || bitmap.isRecycled()) {
                        // While loading is set, no new request is made and callers get null until
                        // onLoadingFinished clears the flag.
                        if(!isLoading()) {
                            setLoading(true);

                            final PhotoItem photoItem = item;
                            // Weak references let the listener post to the loop and update the
                            // page without keeping either of them reachable; once one has been
                            // collected, its callbacks do nothing.
                            final WeakReference<EventLoop> hostRef = new WeakReference<EventLoop>(eventQueue);
                            final WeakReference<PhotoPage> pageRef = new WeakReference<PhotoPage>(PhotoPage.this);
                            ImageLoader.FullImageListener fullImageListener = new ImageLoader.FullImageListener() {
                                @Override
                                public void onDetectedChange(ImageSourceType sourceType, ImageKey source) {
                                    EventLoop host = hostRef.get();
                                    if(host != null) {
                                        host.post(new MessageQueue2.ImageError(photoItem));
                                    }
                                }

                                @Override
                                public void onLoadingStarted(ImageSourceType sourceType, ImageKey source) {
                                    EventLoop host = hostRef.get();
                                    if(host != null) {
                                        host.post(new MessageQueue2.ImageStart(photoItem));
                                    }
                                }

                                @Override
                                public void onLoadingDuplicated(ImageSourceType sourceType, ImageKey source) {
                                }

                                @Override
                                public void onLoadingComplete(ImageSourceType sourceType, ImageKey source) {
                                    EventLoop host = hostRef.get();
                                    if(host != null) {
                                        host.post(new MessageQueue2.ImageReady(photoItem));
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(ImageSourceType sourceType, ImageKey source) {
                                    EventLoop host = hostRef.get();
                                    if(host != null) {
                                        host.post(new MessageQueue2.ImageRetry(photoItem));
                                    }
                                }

                                // A detected change (reload) is reported as the same ImageRetry event as a cancelled load.
                                @Override
                                public void onLoadingDetected(ImageSourceType sourceType, ImageKey source) {
                                    EventLoop host = hostRef.get();
                                    if(host != null) {
                                        host.post(new MessageQueue2.ImageRetry(photoItem));
                                    }
                                }

                                // A failure only sets the flag; the next loadBitmap call is what
                                // switches the key to the error drawable.
                                @Override
                                public void onLoadingFailed(ImageSourceType sourceType, ImageKey source) {
                                    PhotoPage instance = pageRef.get();
                                    if(instance != null) {
                                        instance.setFailed(true);
                                    }
                                }

                                // Clearing loading here is what lets a later loadBitmap call
                                // request the image again.
                                @Override
                                public void onLoadingFinished(ImageSourceType sourceType, ImageKey source) {
                                    PhotoPage instance = pageRef.get();
                                    if(instance != null) {
                                        instance.setLoading(false);
                                    }
                                }
                            };

                            // ONLINE keys, and keys for which shouldLoad returns false, go through
                            // the sized display call that matches the key kind; all other keys are
                            // reloaded with reloadAsync.
                            try {
                                if(ImageSourceType.ONLINE.equals(this.sourceType) || !com.quatefen.sdk_common.image.ImageLoader.getInstance().shouldLoad(this.sourceType, this.source)) {
                                    if(this.source instanceof DrawableResource) {
                                        ImageLoader.getInstance().displayResourceSizedDefault(((DrawableResource) this.source).getResId(), width, height, Bitmap.Config.ARGB_8888, true, fullImageListener);

                                    } else if(this.source instanceof CacheRequest) {
                                        // Items that carry an auth token pass it along with the
                                        // URI.
                                        if(photoItem instanceof PhotoItemWithAuth) {
                                            ImageLoader.getInstance().displayAuthSizedDefault(new UriWithAuth(((CacheRequest) this.source).getUri(), ((PhotoItemWithAuth) photoItem).authToken), width, height, Bitmap.Config.ARGB_8888, true, fullImageListener);
                                        } else {
                                            ImageLoader.getInstance().displayUriSizedDefault(((CacheRequest) this.source).getUri(), width, height, Bitmap.Config.ARGB_8888, true, fullImageListener);
                                        }
                                    } else {
                                        if (AppBuildConfig.debugEnabled) {
                                            Log.w(PhotoPage.class.getSimpleName(), "Unknown bitmap cache item. (" + this.source.getClass().getName() + ")");
                                        }
                                    }
                                } else {
                                    ImageLoader.getInstance().reloadAsync(this.sourceType, this.source, Bitmap.Config.ARGB_8888, fullImageListener);
                                }

                            } catch (com.quatefen.sdk_common.image.ImageLoader.LoadException e) {
                                // A thrown request marks the page failed and clears loading, so
                                // the next call switches to the error drawable and may request
                                // that instead.
                                if(AppBuildConfig.debugEnabled) {
                                    Log.w(PhotoPage.class.getSimpleName(), "Failed to load cache image.", e);
                                }
                                setFailed(true);
                                setLoading(false);
                            }

                        } else {
                            return null;
                        }
                    }
                    // This may still be null or recycled when a load was just requested.
                    return bitmap;
                }
            }
        }
        return null;
    }

    /**
     * オリジナルサイズを返す。
     *
     * キャッシュにサイズが無い場合は画像をロードして取得する。
     *
     * @return Dimension
     */
    private Dimension loadSize() {
        if(item != null) {
            if(!TextUtils.isEmpty(item.copyright) || !TextUtils.isEmpty(item.title)) {

                final int width = Math.round(zoom.getScale());
                final int height = Math.round(zoom.getOffset());
                if(width > 0 && height > 0) {
                    prepareSource(width, height);

                    // A dimension stored in the cache is preferred. Otherwise loadBitmap may only
                    // start a load and return null, and getImageWidth and getImageHeight then
                    // report 0 until the image arrives.
                    Dimension dim = com.quatefen.sdk_common.image.ImageLoader.getInstance().getDimension(this.sourceType, this.source);
                    if(dim == null) {
                        Bitmap bitmap = loadBitmap();
                        if(bitmap != null) {
                            dim = new Dimension(bitmap.getWidth(), bitmap.getHeight());
                        }
                    }
                    return dim;
                }
            }
        }
        return null;
    }

    /**
     * Builds the rotation that turns the bitmap upright and shifts it back into positive
     * coordinates. For a 400x300 bitmap rotated 90 degrees, a point (x, y) first becomes (-y, x),
     * so x spans -300..0, and the pre-translate by the height of 300 moves that to 0..300. Any
     * other orientation gives the identity.
     */
    public Matrix orientationMatrix(Bitmap bitmap) {
        final int orientation = getOrientation();
        Matrix m = new Matrix();

        if (bitmap != null) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.preTranslate(bitmap.getHeight(), 0);
                    m.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.preTranslate(bitmap.getWidth(), bitmap.getHeight());
                    m.preRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.preTranslate(0, bitmap.getWidth());
                    m.preRotate(270);
                    break;
            }
        }

        return m;
    }

    /**
     * Composes, in order of application: the orientation fix, PhotoZoom's display matrix (fit plus
     * zoom and pan), a horizontal shift by offset, and then the caller's matrix. Nothing is drawn
     * while the bitmap is missing.
     */
    public void draw(Canvas canvas, Matrix updatedMatrix, float offset) {
        Bitmap bitmap = loadBitmap();

        if (bitmap != null && !bitmap.isRecycled()) {
            matrix.reset();
            matrix.set(orientationMatrix(bitmap));
            matrix.postConcat(zoomer.getDisplayMatrix());
            matrix.postTranslate(offset, 0);
            matrix.postConcat(updatedMatrix);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    /**
     * Advances the zoom animation and the panning by one frame; true means another frame is
     * needed.
     */
    public boolean advanceZoom() {
        return zoomer.step();
    }

    public PhotoZoom getZoomer() {
        return zoomer;
    }

    public void release() {
    }

    /**
     * Returns the width on screen after orientation, since 90 and 270 degree rotations swap width
     * and height. It returns 0 when no size is known yet.
     */
    public float getImageWidth() {
        Dimension size = loadSize();
        if(size != null) {
            int orientation = getOrientation();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return size.height();
            }
            return size.width();
        } else {
            return 0;
        }
    }

    public float getImageHeight() {
        Dimension size = loadSize();
        if(size != null) {
            int orientation = getOrientation();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return size.width();
            }
            return size.height();
        } else {
            return 0;
        }
    }

    /**
     * Returns ORIENTATION_NORMAL for every item, so orientationMatrix yields the identity and the
     * sizes are not swapped.
     */
    private int getOrientation() {
        return ExifInterface.ORIENTATION_NORMAL;
    }
}
