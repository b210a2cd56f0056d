/*
 * Edits one comment on a calendar event: it shows the comment's rating and a vertical list of
 * content views (text, break, web link, photo, tag), then rebuilds a ViewComment from those views
 * and saves or deletes it through CalendarApiClient. On startup the comment is bound from saved
 * state or from the original passed to newInstance, while an AsyncTask loads the event and its
 * calendar from the local database; once both are set, a permission object is computed and drives
 * which buttons show. Saving and deleting run in DialogAsyncTasks that first make sure the
 * calendar and event have server-side ids, syncing or uploading them when needed. Saving then
 * uploads new local photos to storage and deletes storage files no longer referenced. The
 * originalComment field is the shared anchor: its commentId decides create versus update, and
 * buildComment starts from it.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.base.DataHashFragment;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.dialog.AddEventItemFragment;
import com.quatefen.open.dialog.PhotoEditDialog;
import com.quatefen.open.dialog.PhotoGridDialog;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.StorageServiceProvider;
import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.ContentHelper;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.content.TextSize;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.StorageFullException;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that acts as its own listener for clicks, keys, touches, content clicks, photo and
 * rating pickers and alert dialog callbacks, so every user action comes back into a method of this
 * class. The dialogs are told which branch to take by the request code they were created with.
 */
public class CommentEditFragment extends DataHashFragment implements
        View.OnClickListener, View.OnKeyListener, View.OnTouchListener,
        AddEventItemFragment.BreakListener,
        AddEventItemFragment.RatingListener,
        PhotoEditDialog.OnPhotoEditListener,
        PhotoGridDialog.OnPhotoSelectListener,
        JAlertDialogFragment.CancelCallback,
        JAlertDialogFragment.ClickCallback,
        JAlertDialogFragment.DismissCallback,
        BaseContentView.OnContentClickListener {

    /**
     * A one-method callback type, so that collectContents can write its view walker as an
     * anonymous class that calls its own collect method to descend into nested view groups.
     */
    interface ContentCollector<A, B> {
        void collect(A target, B source);
    }

    /**
     * Log tag used by the background save and delete tasks; the other log calls in this class use
     * the simple class name instead.
     */
    private static final String TAG = "d";

    /**
     * Argument key for a string resource id: newInstance picks the new-comment title when no
     * comment is passed and the edit title otherwise.
     */
    protected static final String BUNDLE_KEY_TITLE = "title";
    protected static final String BUNDLE_KEY_CALENDAR_ID = "calendar_id";
    protected static final String BUNDLE_KEY_EVENT_ID = "event_id";
    protected static final String BUNDLE_KEY_ACCOUNT_ID = "account_id";
    /**
     * The calendar and event are written under these keys on save, but onCreateView reads neither
     * back, so a freshly created fragment instance starts with both fields null and onViewCreated
     * loads them again.
     */
    protected static final String BUNDLE_KEY_CALENDAR = "calendar";
    protected static final String BUNDLE_KEY_EVENT = "event";
    /**
     * Holds the comment passed to newInstance; it is carried in the arguments and again in the
     * saved state so the create-or-update decision survives recreation.
     */
    protected static final String BUNDLE_KEY_ORIGINAL_COMMENT = "arg_original_comment";
    /**
     * Holds the comment as rebuilt from the views in onSaveInstanceState; when present it is bound
     * in place of the original so unsaved edits come back.
     */
    protected static final String BUNDLE_KEY_COMMENT = "comment";

    /**
     * Each request code routes one confirmation dialog's button press to a branch of
     * onButtonClicked; dialogs created with -1 report back too, but no branch matches that code,
     * so their answer is ignored.
     */
    protected static final int DIALOG_REQUEST_CONFIRM_CLOSE = 257;
    protected static final int DIALOG_REQUEST_CONFIRM_TAG_DELETE = 258;
    protected static final int DIALOG_REQUEST_CONFIRM_CONTENT_DELETE = 259;
    protected static final int DIALOG_REQUEST_PHOTO = 261;
    protected static final int DIALOG_REQUEST_CONFIRM_LEAVE = 262;
    protected static final int DIALOG_REQUEST_RATING_DELETE = 263;
    protected static final int DIALOG_REQUEST_CONFIRM_DELETE = 264;

    /**
     * Key under which a content id travels in a dialog's data bundle, from onContentClick to
     * onButtonClicked, so the confirmed dialog knows which content view to remove.
     */
    protected static final String ALERT_PARAMS_CONTENT_UUID = "alert_params_content_uuid";

	/**
	 * Set only through setCalendarAndEvent; both stay null until loadEvent finishes, and while
	 * either is null the permission field is null too.
	 */
	private ViewCalendar calendar;
	private ViewEvent event;

    /**
     * Restored snapshot of the edited comment, filled from saved state in onCreateView and
     * refreshed in onSaveInstanceState.
     */
    private ViewComment comment;

    /**
     * The comment being edited, or null for a new one. isNewComment looks at its commentId,
     * buildComment starts from it, updateButtons reads its user, and the save and delete tasks
     * read its contents and commentId.
     */
    private ViewComment originalComment;

    /**
     * Account id from the arguments, passed to content view creation and to the photo edit dialog;
     * the save and delete tasks pick their own account id instead.
     */
    private String accountId;

    /**
     * Permissions for the loaded calendar and event; null until both are loaded, and while null
     * updateButtons treats every capability as denied.
     */
    private PermissionChecker permission;

    private ScrollView scrollView;

    private JButton createButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton photoButton;
    private JButton addButton;
    private RatingBar ratingBar;
    private LinearLayout contentsContainer;

    /**
     * Boxed so that a key missing from the bundle can be kept as null rather than 0; the save and
     * delete tasks fail early when either is null.
     */
    private Long calendarId;
    private Long eventId;

    @Override
    protected AbstractViewValue getViewValue() {
        // Hands the base class a freshly built comment each time, so what it sees reflects the
        // current rating bar and content views rather than the stored snapshot.
        return buildComment();
    }

    /**
     * Scrolls to the bottom of the content list. The target is the container's top plus its
     * height; for a container at 120 px that is 800 px tall the target is 920, and ScrollView
     * clamps it to its scroll range. Without a scroll view or container it does nothing.
     */
    protected void scrollToContents() {
        ScrollView scroll = scrollView;
        LinearLayout container = contentsContainer;
        if(scroll != null && container != null) {
            // コンテンツの最後へスクロール
            scroll.smoothScrollTo(0, container.getTop() + container.getHeight());
        }
    }

    protected boolean isNewComment() {
        // A comment counts as new whenever the original lacks a commentId, including when an
        // original was passed but its commentId is empty; saveComment then creates rather than
        // updates.
        return !isOriginalCommentOwner();
    }

    protected boolean isOriginalCommentOwner() {
        // True only when an original exists and JsonUtils reports its commentId as not empty.
        return originalComment != null && JsonUtils.isNotEmpty(originalComment.commentId);
    }

    /**
     * インスタンスの生成
     *
     * @param calendarId カレンダーID
     * @param eventId イベントID
     * @param accountId アカウントID
     * @param comment 元コメント
     * @return CommentEditFragment
     */
    public static CommentEditFragment newInstance(final long calendarId, final long eventId, final String accountId, final ViewComment comment) {
        // The account id is stored only when non-empty and the comment only when non-null, so
        // onCreateView turns a missing key into a null field.
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_TITLE, comment == null ? R.string.comment__new_edit_title : R.string.comment__edit_title);
        args.putLong(BUNDLE_KEY_CALENDAR_ID, calendarId);
        args.putLong(BUNDLE_KEY_EVENT_ID, eventId);
        if(!TextUtils.isEmpty(accountId)) {
            args.putString(BUNDLE_KEY_ACCOUNT_ID, accountId);
        }
        if(comment != null) {
            args.putParcelable(BUNDLE_KEY_ORIGINAL_COMMENT, comment);
        }

        CommentEditFragment fragment = new CommentEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the views and restores state here, before onViewCreated, because onViewCreated
        // binds the comment and decides whether to load the event from these fields.
        View view = inflater.inflate(R.layout.fragment_comment_edit, container, false);
        final Bundle args = getArguments();
        CalendarTime calendarTime = new CalendarTime();
        calendarTime.setNow();

        this.createButton = (JButton) view.findViewById(R.id.create);
        this.editButton = (JButton) view.findViewById(R.id.edit);
        this.deleteButton = (JButton) view.findViewById(R.id.delete);
        this.photoButton = (JButton) view.findViewById(R.id.photo);
        this.addButton = (JButton) view.findViewById(R.id.add);
        this.ratingBar = (RatingBar) view.findViewById(R.id.rating);
        this.contentsContainer = (LinearLayout) view.findViewById(R.id.contents_container);

        // All five buttons share this fragment's onClick, which switches on the view id.
        this.createButton.setOnClickListener(this);
        this.editButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.photoButton.setOnClickListener(this);
        this.addButton.setOnClickListener(this);
        // A touch on the rating bar opens the confirmation for removing the rating, handled in
        // onTouch.
        this.ratingBar.setOnTouchListener(this);

        // Saved state wins over the arguments. Only saved state can carry the edited comment
        // snapshot, so on a first start comment stays null and the original is bound.
        if(savedInstanceState != null) {
            this.calendarId = savedInstanceState.containsKey(BUNDLE_KEY_CALENDAR_ID) ? savedInstanceState.getLong(BUNDLE_KEY_CALENDAR_ID) : null;
            this.eventId = savedInstanceState.containsKey(BUNDLE_KEY_EVENT_ID) ? savedInstanceState.getLong(BUNDLE_KEY_EVENT_ID) : null;
            this.accountId = savedInstanceState.containsKey(BUNDLE_KEY_ACCOUNT_ID) ? savedInstanceState.getString(BUNDLE_KEY_ACCOUNT_ID) : null;
            this.originalComment = !savedInstanceState.containsKey(BUNDLE_KEY_ORIGINAL_COMMENT) ? null :
                    (ViewComment)savedInstanceState.getParcelable(BUNDLE_KEY_ORIGINAL_COMMENT);
            this.comment = !savedInstanceState.containsKey(BUNDLE_KEY_COMMENT) ? null :
                    (ViewComment)savedInstanceState.getParcelable(BUNDLE_KEY_COMMENT);
        } else if(args != null) {
            // The arguments always carry both ids from newInstance, so after a first start neither
            // field is null.
            this.calendarId = args.containsKey(BUNDLE_KEY_CALENDAR_ID) ? args.getLong(BUNDLE_KEY_CALENDAR_ID) : null;
            this.eventId = args.containsKey(BUNDLE_KEY_EVENT_ID) ? args.getLong(BUNDLE_KEY_EVENT_ID) : null;
            this.accountId = args.containsKey(BUNDLE_KEY_ACCOUNT_ID) ? args.getString(BUNDLE_KEY_ACCOUNT_ID) : null;
            this.originalComment = args.containsKey(BUNDLE_KEY_ORIGINAL_COMMENT) ? (ViewComment)args.getParcelable(BUNDLE_KEY_ORIGINAL_COMMENT) : null;
        }

        return view;
    }


	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The scroll view is kept only when main_container really is a ScrollView; otherwise the
        // field stays null and scrollToContents does nothing.
        View content = view.findViewById(R.id.main_container);
        if(content != null && content instanceof ScrollView) {
            this.scrollView = (ScrollView)content;
        }
        if(this.contentsContainer != null) {
            // Touching empty space in the container reapplies the text flag to the content views
            // through onTouch.
            this.contentsContainer.setOnTouchListener(this);
        }
        // コンテンツ
        if(this.comment != null) {
            // 復元
            bindComment(this.comment);
        } else {
            // 元コメント
            bindComment(this.originalComment);
        }
        // ボタンを更新
        if(this.eventId != null) {
            // Both null means a first start or a new fragment instance, so the rows are loaded in
            // the background; otherwise the existing fields are reused and the buttons updated at
            // once. With a null eventId, neither happens and the buttons keep their layout
            // defaults.
            if(this.calendar == null && this.event == null) {
                // カレンダー・イベントの検索開始
                loadEvent(this.eventId);
            } else {
                // 復元時
                setCalendarAndEvent(this.calendar, this.event);
                this.updateButtons(this.calendar, this.event, this.originalComment);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null and non-empty values are written, matching the containsKey checks that
        // read them back.
        super.onSaveInstanceState(outState);
        if(this.calendarId != null) {
            outState.putLong(BUNDLE_KEY_CALENDAR_ID, this.calendarId);
        }
        if(this.eventId != null) {
            outState.putLong(BUNDLE_KEY_EVENT_ID, this.eventId);
        }
        if(!TextUtils.isEmpty(this.accountId)) {
            outState.putString(BUNDLE_KEY_ACCOUNT_ID, this.accountId);
        }
        if(this.originalComment != null) {
            outState.putParcelable(BUNDLE_KEY_ORIGINAL_COMMENT, this.originalComment);
        }
        if(this.calendar != null) {
            outState.putParcelable(BUNDLE_KEY_CALENDAR, this.calendar);
        }
        if(this.event != null) {
            outState.putParcelable(BUNDLE_KEY_EVENT, this.event);
        }
        // The snapshot is stored in the field as well, so if this same instance gets its view
        // again, onViewCreated binds these edits rather than the original. buildComment never
        // returns null, so the bundle always receives it.
        this.comment = buildComment();
        if(this.comment != null) {
            outState.putParcelable(BUNDLE_KEY_COMMENT, this.comment);
        }
    }

	/**
     * キー入力
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled, so one back press shows the dialog once rather than again
        // on key up.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // With unsaved changes the key is consumed and the close confirmation is
                    // shown; otherwise false is returned so the normal back handling goes ahead.
                    if(this.hasDataChanged()) {
                        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.confirm_destruction).setMessageId(R.string.confirm_destruction_explanation)
                                .setPositiveButton(R.string.yes).setNegativeButton(R.string.no);
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_REQUEST_CONFIRM_CLOSE, builder);
                        ActivityUtils.showDialog(getActivity(), dialog);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }


    /**
     * クリック
     * 
     * @param view ビュー
     */
	@Override
	public void onClick(View view) {
	    // A null view maps to -1, which matches no case, so the click is ignored.
	    int id = view == null ? -1 : view.getId();
		switch (id) {
            case R.id.create:
            case R.id.edit:
                // バリデーション
                String validationError = getValidationError();
                if(!TextUtils.isEmpty(validationError)) {
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.error).setMessage(validationError).setPositiveButton(R.string.ok);
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1, builder);
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                // コメント登録に移行
                saveComment(this.calendarId, this.eventId);
                break;
            case R.id.delete:
                // Deletion is confirmed first; a positive answer in onButtonClicked calls
                // deleteComment.
                JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.confirm_delete)
                        .setMessage(getString(R.string.confirm_delete_explanation))
                        .setPositiveButton(R.string.yes).setNegativeButton(R.string.no);
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_REQUEST_CONFIRM_DELETE, builder);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            case R.id.photo:
                FragmentActivity activity = getActivity();
                // The gallery opens only when both read and write storage permissions are granted;
                // otherwise they are requested and onRequestPermissionsResult, matching on the
                // same request code 42, checks again and opens it.
                if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // 写真ギャラリーを表示
                    PhotoGridDialog photos = PhotoGridDialog.newInstance(this, -1, getString(R.string.photo_select));
                    ActivityUtils.showDialog(getActivity(), photos);
                } else {
                    requestPermissions(QuatefenConstants.STORAGE_PERMISSIONS, 42);
                }
                break;
            case R.id.add:
                // The current rating is passed only while the bar is visible, cut to a whole
                // number: a bar showing 3.5 passes 3, a hidden bar passes null.
                AddEventItemFragment breaks = AddEventItemFragment.newInstance(this,
                        ratingBar.getVisibility() == View.VISIBLE ? Integer.valueOf((int)ratingBar.getRating()) : null);
                ActivityUtils.showDialog(getActivity(), breaks);
                break;
        }
	}

    /**
     * ダイアログボタンクリック
     *
     * @param requestCode リクエストコード
     * @param params パラメータ
     * @param dialog ダイアログ
     * @param which 選択されたボタン
     */
    @Override
    public void onButtonClicked(final int requestCode, final Bundle params, DialogInterface dialog, int which) {
        // Dialogs created with request code -1 fall through every case, so their buttons have no
        // effect here.
        switch(requestCode) {
            case DIALOG_REQUEST_CONFIRM_CLOSE:
                // 閉じる
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    FragmentActivity activity = getActivity();
                    // Closing discards the edits; nothing is saved.
                    activity.finish();
                }
                break;
            case DIALOG_REQUEST_CONFIRM_TAG_DELETE:
            // Tag and other content deletions share one path; the content id comes from the dialog
            // data put there by onContentClick.
            case DIALOG_REQUEST_CONFIRM_CONTENT_DELETE:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    String uuid = null;
                    if(params != null && params.containsKey(ALERT_PARAMS_CONTENT_UUID)) {
                        uuid = params.getString(ALERT_PARAMS_CONTENT_UUID);
                    }
                    // A missing id happens when onContentClick got a null view; the deletion is
                    // skipped and only logged in debug builds.
                    if(TextUtils.isEmpty(uuid)) {
                        if(AppBuildConfig.debugEnabled) {
                            Log.d(getClass().getSimpleName(), "Failed to content delete. uuid is null.");
                        }
                    } else {
                        removeContent(uuid);
                    }
                }
                break;
            case DIALOG_REQUEST_CONFIRM_DELETE:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    deleteComment(this.calendarId, this.eventId);
                }
                break;
            case DIALOG_REQUEST_RATING_DELETE:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // Hiding the bar is what removes the rating, because buildComment writes a
                    // null rating whenever the bar is not visible.
                    ratingBar.setVisibility(View.GONE);
                }
                break;
            case DIALOG_REQUEST_CONFIRM_LEAVE:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    FragmentActivity activity = getActivity();
                    activity.finish();
                }
                break;
        }
    }

    /**
     * イベント検索
     *
     * @param eventId イベントID
     */
    private void loadEvent(final long eventId) {
        // Weak references let the background task avoid keeping the activity or the container
        // alive if the screen goes away before the query ends.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<LinearLayout> containerRef = new WeakReference<LinearLayout>(contentsContainer);
        new AsyncTask<Void, Void, Pair<ViewCalendar, ViewEvent>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Pair<ViewCalendar, ViewEvent> doInBackground(Void... params) {
                return queryInBackground(params);
            }
            protected Pair<ViewCalendar, ViewEvent> queryInBackground(Void... params) {
                // Returns null when the activity is already gone, which applyResult treats like a
                // missing event.
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                // イベントの読み込み
                ViewEvent ve = null;
                QuatefenContract.Event event = DaoManager.getDao(QuatefenContract.Event.class).findById(activity, eventId);
                if(event != null) {
                    ve = ViewEvent.fromEvent(event);
                }
                // カレンダーの読み込み
                ViewCalendar vc = null;
                if(ve != null) {
                    // The calendar is looked up by the event's own calendarId, not by the
                    // calendarId field, so the permission check always pairs an event with its
                    // calendar.
                    QuatefenContract.Calendar calendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(activity, ve.calendarId);
                    if(calendar != null) {
                        vc = ViewCalendar.fromCalendar(calendar);
                    }
                }
                // Either side of the pair may be null when a row is not found.
                return new Pair<ViewCalendar, ViewEvent>(vc, ve);
            }
            @Override
            protected void onPostExecute(Pair<ViewCalendar, ViewEvent> result) {
                applyResult(result);
            }
            protected void applyResult(Pair<ViewCalendar, ViewEvent> result) {
                // Called from onPostExecute, so it runs on the main thread and may touch views.
                super.onPostExecute(result);
                // 読み込み結果の反映
                ViewCalendar vc = result == null ? null : result.first;
                ViewEvent ve = result == null ? null : result.second;
                // A missing event ends the screen. When the activity is already gone, no finish
                // happens and the null pair is still applied below.
                if(ve == null) {
                    // 引数に誤りがある・失敗した場合は画面を閉じる
                    Activity activity = activityRef.get();
                    if(activity != null) {
                        activity.finish();
                        return;
                    }
                }
                // Order matters: setCalendarAndEvent computes the permission that refreshButtons
                // reads.
                setCalendarAndEvent(vc, ve);
                refreshButtons(vc, ve);
                // コンテンツの最後へスクロール
                scrollToContents();

                LinearLayout container = containerRef.get();
                if(container != null) {
                    BaseContentView.applyTextFlag(container);
                }
            }
        }.execute();
    }

    /**
     * カレンダーとイベントを設定
     *
     * @param vc カレンダー
     * @param ve イベント
     */
    private void setCalendarAndEvent(ViewCalendar vc, ViewEvent ve) {
        // The permission is computed only when both objects are present; otherwise it is reset to
        // null, which hides the create and edit buttons.
        this.calendar = vc;
        this.event = ve;
        if(this.calendar != null && this.event != null) {
            this.permission = com.quatefen.open.util.ActivityUtils.eventPermissionsFor(getActivity(), this.calendar, this.event);
        } else {
            this.permission = null;
        }
    }

    /**
     * ボタン状態更新
     *
     * @param calendar カレンダー
     * @param event イベント
     * @param comm 権限判定に使用するコメント
     */
	private void updateButtons(final ViewCalendar calendar, final ViewEvent event, final ViewComment comm) {
	    // Edit rights depend on the comment's user account, so a comment without a user, such as a
	    // new one, is never account-editable.
	    ViewComment.User user = comm == null ? null : comm.user;

	    // Exporting the event is the right that allows adding a new comment; editing an existing
	    // one needs edit rights on its author's account.
	    boolean scheduleExportable = permission != null && permission.canExport();
	    boolean accountViewable = permission != null && user != null && permission.canViewItem(user.account);
        boolean accountEditable = permission != null && user != null && permission.canEditItem(user.account);

	    // 新規作成or既存の編集か
	    boolean isNewComment = isNewComment();
        // For a new comment the create, photo and add buttons follow the export right. INVISIBLE
        // keeps a button's space in the layout while GONE removes it, so hidden delete, photo and
        // add buttons still hold their places.
        if(isNewComment) {
            // 新規作成時
            this.createButton.setVisibility(scheduleExportable ? View.VISIBLE : View.GONE);
            this.editButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(accountEditable ? View.VISIBLE : View.INVISIBLE);
            this.photoButton.setVisibility(scheduleExportable ? View.VISIBLE : View.INVISIBLE);
            this.addButton.setVisibility(scheduleExportable ? View.VISIBLE : View.INVISIBLE);
        } else {
            // 編集時
            this.createButton.setVisibility(View.GONE);
            this.editButton.setVisibility(accountEditable ? View.VISIBLE : View.GONE);
            this.deleteButton.setVisibility(accountEditable ? View.VISIBLE : View.INVISIBLE);
            this.photoButton.setVisibility(accountEditable ? View.VISIBLE : View.INVISIBLE);
            this.addButton.setVisibility(accountEditable ? View.VISIBLE : View.INVISIBLE);
        }
	}

    /**
     * ボタン状態のリフレッシュ
     *
     * @param calendar カレンダー
     * @param event イベント
     */
    private void refreshButtons(final ViewCalendar calendar, final ViewEvent event) {
        // Buttons are always judged against the original comment, never the edited snapshot, so
        // restored edits cannot change who may edit.
        this.updateButtons(calendar, event, this.originalComment);
    }

    /**
     * コメントをバインド
     *
     * @param comment コメント
     */
    private void bindComment(final ViewComment comment) {
        // The rating bar shows only when a rating exists; the Integer is set as whole stars, so 4
        // shows four stars.
        if(comment != null && comment.rating != null) {
            this.ratingBar.setVisibility(View.VISIBLE);
            this.ratingBar.setRating(comment.rating.intValue());
        } else {
            this.ratingBar.setVisibility(View.GONE);
        }
        // コンテンツ
        populateContents(comment == null ? null : comment.contents);
    }

    /**
     * 現在有効なコメントを生成
     */
    protected ViewComment buildComment() {
        // Starts from the result of originalComment.copy(), or a new ViewComment when there is
        // none, and overwrites only the rating and the contents, so the other fields come from the
        // original.
        ViewComment comment = this.originalComment == null ? new ViewComment() : this.originalComment.copy();

        // 評価
        comment.rating = this.ratingBar.getVisibility() == View.VISIBLE ? Integer.valueOf((int)this.ratingBar.getRating()) : null;

        // コンテンツ
        comment.contents = collectContents();

        return comment;
    }

    @Override
    public void onBreakSelected() {
        // Called by AddEventItemFragment when the user picks a line break.
        addBreakContent();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false in every case, so the rating bar and the container still get their normal
        // touch handling after the dialog is shown.
        int id = view == null ? -1 : view.getId();
        switch(id) {
            case R.id.contents_container:
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Reapplies the text flag to the content views whenever the container is
                    // touched.
                    BaseContentView.applyTextFlag(this.contentsContainer);
                }
                break;
            case R.id.rating:
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 評価の削除を確認
                    String name = getString(R.string.rating);
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.confirm_content_delete)
                            .setMessage(getString(R.string.confirm_content_delete_explanation, name))
                            .setPositiveButton(R.string.delete).setNegativeButton(R.string.cancel);
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_REQUEST_RATING_DELETE, builder);
                    ActivityUtils.showDialog(getActivity(), dialog);
                }
                break;
        }
        return false;
    }

    /**
     * コンテンツをビューに追加
     *
     * @param contents コンテンツ一覧
     */
    protected void populateContents(ArrayList<ViewContent> contents) {
        // Rebuilds the list from scratch. Each view is tagged with its ViewContent so that
        // collectContents can update that same object and keep fields the view does not show.
        FragmentActivity activity = getActivity();
        LinearLayout container = this.contentsContainer;

        // 一旦クリア
        container.removeAllViews();

        if(contents != null) {
            for (ViewContent content : contents) {
                // The creation step receives the fragment's accountId and a false flag for every
                // item, the same flag the add methods pass.
                BaseContentView contentView = EventContentViews.createViewForContent(activity, false, accountId, content);
                BaseContentView.addContentView(activity, container, contentView);
                contentView.setTag(R.id.vtag_content_data, content);
                contentView.setContentId(content.contentId);
                contentView.setOnContentClickListener(this);
            }
        }

        // shouldAppendBreak returns true here, so the trailing check always runs after a rebuild,
        // even for an empty list.
        if (shouldAppendBreak()) {
            // 補正
            ensureTrailingBreak();
        }
    }

    /**
     * コンテンツ一覧を作成
     *
     * @return コンテンツ一覧
     */
    protected ArrayList<ViewContent> collectContents() {
        // Walks the container's views in order and turns each into a ViewContent. One ObjectMapper
        // is shared by all the build methods in a pass.
        LinearLayout contentsContainer = this.contentsContainer;
        ArrayList<ViewContent> contents = new ArrayList<ViewContent>();
        final ObjectMapper mapper = new ObjectMapper();

        // 子ビューを再帰的に辿ってContentListを作成
        ContentCollector<ArrayList<ViewContent>, ViewGroup> collectContentList = new ContentCollector<ArrayList<ViewContent>, ViewGroup>() {
            @Override
            public void collect(ArrayList<ViewContent> contents, ViewGroup full) {
                if(full == null) {
                    return;
                }
                // Children are visited depth first, so the result follows the on-screen order even
                // when content views sit inside wrapper groups.
                for(int i = 0, j = full.getChildCount(); i < j; i ++) {
                    ViewGroup org = full;
                    View child = org.getChildAt(i);
                    Object tag = child.getTag(R.id.vtag_content_data);
                    // The tag set by populateContents is reused and updated in place; views added
                    // later have no tag and get a new ViewContent.
                    ViewContent content = tag instanceof ViewContent ? (ViewContent)tag : null;
                    if(child instanceof TextContentView) {
                        TextContentView textContentView = (TextContentView)child;
                        // Empty text views, such as the trailing one added by ensureTrailingBreak,
                        // are skipped entirely and produce no content.
                        if(TextUtils.isEmpty(textContentView.getText())) {
                            // 空の場合はスキップ
                            continue;
                        }
                        content = buildTextContent(mapper, textContentView, content);
                    } else if(child instanceof BreakContentView) {
                        content = buildBreakContent(mapper, (BreakContentView)child, content);
                    } else if(child instanceof WeblinkContentView) {
                        content = buildWeblinkContent(mapper, (WeblinkContentView)child, content);
                    } else if(child instanceof QuatefenPhotoContentView) {
                        // Tested before the PhotoContentView branch, so if a view is both types
                        // this more specific branch wins.
                        content = buildQuatefenPhotoContent(mapper, (QuatefenPhotoContentView)child, content);
                    } else if(child instanceof PhotoContentView) {
                        content = buildPhotoContent(mapper, (PhotoContentView)child, content);
                    } else if(child instanceof ViewGroup) {
                        collect(contents, (ViewGroup)child);
                    } else {
                        // 非対応コンテンツ
                        if(AppBuildConfig.debugEnabled) {
                            Log.d(getClass().getSimpleName(), String.format("Unknown content view. [%s]", child.getClass().getSimpleName()));
                        }
                    }
                    if(content != null) {
                        contents.add(content);
                    }
                }
            }
        };
        collectContentList.collect(contents, contentsContainer);

        return contents;
    }

    /**
     * TextContentを構築
     *<p>※引数のcontentはコンテンツに影響を及ぼします</p>
     *
     * @param mapper ObjectMapper
     * @param contentView コンテンツViews
     * @param content 既存データ
     * @return 構築した要素、または渡したcontentを返します
     */
    private ViewContent buildTextContent(ObjectMapper mapper, TextContentView contentView, ViewContent content) {
        // Parses the existing body so fields other than the text survive, replaces the text with
        // the view's text and writes the item back as JSON. The returned object is the same one
        // held in the view's tag when there is one.
        content = content == null ? new ViewContent(ContentItems.TextItem.TYPE) : content;

        // コンテンツデータを構築
        ContentItems.TextItem item = ContentHelper.parseBody(mapper, content.value);
        item = item == null ? new ContentItems.TextItem() : item;
        item.text = contentView.getText();

        // 構築したコンテンツデータをセット
        content.value = ContentHelper.toJson(item);

        // The id always comes from the view; populateContents and addContentView make sure every
        // view has one.
        content.contentId = contentView.getContentId();
        content.contentId = content.contentId == null ? (content == null ? null : content.contentId) : content.contentId;

        return content;
    }

    /**
     * BreakContentを構築
     *<p>※引数のcontentはコンテンツに影響を及ぼします</p>
     *
     * @param mapper ObjectMapper
     * @param contentView コンテンツViews
     * @param content 既存データ
     * @return 構築した要素、または渡したcontentを返します
     */
    private ViewContent buildBreakContent(ObjectMapper mapper, BreakContentView contentView, ViewContent content) {
        // A break has no editable fields, so its existing item is only parsed and written back, or
        // an empty item is written for a new break.
        content = content == null ? new ViewContent(ContentItems.BreakItem.TYPE) : content;

        // コンテンツデータを構築
        ContentItems.BreakItem item = ContentHelper.parseAttachment(mapper, content.value);
        item = item == null ? new ContentItems.BreakItem() : item;

        // 構築したコンテンツデータをセット
        content.value = ContentHelper.toJson(item);

        content.contentId = contentView.getContentId();
        content.contentId = content.contentId == null ? (content == null ? null : content.contentId) : content.contentId;

        return content;
    }

    /**
     * WebLinkContentを構築
     *<p>※引数のcontentはコンテンツに影響を及ぼします</p>
     *
     * @param mapper ObjectMapper
     * @param contentView コンテンツViews
     * @param content 既存データ
     * @return 構築した要素、または渡したcontentを返します
     */
    private ViewContent buildWeblinkContent(ObjectMapper mapper, WeblinkContentView contentView, ViewContent content) {
        // The appearance object is reused when present so unknown appearance fields survive; text,
        // style and preview are overwritten from the view. A null style from the view is stored as
        // null rather than its value.
        content = content == null ? new ViewContent(ContentItems.WeblinkItem.TYPE) : content;

        // コンテンツデータを構築
        ContentItems.WeblinkItem item = ContentHelper.parseTag(mapper, content.value);
        item = item == null ? new ContentItems.WeblinkItem() : item;
        ContentItems.WeblinkItem.WeblinkAppearance appearance = item.appearance;
        appearance = appearance == null ? new ContentItems.WeblinkItem.WeblinkAppearance() : appearance;
        appearance.text = contentView.getAppearanceText();
        appearance.textStyle = contentView.getAppearanceTextStyle() == null ? null : contentView.getAppearanceTextStyle().value();
        appearance.preview = contentView.getAppearancePreview();
        item.url = contentView.getUrl();
        item.appearance = appearance;

        // 構築したコンテンツデータをセット
        content.value = ContentHelper.toJson(item);

        content.contentId = contentView.getContentId();
        content.contentId = content.contentId == null ? (content == null ? null : content.contentId) : content.contentId;

        return content;
    }

    /**
     * QuatefenPhotoContentを構築
     *<p>※引数のcontentはコンテンツに影響を及ぼします</p>
     *
     * @param mapper ObjectMapper
     * @param contentView コンテンツViews
     * @param content 既存データ
     * @return 構築した要素、または渡したcontentを返します
     */
    private ViewContent buildQuatefenPhotoContent(ObjectMapper mapper, QuatefenPhotoContentView contentView, ViewContent content) {
        // Besides the remote uri in the JSON, the view's local uri goes into localValue;
        // syncPhotos uploads only photos whose localValue is non-empty.
        content = content == null ? new ViewContent(ContentItems.QuatefenPhotoItem.TYPE) : content;

        // コンテンツデータを構築
        ContentItems.QuatefenPhotoItem item = ContentHelper.parseLink(mapper, content.value);
        item = item == null ? new ContentItems.QuatefenPhotoItem() : item;
        ContentItems.QuatefenPhotoItem.QuatefenPhotoAppearance appearance = item.appearance;
        appearance = appearance == null ? new ContentItems.QuatefenPhotoItem.QuatefenPhotoAppearance() : appearance;
        appearance.frame = contentView.getAppearanceFrame();
        appearance.size = contentView.getAppearanceSize() == null ? null : contentView.getAppearanceSize().value();
        item.mimeType = contentView.getMimeType();
        item.uri = contentView.getRemoteUri();
        item.appearance = appearance;

        // 構築したコンテンツデータをセット
        content.value = ContentHelper.toJson(item);
        // localValue is stored outside value.
        content.localValue = contentView.getLocalUri();

        content.contentId = contentView.getContentId();
        content.contentId = content.contentId == null ? (content == null ? null : content.contentId) : content.contentId;

        return content;
    }

    /**
     * PhotoContentを構築
     *<p>※引数のcontentはコンテンツに影響を及ぼします</p>
     *
     * @param mapper ObjectMapper
     * @param contentView コンテンツViews
     * @param content 既存データ
     * @return 構築した要素、または渡したcontentを返します
     */
    private ViewContent buildPhotoContent(ObjectMapper mapper, PhotoContentView contentView, ViewContent content) {
        // Only the MIME type and remote uri are taken from the view; other fields in the existing
        // item are kept.
        content = content == null ? new ViewContent(ContentItems.QuatefenPhotoItem.TYPE) : content;

        // コンテンツデータを構築
        ContentItems.PhotoItem2 item = ContentHelper.parseNote(mapper, content.value);
        item = item == null ? new ContentItems.PhotoItem2() : item;
        item.mimeType = contentView.getMimeType();
        item.uri = contentView.getRemoteUri();

        // 構築したコンテンツデータをセット
        content.value = ContentHelper.toJson(item);

        content.contentId = contentView.getContentId();
        content.contentId = content.contentId == null ? (content == null ? null : content.contentId) : content.contentId;

        return content;
    }

    /**
     * 改行コンテンツを追加
     */
    public void addBreakContent() {
        // New content gets a generated id in addContentView; the trailing check then adds an empty
        // text view after the break.
        addContentView(EventContentViews.createBreakContentView(getActivity(), false, null));
        if (shouldAppendBreak()) {
            // 補正が必要であれば補正
            ensureTrailingBreak();
        }
        BaseContentView.applyTextFlag(this.contentsContainer);

        // コンテンツの最後へスクロール
        scrollAfterInsert(ContentType.BREAK);
    }

    /**
     * ジョルテ写真コンテンツを追加
     *
     * @param mimeType MIMEタイプ
     * @param remoteUri リモートURI
     * @param thumbnailUri サムネイルURI
     * @param localUri ローカルURI
     * @param appearanceFrame 外枠
     * @param appearanceSize サイズ
     */
    public void addQuatefenPhotoContent(String mimeType, String remoteUri, String thumbnailUri, String localUri, Boolean appearanceFrame, TextSize appearanceSize) {
        // A photo picked from the gallery arrives with no remote uri, which makes syncPhotos
        // upload it as a new file on save.
        addContentView(EventContentViews.createQuatefenPhotoContentView(getActivity(), false, null, mimeType, remoteUri, thumbnailUri, localUri, appearanceFrame, appearanceSize));
        if (shouldAppendBreak()) {
            // 補正が必要であれば補正
            ensureTrailingBreak();
        }
        BaseContentView.applyTextFlag(this.contentsContainer);

        // コンテンツの最後へスクロール
        scrollAfterInsert(ContentType.QUATEFEN_PHOTO);
    }

    /**
     * 挿入後にスクロール
     *
     * @param type コンテンツタイプ
     */
    protected void scrollAfterInsert(ContentType type) {
        // コンテンツの最後へスクロール
        final LinearLayout container = this.contentsContainer;
        final WeakReference<CommentEditFragment> fragmentRef = new WeakReference<CommentEditFragment>(this);
        final WeakReference<LinearLayout> containerRef = new WeakReference<LinearLayout>(container);
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommentEditFragment fragment = fragmentRef.get();
                LinearLayout c = containerRef.get();
                if(fragment != null && c != null) {
                    fragment.scrollToContents();
                }
            }
        }, ContentType.PHOTO.equals(type) || ContentType.QUATEFEN_PHOTO.equals(type) ? 500 : 0);
    }

    /**
     * コンテンツ生成後にコンテンツ迄スクロール
     *
     * @param contentId コンテンツID
     */
    protected void scrollToContent(final String contentId) {
        // コンテンツの位置へスクロール
        final LinearLayout container = this.contentsContainer;
        final WeakReference<CommentEditFragment> fragmentRef = new WeakReference<CommentEditFragment>(this);
        final WeakReference<ScrollView> scrollRef = new WeakReference<ScrollView>(this.scrollView);
        final WeakReference<LinearLayout> containerRef = new WeakReference<LinearLayout>(container);
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommentEditFragment fragment = fragmentRef.get();
                ScrollView scroll = scrollRef.get();
                LinearLayout c = containerRef.get();
                if(fragment != null && scroll != null && c != null) {
                    View content = BaseContentView.getContentView(c, contentId);
                    if(content == null) {
                        return;
                    }

                    // コンテナ直下の要素を辿って位置を求める
                    int offset = -1;
                    // Climbs the parent chain until reaching a direct child of the container,
                    // because getTop is relative to the parent. A view inside a wrapper whose top
                    // is 640, in a container at 100, gives a scroll target of 740.
                    while(content != null) {
                        ViewParent parent = content.getParent();
                        if(parent == null) {
                            break;
                        }
                        if(c.equals(parent)) {
                            offset = content.getTop();
                            break;
                        } else if(parent instanceof View){
                            content = (View)parent;
                        } else {
                            content = null;
                        }
                    }
                    // A negative offset means the view was detached or not inside this container,
                    // so no scroll happens.
                    if(offset < 0) {
                        return;
                    }
                    scroll.smoothScrollTo(0, c.getTop() + offset);
                }
            }
        }, 300);
    }

    /**
     * コンテンツを追加
     *
     * @param contentView コンテンツView
     */
    private void addContentView(BaseContentView contentView) {
        FragmentActivity activity = getActivity();
        LinearLayout contentsContainer = this.contentsContainer;

        // A view that already has an id keeps it; otherwise new ids are generated until one is not
        // used by any view in the container, and the loop ends only when such an id is found.
        if(TextUtils.isEmpty(contentView.getContentId())) {
            // IDが未セットの場合
            String uuid = null;
            for(;;) {
                uuid = EventContentViews.generateContentId();
                if(!BaseContentView.containsContentView(contentsContainer, uuid)) {
                    // 存在しないIDを採用
                    contentView.setContentId(uuid);
                    break;
                }
            }
        }

        // コンテンツ追加
        BaseContentView.addContentView(activity, contentsContainer, contentView);
        contentView.setOnContentClickListener(this);
    }

    /**
     * コンテンツを選択要素から削除
     *
     * @param contentId コンテンツID
     */
    private void removeContent(String contentId) {
        FragmentActivity activity = getActivity();
        LinearLayout contentsContainer = this.contentsContainer;
        // After a removal the list may end in a non-text item, so the trailing check runs again.
        BaseContentView.removeContentView(activity, contentsContainer, contentId);
        if (shouldAppendBreak()) {
            // 補正が必要であれば補正
            ensureTrailingBreak();
        }
    }

    /**
     * コンテンツを検索
     *
     * @param contentId コンテンツID
     */
    private BaseContentView findContentView(String contentId) {
        // Returns null when no view in the container has this id; onPhotoEdited relies on that to
        // ignore stale ids.
        return BaseContentView.getContentView(this.contentsContainer, contentId);
    }

    /**
     * 最後尾がテキストでなければテキストを加える
     */
    protected void ensureTrailingBreak () {
        FragmentActivity activity = getActivity();
        LinearLayout contentsContainer = this.contentsContainer;
        // Adds an empty text view, with a generated id, only when
        // BaseContentView.isTextContentLayout reports false for the container; collectContents
        // drops that view again while it stays empty.
        if (!BaseContentView.isTextContentLayout(contentsContainer)) {
            addContentView(EventContentViews.createTextView((Context) activity, false, (String)null, (String)null));
        }
    }

	/**
	 * コンテンツのクリック
	 *
	 * @param contentView コンテンツ
	 */
	@Override
	public void onContentClick(BaseContentView contentView) {
	    // Views that are missing or not content-enabled cannot be edited, so the only choice
	    // offered is deletion; tag views use the tag request code, others the content one.
	    if(contentView == null || !contentView.isContentEnabled()) {
            // スキーマが未定義のコンテンツ
            boolean isTagContent = contentView instanceof TagContentView;
            Bundle alertParams = new Bundle();
            if(contentView != null) {
                alertParams.putString(ALERT_PARAMS_CONTENT_UUID, contentView.getContentId());
            }
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.confirm_content_delete)
                    .setMessageId(R.string.confirm_unsupported_content_delete_explanation)
                    .setPositiveButton(R.string.delete).setNegativeButton(R.string.cancel).setData(alertParams);
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this,
                    isTagContent ? DIALOG_REQUEST_CONFIRM_TAG_DELETE : DIALOG_REQUEST_CONFIRM_CONTENT_DELETE, builder);
            ActivityUtils.showDialog(getActivity(), dialog);
	        return;
	    }
        // A view that is content-enabled but not enabled ignores clicks.
        if(!contentView.isEnabled()) {
            return;
        }
	    Bundle params;
		// Text views take input directly, and plain photo views cannot be edited, so neither opens
		// a dialog.
		if(contentView instanceof TextContentView) {
			// テキストは編集不可
			return;
		} else if(contentView instanceof PhotoContentView) {
			// 写真は編集不可
			return;
		} else if(contentView instanceof QuatefenPhotoContentView) {
			// ジョルテの写真
		    String contentId = contentView.getContentId();
		    QuatefenPhotoContentView quatefenPhotoContentView = (QuatefenPhotoContentView)contentView;
		    String mimeType = quatefenPhotoContentView.getMimeType();
		    String remoteUri = quatefenPhotoContentView.getRemoteUri();
		    String localUri = quatefenPhotoContentView.getLocalUri();
		    Boolean appearanceFrame = quatefenPhotoContentView.getAppearanceFrame();
            // A target file uri for the content id, handed to the photo edit dialog along with the
            // view's current values.
            String filePath = Uri.fromFile(ContentHelper.getExternalEventFile(getActivity(), 0L, 0L, contentId)).toString();
		    TextSize appearanceSize = quatefenPhotoContentView.getAppearanceSize();
		    // The last argument is true when the photo has no local uri. The dialog answers
		    // through onPhotoEdited or onPhotoDeleted.
		    PhotoEditDialog photoEditDialog = PhotoEditDialog.newInstance(this, DIALOG_REQUEST_PHOTO, contentId,
		            mimeType, remoteUri, accountId, localUri, filePath, appearanceFrame, appearanceSize, TextUtils.isEmpty(localUri));
		    ActivityUtils.showDialog(getActivity(), photoEditDialog);
			return;
		} else if(contentView instanceof TagContentView) {
		    // タグは削除確認のみ
		    params = new Bundle();
		    params.putString(ALERT_PARAMS_CONTENT_UUID, contentView.getContentId());

            // The prompt names the content type through ContentHelper.describeContentType.
            String name = ContentHelper.describeContentType(contentView);
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.confirm_content_delete)
                    .setMessage(getString(R.string.confirm_content_delete_explanation, name))
                    .setPositiveButton(R.string.delete).setNegativeButton(R.string.cancel).setData(params);
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_REQUEST_CONFIRM_TAG_DELETE, builder);
            ActivityUtils.showDialog(getActivity(), dialog);
            return;
		} else if(contentView instanceof BreakContentView) {
			// 改行は削除確認のみ
            params = new Bundle();
            params.putString(ALERT_PARAMS_CONTENT_UUID, contentView.getContentId());

            String name = ContentHelper.describeContentType(contentView);
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.confirm_content_delete)
                    .setMessage(getString(R.string.confirm_content_delete_explanation, name))
                    .setPositiveButton(R.string.delete).setNegativeButton(R.string.cancel).setData(params);
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_REQUEST_CONFIRM_CONTENT_DELETE, builder);
            ActivityUtils.showDialog(getActivity(), dialog);
            return;
		} else if(contentView instanceof WeblinkContentView) {
			// WEBリンクは削除確認のみ
            params = new Bundle();
            params.putString(ALERT_PARAMS_CONTENT_UUID, contentView.getContentId());

            String name = ContentHelper.describeContentType(contentView);
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.confirm_content_delete)
                    .setMessage(getString(R.string.confirm_content_delete_explanation, name))
                    .setPositiveButton(R.string.delete).setNegativeButton(R.string.cancel).setData(params);
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_REQUEST_CONFIRM_CONTENT_DELETE, builder);
            ActivityUtils.showDialog(getActivity(), dialog);
            return;
		} else {
		    if(AppBuildConfig.debugEnabled) {
		        Log.d(getClass().getSimpleName(), "onContentClick by unsupported content.");
		    }
		}
	}

    @Override
    public void onPhotoEdited(String contentId, String mimeType, String remoteUri, String thumbnailUri, Boolean appearanceFrame, TextSize appearanceSize) {
        // The id comes back from the dialog; if that view is gone or is no longer a photo view,
        // the result is dropped.
        BaseContentView v = findContentView(contentId);
        if(v == null) {
            return;
        }
        if(!(v instanceof QuatefenPhotoContentView)) {
            return;
        }
        QuatefenPhotoContentView view = (QuatefenPhotoContentView)v;
        
        // The old size is read before the setters run so the change check below can compare it
        // with the new one.
        final TextSize orgSize = view.getAppearanceSize();
        view.setMimeType(mimeType);
        view.setRemoteUri(remoteUri);
        // The thumbnail uri is stored as the local uri, so localValue is non-empty and the next
        // save uploads or updates the file.
        view.setLocalUri(thumbnailUri);
        view.setAppearanceFrame(appearanceFrame);
        view.setAppearanceSize(appearanceSize);
        view.updateContent();

        // サイズが変わった場合はコンテンツを再構築
        if(orgSize == null && appearanceSize != null || orgSize != null && !orgSize.equals(appearanceSize)) {
            populateContents(collectContents());
            BaseContentView.applyTextFlag(this.contentsContainer);

            scrollToContent(contentId);
        }
    }

    @Override
    public void onPhotoDeleted(String contentId) {
        // Removes the view; syncPhotos later deletes its storage file if the original comment
        // referenced it.
        removeContent(contentId);
    }

    @Override
    public void onPhotoSelected(int requestCode, String mimeType, String localUri) {
        // A pick without a MIME type or local uri is ignored.
        if(TextUtils.isEmpty(mimeType) || TextUtils.isEmpty(localUri)) {
            return;
        }
        // コンテンツ生成
        addQuatefenPhotoContent(mimeType, null, null, localUri, null, null);
    }

    @Override
    public void onRatingSelected(Integer rating) {
        // A null rating from the picker hides the bar, which buildComment saves as no rating.
        if(rating == null) {
            ratingBar.setVisibility(View.GONE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating(rating);
        }
    }

    /**
     * コメントを登録・更新
     *
     * @param calendarId カレンダーID
     * @param eventId イベントID
     */
    private void saveComment(final Long calendarId, final Long eventId) {
        // The new-or-update choice, the original and the edited comment are captured on the main
        // thread, before the background work starts, so views are never read from the background
        // thread.
        final boolean isNewComment = isNewComment();
        final ViewComment original = this.originalComment;
        final ViewComment edited = buildComment();
        new DialogAsyncTask<Void, Void, EventResults.Outcome>(getActivity(), this) {
            @Override
            protected EventResults.Outcome doInBackground(Void... params) {
                return saveInBackground(params);
            }
            @Override
            protected void onPostExecute(EventResults.Outcome outcome) {
                onResult(outcome);
            }

            protected EventResults.Outcome saveInBackground(Void... params) {
                Activity activity = getActivity();
                // The storage service comes from the activity; an activity that does not provide
                // one fails the save at once.
                if(activity == null || !(activity instanceof StorageServiceProvider)) {
                    return EventResults.Outcome.FAILURE;
                }
                IStorageService storageService = ((StorageServiceProvider) activity).getStorageService();

                // Starts as failure and becomes success only after syncPhotos returns without
                // throwing.
                EventResults.Outcome outcome = EventResults.Outcome.FAILURE;

                // カレンダー
                final QuatefenContract.Calendar calendar = calendarId == null ? null :
                        DaoManager.getDao(QuatefenContract.Calendar.class).findById(activity, calendarId);

                // イベント
                final QuatefenContract.Event event = eventId == null ? null :
                        DaoManager.getDao(QuatefenContract.Event.class).findById(activity, eventId);

                if(calendar == null || event == null) {
                    return outcome;
                }

                // コメントサービスにアクセス
                CalendarApiClient client = null;
                try {
                    // Builds the credential store and account context on Android's compatible HTTP
                    // transport; the same context is passed to the sync and upload calls below.
                    CredentialStore credentialStore = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext accountContext = new AccountContext(activity, credentialStore);
                    String accountId = QuatefenApplication.getInstance().getAccountId();
                    // For a shared calendar, the ownerAccount is used only when a credential
                    // is stored for it. Otherwise the app's current account talks to the comment
                    // service.
                    if(!TextUtils.isEmpty(calendar.ownerAccount) && credentialStore.getCredential(calendar.ownerAccount) != null) {
                        accountId = calendar.ownerAccount;
                    }
                    // The client is closed in the finally block whatever the outcome; a failure to
                    // close is ignored.
                    client = new CalendarApiClient(accountContext, accountId);

                    // syncId holds the server-side calendar id. When it is empty, the calendar
                    // is synced once and the row is read again to pick up the new value.
                    String ownerCalendarId = calendar.syncId;
                    if(TextUtils.isEmpty(ownerCalendarId)) {
                        SyncScheduler.syncCalendar(accountContext, calendar.rowId, AppBuildConfig.cloudServiceDefaultReadTimeout);
                        QuatefenContract.Calendar refreshedCalendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(activity, calendar.rowId);
                        ownerCalendarId = refreshedCalendar == null ? null : refreshedCalendar.syncId;
                    }
                    // An empty syncId means the event has no server-side id yet. When recurringParentId is
                    // set and syncRecurringParentId is empty, the event row found by recurringParentId must exist and end
                    // up with a syncId, uploading it once if needed. If it doesn't, the save
                    // fails before this event is uploaded.
                    String ownerEventId = event.syncId;
                    if(TextUtils.isEmpty(ownerEventId)) {
                        if(event.recurringParentId != null && TextUtils.isEmpty(event.syncRecurringParentId)) {
                            // 参照先のイベントを確認
                            QuatefenContract.Event payEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(activity, event.recurringParentId);
                            if(payEvent == null) {
                                return outcome;
                            }
                            ownerEventId = payEvent.syncId;
                            if(TextUtils.isEmpty(ownerEventId)) {
                                SyncScheduler.uploadEvent(accountContext, payEvent.rowId, AppBuildConfig.cloudServiceDefaultReadTimeout);
                                payEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(activity, payEvent.rowId);
                                ownerEventId = payEvent == null ? null : payEvent.syncId;
                            }
                            if(TextUtils.isEmpty(ownerEventId)) {
                                return outcome;
                            }
                        }
                        // The parent id found above is only a precondition; it is overwritten here
                        // by this event's own id after uploading it.
                        SyncScheduler.uploadEvent(accountContext, event.rowId, AppBuildConfig.cloudServiceDefaultReadTimeout);
                        QuatefenContract.Event refreshedEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(activity, event.rowId);
                        ownerEventId = refreshedEvent == null ? null : refreshedEvent.syncId;
                    }

                    // Both server ids are required; a calendar or event that still has no id after
                    // syncing fails the save.
                    if(TextUtils.isEmpty(ownerCalendarId) || TextUtils.isEmpty(ownerEventId)) {
                        if(AppBuildConfig.debugEnabled) {
                            if(TextUtils.isEmpty(ownerCalendarId)) {
                                Log.d(TAG, "calendarId is null.");
                            } else {
                                Log.d(TAG, "eventId is null.");
                            }
                        }
                        return EventResults.Outcome.FAILURE;
                    }

                    // コメントサービスに登録する
                    syncPhotos(client, storageService, accountId, ownerCalendarId, ownerEventId, edited);

                    outcome = EventResults.Outcome.SUCCESS;

                } catch (IllegalStateException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to upload comment.", e);
                    }
                    String message = e.getMessage();
                    if(!TextUtils.isEmpty(message) && message.contains(StorageFullException.class.getSimpleName())) {
                        outcome = EventResults.Outcome.FAILURE_USER_QUOTA_OVERFLOW;
                    }

                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to upload comment.", e);
                    }
                } finally {
                    if(client != null) {
                        try {
                            client.close();
                        } catch (IOException e) {}
                    }
                }

                return outcome;
            }

            // Works on edited.copy(), not on edited itself, and rewrites photo entries with their
            // uploaded uri and MIME type before the comment is sent. New uploads are recorded so
            // they can be deleted again if any later step fails.
            private void syncPhotos(CalendarApiClient client, IStorageService storageService, String accountId, String ownerCalendarId, String ownerEventId, ViewComment edited) throws Exception {
                edited = edited.copy();
                List<String> orphanedFileUris = new ArrayList<String>();
                List<Metadata> operatedPhotos = new ArrayList<Metadata>();
                try {
                    // Every photo uri in the original starts as orphaned; each one still present
                    // in the edited comment is removed below. With original photos A and B and
                    // edited photos B and C, only A is left to delete.
                    if(original != null && original.contents != null) {
                        for(ViewContent content : original.contents) {
                            if(ContentType.QUATEFEN_PHOTO.equals(ContentType.valueOfSelf(content.type))) {
                                // ジョルテ写真
                                ContentItems.QuatefenPhotoItem item = ContentHelper.parseLink(content.value);
                                if(!TextUtils.isEmpty(item.uri)) {
                                    orphanedFileUris.add(item.uri);
                                }
                            }
                        }
                    }
                    if(edited.contents != null && !edited.contents.isEmpty()) {
                        for(ViewContent content : edited.contents) {
                            if(ContentType.QUATEFEN_PHOTO.equals(ContentType.valueOfSelf(content.type))) {
                                // ジョルテ写真
                                ContentItems.QuatefenPhotoItem item = ContentHelper.parseLink(content.value);
                                if(!TextUtils.isEmpty(item.uri)) {
                                    orphanedFileUris.remove(item.uri);
                                }
                                // Only photos with a local value are sent to storage; others keep
                                // their stored uri as is.
                                if(content.localValue != null && !TextUtils.isEmpty(content.localValue)) {
                                    // ストレージにアップロード
                                    com.quatefen.open.service.data.storage.Result result;
                                    // photoName
                                    String photoName = AppUtils.randomString();
                                    // With no remote uri the photo is new and is uploaded; its
                                    // metadata is kept for rollback. With a remote uri the
                                    // existing file is updated instead and is not added to the
                                    // rollback list.
                                    if(TextUtils.isEmpty(item.uri)) {
                                        // ローカル画像の参照からストレージにアップロード
                                        result = storageService.uploadThumbnail(accountId, content.localValue, item.mimeType, photoName, ownerCalendarId, ownerEventId);
                                        if(result.metadata != null) {
                                            operatedPhotos.add(result.metadata);
                                        }
                                    } else {
                                        // ファイルがストレージに存在している場合は更新
                                        result = storageService.updateThumbnail(accountId, content.localValue, item.uri, item.mimeType, photoName, ownerCalendarId, ownerEventId);
                                    }
                                    // A failure reported in the result is rethrown so the catch
                                    // below runs the rollback.
                                    if(result.exception != null) {
                                        throw result.exception;
                                    }

                                    Metadata metadata = result.metadata;
                                    if(metadata == null) {
                                        throw new IOException("Failed to upload image.");
                                    }
                                    // コンテンツを書き換え
                                    item.mimeType = metadata.contentType;
                                    item.uri = metadata.pathName;

                                    // コンテンツの再格納
                                    content.value = ContentHelper.toJson(item);
                                }
                            }
                        }
                    }
                    // Each orphaned uri is passed to deleteFile. A failure is only logged and never
                    // stops the save.
                    for(String uri : orphanedFileUris) {
                        try {
                            storageService.deleteFile(accountId, uri);
                        } catch (Exception e) {
                            if(AppBuildConfig.debugEnabled) {
                                Log.d(TAG, "Failed to delete comment photos.", e);
                            }
                        }
                    }

                    // A new comment is created; otherwise the original's commentId, carried by
                    // buildComment into the copy, names the comment to update.
                    if(isNewComment) {
                        client.createComment(ownerCalendarId, ownerEventId, edited.toData());
                    } else {
                        client.updateComment(ownerCalendarId, ownerEventId, edited.commentId, edited.toData());
                    }
                } catch (Throwable t) {
                    // 失敗時はアップロード済みの写真を処理
                    for(Metadata metadata : operatedPhotos) {
                        try {
                            storageService.deleteByMetadata(accountId, metadata);
                        } catch (Throwable ignored) {}
                    }
                    throw t;
                }
            }

            protected void onResult(EventResults.Outcome outcome) {
                // Runs on the main thread; if the activity or fragment is gone, no dialog is shown
                // and nothing is finished.
                super.onPostExecute(outcome);
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                if (activity == null || fragment == null) {
                    return;
                }
                if (!EventResults.Outcome.SUCCESS.equals(outcome)) {
                    // A quota failure gets its own message; every other failure gets the general
                    // save error.
                    int messageId = EventResults.Outcome.FAILURE_USER_QUOTA_OVERFLOW.equals(outcome) ? R.string.user_quota_overflow_error_message : R.string.comment__error_save_explanation;
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.error).setMessageId(messageId).setPositiveButton(R.string.ok);
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1, builder);
                    ActivityUtils.showDialog(activity, dialog);

                } else {
                    // 画面を閉じる
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        }.execute();
    }

    /**
     * コメントを削除
     *
     * @param calendarId カレンダーID
     * @param eventId イベントID
     */
    public void deleteComment(final Long calendarId, final Long eventId) {
        // Captures the original on the main thread; its photo contents and commentId drive the
        // deletion.
        final ViewComment original = this.originalComment;
        new DialogAsyncTask<Void, Void, EventResults.Outcome>(getActivity(), this) {
            @Override
            protected EventResults.Outcome doInBackground(Void... params) {
                return deleteInBackground(params);
            }
            @Override
            protected void onPostExecute(EventResults.Outcome outcome) {
                onResult(outcome);
            }

            protected EventResults.Outcome deleteInBackground(Void... params) {
                Activity activity = getActivity();
                if(activity == null || !(activity instanceof StorageServiceProvider)) {
                    return EventResults.Outcome.FAILURE;
                }
                IStorageService storageService = ((StorageServiceProvider) activity).getStorageService();

                EventResults.Outcome outcome = EventResults.Outcome.FAILURE;

                // カレンダー
                final QuatefenContract.Calendar calendar = calendarId == null ? null :
                        DaoManager.getDao(QuatefenContract.Calendar.class).findById(activity, calendarId);

                // イベント
                final QuatefenContract.Event event = eventId == null ? null :
                        DaoManager.getDao(QuatefenContract.Event.class).findById(activity, eventId);

                // Both rows must exist locally, as in the save.
                if(calendar == null || event == null) {
                    return outcome;
                }

                // コメントサービスにアクセス
                CalendarApiClient client = null;
                try {
                    CredentialStore credentialStore = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext accountContext = new AccountContext(activity, credentialStore);
                    String accountId = QuatefenApplication.getInstance().getAccountId();
                    // Picks the account the same way as the save: the calendar's owner account
                    // when a credential is stored for it, else the app's current account.
                    if(!TextUtils.isEmpty(calendar.ownerAccount) && credentialStore.getCredential(calendar.ownerAccount) != null) {
                        accountId = calendar.ownerAccount;
                    }
                    client = new CalendarApiClient(accountContext, accountId);

                    // Server ids are resolved as in the save, except that no recurring parent
                    // event is checked or uploaded.
                    String ownerCalendarId = calendar.syncId;
                    if(TextUtils.isEmpty(ownerCalendarId)) {
                        SyncScheduler.syncCalendar(accountContext, calendar.rowId, AppBuildConfig.cloudServiceDefaultReadTimeout);
                        QuatefenContract.Calendar refreshedCalendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(activity, calendar.rowId);
                        ownerCalendarId = refreshedCalendar == null ? null : refreshedCalendar.syncId;
                    }
                    String ownerEventId = event.syncId;
                    if(TextUtils.isEmpty(ownerEventId)) {
                        SyncScheduler.uploadEvent(accountContext, event.rowId, AppBuildConfig.cloudServiceDefaultReadTimeout);
                        QuatefenContract.Event refreshedEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(activity, event.rowId);
                        ownerEventId = refreshedEvent == null ? null : refreshedEvent.syncId;
                    }

                    // Either id still empty after syncing fails the deletion.
                    if(TextUtils.isEmpty(ownerCalendarId) || TextUtils.isEmpty(ownerEventId)) {
                        if(AppBuildConfig.debugEnabled) {
                            if(TextUtils.isEmpty(ownerCalendarId)) {
                                Log.d(TAG, "calendarId is null.");
                            } else {
                                Log.d(TAG, "eventId is null.");
                            }
                        }
                        return EventResults.Outcome.FAILURE;
                    }

                    // コメントを削除する
                    deleteCommentPhotos(client, storageService, accountId, ownerCalendarId, ownerEventId, original);

                    outcome = EventResults.Outcome.SUCCESS;

                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to upload comment.", e);
                    }
                } finally {
                    if(client != null) {
                        try {
                            client.close();
                        } catch (IOException e) {}
                    }
                }

                return outcome;
            }

            // Deletes storage files only for photo contents of the original that have both a
            // non-empty local value and a remote uri; each failure is logged and skipped. The
            // comment itself is then deleted on the server by the original's commentId.
            private void deleteCommentPhotos(CalendarApiClient client, IStorageService storageService, String accountId, String ownerCalendarId, String ownerEventId, ViewComment edited) throws Exception {
                edited = edited.copy();
                if(edited.contents != null && !edited.contents.isEmpty()) {
                    for(ViewContent content : edited.contents) {
                        if(ContentType.QUATEFEN_PHOTO.equals(ContentType.valueOfSelf(content.type))) {
                            // ジョルテ写真
                            if(content.localValue != null && !TextUtils.isEmpty(content.localValue)) {
                                // ストレージから削除
                                ContentItems.QuatefenPhotoItem item = ContentHelper.parseLink(content.value);
                                try {
                                    if(!TextUtils.isEmpty(item.uri)) {
                                        storageService.deleteFile(accountId, item.uri);
                                    }
                                } catch (Exception e) {
                                    if(AppBuildConfig.debugEnabled) {
                                        Log.d(TAG, "Failed to delete comment photos.", e);
                                    }
                                }
                            }
                        }
                    }
                }
                client.deleteComment(ownerCalendarId, ownerEventId, original.commentId);
            }

            protected void onResult(EventResults.Outcome outcome) {
                // As with the save, nothing is shown if the activity or fragment is gone; on
                // success the activity closes with RESULT_OK.
                super.onPostExecute(outcome);
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                if (activity == null || fragment == null) {
                    return;
                }
                if (!EventResults.Outcome.SUCCESS.equals(outcome)) {
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.error).setMessageId(R.string.comment__error_delete_explanation)
                            .setPositiveButton(R.string.ok);
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1, builder);
                    ActivityUtils.showDialog(activity, dialog);

                } else {
                    // 画面を閉じる
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code used in onClick. The permissions are checked again rather than
        // reading grantResults, and if either is still missing nothing happens.
        if(requestCode == 42) {
            FragmentActivity activity = getActivity();
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                PhotoGridDialog photos = PhotoGridDialog.newInstance(this, -1, getString(R.string.photo_select));
                ActivityUtils.showDialog(activity, photos);
            }
        } else {
            // Other request codes go to the base implementation.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onCancelled(int requestCode, Bundle params, DialogInterface dialog) {
        // Cancelling a dialog has no effect for any request code; the listed cases do nothing.
        switch(requestCode) {
            case DIALOG_REQUEST_CONFIRM_CLOSE:
                break;
            case DIALOG_REQUEST_CONFIRM_CONTENT_DELETE:
                break;
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle params, DialogInterface dialog) {
        // Dismissal likewise triggers nothing for any request code.
        switch(requestCode) {
            case DIALOG_REQUEST_CONFIRM_CLOSE:
            case DIALOG_REQUEST_CONFIRM_CONTENT_DELETE:
                break;
        }
    }

    /**
     * Hook asked after every change to the list; returning true here makes the trailing text check
     * always run, and a subclass can override it.
     */
    protected boolean shouldAppendBreak() {
        return true;
    }

    /**
     * Hook for subclasses: a non-empty message blocks the save in onClick and is shown to the
     * user; null means the comment is valid.
     */
    public String getValidationError() {
        // エラーなし
        return null;
    }
}
