/*
 * Shows an event's comments in a list, loading them one page at a time in a background task. The
 * task looks up the locally stored event and its calendar, then lists comments through the
 * calendar API. A null list item acts as a paging footer: it is appended when the server returns a
 * next-page token, and binding it requests the next page with the stored token. A loading flag
 * allows only one load at a time. A call made during a load sets a pending flag instead, and the
 * finishing task then reloads from the first page. Comment rows turn each content into a content
 * view whose clicks come back here to open a photo viewer or a browser.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.define.PhotoItemWithAuth;
import com.quatefen.open.photo.PhotoViewActivity;
import com.quatefen.open.util.ContentHelper;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.types.HourFormat;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.Comment;
import com.quatefen.sdk_common.http.iterator.JsonPageReader;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * イベントの返信を扱うAdapter
 */
public class EventCommentAdapter extends ListAdapterBase<ViewComment> implements Refreshable, BaseContentView.OnContentClickListener {
    private static final String TAG = "c";

    static String getLogTag() {
        return TAG;
    }

    /** ホスト */
    private Fragment host = null;
    /** ローディングフラグ */
    private boolean loading = false;
    /** 保留フラグ */
    private boolean refreshPending = false;

    /**
     * Local row ID of the event whose comments are shown. Every loadComments call stores it, and
     * refresh and the footer row reuse it. A load with a null ID finds no event and ends with no
     * comments.
     */
    private Long eventId;

    /**
     * Page token for the next page. It is set from the finished task when the server returns a
     * non-empty token, and the footer row passes it when it asks for more.
     */
    private String token;

    /**
     * Rebuilt from the database event after each load that finds one. It is passed to every
     * content view and used by collectPhotos for the sync account.
     */
    private ViewEvent event;

    /**
     * The constructor starts a load at once with no event ID, which sets the loading flag. A
     * loadEvent call made before that load finishes is therefore deferred through the pending flag
     * and runs as the follow-up refresh.
     */
    public EventCommentAdapter(Context context) {
        super(context);
        refresh();
    }

    /**
     * onContentClick needs the host fragment. Without one, or while it has no activity, clicks do
     * nothing.
     */
    public void setHost(Fragment host) {
        this.host = host;
    }

    public final Fragment getHost() {
        return this.host;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item is the paging footer (type 0) and any other item is a comment (type 1),
        // which is why getViewTypeCount returns 2.
        return getItem(position) == null ? 0 : 1;
    }

    public void setEvent(ViewEvent viewEvent) {
        this.event = viewEvent;
    }
    public void setToken(final String token) {
        this.token = token;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                return getEmptyView(position, convertView, parent);
            case 1:
            default:
                return getCommentView(position, convertView, parent);
        }
    }

    private View getEmptyView(int position, View convertView, ViewGroup parent) {
        View v = convertView == null ? getInflater().inflate(R.layout.item_pager, null, false) : convertView;

        // 続きの返信を読み込む
        if(!isLoading()) {
            // The loading check matters here. Calling loadComments during a load would set the
            // pending flag and later reload from the first page instead of fetching the next one.
            loadComments(eventId, token);
        }

        ToolbarBinder.bindDefault(v);
        return v;
    }

    private View getCommentView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        View v;
        // A recycled view is reused only if it carries a ViewHolder. Otherwise a new row is
        // inflated and its child views are looked up once and stored in the tag.
        if(convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder) {
            v = convertView;
            holder = (ViewHolder)convertView.getTag(R.id.vtag_view_holder);
        } else {
            v = getInflater().inflate(R.layout.item_event_detail_comment, null, false);
            holder = new ViewHolder();
            holder.dateView = (JTextView) v.findViewById(R.id.date);
            holder.iconView = (UniversalImageView) v.findViewById(com.salesforce.androidsdk.R.id.icon);
            holder.nameView = (JTextView) v.findViewById(R.id.name);
            holder.ratingBar = (RatingBar) v.findViewById(R.id.rating);
            holder.contentsContainer = (LinearLayout) v.findViewById(R.id.contents_container);
            v.setTag(R.id.vtag_view_holder, holder);
        }

        Context context = getContext2();
        ViewComment item = getItem(position);
        Object tag = v.getTag(R.id.vtag_item);
        // If the recycled row is already bound to an equal comment, rebinding is skipped. The item
        // tag is written only at the end of a full bind.
        if(item != null && item.equals(tag)) {
            ToolbarBinder.bindDefault(v);
            return v;
        }
        ViewComment.Datetime date = item == null ? null : item.date;
        ViewComment.User user = item == null ? null : item.user;
        if(holder.dateView != null) {
            Long time = date == null ? null : date.toTimestamp();
            if(time == null) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
                CalendarTime calendarTime = new CalendarTime();
                calendarTime.setMillis(time);
                // Minutes since midnight, e.g. 14:30 gives 14*60+30 = 870. The time is converted
                // from its own zone to the default zone and then formatted using the device's
                // 12/24-hour setting.
                Integer viewMinutes = calendarTime.hour * 60 + calendarTime.minute;
                String localTime = QuatefenDateUtils.formatTimeAtZone(
                        calendarTime, viewMinutes, calendarTime.timezoneId, CalendarTime.getDefaultZoneId());
                String formattedTime = QuatefenDateUtils.formatTimeText(
                        context, localTime, DateFormat.is24HourFormat(context) ? HourFormat.HOUR_36 : HourFormat.HOUR_12);
                holder.dateView.setText(QuatefenDateUtils.formatShortDate(context, time) + " " + formattedTime);
            }
        }
        if(holder.iconView != null) {
            if(user == null || TextUtils.isEmpty(user.avatar)) {
                holder.iconView.clearImage();
                holder.iconView.setVisibility(View.GONE);
            } else {
                holder.iconView.setImageURI(Uri.parse(user.avatar));
                holder.iconView.setVisibility(View.VISIBLE);
            }
        }
        if(holder.nameView != null) {
            // The name is hidden only when both name and authnId are empty. Otherwise name "N"
            // with authnId "x" shows "N(x)", and authnId alone shows "(x)".
            if(user == null || (TextUtils.isEmpty(user.authnId) && TextUtils.isEmpty(user.name))) {
                holder.nameView.setText("");
                holder.nameView.setVisibility(View.GONE);
            } else {
                String name = TextUtils.isEmpty(user.name) ? "" : user.name;
                String authnId = TextUtils.isEmpty(user.authnId) ? "" : "(" + user.authnId + ")";
                holder.nameView.setText(name + authnId);
                holder.nameView.setVisibility(View.VISIBLE);
            }
        }
        if(holder.ratingBar != null) {
            if(item == null || item.rating == null) {
                holder.ratingBar.setVisibility(View.GONE);
            } else {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.ratingBar.setRating(item.rating);
            }
        }
        if(holder.contentsContainer != null) {
            // Cleared first so a recycled row does not keep content views from its previous
            // comment.
            holder.contentsContainer.removeAllViews();
            if(item != null && item.contents != null) {
                for(ViewContent content : item.contents) {
                    // Each content becomes a view built with the current event, and this adapter
                    // receives its clicks.
                    BaseContentView view = EventContentViews.createViewForEvent(context, true, event, content);
                    BaseContentView.addContentView(context, holder.contentsContainer, view);

                    view.setOnContentClickListener(this);
                    // The row position is stored so onContentClick can find the comment again with
                    // getItem.
                    view.setTag(R.id.vtag_item, position);
                    view.setTag(R.id.vtag_content_data, content);
                    // onContentClick later matches this content ID against photo uris to pick the
                    // viewer's start index.
                    view.setContentId(content.contentId);
                }
            }
        }

        // Marks the row as bound to this item for the skip check above.
        v.setTag(R.id.vtag_item, item);

        ToolbarBinder.bindDefault(v);

        return v;
    }

    @Override
    public void refresh() {
        // Reloads the current event from the first page. The null token makes the task's
        // onPreExecute clear the list.
        loadComments(eventId, null);
    }

    public void loadEvent(final Long eventId) {
        loadComments(eventId, null);
    }

    /**
     * A null token means a first-page load, which replaces the list; a non-null token appends the
     * next page after the rows already shown.
     */
    public void loadComments(final Long eventId, final String token) {
        this.eventId = eventId;
        this.token = token;
        // While a load is running, the pending flag makes onPostExecute call refresh(). That
        // reloads from the first page with a null token, not the next page.
        if(isLoading()){
            setRefreshPending();
            return;
        }
        startLoading();

        if(AppBuildConfig.debugEnabled) Log.d(TAG, String.format("refresh(eventId=%d, token=%s)", this.eventId, this.token));

        // Weak references let the task run without keeping the context or adapter alive, and each
        // step that needs them checks for null.
        WeakReference<Context> contextRef = new WeakReference<>(getContext2());
        WeakReference<EventCommentAdapter> adapterRef = new WeakReference<>(this);
        new ParallelAsyncTask<Void, Void, List<ViewComment>>() {
            // These task fields are filled in compute and read back in onPostExecute.
            private QuatefenContract.Calendar calendar = null;
            private QuatefenContract.Event event = null;
            private String pageToken = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                EventCommentAdapter adapter = adapterRef.get();
                // Only a first-page load clears the list, so next-page loads keep the existing
                // rows.
                if(adapter != null && token == null) {
                    adapter.clear();
                }
            }

            @Override
            protected List<ViewComment> compute(Void... params) {
                Context context = contextRef.get();
                if(context == null) {
                    return null;
                }

                // The event is found by its local row ID, then its calendar by calendarRowId. If
                // either is missing, both IDs used below stay empty and no request is sent.
                event = eventId == null ?
                        null : DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);
                calendar = event == null || event.calendarRowId == null ?
                        null : DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, event.calendarRowId);

                // This String shadows the Long parameter. It holds the calendar's syncId value
                // sent to the API as the event ID.
                String eventId = calendar == null ? null : calendar.syncId;
                // The event's own syncId is sent as the second argument to listComments.
                String ownerId = event == null ? null : event.syncId;
                if(!TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(ownerId)) {
                    CalendarApiClient client = null;
                    try {
                        // A new transport and client are built for every load, and the client is
                        // closed in the finally block whether or not the request succeeded.
                        AccountHttpTransport googleTransport = new AccountHttpTransport(
                                context, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                        AccountContext apiContext = new AccountContext(context, googleTransport);
                        final String activeAccountId = QuatefenApplication.getInstance().getAccountId();
                        // The calendar's ownerAccount is used only when the transport holds
                        // a credential for it; otherwise the active account is used.
                        final String sharedAccountId = !TextUtils.isEmpty(calendar.ownerAccount) &&
                                googleTransport.getCredential(calendar.ownerAccount) != null ?
                                calendar.ownerAccount : activeAccountId;

                        client = new CalendarApiClient(apiContext, sharedAccountId);
                        // token here is the loadComments parameter, not the adapter field.
                        JsonPageReader<Comment> reader = client.listComments(eventId, ownerId, token);
                        if(reader != null) {
                            // The next-page token is read before iterating. Each Comment is
                            // converted to a ViewComment in the order the reader returns it.
                            pageToken = reader.getPageToken();
                            List<ViewComment> comments = new ArrayList<>();
                            while(reader.hasNext()) {
                                Comment comment = reader.next();
                                ViewComment viewComments = new ViewComment();
                                viewComments.fromData(comment);
                                comments.add(viewComments);
                            }
                            return comments;
                        }
                    } catch(IOException e) {
                    } finally {
                        if(client != null) {
                            try {
                                client.close();
                            } catch(IOException e) {
                            }
                        }
                    }
                }
                else {
                    if(AppBuildConfig.debugEnabled) {
                        if(TextUtils.isEmpty(eventId)) {
                            Log.d(getLogTag(), "calendarId is null.");
                        } else {
                            Log.d(getLogTag(), "eventId is null.");
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ViewComment> viewComments) {
                super.onPostExecute(viewComments);
                EventCommentAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    if(event != null) {
                        // The event is updated even when the comment request failed, so content
                        // views get the latest event.
                        adapter.setEvent(ViewEvent.fromEvent(event));
                    }
                    // The old footer is removed before new comments are appended so that it stays
                    // last. For example, a first page with a token gives [c1..cn, null], and a
                    // later page without a token gives [c1..cm] with no footer.
                    adapter.remove(null);
                    if(viewComments != null) {
                        adapter.addAll(viewComments);
                    }
                    if(!TextUtils.isEmpty(pageToken)) {
                        // With an empty token the field keeps its old value, but no footer is
                        // added, so nothing asks for another page.
                        adapter.setToken(pageToken);
                        adapter.add(null);
                    }
                    adapter.notifyDataSetChanged();
                    adapter.stopLoading();
                    // The stop must come before this check, or refresh() would only set the
                    // pending flag again.
                    if (adapter.isRefreshPending()) {
                        adapter.clearRefreshPending();
                        adapter.refresh();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * ローディング中か判断
     * @return true ローディング中 <br>
     * false その他
     */
    private boolean isLoading() {
        return this.loading;
    }

    /**
     * ローディングを開始
     */
    private void startLoading() {
        this.loading = true;
    }

    /**
     * ローディングを停止
     */
    private void stopLoading() {
        this.loading = false;
    }

    /**
     * 保留中か判断
     * @return true 保留中 <br>
     * false その他
     */
    private boolean isRefreshPending() {
        return this.refreshPending;
    }

    /**
     * 保留中に変更
     */
    private void setRefreshPending() {
        this.refreshPending = true;
    }

    /**
     * 通常状態に変更
     */
    private void clearRefreshPending() {
        this.refreshPending = false;
    }

    @Override
    public void onContentClick(final BaseContentView v) {
        // Clicks on disabled content, or with no view, are ignored.
        if(v == null || !v.isContentEnabled()) {
            return;
        }

        final Context context = v.getContext();
        Fragment host = getHost();
        FragmentActivity activity = host == null ? null : host.getActivity();
        if(host == null || activity == null) {
            return;
        }
        // Text, tag and break contents, and disabled views, do nothing when clicked.
        if (v.isEnabled() && !(v instanceof TextContentView) && !(v instanceof TagContentView) && !(v instanceof BreakContentView)) {
            if (v instanceof QuatefenPhotoContentView || v instanceof PhotoContentView) {
                Object tag = v.getTag(R.id.vtag_item);
                // The position tag written in getCommentView leads back to the clicked comment. A
                // stale or missing tag ends the click.
                final ViewComment entryItem = tag instanceof Integer ? getItem((Integer)tag) : null;
                if(entryItem == null) {
                    return;
                }

                final String photoId = v.getContentId();

                // The viewer gets only this comment's photos. If the clicked view's content ID
                // matches no item's uri, no position extra is sent.
                ArrayList<PhotoItem> photos = collectPhotos(event, entryItem);
                Integer position = null;
                if(!TextUtils.isEmpty(photoId)) {
                    for(int i=0; i<photos.size(); i++) {
                        if(photoId.equals(photos.get(i).uri)) {
                            position = i;
                            break;
                        }
                    }
                }

                Intent intent = new Intent(context, PhotoViewActivity.class);
                intent.putExtra("arg_photo_items", photos);
                if(position != null) {
                    intent.putExtra("arg_photo_position", position);
                }
                host.startActivity(intent);
                return;
            } else if (v instanceof WeblinkContentView) {
                try {
                    // A false result from startActivityIfNeeded is turned into an exception, so
                    // both kinds of failure end in the same error dialog showing the link URL.
                    if (!activity.startActivityIfNeeded(((WeblinkContentView)v).createBrowseIntent(), -1)) {
                        throw new RuntimeException();
                    }
                } catch (Throwable e) {
                    ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(host, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessage(context.getString(R.string.events__error_link_display_failed, ((WeblinkContentView)v).getUrl()))
                                    .setPositiveButton(R.string.ok)));
                }
            } else {
                if(AppBuildConfig.debugEnabled) {
                    Log.d(TAG, "onContentClick by unsupported content.");
                }
            }
            return;
        }
    }

    /**
     * Only QUATEFEN_PHOTO and PHOTO contents are collected, and any that fail to parse are skipped.
     * The list keeps content order. Quatefen photos also carry the event's sync account, or null when
     * there is no event.
     */
    public ArrayList<PhotoItem> collectPhotos(ViewEvent event, ViewComment comment) {
        ArrayList<PhotoItem> list = new ArrayList<>();
        // Returns an empty list, never null, when there is no comment or content.
        if(comment == null || comment.contents == null) {
            return list;
        }
        for(ViewContent content : comment.contents) {
            // Content types other than the two below are ignored.
            ContentType type = ContentType.valueOfSelf(content.type);
            if(ContentType.QUATEFEN_PHOTO.equals(type)) {
                ContentItems.QuatefenPhotoItem photoItem = ContentHelper.parseLink(content.value);
                if(photoItem != null) {
                    list.add(new PhotoItemWithAuth(
                            content.contentId, photoItem.mimeType, photoItem.uri, content.localValue,
                            (event == null ? null : event.syncAccount)
                    ));
                }
            } else if(ContentType.PHOTO.equals(type)) {
                ContentItems.PhotoItem2 photoItem = ContentHelper.parseNote(content.value);
                if(photoItem != null) {
                    list.add(new PhotoItem(content.contentId, photoItem.mimeType, photoItem.uri, null));
                }
            }
        }
        return list;
    }

    @Override
    public long getItemId(int position) {
        // IDs are list positions, so they change when rows are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Cached child views of a comment row. Any of them may be null, and each binding step checks
     * for that before use.
     */
    protected static class ViewHolder {
        public JTextView dateView;
        public UniversalImageView iconView;
        public JTextView nameView;
        public RatingBar ratingBar;
        public LinearLayout contentsContainer;
    }
}
