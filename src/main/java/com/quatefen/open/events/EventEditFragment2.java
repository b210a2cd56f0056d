/*
 * Lets the user create or edit one calendar entry, a schedule or a task, and save it: title, begin
 * and end or a task's deadline, time zone, recurrence, reminders, icon or mark, colour, tags and
 * contents. onCreateView fills the shared fields (beginTime, endTime, recurrence, reminders, icon,
 * mark, color, useEnd, useTerm) from saved state or arguments, and showEvent and setEvent load an
 * existing entry into them. Each click or dialog callback changes those fields and then refreshes
 * the widgets through updateTimeButtons, updateTimeSection and applyMode. buildEvent turns the
 * fields and widgets into a ViewEvent, getTitle checks it, and reloadContent saves it on a
 * background task and reports the result to the activity. For an existing repeating entry, a
 * choice dialog with id 264 sets repeatModification, which decides which date controls stay
 * enabled and how the save is tied to the series.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.billing2.BillingHolder;
import com.quatefen.open.billing2.BillingManager;
import com.quatefen.open.billing2.BillingManagerFactory;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.EventRepository;
import com.quatefen.open.calendarset.HistoryStore;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.FieldKind;
import com.quatefen.open.dialog.AddEventItemFragment;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.dialog.ColorSelectDialog;
import com.quatefen.open.dialog.DatePickerFragment;
import com.quatefen.open.dialog.EventDialogFragment;
import com.quatefen.open.dialog.IconSelectFragment;
import com.quatefen.open.dialog.InputHistoryDialog;
import com.quatefen.open.dialog.MarkEditDialog;
import com.quatefen.open.dialog.PhotoGridDialog;
import com.quatefen.open.dialog.ReminderEditDialogFragment;
import com.quatefen.open.dialog.TagListDialog;
import com.quatefen.open.dialog.TimeEditDialog;
import com.quatefen.open.dialog.TimezoneSelectDialog;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.open.util.LegacyIconRegistry;
import com.quatefen.open.util.RepeatRuleHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.recurrence.RecurrenceSet;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JIconMarkButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * カレンダーのイベント編集画面
 */
public class EventEditFragment2 extends EventEditBaseFragment implements View.OnClickListener, View.OnKeyListener,
        CalendarSelectDialogFragment.OnGoogleCalendarSelectListener,
        EventDialogFragment.FlagSource,
        TimeEditDialog.OnTimeEditListener,
        TimezoneSelectDialog.OnTimezoneSelectListener,
        DatePickerFragment.OnDatePickerDialogListener,
        AddEventItemFragment.TimezoneListener,
        IconSelectFragment.IconFilter,
        IconSelectFragment.OnIconSelectListener,
        InputHistoryDialog.OnInputHistoryLocationListener,
        InputHistoryDialog.OnInputHistoryTitleListener,
        MarkEditDialog.OnMarkEditListener,
        ReminderEditDialogFragment.OnRemindersSelectedListener,
        ColorSelectDialog.OnColorSelectListener,
        RecurrenceListFragment.OnRecurrenceSelectedListener {
    /**
     * ログ出力タグ
     */
    private static final String LOG_TAG = EventEditFragment2.class.getSimpleName();

    /**
     * イベント情報
     */
    private ViewEvent initialEvent;
    /**
     * 開始時刻
     */
    private ViewTime beginTime;
    /**
     * 終了時刻
     */
    private ViewTime endTime;
    /**
     * アイコン
     */
    private EventIcon icon;
    /**
     * マーク
     */
    private EventMark mark;
    /**
     * デコレーション
     */
    private ViewEvent.Decoration decoration;
    /**
     * 繰り返し設定
     */
    private String recurrence;
    /**
     * 表示色
     */
    private String color;
    /**
     * イベント種別
     */
    private EntryKind eventKind;

    /**
     * 終了時刻の有無
     */
    private boolean useEnd;
    /**
     * 期限の有無
     */
    private boolean useTerm;

    /**
     * カレンダー名テキスト
     */
    private JTextView calendarNameText;
    /**
     * カレンダー選択ボタン
     */
    private JButton calendarSelectButton;

    /**
     * 選択日
     */
    private Long selectedDate;
    /**
     * Yearly rule built once by getYearlyRule and reused, so each comparison in updateRecurrenceUi
     * works on the same instance.
     */
    private com.google.ical.values.RRule yearlyRule;
    /**
     * Monthly rule built once by getMonthlyRule; its by-month-day is overwritten on every call
     * with a non-null time, so all callers share one mutable rule that always reflects the most
     * recent begin day passed in.
     */
    private com.google.ical.values.RRule monthlyRule;

    /**
     * 元のカレンダータグ
     */
    private final ArrayList<String> originalCalendarTags = new ArrayList<>();
    /**
     * カレンダータグ格納エリア
     */
    private final ArrayList<String> calendarTags = new ArrayList<>();
    /**
     * リマインダー一覧
     */
    private final ArrayList<ViewReminder> reminders = new ArrayList<>();

    /**
     * 繰り返し変更ダイアログの選択
     */
    private int repeatModification = REPEAT_NONE;
    /**
     * 繰り返し変更ダイアログの選択（なし）
     */
    private static final int REPEAT_NONE = 0;
    /**
     * 繰り返し変更ダイアログの選択（単独）
     */
    private static final int REPEAT_ONLY = 1;
    /**
     * 繰り返し変更ダイアログの選択（すべて）
     */
    private static final int REPEAT_ALL = 2;
    /**
     * 繰り返し変更ダイアログの選択（以降）
     */
    private static final int REPEAT_SINCE = 3;

    /**
     * View references bound by findViewById in onCreateView; they stay null until then, so the
     * helpers that use them without null checks must only run after the view is inflated.
     */
    private TableRow beginRow;
    private TableRow endRow;
    private TableRow termRow;
    private TableRow repeatRow;
    private TableRow statusRow;
    private TableRow otherRow;
    private TableRow otherRow2;
    private TableRow locationRow;
    private JIconMarkButton iconButton;
    private JEditText titleEdit;
    private JButton titleHistoryButton;
    private JButton beginDateButton;
    private JButton beginTimeButton;
    private JCheckBox useEndCheckBox;
    private JButton endDateButton;
    private JButton endTimeButton;
    private JCheckBox useTermCheckBox;
    private JButton termDateButton;
    private JButton termTimeButton;
    private JCheckBox repeatYearlyCheckBox;
    private JCheckBox repeatMonthlyCheckBox;
    private JTextView repeatRuleText;
    private JButton repeatDetailButton;
    private JCheckBox importantCheckBox;
    private JCheckBox holidayCheckBox;
    private JCheckBox countdownCheckBox;
    private JCheckBox notifyTenAgoCheckBox;
    private JCheckBox notifyCheckBox;
    private JButton notifyDetailButton;
    private JButton textColorButton;
    private JEditText locationEdit;
    private JButton locationHistoryButton;
    private JEditText contentEdit;
    private JButton createButton;
    private JButton editButton;
    private JButton tagButton;
    private JButton photoButton;
    private JButton addButton;
    private JTextView headerTitle;
    private JButton timezoneSelectButton;

    /**
     * tagsContainer and contentsContainer are handed to the base class through getTagLayout and
     * getContentLayout, where the tag and content rows live; timezoneContainer is the area
     * refreshed by updateTimeSection.
     */
    private LinearLayout tagsContainer;
    private LinearLayout contentsContainer;
    private LinearLayout timezoneContainer;

    /**
     * Gives the base class the container it fills with tag rows; returns null before onCreateView
     * has run.
     */
    @Override
    protected LinearLayout getTagLayout() {
        return tagsContainer;
    }

    /**
     * Gives the base class the container it fills with content rows; returns null before
     * onCreateView has run.
     */
    @Override
    protected LinearLayout getContentLayout() {
        return contentsContainer;
    }

    /**
     * Builds a new ViewEvent from the current fields and widgets on every call, so the base class
     * always sees the latest edits and nothing is cached between calls.
     */
    @Override
    protected AbstractViewValue getViewValue() {
        return buildEvent();
    }

    /**
     * Sets only the begin date and refreshes only the begin date button. Unlike onDateSelected it
     * does not move the end date or rebuild a monthly rule. Calls are ignored unless the style is
     * SCHEDULE, and getStyleSettings also reports SCHEDULE when eventKind is null.
     */
    @Override
    protected void setDate(int year, int monthOfYear, int dayOfMonth) {
        if (!EntryKind.SCHEDULE.equals(getStyleSettings())) {
            return;
        }
        if (beginTime == null) {
            beginTime = new ViewTime();
        }
        beginTime.year = year;
        beginTime.month = monthOfYear;
        beginTime.day = dayOfMonth;
        setTimeText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
    }

    /**
     * Sets the begin minutes for schedules only; a null value means no time of day. Only the begin
     * time button is refreshed here, so the end time is not checked against the new begin.
     */
    @Override
    protected void setTimeOfDay(Integer minutes) {
        if (!EntryKind.SCHEDULE.equals(getStyleSettings())) {
            return;
        }
        if (beginTime == null) {
            beginTime = new ViewTime();
        }
        beginTime.minutes = minutes;
        setDayText(beginTimeButton, beginTime.minutes);
    }

    /**
     * eventId must be non-null, because putLong takes a primitive and the Long is unboxed. The
     * selected date and the base event are stored only when present, and onCreateView reads them
     * back as null when their keys are absent.
     */
    public static EventEditFragment2 newInstance(Long eventId, Long selectedDate, ViewEvent event) {
        Bundle arguments = new Bundle();
        arguments.putLong("id", eventId);
        if (selectedDate != null) {
            arguments.putLong("selected_date", selectedDate);
        }
        if (event != null) {
            arguments.putParcelable("arg_event_base", event);
        }
        EventEditFragment2 fragment = new EventEditFragment2();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Used to create a new entry in a given calendar. eventKind must be non-null, since its
     * value() is stored as a string and turned back into an EntryKind by valueOfSelf in
     * onCreateView.
     */
    public static EventEditFragment2 newInstance(CalendarId calendarId, EntryKind eventKind, ViewEvent event) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("calendar_id", calendarId);
        arguments.putString("arg_event_kind", eventKind.value());
        if (event != null) {
            arguments.putParcelable("arg_event_base", event);
        }
        EventEditFragment2 fragment = new EventEditFragment2();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * 編集画面のタイトルを取得する
     * @param eventKind イベント種別
     * @param eventId イベントID
     * @return 編集画面のタイトルリソースID
     */
    public static int getTitleResId(EntryKind eventKind, Long eventId) {
        // A null eventId counts as new. For example TASK with null id gives the new-task title,
        // and SCHEDULE with id 7 gives the edit-schedule title. Any kind other than TASK uses the
        // schedule titles.
        if (EntryKind.TASK.equals(eventKind)) {
            return eventId == null ? R.string.events__task_new_edit_title : R.string.events__task_edit_title;
        }
        return eventId == null ? R.string.events__schedule_new_edit_title : R.string.events__schedule_edit_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fields are restored in one of two ways. With saved state (for example after a rotation)
        // the edited values are taken from the bundle written by onSaveInstanceState; on the first
        // creation they come from the arguments and the base event. In both cases the widgets are
        // then synced from the fields in a fixed order.
        View root = inflater.inflate(R.layout.fragment_event_schedule_edit, container, false);
        Bundle arguments = getArguments();
        new CalendarTime().setNow();

        calendarNameText = (JTextView)root.findViewById(R.id.calendar_name);
        calendarSelectButton = (JButton)root.findViewById(R.id.calendar_select);
        beginRow = (TableRow) root.findViewById(R.id.tr_begin);
        endRow = (TableRow) root.findViewById(R.id.tr_end);
        termRow = (TableRow) root.findViewById(R.id.tr_term);
        repeatRow = (TableRow) root.findViewById(R.id.tr_repeat);
        statusRow = (TableRow) root.findViewById(R.id.tr_status);
        otherRow = (TableRow) root.findViewById(R.id.tr_other);
        otherRow2 = (TableRow) root.findViewById(R.id.tr_other_2);
        locationRow = (TableRow) root.findViewById(R.id.tr_location);
        iconButton = (JIconMarkButton)root.findViewById(com.salesforce.androidsdk.R.id.icon);
        titleEdit = (JEditText)root.findViewById(com.salesforce.androidsdk.R.id.title);
        titleHistoryButton = (JButton)root.findViewById(R.id.title_history);
        beginDateButton = (JButton)root.findViewById(R.id.begin_date);
        beginTimeButton = (JButton)root.findViewById(R.id.begin_time);
        useEndCheckBox = (JCheckBox)root.findViewById(R.id.use_end);
        endDateButton = (JButton)root.findViewById(R.id.end_date);
        endTimeButton = (JButton)root.findViewById(R.id.end_time);
        useTermCheckBox = (JCheckBox)root.findViewById(R.id.use_term);
        termDateButton = (JButton)root.findViewById(R.id.term_date);
        termTimeButton = (JButton)root.findViewById(R.id.term_time);
        repeatYearlyCheckBox = (JCheckBox)root.findViewById(R.id.repeat_yearly);
        repeatMonthlyCheckBox = (JCheckBox)root.findViewById(R.id.repeat_monthly);
        repeatRuleText = (JTextView)root.findViewById(R.id.repeat_rule);
        repeatDetailButton = (JButton)root.findViewById(R.id.repeat_detail);
        importantCheckBox = (JCheckBox)root.findViewById(R.id.important);
        holidayCheckBox = (JCheckBox)root.findViewById(R.id.holiday);
        countdownCheckBox = (JCheckBox)root.findViewById(R.id.countdown);
        notifyTenAgoCheckBox = (JCheckBox)root.findViewById(R.id.notify_ten_ago);
        notifyCheckBox = (JCheckBox)root.findViewById(R.id.notify);
        notifyDetailButton = (JButton)root.findViewById(R.id.notify_detail);
        textColorButton = (JButton)root.findViewById(R.id.text_color);
        locationEdit = (JEditText)root.findViewById(R.id.location);
        locationHistoryButton = (JButton)root.findViewById(R.id.location_history);
        contentEdit = (JEditText)root.findViewById(R.id.content);
        createButton = (JButton)root.findViewById(R.id.create);
        editButton = (JButton)root.findViewById(R.id.edit);
        tagButton = (JButton)root.findViewById(R.id.tag);
        photoButton = (JButton)root.findViewById(R.id.photo);
        addButton = (JButton)root.findViewById(R.id.add);
        headerTitle = (JTextView) root.findViewById(R.id.header_title);
        timezoneSelectButton = (JButton) root.findViewById(R.id.timezone_select);
        tagsContainer = (LinearLayout)root.findViewById(R.id.tags_container);
        contentsContainer = (LinearLayout)root.findViewById(R.id.contents_container);
        timezoneContainer = (LinearLayout)root.findViewById(R.id.timezone_container);
        // Every button and checkbox sends its click to the single onClick switch on view id. For
        // checkboxes, onClick runs after the checked state has already toggled, so it reads the
        // new state.
        calendarSelectButton.setOnClickListener(this);
        iconButton.setOnClickListener(this);
        titleHistoryButton.setOnClickListener(this);
        beginDateButton.setOnClickListener(this);
        beginTimeButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        endTimeButton.setOnClickListener(this);
        termDateButton.setOnClickListener(this);
        termTimeButton.setOnClickListener(this);
        repeatDetailButton.setOnClickListener(this);
        notifyDetailButton.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        locationHistoryButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        tagButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        timezoneSelectButton.setOnClickListener(this);
        useEndCheckBox.setOnClickListener(this);
        useTermCheckBox.setOnClickListener(this);
        repeatYearlyCheckBox.setOnClickListener(this);
        repeatMonthlyCheckBox.setOnClickListener(this);
        importantCheckBox.setOnClickListener(this);
        holidayCheckBox.setOnClickListener(this);
        countdownCheckBox.setOnClickListener(this);
        notifyTenAgoCheckBox.setOnClickListener(this);
        notifyCheckBox.setOnClickListener(this);

        // A saved state takes priority over the arguments, so edits made before a configuration
        // change survive; the arguments are only read on the first creation.
        if (savedInstanceState != null) {
            // A missing key means the option was off, so each flag defaults to false.
            this.useEnd = savedInstanceState.containsKey("arg_use_end") ? savedInstanceState.getBoolean("arg_use_end") : false;
            this.useTerm = savedInstanceState.containsKey("arg_use_term") ? savedInstanceState.getBoolean("arg_use_term") : false;
            if (savedInstanceState.containsKey("arg_event_kind")) {
                this.eventKind = EntryKind.valueOfSelf(savedInstanceState.getString("arg_event_kind"));
            }
            if (savedInstanceState.containsKey("arg_event_base")) {
                this.initialEvent = savedInstanceState.getParcelable("arg_event_base");
            }
            if (savedInstanceState.containsKey("arg_begin")) {
                this.beginTime = savedInstanceState.getParcelable("arg_begin");
            }
            if (savedInstanceState.containsKey("arg_end")) {
                this.endTime = savedInstanceState.getParcelable("arg_end");
            }
            if (savedInstanceState.containsKey("arg_mark")) {
                this.mark = savedInstanceState.getParcelable("arg_mark");
            }
            if (savedInstanceState.containsKey("arg_icon")) {
                this.icon = savedInstanceState.getParcelable("arg_icon");
            }
            if (savedInstanceState.containsKey("arg_color")) {
                this.color = savedInstanceState.getString("arg_color");
            }
            if (savedInstanceState.containsKey("arg_important")) {
                importantCheckBox.setChecked(savedInstanceState.getBoolean("arg_important", false));
            }
            if (savedInstanceState.containsKey("arg_holiday")) {
                holidayCheckBox.setChecked(savedInstanceState.getBoolean("arg_holiday", false));
            }
            if (savedInstanceState.containsKey("arg_decoration")) {
                this.decoration = savedInstanceState.getParcelable("arg_decoration");
            }
            if (savedInstanceState.containsKey("selected_date")) {
                this.selectedDate = savedInstanceState.getLong("selected_date");
            }
            // An empty saved name falls back to the generic calendar label rather than leaving the
            // text blank.
            if (savedInstanceState.containsKey("arg_calendar_name")) {
                CharSequence calendarName = savedInstanceState.getCharSequence("arg_calendar_name");
                calendarNameText.setText(TextUtils.isEmpty(calendarName) ? getActivity().getString(R.string.calendar) : calendarName);
            }
            // The list fields are final and reused, so they are cleared and refilled instead of
            // being replaced; a missing key leaves the list empty.
            ArrayList<String> tags = !savedInstanceState.containsKey("arg_original_calendar_tags") ? null : savedInstanceState.getStringArrayList("arg_original_calendar_tags");
            this.originalCalendarTags.clear();
            if (tags != null)   this.originalCalendarTags.addAll(tags);
            tags = !savedInstanceState.containsKey("arg_calendar_tags") ? null : savedInstanceState.getStringArrayList("arg_calendar_tags");
            this.calendarTags.clear();
            if (tags != null)   this.calendarTags.addAll(tags);
            List<ViewReminder> reminders = !savedInstanceState.containsKey("arg_reminders") ? null : savedInstanceState.<ViewReminder>getParcelableArrayList("arg_reminders");
            this.reminders.clear();
            if (reminders != null)  this.reminders.addAll(reminders);
            // updateRecurrenceUi can read beginTime to build the monthly preset or to describe the
            // rule, so beginTime has to be restored above before this call.
            if (savedInstanceState.containsKey("arg_recurrence")) {
                this.recurrence = savedInstanceState.getString("arg_recurrence");
                updateRecurrenceUi(recurrence);
            }
            if (savedInstanceState.containsKey("arg_repeat_modification")) {
                this.repeatModification = savedInstanceState.getInt("arg_repeat_modification");
            }
        } else if (arguments != null) {
            // First creation: a missing key becomes null, so a new entry has no base event and no
            // selected date.
            this.eventKind = !arguments.containsKey("arg_event_kind") ? null : EntryKind.valueOfSelf(arguments.getString("arg_event_kind"));
            this.initialEvent = !arguments.containsKey("arg_event_base") ? null : (ViewEvent) arguments.getParcelable("arg_event_base");
            this.selectedDate = !arguments.containsKey("selected_date") ? null : Long.valueOf(arguments.getLong("selected_date"));

            // showEvent sets the checkboxes from the event. The flags below are then pushed back
            // into those checkboxes after this branch.
            showEvent(initialEvent);

            // The end is in use only when the base event has an end day; for example, a schedule
            // saved without an end gives useEnd false and the end row starts dimmed.
            this.useEnd = initialEvent != null && initialEvent.endDay != null;
            // A deadline exists only for a task whose base event has a begin day, because a task's
            // deadline is stored in beginTime.
            this.useTerm = initialEvent != null && initialEvent.beginDay != null && EntryKind.TASK.equals(eventKind);

            // With no end yet, the end starts as a copy of the begin so the end buttons show the
            // same date; it stays null when there is no begin either.
            if (this.endTime == null) {
                this.endTime = this.beginTime == null ? null : new ViewTime(this.beginTime);
            }
        }

        // Exactly one of the two save buttons is shown, depending on whether the entry is new;
        // both lead to the same save path in onClick.
        createButton.setVisibility(isNewEvent() ? View.VISIBLE : View.GONE);
        editButton.setVisibility(!isNewEvent() ? View.VISIBLE : View.GONE);
        iconButton.setMark(mark);
        iconButton.setIcon(icon);
        // The flags are pushed into the checkboxes first, and the setters then read the
        // checkboxes. setUseEnd may create endTime (from beginTime or from today), and setUseTerm
        // always leaves beginTime non-null, which setAllDay below needs because it clears
        // beginTime.minutes without a null check.
        useEndCheckBox.setChecked(useEnd);
        useTermCheckBox.setChecked(useTerm);
        setUseEnd(useEndCheckBox.isChecked());
        setUseTerm(useTermCheckBox.isChecked());
        setImportantColor(importantCheckBox.isChecked());
        setColor(color);

        updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
        updateTimeButtons(endDateButton, endTimeButton, endTime);
        // The deadline buttons show beginTime, because a task's deadline and a schedule's begin
        // share the same field.
        updateTimeButtons(termDateButton, termTimeButton, beginTime);
        updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
        setAllDay(holidayCheckBox.isChecked());

        // applyMode runs last, after the times and flags are final, because it sets alpha,
        // visibility and enabled state from them.
        applyMode(getStyleSettings(), getCalendar());
        updateRecurrenceUi(recurrence);
        updateReminderCheckBoxes(reminders);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the important colour again once the view exists, using the checkbox's current
        // state.
        setImportantColor(importantCheckBox.isChecked());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the ones read back in onCreateView. Nullable values are written only when
        // present. The three lists are always written, even when empty, so a restore clears them
        // rather than keeping stale entries.
        super.onSaveInstanceState(outState);
        outState.putBoolean("arg_use_end", useEnd);
        outState.putBoolean("arg_use_term", useTerm);
        if (eventKind != null)                  outState.putString("arg_event_kind", eventKind.value());
        if (initialEvent != null)                     outState.putParcelable("arg_event_base", initialEvent);
        if (beginTime != null)                  outState.putParcelable("arg_begin", beginTime);
        if (endTime != null)                    outState.putParcelable("arg_end", endTime);
        if (mark != null)                       outState.putParcelable("arg_mark", mark);
        if (icon != null)                       outState.putParcelable("arg_icon", icon);
        if (!TextUtils.isEmpty(color))          outState.putString("arg_color", color);
        if (importantCheckBox != null)          outState.putBoolean("arg_important", importantCheckBox.isChecked());
        if (holidayCheckBox != null)            outState.putBoolean("arg_holiday", holidayCheckBox.isChecked());
        if (decoration != null)                 outState.putParcelable("arg_decoration", decoration);
        if (!TextUtils.isEmpty(recurrence))     outState.putString("arg_recurrence", recurrence);
        if (selectedDate != null)               outState.putLong("selected_date", selectedDate);
        if (calendarNameText != null)           outState.putCharSequence("arg_calendar_name", calendarNameText.getText());
        outState.putInt("arg_repeat_modification", repeatModification);
        outState.putStringArrayList("arg_original_calendar_tags", originalCalendarTags);
        outState.putStringArrayList("arg_calendar_tags", calendarTags);
        outState.putParcelableArrayList("arg_reminders", reminders);
    }

    @Override
    public EntryKind getStyleSettings() {
        // A null kind counts as SCHEDULE, so a new entry without an explicit kind behaves as a
        // schedule everywhere this method is used.
        return eventKind == null ? EntryKind.SCHEDULE : eventKind;
    }

    /**
     * 24時間を超える時刻指定が可能か
     * @return タスク以外のカレンダーの場合true
     */
    @Override
    protected boolean isReadOnly() {
        // True only when a calendar is set and its entry type is not TASK; with no calendar the
        // result is false. The value goes to TimeEditDialog as a flag, and showCalendar clamps
        // minutes to a single day when it is false.
        ViewCalendar calendar = getCalendar();
        return calendar != null && !EntryType.TASK.equals(calendar.getEntryType());
    }

    /**
     * スケジュールを構築する。
     * @return スケジュール
     */
    protected ViewEvent buildEvent() {
        // Starts from a copy of the loaded event, so the fields it does not set (such as its sync
        // data) carry over and the loaded event itself is not changed. The times are reduced to
        // day numbers and minutes, and the kind rules decide which parts are kept. After that come
        // the text fields, decoration, recurrence, reminders, tags, contents and the legacy
        // extension.
        ViewCalendar calendar = getCalendar();
        ViewEvent event = getEvent();
        ViewEvent viewEvent = event == null ? new ViewEvent() : event.copy();
        // イベント種別
        EntryKind eventKind = getStyleSettings();

        CalendarTime beginParts = null;
        String beginTz = null;
        // A time zone is chosen only when a begin date is set; pickValidOption checks it against
        // the calendar. beginParts being non-null then marks that a begin will be stored.
        if (beginTime != null && beginTime.isDateSet()) {
            beginTz = pickValidOption(calendar, beginTime.timeZone);
            beginParts = new CalendarTime(beginTz);
        }
        CalendarTime endParts = null;
        String endTz = null;
        if (endTime != null && endTime.isDateSet()) {
            // The end zone is picked the same way, with beginTz also passed to pickValidOption.
            endTz = pickValidOption(calendar, endTime.timeZone, beginTz);
            endParts = new CalendarTime(endTz);
        }
        // タスクは終了指定なし、期限なしの場合は開始指定もなし
        if (EntryKind.TASK.equals(eventKind)) {
            // A task's deadline lives in the begin fields, so a task with no deadline stores
            // neither begin nor end, and a task never stores an end.
            if (!useTerm) {
                beginParts = null;
            }
            endParts = null;
        }
        if (EntryKind.SCHEDULE.equals(eventKind)) {
            // When the end checkbox is off a schedule drops its end, but endTime keeps its values
            // in the form, so ticking the box again brings them back.
            endParts = useEnd ? endParts : null;
        }

        Integer beginDay = null;
        Integer endDay = null;
        // 開始・終了ともにアリの場合
        if (beginParts != null && endParts != null) {
            // ViewTime keeps months 1-based, so one is subtracted for CalendarTime. When both ends
            // are present, the end day is also computed in beginTz, so both day numbers are
            // counted in the begin's zone.
            beginDay = TimeUtils2.computeDayNumber(beginTime.year, beginTime.month - 1, beginTime.day, beginTime.minutes, beginTz, beginParts);
            endDay = TimeUtils2.computeDayNumber(endTime.year, endTime.month - 1, endTime.day, endTime.minutes, beginTz, endParts);
        }
        // 開始のみアリの場合
        else if (beginParts != null) {
            beginDay = TimeUtils2.computeDayNumber(beginTime.year, beginTime.month - 1, beginTime.day, beginTime.minutes, beginTz, beginParts);
        }
        // 終了のみアリの場合
        else if (endParts != null) {
            // End only: this happens when no begin date is set. The end is then counted in its own
            // zone.
            endDay = TimeUtils2.computeDayNumber(endTime.year, endTime.month - 1, endTime.day, endTime.minutes, endTz, endParts);
        }

        CalendarId calendarId = getCalendarId();
        viewEvent.id = getEventId();
        // Only the app's own calendars supply a calendar value; any other calendar id leaves it
        // null.
        viewEvent.calendarId = calendarId != null && calendarId.isQuatefenType() ? calendarId.calendarValue : null;
        viewEvent.kind = eventKind.value();
        viewEvent.beginDay = beginDay;
        // Minutes and zone are stored only when that side is stored, so a schedule without an end
        // gets null endMin and endTz even if endTime has values.
        viewEvent.beginMin = beginParts == null || beginTime == null ? null : beginTime.minutes;
        viewEvent.beginTz = beginParts == null || beginTime == null ? null : beginTz;
        viewEvent.endDay = endDay;
        viewEvent.endMin = endParts == null || endTime == null ? null : endTime.minutes;
        viewEvent.endTz = endParts == null || endTime == null ? null : endTz;
        viewEvent.title = titleEdit == null ? null : titleEdit.getText().toString();
        viewEvent.important = importantCheckBox == null ? false : importantCheckBox.isChecked();
        // Default values are filled in only when the copied event had none, so existing values are
        // kept.
        if (TextUtils.isEmpty(viewEvent.colorScheme)) {
            viewEvent.colorScheme = CalendarSystem.GREGORIAN.value();
        }
        if (TextUtils.isEmpty(viewEvent.type)) {
            viewEvent.type = CalendarSource.QUATEFEN_EVENTS.value();
        }
        viewEvent.location = locationEdit == null ? null : locationEdit.getText().toString();
        viewEvent.summary = contentEdit == null ? null : contentEdit.getText().toString();
        viewEvent.holiday = holidayCheckBox != null ? holidayCheckBox.isChecked() : false;
        // A decoration remembered from loading is copied in only when the event has none of its
        // own.
        if (viewEvent.decoration == null && decoration != null) {
            viewEvent.decoration = decoration.copy();
        }
        // A decoration is created only when at least one of mark, icon or colour is set; otherwise
        // the event keeps a null decoration.
        if (viewEvent.decoration == null && (mark != null || icon != null || !TextUtils.isEmpty(color))) {
            viewEvent.decoration = new ViewEvent.Decoration();
        }
        // The stored argb is kept only while the colour name is unchanged. For example, cid "red"
        // with argb set and color "red" keeps both; color "blue" or null sets cid to that value
        // and clears argb.
        if (viewEvent.decoration != null && (viewEvent.decoration.argb == null || color == null || !color.equals(viewEvent.decoration.cid))) {
            viewEvent.decoration.cid = color;
            viewEvent.decoration.argb = null;
        }
        if (viewEvent.decoration != null) {
            // Mark and icon always overwrite the decoration's values, so a null in the fields
            // clears that part of the decoration.
            viewEvent.decoration.mark = mark;
            viewEvent.decoration.icon = icon;
        }
        // The countdown is stored as 0 only when it is ticked and a begin is stored; in every
        // other case it is null.
        viewEvent.counterAgo = beginParts == null || countdownCheckBox == null || !countdownCheckBox.isChecked() ? null : Long.valueOf(0L);
        // The rule is kept for schedules and for tasks with a deadline. If parsing fails, rrule
        // keeps whatever the copied event had.
        if (!TextUtils.isEmpty(recurrence) && (!EntryKind.TASK.equals(eventKind) || useTerm)) {
            try {
                viewEvent.rrule = RepeatRuleHelper.toDisplayTextForView(new com.google.ical.values.RRule(recurrence), beginTime);
            } catch (ParseException e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(LOG_TAG, "Parse error on event recurrence.", e);
                }
            }
        } else {
            viewEvent.rrule = null;
        }
        if (beginParts == null) {
            // Reminders need a begin; without one they are null, not an empty list.
            viewEvent.reminders = null;
        } else {
            viewEvent.reminders = new ArrayList<>();
            // Duplicates are skipped by equals, and the default reminder is added only when its
            // checkbox is ticked and no equal reminder is already present.
            if (reminders != null && !reminders.isEmpty()) {
                for (ViewReminder reminder : reminders) {
                    if (!viewEvent.reminders.contains(reminder)) {
                        viewEvent.reminders.add(reminder);
                    }
                }
            }
            if (notifyTenAgoCheckBox != null && notifyTenAgoCheckBox.isChecked()) {
                ViewReminder reminder = ViewReminder.DEFAULT.copy();
                if (!viewEvent.reminders.contains(reminder)) {
                    viewEvent.reminders.add(reminder);
                }
            }
        }
        // Tags and contents are read back from the rows the base class built in the two
        // containers.
        viewEvent.tags = collectTags();
        viewEvent.contents = collectContents();

        // Only the app's own entries carry the extension. The JSON map is read, the "legacy" key
        // is set to the calendar's entry type or removed when the calendar has none, and an empty
        // map is stored as null. For example, {"legacy": x} with a calendar without entry type
        // becomes null.
        if (CalendarSource.QUATEFEN_EVENTS.equals(CalendarSource.valueOfSelf(viewEvent.type))) {
            // カレンダーの旧形式種別を拡張情報に保持する
            Map<Object, Object> extension = (Map<Object, Object>) JsonUtils.fromJson(viewEvent.extension, new TypeReference<Map<Object, Object>>() {});
            if (extension == null) {
                extension = new HashMap<Object, Object>();
            }
            EntryType legacy = calendar == null ? null : calendar.getEntryType();
            if (legacy == null) {
                extension.remove("legacy");
            } else {
                extension.put("legacy", legacy.value());
            }
            viewEvent.extension = extension.isEmpty() ? null : JsonUtils.toJson(extension);
        }

        // These three steps run last so they work on the fully filled event.
        viewEvent.applyPhotoUri();
        viewEvent.applyDiaryText();
        viewEvent.prepareForSave();
        return viewEvent;
    }

    @Override
    protected void applyViewValue(AbstractViewValue viewValue) {
        // Shows a value handed over by the base class as an event; the cast assumes it is a
        // ViewEvent.
        showEvent((ViewEvent) viewValue);
    }

    protected void showEvent(ViewEvent event) {
        // Any kind other than SCHEDULE or TASK, for example EVENT, is shown as a schedule.
        if (event != null) {
            eventKind = EntryKind.valueOfSelf(event.kind);
            if (!EntryKind.SCHEDULE.equals(eventKind) && !EntryKind.TASK.equals(eventKind)) {
                eventKind = EntryKind.SCHEDULE;
            }
            // 終了アリの場合
            if ((event.beginDay != null && event.endDay != null) || EntryKind.SCHEDULE.equals(eventKind)) {
                beginTime = event.getBeginTime();
                endTime = event.getEndTime();
                useEndCheckBox.setChecked(endTime != null);
                useTermCheckBox.setChecked(false);
            }
            // それ以外の場合
            else {
                beginTime = event.getBeginTime();
                useEndCheckBox.setChecked(false);
                useTermCheckBox.setChecked(event.beginDay != null);
                endTime = null;
            }

            titleEdit.setText(TextUtils.isEmpty(event.title) ? "" : event.title);
            importantCheckBox.setChecked(event.important == null ? false : event.important);
            holidayCheckBox.setChecked(event.holiday == null ? false : event.holiday);
            // The countdown is ticked only when counterAgo is exactly 0, which matches how
            // buildEvent stores it.
            countdownCheckBox.setChecked(event.counterAgo != null && event.counterAgo.longValue() == 0L);

            color = event.decoration == null ? null : event.decoration.cid;
            locationEdit.setText(TextUtils.isEmpty(event.location) ? "" : event.location);
            contentEdit.setText(TextUtils.isEmpty(event.summary) ? "" : event.summary);
            // Mark and icon are replaced only when the event has a decoration; without one the
            // current values stay.
            if (event.decoration != null) {
                mark = event.decoration.mark;
                icon = event.decoration.icon;
                iconButton.setMark(event.decoration.mark);
                iconButton.setIcon(event.decoration.icon);
                decoration = event.decoration.copy();
            }

            // Both preset boxes are cleared first; updateRecurrenceUi ticks one again if the rule
            // matches a preset.
            repeatYearlyCheckBox.setChecked(false);
            repeatMonthlyCheckBox.setChecked(false);

            // The raw rule is kept first. Only a valid Gregorian rule that parses is rewritten
            // against beginTime and shown; for other calendar systems the raw rule is kept and the
            // label is not refreshed here.
            if (!TextUtils.isEmpty(event.rrule)) {
                recurrence = event.rrule;
                RecurrenceSet set = new RecurrenceSet(event.colorScheme, event.rrule);
                if (set.isValidRecurrence()) {
                    CalendarSystem calendarSystem = CalendarSystem.valueOfSelf(event.colorScheme);
                    switch (calendarSystem) {
                        case GREGORIAN: {
                            com.google.ical.values.RRule rule;
                            try {
                                rule = (com.google.ical.values.RRule) set.parseRule();
                            } catch (ParseException e) {
                                if (AppBuildConfig.debugEnabled) {
                                    Log.e(LOG_TAG, "Parse error on event recurrence.", e);
                                }
                                rule = null;
                            }
                            if (rule != null) {
                                recurrence = RepeatRuleHelper.toDisplayTextForView(rule, beginTime);
                                updateRecurrenceUi(recurrence);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            // Reminders are replaced, not merged, so the list matches the loaded event exactly.
            reminders.clear();
            if (event.reminders != null) {
                reminders.addAll(event.reminders);
            }
            updateReminderCheckBoxes(reminders);
            populateTags(event.tags);
            populateContents(event, event.contents);
        } else {
            // No event: for a new entry the existing times take the calendar's default zone. The
            // method then returns early, so the widget refresh below is skipped.
            if (isNewEvent()) {
                if (beginTime != null) {
                    beginTime.timeZone = pickValidOption(getCalendar());
                }
                if (endTime != null) {
                    endTime.timeZone = pickValidOption(getCalendar());
                }
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
            }
            return;
        }

        // Same refresh order as in onCreateView, so the flags, times and layout match the loaded
        // event.
        setUseEnd(useEndCheckBox.isChecked());
        setUseTerm(useTermCheckBox.isChecked());
        setImportantColor(importantCheckBox.isChecked());
        setColor(color);

        updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
        updateTimeButtons(endDateButton, endTimeButton, endTime);
        updateTimeButtons(termDateButton, termTimeButton, beginTime);
        updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
        setAllDay(holidayCheckBox.isChecked());

        applyMode(getStyleSettings(), getCalendar());
        // An existing repeating entry asks once how the change applies; the answer comes back
        // through onButtonClicked with id 264.
        if (isRepeatModifiable() && !TextUtils.isEmpty(recurrence)) {
            showModifyRepeatDialog();
        }
    }

    /**
     * 表示内容を設定する。
     */
    @Override
    protected void applyMode(EntryKind eventKind, ViewCalendar calendar) {
        // Sets three things from the current state: alpha on the end or deadline buttons, which
        // rows are visible for the kind, and which date and recurrence controls are enabled for
        // the repeat choice.
        EntryType calendarType = calendar == null ? null : calendar.getEntryType();
        if (EntryKind.TASK.equals(eventKind)) {
            if (useEnd) {
                // The end date is dimmed to 0.3 when the end is off or when begin and end are the
                // same time. For example, a schedule with the end on and begin equal to end shows
                // the end date dimmed and the end time at full alpha.
                endDateButton.setAlpha((useEnd && (beginTime == null || !beginTime.equalsTime(endTime))) ? 1f : 0.3f);
                endTimeButton.setAlpha(useEnd ? 1f : 0.3f);
            } else {
                termDateButton.setAlpha(useTerm ? 1f : 0.3f);
                termTimeButton.setAlpha(useTerm ? 1f : 0.3f);
            }
        } else {
            endDateButton.setAlpha((useEnd && (beginTime == null || !beginTime.equalsTime(endTime))) ? 1f : 0.3f);
            endTimeButton.setAlpha(useEnd ? 1f : 0.3f);
        }

        // A task shows either begin and end rows or the single deadline row, and hides location,
        // holiday, icon, repeat and the other rows. A schedule shows begin, end, location and
        // holiday.
        if (EntryKind.TASK.equals(eventKind)) {
            if (useEnd) {
                beginRow.setVisibility(View.VISIBLE);
                endRow.setVisibility(View.VISIBLE);
                termRow.setVisibility(View.GONE);
            } else {
                beginRow.setVisibility(View.GONE);
                endRow.setVisibility(View.GONE);
                termRow.setVisibility(View.VISIBLE);
            }
            locationRow.setVisibility(View.GONE);
            holidayCheckBox.setVisibility(View.GONE);
            iconButton.setVisibility(View.GONE);
            repeatRow.setVisibility(View.GONE);
            otherRow.setVisibility(View.GONE);
            otherRow2.setVisibility(View.GONE);
            // The photo button is INVISIBLE, not GONE, when the calendar has an entry type, so the
            // row keeps its layout.
            photoButton.setVisibility(calendarType == null ? View.VISIBLE : View.INVISIBLE);
        } else {
            beginRow.setVisibility(View.VISIBLE);
            endRow.setVisibility(View.VISIBLE);
            termRow.setVisibility(View.GONE);
            locationRow.setVisibility(View.VISIBLE);
            holidayCheckBox.setVisibility(View.VISIBLE);
            photoButton.setVisibility(calendarType == null ? View.VISIBLE : View.INVISIBLE);
        }

        // REPEAT_ONLY turns off recurrence editing, because a single occurrence is saved with no
        // rule (see reloadContent). REPEAT_ALL locks the dates, and REPEAT_SINCE allows them.
        // REPEAT_NONE leaves the enabled states as they are.
        switch (repeatModification) {
            case REPEAT_ONLY:
                beginDateButton.setEnabled(true);
                endDateButton.setEnabled(true);
                termDateButton.setEnabled(true);
                repeatDetailButton.setEnabled(false);
                repeatYearlyCheckBox.setEnabled(false);
                repeatMonthlyCheckBox.setEnabled(false);
                break;
            case REPEAT_ALL:
                beginDateButton.setEnabled(false);
                endDateButton.setEnabled(false);
                termDateButton.setEnabled(false);
                break;
            case REPEAT_SINCE:
                beginDateButton.setEnabled(true);
                endDateButton.setEnabled(true);
                termDateButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void setCalendar(ViewCalendar calendar) {
        // Both tag lists start equal to the calendar's tags, so reloadContent sees no change and
        // skips updating them until calendarTags is edited.
        super.setCalendar(calendar);
        this.originalCalendarTags.clear();
        this.calendarTags.clear();
        if (calendar != null && calendar.tags != null) {
            this.originalCalendarTags.addAll(calendar.tags);
            this.calendarTags.addAll(calendar.tags);
        }
    }

    @Override
    protected void updateCalendarInfo(ViewCalendar calendar) {
        // The header shows "title : calendar name" only for existing entries; a new entry gets
        // "title : " with the name left out. With no activity the name is empty.
        Context context = getActivity();
        String calendarName = context == null ? "" : (calendar == null ? context.getString(R.string.calendar) : calendar.getDisplayName(context, true));
        if (this.headerTitle != null) {
            this.headerTitle.setText(this.headerTitle.getContext().getString(getTitleResId(this.getStyleSettings(), getEventId())) + " : " + (isNewEvent() ? "" : calendarName));
        }
    }

    @Override
    protected void showCalendar(ViewCalendar calendar) {
        // Shows the calendar name, and only a new entry may open the calendar picker.
        // updateCalendarInfo then refreshes the header.
        Context context = getActivity();
        String calendarName = context == null ? "" : (calendar == null ? context.getString(R.string.calendar) : calendar.getDisplayName(context, true));
        if (this.calendarNameText != null) {
            this.calendarNameText.setText(calendarName);
        }
        if (this.calendarSelectButton != null) {
            this.calendarSelectButton.setText(calendarName);
            this.calendarSelectButton.setVisibility(isNewEvent() ? View.VISIBLE: View.GONE);
        }
        updateCalendarInfo(calendar);
        // When isReadOnly is false (no calendar, or a task calendar), minutes are capped at 1439,
        // the last minute of a day. For example, 1530 (25:30) becomes 1439 (23:59) before the
        // buttons are redrawn.
        if (!isReadOnly()) {
            for (ViewTime viewTime: new ViewTime[]{beginTime, endTime}) {
                if (viewTime == null || !viewTime.hasMinutes()) {
                    continue;
                }
                viewTime.minutes = Math.min(viewTime.minutes, 1439);
            }
            updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
            updateTimeButtons(endDateButton, endTimeButton, endTime);
            updateTimeButtons(termDateButton, termTimeButton, beginTime);
            applyMode(getStyleSettings(), getCalendar());
        }
        // For a new entry, the icon is checked against the calendar. A calendar with an entry type
        // keeps only preset icons found in the legacy registry, and the data snapshot is taken
        // after that check. A calendar without one drops icons that are legacy presets.
        if (isNewEvent()) {
            EntryType calendarType = calendar == null ? null : calendar.getEntryType();
            if (calendarType != null) {
                if (icon != null && (icon.customIcon != null || !LegacyIconRegistry.getInstance().hasIcon(icon.presetIcon))) {
                    icon = null;
                    iconButton.setIcon(null);
                }
                captureDataHash();
            } else {
                if (icon != null && LegacyIconRegistry.getInstance().hasIcon(icon.presetIcon)) {
                    icon = null;
                    iconButton.setIcon(null);
                }
            }
        }
        // Refreshes the time zone area with the new calendar, since pickValidOption and the
        // defaults depend on it.
        updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime, endTime);
    }

    @Override
    protected void setEvent(ViewEvent event) {
        // Sets the fields only and touches no widget. Unlike showEvent, it does not turn unknown
        // kinds into SCHEDULE. A null event clears the times, icon, mark, decoration, colour and
        // reminders.
        super.setEvent(event);
        EntryKind eventKind = event == null ? null : EntryKind.valueOfSelf(event.kind);
        useEnd = event != null && event.endDay != null;
        // Same rule as in onCreateView: only a task with a begin day has a deadline.
        useTerm = event != null && EntryKind.TASK.equals(eventKind) && event.beginDay != null;
        this.eventKind = eventKind;
        beginTime = event == null ? null : event.getBeginTime();
        endTime = event == null ? null : event.getEndTime();
        icon = event != null && event.decoration != null ? event.decoration.icon : null;
        mark = event != null && event.decoration != null ? event.decoration.mark : null;
        decoration = event != null && event.decoration != null ? event.decoration.copy() : null;
        color = event != null && event.decoration != null ? event.decoration.cid : null;
        reminders.clear();
        if (event != null && event.reminders != null) {
            reminders.addAll(event.reminders);
        }
    }

    @Override
    public void reloadContent() {
        // Every value the background task needs is captured here on the UI thread, including a
        // copy of the tag list, so the saving thread never reads fields or widgets.
        final boolean listener = isNewEvent();
        final boolean calendarTagsChanged = !ValueUtils.listsEqual(originalCalendarTags, calendarTags);
        final List<String> calendarTagsList = new ArrayList<>(calendarTags);

        final ViewEvent viewEvent = buildEvent();
        final CalendarId calendarId = getCalendarId();

        // A single changed occurrence is saved as a new entry with no id and no rule, linked to
        // its series by parent id, sync id, zone, day and minutes. The parent day is the viewed
        // date's Julian day in the base zone.
        if (isSingleRepeatModification()) {
            ViewEvent baseEvent = getEvent();
            CalendarTime dateParts = new CalendarTime(baseEvent.beginTz);
            if (selectedDate != null) dateParts.setMillis(selectedDate);
            // With no viewed date adjustDatesForRepeat keeps the series' dates, so the occurrence
            // replaced is the first one, keyed by the base event's own begin day.
            int selectedJulianDay = selectedDate == null ? baseEvent.beginDay : CalendarTime.julianDayWithOffset(selectedDate, dateParts.gmtOffset);
            // A base begin of 1440 minutes or more overflows into the next day, so the parent day
            // is one earlier. For example, beginMin 1500 (25:00) viewed on day D gives rrulePBDay
            // D-1, which matches the shift in adjustDatesForRepeat.
            int extendMin = selectedDate != null && baseEvent.beginMin != null && baseEvent.beginMin >= 1440 ? -1 : 0;

            viewEvent.id = null;
            viewEvent.rrule = null;
            viewEvent.rruleEnd = null;
            viewEvent.rrulePID = baseEvent.id;
            viewEvent.rrulePBId = baseEvent.syncId;
            viewEvent.rrulePBTz = baseEvent.beginTz;
            viewEvent.rrulePBDay = selectedJulianDay + extendMin;
            viewEvent.rrulePBMin = baseEvent.beginMin;
        }

        // Weak references let the task finish after the screen is gone without keeping it alive;
        // both are checked again before any use.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        final EntryKind kind = eventKind;
        new AsyncTask<Void, Void, QuatefenContract.Event>() {
            @Override
            protected QuatefenContract.Event doInBackground(Void... params) {
                FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                QuatefenContract.Event event = viewEvent.toContract();
                List<QuatefenContract.EventTag> tags = viewEvent.toTagList();
                List<QuatefenContract.EventContent> contents = viewEvent.toContentList();
                List<QuatefenContract.EventReminder> reminders = viewEvent.toReminderList();
                try {
                    event.rowId = EventRepository.save(activity.getApplicationContext(), event.rowId, event, tags, contents, reminders);

                    if (calendarTagsChanged) {
                        CalendarRepository.updateTags(activity.getApplicationContext(), event.calendarRowId, calendarTagsList);
                    }

                    if (!TextUtils.isEmpty(event.title)) {
                        HistoryStore.saveInputHistory(activity.getApplicationContext(), FieldKind.TITLE, event.title);
                    }
                    if (!TextUtils.isEmpty(event.location)) {
                        HistoryStore.saveInputHistory(activity.getApplicationContext(), FieldKind.LOCATION, event.location);
                    }
                    return event;
                } catch (Exception ex) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(LOG_TAG, "Failed to save.", ex);
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(QuatefenContract.Event event) {
                // Nothing is shown when the activity or fragment is already gone.
                super.onPostExecute(event);
                FragmentActivity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null) {
                    return;
                }
                // Error dialog: the message names a task or a schedule, and its id is 262 for
                // creation and 263 for update.
                if (event == null) {
                    String argument = EntryKind.TASK.equals(kind) ? activity.getString(R.string.task) : activity.getString(R.string.schedule);
                    String message = listener ? activity.getString(R.string.events__error_create_event, argument) :
                            activity.getString(R.string.events__error_update_event, argument);
                    // エラーダイアログ
                    JAlertDialogFragment.Builder onlineLock = new JAlertDialogFragment.Builder().setTitleId(R.string.error).setMessage(message).setPositiveButton(R.string.ok);
                    ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(fragment, listener ? 262 : 263, onlineLock));
                } else {
                    // Success: the activity result is 4 for a new entry and 5 for an edit, and it
                    // carries the row id and the begin as the selected date.
                    CalendarHelper.promptDefaultCalendar(activity, calendarId);
                    // 成功
                    Intent data = new Intent();
                    data.putExtra("id", event.rowId);
                    data.putExtra("selected_date", event.begin);
                    activity.setResult(listener ? 4 : 5, data);
                    ActivityUtils.postEvent(activity, event);

                    BillingManager billingManager = BillingManagerFactory.getInstance(activity);
                    if (null != billingManager) {
                        // Without a calendar id, one is built from the app's calendar type and the
                        // saved row's calendar id.
                        billingManager.subscribe(activity, null != calendarId ? calendarId : new CalendarId(CalendarType
                                .QUATEFEN_CALENDARS, event.calendarRowId), event.rowId);
                    }

                    // Only schedules and events take the billing path below. For a repeating base
                    // entry, the repeat choice decides what is passed to the manager, and then the
                    // saved row is subscribed.
                    if ((kind == EntryKind.SCHEDULE) || (kind == EntryKind.EVENT)) {
                        if (BillingManager.debug) Log.d("DCP", "kind: " + String.valueOf(kind));
                        BillingManager manager = BillingHolder.getManager(activity);
                        BillingHolder.setManager(manager, false, true);
                        ViewEvent baseEvent = getEvent();
                        if (baseEvent != null && !TextUtils.isEmpty(baseEvent.rrule)) {
                            CalendarId calendarIdOfBase = new CalendarId(CalendarType.QUATEFEN_CALENDARS, baseEvent
                                    .calendarId);
                            switch (repeatModification) {
                                case REPEAT_NONE:
                                    // 繰り返し変更ダイアログの選択（なし）
                                    if (BillingManager.debug) Log.w("DCP", "is modify unknown repeating events");
                                    break;
                                case REPEAT_ONLY: {
                                    // 繰り返し変更ダイアログの選択（単独）
                                    if (BillingManager.debug) Log.d("DCP", "is modify single repeating event");
                                    // For a one-occurrence change, the range passed on is a single
                                    // day, (day, day), taken from the date the user was viewing,
                                    // or the series' first day when none was given.
                                    int day = selectedDate != null ? toDayNumber(selectedDate) : baseEvent.beginDay;
                                    if (BillingManager.debug) Log.d("DCP", "Modify day: " + day);
                                    manager.purchase(activity, Pair.create(day, day), calendarIdOfBase, baseEvent.id);
                                    break;
                                }
                                case REPEAT_ALL:
                                    // 繰り返し変更ダイアログの選択（すべて）
                                    if (BillingManager.debug) Log.d("DCP", "is modify all repeating events");
                                    // Changing all occurrences unsubscribes the base entry, so the
                                    // saved row is then subscribed on its own.
                                    manager.unsubscribe(activity, calendarIdOfBase, baseEvent.id);
                                    break;
                                case REPEAT_SINCE:
                                    // 繰り返し変更ダイアログの選択（以降）
                                    if (BillingManager.debug) Log.d("DCP", "is modify following repeating events");
                                    Pair.create(toDayNumber(selectedDate), -1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Runs for every schedule or event, repeating or not, after any
                        // repeat-specific step.
                        manager.subscribe(activity, calendarId, event.rowId);
                    }
                }
            }
            // Julian day of the given millis, using the offset of the device's default zone at
            // that instant.
            private int toDayNumber(long dateTime) {
                final CalendarTime dateParts = new CalendarTime();
                dateParts.setMillis(dateTime);
                return CalendarTime.julianDayWithOffset(dateTime, dateParts.gmtOffset);
            }
        }.execute();
    }

    @Override
    public String getTitle() {
        // Despite its name, returns the first validation error message, or null when the entry is
        // valid. The checks run in this order: title, location, summary, date range, then
        // recurrence against times past 24:00. The event is rebuilt from the current form on each
        // call.
        Context context = getActivity();
        ViewEvent event = buildEvent();
        String validateTitle = event.validateTitle(context);
        if (JsonUtils.isNotEmpty(validateTitle)) {
            return validateTitle;
        }
        String validateLocation = event.validateLocation(context);
        if (JsonUtils.isNotEmpty(validateLocation)) {
            return validateLocation;
        }
        String validateContent = event.validateSummary(context);
        if (JsonUtils.isNotEmpty(validateContent)) {
            return validateContent;
        }
        ViewTime begin = event.getBeginTime();
        ViewTime end = event.getEndTime();

        // The range check runs only when both dates are set. Each side is built at midnight in its
        // own zone, and the minutes become hour and minute.
        if ((begin != null && end != null) && begin.isDateSet() && end.isDateSet()) {
            CalendarTime beginParts = new CalendarTime(begin.timeZone);
            beginParts.setFields(0, 0, 0, begin.day, begin.month - 1, begin.year);
            CalendarTime endParts = new CalendarTime(end.timeZone);
            endParts.setFields(0, 0, 0, end.day, end.month - 1, end.year);
            if (begin.hasMinutes()) {
                // Minutes of 1440 or more give an hour of 24 or more, which normalize carries into
                // the next day.
                beginParts.hour = begin.minutes / 60;
                beginParts.minute = begin.minutes % 60;
            }
            if (end.hasMinutes()) {
                endParts.hour = end.minutes / 60;
                endParts.minute = end.minutes % 60;
            } else {
                // An end without a time counts as 23:59:59 of its day, so an end date on the same
                // day as a timed begin is still valid.
                endParts.hour = 23;
                endParts.minute = 59;
                endParts.second = 59;
            }
            long beginMillis = beginParts.normalize(false);
            long endMillis = endParts.normalize(false);
            // An end before the begin is an error. For example, a begin of 1500 minutes (25:00) on
            // day D normalizes to D+1 01:00, so an end date D with no time is earlier. After the
            // minus one, both Julian days are D, so the message asks for an end time. When the
            // days differ, the date-range message is used.
            if (endMillis < beginMillis) {
                int beginJulianDay = CalendarTime.julianDayWithOffset(beginMillis, beginParts.gmtOffset);
                int endJulianDay = CalendarTime.julianDayWithOffset(endMillis, endParts.gmtOffset);
                if (begin.hasMinutes() && begin.minutes >= 1440) {
                    beginJulianDay -= 1;
                }
                if (!end.hasMinutes() && beginJulianDay == endJulianDay) {
                    return context.getString(R.string.events__error_require_end_time);
                } else {
                    return context.getString(R.string.events__error_date_range);
                }
            }
        }

        // Recurrence is refused when either stored minute value reaches 1440, that is when a time
        // runs past midnight.
        if (!TextUtils.isEmpty(event.rrule) && (
                (event.beginMin != null && event.beginMin >= 1440) ||
                        (event.endMin != null && event.endMin >= 1440)
        )) {
            // 24時間を超えるイベントと繰り返しは併用できない
            return context.getString(R.string.events__error_recurrent_event_over_24_hour);
        }
        return null;
    }

    public ArrayList<String> getCalendarTags() {
        // Returns the live list itself, so TagListDialog and any other caller that changes it
        // changes the tags saved by reloadContent.
        return calendarTags;
    }

    @Override
    public void addContentUris(ArrayList<String> uris) {
        // Replaces the calendar tags with the given values; reloadContent then sees them as
        // changed if they differ from the originals.
        calendarTags.clear();
        calendarTags.addAll(uris);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a back key press with unsaved changes is handled here. It shows a confirmation
        // dialog with id 257 and consumes the key; any other key goes on to normal handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && hasDataChanged()) {
            JAlertDialogFragment.Builder onlineLock = new JAlertDialogFragment.Builder().setTitleId(R.string.confirm_destruction).setMessageId(R.string.confirm_destruction_explanation)
                    .setPositiveButton(R.string.yes).setNegativeButton(R.string.no);
            ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(EventEditFragment2.this, 257, onlineLock));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v == null ? -1 : v.getId();
        switch (id) {
            case R.id.create:
            case R.id.edit: {
                // For a new entry, saving stops without a message when the checker allows neither
                // create nor edit.
                PermissionChecker permissionChecker = isNewEvent()
                        ? com.quatefen.open.util.ActivityUtils.permissionsFor(getActivity(), getCalendar())
                        : com.quatefen.open.util.ActivityUtils.eventPermissionsFor(getActivity(), getCalendar(), getEvent());
                if (isNewEvent()) {
                    if (!permissionChecker.canCreate() && !permissionChecker.canEdit()) {
                        break;
                    }
                }
                // A non-empty result from getTitle is an error message shown in a dialog; only an
                // empty result leads to the save.
                String title = getTitle();
                if (!TextUtils.isEmpty(title)) {
                    JAlertDialogFragment.Builder onlineLock = new JAlertDialogFragment.Builder().setTitleId(R.string.error).setMessage(title).setPositiveButton(R.string.ok);
                    ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(EventEditFragment2.this, isNewEvent() ? 262 : 263, onlineLock));
                } else {
                    reloadContent();
                }
                break;
            }
            case com.salesforce.androidsdk.R.id.icon:
                ViewCalendar calendar = getCalendar();
                if (calendar != null) {
                    calendar.getEntryType();
                }
                // An existing mark opens the mark editor; otherwise the icon picker opens with the
                // current icon.
                EventDialogFragment fragment = mark != null ?
                        MarkEditDialog.newInstance(this, id, icon, mark) :
                        IconSelectFragment.newInstance(this, id, icon, mark);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            case R.id.title_history:
                InputHistoryDialog inputTitle = InputHistoryDialog.newInstance(EventEditFragment2.this, FieldKind.TITLE);
                ActivityUtils.showDialog(getActivity(), inputTitle);
                break;
            case R.id.location_history:
                InputHistoryDialog inputLocation = InputHistoryDialog.newInstance(EventEditFragment2.this, FieldKind.LOCATION);
                ActivityUtils.showDialog(getActivity(), inputLocation);
                break;
            case R.id.use_end:
                // The checkbox has already toggled, so its new state becomes the flag and is
                // applied through setUseEnd.
                this.useEnd = useEndCheckBox.isChecked();
                setUseEnd(useEndCheckBox.isChecked());
                break;
            case R.id.use_term:
                this.useTerm = useTermCheckBox.isChecked();
                setUseTerm(useTermCheckBox.isChecked());
                break;
            case R.id.repeat_yearly:
                // Yearly and monthly are mutually exclusive. Unticking either clears the whole
                // recurrence, even a custom rule.
                if (repeatYearlyCheckBox.isChecked()) {
                    repeatMonthlyCheckBox.setChecked(false);
                    this.recurrence = RepeatRuleHelper.toDisplayText(getYearlyRule());
                } else {
                    this.recurrence = null;
                }
                break;
            case R.id.repeat_monthly:
                if (repeatMonthlyCheckBox.isChecked()) {
                    repeatYearlyCheckBox.setChecked(false);
                    // The monthly preset repeats on the begin day, so it is built from beginTime.
                    this.recurrence = RepeatRuleHelper.toDisplayTextForView(getMonthlyRule(beginTime), beginTime);
                } else {
                    this.recurrence = null;
                }
                break;
            case R.id.repeat_detail:
                RecurrenceListFragment detail = RecurrenceListFragment.newInstance(EventEditFragment2.this, beginTime, recurrence, null);
                ActivityUtils.showDialog(getActivity(), detail);
                break;
            case R.id.important:
                setImportantColor(importantCheckBox.isChecked());
                break;
            case R.id.holiday:
                setAllDay(holidayCheckBox.isChecked());
                break;
            case R.id.notify_ten_ago:
                // At the reminder limit with no default reminder present, the click is undone by
                // flipping the box back and nothing else changes.
                if (reminders.size() >= QuatefenConstants.MAX_REMINDER_COUNT && !reminders.contains(ViewReminder.DEFAULT)) {
                    notifyTenAgoCheckBox.setChecked(!notifyTenAgoCheckBox.isChecked());
                    break;
                }
                if (notifyTenAgoCheckBox.isChecked()) {
                    if (!reminders.contains(ViewReminder.DEFAULT)) {
                        ViewReminder reminder = ViewReminder.DEFAULT.copy();
                        reminders.add(reminder);
                    }
                } else {
                    // remove returns true while an equal reminder remains, so the loop removes
                    // every copy of the default.
                    while (reminders.remove(ViewReminder.DEFAULT)) {
                    }
                }
                updateReminderCheckBoxes(reminders);
                break;
            case R.id.notify:
                // Unticking removes every reminder; ticking does nothing here, because reminders
                // are added through the detail dialog.
                if (!notifyCheckBox.isChecked()) {
                    reminders.clear();
                    updateReminderCheckBoxes(reminders);
                }
                break;
            case R.id.notify_detail:
                ReminderEditDialogFragment dialog = ReminderEditDialogFragment.newInstance(EventEditFragment2.this, reminders);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            case R.id.text_color:
                ColorSelectDialog colorSelectDialog = ColorSelectDialog.newInstance(EventEditFragment2.this, R.id.text_color, color != null ? color : null);
                ActivityUtils.showDialog(getActivity(), colorSelectDialog);
                break;
            case R.id.tag:
                TagListDialog tagListDialog = TagListDialog.newInstance(EventEditFragment2.this, getCalendarTags());
                ActivityUtils.showDialog(getActivity(), tagListDialog);
                break;
            // Both storage permissions are needed. If either is missing they are requested with
            // code 42, and onRequestPermissionsResult opens the picker once both are granted.
            case R.id.photo: {
                FragmentActivity activity = getActivity();
                int readStoragePermission = android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                int writeStoragePermission = android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if ((readStoragePermission != PackageManager.PERMISSION_GRANTED)
                        || (writeStoragePermission != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(QuatefenConstants.STORAGE_PERMISSIONS, 42);
                    break;
                }
                PhotoGridDialog photo = PhotoGridDialog.newInstance(EventEditFragment2.this, -1, getString(R.string.photo_select));
                ActivityUtils.showDialog(getActivity(), photo);
                break;
            }
            case R.id.timezone_select:
                // The picker starts from the begin zone, which is the zone the end follows.
                TimezoneSelectDialog timezoneSelectDialog = TimezoneSelectDialog.newInstance(this, beginTime != null ? beginTime.timeZone : null);
                ActivityUtils.showDialog(getActivity(), timezoneSelectDialog);
                break;
            case R.id.add: {
                AddEventItemFragment dialogFragment = AddEventItemFragment.newInstance(this, beginTime != null ? beginTime.timeZone : null);
                ActivityUtils.showDialog(getActivity(), dialogFragment);
                break;
            }
            case R.id.begin_date: {
                DatePickerFragment dialogFragment = DatePickerFragment.newInstance(this, null, id, getString(R.string.date_setting),
                        beginTime == null ? null : beginTime.year, beginTime == null ? null : beginTime.month, beginTime == null ? null : beginTime.day);
                ActivityUtils.showDialog(getActivity(), dialogFragment);
                break;
            }
            case R.id.begin_time: {
                Integer minutes = beginTime == null ? null : beginTime.minutes;
                // The isReadOnly flag goes to the time dialog with the current minutes; null
                // minutes means no time set.
                TimeEditDialog dialogFragment = TimeEditDialog.newInstance(getActivity(), this, id, getString(R.string.time_setting), isReadOnly(), minutes);
                ActivityUtils.showDialog(getActivity(), dialogFragment);
                break;
            }
            case R.id.end_date: {
                DatePickerFragment dialogFragment = DatePickerFragment.newInstance(this, null, id, getString(R.string.date_setting),
                        endTime == null ? null : endTime.year, endTime == null ? null : endTime.month, endTime == null ? null : endTime.day);
                ActivityUtils.showDialog(getActivity(), dialogFragment);
                break;
            }
            case R.id.end_time: {
                Integer minutes = endTime == null ? null : endTime.minutes;
                TimeEditDialog dialogFragment = TimeEditDialog.newInstance(getActivity(), this, id, getString(R.string.time_setting), isReadOnly(), minutes);
                ActivityUtils.showDialog(getActivity(), dialogFragment);
                break;
            }
            case R.id.term_date: {
                DatePickerFragment dialogFragment = DatePickerFragment.newInstance(this, null, id, getString(R.string.date_setting),
                        beginTime == null ? null : beginTime.year, beginTime == null ? null : beginTime.month, beginTime == null ? null : beginTime.day);
                ActivityUtils.showDialog(getActivity(), dialogFragment);
                break;
            }
            case R.id.term_time: {
                Integer minutes = beginTime == null ? null : beginTime.minutes;
                TimeEditDialog dialogFragment = TimeEditDialog.newInstance(getActivity(), this, id, getString(R.string.time_setting), isReadOnly(), minutes);
                ActivityUtils.showDialog(getActivity(), dialogFragment);
                break;
            }
            case R.id.calendar_select: {
                CalendarSelectDialogFragment dialogFragment = CalendarSelectDialogFragment.newInstance(EventEditFragment2.this, id,
                        EntryKind.TASK.equals(eventKind) ? CalendarSelectDialogFragment.Filter.TASK_ONLY : CalendarSelectDialogFragment.Filter.CALENDAR_ONLY, getCalendarId());
                ActivityUtils.showDialog(getActivity(), dialogFragment);
                break;
            }
            default:
                break;
        }
    }
    @Override
    public void onDateSelected(int id, int year, int monthOfYear, int dayOfMonth) {
        switch (id) {
            // New begin date. If the end date (compared as midnights in the device zone) is now
            // earlier, the end moves to the begin date and its minutes are raised to the begin's
            // when earlier. For example, begin 12th 18:00 and end 10th 09:00 make the end 12th
            // 18:00.
            case R.id.begin_date: {
                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.year = year;
                beginTime.month = monthOfYear;
                beginTime.day = dayOfMonth;
                updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
                CalendarTime beginParts = new CalendarTime();
                beginParts.setFields(0, 0, 0, dayOfMonth, monthOfYear - 1, year);
                // 終了指定アリの場合
                if (endTime != null) {
                    CalendarTime endParts = new CalendarTime();
                    endParts.setFields(0, 0, 0, endTime.day, endTime.month - 1, endTime.year);
                    // 終了時点が開始より前の場合
                    if (endParts.toMillis(false) < beginParts.toMillis(false)) {
                        endTime.year = year;
                        endTime.month = monthOfYear;
                        endTime.day = dayOfMonth;
                        // 開始終了時刻ともに指定された場合
                        if (beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                            endTime.minutes = beginTime.minutes;
                        }
                        updateTimeButtons(endDateButton, endTimeButton, endTime);
                    }
                }
                // A ticked and enabled monthly preset is rebuilt for the new begin day.
                if (repeatMonthlyCheckBox.isChecked() && repeatMonthlyCheckBox.isEnabled()) {
                    this.recurrence = RepeatRuleHelper.toDisplayText(getMonthlyRule(beginTime));
                }
                applyMode(getStyleSettings(), getCalendar());
                break;
            }
            case R.id.end_date: {
                // Picking an end date turns the end on.
                if (!useEnd) {
                    useEnd = true;
                    useEndCheckBox.setChecked(true);
                    setUseEnd(useEndCheckBox.isChecked());
                }

                if (endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.year = year;
                endTime.month = monthOfYear;
                endTime.day = dayOfMonth;
                updateTimeButtons(endDateButton, endTimeButton, endTime);

                CalendarTime dp = new CalendarTime();
                // This comparison assumes beginTime is set. If the new end date is earlier than
                // the begin, the begin moves back to it and its minutes drop to the end's when
                // later.
                dp.setFields(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
                CalendarTime ep = new CalendarTime();
                ep.setFields(0, 0, 0, dayOfMonth, monthOfYear - 1, year);
                if (ep.toMillis(false) < dp.toMillis(false)) {
                    beginTime.year = year;
                    beginTime.month = monthOfYear;
                    beginTime.day = dayOfMonth;
                    updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
                    if (beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                        beginTime.minutes = endTime.minutes;
                    }

                    updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
                    if (repeatMonthlyCheckBox.isChecked()) {
                        if (repeatMonthlyCheckBox.isEnabled()) {
                            recurrence = RepeatRuleHelper.toDisplayTextForView(getMonthlyRule(this.beginTime), beginTime);
                        }
                    }
                }
                // Only rules with an UNTIL are rewritten against the possibly moved begin. A rule
                // that fails to parse is left as it is.
                if (JsonUtils.isNotEmpty(recurrence)) {
                    try {
                        final com.google.ical.values.RRule rule = new com.google.ical.values.RRule(recurrence);
                        if (rule.getUntil() != null) {
                            recurrence = RepeatRuleHelper.toDisplayTextForView(rule, beginTime);
                            updateRecurrenceUi(recurrence);
                        }
                    } catch (ParseException e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.e(LOG_TAG, "Parse error on event recurrence.", e);
                        }
                    }
                }
                applyMode(getStyleSettings(), getCalendar());
                break;
            }
            case R.id.term_date:
                // Picking a deadline date turns the deadline on, and the date is written into
                // beginTime.
                if (!useTerm) {
                    useTerm = true;
                    useTermCheckBox.setChecked(true);
                    setUseTerm(useTermCheckBox.isChecked());
                }

                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.year = year;
                beginTime.month = monthOfYear;
                beginTime.day = dayOfMonth;
                updateTimeButtons(termDateButton, termTimeButton, beginTime);
                if (repeatMonthlyCheckBox.isChecked()) {
                    if (repeatMonthlyCheckBox.isEnabled()) {
                        recurrence = RepeatRuleHelper.toDisplayTextForView(getMonthlyRule(this.beginTime), beginTime);
                    }
                }
                applyMode(getStyleSettings(), getCalendar());
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeSet(int id, int minutes) {
        switch (id) {
            // New begin minutes. If the full end time is now earlier, only the end's minutes are
            // raised to the begin's; its date is not changed. For example, begin 10th 15:00 and
            // end 10th 14:00 make the end 15:00.
            case R.id.begin_time:
                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = minutes;
                updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
                if (beginTime.hasMinutes() && endTime != null && endTime.hasMinutes()) {
                    CalendarTime dp = new CalendarTime();
                    dp.setFields(0, beginTime.minutes == null ? 0 : beginTime.minutes % 60, beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);
                    CalendarTime ep = new CalendarTime();
                    ep.setFields(0, endTime.minutes == null ? 0 : endTime.minutes % 60, endTime.minutes == null ? 0 : endTime.minutes / 60, endTime.day, endTime.month - 1, endTime.year);
                    if (ep.toMillis(false) < dp.toMillis(false)) {
                        endTime.minutes = beginTime.minutes;
                        updateTimeButtons(endDateButton, endTimeButton, endTime);
                    }
                }
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                applyMode(getStyleSettings(), getCalendar());
                break;
            case R.id.end_time:
                // Picking an end time turns the end on. If the end is now before the begin, the
                // begin's minutes drop to match; beginTime must be set.
                if (!useEnd) {
                    useEnd = true;
                    useEndCheckBox.setChecked(true);
                    setUseEnd(useEndCheckBox.isChecked());
                }
                if (endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.minutes = minutes;
                updateTimeButtons(endDateButton, endTimeButton, endTime);
                if (beginTime.hasMinutes() && endTime.hasMinutes()) {
                    CalendarTime dp = new CalendarTime();
                    dp.setFields(0, beginTime.minutes == null ? 0 : beginTime.minutes % 60, beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);
                    CalendarTime ep = new CalendarTime();
                    ep.setFields(0, endTime.minutes == null ? 0 : endTime.minutes % 60, endTime.minutes == null ? 0 : endTime.minutes / 60, endTime.day, endTime.month - 1, endTime.year);
                    if (ep.toMillis(false) < dp.toMillis(false)) {
                        beginTime.minutes = endTime.minutes;
                        updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
                    }
                }
                // As with a new end date, a rule with an UNTIL is rewritten against beginTime.
                if (JsonUtils.isNotEmpty(recurrence)) {
                    try {
                        final com.google.ical.values.RRule rule = new com.google.ical.values.RRule(recurrence);
                        if (rule.getUntil() != null) {
                            recurrence = RepeatRuleHelper.toDisplayTextForView(rule, beginTime);
                            updateRecurrenceUi(recurrence);
                        }
                    } catch (ParseException e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.e(LOG_TAG, "Parse error on event recurrence.", e);
                        }
                    }
                }
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                applyMode(getStyleSettings(), getCalendar());
                break;
            case R.id.term_time:
                // Picking a deadline time turns the deadline on and stores the minutes in
                // beginTime.
                if (!useTerm) {
                    useTerm = true;
                    useTermCheckBox.setChecked(true);
                    setUseTerm(useTermCheckBox.isChecked());
                }

                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = minutes;
                updateTimeButtons(termDateButton, termTimeButton, beginTime);
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                applyMode(getStyleSettings(), getCalendar());
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeCleared(int id) {
        // Clearing a time sets its minutes to null, which leaves a date-only value. A missing time
        // object is created first so the buttons have something to show.
        switch (id) {
            case R.id.begin_time:
                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = null;
                updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                applyMode(getStyleSettings(), getCalendar());
                break;
            case R.id.end_time:
                if (endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.minutes = null;
                updateTimeButtons(endDateButton, endTimeButton, endTime);
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                applyMode(getStyleSettings(), getCalendar());
                break;
            case R.id.term_time:
                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = null;
                updateTimeButtons(termDateButton, termTimeButton, beginTime);
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                applyMode(getStyleSettings(), getCalendar());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isPresetAllowed() {
        // Presets are allowed only for a calendar with an entry type and custom icons only for one
        // without. With no calendar both methods return false.
        ViewCalendar calendar = getCalendar();
        if (calendar == null) {
            return false;
        }
        return calendar.getEntryType() != null;
    }

    @Override
    public boolean isCustomAllowed() {
        ViewCalendar calendar = getCalendar();
        if (calendar == null) {
            return false;
        }
        return calendar.getEntryType() == null;
    }

    @Override
    public void onIconSelected(int id, EventIcon icon) {
        // Icon and mark exclude each other: choosing one clears the other, and deleting either
        // clears both.
        this.icon = icon;
        this.mark = null;
        iconButton.setIcon(icon);
        iconButton.setMark(null);
    }

    @Override
    public void onIconDeleted(int id) {
        this.icon = null;
        this.mark = null;
        iconButton.setIcon(null);
        iconButton.setMark(null);
    }

    @Override
    public void onMarkSelected(int id, EventMark mark) {
        this.icon = null;
        this.mark = mark;
        iconButton.setIcon(null);
        iconButton.setMark(mark);
    }

    @Override
    public void onMarkDeleted(int id) {
        this.icon = null;
        this.mark = null;
        iconButton.setIcon(null);
        iconButton.setMark(null);
    }

    @Override
    public void onTimezoneSelected2(String zoneName) {
        // Both variants of the callback take the same path.
        onTimezoneSelected(zoneName);
    }

    @Override
    public void onTimezoneSelected(String zoneName) {
        // With no begin yet, today in the device zone is created with the calendar's default zone
        // and then overridden. The end follows the begin zone only when its date is set.
        ViewCalendar calendar = getCalendar();
        if (beginTime == null) {
            final CalendarTime dt = new CalendarTime();
            dt.setNow();
            beginTime = new ViewTime(CalendarTime.julianDayWithOffset(dt.toMillis(false), dt.gmtOffset), null, pickValidOption(calendar));
        }
        beginTime.timeZone = zoneName;
        if (endTime != null && endTime.isDateSet()) {
            endTime.timeZone = beginTime.timeZone;
        }
        updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime, endTime);
    }

    @Override
    public void onTimezoneCleared2() {
        // Both variants of the clear callback take the same path.
        onTimezoneCleared();
    }

    @Override
    public void onTimezoneCleared() {
        // Resets the begin zone to the calendar's default; beginTime is used without a null check.
        // The end follows only when its date is set.
        ViewCalendar calendar = getCalendar();
        // タイムゾーンクリア
        beginTime.timeZone = pickValidOption(calendar);
        if (endTime != null && endTime.isDateSet()) {
            endTime.timeZone = beginTime.timeZone;
        }
        updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime, endTime);
    }

    @Override
    public void onTitleSelected(String title) {
        // Fills the field with a title picked from input history.
        titleEdit.setText(title);
    }

    @Override
    public void onLocationSelected(String location) {
        // Fills the field with a location picked from input history.
        locationEdit.setText(location);
    }

    @Override
    public void onRemindersSelected(ArrayList<ViewReminder> reminders) {
        // The dialog's list replaces the current one, and null gives an empty list; the checkboxes
        // then show the new state.
        this.reminders.clear();
        if (reminders != null) {
            this.reminders.addAll(reminders);
        }
        updateReminderCheckBoxes(this.reminders);
    }

    @Override
    public void onColorSelected(int id, String color) {
        // Only the text colour button's id is handled; setColor stores the name and recolours the
        // button.
        if (id == R.id.text_color) {
            setColor(color);
        }
    }

    @Override
    public void onCancelled(int id, Bundle extra, DialogInterface dialog) {
        super.onCancelled(id, extra, dialog);
        // Cancelling the repeat choice dialog (id 264) closes the whole screen, so a repeating
        // entry is never edited without a choice.
        if (id == 264) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onButtonClicked(int id, Bundle extra, DialogInterface dialog, int button) {
        super.onButtonClicked(id, extra, dialog, button);
        // Item indexes map to choices in the order of the dialog's list; any index without a case
        // resets the choice to REPEAT_NONE.
        if (id == 264) {
            // 選択変更アクション
            switch (button) {
                case 0:
                    repeatModification = REPEAT_ONLY;
                    break;
                case 1:
                    repeatModification = REPEAT_ALL;
                    break;
                case 2:
                    repeatModification = REPEAT_SINCE;
                    break;
                default:
                    repeatModification = REPEAT_NONE;
                    break;
            }
            // Only a single-occurrence change moves the dates onto the viewed day; applyMode then
            // sets which controls stay enabled.
            if (isSingleRepeatModification()) {
                adjustDatesForRepeat();
            }
            applyMode(getStyleSettings(), getCalendar());
        }
    }
    @Override
    public void onRecurrenceSelected(String recurrence) {
        // Stores the rule chosen in the detail list and updates the checkboxes or description.
        this.recurrence = recurrence;
        updateRecurrenceUi(recurrence);
    }

    @Override
    public void onGoogleCalendarSelected(int resId, CalendarId calendarId) {
        // Only activities that implement the listener are told. They receive the current form as
        // an event with the picked calendar's value and the picked id.
        FragmentActivity activity = getActivity();
        if (activity instanceof EventEditorBase.ViewEventListener) {
            ViewEvent viewEvent = buildEvent();
            viewEvent.calendarId = calendarId.calendarValue;
            ((EventEditorBase.ViewEventListener)activity).onEventChanged(calendarId, viewEvent);
        }
    }

    /**
     * 終了日指定のフラグを設定する。
     * @param useEnd 終了日指定の場合true
     */
    private void setUseEnd(boolean useEnd) {
        // The end is created on demand, as a copy of the begin or as today with the calendar's
        // default zone, so the end buttons always have a value. The time zone area includes the
        // end only while it is used.
        ViewCalendar calendar = getCalendar();
        if (endTime == null) {
            if (beginTime != null) {
                endTime = new ViewTime(beginTime);
            } else {
                CalendarTime dp = new CalendarTime();
                dp.setNow();
                endTime = new ViewTime(CalendarTime.julianDayWithOffset(dp.toMillis(false), dp.gmtOffset), null, pickValidOption(calendar));
            }
        }
        updateTimeButtons(endDateButton, endTimeButton, endTime);
        if (useEnd) {
            updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime, endTime);
        } else {
            updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime);
        }
        setAllDay(holidayCheckBox.isChecked());
        applyMode(getStyleSettings(), getCalendar());
    }

    /**
     * 期限指定のフラグを設定する。
     * @param useTerm 期限指定の場合true
     */
    private void setUseTerm(boolean useTerm) {
        // Recurrence, countdown and reminder controls are enabled unless the entry is a task
        // without a deadline, which matches buildEvent dropping rules and reminders in that case.
        // beginTime is created as today in both branches, and the time zone area gets no times
        // when there is no deadline.
        ViewCalendar calendar = getCalendar();
        EntryKind eventKind = getStyleSettings();
        boolean enabled = !EntryKind.TASK.equals(eventKind) || (EntryKind.TASK.equals(eventKind) && useTerm);
        repeatYearlyCheckBox.setEnabled(enabled);
        repeatMonthlyCheckBox.setEnabled(enabled);
        repeatDetailButton.setEnabled(enabled);
        repeatRuleText.setVisibility((!enabled || TextUtils.isEmpty(recurrence)) ? View.GONE : View.VISIBLE);
        countdownCheckBox.setEnabled(enabled);
        notifyTenAgoCheckBox.setEnabled(enabled);
        notifyCheckBox.setEnabled(enabled);
        notifyDetailButton.setEnabled(enabled);
        if (useTerm) {
            if (beginTime == null) {
                CalendarTime dp = new CalendarTime();
                dp.setNow();
                beginTime = new ViewTime(CalendarTime.julianDayWithOffset(dp.toMillis(false), dp.gmtOffset), null, pickValidOption(calendar));
            }
            updateTimeButtons(termDateButton, termTimeButton, beginTime);
            updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime);
        } else {
            if (beginTime == null) {
                CalendarTime dp = new CalendarTime();
                dp.setNow();
                beginTime = new ViewTime(CalendarTime.julianDayWithOffset(dp.toMillis(false), dp.gmtOffset), null, pickValidOption(calendar));
            }
            updateTimeButtons(termDateButton, termTimeButton, beginTime);
            updateTimeSection(timezoneContainer, timezoneSelectButton, calendar);
        }
        applyMode(getStyleSettings(), getCalendar());
    }

    /**
     * 大切フラグを設定する。
     * @param important 大切フラグ
     */
    private void setImportantColor(boolean important) {
        // 大切ONであれば大切用の文字色、OFFであればタイトルの文字色とする
        CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();
        // Colours both the title field and the checkbox from the current theme's colour set.
        if (important) {
            titleEdit.setTextColor(colorSet.important_text_color.intValue());
            importantCheckBox.setTextColor(colorSet.important_text_color.intValue());
        } else {
            titleEdit.setTextColor(colorSet.title_color.intValue());
            importantCheckBox.setTextColor(colorSet.title_color.intValue());
        }
    }

    /**
     * 終日フラグを設定する。
     * <p>終日フラグがTrueの場合は、時刻指定は無効になる。</p>
     * @param holiday 終日フラグ
     */
    private void setAllDay(boolean holiday) {
        // Turning on all-day clears the minutes for good; turning it off again only re-enables the
        // time buttons and does not bring the times back. beginTime must be non-null here.
        if (holiday) {
            beginTime.minutes = null;
            if (endTime != null) {
                endTime.minutes = null;
            }
            updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
            updateTimeButtons(endDateButton, endTimeButton, endTime);
            updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
            beginTimeButton.setEnabled(false);
            endTimeButton.setEnabled(false);
        } else {
            beginTimeButton.setEnabled(true);
            endTimeButton.setEnabled(true);
        }
        applyMode(getStyleSettings(), getCalendar());
    }


    /**
     * 繰り返しラベルを更新する。
     * @param rrule 繰り返しルール
     */
    private void updateRecurrenceUi(String rrule) {
        // Resets the label and both preset boxes first. It then parses the recurrence field (the
        // parameter only decides whether there is a rule) and compares its display text with the
        // yearly preset and then the monthly preset built for the begin day. A match ticks that
        // box; any other rule hides both boxes and shows a description based on the begin time and
        // zone.
        repeatRuleText.setVisibility(View.GONE);
        repeatRuleText.setText("");
        repeatYearlyCheckBox.setVisibility(View.VISIBLE);
        repeatMonthlyCheckBox.setVisibility(View.VISIBLE);
        repeatYearlyCheckBox.setChecked(false);
        repeatMonthlyCheckBox.setChecked(false);
        if (!TextUtils.isEmpty(rrule)) {
            try {
                com.google.ical.values.RRule rule = new com.google.ical.values.RRule(recurrence);
                if (RepeatRuleHelper.toDisplayText(getYearlyRule()).equals(RepeatRuleHelper.toDisplayText(rule))) {
                    repeatYearlyCheckBox.setChecked(true);
                } else if (RepeatRuleHelper.toDisplayText(getMonthlyRule(beginTime)).equals(RepeatRuleHelper.toDisplayText(rule))) {
                    repeatMonthlyCheckBox.setChecked(true);
                } else {
                    // Without minutes, the description starts at midnight of the begin day in the
                    // begin's zone.
                    CalendarTime dp = new CalendarTime(beginTime.timeZone);
                    if (beginTime.minutes != null) {
                        dp.setFields(0, beginTime.minutes % 60, beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);
                    } else {
                        dp.setFields(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
                    }
                    repeatRuleText.setVisibility(View.VISIBLE);
                    repeatRuleText.setText(RepeatRuleHelper.describeRecurrence(getActivity(), rule, Long.valueOf(dp.toMillis(false)), beginTime.timeZone));
                    repeatYearlyCheckBox.setVisibility(View.GONE);
                    repeatMonthlyCheckBox.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(LOG_TAG, "Parse error on event recurrence.", e);
                }
            }
        }
    }

    /**
     * リマインダーを設定する。
     * @param reminders リマインダー
     */
    private void updateReminderCheckBoxes(List<ViewReminder> reminders) {
        // There are three states. No reminders shows only the unticked ten-minute box. Exactly the
        // default shows it ticked. Anything else hides it and shows the general box ticked. For
        // example, a 30-minute reminder alone shows the general box.
        if (reminders == null || reminders.isEmpty()) {
            if (notifyTenAgoCheckBox != null) {
                notifyTenAgoCheckBox.setVisibility(View.VISIBLE);
                notifyTenAgoCheckBox.setChecked(false);
            }
            if (notifyCheckBox != null) {
                notifyCheckBox.setVisibility(View.GONE);
                notifyCheckBox.setChecked(false);
            }
        } else if (ViewReminder.isOnlyDefault(reminders)) {
            if (notifyTenAgoCheckBox != null) {
                notifyTenAgoCheckBox.setVisibility(View.VISIBLE);
                notifyTenAgoCheckBox.setChecked(true);
            }
            if (notifyCheckBox != null) {
                notifyCheckBox.setVisibility(View.GONE);
                notifyCheckBox.setChecked(false);
            }
        } else {
            if (notifyTenAgoCheckBox != null) {
                notifyTenAgoCheckBox.setVisibility(View.GONE);
                notifyTenAgoCheckBox.setChecked(false);
            }
            if (notifyCheckBox != null) {
                notifyCheckBox.setVisibility(View.VISIBLE);
                notifyCheckBox.setChecked(true);
            }
        }
    }

    /**
     * 表示色を設定する。
     * @param color 表示色の名前
     */
    private void setColor(String color) {
        // Stores the name and recolours the button. An empty or unknown name falls back to the
        // title colour from the theme.
        this.color = color;
        CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();
        Integer textColor = TextUtils.isEmpty(this.color) ? colorSet.title_color : colorSet.getColorByName(this.color);
        if (textColor == null) {
            textColor = colorSet.title_color;
        }
        textColorButton.setTextColor(textColor.intValue());
    }

    /**
     * 繰り返しの年指定ルールを取得する。
     * @return 繰り返しの年指定ルール
     */
    private com.google.ical.values.RRule getYearlyRule() {
        // Built lazily on first use with only a yearly frequency set.
        if (yearlyRule == null) {
            com.google.ical.values.RRule rule = new com.google.ical.values.RRule();
            rule.setFreq(com.google.ical.values.Frequency.YEARLY);
            this.yearlyRule = rule;
        }
        return yearlyRule;
    }
    /**
     * 繰り返しの月指定ルールを取得する。
     * @param time 開始時刻
     * @return 繰り返しの月指定ルール
     */
    private com.google.ical.values.RRule getMonthlyRule(ViewTime time) {
        // The frequency is set once. The day is replaced on each call with a non-null time, so a
        // null time returns the rule with whatever day was set last.
        if (monthlyRule == null) {
            com.google.ical.values.RRule rule = new com.google.ical.values.RRule();
            rule.setFreq(com.google.ical.values.Frequency.MONTHLY);
            monthlyRule = rule;
        }
        if (time != null) {
            monthlyRule.setByMonthDay(new int[] { time.day });
        }
        return monthlyRule;
    }

    /**
     * 繰り返し変更ダイアログを表示する。
     */
    private void showModifyRepeatDialog() {
        // Offers two items, one occurrence or all, and hides the soft keyboard first so the dialog
        // is not covered. Replies arrive in onButtonClicked or onCancelled with id 264.
        String[] items = new String[] {
                getString(R.string.events__modify_repeat_schedule_select),
                getString(R.string.events__modify_repeat_schedule_all)
        };
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitleId(R.string.events__modify_repeat_schedule_title).setItems(items);
        ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 264, builder));
    }

    /**
     * 繰り返し変更ダイアログの選択が「単独」か
     * @return 繰り返し変更ダイアログの選択が「単独」の場合true
     */
    private boolean isSingleRepeatModification() {
        return REPEAT_ONLY == repeatModification;
    }

    /**
     * Whether opening the event asks how a repeating event is changed: only for an existing event
     * whose choice has not been made yet (a restored screen keeps its choice).
     */
    private boolean isRepeatModifiable() {
        return !isNewEvent() && repeatModification == REPEAT_NONE;
    }

    /**
     * After the dates moved onto the viewed day, the time zone section shows the new times.
     */
    private void onDatesAdjusted() {
        updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
    }
    /**
     * 繰り返し変更ダイアログの選択「単独」の場合に日付指定の調整を行う。
     * <p>既存の期間を維持し、表示日付のみを移動する</p>
     */
    private void adjustDatesForRepeat() {
        // 表示日付がないため処理しない
        if (selectedDate == null || beginTime == null) {
            return;
        }
        // 開始日時
        CalendarTime beginParts = null;
        // Keeps the original duration and moves only the dates onto the viewed day. Begin and end
        // are built in their own zones, and the duration is the difference of their millis.
        if (beginTime != null && beginTime.isDateSet()) {
            beginParts = beginTime.timeZone == null ? new CalendarTime() : new CalendarTime(beginTime.timeZone);
            beginParts.setFields(0, beginTime.minutes == null ? 0 : (beginTime.minutes % 60), beginTime.minutes == null ? 0 : (beginTime.minutes / 60), beginTime.day, beginTime.month - 1, beginTime.year);
            beginParts.normalize(false);
        }
        // 終了日時
        CalendarTime endParts = null;
        if (endTime != null && endTime.isDateSet()) {
            endParts = endTime.timeZone == null ? new CalendarTime() : new CalendarTime(endTime.timeZone);
            endParts.setFields(0, endTime.minutes == null ? 0 : (endTime.minutes % 60), endTime.minutes == null ? 0 : (endTime.minutes / 60), endTime.day, endTime.month - 1, endTime.year);
            endParts.normalize(false);
        }
        // 元イベントの継続時間を算出
        final Long gmBeginMillis = beginParts != null ? Long.valueOf(beginParts.toMillis(true)) : null;
        final Long gmEndMillis = endParts != null ? Long.valueOf(endParts.toMillis(true)) : null;
        long diff = gmBeginMillis != null && gmEndMillis != null ? (gmEndMillis - gmBeginMillis) : 0L;

        // 表示開始日
        CalendarTime selected = new CalendarTime(beginTime.timeZone);
        selected.setMillis(selectedDate);
        // A begin of 1440 minutes or more is stored on the day before the one it appears on, so
        // the day is reduced by one. For example, 1500 (25:00) viewed on D gives D-1.
        int selectedDay = CalendarTime.julianDayWithOffset(selectedDate, selected.gmtOffset);
        if (beginTime.minutes != null && beginTime.minutes >= 1440) {
            selectedDay -= 1;
        }
        this.beginTime = new ViewTime(selectedDay, beginTime.minutes, beginTime.timeZone);
        // Tasks show the moved date on the deadline buttons, schedules on the begin buttons;
        // minutes and zones are kept.
        if (!EntryKind.TASK.equals(eventKind)) {
            setTimeText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
            setDayText(beginTimeButton, beginTime.minutes);
        } else {
            setTimeText(termDateButton, beginTime.year, beginTime.month, beginTime.day);
            setDayText(termTimeButton, beginTime.minutes);
        }
        if (endTime != null && endTime.isDateSet()) {
            // The end moves by whole days of the duration, rounded down. For example, begin 10th
            // 09:00 and end 12th 08:00 give 47 hours, which is one day, so the end lands one day
            // after the selected day.
            int endDay = selectedDay + (int)(diff / (24 * (60 * (60 * 1000))));
            endTime = new ViewTime(endDay, endTime.minutes, endTime.timeZone);
            setTimeText(endDateButton, endTime.year, endTime.month, endTime.day);
            setDayText(endTimeButton, endTime.minutes);
        }
        onDatesAdjusted();
    }

    /**
     * タイムゾーン選択の表示を制御する。
     * <p>期限なしのタスクの場合はタイムゾーン選択の時刻を渡さない</p>
     * @param container 表示エリア
     * @param button 設定ボタン
     * @param calendar カレンダー
     * @param times 時刻
     */
    @Override
    protected void updateTimeSection(ViewGroup container, JButton button, ViewCalendar calendar, ViewTime... times) {
        // The call with the given arguments runs first. The screen's own container is then
        // refreshed again, with no times for a task without a deadline and with the given times
        // otherwise, so for that container the second call sets the final state.
        super.updateTimeSection(container, button, calendar, times);
        if (EntryKind.TASK.equals(eventKind) && !useTerm) {
            super.updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar());
        } else {
            super.updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), times);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions are checked again rather than read from grantResults. The photo picker
        // opens only when both are granted; otherwise nothing happens.
        if (requestCode == 42) {
            FragmentActivity activity = getActivity();
            int readStoragePermission = android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStoragePermission = android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if ((readStoragePermission == PackageManager.PERMISSION_GRANTED)
                    && (writeStoragePermission == PackageManager.PERMISSION_GRANTED)) {
                PhotoGridDialog photo = PhotoGridDialog.newInstance(this, -1, getString(R.string.photo_select));
                ActivityUtils.showDialog(getActivity(), photo);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // Always enabled, whatever the entry or calendar.
        return true;
    }
}
