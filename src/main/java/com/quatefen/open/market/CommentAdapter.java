/*
 * Adapter for a paged list of rating comments with an optional trailing "more" row; an item with a
 * rating is a comment row and an item without one is the more row. addAll drops the old more row
 * before appending a page, and notifyDataSetChanged appends a new one when nextPageUrl is
 * non-empty, which keeps the more row last. Tapping it calls onBegin on the fragment given to
 * setFragment, if that fragment implements OnSectionListener.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.http.data.market.detail.RatingValue;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * コメント一覧表示アダプタクラス
 */
public class CommentAdapter extends ListAdapterBase<CommentAdapter.CommentItem> {
	private static final String TAG = "d";

	/** レスポンスのkeyword */
	public String keyword;
	/** レスポンスの次ページURL */
	public String nextPageUrl;
	/** 親フラグメント */
	private android.support.v4.app.Fragment fragment;

	/**
	 * コンストラクタ。
	 * @param context コンテキスト
	 */
	public CommentAdapter(Context context) {
		super(context);
	}

	/**
	 * Call this before the first more row is inflated: getView captures the fragment in a weak
	 * reference at inflation time, so a later call does not reach rows that already exist.
	 */
	public void setFragment(android.support.v4.app.Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getViewTypeCount() {
		// Two row kinds: comments (0) and the trailing more button (1).
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Maps the item's view type, 1 for a comment or 2 for the more row, to the 0-based values
		// 0 and 1 that Android expects below getViewTypeCount.
		return getItem(position).getViewType() - 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CommentViewHolder holder;
		// A recycled view is reused only when it carries a CommentViewHolder; otherwise the layout
		// matching the item's type is inflated and its holder is filled.
		if(convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof CommentViewHolder){
			holder = (CommentViewHolder)convertView.getTag(R.id.vtag_view_holder);
		} else {
			CommentItem item = getItem(position);

			holder = new CommentViewHolder();

			switch(item.getViewType()){
				case ITEM_VIEW_TYPE_COMMENT:
					convertView = getInflater().inflate(R.layout.item_market_detail_comment, parent, false);

					holder.comment.container = (LinearLayout)convertView.findViewById(R.id.detail_container);
					holder.comment.icon = (UniversalImageView)convertView.findViewById(com.salesforce.androidsdk.R.id.icon);
					holder.comment.nameView = (JTextView) convertView.findViewById(R.id.name);
					holder.comment.ratingBar = (RatingBar) convertView.findViewById(R.id.rating);
					holder.comment.messageView1 = (JTextView) convertView.findViewById(R.id.message_1);
					holder.comment.messageView2 = (JTextView) convertView.findViewById(R.id.message_2);
					break;
				case ITEM_VIEW_TYPE_MORE_BUTTON:
					convertView = getInflater().inflate(R.layout.item_market_detail_comment_more, parent, false);

					holder.more.container = (LinearLayout)convertView.findViewById(R.id.more_container);
					holder.more.moreButton = (JButton) convertView.findViewById(R.id.more);
					// The fragment is held weakly so the button listener does not keep it alive;
					// if it is gone or does not implement OnSectionListener, the tap does nothing.
					final WeakReference<android.support.v4.app.Fragment> fragmentRef = new WeakReference<android.support.v4.app.Fragment>(fragment);
					holder.more.moreButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							android.support.v4.app.Fragment fragment = fragmentRef.get();
							if (fragment instanceof MarketListeners.OnSectionListener) {
								((MarketListeners.OnSectionListener) fragment).onBegin();
							}
						}
					});
					break;
				default:
					return convertView;
			}

			convertView.setTag(R.id.vtag_view_holder, holder);
		}
		ToolbarBinder.bindDefault(convertView);
		bindComment(position, convertView, holder);

		return convertView;
	}

	public List<RatingValue> getRatings() {
		// Walks every row but returns only the comment ratings, so the trailing more row, whose
		// rating is null, is left out of the result.
		List<RatingValue> list = new ArrayList<>(getCount());
		for (int i=0; i<getCount(); i++) {
			CommentItem item = getItem(i);
			if (ITEM_VIEW_TYPE_COMMENT == item.getViewType()) {
				list.add(item.rating);
			}
		}
		return list;
	}

	@Override
	public boolean addAll(Collection<? extends CommentItem> collection) {
		// Example: 10 comments plus a more row; adding a page of 10 first removes the more row,
		// leaving 20 comment items, so a more row cannot end up in the middle of the list.
		if (getCount() > 0 && ITEM_VIEW_TYPE_MORE_BUTTON == getItem(getCount()-1).getViewType()) {
			// 前の「もっと見る」を削除
			removeAt(getCount()-1);
		}
		return super.addAll(collection);
	}

	@Override
	public void notifyDataSetChanged() {
		// The more row is appended only when another page exists and the list is not empty, so an
		// empty list never gets a lone more row.
		if (!TextUtils.isEmpty(nextPageUrl) && getCount() > 0) {
			// 末尾に「もっと見る」を追加
			add(new CommentItem());
		}
		super.notifyDataSetChanged();
	}


	/**
	 * コメントビューの設定を行う。
	 *
	 * @param position ポジション
	 * @param convertView ビュー
	 * @param holder ビューホルダ
	 */
	protected void bindComment(final int position, final View convertView, CommentViewHolder holder) {

		CommentItem item = getItem(position);
		// More rows need no binding here because their button listener was set when the view was
		// inflated.
		boolean isMore = ITEM_VIEW_TYPE_MORE_BUTTON == item.getViewType();

		if(!isMore) {
			// コメント設定
			CommentViewHolder.CommentViews views = holder.comment;
			// Hides the icon view entirely when there is no icon address, and clears any image
			// left over from a recycled row.
			if (item != null && !TextUtils.isEmpty(item.rating.accountIcon)) {
				views.icon.setImageURI(Uri.parse(item.rating.accountIcon));
				views.icon.setVisibility(View.VISIBLE);
			} else {
				views.icon.clearImage();
				views.icon.setVisibility(View.GONE);
			}

			if (item != null && !TextUtils.isEmpty(item.rating.nickname)) {
				views.nameView.setText(item.rating.nickname);
			} else {
				views.nameView.setText("");
			}

			if (item != null && item.rating.rating != null) {
				views.ratingBar.setRating(item.rating.rating.intValue());
			} else {
				views.ratingBar.setRating(0f);
			}

			if (item == null) {
				views.messageView1.setText("");
				views.messageView1.setVisibility(View.GONE);
				views.messageView2.setText("");
				views.messageView2.setVisibility(View.GONE);
			} else {
				String text = formatDate(item);
				String comment = formatComment(item);
				views.messageView1.setText(text);
				views.messageView1.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
				views.messageView2.setText(comment);
				// formatComment always returns at least the label and " : ", so the comment line
				// is visible for every comment row even when the comment text is empty.
				views.messageView2.setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);
			}

		}

	}
	private String formatDate(CommentItem item) {

		String text = "";
	    if (!TextUtils.isEmpty(item.rating.updateDate)) {
	    	// updateDate is read as epoch milliseconds, and a non-numeric string makes
	    	// Long.valueOf throw NumberFormatException; the date is formatted in the default time
	    	// zone as year.month.day.
	    	Date date = new Date(Long.valueOf(item.rating.updateDate));
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
	    	text =sdf.format(date);
	    }

	    return "" + text;

	}

	private String formatComment(CommentItem item) {

	    String v = "";
		v = getContext2().getString(R.string.markets__comment_sentence) + " : " + (TextUtils.isEmpty(item.rating.comment) ? "" : item.rating.comment);
	    return "" + v;

	}


	/** もっと見るボタンを表すビュータイプ */
	private static final int ITEM_VIEW_TYPE_MORE_BUTTON   = 2;
	/** コメントを表すビュータイプ */
	private static final int ITEM_VIEW_TYPE_COMMENT   = 1;

	/**
	 * 一覧アイテム表示用クラス
	 */
	public static class CommentItem {
		/** コメント情報 */
		public RatingValue rating;

		private CommentItem() {
		}

		public CommentItem(RatingValue rating) {
			this.rating = rating;
		}

		/**
		 * ビュータイプを返却する。
		 * @return ビュータイプ
         */
		public int getViewType() {
			// A null rating marks the more row, and the private no-argument constructor creates
			// exactly that kind of item.
			return rating != null ? ITEM_VIEW_TYPE_COMMENT : ITEM_VIEW_TYPE_MORE_BUTTON;
		}

		/**
		 * コメントのリストをアイテムリストに変換する
		 * @param ratings コメントリスト
		 * @return アイテムリスト
		 */
		public static List<CommentItem> wrapRatings(List<RatingValue> ratings) {
			// A null or empty input gives an empty list rather than null.
			List<CommentItem> list = new ArrayList<>(ratings == null ? 0 : ratings.size());
			if (ratings != null && !ratings.isEmpty()) {
				for (RatingValue rating : ratings) {
					list.add(new CommentItem(rating));
				}
			}
			return list;
		}
	}

	/**
	 * コメント表示ビューホルダクラス
	 *
	 */
	protected static class CommentViewHolder {
		public final MoreViews more = new MoreViews();
		public final CommentViews comment = new CommentViews();

		public class MoreViews {
			public LinearLayout container;
			public JButton moreButton;
		}

		public class CommentViews {
			public LinearLayout container;
			public UniversalImageView icon;
			public JTextView nameView;
			public RatingBar ratingBar;
			public JTextView messageView1;
			public JTextView messageView2;
		}
	}

}
