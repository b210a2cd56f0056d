/*
 * Base for dialog fragments that show a thumbnail grid. Subclasses supply the GridView and an
 * adapter that implements getPhoto and getPhotoUrl. The adapter's getView reuses rows through a
 * ViewHolder tag and starts an async image load for each row. The load callbacks show or hide the
 * row's progress bar only while the image view still belongs to that load. onResume puts a
 * pause-on-scroll listener on the grid.
 */
package com.quatefen.open.base;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.view.SquareImageView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

public abstract class AbstractGridFragment extends BaseDialogFragment {

	/**
	 * グリッドに入れるサムネイルのホルダー
	 */
	public static class ThumbnailEntry {
		/** ラベル */
		public String label;
		/** サムネイルとして使用する画像のURL */
		public String path;
		public ThumbnailEntry(String label, String path) {
			this.label = label;
			this.path = path;
		}
	}

	protected abstract GridView getGridView();

	@Override
	public void onResume() {
		super.onResume();

		GridView gridView = getGridView();
		if(gridView != null) {
			gridView.setOnScrollListener(new ImageLoader.PauseOnScrollListener(false, false));
		}
	}

	// -----------------------------
	//  サムネイルグリッド
	// -----------------------------
	public abstract class PhotoGridAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(getActivity());

		public abstract ThumbnailEntry getPhoto(int position);

		public abstract String getPhotoUrl(int position);

		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
			// ホルダーの生成
			final ViewHolder holder;
			// A row is reused only when its tag is a ViewHolder. Any other convertView is ignored
			// and a new row is inflated.
			if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.item_grid_photo, parent, false);
				holder = new ViewHolder();
				holder.image = (SquareImageView) convertView.findViewById(R.id.image);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				convertView.setTag(holder);
			}

			// 非同期境界
			final WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);
			// The callbacks reach the holder only through a weak reference, so a pending load does
			// not keep the row reachable. Each callback stops early once the holder has been
			// collected.
			holder.image.setImageURI(Uri.parse(getPhotoUrl(position)), new ImageLoader.ImageListener() {

				@Override
				public void onLoadingStarted(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey cacheId) {
					final ViewHolder holder = holderRef.get();
					if(holder == null) return;

					// A recycled row may already show a different position. The callback acts only
					// when its source type and key equal the tags now on the image view, so a late
					// result for an old URL cannot hide the new row's progress bar.
					if(sourceType.equals((CacheStore.ImageSourceType) holder.image.getTag(R.id.vtag_image_cache_group))
							&& cacheId.equals((CacheStore.ImageKey) holder.image.getTag(R.id.vtag_image_cache_id))) {
						holder.progress.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onLoadingFailed(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey cacheId) {
					final ViewHolder holder = holderRef.get();
					if(holder == null) return;

					if(sourceType.equals((CacheStore.ImageSourceType) holder.image.getTag(R.id.vtag_image_cache_group))
							&& cacheId.equals((CacheStore.ImageKey) holder.image.getTag(R.id.vtag_image_cache_id))) {
						holder.progress.setVisibility(View.GONE);
						// On failure the spinner is hidden and the view is switched to its
						// invalid-image state.
						holder.image.setInvalidImage();
					}
				}

				@Override
				public void onLoadingComplete(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey cacheId) {
					final ViewHolder holder = holderRef.get();
					if(holder == null) return;

					if(sourceType.equals((CacheStore.ImageSourceType) holder.image.getTag(R.id.vtag_image_cache_group))
							&& cacheId.equals((CacheStore.ImageKey) holder.image.getTag(R.id.vtag_image_cache_id))) {
						holder.progress.setVisibility(View.GONE);
						holder.image.invalidate();
					}
				}

				// Duplicate and cancelled loads leave the progress bar as it is.
				@Override
				public void onLoadingDuplicated(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey cacheId) {
				}

				@Override
				public void onLoadingCancelled(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey cacheId) {
				}
			});

			return convertView;
		}
	}

	/**
	 * Stored as the row view's tag so that getView can find the image and progress views without
	 * searching again.
	 */
	private static class ViewHolder {
		public SquareImageView image;
		public ProgressBar progress;
	}
}
