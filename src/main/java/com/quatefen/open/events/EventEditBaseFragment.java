/*
 * Drives an event editing screen whose body is two LinearLayouts supplied by a subclass, one
 * holding tag views and one holding content views (text, break, web link and photo). On first
 * creation it either loads an existing event with its tags, contents, reminders and calendar, or
 * picks a writable calendar for a new entry, each on a background AsyncTask that hands its result
 * back through setCalendar, setEvent and the subclass hooks. The user edits the views directly.
 * collectTags and collectContents read them back into ViewTag and ViewContent lists, which
 * onSaveInstanceState stores and onViewCreated turns back into views through populateTags and
 * populateContents. Dialog callbacks are told apart by integer request codes: 257 and 265 close
 * the activity, 258 and 259 delete a tag or a content, 260 applies a photo's taken date and 261
 * opens the photo editor.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.dialog.PhotoEditDialog;
import com.quatefen.open.dialog.PhotoGridDialog;
import com.quatefen.open.dialog.TagListDialog;
import com.quatefen.open.util.ContentHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.content.TextSize;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.EventTagDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * イベント編集画面切り出し用基底クラス
 */
public abstract class EventEditBaseFragment extends EventEditorBase implements View.OnTouchListener, CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener, TagListDialog.OnTagListListener, PhotoEditDialog.OnPhotoEditListener, PhotoGridDialog.OnPhotoSelectListener, JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback, BaseContentView.OnContentClickListener {
    /** メイン部分 */
    private ScrollView scrollView;

    /**
     * イベントID（編集時のみ）
     */
    private Long eventId;

    /**
     * カレンダー設定
     */
    private CalendarId calendarId;

    /**
     * Snapshots of the tag and content lists. setEvent fills them, and so does onSaveInstanceState
     * when it collects the views; onViewCreated turns them back into views after a restore.
     */
    private ArrayList<ViewTag> tags = null;
    private ArrayList<ViewContent> contents = null;
    /**
     * The selected calendar; setCalendar keeps calendarId in step with it.
     */
    private ViewCalendar calendar;
    /**
     * The event as loaded from the database, kept across restores and passed to content view
     * creation and to the photo editor for its sync account.
     */
    private ViewEvent event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // All fields are cleared first so that nothing from an earlier onCreate on the same
        // instance survives. Saved state then takes priority over the arguments.
        eventId = null;
        calendarId = null;
        tags = null;
        contents = null;
        calendar = null;
        event = null;

        // Restoring from saved state returns early, so the arguments are read only on first
        // creation. The restored lists become views again in onViewCreated.
        if(savedInstanceState != null){
            if(savedInstanceState.containsKey("id")){
                this.eventId = savedInstanceState.getLong("id");
            }
            if(savedInstanceState.containsKey("calendar_id")){
                this.calendarId = savedInstanceState.getParcelable("calendar_id");
            }
            if(savedInstanceState.containsKey("arg_tags")) {
                tags = savedInstanceState.getParcelableArrayList("arg_tags");
            }
            if(savedInstanceState.containsKey("arg_contents")) {
                contents = savedInstanceState.getParcelableArrayList("arg_contents");
            }
            if(savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
            if(savedInstanceState.containsKey("arg_original_event")) {
                event = savedInstanceState.getParcelable("arg_original_event");
            }
            return;
        }

        // 値のセット
        if(args != null){
            // The presence of "id" is what marks an edit. Without it hasEventId is false and the
            // screen creates a new entry.
            if(args.containsKey("id")){
                // eventId
                eventId = args.getLong("id");
            }
            if(args.containsKey("calendar_id")){
                // calendarId
                calendarId = args.getParcelable("calendar_id");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The scroll container is optional. When main_container is not a ScrollView,
        // scrollToBottom and scrollToContent do nothing.
        View content = view.findViewById(R.id.main_container);
        if (content instanceof ScrollView) {
            this.scrollView = (ScrollView) content;
        }
        LinearLayout contentView = getContentLayout();
        if (contentView != null) {
            contentView.setOnTouchListener(this);
        }

        // After a restore the views are rebuilt from the saved snapshots with no database access.
        // Otherwise the mode is applied without a calendar until a background load finishes.
        if(savedInstanceState != null){
            populateTags(tags);
            populateContents(event, contents);
            showCalendar(calendar);
            applyMode(getStyleSettings(), calendar);
        }else {
            applyMode(getStyleSettings(), null);
            if (hasEventId()) {
                // 編集の場合
                loadEvent(eventId);

            } else {
                // 新規登録の場合
                CalendarId calendarId = getCalendarId();
                Long defaultCalendarId = null;
                // For a new entry, a Quatefen-type calendar ID from the arguments becomes the
                // preferred default. Otherwise loadCalendars takes the first writable calendar.
                if (calendarId != null && calendarId.isQuatefenType()) {
                    defaultCalendarId = calendarId.calendarValue;
                }
                loadCalendars(defaultCalendarId);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
        // ソフトキーボードを閉じる
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(eventId != null) {
            outState.putLong("id", eventId);
        }
        if(calendarId != null) {
            outState.putParcelable("calendar_id", calendarId);
        }
        {
            // Tags and contents are always collected from the live views, even when empty, and are
            // also kept in the fields. The saved lists therefore hold unsaved edits rather than
            // the loaded event.
            tags = collectTags();
            contents = collectContents();
            outState.putParcelableArrayList("arg_tags", tags);
            outState.putParcelableArrayList("arg_contents", contents);
        }
        if(calendar != null) {
            outState.putParcelable("calendar", calendar);
        }
        if(event != null) {
            outState.putParcelable("arg_original_event", event);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false in every case so the touch still reaches normal handling. The only side
        // effect is recycling content drawables on ACTION_DOWN, and only when the touched view's
        // id is main_container.
        int actionId = -1;
        if (v != null) {
            actionId = v.getId();
        }
        if (actionId == R.id.main_container && event.getAction() == MotionEvent.ACTION_DOWN) {
            BaseContentView.recycleViewDrawables(getContentLayout());
        }
        return false;
    }

    //--------------------------------------------------------
    // カレンダーidの取得・セット
    //--------------------------------------------------------
    @Override
    protected CalendarId getCalendarId() {
        return calendarId;
    }

    protected ViewCalendar getCalendar() {
        return calendar;
    }

    @Override
    protected void applyCalendar(CalendarId calendarId) {
        // Only Quatefen-type IDs reload calendars. Any other ID leaves the current selection
        // unchanged.
        if (calendarId.isQuatefenType()) {
            // The given ID is preferred. If it is not among the writable calendars, loadCalendars
            // falls back to the first one its query returns.
            loadCalendars(calendarId.calendarValue);
        }
    }

    protected Long getEventId() {
        return eventId;
    }

    protected ViewEvent getEvent() {
        return event;
    }

    protected boolean isNewEvent() {
        return !hasEventId();
    }

    protected boolean hasEventId() {
        return eventId != null;
    }

    protected boolean isDiary() {
        // True only when the entry kind from getStyleSettings is DIARY. Diary mode keeps an
        // editable text view at the end of the content layout.
        return EntryKind.DIARY.equals(getStyleSettings());
    }

    //--------------------------------------------------------
    // Contents関連
    //--------------------------------------------------------

    /**
     * 画面一番下へスクロールする。
     */
    protected void scrollToBottom() {
        ScrollView scrollView = this.scrollView;
        LinearLayout contentView = getContentLayout();
        // The target y is the bottom edge of the content layout inside the scroll view; for
        // example, top 120 and height 900 give 1020. Nothing happens before onViewCreated has
        // found the ScrollView.
        if (scrollView != null && contentView != null) {
            // ScrollViewはsmoothScrollToで滑らかに動く
            scrollView.smoothScrollTo(0, contentView.getTop() + contentView.getHeight());
        }
    }


    //--------------------------------------------------------
    // 値の取得・設定
    //--------------------------------------------------------
    //------------------------------------------------------------------------------
    // tags
    //------------------------------------------------------------------------------
    /**
     * タグコンテンツを構築する
     * @param tags タグリスト
     */
    protected void populateTags(ArrayList<ViewTag> tags) {
        // Clears the tag layout and adds one view per tag. Each view keeps its ViewTag under
        // vtag_content_data, so collectTags can later merge edits into the same object, and keeps
        // its contentId, so delete requests can find it. A null list leaves the layout empty.
        FragmentActivity activity = getActivity();
        LinearLayout contentView = getTagLayout();

        contentView.removeAllViews();
        if (tags != null) {
            for (ViewTag tag : tags) {
                BaseContentView tagView = EventContentViews.createViewForTag(activity, false, null, tag);
                BaseContentView.addContentView(activity, contentView, tagView);
                tagView.setTag(R.id.vtag_content_data, tag);
                tagView.setContentId(tag.contentId);
                tagView.setOnContentClickListener(this);
            }
        }
    }

    /**
     * タグコンテンツの値を取得する
     */
    protected ArrayList<ViewTag> collectTags() {
        // Walks only the direct children, in layout order. A TagContentView yields its stored
        // ViewTag, or a new one, with text and contentId copied from the view. Any other child is
        // kept only if it carries a ViewTag, which is added unchanged. Children with neither are
        // dropped.
        LinearLayout contentView = getTagLayout();

        ArrayList<ViewTag> result = new ArrayList<ViewTag>();
        for (int i = 0, size = contentView.getChildCount(); i < size; i++) {
            View view = contentView.getChildAt(i);
            Object obj = view.getTag(R.id.vtag_content_data);
            ViewTag trg = obj instanceof ViewTag ? (ViewTag) obj: null;

            if (view instanceof TagContentView) {
                if (trg == null) {
                    trg = new ViewTag();
                }
                TagContentView v = (TagContentView)view;
                trg.tag = v.getTagText();
                trg.contentId = v.getContentId();
                if (trg.contentId == null && obj instanceof ViewTag) {
                    trg.contentId = ((ViewTag) obj).contentId;
                }
            }
            if (trg != null) {
                result.add(trg);
            }
        }
        return result;
    }

    //------------------------------------------------------------------------------
    // Contents
    //------------------------------------------------------------------------------
    /**
     * コンテンツを構築する
     * @param event イベントデータ
     * @param contents コンテンツリスト
     */
    protected void populateContents(ViewEvent event, ArrayList<ViewContent> contents) {
        // Works like populateTags but for contents. The event is passed to each view factory call,
        // and in diary mode a trailing text view is guaranteed afterwards.
        FragmentActivity activity = getActivity();
        LinearLayout contentView = getContentLayout();

        // Removing all views first makes the call a full rebuild, which onPhotoEdited relies on
        // after a size change.
        contentView.removeAllViews();
        if (contents != null) {
            for (ViewContent content : contents) {
                BaseContentView tagView = EventContentViews.createViewForEvent(activity, false, event, content);
                BaseContentView.addContentView(activity, contentView, tagView);
                tagView.setTag(R.id.vtag_content_data, content);
                tagView.setContentId(content.contentId);
                tagView.setOnContentClickListener(this);
            }
        }

        if (isDiary()) {
            ensureTrailingText();
        }
    }

    /**
     * コンテンツをすべて破棄する
     */
    protected void clearContents() {
        // Empties the content layout. In diary mode it immediately gets an empty text view again,
        // so it is never left without one.
        FragmentActivity activity = getActivity();
        LinearLayout contentView = getContentLayout();

        contentView.removeAllViews();
        if (isDiary()) {
            ensureTrailingText();
        }
    }

    /**
     * コンテンツの値を取得する
     * @return コンテンツリスト
     */
    protected ArrayList<ViewContent> collectContents() {
        // Recurses into nested view groups, so content views wrapped in containers are still
        // found. Results follow layout order, and a group's own ViewContent, if it has one, is
        // added after everything inside it.
        final LinearLayout contentView = getContentLayout();

        final ArrayList<ViewContent> result = new ArrayList<ViewContent>();

        // One ObjectMapper is shared by every build call in this pass.
        final ObjectMapper mapper = new ObjectMapper();
        new ViewGroupVisitor<ArrayList<ViewContent>, ViewGroup>(){
            @Override
            public void visit(ArrayList<ViewContent> target, ViewGroup viewGroup) {
                if (viewGroup == null) {
                    return;
                }
                for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
                    View view = viewGroup.getChildAt(i);
                    Object obj = view.getTag(R.id.vtag_content_data);

                    // A ViewContent stored on the view is updated in place, so fields the view
                    // does not show survive. A view without one gets a new ViewContent of its
                    // type.
                    ViewContent trgContent = obj instanceof ViewContent ? (ViewContent) obj : null;
                    if (view instanceof TextContentView) {
                        TextContentView v = (TextContentView)view;
                        // Empty text is skipped before the add below, so it is never saved even if
                        // the view carried a ViewContent.
                        if(TextUtils.isEmpty(v.getText())){
                            // 空のテキストコンテンツは除外
                            continue;
                        }

                        trgContent = buildTextContent(mapper, v, trgContent);

                    } else if (view instanceof BreakContentView) {
                        trgContent = buildBreakContent(mapper, (BreakContentView) view, trgContent);

                    } else if (view instanceof WeblinkContentView) {
                        trgContent = buildWeblinkContent(mapper, (WeblinkContentView) view, trgContent);

                    } else if (view instanceof QuatefenPhotoContentView) {
                        trgContent = buildQuatefenPhotoContent(mapper, (QuatefenPhotoContentView) view, trgContent);

                    } else if (view instanceof PhotoContentView) {
                        trgContent = buildPhotoContent(mapper, (PhotoContentView) view, trgContent);

                    } else if (view instanceof ViewGroup){
                        visit(target, (ViewGroup) view);

                    } else {
                        if(AppBuildConfig.debugEnabled){
                            Log.d(getClass().getSimpleName(), String.format("Unknown content view. [%s]", view.getClass().getSimpleName()));
                        }
                    }
                    if (trgContent != null) {
                        target.add(trgContent);
                    }
                }
            }
        }.visit(result, contentView);
        return result;
    }

    /**
     * Parses the existing JSON value so other fields of the text item are kept, replaces only the
     * text, and writes the JSON back. The contentId is taken from the view.
     */
    private ViewContent buildTextContent(ObjectMapper mapper, TextContentView textView, ViewContent trgContent) {
        ViewContent content;
        if (trgContent != null) {
            content = trgContent;
        } else {
            content = new ViewContent(ContentItems.TextItem.TYPE);
        }

        ContentItems.TextItem textItem = ContentHelper.parseBody(mapper, content.value);
        if (textItem == null) {
            textItem = new ContentItems.TextItem();
        }
        textItem.text = textView.getText();
        content.value = ContentHelper.toJson(textItem);
        content.contentId = textView.getContentId();
        if (content.contentId == null && trgContent != null) {
            content.contentId = trgContent.contentId;
        }
        return content;
    }

    /**
     * Nothing is read from the break view except its contentId. The existing JSON, or a new empty
     * break item, is serialized back as it is.
     */
    private ViewContent buildBreakContent(ObjectMapper mapper, BreakContentView breakView, ViewContent trgContent) {
        ViewContent content;
        if (trgContent != null) {
            content = trgContent;
        } else {
            content = new ViewContent(ContentItems.BreakItem.TYPE);
        }

        ContentItems.BreakItem breakItem = ContentHelper.parseAttachment(mapper, content.value);
        if (breakItem == null) {
            breakItem = new ContentItems.BreakItem();
        }
        content.value = ContentHelper.toJson(breakItem);
        content.contentId = breakView.getContentId();
        if (content.contentId == null && trgContent != null) {
            content.contentId = trgContent.contentId;
        }
        return content;
    }

    /**
     * The URL and the appearance text, style and preview come from the view. A missing appearance
     * object is created so these fields always have a place. textStyle is stored as its value()
     * string, or null when the view has none.
     */
    private ViewContent buildWeblinkContent(ObjectMapper mapper, WeblinkContentView weblinkView, ViewContent trgContent) {
        ViewContent content;
        if (trgContent != null) {
            content = trgContent;
        } else {
            content = new ViewContent(ContentItems.WeblinkItem.TYPE);
        }

        ContentItems.WeblinkItem weblinkItem = ContentHelper.parseTag(mapper, content.value);
        if (weblinkItem == null) {
            weblinkItem = new ContentItems.WeblinkItem();
        }
        ContentItems.WeblinkItem.WeblinkAppearance appearance = weblinkItem.appearance;
        if (appearance == null) {
            appearance = new ContentItems.WeblinkItem.WeblinkAppearance();
        }
        appearance.text = weblinkView.getAppearanceText();
        appearance.textStyle = weblinkView.getAppearanceTextStyle() != null ? weblinkView.getAppearanceTextStyle().value() : null;
        appearance.preview = weblinkView.getAppearancePreview();

        weblinkItem.url = weblinkView.getUrl();
        weblinkItem.appearance = appearance;

        content.value = ContentHelper.toJson(weblinkItem);
        content.contentId = weblinkView.getContentId();
        if (content.contentId == null && trgContent != null) {
            content.contentId = trgContent.contentId;
        }
        return content;
    }

    /**
     * Only the mime type and remote URI are taken from the view; other fields of the parsed item
     * are kept. A new entry is created with the QuatefenPhotoItem type constant.
     */
    private ViewContent buildPhotoContent(ObjectMapper mapper, PhotoContentView photoView, ViewContent trgContent) {
        ViewContent content;
        if (trgContent != null) {
            content = trgContent;
        } else {
            content = new ViewContent(ContentItems.QuatefenPhotoItem.TYPE);
        }
        ContentItems.PhotoItem2 photoItem = ContentHelper.parseNote(mapper, content.value);
        if (photoItem == null) {
            photoItem = new ContentItems.PhotoItem2();
        }
        photoItem.mimeType = photoView.getMimeType();
        photoItem.uri = photoView.getRemoteUri();

        content.value = ContentHelper.toJson(photoItem);
        content.contentId = photoView.getContentId();
        if (content.contentId == null && trgContent != null) {
            content.contentId = trgContent.contentId;
        }
        return content;
    }

    /**
     * Mime type, remote URI, frame and size go into the JSON. The local URI goes into localValue
     * outside the JSON.
     */
    private ViewContent buildQuatefenPhotoContent(ObjectMapper mapper, QuatefenPhotoContentView photoView, ViewContent trgContent) {
        ViewContent content;
        if (trgContent != null) {
            content = trgContent;
        } else {
            content = new ViewContent(ContentItems.QuatefenPhotoItem.TYPE);
        }

        ContentItems.QuatefenPhotoItem photoItem = ContentHelper.parseLink(mapper, content.value);
        if (photoItem == null) {
            photoItem = new ContentItems.QuatefenPhotoItem();
        }
        ContentItems.QuatefenPhotoItem.QuatefenPhotoAppearance appearance = photoItem.appearance;
        if (appearance == null) {
            appearance = new ContentItems.QuatefenPhotoItem.QuatefenPhotoAppearance();
        }
        appearance.frame = photoView.getAppearanceFrame();
        // The size is stored as its value() string, or null when the view has none.
        appearance.size = photoView.getAppearanceSize() != null ? photoView.getAppearanceSize().value() : null;

        photoItem.mimeType = photoView.getMimeType();
        photoItem.uri = photoView.getRemoteUri();
        photoItem.appearance = appearance;

        content.value = ContentHelper.toJson(photoItem);
        content.localValue = photoView.getLocalUri();
        content.contentId = photoView.getContentId();
        if (content.contentId == null && trgContent != null) {
            content.contentId = trgContent.contentId;
        }
        return content;
    }

    //------------------------------------------------------------------------------
    // 各種コンテンツの追加・削除
    //------------------------------------------------------------------------------
    /**
     * 同じタグがまだ無ければタグを追加する。
     * @param content タグ文字列
     */
    protected void addTagIfMissing(String content) {
        // The loop stops at the first tag whose text equals content. The early return fires for
        // that case or for empty content, so a tag is appended only when content is non-empty and
        // no collected tag has exactly the same text.
        FragmentActivity activity = getActivity();
        boolean isMissing = TextUtils.isEmpty(content);
        ArrayList<ViewTag> tags = collectTags();
        for (int i = 0; !isMissing && i < tags.size(); i++) {
            ViewTag tag = tags.get(i);
            isMissing = content.equals(tag.tag);
        }
        if (isMissing) {
            return;
        }

        // タグを生成して追加する
        appendTag(EventContentViews.createTagContentView(activity, false, null, content));
    }



    /* 改行コンテンツを追加する */
    protected void addTextContent() {
        // Appends a break view and, in diary mode, a trailing text view after it. The scroll runs
        // with no delay because the type is BREAK.
        FragmentActivity activity = getActivity();
        BaseContentView v = EventContentViews.createBreakContentView(activity, false, null);
        appendContent(v);
        if (isDiary()) {
            ensureTrailingText();
        }
        BaseContentView.recycleViewDrawables(getContentLayout());
        scrollToContentDelayed(ContentType.BREAK);
    }

    /* 画像コンテンツを追加する */
    protected void addPhotoContent(String contentId, String mimeType, String remoteUri, String localUri, Boolean frame, TextSize textSize) {
        FragmentActivity activity = getActivity();
        LinearLayout contentLayout = getContentLayout();

        // The limit counts plain and Quatefen photo views together. At 10 the error dialog is shown
        // and nothing is added.
        final int MAX_PHOTO = 10;
        int count = BaseContentView.countContentViews(contentLayout, ContentType.PHOTO.value(), ContentType.QUATEFEN_PHOTO.value());
        if (count >= MAX_PHOTO) {
            // Request code 260 is shared with the taken-date prompt. Because this dialog carries
            // no taken-date data, its OK button reaches case 260 and changes nothing.
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 260, new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.error)
                    .setMessage(getString(R.string.events__error_photo_count, MAX_PHOTO))
                    .setPositiveButton(R.string.ok));
            ActivityUtils.showDialog(getActivity(), dialog);
            return;
        }

        // 画像から日付を設定
        if (EntryKind.SCHEDULE.equals(getStyleSettings()) || EntryKind.DIARY.equals(getStyleSettings())) {
            if (!BaseContentView.hasEditableContent((ViewGroup) contentLayout)) {
                Uri uri = Uri.parse(localUri);
                // The taken date is read from the local file's path. A null result skips the
                // prompt.
                Long localValue = BitmapSizer.getTakenDate(uri.getPath());
                if (localValue != null) {
                    Bundle bundle = new Bundle();
                    // The millis travel in the dialog's data bundle so that onButtonClicked can
                    // apply them after the dialog closes.
                    bundle.putLong("alert_params_taken_date", localValue);
                    String date = QuatefenDateUtils.formatLongDate(activity, localValue) + " " + QuatefenDateUtils.formatClockTime(activity, localValue);
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 260, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.events__confirm_use_takendate)
                            .setMessage(getString(R.string.events__confirm_use_takendate_explanation, date))
                            .setPositiveButton(R.string.date_only)
                            .setNeutralButton(R.string.date_and_time)
                            .setNegativeButton(R.string.unused)
                            .setData(bundle));
                    ActivityUtils.showDialog(getActivity(), dialog);
                }
            }
        }

        // The photo view receives the caller's contentId. appendContent generates a unique one
        // only when it is empty.
        BaseContentView v = EventContentViews.createQuatefenPhotoContentView(activity, false, null, contentId, mimeType, remoteUri, localUri, frame, textSize);
        appendContent(v);
        if (isDiary()) {
            ensureTrailingText();
        }
        BaseContentView.recycleViewDrawables(getContentLayout());
        scrollToContentDelayed(ContentType.QUATEFEN_PHOTO);
    }

    /**
     * Posting on the content layout lets the newly added view be laid out before scrolling. Photo
     * types wait 500 ms and all others 0. The weak references mean a closed screen is neither kept
     * alive nor scrolled.
     */
    protected void scrollToContentDelayed(ContentType photo) {
        LinearLayout contentView = getContentLayout();

        final WeakReference<EventEditBaseFragment> fref = new WeakReference<EventEditBaseFragment>(this);
        final WeakReference<LinearLayout> weakLayout = new WeakReference<LinearLayout>(contentView);
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventEditBaseFragment fragment = fref.get();
                LinearLayout contentView = weakLayout.get();
                if (fragment == null || contentView == null) {
                    return;
                }

                // 一番下にもっていく
                fragment.scrollToBottom();
            }
        }, ContentType.PHOTO.equals(photo) || ContentType.QUATEFEN_PHOTO.equals(photo) ? 500 : 0);
    }

    /**
     * After 300 ms, finds the view for contentId and scrolls so that the top of its ancestor
     * directly under the content layout sits at the top of the visible area.
     */
    protected void scrollToContent(final String contentId) {
        LinearLayout contentView = getContentLayout();

        final WeakReference<EventEditBaseFragment> fref = new WeakReference<EventEditBaseFragment>(this);
        final WeakReference<ScrollView> sref = new WeakReference<ScrollView>(this.scrollView);
        final WeakReference<LinearLayout> vref = new WeakReference<LinearLayout>(contentView);

        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventEditBaseFragment fragment = fref.get();
                ScrollView scrollView = sref.get();
                LinearLayout contentView = vref.get();
                if (fragment == null || scrollView == null || contentView == null) {
                    return;
                }

                // 指定されたコンテンツの位置へもっていく
                View v = BaseContentView.getContentView(contentView, contentId);
                if (v == null) {
                    return;
                }
                // Climbs the parents until it reaches the child directly under the content layout,
                // because getTop is relative to the parent. A view outside the layout leaves top
                // at -1, and nothing scrolls.
                int top = -1;
                while (v != null) {
                    ViewParent p = v.getParent();
                    if (p == null) {
                        break;
                    }
                    if (contentView.equals(p)) {
                        top = v.getTop();
                        break;
                    } else if (p instanceof View) {
                        v = (View) p;
                    } else {
                        v = null;
                    }
                }
                if (top < 0) {
                    return;
                }
                // ScrollView内でのコンテンツコンテナの座標
                int y = contentView.getTop();
                scrollView.smoothScrollTo(0, y + top);
            }
        }, 300);
    }

    /**
     * タグを追加する
     */
    private void appendTag(BaseContentView view) {
        // A view arriving without a contentId gets one from getDeviceId, drawn again until no view
        // in the tag layout has it. Delete requests by ID then match exactly one view.
        FragmentActivity activity = getActivity();
        LinearLayout contentView = getTagLayout();

        // コンテンツ識別子の設定
        if (TextUtils.isEmpty(view.getContentId())) {
            String contentId;
            do {
                contentId = EventContentViews.getDeviceId();
            } while (BaseContentView.containsContentView(contentView, contentId));
            view.setContentId(contentId);
        }
        // コンテンツの追加と変更リスナの設定
        BaseContentView.addContentView(activity, contentView, view);
        view.setOnContentClickListener(this);
    }

    /**
     * コンテンツを追加する
     */
    private void appendContent(BaseContentView view) {
        // Same ID rule as appendTag, but checked against the content layout, so IDs are unique
        // only within their own layout.
        FragmentActivity activity = getActivity();
        LinearLayout contentView = getContentLayout();

        // コンテンツ識別子の設定
        if (TextUtils.isEmpty(view.getContentId())) {
            String contentId;
            do {
                contentId = EventContentViews.getDeviceId();
            } while (BaseContentView.containsContentView(contentView, contentId));
            view.setContentId(contentId);
        }
        // コンテンツの追加と変更リスナの設定
        BaseContentView.addContentView(activity, contentView, view);
        view.setOnContentClickListener(this);
    }
    /**
     * タグを削除する
     * @param contentId タグのコンテンツID
     */
    private void removeTag(String contentId) {
        // Unlike removeContent, no trailing text view is ensured, because tags live in a separate
        // layout.
        FragmentActivity activity = getActivity();
        LinearLayout contentView = getTagLayout();
        BaseContentView.removeContentView(activity, contentView, contentId);
    }

    /**
     * コンテンツを削除する
     * @param contentId コンテンツID
     */
    private void removeContent(String contentId) {
        // After removal in diary mode, a text view is appended if no editable one remains, for
        // example when the last text view was deleted.
        FragmentActivity activity = getActivity();
        LinearLayout contentView = getContentLayout();
        BaseContentView.removeContentView(activity, contentView, contentId);
        if (isDiary()) {
            ensureTrailingText();
        }
    }

    /**
     * コンテンツIDに対応するコンテンツビューを取得する
     * @param contentId コンテンツID
     */
    private BaseContentView onTitleSelected(String contentId) {
        // Looks up a content view by contentId in the content layout only. It returns null when
        // none matches, which onPhotoEdited treats as nothing to update.
        LinearLayout contentView = getContentLayout();

        return BaseContentView.getContentView(contentView, contentId);
    }

    /**
     * コンテンツの末尾が編集可能なテキストコンテンツであることを保証する
     */
    protected void ensureTrailingText() {
        FragmentActivity activity = getActivity();
        LinearLayout contentView = getContentLayout();

        // Adds at most one empty text view per call, and only when hasEditableContent is false.
        // populateContents, clearContents, removeContent and both add methods call this in diary
        // mode.
        if (!BaseContentView.hasEditableContent(contentView)) {
            BaseContentView tv = EventContentViews.createTextView((Context) activity, false, (String) null, (String) null);
            appendContent(tv);
        }
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle args, DialogInterface dialog, int which) {
        // 257 closes the activity on the positive button. 258 and 259 delete a tag or a content by
        // the UUID in the data bundle. 260 applies a photo's taken date. Any other code is
        // ignored.
        switch (requestCode) {
            case 257: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getActivity().finish();
                }
                break;
            }
            case 258:
            case 259: {
                // Only the positive Delete button deletes; every other button leaves the content
                // in place.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    break;
                }
                // コンテンツ削除
                String contentUuid = null;
                if (args != null && args.containsKey("alert_params_content_uuid")) {
                    contentUuid = args.getString("alert_params_content_uuid");
                }
                // Without a UUID there is nothing to look up, so the click is ignored and only
                // logged in debug builds.
                if (TextUtils.isEmpty(contentUuid)) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.d(getClass().getSimpleName(), "Failed to content delete. uuid is null.");
                    }
                    break;
                }
                if (requestCode == 258) {
                    removeTag(contentUuid);
                } else {
                    removeContent(contentUuid);
                }
                break;
            }
            case 260: {
                // Positive means date only and neutral means date and time. Negative leaves the
                // entry's date alone.
                if (which != DialogInterface.BUTTON_POSITIVE && which != DialogInterface.BUTTON_NEUTRAL) {
                    break;
                }
                if (args != null && args.containsKey("alert_params_taken_date")) {
                    Long takenDate = args.getLong("alert_params_taken_date");
                    if (takenDate != null) {
                        CalendarTime ct = new CalendarTime();
                        ct.setMillis(takenDate);
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            // The time is minutes since midnight; for example, 14:30 gives 14 * 60
                            // + 30 = 870.
                            int time = ct.hour * 60 + ct.minute;
                            setTimeOfDay(time);
                        }
                        // setDate receives the month field plus one, so a CalendarTime month of 0
                        // arrives as 1.
                        setDate(ct.year, ct.month + 1, ct.day);
                    }
                }
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle args, DialogInterface dialog) {
        // 265 is the no-writable-calendar error from loadCalendars. Dismissing it by any means
        // closes the activity.
        switch (requestCode) {
            case 265: {
                // 終了
                getActivity().finish();
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onCancelled(int requestCode, Bundle args, DialogInterface dialog) {
        // No request code has cancel handling, so every cancel is ignored here.
        switch (requestCode) {
            default: {
            }
        }
    }

    @Override
    public void onContentClick(BaseContentView view) {
        // A null view, or one whose content is not enabled, gets a generic delete confirmation:
        // 258 for a tag view and 259 otherwise. The UUID goes into the bundle when a view exists.
        if (view == null || !view.isContentEnabled()) {
            // 未対応のコンテンツは削除確認のダイアログを表示する
            int requestCode = view instanceof TagContentView ? 258 : 259;
            Bundle bundle = new Bundle();
            if (view != null) {
                bundle.putString("alert_params_content_uuid", view.getContentId());
            }
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, requestCode, new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.confirm_content_delete)
                    .setMessageId(R.string.confirm_unsupported_content_delete_explanation)
                    .setPositiveButton(R.string.delete)
                    .setNegativeButton(R.string.cancel)
                    .setData(bundle));
            ActivityUtils.showDialog(getActivity(), dialog);
            return;
        }
        // For enabled content, a click on a disabled view does nothing. Text and plain photo views
        // open no dialog, Quatefen photos open the editor, and tags, breaks and web links ask
        // whether to delete.
        if (view.isEnabled()) {
            if (view instanceof TextContentView) {
                // テキストコンテンツはダイアログ不要
            } else if (view instanceof PhotoContentView) {
                // 写真コンテンツはダイアログ不要
            } else if (view instanceof QuatefenPhotoContentView) {
                // 写真編集ダイアログを表示する
                String contentId = view.getContentId();
                QuatefenPhotoContentView quatefenPhotoView = (QuatefenPhotoContentView)view;
                String oldMimeType = quatefenPhotoView.getMimeType();
                String oldRemoteUri = quatefenPhotoView.getRemoteUri();
                String oldLocalUri = quatefenPhotoView.getLocalUri();
                Boolean oldFrame = quatefenPhotoView.getAppearanceFrame();
                // The editor gets a cache file named after the content ID as its output location.
                // The final argument is true when the photo has no local URI.
                Uri dstUri = Uri.fromFile(ContentHelper.getCacheEventFile(this.getActivity(), 0, 0, contentId));
                String dstPath = dstUri.toString();
                TextSize oldTextSize = quatefenPhotoView.getAppearanceSize();
                PhotoEditDialog dialog = PhotoEditDialog.newInstance(this, 261, getCalendarId(), getEventId(),
                        contentId, oldMimeType, oldRemoteUri, this.event != null ? event.syncAccount : null, oldLocalUri, dstPath,
                        oldFrame, oldTextSize, TextUtils.isEmpty(oldLocalUri));
                ActivityUtils.showDialog(getActivity(), dialog);

            } else {
                // The default 258 is the tag-delete code. Break and web link views switch to 259
                // so that onButtonClicked removes them from the content layout instead.
                int requestCode = 258;
                if (view instanceof TagContentView) {
                    // タグの場合はタグ削除のためのダイアログを表示する
                } else if (view instanceof BreakContentView) {
                    // 改行の場合はコンテンツ削除のためのダイアログを表示する
                    requestCode = 259;
                } else if (view instanceof WeblinkContentView) {
                    // Webリンクの場合はコンテンツ削除のためのダイアログを表示する
                    requestCode = 259;
                } else {
                    // 未対応のコンテンツはログのみ
                    if (AppBuildConfig.debugEnabled) {
                        Log.d(getClass().getSimpleName(), "onContentClick by unsupported content.");
                    }
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("alert_params_content_uuid", view.getContentId());
                // A readable name for the view's type is put into the confirmation message.
                String typeName = ContentHelper.describeContentType(view);
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, requestCode, new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.confirm_content_delete)
                        .setMessage(getString(R.string.confirm_content_delete_explanation, typeName))
                        .setPositiveButton(R.string.delete)
                        .setNegativeButton(R.string.cancel)
                        .setData(bundle));
                ActivityUtils.showDialog(getActivity(), dialog);
            }
            return;
        }
    }

    @Override
    public void onPhotoEdited(String contentId, String mimeType, String remoteUri, String localUri, Boolean frame, TextSize textSize) {
        // 対象のコンテンツを取得
        BaseContentView focused = onTitleSelected(contentId);
        // Only a QuatefenPhotoContentView with this ID is updated. A missing view or a view of
        // another kind ends the call.
        if (focused == null) {
            return;
        }
        if (!(focused instanceof QuatefenPhotoContentView)) {
            return;
        }
        QuatefenPhotoContentView quatefenPhotoContentView = (QuatefenPhotoContentView)focused;
        // The old size is read before the setters so that a change can be detected afterwards.
        TextSize oldTextSize = quatefenPhotoContentView.getAppearanceSize();

        quatefenPhotoContentView.setMimeType(mimeType);
        quatefenPhotoContentView.setRemoteUri(remoteUri);
        quatefenPhotoContentView.setLocalUri(localUri);
        quatefenPhotoContentView.setAppearanceFrame(frame);
        quatefenPhotoContentView.setAppearanceSize(textSize);
        quatefenPhotoContentView.updateContent();
        // Going from null to a size, from a size to null, or from one size to another counts as a
        // change. Null to null, or two equal sizes, does not.
        boolean sizeChanged = (oldTextSize == null && textSize != null) || (oldTextSize != null && !oldTextSize.equals(textSize));

        if (sizeChanged) {
            // A size change rebuilds every content view from a fresh collection so all photos are
            // laid out again, then scrolls back to the edited photo. Otherwise only this view's
            // updateContent runs.
            ArrayList<ViewContent> contents = collectContents();
            populateContents(event, contents);
            BaseContentView.recycleViewDrawables(getContentLayout());
            scrollToContent(contentId);
        }
    }

    @Override
    public void onPhotoDeleted(String contentId) {
        // Takes the same path as a confirmed content delete, including the diary trailing-text
        // rule.
        removeContent(contentId);
    }

    @Override
    public void onPhotoSelected(int requestCode, String mimeType, String path) {
        // An empty mime type or path ends the call. The path is passed as the localUri argument of
        // addPhotoContent, with no remote URI.
        if(TextUtils.isEmpty(mimeType) || TextUtils.isEmpty(path)){
            return;
        }
        addPhotoContent(mimeType, null, null, path, null, null);
    }

    //--------------------------------------------------------
    // ダイアログのコールバック Overriders
    //--------------------------------------------------------
    @Override
    public void onTagListUpdated(ArrayList<String> contentUris) {
        // The list is handed to the subclass unchanged.
        this.addContentUris(contentUris);
    }

    @Override
    public void onTagSelected(String contentUri) {
        // Empty selections are ignored. Duplicate text is filtered out by addTagIfMissing.
        if (TextUtils.isEmpty(contentUri)) {
            return;
        }
        addTagIfMissing(contentUri);
    }

    @Override
    public void onQuatefenCalendarSelected(int requestCode, CalendarId calendarId) {
        // The same rule as applyCalendar applies: only Quatefen-type IDs take effect.
        applyCalendar(calendarId);
    }

    protected void setCalendar(ViewCalendar calendar) {
        // calendarId is rebuilt from the calendar's source type and id, and becomes null when the
        // calendar or its id is null, so getCalendarId matches the calendar being shown.
        this.calendar = calendar;
        this.calendarId = calendar != null && calendar.id != null ?
                new CalendarId(calendar.sourceType, calendar.id): null;
        showCalendar(calendar);
        applyMode(getStyleSettings(), this.calendar);
    }

    protected void setEvent(ViewEvent event) {
        // The lists are cleared and refilled rather than replaced. This method only fills the
        // snapshots and does not touch the views.
        this.event = event;
        if (this.tags == null) {
            this.tags = new ArrayList<ViewTag>();
        }
        if (this.contents == null) {
            this.contents = new ArrayList<ViewContent>();
        }
        this.tags.clear();
        if (event != null && event.tags != null) {
            for (ViewTag tag : event.tags) {
                // Tags lacking a contentId get a random one, written into the event's own ViewTag
                // objects, so each tag view can be found by ID for deletion.
                if (TextUtils.isEmpty(tag.contentId)) {
                    tag.contentId = AppUtils.randomString();
                }
                this.tags.add(tag);
            }
        }
        this.contents.clear();
        if (event != null && event.contents != null) {
            this.contents.addAll(event.contents);
        }
    }

    /**
     * イベントを読み込む
     * @param eventId イベントID
     */
    protected void loadEvent(final long eventId) {
        // The activity is held weakly. If it is gone before the background step, the task yields
        // null.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
        new AsyncTask<Void, Void, Pair<ViewCalendar, ViewEvent>>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Pair<ViewCalendar, ViewEvent> doInBackground(Void... params) {
                Context context = contextRef.get();
                if (context == null) {
                    return null;
                }

                ViewCalendar calendar = null;
                // Eventを読み込む
                QuatefenContract.Event event = ((EventDao) DaoManager.getDao(QuatefenContract.Event.class)).findById(context, eventId);
                ViewEvent trgEvent = null;
                if (event != null) {
                    // タグとコンテンツが必要
                    EntityCursor<QuatefenContract.EventTag> tags = null;
                    EntityCursor<QuatefenContract.EventContent> contents = null;
                    EntityCursor<QuatefenContract.EventReminder> reminders = null;
                    try {
                        EventTagDao tagDao = (EventTagDao) DaoManager.getDao(QuatefenContract.EventTag.class);
                        tags = tagDao.query(context, tagDao.getContentUri(), "event_id=?", new String[]{String.valueOf(eventId)}, "sequence");
                        EventContentDao contentDao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
                        contents = contentDao.query(context, contentDao.getContentUri(), "event_id=?", new String[]{String.valueOf(eventId)}, "sequence");
                        EventReminderDao reminderDao = (EventReminderDao) DaoManager.getDao(QuatefenContract.EventReminder.class);
                        reminders = reminderDao.query(context, reminderDao.getContentUri(), "event_id=?", new String[]{String.valueOf(eventId)}, "method,minutes");
                        trgEvent = ViewEvent.fromEvent(event, tags, contents, reminders);
                    } finally {
                        if (tags != null) {
                            tags.close();
                        }
                        if (contents != null) {
                            contents.close();
                        }
                        if (reminders != null) {
                            reminders.close();
                        }
                    }
                }
                // The calendar is looked up only for an event that was found. A missing event or
                // calendar leaves that half of the pair null.
                if (trgEvent != null) {
                    // Calendarを読み込む
                    QuatefenContract.Calendar query = ((CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class)).findById(context, trgEvent.calendarId.longValue());
                    if (query != null) {
                        calendar = ViewCalendar.fromCalendar(query);
                    }
                }
                return new Pair<ViewCalendar, ViewEvent>(calendar, trgEvent);
            }

            @Override
            protected void onPostExecute(Pair<ViewCalendar, ViewEvent> loadedValue) {
                super.onPostExecute(loadedValue);
                // A null pair happens only when the context was gone in the background. The same
                // steps then run with a null calendar and event.
                if (loadedValue == null) {
                    ViewCalendar calendar = null;
                    ViewEvent event = null;
                    setCalendar(calendar);
                    setEvent(event);

                    updateCalendarInfo(calendar);
                    applyViewValue((AbstractViewValue) event);
                    captureDataHash();
                    scrollToBottom();
                    BaseContentView.recycleViewDrawables(getContentLayout());
                    return;
                }
                // The fields are set before the subclass applies the values, and captureDataHash
                // runs only after applyViewValue, so it works on the loaded state.
                setCalendar(loadedValue.first);
                setEvent(loadedValue.second);

                updateCalendarInfo(loadedValue.first);
                applyViewValue((AbstractViewValue) loadedValue.second);
                captureDataHash();
                scrollToBottom();
                BaseContentView.recycleViewDrawables(getContentLayout());
            }
        }.execute();
    }

    protected void loadCalendars(final Long defaultCalendarId) {
        // The entry kind is read on the UI thread before the task starts, so the background step
        // does not call into the fragment for it.
        final EntryKind entryKind = getStyleSettings();
        final WeakReference<Fragment> fref = new WeakReference<Fragment>(EventEditBaseFragment.this);
        final WeakReference<FragmentActivity> atvref = new WeakReference<FragmentActivity>(getActivity());
        new AsyncTask<Void, Void, ViewCalendar>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ViewCalendar doInBackground(Void... params) {
                Context context = atvref.get();
                if (context == null) {
                    return null;
                }
                ViewCalendar result = null;

                EntityCursor<QuatefenContract.Calendar> cursor = null;
                try {
                    // レコードを保持するEntity
                    QuatefenContract.Calendar trg = new QuatefenContract.Calendar();
                    // Calendarクエリ
                    cursor = queryCalendars(context);

                    // 初期カレンダーが設定されている場合はそっちを優先する。
                    while (cursor != null && cursor.moveToNext()) {
                        cursor.writeEntity(trg);
                        // Suppose the rows come back with ids 3, 5, 7 in that order. A default of
                        // 5 gives calendar 5, a default of 9 gives 3, and no default returns 3 at
                        // once. An empty cursor gives null.
                        if (defaultCalendarId == null || defaultCalendarId.equals(trg.rowId)) {
                            // カレンダー指定がない場合、もしくはカレンダーIDが一致する場合、返却して終了
                            return ViewCalendar.fromCalendar(trg);
                        }
                        if (result == null) {
                            // カレンダー指定されている場合は優先、それ以外も最初のレコードをとりあえずセットする
                            result = ViewCalendar.fromCalendar(trg);
                        }
                    }
                } finally {
                    if(cursor != null && !cursor.isClosed()){
                        cursor.close();
                    }
                }
                return result;
            }

            /**
             * 書き込み可能なカレンダーをクエリする。
             * @param context コンテキスト
             * @return カレンダーのカーソル
             */
            private EntityCursor<QuatefenContract.Calendar> queryCalendars(Context context) {
                // Combines a fixed writability filter with an entry-kind filter on the legacy
                // extension property.
                String whereCalendar = "";
                List<String> whereArgs = new ArrayList<String>();

                // 旧データの可能性をチェックする
                String extensionKeyLegacy = "info:quatefen/calendars#extension/legacy";
                // For DIARY, SCHEDULE and TASK, a calendar qualifies when it has no legacy
                // extension property or when that property's value equals the kind's entry type.
                // Any other kind accepts only calendars without the property. The key is bound
                // twice because both subqueries use it.
                switch(entryKind) {
                    case DIARY:
                        whereCalendar = "(NOT EXISTS (" +
                                " SELECT * FROM calendar_extended_properties" +
                                " WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)" +
                                " OR EXISTS (" +
                                " SELECT * FROM calendar_extended_properties" +
                                " WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))";
                        whereArgs.add(extensionKeyLegacy);
                        whereArgs.add(extensionKeyLegacy);
                        whereArgs.add(EntryType.DIARY.value());
                        break;
                    case SCHEDULE:
                        whereCalendar = "(NOT EXISTS (" +
                                " SELECT * FROM calendar_extended_properties" +
                                " WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)" +
                                " OR EXISTS (" +
                                " SELECT * FROM calendar_extended_properties" +
                                " WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))";
                        whereArgs.add(extensionKeyLegacy);
                        whereArgs.add(extensionKeyLegacy);
                        whereArgs.add(EntryType.CALENDAR.value());
                        break;
                    case TASK:
                        whereCalendar = "(NOT EXISTS (" +
                                " SELECT * FROM calendar_extended_properties" +
                                " WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)" +
                                " OR EXISTS (" +
                                " SELECT * FROM calendar_extended_properties" +
                                " WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))";
                        whereArgs.add(extensionKeyLegacy);
                        whereArgs.add(extensionKeyLegacy);
                        whereArgs.add(EntryType.TASK.value());
                        break;
                    default:
                        whereCalendar = "NOT EXISTS (" +
                                " SELECT * FROM calendar_extended_properties" +
                                " WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)";
                        whereArgs.add(extensionKeyLegacy);
                }

                // 各種条件の設定
                // 祝日カレンダーの絞込
                List<String> writableWhereArgs = new ArrayList<String>();
                writableWhereArgs.add(SourceType.NATIONAL_HOLIDAY.value());
                // writableWhereArgs must receive values in the same order as the ? placeholders they
                // fill. The holiday type comes first, then the writable types, then the permission
                // levels, and the category arguments come last because their clause is appended
                // last. Reordering either the clause fragments or the argument additions binds
                // values to the wrong placeholders.
                String writableWhere = "type" + "<>?";
                // 登録カレンダーの取得
                writableWhere += " AND " + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, writableWhereArgs);
                // 書き込み権限の絞込み
                String[] visibility = new String[]{AccessLevel.WRITER.value(), AccessLevel.MANAGER.value(), AccessLevel.OWNER.value()};
                writableWhere += " AND " + SqlUtils.inClause("permission", visibility, writableWhereArgs);

                // whereCalendar is non-empty in every switch branch, so the kind filter is always
                // appended after the writability filter.
                if(!TextUtils.isEmpty(whereCalendar)) {
                    writableWhere += " AND " + whereCalendar;
                    writableWhereArgs.addAll(whereArgs);
                }
                whereCalendar = writableWhere;
                whereArgs = writableWhereArgs;

                // Calendarクエリ
                return ((CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class))
                        .query(context, whereCalendar, SqlUtils.toStringArray(whereArgs), "referred");
            }

            @Override
            protected void onPostExecute(ViewCalendar loadedValue) {
                super.onPostExecute(loadedValue);


                Fragment fragment = fref.get();
                FragmentActivity activity = atvref.get();
                // Nothing is applied once the fragment or activity has been collected.
                if (fragment == null || activity == null) {
                    return;
                }

                // With no writable calendar an error dialog is shown with request code 265, and
                // onDismissed closes the activity when it goes away.
                if (loadedValue == null) {
                    // 編集可能なカレンダーがないことを通知して終了
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(
                            fragment, 265, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar)))
                            .setPositiveButton(R.string.ok)
                    );
                    ActivityUtils.showDialog(activity, dialog);
                    return;

                } else {
                    // カレンダーをセットする
                    setCalendar(loadedValue);

                    updateCalendarInfo(loadedValue);
                    // A new entry applies a null view value, which gives an empty form, before the
                    // data hash is captured.
                    applyViewValue((AbstractViewValue) null);
                    captureDataHash();
                    scrollToBottom();
                    BaseContentView.recycleViewDrawables(getContentLayout());
                }
            }
        }.execute();
    }

    /**
     * ビュー階層を巡回して処理を行う
     */
    interface ViewGroupVisitor<A, B> {
        /**
         * Takes the data being gathered and a group to walk. The anonymous implementation in
         * collectContents calls itself for nested groups.
         */
        void visit(A data, B viewGroup);
    }

    //--------------------------------------------------------
    // 抽象Method
    //--------------------------------------------------------
    protected abstract void applyMode(EntryKind style, ViewCalendar calendar);

    /**
     * Receives the year, the day, and a month one above CalendarTime's month field, taken from a
     * photo's taken date.
     */
    protected abstract void setDate(int year, int month, int day);

    /**
     * Receives minutes since midnight, such as 870 for 14:30.
     */
    protected abstract void setTimeOfDay(Integer time);

    /**
     * setCalendar calls this with the new calendar, which may be null, and onViewCreated calls it
     * after a restore with the saved one.
     */
    protected abstract void showCalendar(ViewCalendar calendar);

    /**
     * タグコンテナを取得する
     */
    protected abstract LinearLayout getTagLayout();

    /**
     * コンテンツコンテナを取得する
     */
    protected abstract LinearLayout getContentLayout();

    /**
     * Called after setCalendar once a load finishes. It may receive null when the event load
     * yields no calendar.
     */
    protected abstract void updateCalendarInfo(ViewCalendar calendar);

    /**
     * Receives the list from the tag list dialog unchanged.
     */
    public abstract void addContentUris(ArrayList<String> contentUris);
}
