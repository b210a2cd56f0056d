/*
 * Backs the screen for creating a calendar entry (schedule, task or diary), turning the on-screen
 * fields into a ViewEvent and saving it in the background. onCreateView fills the fields from
 * saved state, or from the fragment arguments, or from today's date. The user's choices come back
 * through the dialog callbacks, which update the shared time, calendarId and checkbox state.
 * buildEvent reads that state whenever a draft is needed: to save, to check the title, or to hand
 * to a new screen. reloadContent saves the draft off the UI thread and reports the outcome to the
 * hosting activity.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.quatefen.open.define.FieldKind;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.dialog.DatePickerFragment;
import com.quatefen.open.dialog.TimeEditDialog;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_db.QuatefenContract;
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
import java.util.List;

public class EventEditFragment extends EventEditorBase implements View.OnClickListener,
        View.OnKeyListener, CalendarSelectDialogFragment.OnGoogleCalendarSelectListener,
        CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener,
        TimeEditDialog.OnTimeEditListener, DatePickerFragment.OnDatePickerDialogListener,
        JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback,
        JAlertDialogFragment.DismissCallback {

    private static final String TAG = "p";

    /**
     * The selected calendar; null until one is chosen or restored. Set only through applyCalendar,
     * which also refreshes the labels.
     */
    private CalendarId calendarId;
    /**
     * Cache for getCalendar, reused while its id still matches calendarId.calendarValue. It is
     * also saved and restored with the instance state.
     */
    private ViewCalendar calendar;

    private EntryKind eventKind;
    private ViewEvent baseEvent;
    /**
     * Date and optional start minutes being edited. The month here is one-based (onCreateView
     * stores today.month + 1), and buildEvent subtracts one before computing the day number.
     */
    private ViewTime time;

    private JTextView calendarNameView;
    private JButton calendarSelectButton;
    private JButton dateButton;
    private JButton timeButton;

    private EditText titleEdit;
    private JCheckBox todoCheckBox;
    private JCheckBox importantCheckBox;

    private JButton createButton;
    private JButton eventButton;
    private JButton taskButton;
    private JButton diaryButton;

    private JTextView headerTitle;

    /**
     * 現在の状態から書き込み用イベントを作成します。
     *
     * @return 編集中のイベント
     */
    protected ViewEvent buildEvent() {
        final ViewEvent event = new ViewEvent();
        final CalendarTime calTime = new CalendarTime();

        // The zone stays null when no time is set. An empty zone on the time falls back to the
        // default zone, so the stored beginTz is never an empty string.
        String tz = null;
        if (this.time != null) {
            tz = this.time.timeZone;
            if (TextUtils.isEmpty(tz)) {
                tz = CalendarTime.getDefaultZoneId();
            }
            calTime.timezoneId = tz;
        }
        calTime.toMillis(false);
        // Example: time 2024/3/15 with 600 minutes passes month 2 to computeDayNumber, giving the
        // day number of that date in zone tz. With no time, beginDay, beginMin and beginTz are all
        // null.
        final Integer beginDay = this.time == null ? null : TimeUtils2.computeDayNumber(
                this.time.year, this.time.month - 1, this.time.day, this.time.minutes, tz, calTime);

        final CalendarId calendarId = getCalendarId();
        // Only Quatefen-type calendar ids are written into the event; any other id leaves calendarId
        // null.
        event.calendarId = calendarId != null && calendarId.isQuatefenType() ? calendarId.calendarValue : null;
        event.kind = getStyleSettings().value();
        event.beginDay = beginDay;
        event.beginMin = time == null ? null : time.minutes;
        event.beginTz = time == null ? null : tz;
        event.title = titleEdit != null ? titleEdit.getText().toString() : null;
        event.important = importantCheckBox != null ? importantCheckBox.isChecked() : false;
        event.colorScheme = CalendarSystem.GREGORIAN.value();
        event.type = CalendarSource.QUATEFEN_EVENTS.value();
        event.applyPhotoUri();
        event.applyDiaryText();
        event.logDebugInfo();
        return event;
    }

    protected static final int REQUEST_DIALOG_CONFIRM_DESTRUCTION = 0x101;

    /**
     * eventKind must be non-null because value() is called on it. begin is optional and is only
     * stored when given, which lets onCreateView tell "no start" from zero.
     */
    public static EventEditFragment newInstance(CalendarId calendarId, EntryKind eventKind, Long begin) {
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        args.putString("arg_event_kind", eventKind.value());
        if (begin != null) {
            args.putLong("begin", begin);
        }

        final EventEditFragment fragment = new EventEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries no kind or begin, so onCreateView leaves eventKind null and uses only baseEvent's
     * own fields.
     */
    public static EventEditFragment newInstance(CalendarId calendarId, ViewEvent baseEvent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("calendar_id", calendarId);
        bundle.putParcelable("arg_event_base", baseEvent);

        final EventEditFragment fragment = new EventEditFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_event_new_edit, container, false);
        final Bundle args = getArguments();
        final CalendarTime today = new CalendarTime();
        today.setToNow();

        calendarNameView = (JTextView) view.findViewById(R.id.calendar_name);
        calendarSelectButton = (JButton) view.findViewById(R.id.calendar_select);
        dateButton = (JButton) view.findViewById(R.id.date);
        // Every clickable view is wired to this fragment's onClick, which tells them apart by view
        // id.
        timeButton = (JButton) view.findViewById(com.salesforce.androidsdk.R.id.time);

        titleEdit = (EditText) view.findViewById(com.salesforce.androidsdk.R.id.title);
        todoCheckBox = (JCheckBox) view.findViewById(R.id.todo);
        importantCheckBox = (JCheckBox) view.findViewById(R.id.important);

        createButton = (JButton) view.findViewById(R.id.create);
        eventButton = (JButton) view.findViewById(R.id.event);
        taskButton = (JButton) view.findViewById(R.id.task);
        diaryButton = (JButton) view.findViewById(R.id.diary);

        headerTitle = (JTextView) view.findViewById(R.id.header_title);

        calendarSelectButton.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        todoCheckBox.setOnClickListener(this);
        importantCheckBox.setOnClickListener(this);
        createButton.setOnClickListener(this);
        eventButton.setOnClickListener(this);
        taskButton.setOnClickListener(this);
        diaryButton.setOnClickListener(this);

        // Default before any restore: today's date, one-based month, no minutes. Both branches
        // below may replace it.
        time = new ViewTime(today.year, today.month + 1, today.day, null);
        // Saved state wins over the arguments; the arguments are read only on first creation.
        if (savedInstanceState != null) {
            // 再生成からの復帰
            if (savedInstanceState.containsKey("calendar_id")) {
                calendarId = savedInstanceState.getParcelable("calendar_id");
            }
            if (savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
            if (savedInstanceState.containsKey("arg_event_kind")) {
                eventKind = EntryKind.valueOfSelf(savedInstanceState.getString("arg_event_kind"));
            }
            if (savedInstanceState.containsKey("arg_event_base")) {
                baseEvent = savedInstanceState.getParcelable("arg_event_base");
            }
            if (savedInstanceState.containsKey("begin")) {
                // Under this key the saved state holds a ViewTime parcelable, while the arguments
                // hold a long of milliseconds. The two branches read the same key differently.
                time = savedInstanceState.getParcelable("begin");
            }
        } else if (args != null) {
            // 引数からの初期化
            if (args.containsKey("calendar_id")) {
                calendarId = args.getParcelable("calendar_id");
            }
            baseEvent = !args.containsKey("arg_event_base") ? null
                    : (ViewEvent) args.getParcelable("arg_event_base");
            eventKind = !args.containsKey("arg_event_kind") ? null
                    : EntryKind.valueOfSelf(args.getString("arg_event_kind"));
            // An existing event takes priority. Otherwise a bare draft is built from the begin
            // millis, with beginDay set from the Julian day adjusted by that instant's GMT offset.
            ViewEvent initialEvent = baseEvent;
            if (initialEvent == null) {
                Long begin = args.containsKey("begin") ? args.getLong("begin") : null;
                if (begin != null) {
                    initialEvent = new ViewEvent();
                    CalendarTime ct = new CalendarTime();
                    ct.setMillis(begin.longValue());
                    initialEvent.beginDay = CalendarTime.julianDayWithOffset(begin, ct.gmtOffset);
                }
            }
            bindEvent(initialEvent);
            if (EntryKind.TASK.equals(eventKind)) {
                todoCheckBox.setChecked(true);
            }
        }

        // Runs on both paths so the calendar labels, type buttons and date/time text match the
        // restored or initial state.
        applyCalendar(calendarId);
        updateTypeButtons(todoCheckBox.isChecked());
        setTimeText(dateButton, time.year, time.month, time.day);
        setDayText(timeButton, time.minutes);
        return view;
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read back in onCreateView. Null fields are skipped, so containsKey
        // there means the value was set.
        super.onSaveInstanceState(outState);
        if (calendarId != null) {
            outState.putParcelable("calendar_id", calendarId);
        }
        if (calendar != null) {
            outState.putParcelable("calendar", calendar);
        }
        if (eventKind != null) {
            outState.putString("arg_event_kind", eventKind.value());
        }
        if (baseEvent != null) {
            outState.putParcelable("arg_event_base", baseEvent);
        }
        if (time != null) {
            outState.putParcelable("begin", time);
        }
    }

    /**
     * 選択されたカレンダーを取得します。未選択の場合はnull。
     *
     * @return 選択済みカレンダー
     */
    @Override
    protected CalendarId getCalendarId() {
        return calendarId;
    }

    /**
     * When the cache is empty or holds another calendar, it is reloaded from the repository by
     * calendarValue. If that lookup returns null, the cached field is left unchanged.
     */
    protected ViewCalendar getCalendar() {
        final CalendarId id = getCalendarId();
        // Only Quatefen-type ids resolve to a calendar; a null or other id gives null.
        if (id == null || !id.isQuatefenType()) {
            return null;
        }
        if (calendar == null || !ValueUtils.equalsNullable(id.calendarValue, calendar.id)) {
            final QuatefenContract.Calendar provider = com.quatefen.open.calendarset.CalendarRepository.getCalendar(getActivity(), id.calendarValue);
            if (provider != null) {
                calendar = ViewCalendar.fromCalendar(provider);
            }
        }
        return calendar;
    }

    @Override
    protected void applyCalendar(final CalendarId calendarId) {
        this.calendarId = calendarId;
        // With no attached activity the labels get an empty string. With no resolved calendar they
        // get the generic calendar label instead of a display name.
        final Context context = getActivity();
        final ViewCalendar calendar = getCalendar();
        final String name = (context == null ? "" :
                (calendar == null ? context.getString(R.string.calendar) : calendar.getDisplayName(context, true)));
        if (calendarNameView != null) {
            calendarNameView.setText(name);
        }
        if (calendarSelectButton != null) {
            calendarSelectButton.setText(name);
        }
        if (headerTitle != null) {
            headerTitle.setText(getString(R.string.events__new_edit_title) + " :");
        }
    }

    /* (非 Javadoc)
     * @see com.quatefen.open.events.EventEditorBase#getStyleSettings()
     */
    @Override
    public EntryKind getStyleSettings() {
        if (todoCheckBox != null && todoCheckBox.isChecked()) {
            return EntryKind.TASK;
        }
        return EntryKind.SCHEDULE;
    }

    /* (非 Javadoc)
     * @see com.quatefen.open.events.EventEditorBase#getViewValue()
     */
    @Override
    protected AbstractViewValue getViewValue() {
        // The current view state is always rebuilt from the widgets, so the returned value
        // reflects unsaved edits.
        return buildEvent();
    }

    @Override
    protected void applyViewValue(final AbstractViewValue value) {
        // The value must be a ViewEvent; any other AbstractViewValue makes this cast throw.
        bindEvent((ViewEvent) value);
    }

    /**
     * 指定されたイベントを現在の画面に反映する。
     *
     * @param event イベント、無視される場合はnull
     */
    protected void bindEvent(final ViewEvent event) {
        // Needs onCreateView to have run first, because titleEdit and the checkboxes are
        // dereferenced without null checks.
        if (event == null) {
            return;
        }
        time = event.getBeginTime();
        titleEdit.setText(TextUtils.isEmpty(event.title) ? "" : event.title);
        importantCheckBox.setChecked(event.important == null ? false : event.important);
        // The kind string is compared case-insensitively against TASK's value. updateTypeButtons
        // then swaps the visible type buttons to match.
        todoCheckBox.setChecked(EntryKind.TASK.value().equalsIgnoreCase(event.kind));
        updateTypeButtons(todoCheckBox.isChecked());
    }

    @Override
    public void reloadContent() {
        // The draft is built here on the UI thread, since buildEvent reads widgets. The background
        // task only converts and writes it.
        final ViewEvent viewEvent = buildEvent();
        final CalendarId calendarId = getCalendarId();
        // The task holds only weak references, so a destroyed activity or fragment is not kept
        // alive. Each phase stops quietly once its reference is gone.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        final EntryKind kind = EntryKind.valueOfSelf(viewEvent.kind);

        new AsyncTask<Void, Void, QuatefenContract.Event>() {
            @Override
            protected QuatefenContract.Event doInBackground(Void... params) {
                final Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                final QuatefenContract.Event event = viewEvent.toContract();
                final List<QuatefenContract.EventTag> tags = viewEvent.toTagList();
                final List<QuatefenContract.EventContent> contents = viewEvent.toContentList();
                final List<QuatefenContract.EventReminder> reminders = viewEvent.toReminderList();

                try {
                    // The event, tags, contents and reminders are saved together under
                    // event.rowId. Input history is recorded only for a non-empty title and
                    // location, and only after the save returns.
                    com.quatefen.open.calendarset.EventRepository.save(
                            activity.getApplicationContext(), event.rowId, event, tags, contents, reminders);
                    if (!TextUtils.isEmpty(event.title)) {
                        com.quatefen.open.calendarset.HistoryStore.saveInputHistory(activity.getApplicationContext(),
                                FieldKind.TITLE, event.title);
                    }
                    if (!TextUtils.isEmpty(event.location)) {
                        com.quatefen.open.calendarset.HistoryStore.saveInputHistory(activity.getApplicationContext(),
                                FieldKind.LOCATION, event.location);
                    }
                    return event;
                } catch (Exception e) {
                    if (AppBuildConfig.debugEnabled) Log.e(TAG, "Failed to save.", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(QuatefenContract.Event event) {
                super.onPostExecute(event);
                final FragmentActivity activity = (FragmentActivity) activityRef.get();
                final Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null) {
                    return;
                }
                if (event == null) {
                    // The error message names the entry type: the task label for TASK, the
                    // schedule label for everything else.
                    String msg = activity.getString(R.string.events__error_create_event,
                            EntryKind.TASK.equals(kind)
                                    ? activity.getString(R.string.task)
                                    : activity.getString(R.string.schedule));
                    // Request code -1 matches nothing in onButtonClicked, so OK only dismisses
                    // this dialog.
                    ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error).setMessage(msg)
                                    .setPositiveButton(R.string.ok)));
                } else {
                    // On success the user may be prompted about a default calendar, the result
                    // code 4 is set, and the saved event is posted through ActivityUtils.
                    com.quatefen.open.util.CalendarHelper.promptDefaultCalendar(activity, calendarId);
                    activity.setResult(4);
                    ActivityUtils.postEvent(activity, event);
                }
            }
        }.execute();
    }

    /* (非 Javadoc)
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a back key-down with changed data is intercepted. Returning true consumes it while
        // the confirm dialog is shown; every other key returns false so normal handling continues.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasDataChanged()) {
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_DIALOG_CONFIRM_DESTRUCTION,
                        new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.confirm_destruction)
                            .setMessageId(R.string.confirm_destruction_explanation)
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no));
                ActivityUtils.showDialog(getActivity(), dialog);
                return true;
            }
        }
        return false;
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1 and falls through to default. Each dialog gets the clicked view's
        // id as its request code, which the callbacks below switch on.
        switch (v == null ? -1 : v.getId()) {
            case R.id.calendar_select: {
                int id = v.getId();
                CalendarSelectDialogFragment dialog =
                        CalendarSelectDialogFragment.newInstance(this, id, getCalendarId());
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.date: {
                int id = v.getId();
                DatePickerFragment picker = DatePickerFragment.newInstance(this, null,
                        id, getString(R.string.date_setting),
                        time == null ? null : time.year,
                        time == null ? null : time.month,
                        time == null ? null : time.day);
                ActivityUtils.showDialog(getActivity(), picker);
                break;
            }
            case com.salesforce.androidsdk.R.id.time: {
                int id = v.getId();
                // A null time or cleared minutes opens the time dialog without a preset value.
                Integer tmp = time == null ? null : time.minutes;
                TimeEditDialog dialog = TimeEditDialog.newInstance(getActivity(), this,
                        id, getString(R.string.time_setting),
                        isReadOnly(), tmp);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.todo:
                updateTypeButtons(todoCheckBox.isChecked());
                break;
            case R.id.important: {
                applyImportantColor(importantCheckBox.isChecked());
                break;
            }
            case R.id.create: {
                // Creation is skipped silently when the permissions for the selected calendar deny
                // editing.
                if (!com.quatefen.open.util.ActivityUtils.permissionsFor(getActivity(), getCalendar()).canEdit()) {
                    break;
                }
                // getTitle returns a validation message, not the title. A non-empty message is
                // shown as an error and blocks the save; null lets reloadContent save.
                String msg = getTitle();
                if (!TextUtils.isEmpty(msg)) {
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this,
                            -1, new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.error).setMessage(msg)
                                .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                reloadContent();
                break;
            }
            case R.id.event: {
                final Activity activity = getActivity();
                // Switching type reopens this editor with the current draft and the chosen kind,
                // then finishes this screen. FLAG_ACTIVITY_FORWARD_RESULT makes the new screen's
                // result go to this screen's caller.
                final Intent intent = new Intent(activity, EventEditActivity.class);
                intent.putExtra("calendar_id", getCalendarId());
                intent.putExtra("arg_event_kind", EntryKind.SCHEDULE.value());
                intent.putExtra("arg_event_base", buildEvent());
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            case R.id.task: {
                final Activity activity = getActivity();
                final Intent intent = new Intent(activity, EventEditActivity.class);
                intent.putExtra("calendar_id", getCalendarId());
                intent.putExtra("arg_event_kind", EntryKind.TASK.value());
                intent.putExtra("arg_event_base", buildEvent());
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            case R.id.diary: {
                final Activity activity = getActivity();
                final Intent intent = new Intent(activity, EventEditActivity.class);
                intent.putExtra("calendar_id", getCalendarId());
                intent.putExtra("arg_event_kind", EntryKind.DIARY.value());
                intent.putExtra("arg_event_base", buildEvent());
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            default:
                break;
        }
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.dialog.JAlertDialogFragment.DismissCallback#onDismissed(int, android.os.Bundle, android.content.DialogInterface)
     */
    @Override
    public void onDismissed(int requestCode, Bundle args, DialogInterface dialog) {
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.dialog.JAlertDialogFragment.CancelCallback#onCancelled(int, android.os.Bundle, android.content.DialogInterface)
     */
    @Override
    public void onCancelled(int requestCode, Bundle args, DialogInterface dialog) {
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.dialog.JAlertDialogFragment.ClickCallback#onButtonClicked(int, android.os.Bundle, android.content.DialogInterface, int)
     */
    @Override
    public void onButtonClicked(int requestCode, Bundle args, DialogInterface dialog, int which) {
        // Only a "yes" on the discard-changes dialog closes the screen; "no", cancel and other
        // dialogs do nothing.
        if (requestCode == REQUEST_DIALOG_CONFIRM_DESTRUCTION && which == DialogInterface.BUTTON_POSITIVE) {
            getActivity().finish();
        }
    }

    /* (非 Javadoc)
     * @see com.quatefen.open.dialog.DatePickerFragment.OnDatePickerDialogListener#onDateSelected(int, int, int, int)
     */
    @Override
    public void onDateSelected(int requestCode, int year, int month, int date) {
        // The month is stored as the picker delivers it, and buildEvent later subtracts one from
        // it. The time is created on demand if it was null.
        switch (requestCode) {
            case R.id.date: {
                if (time == null) {
                    time = new ViewTime();
                }
                time.year = year;
                time.month = month;
                time.day = date;
                setTimeText(dateButton, time.year, time.month, time.day);
                break;
            }
        }
    }

    /* (非 Javadoc)
     * @see com.quatefen.open.dialog.TimeEditDialog.OnTimeEditListener#onTimeSet(int, int)
     */
    @Override
    public void onTimeSet(int which, int minutes) {
        switch (which) {
            case com.salesforce.androidsdk.R.id.time:
                if (time == null) {
                    time = new ViewTime();
                }
                // Stores the chosen minutes. buildEvent passes them into the day computation and
                // writes them to beginMin.
                time.minutes = minutes;
                setDayText(timeButton, time.minutes);
                break;
            default:
                break;
        }
    }

    /* (非 Javadoc)
     * @see com.quatefen.open.dialog.TimeEditDialog.OnTimeEditListener#onTimeCleared(int)
     */
    @Override
    public void onTimeCleared(int which) {
        switch (which) {
            case com.salesforce.androidsdk.R.id.time:
                if (time == null) {
                    time = new ViewTime();
                }
                // Clearing leaves the date alone and nulls only the minutes, so the next
                // buildEvent writes a null beginMin.
                time.minutes = null;
                setDayText(timeButton, time.minutes);
                break;
            default:
                break;
        }
    }

    /* (非 Javadoc)
     * @see com.quatefen.open.dialog.CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener#onQuatefenCalendarSelected(int, com.quatefen.open.define.CalendarId)
     */
    @Override
    public void onQuatefenCalendarSelected(int requestCode, CalendarId calendarId) {
        applyCalendar(calendarId);
    }

    /* (非 Javadoc)
     * @see com.quatefen.open.dialog.CalendarSelectDialogFragment.OnGoogleCalendarSelectListener#onGoogleCalendarSelected(int, com.quatefen.open.define.CalendarId)
     */
    @Override
    public void onGoogleCalendarSelected(int requestCode, CalendarId calendarId) {
        // This selection does not change this fragment's calendarId. A draft carrying the new
        // calendar value is passed to the hosting activity, and only if the activity implements
        // ViewEventListener.
        final FragmentActivity activity = getActivity();
        if (activity instanceof EventEditorBase.ViewEventListener) {
            ViewEvent viewEvent = buildEvent();
            viewEvent.calendarId = calendarId.calendarValue;
            ((ViewEventListener) activity).onEventChanged(calendarId, viewEvent);
        }
    }

    private void applyImportantColor(boolean important) {
        // Both the title text and the checkbox label take the theme's important color when
        // checked, and the normal title color otherwise.
        final CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();
        if (important) {
            titleEdit.setTextColor(colorSet.important_text_color);
            importantCheckBox.setTextColor(colorSet.important_text_color);
        } else {
            titleEdit.setTextColor(colorSet.title_color);
            importantCheckBox.setTextColor(colorSet.title_color);
        }
    }

    private void updateTypeButtons(boolean isTask) {
        // A task shows only the task button; any other entry shows the event and diary buttons and
        // hides the task button.
        if (isTask) {
            taskButton.setVisibility(View.VISIBLE);
            eventButton.setVisibility(View.GONE);
            diaryButton.setVisibility(View.GONE);
        } else {
            eventButton.setVisibility(View.VISIBLE);
            diaryButton.setVisibility(View.VISIBLE);
            taskButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getTitle() {
        final FragmentActivity activity = getActivity();
        // The draft is built and checked for its title. A non-empty message is returned; anything
        // else becomes null, which the create click treats as valid.
        String msg = buildEvent().validateTitle(activity);

        if (JsonUtils.isNotEmpty(msg)) {
            return msg;
        }
        return null;
    }

    @Override
    protected boolean isReadOnly() {
        // This is the value passed to TimeEditDialog when the time button is clicked.
        return true;
    }
}
