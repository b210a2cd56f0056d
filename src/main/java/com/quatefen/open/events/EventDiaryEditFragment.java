/*
 * Edits a diary entry. onCreateView builds the widgets, then restores either the saved instance
 * state or the event passed in the arguments. The begin date, time of day and time zone live in
 * one shared ViewTime, which the date, time and time-zone dialog callbacks create on demand and
 * update. Calendar tags are kept twice, as loaded and as edited, so that saving can tell whether
 * the calendar's own tag list must be rewritten. On create or edit, a permission check and title
 * validation come first, then reloadContent builds a ViewEvent on the UI thread, stores it in a
 * background task, and either shows an error dialog or sets the activity result.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.EventRepository;
import com.quatefen.open.calendarset.HistoryStore;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.FieldKind;
import com.quatefen.open.dialog.AddEventItemFragment;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.dialog.DatePickerFragment;
import com.quatefen.open.dialog.PhotoGridDialog;
import com.quatefen.open.dialog.TagListDialog;
import com.quatefen.open.dialog.TimeEditDialog;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_db.QuatefenContract.Event;
import com.quatefen.sdk_db.QuatefenContract.EventContent;
import com.quatefen.sdk_db.QuatefenContract.EventReminder;
import com.quatefen.sdk_db.QuatefenContract.EventTag;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * エントリ（日記）編集フラグメント
 */
public class EventDiaryEditFragment extends EventEditBaseFragment implements
View.OnClickListener, View.OnKeyListener,
TimeEditDialog.OnTimeEditListener, DatePickerFragment.OnDatePickerDialogListener,
AddEventItemFragment.BreakListener, AddEventItemFragment.TimezoneListener, AddEventItemFragment.TitleListener {

    /**
     * Used only by the save-failure log call, and that call only runs when
     * AppBuildConfig.debugEnabled is true.
     */
    private static final String TAG = "f";

    //----------------------------------------------------------------
    // コンポーネント
    //----------------------------------------------------------------
    private JTextView headerTitle;

    /** タイトル */
    private LinearLayout titleContainer;
    /**
     * Its text is read only while titleContainer is visible; see getTitleText.
     */
    private EditText titleEdit;
    /** カレンダーセットボタン */
    private JButton calendarSelectButton;
    /**
     * Shows the same calendar summary text as calendarSelectButton, but it is never hidden in edit
     * mode.
     */
    private JTextView calendarNameView;
    /** 日付ボタン */
    private JButton dateButton;
    /** 時刻ボタン */
    private JButton timeButton;
    /** タグのコンテナ */
    private LinearLayout tagsContainer;
    /** ドキュメントのコンテナ */
    private LinearLayout contentsContainer;
    /** 作成ボタン */
    private JButton createButton;
    /** 編集ボタン */
    private JButton editButton;
    /** タグボタン */
    private JButton tagButton;
    /** フォトボタン */
    private JButton photoButton;
    /** アドバンスド */
    private JButton addButton;

    //----------------------------------------------------------------
    // タグ
    //----------------------------------------------------------------
    /** カレンダータグ */
    private final ArrayList<String> originalCalendarTags = new ArrayList<String>();
    /**
     * The edited copy of the calendar's tags. reloadContent compares it with originalCalendarTags
     * to decide whether to rewrite the calendar's tags, addContentUris replaces it, and both lists
     * are written to instance state.
     */
    private final ArrayList<String> calendarTags = new ArrayList<String>();

    //----------------------------------------------------------------
    // 内部データ
    //----------------------------------------------------------------
    private ViewEvent baseEvent;
    /** 開始日時 */
    private ViewTime viewTime;

    /**
     * Its value() becomes ViewEvent.kind in buildViewEvent.
     */
    @Override
    public EntryKind getStyleSettings() {
        return EntryKind.DIARY;
    }

    /**
     * Always true. The value is passed on to TimeEditDialog.newInstance when the time button is
     * clicked.
     */
    @Override
    protected boolean isReadOnly() {
        return true;
    }

    /**
     * Builds a new snapshot from the current widgets on every call, so nothing is cached between
     * calls.
     */
    @Override
    protected AbstractViewValue getViewValue() {
        return buildViewEvent();
    }

    /**
     * ViewEventを作成する。
     * <p>本メソッドはViewEventの作成のみを行う。
     * DBへの保存は呼び出し元クラスの責務である。
     */
    protected ViewEvent buildViewEvent() {
        // Starts from event.copy() when an event is loaded, or from a new ViewEvent otherwise, and
        // then overwrites the fields this screen edits. colorScheme and type are filled only when
        // they are empty.
        final ViewEvent event = getEvent();
        final ViewEvent viewEvent = event == null ? new ViewEvent() : event.copy();

        // Both stay null when no date or time has been set, and then beginDay and beginTz are
        // stored as null.
        String beginTz = null;
        CalendarTime beginTime = null;
        if (this.viewTime != null) {
            beginTz = this.viewTime.timeZone;
            // An empty or null zone falls back to TimeZoneManager's default zone id, so a ViewTime
            // without a zone still gets a concrete beginTz.
            if (TextUtils.isEmpty(beginTz)) {
                beginTz = TimeZoneManager.getInstance().getDefaultZoneId();
            }
            beginTime = new CalendarTime(beginTz);
        }

        // The month stored in viewTime is lowered by one before computeDayNumber; for example,
        // month 3 is passed as 2. beginDay is null whenever viewTime is null.
        final Integer beginDay = beginTime == null ? null : TimeUtils2.computeDayNumber(this.viewTime.year, this.viewTime.month - 1, this.viewTime.day, this.viewTime.minutes, beginTz, beginTime);

        final CalendarId _calendarId = getCalendarId();

        viewEvent.id = getEventId();
        // Only Quatefen-type calendar ids are stored; any other id, or none, leaves calendarId null.
        viewEvent.calendarId = _calendarId != null && _calendarId.isQuatefenType() ? _calendarId.calendarValue : null;
        viewEvent.kind = getStyleSettings().value();
        viewEvent.beginDay = beginDay;
        // Null either when no ViewTime exists or when the time was cleared through onTimeCleared.
        viewEvent.beginMin = this.viewTime == null ? null : this.viewTime.minutes;
        viewEvent.beginTz = beginTz;
        // Null while the title row is hidden, even if the EditText still holds text.
        viewEvent.title = getTitleText();
        // A scheme already present on the copied event is kept; only an empty one defaults to
        // GREGORIAN.
        if (TextUtils.isEmpty(viewEvent.colorScheme)) {
            viewEvent.colorScheme = CalendarSystem.GREGORIAN.value();
        }
        // Because type defaults to QUATEFEN_EVENTS here, a new event always takes the legacy-type
        // branch below.
        if (TextUtils.isEmpty(viewEvent.type)) {
            viewEvent.type = CalendarSource.QUATEFEN_EVENTS.value();
        }
        viewEvent.tags = collectTags();
        viewEvent.contents = collectContents();

        // レガシーイベントタイプを設定する
        if (CalendarSource.QUATEFEN_EVENTS.equals(CalendarSource.valueOfSelf(viewEvent.type))) {
            // The extension JSON is read as a map, or a new map is used when it parses to null.
            // The "legacy" key is set from the calendar's entry type or removed, and the other
            // keys are kept.
            final Map<Object, Object> map = JsonUtils.fromJson(viewEvent.extension, new TypeReference<Map<Object, Object>>() {});
            final Map<Object, Object> newObj = map == null ? new HashMap<Object, Object>() : map;
            final ViewCalendar calendar = getCalendar();
            final EntryType legacyType = calendar == null ? null : calendar.getEntryType();
            if (legacyType != null) {
                newObj.put("legacy", legacyType.value());
            } else {
                newObj.remove("legacy");
            }
            // An empty map is stored as null, not "{}". For example, with a null extension and a
            // calendar without an entry type, the extension stays null.
            viewEvent.extension = newObj.isEmpty() ? null : JsonUtils.toJson(newObj);
        }
        // These run after tags and contents have been assigned above.
        viewEvent.applyPhotoUri();
        viewEvent.applyDiaryText();

        viewEvent.logDebugInfo();

        return viewEvent;
    }

    @Override
    protected void applyViewValue(AbstractViewValue viewValue) {
        // The value passed in must be a ViewEvent, or the cast throws.
        loadEvent((ViewEvent) viewValue);
    }

    /**
     * A null event is ignored. Otherwise it replaces viewTime, refreshes the date and time
     * buttons, shows the title row only for a non-empty title, and fills the tags and the content
     * blocks.
     */
    protected void loadEvent(ViewEvent event) {
        if (event == null) {
            return;
        }

        this.viewTime = event.getBeginTime();
        updateTimeButtons(this.dateButton, this.timeButton, this.viewTime);
        setTitleText(event.title);
        populateTags(event.tags);
        populateContents(event, event.contents);
    }

    //----------------------------------------------------------------
    // 実装：EventEditBaseFragment
    //----------------------------------------------------------------

    @Override
    protected void setDate(int year, int month, int day) {
        // Creates ViewTime on demand, in the same way as onDateSelected, so the time fields stay
        // null until set.
        if (this.viewTime == null) {
            this.viewTime = new ViewTime();
        }
        this.viewTime.year = year;
        this.viewTime.month = month;
        this.viewTime.day = day;
        // setTimeText renders the date button from year, month and day; setDayText is used for the
        // time button.
        setTimeText(this.dateButton, this.viewTime.year, this.viewTime.month, this.viewTime.day);
    }

    @Override
    protected void setTimeOfDay(Integer minutes) {
        if (this.viewTime == null) {
            this.viewTime = new ViewTime();
        }
        this.viewTime.minutes = minutes;
        setDayText(this.timeButton, this.viewTime.minutes);
    }

    /**
     * Does nothing; the entry kind and calendar passed in are ignored by this screen.
     */
    @Override
    protected void applyMode(EntryKind entryKind, ViewCalendar viewCalendar) {
    }

    @Override
    protected void setEvent(ViewEvent event) {
        // viewTime is reset from the new event's begin time, so any unsaved date or time edits are
        // dropped. A null event clears it.
        super.setEvent(event);

        // 内部データを更新する
        this.viewTime = event == null ? null : event.getBeginTime();
    }

    @Override
    protected void setCalendar(ViewCalendar viewCalendar) {
        // Both lists are reset to the same contents, so reloadContent sees no tag change until the
        // edited list is replaced.
        super.setCalendar(viewCalendar);

        // 元のタグ一覧を更新する
        originalCalendarTags.clear();
        calendarTags.clear();
        if (viewCalendar != null && viewCalendar.tags != null) {
            originalCalendarTags.addAll(viewCalendar.tags);
            calendarTags.addAll(viewCalendar.tags);
        }
    }

    @Override
    protected void updateCalendarInfo(ViewCalendar calendar) {
        final Context context = getActivity();
        // Empty while detached from an activity; when the calendar is null, the generic "calendar"
        // string is used.
        final String calendarSummary = context == null ? "" : calendar == null ? context.getString(R.string.calendar) : calendar.getDisplayName(context, true);

        // The header is the title resource, then " : ", then the summary. The summary is left out
        // for a new event, which gives for example "<new-diary title> : ".
        if (this.headerTitle != null) this.headerTitle.setText(this.headerTitle.getContext().getString(getTitleResId(getEventId()))+" : " + (isNewEvent() ? "" : calendarSummary));
    }

    @Override
    protected void showCalendar(ViewCalendar calendar) {
        final Context context = getActivity();
        final String calendarSummary = context == null ? "" : calendar == null ? context.getString(R.string.calendar) : calendar.getDisplayName(context, true);
        if (this.calendarNameView != null) this.calendarNameView.setText(calendarSummary);
        if (this.calendarSelectButton != null) {
            this.calendarSelectButton.setText(calendarSummary);
            // Changing the calendar is offered only while creating; in edit mode the button is
            // hidden.
            this.calendarSelectButton.setVisibility(isNewEvent() ? View.VISIBLE : View.GONE); // 編集時のカレンダーセット選択を抑制する
        }
        // Keeps the header text in step with the calendar shown in the body.
        updateCalendarInfo(calendar);
    }

    @Override
    protected LinearLayout getTagLayout() {
        return this.tagsContainer;
    }

    @Override
    protected LinearLayout getContentLayout() {
        return this.contentsContainer;
    }

    @Override
    public void reloadContent() {
        // The flags and the snapshot are taken on the UI thread before the task starts, because
        // buildViewEvent reads widgets.
        final boolean newEvent = isNewEvent();
        final boolean calendarTagsModified = !ValueUtils.listsEqual(this.originalCalendarTags, calendarTags);
        final List<String> calendarTags = this.calendarTags;

        final ViewEvent viewEvent = buildViewEvent();
        // Weak references let the activity and fragment be collected while the task runs; both are
        // checked in onPostExecute.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);

        new AsyncTask<Void, Void, Event>() {
            @Override
            protected Event doInBackground(Void... params) {
                // If the activity is already gone, nothing is saved and null is returned.
                final Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                // The event row, tags, contents and reminders are converted together so that
                // EventRepository.save receives them in one call.
                final Event event = viewEvent.toContract();
                final List<EventTag> tags = viewEvent.toTagList();
                final List<EventContent> contents = viewEvent.toContentList();
                final List<EventReminder> reminders = viewEvent.toReminderList();

                try {
                    // 更新処理を行う
                    EventRepository.save(activity.getApplicationContext(), event.rowId, event, tags, contents, reminders);

                    // The calendar's tags are written only when the edited list differs from the
                    // one loaded in setCalendar or restored from state.
                    if (calendarTagsModified) {
                        CalendarRepository.updateTags(activity.getApplicationContext(), event.calendarRowId, calendarTags);
                    }

                    // Input history is recorded only for a non-empty title or location.
                    if (!TextUtils.isEmpty(event.title)) {
                        HistoryStore.saveInputHistory(activity.getApplicationContext(), FieldKind.TITLE, event.title);
                    }
                    if (!TextUtils.isEmpty(event.location)) {
                        HistoryStore.saveInputHistory(activity.getApplicationContext(), FieldKind.LOCATION, event.location);
                    }

                    return event;
                } catch (Exception e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to save.", e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Event event) {
                super.onPostExecute(event);
                // The stored Activity is expected to be a FragmentActivity for the dialog and
                // result calls below.
                final FragmentActivity activity = (FragmentActivity) activityRef.get();
                final Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null) {
                    return;
                }

                // A null event covers both a failed save and a missing activity. The message names
                // the diary, and the dialog request code is 262 for a new entry or 263 for an
                // edit.
                if (event == null) {
                    String noticeMessage = activity.getString(R.string.diary);
                    String message = newEvent ?
                            activity.getString(R.string.events__error_create_event, noticeMessage)
                            : activity.getString(R.string.events__error_update_event, noticeMessage);
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok);
                    ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(fragment, newEvent ? 262 : 263, builder));
                } else {
                    // The activity result is 4 for a new entry or 5 for an edit, and the saved
                    // Event is then posted.
                    activity.setResult(newEvent ? 4 : 5);
                    ActivityUtils.postEvent(activity, event);
                }
            }
        }.execute();
    }

    @Override
    public String getTitle() {
        FragmentActivity activity = getActivity();
        String validationResult = buildViewEvent().validateTitle(activity);
        // JsonUtils.isNotEmpty is used here only as a string emptiness test.
        if (JsonUtils.isNotEmpty(validationResult)) {
            return validationResult;
        }

        return null;
    }

    /**
     * Returns the live list, not a copy; the tag dialog is opened with it.
     */
    public ArrayList<String> getCalendarTags() {
        return calendarTags;
    }

    @Override
    public void addContentUris(ArrayList<String> uris) {
        // 編集結果をカレンダータグリストに反映する
        calendarTags.clear();
        calendarTags.addAll(uris);
    }

    /**
     * {@inheritDoc}
     * @see com.quatefen.open.dialog.DatePickerFragment.OnDatePickerDialogListener
     */
    @Override
    public void onDateSelected(int requestCode, int year, int month, int day) {
        // Only R.id.date is handled; any other request code is ignored. The effect matches
        // setDate.
        switch(requestCode) {
            case R.id.date: {
                // 日付変更
                if (this.viewTime == null) {
                    this.viewTime = new ViewTime();
                }
                this.viewTime.year = year;
                this.viewTime.month = month;
                this.viewTime.day = day;
                setTimeText(this.dateButton, this.viewTime.year, this.viewTime.month, this.viewTime.day);
                break;
            } default: {
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see com.quatefen.open.dialog.AddEventItemFragment.TimezoneListener
     */
    @Override
    public void onTimezoneCleared() {
        // Stores CalendarTime's default zone id instead of clearing the field. The button text is
        // not refreshed.
        if (this.viewTime == null) {
            this.viewTime = new ViewTime();
        }
        this.viewTime.timeZone = CalendarTime.getDefaultZoneId();
    }

    /**
     * {@inheritDoc}
     * @see com.quatefen.open.dialog.AddEventItemFragment.TimezoneListener
     */
    @Override
    public void onTimezoneSelected(String timezone) {
        // The selected zone is stored as given; an empty string falls back to the default zone
        // later, in buildViewEvent.
        if (this.viewTime == null) {
            this.viewTime = new ViewTime();
        }
        this.viewTime.timeZone = timezone;
    }

    //----------------------------------------------------------------
    // 内部実装
    //----------------------------------------------------------------

    private String getTitleText() {
        // A hidden title row counts as no title, which makes buildViewEvent store null and
        // onSaveInstanceState save false.
        if (this.titleContainer != null && this.titleContainer.getVisibility() == View.VISIBLE) {
            if (this.titleEdit != null) {
                return this.titleEdit.getText().toString();
            }
        }
        return null;
    }

    private void setTitleText(String title) {
        if (this.titleEdit != null) {
            this.titleEdit.setText(title);
        }
        if (this.titleContainer != null) {
            // An empty or null title hides the row; a non-empty one shows it.
            final int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            // Focus is requested only when the row changes from hidden to shown, not on every
            // call.
            if (this.titleContainer.getVisibility() != visibility) {
                this.titleContainer.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    this.titleContainer.requestFocus();
                }
            }
        }
    }

    //----------------------------------------------------------------
    // インスタンス化
    //----------------------------------------------------------------

    /**
     * 新しいイベントを編集するインスタンスを返す
     * @param calendarId カレンダーID
     * @param initialValue イベントの初期値
     * @return インスタンス
     */
    public static EventDiaryEditFragment newInstance(CalendarId calendarId, ViewEvent initialValue) {
        // This factory stores a calendar id but no "title" or "id" arguments. The initial value is
        // added only when it is non-null.
        final Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        if (initialValue != null) {
            args.putParcelable("arg_event_base", initialValue);
        }
        EventDiaryEditFragment fragment = new EventDiaryEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * イベントを編集するインスタンスを返す
     * @param eventId イベントID（新規の場合はnull）
     * @param baseEvent オプション:イベントの基準値（無ければnull）
     * @return インスタンス
     */
    public static EventDiaryEditFragment newInstance(Long eventId, ViewEvent baseEvent) {
        // The title resource is chosen from the id. The id and the base event are stored only when
        // they are non-null.
        final Bundle args = new Bundle();
        args.putInt("title", getTitleResId(eventId));
        if (eventId != null) {
            args.putLong("id", eventId);
        }
        if (baseEvent != null) {
            args.putParcelable("arg_event_base", baseEvent);
        }
        EventDiaryEditFragment fragment = new EventDiaryEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static int getTitleResId(Long eventId) {
        // A null id gives the new-diary title; any id gives the edit title.
        return eventId == null ? R.string.events__diary_new_edit_title : R.string.events__diary_edit_title;
    }

    //----------------------------------------------------------------
    // 実装：android.support.v4.app.Fragment
    //----------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout must contain every id looked up below, because the click listeners
        // are set without null checks.
        final View layout = inflater.inflate(R.layout.fragment_event_diary_edit, container, false);
        final Bundle arguments = getArguments();

        // 現在日付時刻を取得
        new CalendarTime().setNow();

        this.calendarNameView = (JTextView) layout.findViewById(R.id.calendar_name);
        this.calendarSelectButton = (JButton) layout.findViewById(R.id.calendar_select);
        this.dateButton = (JButton) layout.findViewById(R.id.date);
        this.timeButton = (JButton) layout.findViewById(com.salesforce.androidsdk.R.id.time);
        this.titleEdit = (EditText) layout.findViewById(com.salesforce.androidsdk.R.id.title);
        this.createButton = (JButton) layout.findViewById(R.id.create);
        this.editButton  = (JButton) layout.findViewById(R.id.edit);
        this.tagButton   = (JButton) layout.findViewById(R.id.tag);
        this.photoButton = (JButton) layout.findViewById(R.id.photo);
        this.addButton   = (JButton) layout.findViewById(R.id.add);
        this.headerTitle = (JTextView) layout.findViewById(R.id.header_title);
        this.titleContainer = (LinearLayout) layout.findViewById(R.id.title_container);
        this.tagsContainer = (LinearLayout) layout.findViewById(R.id.tags_container);
        this.contentsContainer = (LinearLayout) layout.findViewById(R.id.contents_container);

        // クリックリスナを登録する
        this.calendarSelectButton.setOnClickListener(this);
        this.dateButton.setOnClickListener(this);
        this.timeButton.setOnClickListener(this);
        this.createButton.setOnClickListener(this);
        this.editButton.setOnClickListener(this);
        this.tagButton.setOnClickListener(this);
        this.photoButton.setOnClickListener(this);
        this.addButton.setOnClickListener(this);

        boolean titleNeeded = false;
        // Saved state takes priority over the arguments. On restore, loadEvent is not called, and
        // the title row's visibility comes from the saved flag instead of the title text.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("arg_event_base")) {
                // 編集中のイベントを取り出す。
                this.baseEvent = (ViewEvent) savedInstanceState.getParcelable("arg_event_base");
            }
            if (savedInstanceState.containsKey("begin")) {
                // 編集中の日付時刻を取り出す。
                this.viewTime = (ViewTime) savedInstanceState.getParcelable("begin");
            }
            // A missing key leaves the matching list empty after the clear.
            final ArrayList<String> originalTags = savedInstanceState.containsKey("arg_original_calendar_tags") ? savedInstanceState.getStringArrayList("arg_original_calendar_tags") : null;
            this.originalCalendarTags.clear();
            if (originalTags != null) {
                this.originalCalendarTags.addAll(originalTags);
            }
            final ArrayList<String> tags = savedInstanceState.containsKey("arg_calendar_tags") ? savedInstanceState.getStringArrayList("arg_calendar_tags") : null;
            this.calendarTags.clear();
            if (tags != null) {
                this.calendarTags.addAll(tags);
            }
            if (savedInstanceState.containsKey(ARG_TITLE)) {
                // 編集中のタイトル表示フラグを取り出す。
                titleNeeded = savedInstanceState.getBoolean(ARG_TITLE);
            }
            // A missing ARG_TITLE hides the title row, because titleNeeded stays false.
            this.titleContainer.setVisibility(titleNeeded ? View.VISIBLE : View.GONE);
        } else if (arguments != null) {
            // 引数によってイベントベースが渡された場合は取り出す
            this.baseEvent = arguments.containsKey("arg_event_base") ? (ViewEvent) arguments.getParcelable("arg_event_base") : null;
            // 引数によって渡された場合は、イベント情報を画面構築に反映する。
            loadEvent(this.baseEvent);
        }

        // ボタンの制御
        this.createButton.setVisibility(isNewEvent() ? View.VISIBLE : View.GONE);
        // Exactly one of the create and edit buttons is visible, depending on isNewEvent.
        this.editButton.setVisibility(isNewEvent() ? View.GONE : View.VISIBLE);

        // 画面情報を構築する。
        updateTimeButtons(this.dateButton, this.timeButton, this.viewTime);

        // The date and time buttons were refreshed above from whichever viewTime was restored, or
        // from null.
        return layout;
    }

    /**
     * The saved flag is true only when the title row was visible and its text was non-empty.
     */
    private static final String ARG_TITLE = "arg_enabled_title";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 編集結果を永続化する。
        outState.putBoolean(ARG_TITLE, !TextUtils.isEmpty(getTitleText()));
        // baseEvent and viewTime are saved only when they are non-null; onCreateView checks for
        // each key before reading it.
        if (this.baseEvent != null) {
            outState.putParcelable("arg_event_base", this.baseEvent);
        }
        if (this.viewTime != null) {
            outState.putParcelable("begin", this.viewTime);
        }
        // Both tag lists are always saved, even when empty, so a restore replaces them fully.
        outState.putStringArrayList("arg_original_calendar_tags", originalCalendarTags);
        outState.putStringArrayList("arg_calendar_tags", calendarTags);
    }

    //----------------------------------------------------------------
    // 実装：android.view.View.OnKeyListener
    //----------------------------------------------------------------

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the back key's ACTION_DOWN is handled. With changed data, a confirmation dialog
        // with request code 257 is shown and the key is consumed; otherwise false lets normal back
        // handling continue.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    // 戻るの場合
                    if (hasDataChanged()) {
                        ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 257,
                                new JAlertDialogFragment.Builder()
                                        .setTitleId(R.string.confirm_destruction)
                                        .setMessageId(R.string.confirm_destruction_explanation)
                                        .setPositiveButton(R.string.yes)
                                        .setNegativeButton(R.string.no)
                        ));
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    //----------------------------------------------------------------
    // 実装：View.OnClickListener
    //----------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        final int vid = v == null ? -1 : v.getId();
        switch (vid) {
            case R.id.calendar_select: {
                // カレンダーセレクト
                ActivityUtils.showDialog(getActivity(), CalendarSelectDialogFragment.newInstance(this, vid, CalendarSelectDialogFragment.Filter.DIARY_ONLY, getCalendarId()));
                break;
            }
            // The picker is prefilled from viewTime, or with nulls when no date has been set.
            case R.id.date: {
                // 日付変更
                DatePickerFragment fragment = DatePickerFragment.newInstance(this, null, vid, getString(R.string.date_setting), this.viewTime == null ? null : this.viewTime.year, this.viewTime == null ? null : this.viewTime.month, this.viewTime == null ? null : this.viewTime.day);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            case com.salesforce.androidsdk.R.id.time: {
                // 時刻変更
                Integer minutes = this.viewTime == null ? null : this.viewTime.minutes;
                // Without a stored time, the dialog opens at the current time; for example, 14:30
                // gives 14 * 60 + 30 = 870 minutes.
                if (minutes == null) {
                    CalendarTime now = new CalendarTime();
                    now.setMillis(System.currentTimeMillis());
                    now.toMillis(false);
                    minutes = now.hour * 60 + now.minute;
                }
                ActivityUtils.showDialog(getActivity(), TimeEditDialog.newInstance(getActivity(), this, vid, getString(R.string.time_setting), isReadOnly(), minutes));
                break;
            }
            case R.id.create:
            case R.id.edit: {
                // The permission source depends on whether the entry is new. When neither
                // canCreate nor canDelete is true, the click does nothing.
                PermissionChecker permissionChecker = isNewEvent() ?
                        com.quatefen.open.util.ActivityUtils.permissionsFor(getActivity(), getCalendar())
                        : com.quatefen.open.util.ActivityUtils.eventPermissionsFor(getActivity(), getCalendar(), getEvent());
                if (permissionChecker.canCreate() || permissionChecker.canDelete()) {
                    // バリデーションチェック
                    final String invalidReason = getTitle();
                    // A validation message opens an error dialog with request code -1; otherwise
                    // the entry is saved through reloadContent.
                    if (!TextUtils.isEmpty(invalidReason)) {
                        ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.error)
                                .setMessage(invalidReason)
                                .setPositiveButton(R.string.ok)));
                    } else {
                        reloadContent();
                    }
                }
                break;
            }
            case R.id.tag: {
                // タグダイアログを表示する。
                ActivityUtils.showDialog(getActivity(), TagListDialog.newInstance(this, getCalendarTags()));
                break;
            }
            case R.id.photo: {
                final FragmentActivity activity = getActivity();
                // Both storage permissions must already be granted. Otherwise they are requested
                // with code 42, and onRequestPermissionsResult checks again.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // フォトダイアログを表示する。
                    ActivityUtils.showDialog(getActivity(), PhotoGridDialog.newInstance(this, -1, getString(R.string.photo_select)));
                } else {
                    requestPermissions(QuatefenConstants.STORAGE_PERMISSIONS, 42);
                }
                break;
            }
            // The current zone is passed so the add-item dialog can show it; timezone, title and
            // break choices come back through the listener methods.
            case R.id.add: {
                // 追加コンテンツダイアログを表示する。
                ActivityUtils.showDialog(getActivity(), AddEventItemFragment.newInstance(this, this.viewTime == null ? null : this.viewTime.timeZone));
                break;
            }
        }
    }

    //----------------------------------------------------------------
    // 実装：TimeEditDialog.OnTimeEditListener
    //----------------------------------------------------------------
    @Override
    public void onTimeSet(int requestCode, int minutes) {
        // Only results for the time button's request code are applied.
        if (requestCode == com.salesforce.androidsdk.R.id.time) {
            if (this.viewTime == null) {
                this.viewTime = new ViewTime();
            }
            this.viewTime.minutes = minutes;
            setDayText(this.timeButton, this.viewTime.minutes);
        }
    }

    @Override
    public void onTimeCleared(int requestCode) {
        // Clearing sets minutes to null, so buildViewEvent then stores a null beginMin.
        if (requestCode == com.salesforce.androidsdk.R.id.time) {
            if (this.viewTime == null) {
                this.viewTime = new ViewTime();
            }
            this.viewTime.minutes = null;
            setDayText(this.timeButton, this.viewTime.minutes);
        }
    }

    //----------------------------------------------------------------
    // 実装：AddEventItemFragment.BreakListener
    //----------------------------------------------------------------
    @Override
    public void onBreakSelected() {
        // Choosing a break adds a new text content block.
        this.addTextContent();
    }

    //----------------------------------------------------------------
    // 実装：AddEventItemFragment.TitleListener
    //----------------------------------------------------------------
    @Override
    public void onTitleSelected() {
        // Unlike setTitleText, this always shows and focuses the row, even when the title is
        // empty.
        this.titleContainer.setVisibility(View.VISIBLE);
        this.titleContainer.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 42: {
                // フォトダイアログを表示する。
                final FragmentActivity activity = getActivity();
                // Checks the current permission state instead of grantResults. If either
                // permission is still denied, nothing is shown.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    ActivityUtils.showDialog(getActivity(), PhotoGridDialog.newInstance(this, -1, getString(R.string.photo_select)));
                }
                break;
            } default: {
                // Request codes other than 42 are passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }
}
