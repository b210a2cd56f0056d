/*
 * Shows one calendar entry (a schedule, task or diary) together with its comments, and runs the
 * delete, complete, copy, edit and comment actions on it. The event id and an optional instance
 * date come from the arguments or the saved state; loadEvent reads the event and its calendar in
 * the background and then hands them to setCalendarAndEvent and updateButtons. setCalendarAndEvent
 * fills the calendar, eventData and permissionChecker fields, and every later action reads those
 * fields, so actions before the first load finishes do nothing. Confirmation dialogs and child
 * activities report back through request codes that onButtonClicked and onActivityResult switch
 * on. Deleting and completing run on background tasks that hold the activity and fragment only
 * weakly.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.billing2.BillingHolder;
import com.quatefen.open.billing2.BillingManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.OptionalAlertDialogFragment;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.StorageServiceProvider;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.ContentHelper;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.RepeatScheduleHelper;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.types.HourFormat;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * イベント詳細フラグメント
 */
public class EventDetailFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        OptionalAlertDialogFragment.CheckStateListener, JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback  {

    /** ログタグ */
    private static final String TAG = "";

    /**
     * Request codes for child activities started with startActivityForResult; onActivityResult
     * branches on the update, insert and comment codes only.
     */
    private static final int REQUEST_CODE_EVENT_UPDATE = 9;
    private static final int REQUEST_CODE_DIARY_UPDATE = 10;
    private static final int REQUEST_CODE_CLOUD_SETTING = 11;
    private static final int REQUEST_CODE_COMMENT = 15;
    private static final int REQUEST_CODE_EVENT_INSERT = 31;
    private static final int REQUEST_CODE_DIARY_INSERT = 32;
    /**
     * Request codes from this point on belong to dialogs; onButtonClicked, isChecked and
     * onCheckChanged dispatch on them, and the two error codes only identify the error dialogs.
     */
    private static final int REQUEST_CODE_DELETE = 257;
    private static final int REQUEST_CODE_DELETE_ERROR = 258;
    private static final int REQUEST_CODE_DELETE_REPEAT = 259;
    private static final int REQUEST_CODE_COMPLETE = 260;
    private static final int REQUEST_CODE_MODIFY_COMPLETE_ERROR = 261;
    private static final int REQUEST_CODE_COMPLETE_REPEAT = 262;
    private static final int REQUEST_CODE_DELETE_COMMENT = 263;

    /** イベントが保存されたときの結果コード */
    private static final int RESULT_CODE_SAVED = 5;
    /** イベントが削除されたときの結果コード */
    private static final int RESULT_CODE_DELETED = 6;

    /**
     * ロギング用タグを取得します。
     *
     * @return {@link #TAG}
     */
    static String getLogTag() {
        return TAG;
    }

    /**
     * The event id is always stored, and the instance date only when it is non-null, so an absent
     * "selected_date" key later means no particular instance is wanted; onCreateView reads both
     * keys with containsKey to tell absent from zero.
     */
    public static EventDetailFragment newInstance(long eventId, Long selectedDate) {
        Bundle args = new Bundle();
        args.putLong("", eventId);
        if(selectedDate != null) {
            args.putLong("selected_date", selectedDate);
        }
        EventDetailFragment fragment = new EventDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** 上部タイトル */
    private JTextView headerTitle;
    /** リストビュー */
    private JStickyHeaderListView listView;
    /** イベント表示ビュー */
    private EventListItemView eventView;
    /** コメントリスト */
    private EventCommentAdapter commentAdapter;

    /** 削除ボタン */
    private JButton deleteButton;
    /** 完了ボタン */
    private JButton completeButton;
    /** 複写ボタン */
    private JButton copyButton;
    /** 編集ボタン */
    private JButton editButton;
    /** コメントボタン */
    private JButton commentButton;
    /** コメントボタンのダミー */
    private View commentDummy;

    /**
     * イベントID
     */
    private Long eventId;
    /**
     * 特定のインスタンスを表示する指定
     */
    private Long selectedDate;
    /**
     * このイベントを含むカレンダー
     */
    private QuatefenContract.Calendar calendar;
    /**
     * イベントデータ
     */
    private EventData eventData;
    /**
     * 権限チェックユーティリティ
     */
    private PermissionChecker permissionChecker = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain every view looked up below, because the button fields
        // are used without null checks in onCreateView and updateButtons.
        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
        final Bundle args = getArguments();
        CalendarTime today = new CalendarTime();
        today.setNow();

        headerTitle = (JTextView) view.findViewById(R.id.header_title);
        listView = (JStickyHeaderListView) view.findViewById(R.id.list);
        deleteButton = (JButton) view.findViewById(R.id.delete);
        completeButton = (JButton) view.findViewById(R.id.complete);
        copyButton = (JButton) view.findViewById(R.id.copy);
        editButton = (JButton) view.findViewById(R.id.edit);
        commentButton = (JButton) view.findViewById(R.id.comment);
        commentDummy = view.findViewById(R.id.comment_dummy);

        // createAdapter also fills the eventView and commentAdapter fields, which updateAdapters
        // and refreshCommentList need later.
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener(this);

        // イベント情報の初期化
        eventId = null;
        // All event state is cleared first, so a recreated view never keeps a calendar, event or
        // permission check from an earlier load; they come back only once loadEvent finishes.
        selectedDate = null;
        calendar = null;
        eventData = null;
        // Saved state wins over the arguments, because onSaveInstanceState writes the current ids,
        // and completeEvent can replace eventId with the id of a newly created record.
        if (savedInstanceState != null) {
            // 画面回転等に備えて状態復元情報からイベント情報をとる
            eventId = savedInstanceState.containsKey("")
                    ? savedInstanceState.getLong("") : null;
            selectedDate = savedInstanceState.containsKey("selected_date")
                    ? savedInstanceState.getLong("selected_date") : null;
        } else if (args != null) {
            eventId = args.containsKey("")
                    ? args.getLong("") : null;
            selectedDate = args.containsKey("selected_date")
                    ? args.getLong("selected_date") : null;
        }

        // ボタンの初期化
        deleteButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an event id nothing is loaded, eventData stays null, and every button handler
        // returns at its null check.
        if(eventId != null) {
            // コンテンツの読み込み
            loadEvent(eventId, selectedDate);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Each value is written only when present, which matches the containsKey reads in
        // onCreateView.
        if(eventId != null) {
            out.putLong("", eventId);
        }
        if(selectedDate != null) {
            out.putLong("selected_date", selectedDate);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        switch (v == null ? -1 : v.getId()) {
            case R.id.delete:
                // 削除ボタン
                if(eventData == null) {
                    return;
                }

                // イベントの削除確認
                if(!TextUtils.isEmpty(eventData.syncRecurringParentId)) {
                    // 繰り返しイベントの場合は繰り返しの適用範囲を選択させる
                    final String items[] = RepeatScheduleHelper.getDefaultDeleteRepeatLabels(getActivity());
                    final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_CODE_DELETE_REPEAT,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.events__delete_repeat_schedule_title)
                                    .setItems(items));
                    ActivityUtils.showDialog(getActivity(), dialog);
                } else {
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_CODE_DELETE,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.confirm_delete)
                                    .setMessage(getString(R.string.confirm_delete_explanation))
                                    .setPositiveButton(R.string.yes)
                                    .setNegativeButton(R.string.no));
                    ActivityUtils.showDialog(getActivity(), dialog);
                }
                return;
            case R.id.complete:
                // 完了ボタン
                if(eventData == null) {
                    return;
                }

                // 繰り返しイベントの場合は繰り返しの適用範囲を選択させる
                if(!TextUtils.isEmpty(eventData.syncRecurringParentId)) {
                    // As with delete, a repeating instance shows a list of scopes, and the pick
                    // goes to onButtonClicked under REQUEST_CODE_COMPLETE_REPEAT.
                    final String items[] = RepeatScheduleHelper.getDefaultModifyRepeatLabels(getActivity());
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_CODE_COMPLETE_REPEAT,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.events__modify_complete_flg_repeat_schedule_title)
                                    .setItems(items));
                    ActivityUtils.showDialog(getActivity(), dialog);
                } else {
                    // 完了確認
                    if(GeneralSettings.getInstance().getBoolean("event_complete_noask", false)) {
                        // 警告なし
                        if(permissionChecker != null && permissionChecker.canDelete()) {
                            // Without the dialog the permission has to be checked here; on the
                            // dialog path onButtonClicked does the same check.
                            completeEvent(!eventData.complete, null);
                        }
                    } else {
                        // 完了状態を変更するか確認
                        String stateString = getString(!eventData.complete ? R.string.completed : R.string.uncompleted);
                        OptionalAlertDialogFragment dialog = OptionalAlertDialogFragment.show(this, REQUEST_CODE_COMPLETE,
                                new OptionalAlertDialogFragment.Builder()
                                        .setTitle(R.string.confirm)
                                        .setMessage(getString(R.string.events__confirm_modify_complete_flg_explanation, stateString))
                                        .setPositiveButton(R.string.yes)
                                        .setNegativeButton(R.string.no));
                        ActivityUtils.showDialog(getActivity(), dialog);
                    }
                }
                return;
            case R.id.copy:
                // 複写ボタン
                QuatefenContract.Calendar calendar = this.calendar;
                EventData eventData = this.eventData;
                if(calendar == null || eventData == null) {
                    return;
                }

                // イベント表示用データクラス
                EntryKind entryKind = EntryKind.valueOfSelf(eventData.kind);
                if(entryKind == null) {
                    return;
                }
                ViewEvent ve = new ViewEvent();
                // The copied ViewEvent is passed to the editor as the base for a new entry, under
                // the calendar of the current event.
                ve.copyFrom(eventData);

                Intent intent;
                switch(entryKind) {
                    case SCHEDULE:
                        // スケジュールの新規作成画面へ移動
                        intent = new Intent(getActivity(), EventEditActivity.class);
                        intent.putExtra("service_type", "quatefen");
                        intent.putExtra("calendar_id", new CalendarId(calendar));
                        intent.putExtra("arg_event_kind", entryKind.value());
                        intent.putExtra("arg_event_base", ve);
                        startActivityForResult(intent, REQUEST_CODE_EVENT_INSERT);
                        return;
                    case TASK:
                        // タスクの新規作成画面へ移動
                        ve.endDay = null;
                        ve.endMin = null;
                        ve.endTz = null;
                        intent = new Intent(getActivity(), EventEditActivity.class);
                        intent.putExtra("service_type", "quatefen");
                        intent.putExtra("calendar_id", new CalendarId(calendar));
                        intent.putExtra("arg_event_kind", entryKind.value());
                        intent.putExtra("arg_event_base", ve);
                        startActivityForResult(intent, REQUEST_CODE_EVENT_INSERT);
                        return;
                    case DIARY:
                        // 日記の新規作成画面へ移動
                        intent = new Intent(getActivity(), EventEditActivity.class);
                        intent.putExtra("service_type", "quatefen");
                        intent.putExtra("calendar_id", new CalendarId(calendar));
                        intent.putExtra("arg_event_kind", entryKind.value());
                        intent.putExtra("arg_event_base", ve);
                        startActivityForResult(intent, REQUEST_CODE_DIARY_INSERT);
                        return;
                    default:
                        return;
                }

            case R.id.edit:
                // 編集ボタン
                eventData = this.eventData;
                if(eventData == null) {
                    return;
                }
                entryKind = EntryKind.valueOfSelf(eventData.kind);
                if(entryKind == null) {
                    return;
                }

                Intent editIntent;
                switch(entryKind) {
                    case SCHEDULE:
                    case TASK:
                        // スケジュール・タスクの更新画面へ移動
                        editIntent = new Intent(getActivity(), EventEditActivity.class);
                        editIntent.putExtra("service_type", "quatefen");
                        // eventData.eventId is unboxed here, so a loaded event must carry a
                        // non-null id.
                        editIntent.putExtra("id", eventData.eventId.longValue());
                        editIntent.putExtra("arg_event_kind", entryKind.value());
                        // Only schedules and tasks pass the selected instance date; a diary is
                        // always edited as a whole.
                        editIntent.putExtra("selected_date", selectedDate);
                        startActivityForResult(editIntent, REQUEST_CODE_EVENT_UPDATE);
                        return;
                    case DIARY:
                        // 日記の更新画面へ移動
                        editIntent = new Intent(getActivity(), EventEditActivity.class);
                        editIntent.putExtra("service_type", "quatefen");
                        editIntent.putExtra("id", eventData.eventId.longValue());
                        editIntent.putExtra("arg_event_kind", entryKind.value());
                        startActivityForResult(editIntent, REQUEST_CODE_DIARY_UPDATE);
                        return;
                    default:
                        return;
                }
            case R.id.comment:
                // コメント追加ボタン
                calendar = this.calendar;
                eventData = this.eventData;
                if(calendar == null || eventData == null) {
                    return;
                }

                // When the feature store is not ready, the cloud settings screen opens instead of
                // the comment editor.
                if (!QuatefenApplication.getInstance().isFeatureStoreReady()) {
                    // クラウド設定がない場合は、設定を促す
                    Intent cloud = new Intent(getActivity(), CloudSettingActivity.class);
                    startActivityForResult(cloud, REQUEST_CODE_CLOUD_SETTING);
                    return;
                }

                // コメント追加
                Intent comment = new Intent(getActivity(), CommentEditActivity.class);
                comment.putExtra("calendar_id", calendar.rowId);
                comment.putExtra("event_id", eventData.eventId);
                // The account extra is added only when the event has a sync account.
                if(!TextUtils.isEmpty(eventData.syncAccount)) {
                    comment.putExtra("account_id", eventData.syncAccount);
                }
                startActivityForResult(comment, REQUEST_CODE_COMMENT);
                return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list mixes the event row with the comment rows, and only comment rows react to a
        // tap.
        Object object = parent.getItemAtPosition(position);
        if(object instanceof ViewComment) {
            final QuatefenContract.Calendar calendar = this.calendar;
            final EventData eventData = this.eventData;
            if(calendar == null || eventData == null) {
                return;
            }

            final PermissionChecker permissionChecker = this.permissionChecker;
            final ViewComment comment = (ViewComment) object;
            final ViewComment.User user = comment.user;
            // The tap is ignored unless the comment has a user and at least one of the two
            // permission checks passes for that user's account.
            if(permissionChecker == null || user == null || (!permissionChecker.canViewItem(user.account) && !permissionChecker.canEditItem(user.account))) {
                // 権限なし（不明）なら何もせずリターン
                return;
            }

            if(!QuatefenApplication.getInstance().isFeatureStoreReady()) {
                // ストレージ機能が利用不可ならなにもしない
                return;
            }

            // canViewItem is checked first, so the comment editor opens when both checks pass; the
            // delete confirmation shows only when canEditItem alone is true.
            if(permissionChecker.canViewItem(user.account)) {
                // コメント編集画面へ遷移する
                Intent intent = new Intent(getActivity(), CommentEditActivity.class);
                intent.putExtra("calendar_id", calendar.rowId);
                intent.putExtra("event_id", eventData.eventId);
                if(!TextUtils.isEmpty(eventData.syncAccount)) {
                    intent.putExtra("account_id", eventData.syncAccount);
                }
                intent.putExtra("comment", comment);
                startActivityForResult(intent, REQUEST_CODE_COMMENT);
                return;
            } else if(permissionChecker.canEditItem(user.account)) {
                // 削除を確認する

                StringBuilder message = new StringBuilder();
                // A null comment date gives a null timestamp, which is passed as is to setMillis
                // and formatShortDate.
                Long millis = comment.date == null ? null : comment.date.toTimestamp();
                CalendarTime dt = new CalendarTime();
                dt.setMillis(millis);
                // The time of day is given in minutes since midnight, so 14:30 gives 14 * 60 + 30
                // = 870.
                String time = QuatefenDateUtils.formatTimeAtZone(dt,
                        Integer.valueOf(dt.hour * 60 + dt.minute), dt.timezoneId, CalendarTime.getDefaultZoneId());
                // The device's 24-hour setting chooses HOUR_36; otherwise the time is shown in
                // 12-hour form.
                HourFormat format = DateFormat.is24HourFormat(getActivity()) ? HourFormat.HOUR_36 : HourFormat.HOUR_12;
                time = QuatefenDateUtils.formatTimeText(getActivity(), time, format);
                message.append(QuatefenDateUtils.formatShortDate(getActivity(), millis) + " " + time + "\n");
                // The user line shows the name followed by the login id in parentheses, for
                // example "Taro(taro01)", and is left out when both are empty.
                if(user != null && (!TextUtils.isEmpty(user.authnId) || !TextUtils.isEmpty(user.name))) {
                    String name = TextUtils.isEmpty(user.name) ? "" : user.name;
                    String authnId = TextUtils.isEmpty(user.authnId) ? "" : "(" + user.authnId + ")";
                    message.append(name + authnId + "\n");
                }
                // The date line is always appended above, so this check always passes and a blank
                // gap always comes before the explanation.
                if(message.length() > 0) {
                    message.append("\n\n");
                }
                message.append(getString(R.string.confirm_delete_explanation));

                Bundle extras = new Bundle();
                // The comment is stored in the dialog's data bundle, and onButtonClicked reads it
                // back as appendData under the same key.
                extras.putParcelable("arg_target_comment", comment);
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_CODE_DELETE_COMMENT,
                        new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.confirm_delete)
                                .setMessage(message.toString())
                                .setPositiveButton(R.string.ok)
                                .setNegativeButton(R.string.cancel)
                                .setData(extras));
                ActivityUtils.showDialog(getActivity(), dialog);
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_EVENT_UPDATE:
            case REQUEST_CODE_DIARY_UPDATE:
                // Only the saved and deleted result codes are handled; any other result leaves the
                // screen as it is.
                if(resultCode == RESULT_CODE_SAVED) {
                    // １つのイベントが更新された
                    Long changedEventId = eventId;
                    Long changedSelectedDate = selectedDate;

                    // 変更されたイベントの情報を取り込む
                    Bundle extras = data == null ? null : data.getExtras();
                    if(extras != null) {
                        // The returned id and date are used only when both are Long values;
                        // otherwise the current eventId and selectedDate are reloaded.
                        if(extras.get("id") instanceof Long
                                && extras.get("selected_date") instanceof Long) {
                            changedEventId = (Long) extras.get("id");
                            changedSelectedDate = (Long) extras.get("selected_date");
                        }
                    }

                    // イベントのリロード
                    loadEvent(changedEventId, changedSelectedDate);
                    // The saved code is passed on to the host activity, so the screen that opened
                    // it learns of the change.
                    getActivity().setResult(RESULT_CODE_SAVED);
                } else if(resultCode == RESULT_CODE_DELETED) {
                    // イベントが削除された
                    getActivity().setResult(RESULT_CODE_DELETED);
                    // The event no longer exists, so this screen closes and reports the deletion
                    // upward.
                    getActivity().finish();
                }
                break;
            case REQUEST_CODE_EVENT_INSERT:
                // Any of these codes from the insert screen, including 4, is passed on unchanged
                // and this screen closes.
                if(resultCode == 4 || resultCode == RESULT_CODE_SAVED || resultCode == RESULT_CODE_DELETED) {
                    // 作成画面の結果をそのまま返して終了する
                    getActivity().setResult(resultCode);
                    getActivity().finish();
                }
                break;
            case REQUEST_CODE_COMMENT:
                if(resultCode == Activity.RESULT_OK) {
                    // Only the comment list is reloaded; the event row stays as it is.
                    refreshCommentList();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle appendData, DialogInterface dialog, int which) {
        switch(requestCode) {
            case REQUEST_CODE_COMPLETE:
                // 完了状態を更新するか確認するダイアログでOKされたので更新する
                if(which == DialogInterface.BUTTON_POSITIVE && permissionChecker != null && permissionChecker.canDelete()) {
                    completeEvent(!eventData.complete, null);
                }
                return;
            case REQUEST_CODE_COMPLETE_REPEAT:
                // 完了状態の適用範囲が選択された
                dialog.dismiss();
                if(permissionChecker != null && permissionChecker.canDelete()) {
                    // 選択を繰り返しスコープへ変換する
                    RepeatScheduleHelper.RepeatScope repeatScope = RepeatScheduleHelper.RepeatScope.valueOfSelf((Integer) which);
                    completeEvent(!eventData.complete, repeatScope);
                }
                return;
            case REQUEST_CODE_DELETE:
                // 削除確認でOKされた
                if(which == DialogInterface.BUTTON_POSITIVE && permissionChecker != null && permissionChecker.canShare()) {
                    deleteEvent(null);
                }
                return;
            case REQUEST_CODE_DELETE_REPEAT:
                // 削除範囲が選択された
                dialog.dismiss();
                if (permissionChecker != null && permissionChecker.canShare()) {
                    RepeatScheduleHelper.RepeatScope repeatScope = RepeatScheduleHelper.RepeatScope.valueOfSelf((Integer) which);
                    deleteEvent(repeatScope);
                }
                return;
            case REQUEST_CODE_DELETE_COMMENT:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // This is the comment stored under "arg_target_comment" when the confirmation
                    // was built in onItemClick.
                    ViewComment comment = appendData.getParcelable("arg_target_comment");
                    deleteComment(eventData.calendarId, eventData.eventId, comment);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle appendData, DialogInterface dialog) {
    }

    @Override
    public void onCancelled(int requestCode, Bundle appendData, DialogInterface dialog) {
    }

    @Override
    public boolean isChecked(int requestCode, Bundle appendData) {
        // The checkbox in the completion dialog starts from the saved no-ask flag; every other
        // dialog starts unchecked.
        switch(requestCode) {
            case REQUEST_CODE_COMPLETE:
                return GeneralSettings.getInstance().getBoolean("event_complete_noask", false);
            case REQUEST_CODE_COMPLETE_REPEAT:
                return false;
            case REQUEST_CODE_DELETE_COMMENT:
                return false;
            default:
                return false;
        }
    }
    @Override
    public void onCheckChanged(int requestCode, Bundle appendData, boolean isChecked) {
        switch(requestCode) {
            case REQUEST_CODE_COMPLETE:
                // 完了確認ダイアログについて、確認しないにチェックが変更された
                GeneralSettings.getInstance().putBoolean("event_complete_noask", isChecked);
                return;
            case REQUEST_CODE_COMPLETE_REPEAT:
                return;
            case REQUEST_CODE_DELETE_COMMENT:
                return;
            default:
                return;
        }
    }

    /**
     * アダプター生成
     *
     * @return アダプター
     */
    private se.emilsjolander.stickylistheaders.StickyListHeadersAdapter createAdapter() {
        // The section adapter lists the single event row first and the comments after it, so a
        // list position can land on either kind of row.
        SectionAdapter mergeAdapter = new SectionAdapter(getActivity());
        eventView = new EventListItemView(getActivity());
        eventView.setFragment(this);
        mergeAdapter.addAdapter(eventView);
        commentAdapter = new EventCommentAdapter(getActivity());
        commentAdapter.setHost(this);
        mergeAdapter.addAdapter(commentAdapter);
        return mergeAdapter;
    }

    /**
     * アダプターを更新する
     *
     * @param calendar カレンダー
     * @param eventData イベントデータ
     */
    private void updateAdapters(QuatefenContract.Calendar calendar, EventData eventData) {
        se.emilsjolander.stickylistheaders.StickyListHeadersAdapter adapter = listView == null ? null : listView.getAdapter();
        // Nothing is refreshed unless the list's adapter is a MergeAdapter, which is the type
        // notifyDataSetChanged is called on below.
        if(!(adapter instanceof com.commonsware.cwac.merge.MergeAdapter)) {
            return;
        }

        // イベント
        if(eventView != null) {
            // The event row is cleared and then refilled, so it always holds only the event from
            // the latest load.
            eventView.clear();
            eventView.add(eventData);
        }

        // コメント
        if(commentAdapter != null) {
            // The comment adapter reloads its comments by event id, and gets null when no event is
            // set.
            commentAdapter.loadEvent(eventData == null ? null : eventData.eventId);
        }

        ((com.commonsware.cwac.merge.MergeAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * コメント一覧アダプターを更新する
     *
     */
    private void refreshCommentList() {
        // Unlike updateAdapters, this leaves the event row alone and reloads only the comments of
        // the current eventData.
        se.emilsjolander.stickylistheaders.StickyListHeadersAdapter adapter = listView == null ? null : listView.getAdapter();
        if(!(adapter instanceof com.commonsware.cwac.merge.MergeAdapter)) {
            return;
        }

        // コメント
        if(commentAdapter != null) {
            commentAdapter.loadEvent(eventData == null ? null : eventData.eventId);
        }

        ((com.commonsware.cwac.merge.MergeAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * イベント情報および関連する情報を読み込む
     *
     * @param eventId イベントID
     * @param selectedDate 選択された日付
     */
    private void loadEvent(final long eventId, final Long selectedDate) {
        // カレンダーとイベントを非同期で読み込み
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        // compute reads the event and its calendar from the database and returns them as a pair;
        // onPostExecute then applies the pair to the fragment.
        new ParallelAsyncTask<Void, Void, Pair<QuatefenContract.Calendar, EventData>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Pair<QuatefenContract.Calendar, EventData> compute(Void... params) {
                // If the activity has been collected, compute returns null, and onPostExecute then
                // handles it like a missing event.
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                QuatefenContract.Calendar calendar = null;
                EventData eventData = null;
                EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
                EntityCursor<EventData> cursor = null;
                try {
                    Uri uri;
                    String[] whereValues;
                    String sortKey;
                    String whereKey;
                    // With no date, or a negative one, the plain event row is read by its row id;
                    // otherwise the series is expanded over a short window around the selected
                    // date.
                    if(selectedDate == null || selectedDate < 0) {
                        // 通常（非選択）のイベント
                        uri = dao.getNotTimelineUri();
                        whereValues = SqlUtils.valuesToStringArray(eventId);
                        whereKey = "events._id=?";
                        sortKey = null;
                    } else {
                        // 選択された繰り返しイベントのインスタンス
                        CalendarTime ct = new CalendarTime();
                        // The time of day is cleared and the day moved back by one to get the
                        // window start; two days forward minus one second gives the end. For a
                        // selected date of the 10th at 14:00, this spans the 9th at 00:00:00 to
                        // the 10th at 23:59:59, provided toMillis normalises the out-of-range
                        // fields.
                        ct.setMillis(selectedDate == null ? System.currentTimeMillis() : selectedDate);
                        ct.hour = ct.minute = ct.second = 0;
                        ct.day--;
                        long start = ct.toMillis(true);
                        ct.day += 2;
                        ct.second--;
                        long end = ct.toMillis(true);
                        uri = dao.getWhenUri(start, end);
                        whereValues = SqlUtils.valuesToStringArray(eventId);
                        whereKey = "event_id=?";
                        sortKey = "expand_begin, expand_end";
                    }

                    // The expanded query is sorted by expansion start and end, so the earliest
                    // matching instance is checked first.
                    cursor = dao.query(activity, uri, whereKey, whereValues, sortKey);
                    while(cursor != null && cursor.moveToNext()) {
                        eventData = cursor.getEntity();

                        // The first row with no expansion start, or whose start equals
                        // selectedDate exactly, is kept; on the plain path selectedDate is null or
                        // negative, so only a row with a null expandBegin can match.
                        if(eventData.expandBegin == null || eventData.expandBegin.equals(selectedDate)) {
                            // 同じキーのイベントが複数返ってくることがあるので、一番先頭のイベントを採用する
                            EventAppearanceCache.preload(activity, eventData);
                            break;
                        }

                        // 絞り込んだインスタンス以外のインスタンスは無視する
                        eventData = null;
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even if reading an entity
                    // throws.
                    if(cursor != null) {
                        cursor.close();
                    }
                }

                // The calendar is looked up only when an event was found, so the pair carries a
                // null calendar whenever the event is null.
                if(eventData != null) {
                    CalendarDao cDao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
                    calendar = cDao.findById(activity, eventData.calendarId.longValue());
                }

                return new Pair<>(calendar, eventData);
            }

            @Override
            protected void onPostExecute(Pair<QuatefenContract.Calendar, EventData> result) {
                super.onPostExecute(result);
                final QuatefenContract.Calendar calendar = result == null ? null : result.first;
                final EventData eventData = result == null ? null : result.second;
                // A missing event, whether it was deleted or not found, closes the whole activity
                // instead of showing an empty screen.
                if(eventData == null) {
                    // リロードしたイベントが取得できないのでActivityを終了して戻る
                    Activity activity = activityRef.get();
                    if(activity  != null) {
                        activity.finish();
                    }
                    return;
                }

                // 抽出したカレンダー・イベントを設定
                setCalendarAndEvent(calendar, eventData);

                // ボタンなど表示状態の更新
                updateButtons(calendar, eventData);
            }
        }.execute();
    }

    /**
     * イベント詳細画面上の表示を変更するカレンダー・イベントを設定する
     * @param calendar カレンダー
     * @param eventData イベントデータ
     */
    private void setCalendarAndEvent(QuatefenContract.Calendar calendar, EventData eventData) {
        this.calendar = calendar;
        this.eventData = eventData;

        // 権限取得
        if(this.calendar != null && this.eventData != null) {
            // Permissions are worked out from both the calendar and the event; if either is
            // missing, the checker is cleared, and every action guarded by it then does nothing.
            this.permissionChecker = com.quatefen.open.util.ActivityUtils.eventPermissionsFor(getActivity(), this.calendar, this.eventData);
        } else {
            this.permissionChecker = null;
        }
    }

    /**
     * ボタンなど各種表示状態を設定する
     * @param calendar カレンダー
     * @param eventData イベントデータ
     */
    private void updateButtons(QuatefenContract.Calendar calendar, EventData eventData) {
        PermissionChecker permissionChecker = this.permissionChecker;
        // Edit and complete are shown only when canDelete() passes, and delete only when
        // canShare() passes; INVISIBLE keeps their layout space.
        editButton.setVisibility(permissionChecker == null || !permissionChecker.canDelete() ? View.INVISIBLE : View.VISIBLE);
        completeButton.setVisibility(permissionChecker == null || !permissionChecker.canDelete() ? View.INVISIBLE : View.VISIBLE);
        deleteButton.setVisibility(permissionChecker == null || !permissionChecker.canShare() ? View.INVISIBLE : View.VISIBLE);
        // Without canExport() the comment button is removed, and a dummy view takes its place to
        // keep the layout.
        if(permissionChecker == null || !permissionChecker.canExport()) {
            commentButton.setVisibility(View.GONE);
            commentDummy.setVisibility(View.VISIBLE);
        } else {
            commentButton.setVisibility(View.VISIBLE);
            commentDummy.setVisibility(View.GONE);
        }

        // 上部タイトル更新
        if(headerTitle != null) {
            // The title is the calendar's display name, followed by the theme name in parentheses
            // when the calendar has a theme provider with a name.
            ThemeSettings.Provider theme = calendar == null ? null : ViewCalendar.getProvider(calendar);
            Context context = headerTitle.getContext();
            String title = "";

            // アカウント種別
            if(calendar != null && calendar.name != null) {
                title += ViewCalendar.getDisplayName(context, calendar);
            }

            // テーマ
            if(theme != null && theme.name != null) {
                title += " (" + context.getString(R.string.offer) + " : " + theme.name + ")";
            }

            headerTitle.setText(title);
        }

        // ボタン更新
        if(completeButton != null) {
            Context context = completeButton.getContext();
            // Only schedules and tasks get a complete button, labelled with the state it would
            // switch to; other kinds hide it.
            if(EntryKind.SCHEDULE.equals(EntryKind.valueOfSelf(eventData.kind)) || EntryKind.TASK.equals(EntryKind.valueOfSelf(eventData.kind))) {
                // タスク・スケジュールのみ完了動作を許可する
                completeButton.setText(context.getString(eventData.complete ? R.string.uncompleted : R.string.completed));
            } else {
                completeButton.setVisibility(View.INVISIBLE);
            }
            // 完了可能スケジュールの表示設定が無効な場合は完了ボタンを出さない
            if(!GeneralSettings.getInstance().getBoolean("display_setting_completable_schedule", false)) {
                completeButton.setVisibility(View.INVISIBLE);
            }
        }
        if(copyButton != null) {
            Context context = copyButton.getContext();
            // Copy is hidden for calendars that are subscribed (by the subscribing flag or by
            // ViewCalendar.isSubscribed) or that isStrayCalendar reports true for; otherwise only
            // schedules and tasks can be copied.
            if(calendar != null
                    && ((calendar.subscribing != null && calendar.subscribing)
                    || ViewCalendar.isSubscribed(context, calendar.type, calendar.syncId)
                    || ViewCalendar.isStrayCalendar(context, calendar.type, calendar.syncId))) {
                copyButton.setVisibility(View.GONE);
            } else {
                // スケジュールとタスクのみ複写可能
                if(EntryKind.SCHEDULE.equals(EntryKind.valueOfSelf(eventData.kind)) || EntryKind.TASK.equals(EntryKind.valueOfSelf(eventData.kind))) {
                    copyButton.setVisibility(View.VISIBLE);
                } else {
                    copyButton.setVisibility(View.GONE);
                }
            }
        }

        // リストの表示状態を更新する
        updateAdapters(calendar, eventData);
    }

    /**
     * イベントを削除する。
     *
     * @param repeatScope 繰り返しスケジュールに適用する範囲。繰り返しでないイベントはnull
     */
    public void deleteEvent(final RepeatScheduleHelper.RepeatScope repeatScope) {
        // The event fields are read on the calling thread before the task starts; originalId and
        // originalTime are null when no event is loaded.
        final EventData data = eventData;
        final Long eventId = this.eventId;
        final String originalId = data == null ? null : data.syncRecurringParentId;
        final Long originalTime = data == null ? null : data.recurringParentBegin;
        final Long selectedDate = this.selectedDate;
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    // 何もしない
                    return false;
                }
                try {
                    // The local deletion's result becomes the task's result, but an exception from
                    // the manager calls that follow still makes the task report false.
                    boolean result = RepeatScheduleHelper.deleteLocalRepeat(activity.getApplicationContext(), eventId, originalId, originalTime, selectedDate, repeatScope);

                    BillingManager manager = BillingHolder.getManager(activity);
                    BillingHolder.setManager(manager, false, true);
                    CalendarId calendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, eventData.calendarId);
                    // A null scope and ALL lead to the same unsubscribe call for the whole event.
                    if(repeatScope == null) {
                        // 繰り返しイベントではない
                        manager.unsubscribe(activity, calendarId, eventId);
                    } else {
                        switch(repeatScope) {
                            case ALL:
                                // すべてのイベント
                                manager.unsubscribe(activity, calendarId, eventId);
                                break;
                            case SELECTED:
                                // 選択されたイベントのみ
                                int jdn = CalendarTime.julianDayOf(selectedDate);
                                Pair<Integer, Integer> durationDays = Pair.create(jdn, jdn);
                                manager.purchase(activity, durationDays, calendarId, eventId);
                                break;
                            case FOLLOWING:
                                // このイベント以降のイベント
                                Pair<Integer, Integer> durationDays1 = Pair.create(CalendarTime.julianDayOf(selectedDate), -1);
                                manager.purchase(activity, durationDays1, calendarId, eventId);
                                break;
                        }
                    }
                    return result;
                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to delete.", e);
                    }
                    return false;
                }
            }
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                FragmentActivity activity = (FragmentActivity) activityRef.get();
                // A false or null result shows the error dialog and keeps the screen open.
                if (aBoolean == null || !aBoolean) {
                    // 削除できなかったのでエラーダイアログを出す
                    Fragment fragment = fragmentRef.get();
                    if(activity != null && fragment != null) {
                        ActivityUtils.showDialog(activity,
                                JAlertDialogFragment.newInstance(fragment, REQUEST_CODE_DELETE_ERROR,
                                        new JAlertDialogFragment.Builder()
                                                .setTitleId(R.string.error)
                                                .setMessageId(R.string.error_delete_explanation)
                                                .setPositiveButton(R.string.ok)));
                    }
                    return;
                }

                // 削除できたので前の画面に戻る
                if(activity != null) {
                    activity.setResult(RESULT_CODE_DELETED);
                    activity.finish();
                }
            }
        }.execute();
    }

    /**
     * イベントの完了状態を変更する。
     *
     * @param isComplete 完了の場合はtrue
     * @param repeatScope 繰り返しスケジュールに適用する範囲。繰り返しでないイベントはnull
     */
    public void completeEvent(final boolean isComplete, final RepeatScheduleHelper.RepeatScope repeatScope) {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        // The event is captured when the task is created, so a reload that runs meanwhile does not
        // change which record gets modified.
        final EventData target = eventData;
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                FragmentActivity activity = (FragmentActivity) activityRef.get();
                if(activity == null) {
                    return null;
                }

                try {
                    // The helper returns the id of the record that now holds the completion state;
                    // that id is used for the reload, and null means failure.
                    return RepeatScheduleHelper.createLocalException(activity.getApplicationContext(), target, isComplete, repeatScope);
                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to modify complete.", e);
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                FragmentActivity activity = (FragmentActivity) activityRef.get();
                Fragment fragment = fragmentRef.get();
                if(activity != null && fragment != null) {
                    if(result == null) {
                        // 完了状態の更新ができなかった
                        String typeString = EntryKind.TASK.equals(EntryKind.valueOfSelf(target.kind)) ? activity.getString(R.string.task) : activity.getString(R.string.schedule);
                        String message = activity.getString(R.string.events__error_update_event, typeString);
                        ActivityUtils.showDialog(activity,
                                JAlertDialogFragment.newInstance(fragment, REQUEST_CODE_MODIFY_COMPLETE_ERROR,
                                        new JAlertDialogFragment.Builder()
                                                .setTitleId(R.string.error)
                                                .setMessage(message)
                                                .setPositiveButton(R.string.ok)));
                    } else {
                        // 更新できたので表示上のイベントを更新する
                        eventId = result;
                        loadEvent(result, selectedDate);
                    }
                    // The saved code is set whenever the activity and fragment are still alive,
                    // after either branch above.
                    activity.setResult(RESULT_CODE_SAVED);
                }
            }
        }.execute();
    }

    /**
     * コメントを削除する
     *
     * @param calendarId カレンダーID
     * @param eventId イベントID
     * @param comment コメント
     */
    public void deleteComment(final Long calendarId, final Long eventId, final ViewComment comment) {
        // The dialog task is given the activity and this fragment; onPostExecute reads both back
        // and does nothing if either is gone.
        new DialogAsyncTask<Void, Void, EventResults.Outcome>(getActivity(), this) {
            @Override
            protected EventResults.Outcome doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                // Deleting needs a storage service, so an activity that does not provide
                // StorageServiceProvider fails at once.
                if(activity == null || !(activity instanceof StorageServiceProvider)) {
                    return EventResults.Outcome.FAILURE;
                }
                IStorageService storage = ((StorageServiceProvider) activity).getStorageService();
                // The calendar and event are read again from the database by row id, so the stored
                // sync ids are used rather than the copy shown on screen.
                QuatefenContract.Calendar calendar = calendarId == null ? null
                        : DaoManager.getDao(QuatefenContract.Calendar.class).findById(activity, calendarId.longValue());
                QuatefenContract.Event event = eventId == null ? null
                        : DaoManager.getDao(QuatefenContract.Event.class).findById(activity, eventId.longValue());
                if (calendar == null || event == null) {
                    return EventResults.Outcome.FAILURE;
                }
                CalendarApiClient client = null;
                try {
                    AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                    AccountContext ctx = new AccountContext(activity, transport);

                    String accountId = QuatefenApplication.getInstance().getAccountId();
                    // If the calendar names an owner account and the transport knows that account,
                    // the owner's account is used instead of the app's current account.
                    if(!TextUtils.isEmpty(calendar.ownerAccount)
                            && transport.getAccount(calendar.ownerAccount) != null) {
                        // sharedWithのアカウント情報があるなら、現在のアカウント設定ではなくsharedWithのアカウントを使用する
                        accountId = calendar.ownerAccount;
                    }
                    client = new CalendarApiClient(ctx, accountId);

                    // カレンダーのsyncidが必須なのでセットする
                    String calendarId = calendar.syncId;
                    // Without a remote calendar id, one sync of this calendar is tried, and the
                    // calendar is then re-read for its sync id.
                    if(TextUtils.isEmpty(calendarId)) {
                        // カレンダーのsyncidが設定されていないので、同期を試みる
                        SyncScheduler.syncCalendar(ctx, calendar.rowId.longValue(), AppBuildConfig.cloudServiceDefaultReadTimeout);
                        // 同期を試みた結果のカレンダーデータ
                        QuatefenContract.Calendar resyncedCalendar = DaoManager.getDao(QuatefenContract.Calendar.class)
                                .findById(activity, calendar.rowId.longValue());
                        if(resyncedCalendar != null) {
                            calendarId = resyncedCalendar.syncId;
                        }
                    }

                    // イベントのownerIdが必須なのでセットする
                    String ownerId = event.syncId;
                    // Without a remote event id, the event is uploaded once and then re-read; if
                    // either id is still empty, the delete fails below.
                    if(TextUtils.isEmpty(ownerId)) {
                        // イベントのownerIdが設定されていないので、同期を試みる
                        SyncScheduler.uploadEvent(ctx, event.rowId.longValue(), AppBuildConfig.cloudServiceDefaultReadTimeout);
                        // 同期を試みた結果のイベントデータ
                        QuatefenContract.Event resyncedEvent = DaoManager.getDao(QuatefenContract.Event.class)
                                .findById(activity, event.rowId.longValue());
                        if(resyncedEvent != null) {
                            ownerId = resyncedEvent.syncId;
                        }
                    }

                    // The remote delete runs only when both remote ids are known; any exception it
                    // throws is caught below and reported as FAILURE.
                    if(!TextUtils.isEmpty(calendarId) && !TextUtils.isEmpty(ownerId)) {
                        deleteRemoteComment(client, storage, accountId, calendarId, ownerId, comment);
                        return EventResults.Outcome.SUCCESS;
                    } else {
                        if(AppBuildConfig.debugEnabled) {
                            if(TextUtils.isEmpty(calendarId)) {
                                Log.d(getLogTag(), "calendarId is null.");
                            } else {
                                Log.d(getLogTag(), "eventId is null.");
                            }
                        }
                        return EventResults.Outcome.FAILURE;
                    }
                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to upload comment.", e);
                    }
                } finally {
                    // The client is closed in finally on every path, and an IOException from close
                    // is ignored.
                    if(client != null) {
                        try {
                            client.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return EventResults.Outcome.FAILURE;
            }
            private void deleteRemoteComment(final CalendarApiClient client, final IStorageService storage, final String accountId,
                                             final String calendarId, final String eventId, final ViewComment comment)
                    throws Exception {
                // The attachment loop works on a copy of the comment, and the remote comment is
                // then deleted by the original's commentId.
                ViewComment target = comment.copy();
                // 添付ファイル削除
                if(target.contents != null && !target.contents.isEmpty()) {
                    for(ViewContent content : target.contents) {
                        // Only photo attachments that have a local value are removed from storage;
                        // all others are skipped.
                        if(!ContentType.QUATEFEN_PHOTO.equals(ContentType.valueOfSelf(content.type)) ||  TextUtils.isEmpty(content.localValue)) {
                            continue;
                        }

                        ContentItems.QuatefenPhotoItem photoItem = ContentHelper.parseLink(content.value);
                        // A failure to delete one photo is ignored, so the remaining photos and
                        // the comment itself are still deleted.
                        try {
                            if(!TextUtils.isEmpty(photoItem.uri)) {
                                storage.deleteFile(accountId, photoItem.uri);
                            }
                        } catch (Exception e) {
                            // 添付ファイルの削除に失敗したことは無視してコメント削除をつづける
                            if(AppBuildConfig.debugEnabled) {
                                Log.d(getLogTag(), "Failed to delete comment photos.", e);
                            }
                        }
                    }
                }
                // コメント本体を削除する
                client.deleteComment(calendarId, eventId, comment.commentId);
            }
            @Override
            protected void onPostExecute(EventResults.Outcome outcome) {
                super.onPostExecute(outcome);
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                // If the activity or fragment is gone, neither the error dialog nor the refresh
                // happens.
                if (activity == null || fragment == null) {
                    return;
                }
                // The error dialog uses request code -1, which onButtonClicked handles in its
                // default case by doing nothing.
                if (!EventResults.Outcome.SUCCESS.equals(outcome)) {

                    // コメント削除に失敗したので、その旨表示する。
                    ActivityUtils.showDialog(activity,
                            JAlertDialogFragment.newInstance(fragment, -1,
                                    new JAlertDialogFragment.Builder()
                                            .setTitleId(R.string.error)
                                            .setMessageId(R.string.comment__error_delete_explanation)
                                            .setPositiveButton(R.string.ok)));
                    return;
                }

                // コメント一覧を更新する
                refreshCommentList();
            }
        }.execute();
    }
}
