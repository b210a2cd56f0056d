/*
 * Displays a photo chosen from up to three candidate sources in priority order: local URI first,
 * then a thumbnail URI built from the remote URI, then the remote URI itself. onBind() shows the
 * first candidate that passes its checks. appearanceSize sets the width ratio, and appearanceFrame
 * is passed through to the photo view. Online loads carry authToken. If an online thumbnail load
 * fails, the listener clears thumbnailUri and calls onBind() again, so the next pass falls through
 * to the remote URI. SavedState preserves every content field except authToken, which is not
 * written to the parcel.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.TextSize;
import com.quatefen.sdk_common.download.UriWithAuth;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.view.QuatefenPhotoView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * QuatefenPhoto コンテンツを表現するView
 */
public class QuatefenPhotoContentView extends BaseContentView implements IViewInstanceState {
    /** ロガー */
    private static final String TAG = QuatefenPhotoContentView.class.getSimpleName();

    /** このコンテンツのタイプ */
    private static final String CONTENT_TYPE = ContentItems.QuatefenPhotoItem.TYPE;

    /**
     * Used as the initial size and as the fallback returned by getAppearanceSize() when the field
     * is null.
     */
    private static final TextSize DEFAULT_SIZE = TextSize.LARGE;

    /** 画像のスケール */
    private Float imageScale = null;
    /** MIME TYPE */
    private String mimeType = null;
    /** リモートURI */
    private String remoteUri = null;
    /** サムネイルURI */
    private String thumbnailUri = null;
    /** 認証情報 */
    private String authToken = null;
    /** ローカルURI */
    private String localUri = null;
    /** 写真の枠付き表示か否か */
    private Boolean appearanceFrame = false;
    /** 写真のサイズ */
    private TextSize appearanceSize = DEFAULT_SIZE;

    public QuatefenPhotoContentView(Context context) {
        super(context);
    }

    public QuatefenPhotoContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuatefenPhotoContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Seven fields are copied into the saved state. authToken is not among them.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.imageScale = imageScale;
        ss.mimeType = mimeType;
        ss.remoteUri = remoteUri;
        ss.thumbnailUri = thumbnailUri;
        ss.localUri = localUri;
        ss.appearanceFrame = appearanceFrame;
        ss.appearanceSize = appearanceSize;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        imageScale = ss.imageScale;
        mimeType = ss.mimeType;
        remoteUri = ss.remoteUri;
        thumbnailUri = ss.thumbnailUri;
        localUri = ss.localUri;
        appearanceFrame = ss.appearanceFrame;
        appearanceSize = ss.appearanceSize;
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    protected boolean isWeighted() {
        return mimeType != null && mimeType.startsWith("image/");
    }

    /**
     * Maps the size to a width percentage. MEDIUM gives 50 and SMALL gives 33, while null, LARGE
     * and any other value give 100. For example, a short side of 1080 with MEDIUM gives a base
     * width of 540.
     */
    @Override
    protected int getImageRatio() {
        if (appearanceSize == null) {
            return 100;
        }

        switch (appearanceSize) {
            case MEDIUM:
                return 50;

            case SMALL:
                return 33;

            default:
                return 100;
        }
    }

    /**
     * このViewが引数で指定された content-type のタイプを処理するViewか否かを返します。
     *
     * @param contentType content-type タイプを表す文字列
     * @return 引数で指定されたタイプを処理出来る場合true、それ以外はfalse
     */
    public static boolean isContentType(String contentType) {
        return CONTENT_TYPE.equals(contentType);
    }

    /**
     * QuatefenPhoto コンテンツ View を生成して返します。
     *
     * @param context コンテキスト
     * @param readOnly 読み取り専用か否か
     * @param originalValue コンテンツの元となった文字列情報
     * @param mimeType MIME TYPE
     * @param remoteUri リモートURI
     * @param authToken 認証情報
     * @param localUri ローカルURI
     * @param appearanceFrame 写真の枠付き表示か否か
     * @param appearanceSize 写真のサイズ
     * @return QuatefenPhoto コンテンツ View
     */
    public static QuatefenPhotoContentView create(Context context, boolean readOnly, String originalValue, String mimeType, String remoteUri, String authToken, String localUri, Boolean appearanceFrame, TextSize appearanceSize) {
        // Every field is assigned before createView(). The thumbnail URI is derived here by
        // appending "/thumbnails?size=640" to the remote URI, so a remote URI R gives
        // "R/thumbnails?size=640". A null or empty remote URI gives no thumbnail.
        QuatefenPhotoContentView content = new QuatefenPhotoContentView(context);
        content.setOriginalValue(originalValue);
        content.setReadOnly(readOnly);
        content.mimeType = mimeType;
        content.remoteUri = remoteUri;
        String thumbnail;
        if (TextUtils.isEmpty(remoteUri)) {
            thumbnail = null;
        } else{
            thumbnail = remoteUri + "/thumbnails?size=640";
        }
        content.thumbnailUri = thumbnail;
        content.authToken = authToken;
        content.localUri = localUri;
        content.appearanceFrame = appearanceFrame;
        content.appearanceSize = appearanceSize;
        content.createView();
        return content;
    }

    /**
     * 画像の拡大縮小率を設定します。
     *
     * @param scale 100パーセントを超える場合は100とする
     */
    public void setImageScale(final Float scale) {
        // Caps the scale at 1.0 but sets no lower bound. For example, 1.5 becomes 1.0, and null
        // clears the scale.
        this.imageScale = scale == null ? null : Math.min(scale, 1f);
    }

    /**
     * コンテンツの表示Viewを作成して返します。
     *
     * @return コンテンツの表示View
     */
    @Override
    protected View createContentView() {
        // Both dimensions wrap content, so the displayed photo or placeholder decides the view's
        // size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        QuatefenPhotoView photoView = new QuatefenPhotoView(getContext());
        photoView.setTag(ResourceIds.ViewIds.content_image_view);
        photoView.setLayoutParams(layoutParams);
        return photoView;
    }

    @Override
    protected void onBind() {
        final QuatefenPhotoView imageView = (QuatefenPhotoView) findViewWithTag(ResourceIds.ViewIds.content_image_view);
        if(imageView == null) {
            return;
        }

        // The base width is the screen's short side scaled by getImageRatio(), and the base height
        // is half the long side. Both shrink further when the scale is below 1.0.
        final int desirableWidth = ThemeManager.getInstance().getScreenShortSide();
        final int desirableHeight = ThemeManager.getInstance().getScreenLongSide();
        int width = Math.round(desirableWidth * (float)getImageRatio() / 100f);
        int height = Math.round(desirableHeight * 0.5f);

        if(imageScale != null && imageScale < 1f) {
            width = Math.round(width * imageScale);
            height = Math.round(height * imageScale);
        }

        // The padding is subtracted so the requested image fits inside it. For example, a width of
        // 540 with 24px of horizontal padding requests 516.
        final int w = width - (getPaddingLeft() + getPaddingRight());
        final int h = height - (getPaddingTop() + getPaddingBottom());

        // Clearing the drawable first removes any photo left from a previous bind before the
        // placeholder goes in.
        imageView.setImageDrawable(null);
        ContentBackgroundDrawable backgroundDrawable = new ContentBackgroundDrawable(getDesign(), getUnits());
        backgroundDrawable.setIntrinsicSize(w, h);
        imageView.setImageDrawable(backgroundDrawable);
        // The array order sets the priority: local, then thumbnail, then remote.
        String[] uris = { localUri, thumbnailUri == null ? null : thumbnailUri, remoteUri == null ? null : remoteUri };
        for(String uri : uris) {
            // A null or empty candidate is skipped and the next one is tried.
            if(TextUtils.isEmpty(uri)) {
                continue;
            }
            final Uri u = Uri.parse(uri);
            // isLocalPath returns FileUtil.isUrl, so this block runs for strings that FileUtil
            // does not treat as URLs. Those candidates must exist on disk and decode as an image,
            // or they are skipped.
            if (!isLocalPath(uri)) {
                final File f = new File(u.getPath());
                if (!f.exists()) {
                    continue;
                }
                // With inJustDecodeBounds set, only the image dimensions are read and no pixels
                // are allocated. A width or height that is not positive means the file did not
                // decode as an image.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                if(options.outWidth <= 0 || options.outHeight <= 0) {
                    continue;
                }
            }
            final CacheRequest cacheRequest = new CacheRequest(u, w, h);
            final ImageSourceType sourceType = cacheRequest.isOnline() ? ImageSourceType.ONLINE : ImageSourceType.LOCAL_FILE;

            final Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
            // A null frame flag is treated as false.
            final boolean isFrame = appearanceFrame == null ? false : appearanceFrame;
            final String token = authToken;

            // A local source that is already cached is displayed at once. Online sources always go
            // through the authenticated loader.
            if (!ImageSourceType.ONLINE.equals(sourceType) && com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(sourceType, cacheRequest)) {
                ((QuatefenPhotoView) imageView).setQuatefenPhoto(sourceType, cacheRequest, bitmapConfig, isFrame);
            } else {
                // The listener may outlive this bind, so it holds weak references instead of the
                // views themselves.
                final WeakReference<QuatefenPhotoContentView> contentViewRef = new WeakReference<QuatefenPhotoContentView>(QuatefenPhotoContentView.this);
                final WeakReference<QuatefenPhotoView> quatefenPhotoViewRef = new WeakReference<QuatefenPhotoView>((QuatefenPhotoView) imageView);
                final ImageLoader.SimpleLoadListener listener = new ImageLoader.SimpleLoadListener() {
                    @Override
                    public void onLoadingDuplicated(ImageSourceType imageSourceType, ImageKey key) {
                        final QuatefenPhotoView quatefenPhotoView = quatefenPhotoViewRef.get();
                        // A duplicate-load callback rebinds only while the placeholder is still
                        // showing.
                        if(quatefenPhotoView != null && quatefenPhotoView.getDrawable() instanceof ContentBackgroundDrawable) {
                            QuatefenPhotoContentView content = contentViewRef.get();
                            if(content != null) {
                                content.onBind();
                            }
                        }
                    }

                    @Override
                    public void onLoadingComplete(ImageSourceType imageSourceType, ImageKey key) {
                        final QuatefenPhotoView quatefenPhotoView = quatefenPhotoViewRef.get();
                        if(quatefenPhotoView != null) {
                            quatefenPhotoView.setQuatefenPhoto(sourceType, cacheRequest, bitmapConfig, isFrame);
                        }
                    }

                    @Override
                    public void onLoadingFailed(ImageSourceType imageSourceType, ImageKey key) {
                        super.onLoadingFailed(imageSourceType, key);
                        QuatefenPhotoView view = quatefenPhotoViewRef.get();
                        Object tag = view == null ? null : view.getTag(ResourceIds.ViewIds.vtag_listener);
                        if (view != null && ValueUtils.equalsNullable(tag, this) && ImageSourceType.ONLINE.equals(sourceType)) {
                            if (cacheRequest.getUri().toString().endsWith("/thumbnails?size=640")) {
                                if (view.getDrawable() instanceof ContentBackgroundDrawable) {
                                    QuatefenPhotoContentView content = contentViewRef.get();
                                    if (content != null) {
                                        // thumbnailUri must be cleared before the rebind, or the
                                        // next onBind() would pick the same thumbnail again.
                                        content.clearThumbnailUri();
                                        content.onBind();
                                    }
                                }
                            }
                        }
                    }
                };
                imageView.setTag(ResourceIds.ViewIds.vtag_listener, listener);
                // The token is attached to the URI so the loader can send it with the request.
                ImageLoader.getInstance().displayAuthSizedDefault(new UriWithAuth(u, token), w, h, bitmapConfig, true, listener);
            }
            // Stops after the first usable candidate, so each bind starts at most one load. If no
            // candidate qualifies, only the placeholder remains.
            return;
        }
    }

    /**
     * Called only from the thumbnail failure path. It is not saved back anywhere but the field, so
     * a later onSaveInstanceState() records the cleared value.
     */
    private void clearThumbnailUri() {
        thumbnailUri = null;
    }

    /**
     * MIME TYPE を返します。
     *
     * @return MIME TYPE
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * MIME TYPE を設定します。
     *
     * @param mimeType MIME TYPE
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * 写真コンテンツのURI を返します。
     *
     * @return URI
     */
    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * 写真コンテンツのURI を設定します。
     *
     * @param remoteUri URI
     */
    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    /**
     * ローカルURI を返します。
     *
     * @return ローカルURI
     */
    public String getLocalUri() {
        return localUri;
    }

    /**
     * ローカルURI を設定します。
     *
     * @param localUri ローカルURI
     */
    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public File getLocalFile() {
        String uri = getLocalUri();
        if(uri == null || FileUtil.isUrl(uri)) {
            return null;
        } else if(uri.startsWith("file://")) {
            return new File(uri.substring(7));
        } else {
            return new File(uri);
        }
    }

    /**
     * 写真の枠付き表示か否かを返します。
     *
     * @return 枠付き表示の場合はtrue、それ以外の場合はfalseを返します。
     */
    public Boolean getAppearanceFrame() {
        // Never returns null: a null field reads as false.
        return appearanceFrame == null ? false : appearanceFrame;
    }

    /**
     * 写真の枠付き表示か否かを設定します。
     *
     * @param appearanceFrame 枠付き表示の場合はtrue、それ以外の場合はfalseを設定してください
     */
    public void setAppearanceFrame(Boolean appearanceFrame) {
        this.appearanceFrame = appearanceFrame;
    }

    /**
     * 写真のサイズ。
     *
     * @return サイズ。
     */
    public TextSize getAppearanceSize() {
        // Never returns null: a null field reads as DEFAULT_SIZE.
        return appearanceSize == null ? DEFAULT_SIZE : appearanceSize;
    }

    /**
     * 写真のサイズ。
     *
     * @param appearanceSize サイズ。
     */
    public void setAppearanceSize(TextSize appearanceSize) {
        this.appearanceSize = appearanceSize;
    }

    /**
     * Returns the result of FileUtil.isUrl, which is what onBind() uses to decide whether the file
     * checks are skipped.
     */
    public boolean isLocalPath(String path) {
        return FileUtil.isUrl(path);
    }


    @Override
    protected boolean computeEnabled() {
        return true;
    }

    @Override
    protected boolean isTrailing() {
        return false;
    }

    /**
     * Viewの状態を保存するクラス
     */
    protected static class SavedState extends ViewSavedState {
        public Float imageScale;
        public String mimeType;
        public String remoteUri;
        public String thumbnailUri;
        public String localUri;
        public Boolean appearanceFrame;
        public TextSize appearanceSize;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, @SuppressWarnings("unused") int flags) {
            ParcelUtil.writeNullableFloat(out, imageScale);
            ParcelUtil.writeNullableString(out, mimeType);
            ParcelUtil.writeNullableString(out, remoteUri);
            ParcelUtil.writeNullableString(out, thumbnailUri);
            ParcelUtil.writeNullableString(out, localUri);
            ParcelUtil.writeNullableBoolean(out, appearanceFrame);
            // The size is stored as its value() string, and readInstanceState turns it back with
            // TextSize.valueOfSelf. Field order must match between write and read.
            ParcelUtil.writeNullableString(out, appearanceSize == null ? null :appearanceSize.value());
        }

        @Override
        protected void readInstanceState(Parcel in) {
            imageScale = ParcelUtil.readNullableFloat(in);
            mimeType = ParcelUtil.readNullableString(in);
            remoteUri = ParcelUtil.readNullableString(in);
            thumbnailUri = ParcelUtil.readNullableString(in);
            localUri = ParcelUtil.readNullableString(in);
            appearanceFrame = ParcelUtil.readNullableBoolean(in);
            appearanceSize = TextSize.valueOfSelf(ParcelUtil.readNullableString(in));
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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
