/*
 * Runs a quick-create screen for a new event in a Google calendar. It collects a calendar, begin
 * and end dates and times, a title and an importance flag, and saves them through the Google event
 * DAO. The begin and end ViewTime fields are the working state. They are filled from today, from
 * the arguments or from the saved instance state, and the date and time dialog callbacks change
 * them and keep the end from falling before the begin. buildEvent turns that state into a
 * ViewEvent. reloadContent inserts the event on a background task and then finishes the activity,
 * or shows an error. The detail button passes the same ViewEvent on to the full editor.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.dialog.DatePickerFragment;
import com.quatefen.open.dialog.TimeEditDialog;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * Googleカレンダー予定の作成画面
 */
public class GoogleEventEditFragment2 extends EventEditorBase implements View.OnClickListener, View.OnKeyListener,
        CalendarSelectDialogFragment.OnGoogleCalendarSelectListener, CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener,
        TimeEditDialog.OnTimeEditListener, DatePickerFragment.OnDatePickerDialogListener,
        JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback {

    /**
     * Log tag used only by the save failure log, which is written only when debug output is
     * enabled.
     */
    private static final String TAG = "o";

    // ===================================================================
    // Views
    // ===================================================================

    /** ヘッダータイトル */
    private JTextView headerTitle;
    /** カレンダー選択ボタン */
    private JButton calendarSelectButton;
    /** カレンダー名 */
    private JTextView calendarName;
    /** 開始日ボタン */
    private JButton beginDateButton;
    /** 開始時間ボタン */
    private JButton beginTimeButton;
    /** 終了日ボタン */
    private JButton endDateButton;
    /** 終了時間ボタン */
    private JButton endTimeButton;
    /** タイトル入力ボックス(EditText::R.id.title) */
    private EditText titleEdit;
    /** 重要チェックボックス */
    private JCheckBox importantCheckBox;
    /** 作成ボタン */
    private JButton createButton;
    /** 詳細なイベント編集画面へのボタン */
    private JButton eventButton;


    // ===================================================================
    // Arguments
    // ===================================================================

    /** カレンダーID */
    private CalendarId calendarId;
    /** 現在使用しているカレンダー */
    private ViewCalendar calendar;
    /** イベント情報 */
    private ViewEvent baseEvent;
    /** 開始時間 */
    private ViewTime beginTime;
    /** 終了時間 */
    private ViewTime endTime;

    /**
     * Builds the current value from the controls on every call, so the base class always sees the
     * live input rather than a stored snapshot.
     */
    @Override
    protected AbstractViewValue getViewValue() {
        // 現在の入力内容からイベントを生成
        return buildEvent();
    }

    /**
     * 指定のカレンダーIDを使用
     * @param calendarId カレンダーID。
     * @param beginTime 開始時刻。nullの場合は引数に格納しない。
     * @return フラグメント
     */
    public static GoogleEventEditFragment2 newInstance(final CalendarId calendarId, final Long beginTime) {
        // The calendar id is always stored. The begin time goes in under "begin" as a plain long
        // only when it is non-null, so callers can leave it out.
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        if(beginTime != null) {
            args.putLong("begin", beginTime);
        }
        GoogleEventEditFragment2 fragment = new GoogleEventEditFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * イベント情報を使用して状態復元する場合
     * @param calendarId カレンダーID。
     * @param event イベント情報。
     * @return フラグメント
     */
    public static GoogleEventEditFragment2 newInstance(final CalendarId calendarId, final ViewEvent event) {
        // This overload stores a whole ViewEvent under "arg_event_base". onCreateView reads that
        // key on first creation and fills the controls from it.
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        args.putParcelable("arg_event_base", event);
        GoogleEventEditFragment2 fragment = new GoogleEventEditFragment2();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires the listeners. The state is then filled from the saved
        // state, or else from the arguments, and all four date and time buttons are drawn from
        // beginTime and endTime.
        View view = inflater.inflate(R.layout.fragment_google_event_new_edit, container, false);
        Bundle args = getArguments();

        // The current local time is the source of the default begin and end date, which is today
        // at both ends with no minutes set.
        CalendarTime today = new CalendarTime();
        today.setNow();

        // View を取得
        calendarName = (JTextView) view.findViewById(R.id.calendar_name);
        calendarSelectButton = (JButton) view.findViewById(R.id.calendar_select);
        beginDateButton = (JButton) view.findViewById(R.id.begin_date);
        beginTimeButton = (JButton) view.findViewById(R.id.begin_time);
        endDateButton = (JButton) view.findViewById(R.id.end_date);
        endTimeButton = (JButton) view.findViewById(R.id.end_time);
        titleEdit = (EditText) view.findViewById(com.salesforce.androidsdk.R.id.title);
        importantCheckBox = (JCheckBox) view.findViewById(R.id.important);
        createButton = (JButton) view.findViewById(R.id.create);
        eventButton = (JButton) view.findViewById(R.id.event);
        headerTitle = (JTextView) view.findViewById(R.id.header_title);

        // イベント登録
        calendarSelectButton.setOnClickListener(this);
        beginDateButton.setOnClickListener(this);
        beginTimeButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        endTimeButton.setOnClickListener(this);
        importantCheckBox.setOnClickListener(this);
        createButton.setOnClickListener(this);
        eventButton.setOnClickListener(this);

        // 初期値は今日
        beginTime = new ViewTime(today.year, today.month + 1, today.day);
        endTime = new ViewTime(today.year, today.month + 1, today.day);

        // Saved state takes priority and the arguments are not read at all in that case. Arguments
        // therefore only seed the screen on its first creation. Keys missing from the saved bundle
        // keep the today defaults set above.
        if(savedInstanceState != null) {
            // 状態復帰
            // カレンダーID
            if(savedInstanceState.containsKey("calendar_id")) {
                calendarId = savedInstanceState.getParcelable("calendar_id");
            }
            // カレンダー
            if(savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
            // イベント情報
            if(savedInstanceState.containsKey("arg_event_base")) {
                baseEvent = savedInstanceState.getParcelable("arg_event_base");
            }
            // 開始・終了時刻
            if(savedInstanceState.containsKey("begin")) {
                beginTime = savedInstanceState.getParcelable("begin");
            }
            if(savedInstanceState.containsKey("end")) {
                endTime = savedInstanceState.getParcelable("end");
            }

        } else if(args != null) {
            // Fragmentから初期化
            // カレンダーID
            if(args.containsKey("calendar_id")) {
                calendarId = args.getParcelable("calendar_id");
            }
            // A missing key and a null value both leave baseEvent null, and loadEvent then returns
            // without touching the controls.
            baseEvent = !args.containsKey("arg_event_base") ? null : (ViewEvent) args.getParcelable("arg_event_base");
            if(baseEvent != null) {
                // The gaps in the passed event are filled so that it has a usable end. A missing
                // end day copies the begin day.
                if (baseEvent.endDay == null) {
                    baseEvent.endDay = baseEvent.beginDay;
                }
                // A missing end minute becomes one hour after the begin minute. For example, a
                // begin of 600 (10:00) gives an end of 660 (11:00). No end minute is made when the
                // begin itself has no minutes.
                if (baseEvent.endMin == null && baseEvent.beginMin != null) {
                    baseEvent.endMin = baseEvent.beginMin + 60;
                }
                // The end time zone falls back to the begin time zone whenever an end day exists.
                if (baseEvent.endDay != null && baseEvent.endTz == null) {
                    baseEvent.endTz = baseEvent.beginTz;
                }
            }
            // This replaces the today defaults of beginTime and endTime with the event's own
            // times, and sets the title and the important box.
            loadEvent(baseEvent);
        }

        // 表示を適用
        applyCalendar(calendarId);
        // setTimeText draws the date buttons and setDayText draws the time buttons. The same
        // pairing is used in every callback below.
        setTimeText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
        setDayText(beginTimeButton, beginTime.minutes);
        setTimeText(endDateButton, endTime.year, endTime.month, endTime.day);
        setDayText(endTimeButton, endTime.minutes);

        return view;
    }

    @Override
    public void onResume() {
        // Write access and read access to the calendar are both needed. If either is missing, the
        // screen closes itself each time it resumes.
        super.onResume();

        FragmentActivity me = getActivity();
        if (ActivityCompat.checkSelfPermission(me, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(me, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // パーミッションがあれば何もしない
            return;
        }

        // パーミッション無しの場合
        getFragmentManager();
        // With nothing on the back stack the whole activity is finished. Otherwise only this
        // fragment's transaction is popped.
        if(getFragmentManager().getBackStackEntryCount() <= 0) {
            me.finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null fields are written. onCreateView checks each key before reading it, so a
        // missing value keeps its default on restore.
        super.onSaveInstanceState(outState);

        if(calendarId != null) {
            // カレンダーID
            outState.putParcelable("calendar_id", calendarId);
        }
        if(calendar != null) {
            // カレンダー
            outState.putParcelable("calendar", calendar);
        }
        if(baseEvent != null) {
            // イベント
            outState.putParcelable("arg_event_base", baseEvent);
        }
        if(beginTime != null) {
            // 開始・終了時刻
            outState.putParcelable("begin", beginTime);
        }
        if(endTime != null) {
            outState.putParcelable("end", endTime);
        }
    }

    @Override
    protected CalendarId getCalendarId() {
        // This is the id that buildEvent, the calendar dialog and the detail intent all read.
        // applyCalendar is the only method here that changes it.
        return calendarId;
    }

    /**
     * 現在使用しているカレンダー情報を返す
     * @return Googleカレンダーでない場合はnull
     */
    protected ViewCalendar getCalendar() {
        // A non-Google id, or no id, always gives null. This is how the screen tells a Google
        // calendar apart from any other calendar.
        CalendarId id = getCalendarId();
        if(id == null || !id.isGoogle()) {
            return null;
        }
        // The cached calendar is reused only while its id matches the current calendar id. If the
        // query finds nothing, the cached value is cleared.
        if(calendar == null || !ValueUtils.isEqual(id.calendarValue, calendar.id)) {
            // Without both calendar permissions the provider is not queried, and the possibly
            // stale cached calendar is returned as it is.
            FragmentActivity me = getActivity();
            if (ActivityCompat.checkSelfPermission(me, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(me, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                // パーミッション無しはそのまま
                return calendar;
            }
            // 現在のカレンダーIDと異なるので再取得
            GcalContract.Calendar gcal = CalendarLoader.loadCalendar(getActivity(), id.calendarValue);
            // ViewCalendar.fromCalendar converts the provider row into the cached view model. A
            // missing row leaves calendar null, so the next call queries again.
            calendar = gcal == null ? null : ViewCalendar.fromCalendar(gcal);
        }
        return calendar;
    }

    /**
     * Called when the screen is built and again after a Google calendar is picked. It stores the
     * id, refreshes the cached calendar through getCalendar and redraws the labels.
     */
    @Override
    protected void applyCalendar(CalendarId calendarId) {
        // カレンダーIDセット
        this.calendarId = calendarId;

        // カレンダーを更新
        ViewCalendar calendar = getCalendar();
        // カレンダー名表示
        calendarName.setText((calendar == null || TextUtils.isEmpty(calendar.name)) ? getActivity().getString(R.string.calendar) : calendar.name);
        // 選択ボタン表示
        calendarSelectButton.setText(calendarName.getText());

        // タイトル
        headerTitle.setText(getString(R.string.events__new_edit_title) + " :");
    }

    @Override
    public EntryKind getStyleSettings() {
        // Tells the base class to use the event style settings for this editor.
        return EntryKind.EVENT;
    }

    /**
     * Builds a fresh ViewEvent on every call from beginTime, endTime, the title box and the
     * important box. One CalendarTime instance is reused for both ends, and only its zone is
     * switched between them.
     */
    protected ViewEvent buildEvent() {
        // コントロールの表示内容を元にイベント生成
        ViewEvent event = new ViewEvent();

        CalendarTime time = new CalendarTime();

        // 開始
        String beginTimezone = null;
        // An empty stored zone falls back to the device default zone. The zone chosen here is both
        // used for the day computation and stored as beginTz.
        if(beginTime != null) {
            beginTimezone = beginTime.timeZone;
            if (TextUtils.isEmpty(beginTimezone)) {
                beginTimezone = CalendarTime.getDefaultZoneId();
            }
            time.timezoneId = beginTimezone;
        }
        // Runs on the shared CalendarTime after its zone is set and before computeDayNumber
        // receives it. The same step is repeated for the end after the zone switch.
        time.toMillis(false);
        // computeDayNumber takes the zero-based month, so the one-based ViewTime month is lowered
        // by one. For example, March is stored as 3 and passed as 2.
        Integer beginDay = TimeUtils2.computeDayNumber(
                                beginTime.year.intValue(),
                                beginTime.month.intValue()-1,
                                beginTime.day.intValue(),
                                beginTime.minutes, beginTimezone, time);
        // 終了
        String endTimezone = null;
        if(endTime != null) {
            endTimezone = endTime.timeZone;
            if (TextUtils.isEmpty(endTimezone)) {
                endTimezone = CalendarTime.getDefaultZoneId();
            }
            time.timezoneId = endTimezone;
        }
        time.toMillis(false);
        Integer endDay = TimeUtils2.computeDayNumber(
                            endTime.year.intValue(),
                            endTime.month.intValue()-1,
                            endTime.day.intValue(),
                            endTime.minutes, endTimezone, time);

        CalendarId calendarId = getCalendarId();
        // Only a Google calendar id is copied into the event. For any other calendar, calendarId
        // stays null, and callers such as onQuatefenCalendarSelected set it themselves.
        event.calendarId = calendarId != null && calendarId.isGoogle() ? calendarId.calendarValue : null;
        event.beginDay = beginDay;
        event.beginMin = beginTime == null ? null : beginTime.minutes;
        event.beginTz = beginTime == null ? null : beginTimezone;
        event.endDay = endDay;
        event.endMin = endTime == null ? null : endTime.minutes;
        event.endTz = endTime == null ? null : endTimezone;
        // A missing title box gives a null title, and a missing checkbox counts as not important.
        event.title = titleEdit == null ? null : titleEdit.getText().toString();
        event.important = importantCheckBox == null ? false : importantCheckBox.isChecked();

        event.logDebugInfo();
        return event;
    }

    @Override
    protected void applyViewValue(AbstractViewValue viewValue) {
        // The base class restores a value it got from getViewValue earlier, so the cast to
        // ViewEvent holds for values built by buildEvent.
        loadEvent((ViewEvent) viewValue);
    }

    /**
     * イベント情報の値をコントロールへ設定
     *
     * @param event イベント情報
     */
    protected void loadEvent(final ViewEvent event) {
        // A null event leaves every control and time field unchanged.
        if (event == null) {
            return;
        }

        // Only the fields are replaced here. The date and time buttons are not redrawn, so
        // onCreateView draws them after calling this.
        this.beginTime = event.getBeginTime();
        this.endTime = event.getEndTime();
        // title
        titleEdit.setText(TextUtils.isEmpty(event.title) ? "" : event.title);
        // important
        importantCheckBox.setChecked(event.important == null ? false : event.important.booleanValue());
    }

    @Override
    @SuppressLint("MissingPermission")
    public void reloadContent() {
        // The event and the calendar id are captured on the UI thread before the task starts,
        // because the views must not be read from the background thread.
        final ViewEvent event = buildEvent();
        final CalendarId calendarId = getCalendarId();
        // Weak references let the screen be destroyed while the insert runs. The task then skips
        // both the save and the result handling instead of keeping the screen alive.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        (new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The result is the new event's id, taken from the last path segment of the
                // inserted row's URI. It is null when the activity is gone or the insert fails.
                return saveEvent(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected String saveEvent(final Void... params) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                try {
                    // The DAO is looked up by the contract class. When the target calendar can be
                    // loaded, it is given the owner account and calendar name before the insert.
                    // If the calendar cannot be found, the insert is still tried.
                    GcalEventDao dao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);
                    GcalContract.Calendar calendar = CalendarLoader.loadCalendar(activity, event.calendarId);
                    if(calendar != null) {
                        dao.setAccount(calendar.ownerAccount, calendar.name);
                    }
                    // GcalEventConverter.toContentValues maps the ViewEvent onto the provider
                    // columns. Any exception from lookup, conversion or insert is caught below and
                    // turned into a null result.
                    return dao.insert(activity, GcalEventConverter.toContentValues(activity, event)).getLastPathSegment();
                } catch (Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to save.", e);
                    }
                    return null;
                }
            }

            protected void handleResult(final String result) {
                super.onPostExecute(result);
                FragmentActivity activity = (FragmentActivity) activityRef.get();
                Fragment fragment = fragmentRef.get();
                // If either the activity or the fragment has been collected, nothing is shown.
                if (activity == null || fragment == null) {
                    return;
                }

                // A null or empty id means the save failed. An error dialog with caller id -1 is
                // shown, which matches no branch of onButtonClicked, so pressing OK only closes
                // it.
                if (TextUtils.isEmpty(result)) {
                    String text = activity.getString(R.string.events__error_create_event,
                            activity.getString(R.string.schedule));

                    ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(
                            fragment, -1, new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessage(text)
                                    .setPositiveButton(R.string.ok)));
                } else {
                    // On success the helper may ask about the default calendar for this id. Result
                    // code 4 is then handed back to the caller and the activity closes.
                    CalendarHelper.promptDefaultCalendar(activity, calendarId);

                    activity.setResult(4);
                    activity.finish();
                }
            }
        }).execute();
    }

    // ===================================================================

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Back is handled, and only while the base class reports changed
        // input. The true return consumes the key, so the screen stays open until the dialog is
        // answered.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK && hasDataChanged()) {
            // Caller id 257 ties this dialog to onButtonClicked, where a positive answer finishes
            // the activity and discards the input.
            JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this,
                    257, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.confirm_destruction)
                            .setMessageId(R.string.confirm_destruction_explanation)
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no));
            ActivityUtils.showDialog(getActivity(), fragment);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        final int id = view == null ? -1 : view.getId();
        switch(id) {
            // Each dialog gets the clicked view's id as its caller id. The callbacks below switch
            // on that id to know which field to update.
            case R.id.calendar_select: {
                // カレンダー 選択ダイアログ表示
                ActivityUtils.showDialog(getActivity(),
                        CalendarSelectDialogFragment.newInstance(this, id, getCalendarId()));
                break;
            }
            // The date picker gets the one-based ViewTime month as it is. onDateSelected stores
            // the month it returns without any shift.
            case R.id.begin_date: {
                // 開始日付の設定ダイアログ表示
                ActivityUtils.showDialog(getActivity(), DatePickerFragment.newInstance(
                        this, null, id, getString(R.string.date_setting),
                        beginTime == null ? null : beginTime.year,
                        beginTime == null ? null : beginTime.month,
                        beginTime == null ? null : beginTime.day));
                break;
            }
            // A start time that is not set opens the time dialog at 0 minutes, which is midnight.
            // isReadOnly is false here, so the dialog allows editing.
            case R.id.begin_time: {
                // 開始時刻の設定ダイアログを表示
                Integer minutes = beginTime == null ? null : beginTime.minutes;
                if(minutes == null) {
                    minutes = Integer.valueOf(0);
                }
                ActivityUtils.showDialog(getActivity(), TimeEditDialog.newInstance(getActivity(),
                        this, id, getString(R.string.time_setting), isReadOnly(), minutes));
                break;
            }
            case R.id.end_date: {
                // 終了日付の設定ダイアログ表示
                ActivityUtils.showDialog(getActivity(), DatePickerFragment.newInstance(
                        this, null, id, getString(R.string.date_setting),
                        endTime == null ? null : endTime.year,
                        endTime == null ? null : endTime.month,
                        endTime == null ? null : endTime.day));
                break;
            }
            case R.id.end_time: {
                // 終了時刻の設定ダイアログを表示
                Integer minutes = endTime == null ? null : endTime.minutes;
                if(minutes == null) {
                    minutes = Integer.valueOf(0);
                }
                ActivityUtils.showDialog(getActivity(), TimeEditDialog.newInstance(getActivity(),
                        this, id, getString(R.string.time_setting), isReadOnly(), minutes));
                break;
            }
            // The checkbox state has already toggled when the click arrives, so isChecked gives
            // the new value to recolor the title and the label.
            case R.id.important: {
                // 重要チェック
                applyImportantColor(importantCheckBox.isChecked());
                break;
            }
            // Saving is blocked, in order, by missing calendar permissions, by a calendar that
            // GcalEventConverter.canModify rejects (including null), and by a non-empty message
            // from getTitle.
            case R.id.create: {
                FragmentActivity me = getActivity();
                if (ActivityCompat.checkSelfPermission(me, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(me, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    // パーミッション不足なら起動しない
                    return;
                }

                // アクセス権限のチェック
                if (!GcalEventConverter.canModify(getCalendar())) {
                    // 処理無し
                    return;
                }

                // 入力チェック
                String text = getTitle();
                // A non-empty getTitle result counts as a validation message and is shown as the
                // dialog text. getTitle returns null in this class, so this check lets saving go
                // ahead.
                if (!TextUtils.isEmpty(text)) {
                    // エラーダイアログを表示
                    JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(
                            this, -1, new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessage(text)
                                    .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(getActivity(), fragment);
                    return;
                }

                reloadContent();
                break;
            }
            case R.id.event: {
                // イベント作成画面(ViewEvent情報を送信)
                Activity activity = getActivity();
                // The full editor receives the current calendar id and the built event under the
                // same keys that onCreateView reads.
                Intent intent = new Intent(activity, EventEditActivity.class);
                intent.putExtra("calendar_id", getCalendarId());
                intent.putExtra("arg_event_base", buildEvent());
                // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result request on to the new
                // editor, which is why this activity can finish right after starting it.
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
        }
    }

    @Override
    public void onButtonClicked(int callerId, Bundle arguments, DialogInterface dialog, int which) {
        // Only the discard confirmation, caller id 257, is handled. The error dialogs use -1 and
        // fall through.
        if(callerId == 257) {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                // ダイアログでYESが選ばれたらFinish
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDateSelected(int callerId, int year, int month, int day) {
        // Dates are compared as midnight of each day, so the minutes play no part in deciding
        // whether the other end must move.
        switch (callerId) {
            case R.id.begin_date: {
                // 終了より未来に設定されたら終了日付を更新
                if(beginTime == null) {
                    beginTime = new ViewTime();
                }
                // The picked month is stored as it arrives. It is one-based like ViewTime, because
                // setFields below subtracts one.
                beginTime.year = year;
                beginTime.month = month;
                beginTime.day = day;
                setTimeText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
                setDayText(beginTimeButton, beginTime.minutes);

                CalendarTime btCal = new CalendarTime();
                // setFields takes seconds, minutes, hours, day, zero-based month and year, in that
                // order as it is used here.
                btCal.setFields(0, 0, 0, day, month - 1, year);

                if(endTime != null) {
                    CalendarTime etCal = new CalendarTime();
                    etCal.setFields(0, 0, 0, endTime.day, endTime.month - 1, endTime.year);
                    // For example, with the end on the 10th and the begin moved to the 12th, the
                    // end jumps to the 12th. The end minutes are then raised to the begin minutes
                    // if they were earlier, so the end is not before the begin on the same day.
                    if (etCal.getMillisResolved(false) < btCal.getMillisResolved(false)) {
                        endTime.year = year;
                        endTime.month = month;
                        endTime.day = day;
                        if (beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                            endTime.minutes = beginTime.minutes;
                        }
                        setTimeText(endDateButton, endTime.year, endTime.month, endTime.day);
                        setDayText(endTimeButton, endTime.minutes);
                    }
                }
                break;
            }
            case R.id.end_date: {
                // Unlike the begin branch, this branch reads beginTime below without creating it.
                if(endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.year = year;
                endTime.month = month;
                endTime.day = day;
                setTimeText(endDateButton, endTime.year, endTime.month, endTime.day);
                setDayText(endTimeButton, endTime.minutes);

                CalendarTime btCal = new CalendarTime();
                btCal.setFields(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);

                CalendarTime etCal = new CalendarTime();
                etCal.setFields(0, 0, 0, day, month - 1, year);

                // 終了日が開始日付よりも過去の場合は開始日を自動的に更新
                if (etCal.getMillisResolved(false) < btCal.getMillisResolved(false)) {
                    beginTime.year = year;
                    beginTime.month = month;
                    beginTime.day = day;
                    setTimeText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
                    setDayText(beginTimeButton, beginTime.minutes);

                    if(beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                        beginTime.minutes = endTime.minutes;
                    }
                    // The begin buttons are redrawn a second time because the minutes may have
                    // just changed after the first redraw.
                    setTimeText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
                    setDayText(beginTimeButton, beginTime.minutes);
                }

                break;
            }
        }
    }

    @Override
    public void onTimeSet(int callerId, int minutes) {
        switch (callerId) {
            case R.id.begin_time: {
                if(beginTime == null) {
                    beginTime = new ViewTime();
                }
                // Minutes count from midnight. For example, 15:30 is 930, which splits below into
                // 930 / 60 = 15 hours and 930 % 60 = 30 minutes.
                beginTime.minutes = minutes;
                setDayText(beginTimeButton, beginTime.minutes);
                if(endTime == null) {
                    endTime = new ViewTime();
                }
                // An end with no time yet takes the new begin time, so the two sides leave the
                // untimed state together.
                if(endTime.minutes == null) {
                    endTime.minutes = minutes;
                    setDayText(endTimeButton, endTime.minutes);
                }

                if(beginTime.hasMinutes() && endTime != null && endTime.hasMinutes()) {
                    CalendarTime btCal = new CalendarTime();
                    btCal.setFields(0, beginTime.minutes == null ? 0 : beginTime.minutes % 60, beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);

                    CalendarTime etCal = new CalendarTime();
                    etCal.setFields(0, endTime.minutes == null ? 0 : endTime.minutes % 60, endTime.minutes == null ? 0 : endTime.minutes / 60, endTime.day, endTime.month - 1, endTime.year);

                    // 終了が開始より前なら終了時刻を開始時刻に合わせる
                    if (etCal.getMillisResolved(false) < btCal.getMillisResolved(false)) {
                        endTime.minutes = beginTime.minutes;
                        setTimeText(endTimeButton, endTime.year, endTime.month, endTime.day);
                        setDayText(endTimeButton, endTime.minutes);
                    }
                }
                break;
            }
            case R.id.end_time: {
                if(endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.minutes = minutes;
                setDayText(endTimeButton, endTime.minutes);
                if(beginTime == null) {
                    beginTime = new ViewTime();
                }
                // This mirrors the begin branch. An unset begin time copies the new end time.
                if(beginTime.minutes == null) {
                    beginTime.minutes = minutes;
                    setDayText(beginTimeButton, beginTime.minutes);
                }

                if(beginTime.hasMinutes() && endTime.hasMinutes()) {
                    CalendarTime btCal = new CalendarTime();
                    btCal.setFields(0, beginTime.minutes == null ? 0 : beginTime.minutes % 60, beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);

                    CalendarTime etCal = new CalendarTime();
                    etCal.setFields(0, endTime.minutes == null ? 0 : endTime.minutes % 60, endTime.minutes == null ? 0 : endTime.minutes / 60, endTime.day, endTime.month - 1, endTime.year);

                    // 終了が開始より前なら開始時刻を終了時刻に合わせる
                    if (etCal.getMillisResolved(false) < btCal.getMillisResolved(false)) {
                        beginTime.minutes = endTime.minutes;
                        setTimeText(beginTimeButton, beginTime.year, beginTime.month, beginTime.day);
                        setDayText(beginTimeButton, beginTime.minutes);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onTimeCleared(int callerId) {
        switch (callerId) {
            case R.id.begin_time:
            // Clearing either time clears both and redraws both buttons, so through this path the
            // begin and end never end up with only one side timed.
            case R.id.end_time: {
                if(beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = null;
                setDayText(beginTimeButton, beginTime.minutes);
                if(endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.minutes = null;
                setDayText(endTimeButton, endTime.minutes);
                break;
            }
        }
    }

    @Override
    public void onQuatefenCalendarSelected(int callerId, CalendarId calendarId) {
        // Jorte用画面を表示
        Activity activity = getActivity();
        // If the activity does not implement ViewEventListener, choosing a Quatefen calendar does
        // nothing. The current input is passed along so that it is kept.
        if (activity instanceof EventEditorBase.ViewEventListener) {
            // buildEvent leaves calendarId null for a non-Google calendar, so the chosen
            // calendar's value is set here before the input is handed to the activity.
            ViewEvent event = buildEvent();
            event.calendarId = calendarId.calendarValue;
            ((EventEditorBase.ViewEventListener) activity).onEventSelected(calendarId, event);
        }
    }

    /**
     * A Google calendar stays on this screen. The new id is stored, the calendar is reloaded and
     * the name and header are redrawn.
     */
    @Override
    public void onGoogleCalendarSelected(int callerId, CalendarId calendarId) {
        // カレンダー選択変更
        applyCalendar(calendarId);
    }

    /**
     * 重要イベント表示に応じた色を反映する
     * @param isImportant 重要イベントならTrue
     */
    private void applyImportantColor(boolean isImportant) {
        // The colors come from the current theme's color set. The title box and the checkbox label
        // always share one color, important or normal.
        CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();

        if(isImportant) {
            titleEdit.setTextColor(colorSet.important_text_color);
            importantCheckBox.setTextColor(colorSet.important_text_color);

        } else {
            titleEdit.setTextColor(colorSet.title_color);
            importantCheckBox.setTextColor(colorSet.title_color);
        }
    }
    /**
     * Cancelling any of this screen's dialogs needs no action, so the input stays as it is.
     */
    @Override
    public void onCancelled(int callerId, Bundle arguments, DialogInterface dialog) {

    }

    /**
     * 処理無し
     * @param callerId 呼び出し元ID
     * @param arguments 引数
     * @param dialog ダイアログ
     */
    @Override
    public void onDismissed(int callerId, Bundle arguments, DialogInterface dialog) {

    }

    /**
     * Supplies the validation message checked before saving. Null means there is no error, so the
     * create button is never blocked by it here.
     */
    @Override
    protected String getTitle() {
        return null;
    }

    /**
     * False keeps the time dialogs opened from this screen editable.
     */
    @Override
    protected boolean isReadOnly() {
        return false;
    }
}
