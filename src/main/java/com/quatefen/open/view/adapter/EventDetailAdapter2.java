/*
 * Renders the detail body of each event in a list, one row per EventData, and handles taps on the
 * photo and web-link content inside those rows. getView reuses a recycled row through a ViewHolder
 * kept in a view tag. It skips the full rebind when the row already shows an equal item; otherwise
 * it fills the icon or title, countdown, date range, repeat rule, reminders, completion status,
 * location, time zone, summary, tags and content views. Content views report clicks back to this
 * adapter. A photo tap opens the photo viewer with the list built by getPhotoItems, and a web-link
 * tap opens a browser or shows an error dialog. Subclasses can adjust rows through bindExtra,
 * getImageScale and isReadOnly, and setFragment must be called before clicks have any effect.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.define.PhotoItemWithAuth;
import com.quatefen.open.events.EventContentViews;
import com.quatefen.open.photo.PhotoViewActivity;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.ContentHelper;
import com.quatefen.open.util.RepeatRuleHelper;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.drawing.EventIconDrawable;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ContentViewFactory;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.quatefen.sdk_ui.view.refill.eventlist.CellColorizer;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base for event detail lists. It registers itself as the click listener of every content
 * view it creates, unless isReadOnly returns true.
 */
public abstract class EventDetailAdapter2 extends ListAdapterBase<EventData> implements BaseContentView.OnContentClickListener {

	/** ホストするフラグメント */
	private Fragment fragment = null;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public EventDetailAdapter2(Context context) {
		super(context);
	}

	/**
	 * @param fragment the fragment to set
	 */
	public void setFragment(Fragment fragment) {
		// onContentClick returns early while this is null. The fragment starts the photo viewer
		// and hosts the error dialog, and its activity launches the browse intent.
		this.fragment = fragment;
	}

	/**
	 * @return the fragment
	 */
	public final Fragment getFragment() {
		return fragment;
	}

	/**
	 * Binds one row in a fixed order: holder lookup, an early exit for an unchanged item, then
	 * each section. It finishes by storing the item as the change marker, calling bindExtra,
	 * binding the toolbar and applying colors.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ビュー・ホルダー
		ViewHolder holder;
		// A recycled view is reused only if its tag holds a ViewHolder; any other view is replaced
		// by a fresh inflation.
		if(convertView == null || !(convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder)) {
			convertView = getInflater().inflate(R.layout.item_event_detail_body, null, false);
			holder = new ViewHolder();
			// 各種ビューの参照を保持
			holder.dateRow = (TableRow)convertView.findViewById(R.id.tr_date);
			holder.repeatRow = (TableRow)convertView.findViewById(R.id.tr_repeat);
			holder.notifyRow = (TableRow)convertView.findViewById(R.id.tr_notify);
			holder.statusRow = (TableRow)convertView.findViewById(R.id.tr_status);
			holder.locationRow = (TableRow)convertView.findViewById(R.id.tr_location);
			holder.timezoneRow = (TableRow)convertView.findViewById(R.id.tr_timezone);
			holder.iconView = (ImageView)convertView.findViewById(R.id.icon_view);
			holder.titleView = (JTextView)convertView.findViewById(R.id.title);
			holder.countdownView = (JTextView)convertView.findViewById(R.id.countdown);
			holder.dateView = (JTextView)convertView.findViewById(R.id.date);
			holder.repeatView = (JTextView)convertView.findViewById(R.id.repeat_rule);
			holder.statusView = (JTextView)convertView.findViewById(R.id.status);
			holder.locationView = (JTextView)convertView.findViewById(R.id.location);
			holder.timezoneView = (JTextView)convertView.findViewById(R.id.timezone);
			holder.contentView = (JTextView)convertView.findViewById(R.id.content);
			holder.titleContainer = (LinearLayout)convertView.findViewById(R.id.title_container);
			holder.titleBorder = (BorderView)convertView.findViewById(R.id.title_border);
			holder.notifyContainer = (LinearLayout)convertView.findViewById(R.id.notify_container);
			holder.tagsContainer = (LinearLayout)convertView.findViewById(R.id.tags_container);
			holder.tagsContainerRelative = (RelativeLayout)convertView.findViewById(R.id.tags_container_relative);
			holder.contentsContainer = (LinearLayout)convertView.findViewById(R.id.contents_container);
			// タグにホルダを保持させる
			convertView.setTag(R.id.vtag_view_holder, holder);
		} else {
			// Reuses the references found when the view was inflated, so findViewById is not
			// repeated on every bind.
			holder = (ViewHolder)convertView.getTag(R.id.vtag_view_holder);
		}
		// 表示設定
		final Context context = getContext2();
		final EventData item = getItem(position);
		final float imageScale = getImageScale();
		final EntryKind kind = EntryKind.valueOfSelf(item == null ? null : item.kind);

		// 表示内容が変化していなければスキップ
		Object dataChangedFlag = convertView.getTag(R.id.vtag_item);
		// The row is tagged with its item once the bind completes, so this relies on
		// EventData.equals. On a match only the toolbar and colors are refreshed; colors are
		// recomputed from ThemeManager each time, so a theme change shows up without a full
		// rebind.
		if(item != null && item.equals(dataChangedFlag)) {
			ToolbarBinder.bindDefault(convertView);
			// スタイリング設定
			setTitleColor(holder, this.getEventColor(item));
			setCountdownColor(holder, this.getEventColor(item));
			return convertView;
		}

		// アイコン設定（アイコン、タイトル文字）
		if(holder.iconView != null) {
			// Appearance comes from EventAppearanceCache; with no item there is no appearance and
			// the icon is hidden.
			EventAppearanceCache.EventAppearance appearance = item == null ? null : EventAppearanceCache.getAppearance(item);
			// アイコン表示状態設定
			holder.iconView.setClickable(false);
			holder.iconView.setFocusable(false);
			// The icon is shown when the appearance has an icon, a mark or both.
			final boolean isTitleVisible = !(appearance == null || (appearance.icon == null && appearance.mark == null));
			holder.iconView.setVisibility(isTitleVisible ? View.VISIBLE : View.GONE);
			if(isTitleVisible) {
				final EventMark mark = appearance.mark;
				final EventIcon icon = appearance.icon;
				// The requested mark and icon are stored on the view so a late render callback can
				// check that the recycled view still wants that same mark or icon before acting on
				// it.
				holder.iconView.setTag(R.id.vtag_mark, mark);
				holder.iconView.setTag(R.id.vtag_icon, icon);
				// Weak references keep the callback from holding the row views alive. For diary
				// entries the title reference holds null, so the fallback can hide the icon but
				// never writes the no-title text.
				final WeakReference<ImageView> iconRef = new WeakReference<>(holder.iconView);
				final WeakReference<JTextView> titleRef = new WeakReference<>(kind == EntryKind.DIARY ? null : holder.titleView);
				// Per the callback names and the checks below, a render reported through
				// onMarkRendered or onIconRendered hides the icon and shows the title fallback;
				// calls flagged mayBeSlow are ignored.
				holder.iconView.setImageDrawable(DrawableFactory.createBottomMarkDrawable(getContext2(), null, null, mark, icon, new EventIconDrawable.RenderCallback() {
					@Override
					public void onMarkRendered(EventMark renderedMark, boolean mayBeSlow) {
						if(mayBeSlow) return;
						final ImageView icon = iconRef.get();
						if (icon == null) return;
						// Compares against the tag rather than the captured value, so a render for
						// an event the view no longer shows is ignored.
						if (ValueUtils.equalsNullable(renderedMark, icon.getTag(R.id.vtag_mark))) {
							showTitleFallback();
						}
					}

					@Override
					public void onIconRendered(EventIcon renderedIcon, boolean mayBeSlow) {
						if(mayBeSlow) return;
						final ImageView icon = iconRef.get();
						if (icon == null) return;
						if (ValueUtils.equalsNullable(renderedIcon, icon.getTag(R.id.vtag_icon))) {
							showTitleFallback();
						}
					}

					// Hides the icon, then fills the title with the no-title string only if the
					// title is still empty, so a real title is kept.
					private void showTitleFallback() {
						final ImageView icon = iconRef.get();
						if(icon != null) icon.setVisibility(View.GONE);

						final JTextView title = titleRef.get();
						if (title != null && TextUtils.isEmpty(title.getText())) {
							title.setText(R.string.no_title);
							title.setVisibility(View.VISIBLE);
						}
					}
				}));
			} else {
				holder.iconView.setImageDrawable(null);
			}
			// Icon size comes from the event_icon dimension and is only ever shrunk: a scale of
			// 0.5 with a 48px dimension gives 24x24, while a scale of 1 or more keeps 48x48.
			final float size = context.getResources().getDimension(R.dimen.event_icon);
			final ViewGroup.LayoutParams params = holder.iconView.getLayoutParams();
			if(imageScale >= 1f) {
				params.width = Math.round(size);
				params.height = Math.round(size);
			} else {
				params.width = Math.round(size * imageScale);
				params.height = Math.round(size * imageScale);
			}
			holder.iconView.setLayoutParams(params);
		}
		if(holder.titleView != null) {
			String title = item == null ? null : item.title;
			// The no-title text is used for a non-diary entry with an empty title when the icon is
			// not visible, so the header is not left blank. A diary with no title hides the title
			// view.
			if(kind != EntryKind.DIARY && TextUtils.isEmpty(title) && holder.iconView.getVisibility() != View.VISIBLE) title = getContext2().getString(R.string.no_title);
			holder.titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
			holder.titleView.setText(TextUtils.isEmpty(title) ? "" : title);
		}
		// The title container and its border are shown only when the icon or the title is visible,
		// so an entry with neither takes no header space.
		if(holder.titleContainer != null || holder.titleBorder != null) {
			final boolean isVisible = (
					(holder.iconView != null && holder.iconView.getVisibility() == View.VISIBLE) ||
							(holder.titleView != null && holder.titleView.getVisibility() == View.VISIBLE));
			if(holder.titleContainer != null)
				holder.titleContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			if(holder.titleBorder != null)
				holder.titleBorder.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		// カウントダウン
		final long now = System.currentTimeMillis();
		// The countdown is computed against the current time in the default zone and is shown only
		// for items that EventAppearanceCache.hasRecurrence accepts. Its color comes from the
		// item's counterColorId in the active color set.
		final CalendarTime calendarTime = new CalendarTime(CalendarTime.getDefaultZoneId());
		if (item != null && EventAppearanceCache.hasRecurrence(item)) {
			CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();
			CharSequence countdown = QuatefenDateUtils.buildCountdownText(
			 context, 30, item.begin, item.expandBeginDay, item.beginMinute, item.end, item.expandEndDay, item.endMinute, item.recurrenceEnd, colorSet.getColorByName(item.counterColorId), now, calendarTime);
			// An empty countdown hides the view instead of leaving a blank line.
			if (TextUtils.isEmpty(countdown)) {
				holder.countdownView.setVisibility(View.GONE);
			} else {
				holder.countdownView.setText(countdown);
				holder.countdownView.setVisibility(View.VISIBLE);
			}
		} else {
			holder.countdownView.setVisibility(View.GONE);
		}
		// 開始日表示設定
		final boolean isStart = (item != null && item.begin != null);
		// 終了日表示設定
		final boolean isEnd = (item != null && (item.expandEnd != null && item.end != null));
		// 日付表示設定
		final boolean isDate = (isStart || isEnd);
		// The date row is shown when the item has a begin time, or has both expandEnd and end.
		if(holder.dateRow != null) holder.dateRow.setVisibility(isDate ? View.VISIBLE : View.GONE);
		if(holder.dateView != null) {
			// Minutes and zone ids for a side are passed only when that side exists; otherwise
			// they stay null, while the expanded begin and end days are always passed.
			CalendarTime start = null, end = null;
			Integer startMinute = null, endMinute = null;
			String startZoneId = null, endZoneId = null;
			if(isStart) {
				start = new CalendarTime();
				start.setMillis(item.begin);
				startMinute = item.beginMinute;
				startZoneId = item.beginTimezone;
			}
			if(isEnd) {
				end = new CalendarTime();
				end.setMillis(item.end);
				endMinute = item.endMinute;
				endZoneId = item.endTimezone;
			}
			holder.dateView.setText(QuatefenDateUtils.formatEventTimeRange(
					context,
					item.expandBeginDay,
					startMinute, startZoneId,
					item.expandEndDay,
					endMinute, endZoneId,
					context.getString(R.string.month_char), context.getString(R.string.day_char), item.kind, false));
		}
		// 繰り返し指定表示設定
		final boolean isRepeat = (item != null && !TextUtils.isEmpty(item.recurrence) && item.recurringParentBegin != null && !TextUtils.isEmpty(item.beginTimezone));
		// The repeat row needs a recurrence rule, the recurring parent's begin time and a begin
		// time zone; missing any one hides it and clears the text.
		if(holder.repeatRow != null) holder.repeatRow.setVisibility(isRepeat ? View.VISIBLE : View.GONE);
		if(holder.repeatView != null) {
			String repeatText = "";
			if(isRepeat) {
				repeatText = RepeatRuleHelper.describeRepeatStrings(context, item.recurrence, item.recurrence, item.recurringParentBegin, item.beginTimezone);
			}
			holder.repeatView.setText(repeatText);
		}
		// 通知指定表示設定
		List<QuatefenContract.EventReminder> reminders = EventAppearanceCache.getReminders(getContext2(), item);
		// Reminders show only when the list is non-null and non-empty.
		final boolean isNotify = (reminders == null ? false : reminders.isEmpty() ? false : true);
		if(holder.notifyRow != null) holder.notifyRow.setVisibility(isNotify ? View.VISIBLE : View.GONE);
		if(holder.notifyContainer != null) {
			LinearLayout container = holder.notifyContainer;
			// Cleared first because a recycled row may still hold the previous event's reminder
			// views.
			container.removeAllViews();
			if(isNotify) {
				for(QuatefenContract.EventReminder reminder : reminders) {
					// One text line per reminder, in list order, with its minute offset formatted
					// for display.
					JTextView textView = new JTextView(context);
					textView.setText(QuatefenDateUtils.formatReminderOffset(context, reminder.minutes));
					container.addView(textView);
				}
				ToolbarBinder.bindDefault(container);
			}
		}
		// 完了指定表示設定
		final boolean isCompleted = (item != null && item.complete);
		if(holder.statusRow != null) holder.statusRow.setVisibility(isCompleted ? View.VISIBLE : View.GONE);
		// The status text is the completed string only for completed items and empty otherwise.
		if(holder.statusView != null) holder.statusView.setText(isCompleted ? getContext2().getString(R.string.completed) : "");
		// 場所指定表示設定
		final boolean isLocation = (item != null && !TextUtils.isEmpty(item.location));
		if(holder.locationRow != null) holder.locationRow.setVisibility(isLocation ? View.VISIBLE : View.GONE);
		if(holder.locationView != null) {
			String location = isLocation ? item.location : "";
			// The text is passed through JsonUtils.replaceSpecialChars before display, even when
			// the location is empty.
			location = JsonUtils.replaceSpecialChars(location);
			holder.locationView.setText(location);
			// When the Maps app is installed, the whole location string becomes one link, encoded
			// and prefixed with "geo:0,0?q=". For example, "Tokyo Station" links to
			// "geo:0,0?q=Tokyo%20Station". Auto-linking is turned off first, so the view carries
			// only this link.
			if(ActivityUtils.isPackageInstalled(getContext2(), "com.google.android.apps.maps")) {
				holder.locationView.setAutoLinkMask(0);
				Linkify.addLinks(holder.locationView, Pattern.compile("^.*$"), "geo:0,0?q=", null, new Linkify.TransformFilter() {
					@Override
					public String transformUrl(Matcher match, String url) {
						return Uri.encode(url);
					}
				});
			}
		}

		// タイムゾーン表示設定
		String zoneIdOverride = null;
		if(item != null && (item.recurringParentBeginTimezone != null || item.recurringParentBeginTimezone != null)) {
			// When the item has a recurring parent begin time zone, its own beginTimezone is
			// shown; otherwise its endTimezone is used.
			zoneIdOverride = item.recurringParentBeginTimezone != null ? item.beginTimezone : item.endTimezone;
		}
		// The zone row is shown only for a non-empty zone that differs from the default zone,
		// ignoring case. The view text is still filled, falling back to the default zone, in the
		// form display name, line break, UTC offset, then the zone id in parentheses.
		final boolean isTimezone = (!TextUtils.isEmpty(zoneIdOverride) &&
				!zoneIdOverride.equalsIgnoreCase(TimeZoneManager.getInstance().getDefaultZoneId()));
		if(holder.timezoneRow != null) holder.timezoneRow.setVisibility(isTimezone ? View.VISIBLE : View.GONE);
		if(holder.timezoneView != null) {
			TimeZoneManager manager = TimeZoneManager.getInstance();
			if(TextUtils.isEmpty(zoneIdOverride)) zoneIdOverride = manager.getDefaultZoneId();
			holder.timezoneView.setText(manager.getDisplayName(zoneIdOverride)
					+ "\n" + manager.getUtcOffset(zoneIdOverride)
					+ " (" + zoneIdOverride + ")"
			);
		}
		// 本文Body表示設定
		final boolean isContent = (item != null && !TextUtils.isEmpty(item.summary));
		if(holder.contentView != null) {
			holder.contentView.setVisibility(isContent ? View.VISIBLE : View.GONE);
			// The auto-link mask is set before setText, so phone numbers, email addresses, web
			// URLs and map addresses in the summary become links.
			holder.contentView.setAutoLinkMask(Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
			holder.contentView.setText(isContent ? item.summary : "");
		}

		// タグ設定
		if(holder.tagsContainer != null) {
			// Both tag containers are cleared because recycled rows keep old tag views. Their
			// visibility is set only inside the loop, so with no tags both keep whatever
			// visibility they had before.
			LinearLayout container = holder.tagsContainer;
			RelativeLayout containerRelative = holder.tagsContainerRelative;
			container.removeAllViews();
			containerRelative.removeAllViews();
			List<QuatefenContract.EventTag> tags = EventAppearanceCache.getTags(getContext2(), item);
			if (tags != null) {
				for (QuatefenContract.EventTag tag : tags) {
					BaseContentView contentView = EventContentViews.createViewForEventTag(context, true, null, tag);
					// Read-only rows lay tags out in the relative container, wrapped to the parent
					// list's width; editable rows stack them in the linear container.
					if (isReadOnly()) {
						containerRelative.setVisibility(View.VISIBLE);
						TagContentView.layoutTag(context, containerRelative, parent.getWidth(), (TagContentView) contentView);
						container.setVisibility(View.GONE);
					} else {
						container.setVisibility(View.VISIBLE);
						BaseContentView.addContentView(context, container, contentView);
						containerRelative.setVisibility(View.GONE);
					}
					// The tag record is stored on its view so click handling can find it; tag
					// views get no click listener here.
					contentView.setTag(R.id.vtag_content_data, tag);
					// Tags use the device id as their content id, while event contents use their
					// contentId.
					contentView.setContentId(ContentViewFactory.getDeviceId());
				}
			}
		}

		// コンテンツ設定
		if(holder.contentsContainer != null) {
			LinearLayout container = holder.contentsContainer;
			container.removeAllViews();
			List<QuatefenContract.EventContent> contents = EventAppearanceCache.getContents(getContext2(), item);
			if(contents != null) {
				// Delegates to addContentViews, which subclasses may override to build the content
				// list differently.
				addContentViews(position, convertView, container, contents);
			}
		}

		// アイテムの変更を識別
		convertView.setTag(R.id.vtag_item, item);
		// 継承Adapter拡張領域を呼び出す
		bindExtra(position, convertView, holder, item);
		// The change marker is stored before bindExtra runs, so the next bind of an equal item
		// takes the early exit even if bindExtra changed the row.
		ToolbarBinder.bindDefault(convertView);
		// スタイリング設定
		setTitleColor(holder, this.getEventColor(item));
		setCountdownColor(holder, this.getEventColor(item));
		return convertView;
	}

	/**
	 * コンテンツを追加する
	 *
	 * @param position 位置
	 * @param convertView このビュー
	 * @param container コンテンツビューを追加するコンテナ
	 * @param contents コンテンツ
	 */
	protected void addContentViews(int position, View convertView, LinearLayout container, List<QuatefenContract.EventContent> contents) {
		// Each content record becomes a view built from the event and the record, in list order.
		final Context context = getContext2();
		final EventData event = getItem(position);
		final float imageScale = getImageScale();
		for(QuatefenContract.EventContent content : contents) {
			// Photo views take the adapter's image scale, so they shrink in step with the icon.
			BaseContentView contentView = EventContentViews.createViewForEventRecord(context, true, event, content);
			// スケール状態設定
			if(contentView instanceof QuatefenPhotoContentView) {
				((QuatefenPhotoContentView) contentView).setImageScale(imageScale);
			} else if(contentView instanceof PhotoContentView) {
				((PhotoContentView) contentView).setImageScale(imageScale);
			}
			// コンテンツビュー追加
			BaseContentView.addContentView(context, container, contentView);
			// クリックリスナ設定
			if(!isReadOnly()) contentView.setOnContentClickListener(this);
			// コンテンツ設定
			contentView.setTag(R.id.vtag_item, position);
			// The row position (tagged just above) and the content record are stored on the view.
			// onContentClick reads the position back to find the event, and the content id is
			// matched against photo URIs to pick the starting photo.
			contentView.setTag(R.id.vtag_content_data, content);
			contentView.setContentId(content.contentId);
		}
	}

	/**
	 * デフォルトフォントの色を設定する
	 *
	 * @param color 適用する色
	 */
	private void setTitleColor(ViewHolder holder, int color) {
		// Title and countdown both take the same event color from getEventColor.
		if(holder.titleView != null) holder.titleView.setTextColor(color);
	}

	private void setCountdownColor(ViewHolder holder, int color) {
		if(holder.countdownView != null) holder.countdownView.setTextColor(color);
	}

	/**
	 * イベントの色を取得する
	 *
	 * @param item イベント情報
	 */
	private int getEventColor(final EventData item) {
		// With no item the theme's title color is used; otherwise CellColorizer derives the
		// event's color from the current theme source.
		if(item == null) {
			return ThemeManager.getInstance().getColorSet().title_color;
		}
		final CellColorizer colorizer = new CellColorizer(ThemeManager.getInstance().getThemeSource());
		return colorizer.colorOfEvent(item, false);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id follows the row position rather than the event
		// when the data changes.
		return position;
	}

	@Override
	public void onContentClick(BaseContentView view) {

		// Disabled content is ignored before any host lookup.
		if(view == null || !view.isContentEnabled()) return;

		// ホスト・Activity
		final Context context = view.getContext();
		final Fragment fragment = getFragment();
		final FragmentActivity activity = fragment == null ? null : (FragmentActivity)fragment.getActivity();
		// Nothing happens without a host fragment that is attached to an activity.
		if(fragment == null || activity == null) return;

		// Text, tag and break views never react to clicks; only photo and web-link views do.
		if(view != null && view.isEnabled() &&
				!(view instanceof TextContentView) &&
				!(view instanceof TagContentView) &&
				!(view instanceof BreakContentView)) {
			if(view instanceof QuatefenPhotoContentView || view instanceof PhotoContentView) {
				Object item = view.getTag(R.id.vtag_item);
				// The position stored in addContentViews maps back to the event. A missing or
				// non-integer tag, or a null item, ends the click.
				EventData extra = (item instanceof Integer ? EventDetailAdapter2.this.getItem((int)item) : null);
				if(extra == null) return;
				String uri = view.getContentId();
				Integer selectedIdx = null;
				// The photo list is rebuilt from the event's contents at click time, in content
				// order.
				ArrayList<PhotoItem> list = getPhotoItems(extra);
				if(!TextUtils.isEmpty(uri)) {
					// Takes the first photo whose uri equals the view's content id. With no match
					// the viewer gets no position extra and opens on its default.
					for(int idx = 0; idx < list.size(); idx ++) {
						if(uri.equals(list.get(idx).uri)) {
							selectedIdx = idx;
							break;
						}
					}
				}
				Intent intent = new Intent(context, PhotoViewActivity.class);
				intent.putExtra("arg_photo_items", list);
				if(selectedIdx != null) intent.putExtra("arg_photo_position", selectedIdx);

				fragment.startActivity(intent);
			} else if(view instanceof WeblinkContentView) {
				try {
					Intent intent = ((WeblinkContentView)view).createBrowseIntent();
					// startActivityIfNeeded with request code -1 starts no result tracking. A
					// false return is turned into an exception, so that case and any launch
					// failure both end in the error dialog showing the link's URL.
					if(!activity.startActivityIfNeeded(intent, -1)) throw new RuntimeException();
				} catch (Throwable th) {
					com.quatefen.sdk_ui.util.ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, 
                        new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.error)
                        .setMessage(context.getString(R.string.events__error_link_display_failed, ((WeblinkContentView)view).getUrl()))
                        .setPositiveButton(R.string.ok)
					));
				}
			} else {
				// Other content types are only logged, and only when debugging is enabled.
				if(AppBuildConfig.debugEnabled) Log.d(getClass().getSimpleName(), "onContentClick by unsupported content.");
			}
		}
	}

	/**
	 * Collects QUATEFEN_PHOTO and PHOTO contents in content order. Entries that fail to parse are
	 * skipped, and a null content list yields an empty list. Only QUATEFEN_PHOTO items carry the
	 * localValue and the event's authToken.
	 */
	public ArrayList<PhotoItem> getPhotoItems(EventData event) {
		// The result's indexes match the positions the photo viewer receives, since onContentClick
		// searches this same list.
		ArrayList<PhotoItem> list = new ArrayList<>();
		List<QuatefenContract.EventContent> contents = EventAppearanceCache.getContents(getContext2(), event);
		if(contents != null) {
            for (QuatefenContract.EventContent content : contents) {
                ContentType type = ContentType.valueOfSelf(content.type);
                // Quatefen photos are parsed with parseLink and plain photos with parseNote; any
                // other content type is left out.
                if (ContentType.QUATEFEN_PHOTO.equals(type)) {
                    ContentItems.QuatefenPhotoItem item = ContentHelper.parseLink(content.value);
                    if (item != null) {
                        list.add(new PhotoItemWithAuth(content.contentId, item.mimeType, item.uri, content.localValue, event.ownerAuthnId));
                    }
                } else if (ContentType.PHOTO.equals(type)) {
                    ContentItems.PhotoItem2 item = ContentHelper.parseNote(content.value);
                    if(item != null) {
                        list.add(new PhotoItem(content.contentId, item.mimeType, item.uri, null));
                    }
                }
            }
        }
		return list;
	}

	/**
	 * 拡張用
	 * <ul>
	 * <li>例えば、追加したビューの処理を記述する
	 *
	 * @param position 項目位置
	 * @param convertView コンテンツView
	 * @param holder ビューホルダ
	 * @param item 表示した項目
	 */
	protected void bindExtra(final int position, View convertView, ViewHolder holder, EventData item) {
		// =~=~=~=~=~=~=~=~=~=~=~=
		// 独自の処理を場合訳ごとに記述
		// =~=~=~=~=~=~=~=~=~=~=~=
	}

	/**
	 * 画像表示の縮小率を取得します.
	 *
	 * @return 画像表示の縮小率
	 */
	protected float getImageScale() {
		// The default of 1 keeps icons and photos at full size; overrides below 1 shrink them.
		return 1f;
	}

	/**
	 * 読み込み専用の表示を行うかどうか
	 *
	 * @return 読み込み専用の場合はtrue
	 */
	protected boolean isReadOnly() {
		// The default of false makes rows editable: tags are stacked vertically and content views
		// take click listeners.
		return false;
	}

	/**
	 * 各種ビューの参照を保持する
	 *
	 */
	public static class ViewHolder {
		/** 日付指定表示設定 */
		public TableRow dateRow;
		/** 繰り返し指定表示設定 */
		public TableRow repeatRow;
		/** 通知指定表示設定 */
		public TableRow notifyRow;
		/** 完了指定表示設定 */
		public TableRow statusRow;
		/** 場所指定表示設定 */
		public TableRow locationRow;
		/** タイムゾーン指定表示設定 */
		public TableRow timezoneRow;
		/** タイトル画像表示 */
		public ImageView iconView;
		/** タイトル表示 */
		public JTextView titleView;
		/** カウントダウン表示 */
		public JTextView countdownView;
		/** 日付表示 */
		public JTextView dateView;
		/** 繰り返し表示 */
		public JTextView repeatView;
		/** 完了表示 */
		public JTextView statusView;
		/** 場所表示 */
		public JTextView locationView;
		/** タイムゾーン表示 */
		public JTextView timezoneView;
		/** 内容表示 */
		public JTextView contentView;
		/** タイトールレイアウト */
		public LinearLayout titleContainer;
		/** タイトールの枠線表示 */
		public BorderView titleBorder;
		/** 通知レイアウト */
		public LinearLayout notifyContainer;
		/** タグレイアウト */
		public LinearLayout tagsContainer;
		/** タグレイアウト（横スクロール） */
        public RelativeLayout tagsContainerRelative;
		/** コンテンツレイアウト */
		public LinearLayout contentsContainer;

		protected ViewHolder() {}
	}
}
