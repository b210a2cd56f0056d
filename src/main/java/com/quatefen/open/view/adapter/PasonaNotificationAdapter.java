/*
 * Binds notification banner entries to rows, reusing a recycled view's holder of three labels. An
 * entry whose visible flag is false shows its body section with the labels filled, and a visible
 * entry shows only the footer section. The first row also carries a section title.
 * addSectionHeader inflates it once per container and colours it for the current day.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.pasona.bannerview.BannerConfig;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

public class PasonaNotificationAdapter extends ListAdapterBase<BannerConfig.Entry> {
	private View rootView;
	private android.support.v4.app.Fragment fragmentManager = null;

	public PasonaNotificationAdapter(Context context) {
		super(context);
	}
	
	public void setFragmentManager(android.support.v4.app.Fragment fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void setRootView(View rootView) {
		this.rootView = rootView;
	}
	
	/* (非 Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final NotificationHolder holder;
		BannerConfig.Entry notification = getItem(position);

		// A view is reused only if it carries this adapter's holder. Otherwise a fresh row is
		// inflated.
		if(convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof NotificationHolder){
			holder = (NotificationHolder)convertView.getTag(R.id.vtag_view_holder);
		}else{
			holder = new NotificationHolder();
			convertView = getInflater().inflate(R.layout.item_pasona_notification, null, false);
			holder.dateLabel = (JTextView) convertView.findViewById(R.id.date_label);
			holder.categoryLabel = (JTextView) convertView.findViewById(R.id.category_label);
			holder.bodyLabel = (JTextView) convertView.findViewById(R.id.body_label);

			convertView.setTag(R.id.vtag_view_holder, holder);
		}

		// セクションヘッダ処理
		View sectionFooter = convertView.findViewById(R.id.section_footer_view);
		View sectionBody = convertView.findViewById(R.id.section_notification_body);

		// A false visible flag selects the body layout. A true flag shows only the footer and
		// leaves the labels untouched.
		if (!notification.visible) {
			sectionFooter.setVisibility(View.GONE);
			sectionBody.setVisibility(View.VISIBLE);

			// Only position 0 gets the header. addSectionHeader skips a container it has already
			// filled, and other rows hide the container since a recycled view may still hold it.
			ViewGroup sectionTitle = (ViewGroup)convertView.findViewById(R.id.section_title_view);
			if (position == 0) {
				// ヘッダ要素の追加
				addSectionHeader(sectionTitle);
				sectionTitle.setVisibility(View.VISIBLE);
			} else {
				sectionTitle.setVisibility(View.GONE);
			}
			// The labels are set on every bind, because a recycled view may still show a previous
			// entry's text.
			holder.dateLabel.setText(notification.linkUrl);
			holder.categoryLabel.setText(notification.imagePath);
			holder.bodyLabel.setText(notification.description);

		} else {
			sectionFooter.setVisibility(View.VISIBLE);
			sectionBody.setVisibility(View.GONE);
		}

		convertView.setTag(R.id.vtag_item, notification);
		return convertView;
	}


	public void addSectionHeader(ViewGroup container){

		// セクションタイトルを追加
		if(container.getTag(R.id.vtag_header_type) == null) {
			container.setVisibility(View.VISIBLE);
			View layout = getInflater().inflate(R.layout.item_list_section, null, false);
			TextView textView = (TextView)layout.findViewById(R.id.section_title);
			textView.setText(getContext2().getString(R.string.PASONA_notification));
			container.setTag(R.id.vtag_header_type, layout);
			
			ToolbarBinder.bindDefault(layout);
			// The colour is chosen from today's Julian day when the header is first added. It does
			// not change on later binds of the same container.
			SectionViews.applySectionColor(layout, new CalendarTime(System.currentTimeMillis()).getJulianDay(), false);
			container.addView(layout);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an entry's id changes when it moves in the list.
		return position;
	}

	protected static class NotificationHolder {
		private JTextView dateLabel;
		private JTextView categoryLabel;
		private JTextView bodyLabel;
	}

}
