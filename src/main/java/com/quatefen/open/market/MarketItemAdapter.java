/*
 * Base list adapter for market items that builds one item_market_list row per recycled view and
 * caches its subviews in an ItemViewHolder stored as a view tag. Each row holds three containers:
 * banner, detail and more. The holder's show methods make one container visible, hide the others,
 * and release images in the hidden banner or detail part. getView reuses or builds the holder,
 * hands it to the subclass's bindItem, then tags the row with its item; item ids are plain
 * positions.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.ResourceImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

/**
 * 基本となるアイテムを表示する
 * アイテムに対してバインドする処理は子クラスで実装しなければならず、この中ではなにもしない
 *
 * @param <E> 要素。マーケットの種類によって異なる。
 */
public abstract class MarketItemAdapter<E> extends ListAdapterBase<E> {
	/**
	 * 所属するFragment
	 */
	protected android.support.v4.app.Fragment fragment;
	public String title;

	/**
	 * FragmentControllerの設定
	 * @param fragment 所属するコントローラー
	 */
	public void setFragment(android.support.v4.app.Fragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public MarketItemAdapter(Context context) {
		super(context);
	}

	/**
	 * 外側コンテナと、内部にそれぞれ状態に応じて表示内容を入れ替えるビューを持つ。
	 */
	protected static class ItemViewHolder {
		/**
		 * The three groups are created with the holder and filled with views once in getView, so a
		 * field stays null only if the layout lacks that id.
		 */
		public final BannerViews banner = new BannerViews();
		public final DetailViews detail = new DetailViews();
		public final MoreViews more = new MoreViews();

		/**
		 * バナーを解放
		 */
		protected void releaseBanner() {
			if (banner.image != null) {
				// Clearing the listener tag along with the image keeps a recycled row from acting
				// on an old banner.
				banner.image.setTag(R.id.vtag_listener, null);
				banner.image.clearImage();
			}
		}

		/**
		 * 詳細イメージを解放
		 */
		protected void releaseDetail() {
			if (detail.icon != null) {
				detail.icon.clearImage();
			}
			if (detail.leftIcon != null) {
				detail.leftIcon.clearImage();
			}
			if (detail.rightIcon != null) {
				detail.rightIcon.clearImage();
			}
		}

		/**
		 * バナーの表示にきりかえ、詳細をリサイクルする
		 */
		protected void showBanner() {
			if (banner.container != null) {
				banner.container.setVisibility(View.VISIBLE);
			}
			if (detail.container != null) {
				detail.container.setVisibility(View.GONE);
			}
			if (more.container != null) {
				more.container.setVisibility(View.GONE);
			}
			// Detail images are cleared so a row switched to banner mode does not keep showing or
			// holding them.
			releaseDetail();
		}

		/**
		 * 詳細の表示にきりかえ、バナーをリサイクルする
		 */
		protected void showDetail() {
			if (banner.container != null) {
				banner.container.setVisibility(View.GONE);
			}
			if (detail.container != null) {
				detail.container.setVisibility(View.VISIBLE);
			}
			if (more.container != null) {
				more.container.setVisibility(View.GONE);
			}
			releaseBanner();
		}

		/**
		 * もっと見るを押せるようにする
		 */
		protected void showMore() {
			// Unlike the other two show methods, this one releases neither banner nor detail
			// images.
			if (banner.container != null) {
				banner.container.setVisibility(View.GONE);
			}
			if (detail.container != null) {
				detail.container.setVisibility(View.GONE);
			}
			if (more.container != null) {
				more.container.setVisibility(View.VISIBLE);
			}
		}

		public class BannerViews {
			public LinearLayout container;
			public FitImageView image;
		}
		public class DetailViews {
			public LinearLayout container;
			public UniversalImageView icon;
			public ResourceImageView leftIcon;
			public ResourceImageView rightIcon;
			public JTextView title;
			public RatingBar rating;
			public JTextView message1;
			public JTextView message2;
		}
		public class MoreViews {
			public LinearLayout container;
			public JButton button;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ItemViewHolder holder;
		// A view is reused only if it carries an ItemViewHolder; a null view or any other view is
		// replaced by a fresh inflation.
		if (view != null && view.getTag(R.id.vtag_view_holder) instanceof ItemViewHolder) {
			holder = (ItemViewHolder)view.getTag(R.id.vtag_view_holder);
		} else {
			view = getInflater().inflate(R.layout.item_market_list, null, false);
			holder = new ItemViewHolder();

			holder.banner.container = (LinearLayout)view.findViewById(R.id.banner_container);
			holder.banner.image = (FitImageView)view.findViewById(R.id.banner_image);

			holder.detail.container = (LinearLayout)view.findViewById(R.id.detail_container);
			holder.detail.icon = (UniversalImageView)view.findViewById(com.salesforce.androidsdk.R.id.icon);
			holder.detail.leftIcon = (ResourceImageView)view.findViewById(R.id.title_left_compound_icon);
			holder.detail.rightIcon = (ResourceImageView)view.findViewById(R.id.title_right_compound_icon);
			holder.detail.title = (JTextView)view.findViewById(com.salesforce.androidsdk.R.id.title);
			holder.detail.rating = (RatingBar)view.findViewById(R.id.rating);
			holder.detail.message1 = (JTextView)view.findViewById(R.id.message_1);
			holder.detail.message2 = (JTextView)view.findViewById(R.id.message_2);

			holder.more.container = (LinearLayout)view.findViewById(R.id.more_container);
			holder.more.button = (JButton)view.findViewById(R.id.more);

			// Saving the holder on the row lets later calls skip the findViewById lookups.
			view.setTag(R.id.vtag_view_holder, holder);
		}

		E item = getItem(position);
		// The item tag is set after bindItem returns, so during binding a recycled row still
		// carries its previous item.
		bindItem(position, view, holder);
		view.setTag(R.id.vtag_item, item);

		ToolbarBinder.bindDefault(view);
		return view;
	}

	/**
	 * 指定された要素の表示方法を実装する。
	 * @param position 位置
	 * @param view ビュー
	 * @param holder アイテムのViewを持つHolder
	 */
	protected abstract void bindItem(int position, View view, ItemViewHolder holder);

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes when items before it are inserted or
		// removed.
		return position;
	}
	

}
