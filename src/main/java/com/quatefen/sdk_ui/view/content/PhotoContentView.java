/*
 * Displays one photo loaded from a single remote URI string, with a sized placeholder shown while
 * the image loads. create() sets the content fields and then calls createView().
 * createContentView() builds a QuatefenPhotoView tagged content_image_view, and onBind() finds the
 * view by that tag. onBind() computes the target size, installs a ContentBackgroundDrawable
 * placeholder, and then either shows a cached local file at once or starts an asynchronous load.
 * The load's listener holds only weak references to the views. imageScale, mimeType and remoteUri
 * survive recreation through the nested SavedState parcel.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.view.QuatefenPhotoView;

import java.lang.ref.WeakReference;

/**
 * 写真コンテンツを表現するView
 */
public class PhotoContentView extends BaseContentView implements IViewInstanceState {
	/** ロガー */
	private static final String TAG = PhotoContentView.class.getSimpleName();

	/** このコンテンツのタイプ */
	private static final String CONTENT_TYPE = ContentItems.PhotoItem2.TYPE;

    /** 画像のスケール */
	private Float imageScale = null;
    /** MIME TYPE */
	private String mimeType = null;
    /** リモートURI */
	private String remoteUri = null;

	public PhotoContentView(Context context) {
		super(context);
	}

	public PhotoContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Wraps the superclass state in a SavedState and copies the three content fields into it, so
     * they can be restored after the view is recreated.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.imageScale = imageScale;
        ss.mimeType = mimeType;
        ss.remoteUri = remoteUri;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not this class's SavedState goes to the superclass unchanged and
        // leaves the fields alone. The superclass must be given its own nested state before the
        // fields are copied back.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        imageScale = ss.imageScale;
        mimeType = ss.mimeType;
        remoteUri = ss.remoteUri;
    }

    @Override
	protected String getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 * True only for MIME types that start with "image/". For example, "image/jpeg" gives true,
	 * while "video/mp4" and null give false.
	 */
	@Override
	protected boolean isWeighted() {
		return mimeType != null && mimeType.startsWith("image/");
	}

	/**
	 * A fixed 100 means onBind() uses the full short side of the screen as the base width.
	 */
	@Override
	protected int getImageRatio() {
		return 100;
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
	 * 写真コンテンツ View を生成して返します。
	 *
	 * @param context コンテキスト
	 * @param readOnly 読み取り専用か否か
	 * @param originalValue コンテンツの元となった文字列情報
	 * @param mimeType MIME TYPE
	 * @param remoteUri リモートURI
	 * @return 写真コンテンツ View
	 */
	public static PhotoContentView create(Context context, boolean readOnly, String originalValue, String mimeType, String remoteUri) {
		// Every field is assigned before createView(), so the view is built from complete content
		// data.
		PhotoContentView content = new PhotoContentView(context);
		content.setOriginalValue(originalValue);
		content.setReadOnly(readOnly);
		content.mimeType = mimeType;
		content.remoteUri = remoteUri;
		content.createView();
		return content;
	}

    /**
     * 画像の拡大縮小率を設定します。
     *
     * @param scale 100パーセントを超える場合は100とする
     */
	public void setImageScale(final Float scale) {
		// Caps the scale at 1.0 but sets no lower bound. For example, 1.5 becomes 1.0, 0.5 stays
		// 0.5, and null clears the scale.
		this.imageScale = scale == null ? null : Math.min(scale, 1f);
	}

	/**
	 * コンテンツの表示Viewを作成して返します。
	 *
	 * @return コンテンツの表示View
	 */
	@Override
	protected View createContentView() {
		// The width fills the parent and the height wraps, so the placeholder's intrinsic height
		// decides how much vertical space is reserved before the image arrives.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		QuatefenPhotoView photoView = new QuatefenPhotoView(getContext());
		// onBind() uses this tag to find the photo view again, so the tag must match the one
		// passed to findViewWithTag.
		photoView.setTag(ResourceIds.ViewIds.content_image_view);
		photoView.setLayoutParams(layoutParams);
		return photoView;
	}

	@Override
	protected void onBind() {
		// If the content view has not been built, there is nothing to bind and the method returns
		// silently.
		final QuatefenPhotoView imageView = (QuatefenPhotoView) findViewWithTag(ResourceIds.ViewIds.content_image_view);
		if(imageView == null) {
			return;
		}

		final int desirableWidth = ThemeManager.getInstance().getScreenShortSide();
		final int desirableHeight = ThemeManager.getInstance().getScreenLongSide();
		// The width is the screen's short side times getImageRatio()/100, and the height is half
		// the long side. For example, a 1080x1920 screen gives 1080x960.
		int width = Math.round(desirableWidth * (float)getImageRatio() / 100f);
		int height = Math.round(desirableHeight * 0.5f);

		// A scale is applied only below 1.0. For example, 0.5 turns 1080x960 into 540x480.
		if(imageScale != null && imageScale < 1f) {
			width = Math.round(width * imageScale);
			height = Math.round(height * imageScale);
		}
		
		// With no remote URI, only the placeholder is shown and no load starts.
		final Uri u = remoteUri == null ? null : Uri.parse(remoteUri);
		// Clearing the drawable first makes sure the placeholder replaces any photo left from an
		// earlier bind.
		imageView.setImageDrawable(null);
		ContentBackgroundDrawable backgroundDrawable = new ContentBackgroundDrawable(getDesign(), getUnits());
		// The placeholder gets the target size so the view reserves the final image area while it
		// waits.
		backgroundDrawable.setIntrinsicSize(width, height);
		imageView.setImageDrawable(backgroundDrawable);
		if(u != null) {
			final CacheRequest cacheRequest = new CacheRequest(u, width, height);
			final ImageSourceType sourceType = cacheRequest.isOnline() ? ImageSourceType.ONLINE : ImageSourceType.LOCAL_FILE;

			final Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
			// A local source with a cache file is displayed at once. Online sources always go
			// through the asynchronous loader.
			if (!ImageSourceType.ONLINE.equals(sourceType) && com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(sourceType, cacheRequest)) {
				((QuatefenPhotoView) imageView).setQuatefenPhoto(sourceType, cacheRequest, bitmapConfig, true);
			} else {
				// The listener may outlive this bind, so it holds weak references and does not
				// keep the views alive.
				final WeakReference<PhotoContentView> contentViewRef = new WeakReference<PhotoContentView>(PhotoContentView.this);
				final WeakReference<QuatefenPhotoView> quatefenPhotoViewRef = new WeakReference<QuatefenPhotoView>((QuatefenPhotoView) imageView);
				final ImageLoader.SimpleLoadListener listener = new ImageLoader.SimpleLoadListener() {
					@Override
					public void onLoadingDuplicated(ImageSourceType imageSourceType, ImageKey key) {
						final QuatefenPhotoView quatefenPhotoView = quatefenPhotoViewRef.get();
						// A duplicate-load callback rebinds only if the placeholder is still
						// showing, meaning no photo has been set since.
						if(quatefenPhotoView != null && quatefenPhotoView.getDrawable() instanceof ContentBackgroundDrawable) {
							PhotoContentView content = contentViewRef.get();
							if(content != null) {
								content.onBind();
							}
						}
					}

					@Override
					public void onLoadingComplete(ImageSourceType imageSourceType, ImageKey key) {
						// Applies the finished photo with the frame flag fixed at true, if the
						// image view still exists.
						final QuatefenPhotoView quatefenPhotoView = quatefenPhotoViewRef.get();
						if(quatefenPhotoView != null) {
							quatefenPhotoView.setQuatefenPhoto(sourceType, cacheRequest, bitmapConfig, true);
						}
					}
				};
				// Storing the listener as a view tag keeps a strong reference to it from the image
				// view.
				imageView.setTag(ResourceIds.ViewIds.vtag_listener, listener);
				// Requests the image at the computed width and height, passing the same listener
				// that handles its callbacks.
				ImageLoader.getInstance().displayUriSizedDefault(cacheRequest.getUri(), width, height, bitmapConfig, true, listener);
			}
		}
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
		}

		@Override
		protected void readInstanceState(Parcel in) {
			imageScale = ParcelUtil.readNullableFloat(in);
			mimeType = ParcelUtil.readNullableString(in);
			remoteUri = ParcelUtil.readNullableString(in);
		}

		/**
		 * Android uses this creator to rebuild the saved state from a Parcel when the view is
		 * restored.
		 */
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
