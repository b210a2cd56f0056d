/*
 * Binds banner rows of a market list: each row shows a banner image loaded from the item's
 * bannerImage address, and once the image has loaded the image view's layout size is adjusted so
 * the picture keeps its aspect ratio. The load listener reaches the view only through a weak
 * reference and is stored on the view as a tag, while rows without an image have both the tag and
 * the image cleared.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

	/**
	 * バナー一覧アダプタクラス
	 */
	public class BannerAdapter extends MarketItemAdapter<BannerValue> {

		/**
		 * コンストラクタ。
		 * @param context コンテキスト
		 */
		public BannerAdapter(Context context) {
			super(context);
		}

		@Override
		protected void bindItem(int position, View convertView, ItemViewHolder holder) {
			// getItem may return null; that case and an empty image address both take the else
			// branch, which clears any image left behind by a recycled row.
			BannerValue value = getItem(position);
			holder.showBanner();
			ItemViewHolder.BannerViews views = holder.banner;
			if (value != null && !TextUtils.isEmpty(value.bannerImage)) {
				// The weak reference keeps the listener from holding the view alive, and each
				// callback does nothing once the view has been collected.
				final WeakReference<UniversalImageView> imageRef = new WeakReference<>(views.image);
				ImageLoader.SimpleLoadListener listener = new ImageLoader.SimpleLoadListener() {
					@Override
					public void onLoadingDuplicated(ImageSourceType sourceType, ImageKey key) {
						UniversalImageView image = imageRef.get();
						if (image != null) {
							image.resizeDrawable(true);
						}
					}

					@Override
					public void onLoadingComplete(ImageSourceType sourceType, ImageKey key) {
						FitImageView image = (FitImageView) imageRef.get();
						if(image == null) {
							return;
						}
						// Worked example in WIDTH mode: a view 720 wide and an image of 1080x360
						// give s = 720/1080 ≈ 0.667 and h = round(360 × 0.667) = 240, so the
						// height becomes 240; in HEIGHT mode a view 200 high and a 600x300 image
						// give a width of 400.
						int width = image.getWidth();
						int height = image.getHeight();
						Dimension drawableSize = com.quatefen.sdk_common.image.ImageLoader.getInstance().getSize(sourceType, key);
						if (AppBuildConfig.debugEnabled) {
							Log.d("Market", String.format("BannerAdapter : w=%d, h=%d, bmp=%s", width, height, drawableSize));
						}
						if (drawableSize == null) {
							image.refreshImage();
						} else if (UniversalImageView.ScaleMode.WIDTH.equals(image.getAdjust())) {
							// 縦横比を維持したまま、幅基準に高さを決定
							float s = (float) width / (float) drawableSize.width();
							int h = Math.round((float) drawableSize.height() * s);
							ViewGroup.LayoutParams params = image.getLayoutParams();
							// Layout params are reset only when the computed size differs, so a
							// repeated completion for the same size triggers no extra layout or
							// refresh.
							if (params.height != h) {
								params.height = h;
								image.setLayoutParams(params);
								image.refreshImage();
							}
						} else if (UniversalImageView.ScaleMode.HEIGHT.equals(image.getAdjust())) {
							// 縦横比を維持したまま、高さ基準に幅を決定
							float s = (float) height / (float) drawableSize.height();
							int w = Math.round((float) drawableSize.width() * s);
							ViewGroup.LayoutParams params = image.getLayoutParams();
							if (params.width != w) {
								params.width = w;
								image.setLayoutParams(params);
								image.refreshImage();
							}
						}
					}
				};
				views.image.setTag(R.id.vtag_listener, listener);
				views.image.setImageURI(Uri.parse(value.bannerImage), listener);
			} else {
				views.image.setTag(R.id.vtag_listener, null);
				views.image.clearImage();
			}
		}
	}
