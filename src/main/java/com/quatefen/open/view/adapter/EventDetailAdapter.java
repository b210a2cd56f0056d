/*
 * Binds each event item to a detail row. A recycled view keeps its looked-up child views in a
 * holder tag, and the row is rebound only when the item differs from the one last applied to it.
 * The title colour comes from a palette index stored in shared preferences. Rows for work type and
 * break time show only for working-type events, and worked days and hours are filled whenever an
 * event exists. ViewScaler.applyDefaults runs on every returned view, whether it was rebound or
 * not.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.quatefen.open.events.PasonaViewEvent;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.util.ViewScaler;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

public class EventDetailAdapter extends ListAdapterBase<QuatefenContract.PasonaEvent> {
	private android.support.v4.app.Fragment fragmentManager = null;

	public EventDetailAdapter(Context context) {
		super(context);
	}
	
	public void setFragmentManager(android.support.v4.app.Fragment fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
	
	/* (非 Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EventDetailHolder holder;
		// A view is reused only if it carries this adapter's holder. Any other view, or null,
		// leads to a fresh inflate.
		if(convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof EventDetailHolder){
			holder = (EventDetailHolder)convertView.getTag(R.id.vtag_view_holder);
		}else{
			convertView = getInflater().inflate(R.layout.item_event_detail_body, null, false);
			holder = new EventDetailHolder();
			holder.dateRow = (TableRow)convertView.findViewById(R.id.tr_date);
			holder.titleView = (JTextView)convertView.findViewById(com.salesforce.androidsdk.R.id.title);
			holder.dateView = (JTextView)convertView.findViewById(R.id.date);
			holder.contentView = (JTextView)convertView.findViewById(R.id.content);
			holder.typeView = (JTextView)convertView.findViewById(R.id.type_display);
			holder.breakView = (JTextView)convertView.findViewById(R.id.break_display);
			holder.daysWorkedView = (JTextView)convertView.findViewById(R.id.days_worked_display);
			holder.hoursWorkedView = (JTextView)convertView.findViewById(R.id.hours_worked_display);
			holder.titleContainer = (LinearLayout)convertView.findViewById(R.id.title_container);
			holder.titleBorder = (BorderView)convertView.findViewById(R.id.title_border);
			holder.contentsContainer = (LinearLayout)convertView.findViewById(R.id.contents_container);
			holder.typeRow = (TableRow)convertView.findViewById(R.id.tr_type);
			holder.breakRow = (TableRow)convertView.findViewById(R.id.tr_break);

			// These visibility choices are made once per inflated view. The binding code below
			// never touches these rows, so recycled views keep them.
			convertView.findViewById(R.id.icon_view).setVisibility(View.GONE);
			convertView.findViewById(R.id.tr_repeat).setVisibility(View.GONE);
			convertView.findViewById(R.id.tr_notify).setVisibility(View.GONE);
			convertView.findViewById(R.id.tr_status).setVisibility(View.GONE);
			convertView.findViewById(R.id.tr_location).setVisibility(View.GONE);
			convertView.findViewById(R.id.tr_timezone).setVisibility(View.GONE);
			convertView.findViewById(R.id.tr_month_header).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tr_month_header_border).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tr_days_worked).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tr_hours_worked).setVisibility(View.VISIBLE);

			convertView.setTag(R.id.vtag_view_holder, holder);
		}

		ThemeColors colors = new ThemeColors();
		// The palette index is read from preferences and defaults to 0 when it was never saved.
		// The same colour is applied to every row.
		Integer color = colors.getPaletteColor(
				Integer.valueOf(getContext2().getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE)
						.getInt("PASONA_COLOR", 0)));

		Context context = getContext2();

		// カレンダーデータ取得
		QuatefenContract.PasonaEvent event = getItem(position);
		// This is the item bound last time, stored at the end of this method. An equal item skips
		// every text and visibility update below.
		Object appliedData = convertView.getTag(R.id.vtag_item);
		if(event != null && appliedData != null && event.equals(appliedData)){
			ViewScaler.applyDefaults(convertView);
			return convertView;
		}

		// タイトル設定
		if(holder.titleView != null) {
			// A null item or empty display text hides the title and sets it to empty text, so a
			// recycled view shows no old title.
			String title = event == null ? null : PasonaEventUtils.getEventDisplayText(context, event);
			holder.titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
			holder.titleView.setText(TextUtils.isEmpty(title) ? "" : title);
			holder.titleView.setTextColor(color.intValue());
		}
		// タイトルコンテナ
		if(holder.titleContainer != null || holder.titleBorder != null){
			// The container and border follow the title's visibility, which is read back from the
			// view just set above.
			boolean titleVisible = holder.titleView != null && holder.titleView.getVisibility() == View.VISIBLE;
			if(holder.titleContainer != null)
				holder.titleContainer.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
			if(holder.titleBorder != null)
				holder.titleBorder.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
		}

		// 詳細情報
		if (event != null) {
			// All detail labels come from this object, built fresh on each bind from the context
			// and the event.
			PasonaViewEvent info = new PasonaViewEvent(context, event);

			holder.dateView.setText(info.getDateLabel());

			// 勤務表示
			if (info.isWorkingType()) {
				holder.typeRow.setVisibility(View.VISIBLE);
				holder.breakRow.setVisibility(View.VISIBLE);

				holder.typeView.setText(info.getEventTypeLabel());
				holder.breakView.setText(info.getBreakTimeText());
			} else {
				holder.typeRow.setVisibility(View.GONE);
				holder.breakRow.setVisibility(View.GONE);
			}

			// 勤務日数・時間
			holder.daysWorkedView.setText(info.getDaysText());
			holder.hoursWorkedView.setText(info.getHoursText());
		}

		// The item is stored even when it is null. A null item therefore never passes the equality
		// check above and is always rebound.
		convertView.setTag(R.id.vtag_item, event);
		ViewScaler.applyDefaults(convertView);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes when it moves in the list.
		return position;
	}

	/**
	 * Holds the child views that are looked up once at inflate time and kept in the row's
	 * view-holder tag.
	 */
	protected static class EventDetailHolder {
		public TableRow dateRow;
		public JTextView titleView;
		public JTextView dateView;
		public JTextView contentView;
		public LinearLayout titleContainer;
		public BorderView titleBorder;
		public LinearLayout contentsContainer;

		public TableRow typeRow;
		public TableRow breakRow;

		public JTextView typeView;
		public JTextView breakView;
		public JTextView daysWorkedView;
		public JTextView hoursWorkedView;
	}

}
