/*
 * Shows the details of one search-result event in a fragment. The event travels in the arguments
 * bundle, and in saved state after recreation, and is restored in onCreateView once every view
 * field has been looked up. It is then drawn by bindEvent from onViewCreated. bindEvent takes the
 * header title from the event's primary JSON node and every other value from its secondary node,
 * hiding each table row whose data is empty. Date strings pass through parseDateTime to become
 * calendar values for the range formatter, while getLinks and getImages turn JSON arrays into
 * pairs that become buttons and images.
 */
package com.quatefen.open.platform.search;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.platform.search.define.SearchEventCalendar;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.drawing.EventIconDrawable;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * イベント詳細画面.
 */
public class EventDetailFragment extends BaseFragment {
    private static final String TAG = "a";


    /**
     * The event being shown; it is null when neither saved state nor arguments hold "data", and
     * bindEvent still runs with null nodes in that case.
     */
    private SearchEventCalendar event;

    private TableRow dateRow;
    private TableRow locationRow;
    private TableRow contentRow;
    private TableRow linksRow;
    private TableRow imageRow;
    private JTextView headerTitle;
    private LinearLayout titleContainer;
    private ImageView iconView;
    private JTextView titleView;
    private BorderView titleBorder;
    private JTextView dateView;
    private JTextView locationView;
    private JTextView contentView;
    private LinearLayout linkContainer;
    private LinearLayout imageContainer;

    /**
     * Stores the event under "data", the same key that onCreateView and onSaveInstanceState read
     * and write, so the value survives recreation.
     */
    public static EventDetailFragment newInstance(SearchEventCalendar entryCalendar) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("data", entryCalendar);

        EventDetailFragment fragment = new EventDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_platform_search_event_calendar, parent, false);

        // 引数取得
        Bundle params = getArguments();

        // initialize UIs
        dateRow = (TableRow) view.findViewById(R.id.tr_date);
        locationRow = (TableRow) view.findViewById(R.id.tr_location);
        contentRow = (TableRow) view.findViewById(R.id.tr_content);
        imageRow = (TableRow) view.findViewById(R.id.tr_image);
        linksRow = (TableRow) view.findViewById(R.id.tr_links);
        headerTitle = (JTextView) view.findViewById(R.id.header_title);
        titleContainer = (LinearLayout) view.findViewById(R.id.title_container);
        iconView = (ImageView) view.findViewById(R.id.icon_view);
        titleView = (JTextView) view.findViewById(com.salesforce.androidsdk.R.id.title);
        titleBorder = (BorderView) view.findViewById(R.id.title_border);
        dateView = (JTextView) view.findViewById(R.id.date);
        locationView = (JTextView) view.findViewById(R.id.location);
        contentView = (JTextView) view.findViewById(R.id.content);
        imageContainer= (LinearLayout) view.findViewById(R.id.image_container);
        linkContainer = (LinearLayout) view.findViewById(R.id.link_container);

        // Saved state takes priority: after recreation the event comes only from it, even when it
        // has no "data" key, and the arguments are read only on first creation.
        event = null;
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("data")) {
                event = savedInstanceState.getParcelable("data");
            }
        } else if(params != null) {
            if(params.containsKey("data")) {
                event = params.getParcelable("data");
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until here so that every view field assigned in onCreateView, and the
        // event resolved there, are ready.
        bindEvent(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is written when no event is shown, so a later restore finds no "data" key and
        // leaves event null.
        if(event != null) {
            outState.putParcelable("data", event);
        }
    }

    /**
     * Each view field is null-checked, so a layout without a given row just skips that part. An
     * attached activity is needed for resources and drawables; without one the method returns and
     * changes nothing.
     */
    private void bindEvent(SearchEventCalendar event) {
        Context context = getActivity();
        if(context == null) return;

        JsonNode summaryNode = event == null ? null : event.primaryNode;
        JsonNode detailNode = event == null ? null : event.secondaryNode;

        if(this.headerTitle != null) {
            String title = JsonUtils.getStringField(summaryNode, "title");
            this.headerTitle.setText(
                    TextUtils.isEmpty(title) ? "" : title);
        }

        // The icon is display-only, so click and focus are turned off.
        if(this.iconView != null) {
            this.iconView.setClickable(false);
            this.iconView.setFocusable(false);
            String iconId = JsonUtils.getStringField(detailNode, "iconId");
            boolean displayIcon = !TextUtils.isEmpty(iconId);
            this.iconView.setVisibility(displayIcon ? View.VISIBLE : View.GONE);
            if(displayIcon) {
                // The icon object is kept in the vtag_icon tag so the render callback can check
                // that the result belongs to the icon the view still carries.
                final EventIcon drawIcon = new EventIcon(iconId);
                this.iconView.setTag(R.id.vtag_icon, drawIcon);
                // Weak references keep the render callback from holding the views alive if it
                // fires after they are gone.
                final WeakReference<ImageView> iconRef = new WeakReference<ImageView>(this.iconView);
                final WeakReference<JTextView> titleRef = new WeakReference<JTextView>(this.titleView);
                this.iconView.setImageDrawable(DrawableFactory.createBottomMarkDrawable(context, null, null, null, drawIcon, new EventIconDrawable.RenderCallback() {
                    @Override
                    public void onIconRendered(EventIcon icon, boolean isPending) {
                        // Pending renders are ignored. Only a finished render whose icon still
                        // equals the tagged one hides the icon view and, if the title text is
                        // empty, shows the no-title text.
                        if(isPending) return;
                        ImageView iconView = iconRef.get();
                        if(iconView == null) return;
                        if(ValueUtils.equalsNullable(icon, iconView.getTag(R.id.vtag_icon))) {
                            showFallbackTitle();
                        }
                    }
                    @Override
                    public void onMarkRendered(EventMark mark, boolean isPending) {
                    }
                    private void showFallbackTitle() {
                        ImageView iconView = iconRef.get();
                        if(iconView != null) {
                            iconView.setVisibility(View.GONE);
                        }
                        JTextView titleView = titleRef.get();
                        if(titleView != null && TextUtils.isEmpty(titleView.getText())) {
                            titleView.setText(R.string.no_title);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    }
                }));
            } else {
                this.iconView.setImageDrawable(null);
            }
            // The icon size is reset from the event_icon dimension on every bind, rounded to whole
            // pixels, whether or not an icon is shown.
            float px = context.getResources().getDimension(R.dimen.event_icon);
            ViewGroup.LayoutParams params =  this.iconView.getLayoutParams();
            params.width  = Math.round(px);
            params.height = Math.round(px);
            this.iconView.setLayoutParams(params);
        }

        if(this.titleView != null) {
            // An empty title is replaced by the no-title text only when the icon is not visible,
            // so an event with an icon but no title shows just the icon. This relies on the icon
            // block above having set the visibility first.
            String title = JsonUtils.getStringField(detailNode, "title");
            if(TextUtils.isEmpty(title)) {
                if(iconView.getVisibility() != View.VISIBLE) {
                    title = context.getString(R.string.no_title);
                }
            }
            this.titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            this.titleView.setText(TextUtils.isEmpty(title) ? "" : title);
        }

        // The title area and its border stay visible only if the icon or the title is visible, so
        // an event with neither collapses the whole header block.
        if(this.titleContainer != null || this.titleBorder != null) {
            boolean visibleTitle =
                    (this.iconView  != null && this.iconView.getVisibility() == View.VISIBLE) ||
                    (this.titleView != null && this.titleView.getVisibility() == View.VISIBLE);
            if(this.titleContainer != null) {
                this.titleContainer.setVisibility(visibleTitle ? View.VISIBLE : View.GONE);
            }
            if(this.titleBorder != null) {
                this.titleBorder.setVisibility(visibleTitle ? View.VISIBLE : View.GONE);
            }
        }

        String beginTime = JsonUtils.getStringField(detailNode, "begin");
        String endTime = JsonUtils.getStringField(detailNode, "end");
        String tzid  = JsonUtils.getStringField(detailNode, "timezoneId");
        // The date row appears when either end is present; a missing or unparsable end reaches the
        // formatter as null day and minutes.
        boolean visibleDate = !TextUtils.isEmpty(beginTime) || !TextUtils.isEmpty(endTime);
        if(this.dateRow != null) {
            this.dateRow.setVisibility(visibleDate ? View.VISIBLE : View.GONE);
        }
        if(this.dateView != null) {
            Integer startDay = null;
            Integer startTime = null;
            // A begin string that fails to parse leaves startDay and startTime null, the same as a
            // missing one.
            if(!TextUtils.isEmpty(beginTime)) {
                CalendarTime startParts = parseDateTime(beginTime, tzid);
                startDay = startParts == null ? null : startParts.getJulianDay();
                startTime = startParts == null ? null : QuatefenDateUtils.toMinutesOfDay(startParts);
            }

            Integer endDay = null;
            Integer endMinutes = null;
            if(!TextUtils.isEmpty(endTime)) {
                CalendarTime endParts = parseDateTime(endTime, tzid);
                endDay = endParts == null ? null : endParts.getJulianDay();
                endMinutes = endParts == null ? null : QuatefenDateUtils.toMinutesOfDay(endParts);
            }

            // Both ends of the range use the event's single timezone ID.
            String startTimeZone = tzid;
            String endTimeZone   = tzid;
            this.dateView.setText(QuatefenDateUtils.formatEventTimeRange(context, startDay, startTime, startTimeZone, endDay, endMinutes, endTimeZone,
                    context.getString(R.string.month_char), context.getString(R.string.day_char), EntryKind.EVENT.value(), false));
        }

        String location = JsonUtils.getStringField(detailNode, "location");
        boolean visibleLoc = !TextUtils.isEmpty(location);
        if(this.locationRow != null) {
            this.locationRow.setVisibility(visibleLoc ? View.VISIBLE : View.GONE);
        }
        if(this.locationView != null) {
            // A missing location becomes empty text before special characters are replaced, so the
            // view is never handed a null.
            location = JsonUtils.replaceSpecialChars(visibleLoc ? location : "");
            this.locationView.setText(location);
            // Only when that maps app is installed does the location become one link. The pattern
            // matches the whole text, which is encoded and prefixed with "geo:0,0?q=". Auto-link
            // is cleared first so it does not compete with this link.
            if(ActivityUtils.isPackageInstalled(context, "com.google.android.apps.maps")) {
                this.locationView.setAutoLinkMask(0);
                Linkify.addLinks(this.locationView, Pattern.compile("^.*$"), "geo:0,0?q=", null, new Linkify.TransformFilter() {
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        // The whole matched text is encoded as the query, so for example "Main St
                        // 1" becomes "Main%20St%201" after the geo prefix.
                        return Uri.encode(url);
                    }
                });
            }
        }

        String content = JsonUtils.getStringField(detailNode, "content");
        boolean visibleContent = !TextUtils.isEmpty(content);
        if(this.contentView != null) {
            this.contentView.setVisibility(visibleContent ? View.VISIBLE : View.GONE);
            // The mask is set before setText so the new text is scanned for every link kind that
            // Linkify knows, including web, email, phone and map addresses.
            this.contentView.setAutoLinkMask(Linkify.ALL);
            this.contentView.setText(visibleContent ? content : "");
        }

        // Click listeners hold the activity only weakly, and a click that comes after it is gone
        // does nothing.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final List<Pair<String, String>> linkItems = getLinks(detailNode);
        if(this.linksRow != null) {
            this.linksRow.setVisibility(linkItems.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if(this.linkContainer != null) {
            // Old buttons are cleared first so that binding again does not duplicate links.
            this.linkContainer.removeAllViews();
            for(final Pair<String, String> linkItem : linkItems) {
                JButton btnLink = new JButton(context);
                // Each button is as wide as its text and 44 units tall, converted to pixels by the
                // theme's dimension converter.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Math.round(ThemeManager.getInstance().getDimensionConverter().toPixels(44f))
                );
                btnLink.setLayoutParams(layout);
                btnLink.setText(linkItem.first);
                // The URL rides on the button's tag and is read back on click; a tag that is not a
                // String is ignored.
                btnLink.setTag(R.id.vtag_item, linkItem.second);
                btnLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity =  activityRef.get();
                        if(activity == null) return;
                        Object value = v.getTag(R.id.vtag_item);
                        if(value instanceof String) {
                            ActivityUtils.launchUri(activity, (String) value);
                        }
                    }
                });
                this.linkContainer.addView(btnLink);
            }
            ToolbarBinder.bindDefault(this.linkContainer);
        }

        List<Pair<String, String>> imageItems = getImages(detailNode);
        if(this.imageRow != null) {
            this.imageRow.setVisibility(imageItems.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if(this.imageContainer != null) {
            // Old images are cleared first, then each image is added in array order at full
            // container width with WIDTH scale adjustment.
            this.imageContainer.removeAllViews();
            for(final Pair<String, String> imageItem : imageItems) {
                FitImageView imgItem = new FitImageView(context);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                imgItem.setLayoutParams(layout);
                imgItem.setAdjust(UniversalImageView.ScaleMode.WIDTH);
                imgItem.setImageURI(Uri.parse(imageItem.first));
                // The image URL is also kept in the vtag_item tag, as is done for the link
                // buttons.
                imgItem.setTag(R.id.vtag_item, imageItem.first);
                this.imageContainer.addView(imgItem);
            }
            ToolbarBinder.bindDefault(this.imageContainer);
        }
    }

    /**
     * 日時文字列を日付オブジェクトに変換する。
     *
     * @param timeStr 日時文字列
     * @param timeZone タイムゾーンID
     * @return 日付オブジェクト（変換失敗時はnull）
     */
    private CalendarTime parseDateTime(String timeStr, String timeZone) {
        if (TextUtils.isEmpty(timeStr)) {
            return null;
        }
        // The CalendarTime is created in the event's zone, and its gmtOffset goes to
        // createTimeZone together with the ID to build the formatter's zone.
        CalendarTime dateTime = new CalendarTime(timeZone);
        // Input must be 14 digits (year, month, day, hour, minute, second) with no separators.
        // SimpleDateFormat is lenient by default, so an out-of-range field such as hour 25 rolls
        // over into the next day instead of failing, and characters after the parsed part are
        // ignored.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter.setTimeZone(TimeZoneManager.getInstance().createTimeZone(timeZone, dateTime.gmtOffset));
        try {
            Date date = formatter.parse(timeStr);
            dateTime.setMillis(date.getTime());
            dateTime.toMillis(false);
        } catch (ParseException pe) {
            // A parse failure is logged only in debug builds and returns null, which bindEvent
            // treats the same as a missing time.
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, String.format("Failed to convert time strings. (%s)", timeStr));
            }
            return null;
        }
        return dateTime;
    }

    /**
     * Pairs titles from "urlString" with URLs from "url" by position and stops at the shorter
     * array. A pair is dropped if either side is missing, JSON null or empty. For example, titles
     * ["A","","C"] with urls ["u1","u2"] give only ("A","u1"): the second pair has an empty title
     * and the loop ends after two.
     */
    private List<Pair<String, String>> getLinks(JsonNode primaryNode) {
        List<Pair<String, String>> results = new ArrayList<>();
        JsonNode titles = primaryNode == null ? null : primaryNode.get("urlString");
        JsonNode links  = primaryNode == null ? null : primaryNode.get("url");
        // Either field missing or not an array gives an empty list, which hides the links row.
        if(titles == null || !titles.isArray() || links == null || !links.isArray()) {
            return results;
        }
        Iterator<JsonNode> titleIte = titles.iterator();
        Iterator<JsonNode> linkIte  = links.iterator();
        while(titleIte != null && titleIte.hasNext() && linkIte != null && linkIte.hasNext()) {
            JsonNode linkTitle = titleIte.next();
            JsonNode linkUrl   = linkIte.next();

            String t = linkTitle == null || linkTitle.isNull() ? null : linkTitle.asText();
            String l = linkUrl   == null || linkUrl.isNull() ? null : linkUrl.asText();
            if(!TextUtils.isEmpty(t) && !TextUtils.isEmpty(l)) {
                results.add(new Pair<String, String>(t, l));
            }
        }
        return results;
    }

    /**
     * Each "imageInfo" element yields a pair of URL and title. Elements with no URL are skipped,
     * and the title may be empty. A missing or non-array field gives an empty list, which hides
     * the image row.
     */
    private List<Pair<String, String>> getImages(JsonNode primaryNode) {
        List<Pair<String, String>> results = new ArrayList<>();
        JsonNode images = primaryNode == null ? null : primaryNode.get("imageInfo");
        if(images == null || !images.isArray()) {
            return results;
        }
        Iterator<JsonNode> imageIte = images.iterator();
        while(imageIte != null && imageIte.hasNext()) {
            JsonNode image = imageIte.next();

            String url = JsonUtils.getStringField(image, "url");
            String title = JsonUtils.getStringField(image, "title");
            if(!TextUtils.isEmpty(url)) {
                results.add(new Pair<String, String>(url, title));
            }
        }
        return results;
    }
}
