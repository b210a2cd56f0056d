/*
 * Lets the user create or edit one event in the Android calendar provider for a Google calendar,
 * including repeating events, reminders and an icon or mark. onCreate and onCreateView restore the
 * editing state, or seed it from the arguments. Once both calendar permissions are granted,
 * onViewCreated loads the event instance or the chosen calendar on a background AsyncTask and
 * feeds the result through setCalendar, setOriginalEvent, applyEvent and captureDataHash. Dialog
 * callbacks change the shared fields beginTime, endTime, recurrence, reminders, icon and mark.
 * buildEvent gathers these into a ViewEvent, and reloadContent writes it through the DAOs in the
 * way chosen by repeatModification, which the scope dialog sets for existing repeating events.
 */
package com.quatefen.open.events;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.billing2.BillingHolder;
import com.quatefen.open.billing2.BillingManager;
import com.quatefen.open.billing2.BillingManagerFactory;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.HistoryStore;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.FieldKind;
import com.quatefen.open.dialog.AddEventItemFragment;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.dialog.DatePickerFragment;
import com.quatefen.open.dialog.EventDialogFragment;
import com.quatefen.open.dialog.IconSelectFragment;
import com.quatefen.open.dialog.InputHistoryDialog;
import com.quatefen.open.dialog.MarkEditDialog;
import com.quatefen.open.dialog.ReminderEditDialogFragment;
import com.quatefen.open.dialog.TimeEditDialog;
import com.quatefen.open.dialog.TimezoneSelectDialog;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.google.calendar.provider.ExtendedPropertyLoader;
import com.quatefen.open.google.calendar.provider.GcalEventOps;
import com.quatefen.open.google.calendar.dao.GcalCalendarDao;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.google.calendar.dao.GcalReminderDao;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.open.util.RepeatRuleHelper;
import com.quatefen.open.util.RepeatScheduleHelper;
import com.quatefen.open.util.RepeatScheduleHelper.RepeatScope;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.recurrence.RecurrenceSet;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Google Calendarのイベントエディタ
 */
public class GoogleEventEditFragment extends EventEditorBase
        implements View.OnClickListener, View.OnKeyListener,
        CalendarSelectDialogFragment.OnGoogleCalendarSelectListener, CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener,
        EventDialogFragment.FlagSource, TimeEditDialog.OnTimeEditListener, TimezoneSelectDialog.OnTimezoneSelectListener,
        DatePickerFragment.OnDatePickerDialogListener, AddEventItemFragment.TimezoneListener,
        IconSelectFragment.IconFilter, IconSelectFragment.OnIconSelectListener,
        InputHistoryDialog.OnInputHistoryLocationListener, InputHistoryDialog.OnInputHistoryTitleListener,
        MarkEditDialog.OnMarkEditListener, ReminderEditDialogFragment.OnRemindersSelectedListener, RecurrenceListFragment.OnRecurrenceSelectedListener,
        JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback {

    private static final String TAG = "";
    
    /**
     * Packs the optional event id, selected date and prefilled event into the arguments, omitting
     * each one that is null so that onCreate and onCreateView read its absence back as null; the
     * title resource depends only on whether eventId is null, as getEditTitleRes decides.
     */
    public static GoogleEventEditFragment newInstance(Long eventId, Long selectedDate, ViewEvent eventBase) {
        Bundle args = new Bundle();
        args.putInt("title", getEditTitleRes(eventId));
        if(eventId != null) {
            args.putLong("", eventId);
        }
        if(selectedDate != null) {
            args.putLong("selected_date", selectedDate);
        }
        if(eventBase != null) {
            args.putParcelable("arg_event_base", eventBase);
        }

        GoogleEventEditFragment fragment = new GoogleEventEditFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Builds an editor for a new event in a given calendar: no event id is stored, so isNewEvent
     * is true, and onCreate copies calendar_id into selectedCalendarId so that onViewCreated can
     * load that calendar when it is a Google one.
     */
    public static GoogleEventEditFragment newInstanceForCalendar(CalendarId calendarId, ViewEvent eventBase) {
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        if(eventBase != null) {
            args.putParcelable("arg_event_base", eventBase);
        }

        GoogleEventEditFragment fragment = new GoogleEventEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** 編集対象イベントID(編集時指定／新規時はnull) */
    private Long eventId;
    /** 選択されたカレンダのID */
    private CalendarId selectedCalendarId;
    /** カレンダ */
    private ViewCalendar calendar;
    /**
     * The event as loaded from the provider before any edit; buildEvent copies it as the base of
     * the saved event, and the save paths read its id, syncId and begin fields; it stays null for
     * a new event.
     */
    private ViewEvent originalEvent;

    /**
     * All four fields are reset first, then saved state takes precedence over the arguments;
     * calendar and originalEvent come only from saved state, because they are filled by background
     * loads rather than passed in arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        eventId = null;
        selectedCalendarId = null;
        calendar = null;
        originalEvent = null;

        if(savedInstanceState != null) {
            eventId = !savedInstanceState.containsKey("") ? null : savedInstanceState.getLong("");
            selectedCalendarId = !savedInstanceState.containsKey("calendar_id") ? null : (CalendarId)savedInstanceState.getParcelable("calendar_id");
            if(savedInstanceState.containsKey(ARG_CALENDAR)) {
                this.calendar = savedInstanceState.getParcelable(ARG_CALENDAR);
            }
            if(savedInstanceState.containsKey(ARG_ORIGINAL_EVENT)) {
                this.originalEvent = savedInstanceState.getParcelable(ARG_ORIGINAL_EVENT);
            }
        } else if(args != null) {
            eventId = !args.containsKey("") ? null : args.getLong("");
            selectedCalendarId = !args.containsKey("calendar_id") ? null : (CalendarId)args.getParcelable("calendar_id");
        }
    }

    /**
     * Prefilled event from the arguments; applyEvent seeds the form from it, and it is saved and
     * restored so it survives recreation.
     */
    private ViewEvent eventBase;
    /**
     * Working copies of the start and the end being edited; a null minutes value marks a date with
     * no time of day, which onTimeCleared sets on both ends together.
     */
    private ViewTime beginTime;
    private ViewTime endTime;
    /** イベントカレンダ */
    private JTextView calendarNameText;
    private JButton calendarSelectButton;

    /** イベント */
    private TableRow beginRow;
    private TableRow endRow;
    private TableRow repeatRow;
    private TableRow statusRow;
    private TableRow otherRow;
    private TableRow locationRow;
    private JIconMarkButton iconMarkButton;
    private JEditText titleEdit;
    private JButton titleHistoryButton;
    private JButton beginDateButton;
    private JButton beginTimeButton;
    private JButton endDateButton;
    private JButton endTimeButton;
    private JButton repeatDetailButton;
    private JCheckBox importantCheck;
    private JCheckBox repeatYearlyCheck;
    private JCheckBox repeatMonthlyCheck;
    private JTextView repeatRuleText;
    private JButton notifyDetailButton;
    private JCheckBox notifyTenAgoCheck;
    private JCheckBox notifyCheck;
    private JEditText locationEdit;
    private JButton locationHistoryButton;
    private JEditText contentEdit;

    /** アクションボタン */
    private JButton createButton;
    private JButton editButton;
    private JButton addButton;
    private JTextView headerTitleText;
    /** イベントタイムゾーン */
    private JButton timezoneSelectButton;
    private LinearLayout timezoneContainer;
    /**
     * Icon and mark are kept mutually exclusive by the selection callbacks: choosing an icon
     * clears the mark and choosing a mark clears the icon.
     */
    private EventIcon icon;
    private EventMark mark;
    /**
     * Copy of the loaded decoration, kept so that buildEvent can carry its other parts over when
     * no original event supplies one.
     */
    private ViewEvent.Decoration decoration;

    /** リマインダリスト */
    private final ArrayList<ViewReminder> reminders = new ArrayList<ViewReminder>();
    /** 繰り返しスケジュール */
    private String recurrence;
    /** 対象の日 */
    private Long selectedDate;

    /** 年一回 繰り返しルール */
    private com.google.ical.values.RRule yearlyRule;
    /** 月一回 繰り返しルール */
    private com.google.ical.values.RRule monthlyRule;

    /** 繰り返し適用範囲 */
    private int repeatModification;

    /**
     * Saved-state keys for the two fields that come only from background loads.
     */
    private static final String ARG_CALENDAR = "calendar";
    private static final String ARG_ORIGINAL_EVENT = "arg_original_event";

    /**
     * Binds every widget and registers this fragment as the click listener of each interactive
     * one, so that all taps dispatch through onClick by view id; after either the restore path or
     * the fresh path, the widgets are redrawn from the fields in one place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_google_event_edit, container, false);
        Bundle args = getArguments();
        CalendarTime now = new CalendarTime();
        now.setNow();

        calendarNameText = (JTextView)v.findViewById(R.id.calendar_name);
        calendarSelectButton = (JButton)v.findViewById(R.id.calendar_select);
        beginRow = (TableRow)v.findViewById(R.id.tr_begin);
        endRow = (TableRow)v.findViewById(R.id.tr_end);
        repeatRow = (TableRow)v.findViewById(R.id.tr_repeat);
        statusRow = (TableRow)v.findViewById(R.id.tr_status);
        otherRow = (TableRow)v.findViewById(R.id.tr_other);
        locationRow = (TableRow)v.findViewById(R.id.tr_location);
        iconMarkButton = (JIconMarkButton)v.findViewById(com.salesforce.androidsdk.R.id.icon);
        titleEdit = (JEditText)v.findViewById(com.salesforce.androidsdk.R.id.title);
        titleHistoryButton = (JButton)v.findViewById(R.id.title_history);
        beginDateButton = (JButton)v.findViewById(R.id.begin_date);
        beginTimeButton = (JButton)v.findViewById(R.id.begin_time);
        endDateButton = (JButton)v.findViewById(R.id.end_date);
        endTimeButton = (JButton)v.findViewById(R.id.end_time);
        repeatYearlyCheck = (JCheckBox)v.findViewById(R.id.repeat_yearly);
        repeatMonthlyCheck = (JCheckBox)v.findViewById(R.id.repeat_monthly);
        repeatRuleText = (JTextView)v.findViewById(R.id.repeat_rule);
        repeatDetailButton = (JButton)v.findViewById(R.id.repeat_detail);
        importantCheck = (JCheckBox)v.findViewById(R.id.important);
        notifyTenAgoCheck = (JCheckBox)v.findViewById(R.id.notify_ten_ago);
        notifyCheck = (JCheckBox)v.findViewById(R.id.notify);
        notifyDetailButton = (JButton)v.findViewById(R.id.notify_detail);
        locationEdit = (JEditText)v.findViewById(R.id.location);
        locationHistoryButton = (JButton)v.findViewById(R.id.location_history);
        contentEdit = (JEditText)v.findViewById(R.id.content);

        createButton = (JButton)v.findViewById(R.id.create);
        editButton = (JButton)v.findViewById(R.id.edit);
        addButton = (JButton)v.findViewById(R.id.add);
        headerTitleText = (JTextView)v.findViewById(R.id.header_title);
        timezoneSelectButton = (JButton)v.findViewById(R.id.timezone_select);
        timezoneContainer = (LinearLayout)v.findViewById(R.id.timezone_container);

        calendarSelectButton.setOnClickListener(this);
        iconMarkButton.setOnClickListener(this);
        titleHistoryButton.setOnClickListener(this);
        beginDateButton.setOnClickListener(this);
        beginTimeButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        endTimeButton.setOnClickListener(this);
        repeatDetailButton.setOnClickListener(this);
        notifyDetailButton.setOnClickListener(this);
        locationHistoryButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        timezoneSelectButton.setOnClickListener(this);
        repeatYearlyCheck.setOnClickListener(this);
        repeatMonthlyCheck.setOnClickListener(this);
        importantCheck.setOnClickListener(this);
        notifyTenAgoCheck.setOnClickListener(this);
        notifyCheck.setOnClickListener(this);

        // Restore path: the form state is rebuilt from the parcelables written by
        // onSaveInstanceState, and no background load is repeated here.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("arg_event_base")) {
                this.eventBase = savedInstanceState.getParcelable("arg_event_base");
            }
            if (savedInstanceState.containsKey("arg_begin")) {
                beginTime = savedInstanceState.getParcelable("arg_begin");
            }
            if (savedInstanceState.containsKey("arg_end")) {
                endTime = savedInstanceState.getParcelable("arg_end");
            }
            if(savedInstanceState.containsKey("arg_mark")) {
                this.mark = savedInstanceState.getParcelable("arg_mark");
            }
            if(savedInstanceState.containsKey("arg_icon")) {
                this.icon = savedInstanceState.getParcelable("arg_icon");
            }
            if (savedInstanceState.containsKey("arg_important")) {
                this.importantCheck.setChecked(savedInstanceState.getBoolean("arg_important", false));
            }
            if(savedInstanceState.containsKey("arg_decoration")) {
                this.decoration = savedInstanceState.getParcelable("arg_decoration");
            }
            if(savedInstanceState.containsKey("selected_date")) {
                this.selectedDate = savedInstanceState.getLong("selected_date");
            }
            // The calendar name is restored as text because onViewCreated only refreshes the views
            // on recreation, and the header is rebuilt from the title resource and that name.
            if(savedInstanceState.containsKey("arg_calendar_name")) {
                CharSequence calendarName = savedInstanceState.getCharSequence("arg_calendar_name");
                calendarNameText.setText(TextUtils.isEmpty(calendarName) ? getActivity().getString(R.string.calendar) : calendarName);
                headerTitleText.setText(getString(getEditTitleRes(getEventId())) + " : " + calendarNameText.getText());
            }
            ArrayList<ViewReminder> r = null;
            if(savedInstanceState.containsKey("arg_reminders")) {
                r = savedInstanceState.getParcelableArrayList("arg_reminders");
            }
            // The final reminders list is cleared and refilled rather than replaced, so that every
            // holder of the list keeps seeing the same object.
            this.reminders.clear();
            if(r != null) {
                this.reminders.addAll(r);
            }
            if(savedInstanceState.containsKey("arg_recurrence")) {
                this.recurrence = savedInstanceState.getString("arg_recurrence");
            }
            if(savedInstanceState.containsKey("arg_repeat_modification")) {
                this.repeatModification = savedInstanceState.getInt("arg_repeat_modification");
            }

        } else if(args != null) {
            // Fresh path: a missing key becomes null, and the prefilled event, or a blank one, is
            // pushed into the form.
            this.eventBase = !args.containsKey("arg_event_base") ? null : (ViewEvent)args.getParcelable("arg_event_base");
            this.selectedDate = !args.containsKey("selected_date") ? null : args.getLong("selected_date");

            ViewEvent e = this.eventBase;
            if(e == null) {
                e = new ViewEvent();
            }
            if(e != null) {
                // Missing end values are derived from the start: the same day, one hour later and
                // the same zone, so a start at minute 600 (10:00) gives an end at minute 660
                // (11:00).
                if(e.endDay == null) {
                    e.endDay = e.beginDay;
                }
                if(e.endMin == null && e.beginMin != null) {
                    e.endMin = e.beginMin + 60;
                }
                if(e.endDay != null && e.endTz == null) {
                    e.endTz = e.beginTz;
                }
            }
            applyEvent(e);
        }

        // Exactly one of the create and edit buttons is visible, decided only by whether an event
        // id exists.
        createButton.setVisibility(isNewEvent() ? View.VISIBLE : View.GONE);
        editButton.setVisibility(!isNewEvent() ? View.VISIBLE : View.GONE);
        iconMarkButton.setMark(mark);
        iconMarkButton.setIcon(icon);
        applyImportantColor(importantCheck.isChecked());
        updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
        updateTimeButtons(endDateButton, endTimeButton, endTime);
        updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);

        applyRecurrence(recurrence);
        updateReminderChecks(reminders);
        // A value of 0 means no repeat scope has been chosen, so the date buttons keep their
        // current enabled state.
        if(repeatModification != 0) {
            updateRepeatEnabled(repeatModification);
        }
        return v;
    }

    /**
     * Does nothing unless both READ_CALENDAR and WRITE_CALENDAR are granted; then it refreshes the
     * restored calendar, loads the existing event, or, for a new event, loads the calendar only
     * when the id refers to a Google calendar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity a = getActivity();
        if(!(ActivityCompat.checkSelfPermission(a, permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(a, permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
        )) {
            return;
        }
        if(savedInstanceState != null) {
            updateCalendarViews(calendar);
        } else if(hasEventId()) {
            loadEventFromGoogle(getEventId());
        } else {
            final CalendarId calendarId = getCalendarId();
            Long googleCalendarId = (calendarId != null && calendarId.isGoogle()) ? calendarId.calendarValue : null;
            if(googleCalendarId != null) {
                loadCalendarFromGoogle(googleCalendarId);
            }
        }

        applyImportantColor(importantCheck.isChecked());
    }

    /**
     * With both permissions granted it returns at once; otherwise it finishes the activity when
     * the child back stack is empty, and pops the parent fragment manager's back stack when it is
     * not.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Activity a = getActivity();
        if(ActivityCompat.checkSelfPermission(a, permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(a, permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }
        getFragmentManager();
        if(getChildFragmentManager().getBackStackEntryCount() <= 0) {
            a.finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Writes the keys read by onCreate and onCreateView; null fields and an empty recurrence are
     * left out so that readers see them as absent, while repeatModification and the reminders list
     * are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(eventId != null) {
            outState.putLong("", eventId);
        }
        if(selectedCalendarId != null) {
            outState.putParcelable("calendar_id", selectedCalendarId);
        }
        if(calendar != null) {
            outState.putParcelable(ARG_CALENDAR, calendar);
        }
        if(originalEvent != null) {
            outState.putParcelable(ARG_ORIGINAL_EVENT, originalEvent);
        }

        if(this.eventBase != null) {
            outState.putParcelable("arg_event_base", this.eventBase);
        }
        if(beginTime != null) {
            outState.putParcelable("arg_begin", beginTime);
        }
        if(endTime != null) {
            outState.putParcelable("arg_end", endTime);
        }
        if(mark != null) {
            outState.putParcelable("arg_mark", mark);
        }
        if(icon != null) {
            outState.putParcelable("arg_icon", icon);
        }
        if(importantCheck != null) {
            outState.putBoolean("arg_important", importantCheck.isChecked());
        }
        if(decoration != null) {
            outState.putParcelable("arg_decoration", decoration);
        }
        if(!TextUtils.isEmpty(recurrence)) {
            outState.putString("arg_recurrence", recurrence);
        }
        if(selectedDate != null) {
            outState.putLong("selected_date", selectedDate);
        }
        if(calendarNameText != null) {
            outState.putCharSequence("arg_calendar_name", calendarNameText.getText());
        }
        outState.putInt("arg_repeat_modification", this.repeatModification);
        outState.putParcelableArrayList("arg_reminders", this.reminders);
    }


    protected Long getEventId() {
        return eventId;
    }
    protected ViewEvent getOriginalEvent() {
        return originalEvent;
    }
    /**
     * Builds a new ViewEvent from the current form on every call, so the value reflects unsaved
     * edits.
     */
    @Override
    protected AbstractViewValue getViewValue() {
        return buildEvent();
    }
    /**
     * Whether an event is new depends only on the event id, never on the calendar or the loaded
     * event.
     */
    protected boolean isNewEvent() {
        return !hasEventId();
    }
    protected boolean hasEventId() {
        return eventId != null;
    }
    @Override
    protected CalendarId getCalendarId() {
        return selectedCalendarId;
    }
    protected ViewCalendar getCalendar() {
        return calendar;
    }

    /**
     * Only Google calendar ids start a load; for any other id nothing changes here.
     */
    @Override
    protected void applyCalendar(CalendarId calendarId) {
        if (calendarId.isGoogle()) {
            loadCalendarFromGoogle(calendarId.calendarValue);
        }
    }

    /**
     * Icon filter answers: preset icons are not offered, custom ones are.
     */
    @Override
    public boolean isPresetAllowed() {
        return false;
    }

    @Override
    public boolean isCustomAllowed() {
        return true;
    }

    @Override
    public EntryKind getStyleSettings() {
        return EntryKind.EVENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isReadOnly() {
        return false;
    }

    @Override
    protected void applyViewValue(AbstractViewValue value) {
        applyEvent((ViewEvent)value);
    }

    /**
     * イベントデータを適用する。
     * @param e イベント
     */
    protected void applyEvent(ViewEvent e) {
        // A null event comes from loadCalendarFromGoogle and from a failed event load; for a new
        // event only the time zones are re-picked against the current calendar, and an existing
        // event's form is left as it is.
        if(e == null) {
            if(isNewEvent()) {
                if(beginTime != null) {
                    beginTime.timeZone = pickValidOption(getCalendar());
                }
                if(endTime != null) {
                    endTime.timeZone = pickValidOption(getCalendar());
                }
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
            }
            return;
        }

        beginTime = e.getBeginTime();
        endTime = e.getEndTime();
        // Empty texts and a null important flag become an empty string and unchecked, so the
        // widgets never receive null.
        titleEdit.setText(TextUtils.isEmpty(e.title) ? "" : e.title);
        importantCheck.setChecked(e.important == null ? false : e.important);
        locationEdit.setText(TextUtils.isEmpty(e.location) ? "" : e.location);
        contentEdit.setText(TextUtils.isEmpty(e.summary) ? "" : e.summary);
        // The icon, mark and decoration are replaced only when the event carries a decoration;
        // otherwise the current ones stay.
        if(e.decoration != null) {
            mark = e.decoration.mark;
            icon = e.decoration.icon;
            iconMarkButton.setMark(e.decoration.mark);
            iconMarkButton.setIcon(e.decoration.icon);
            decoration = e.decoration.copy();
        }

        // Both simple repeat checks are cleared first; applyRecurrence sets one of them again if
        // the rule matches.
        repeatYearlyCheck.setChecked(false);
        repeatMonthlyCheck.setChecked(false);
        // recurrence is overwritten only when the event has a non-empty rrule, so an event without
        // one leaves the previous recurrence in place.
        if(!TextUtils.isEmpty(e.rrule)) {
            // 繰り返しイベント
            this.recurrence = e.rrule;
            RecurrenceSet rs = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), recurrence);
            if(rs.isValidRecurrence()) {
                try {
                    com.google.ical.values.RRule rule = (com.google.ical.values.RRule)rs.parseRule();
                    // The UNTIL fields are read as UTC, moved to the device default zone and
                    // written back as a local date-time; for example, a UTC UNTIL of 15:00 becomes
                    // 00:00 of the next day in a zone nine hours ahead, and a date-only UNTIL is
                    // taken as midnight UTC.
                    com.google.ical.values.DateValue rbd = rule.getUntil();
                    if(rbd != null) {
                        Integer day = rbd.day();
                        Integer month = rbd.month();
                        Integer year = rbd.year();
                        Integer minutes = 0, hours = 0;
                        if(rbd instanceof com.google.ical.values.DateTimeValue) {
                            minutes = ((com.google.ical.values.DateTimeValue)rbd).minute();
                            hours = ((com.google.ical.values.DateTimeValue)rbd).hour();
                        }

                        CalendarTime time = new CalendarTime("UTC");
                        // CalendarTime months are zero-based, hence month - 1 here and month + 1
                        // when the rule value is rebuilt.
                        time.setFields(0, minutes, hours, day, month - 1, year);
                        time.setTimezone(TimeUtils2.getDefaultZoneId());
                        time.toMillis(false);
                        rule.setUntil(new com.google.ical.values.DateTimeValueImpl(
                                time.year, time.month + 1, time.day, time.hour, time.minute, time.second
                        ));
                        this.recurrence = RepeatRuleHelper.toDisplayTextForView(rule, beginTime);
                    }
                    // The checkboxes and the rule text are refreshed only when the rule parsed; a
                    // parse error is just logged when debug is enabled, and the form keeps the raw
                    // rrule.
                    applyRecurrence(recurrence);
                } catch(ParseException ex) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Parse error on event recurrence.", ex);
                    }
                }
            }
        }

        // Reminders are replaced wholesale by the event's list, or emptied when it has none, and
        // then the two notify checkboxes are derived from them.
        reminders.clear();
        if(e.reminders != null) {
            reminders.addAll(e.reminders);
        }
        updateReminderChecks(reminders);

        beginRow.setVisibility(View.VISIBLE);
        endRow.setVisibility(View.VISIBLE);
        locationRow.setVisibility(View.VISIBLE);
        applyImportantColor(importantCheck.isChecked());
        updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
        updateTimeButtons(endDateButton, endTimeButton, endTime);
        updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);

        // For an existing repeating event, every applyEvent asks for the scope of the change; the
        // answer arrives in onButtonClicked under request code 260.
        if(hasEventId() && !TextUtils.isEmpty(recurrence)) {
            showModifyRepeatDialog();
        }
    }

    /**
     * The title and the important checkbox share one theme color, switched by the important flag.
     */
    private void applyImportantColor(boolean important) {
        CalendarColorSet theme = ThemeManager.getInstance().getColorSet();
        if(important) {
            titleEdit.setTextColor(theme.important_text_color.intValue());
            importantCheck.setTextColor(theme.important_text_color.intValue());
        } else {
            titleEdit.setTextColor(theme.title_color.intValue());
            importantCheck.setTextColor(theme.title_color.intValue());
        }
    }

    /**
     * Resets to the simple mode, then classifies the rule by comparing display texts: a match with
     * the cached yearly rule checks yearly, a match with the monthly rule for the start day checks
     * monthly, and anything else is described in text with both checkboxes hidden; empty or
     * invalid text leaves simple mode with nothing checked.
     */
    private void applyRecurrence(String recurrence) {
        repeatRuleText.setVisibility(View.GONE);
        repeatRuleText.setText("");
        repeatYearlyCheck.setVisibility(View.VISIBLE);
        repeatMonthlyCheck.setVisibility(View.VISIBLE);
        repeatYearlyCheck.setChecked(false);
        repeatMonthlyCheck.setChecked(false);
        RecurrenceSet rs = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), recurrence);
        if(rs.isValidRecurrence()) {
            try {
                com.google.ical.values.RRule rule = (com.google.ical.values.RRule)rs.parseRule();
                if(RepeatRuleHelper.toDisplayText(getYearlyRule()).equals(RepeatRuleHelper.toDisplayText(rule))) {
                    repeatYearlyCheck.setChecked(true);
                } else if(RepeatRuleHelper.toDisplayText(getMonthlyRule(beginTime)).equals(RepeatRuleHelper.toDisplayText(rule))) {
                    repeatMonthlyCheck.setChecked(true);
                } else {
                    // The first start is rebuilt in the start's own zone for describeRecurrence;
                    // minute 570, for example, splits into 9:30, and a date-only start uses
                    // midnight.
                    CalendarTime time = new CalendarTime(beginTime.timeZone);
                    if(beginTime.minutes != null) {
                        time.setFields(0, beginTime.minutes % 60, beginTime.minutes / 60, beginTime.day, beginTime.month-1, beginTime.year);
                    } else {
                        time.setFields(0, 0, 0, beginTime.day, beginTime.month-1, beginTime.year);
                    }
                    repeatRuleText.setVisibility(View.VISIBLE);
                    repeatRuleText.setText(
                            RepeatRuleHelper.describeRecurrence(
                                    getActivity(), rule, time.getMillisResolved(false), beginTime.timeZone
                            )
                    );
                    repeatYearlyCheck.setVisibility(View.GONE);
                    repeatMonthlyCheck.setVisibility(View.GONE);
                }
            } catch(ParseException ex) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e(TAG, "Parse error on event recurrence.", ex);
                }
            }
        }
    }

    /**
     * Three display states: no reminders shows the ten-minute checkbox unchecked; only the default
     * reminder shows it checked; any other set hides it and shows a checked notify box, which
     * onClick clears all reminders from when it is unchecked. Null views are tolerated.
     */
    private void updateReminderChecks(List<ViewReminder> reminders) {
        if(reminders == null || reminders.isEmpty()) {
            if(notifyTenAgoCheck != null) {
                notifyTenAgoCheck.setVisibility(View.VISIBLE);
                notifyTenAgoCheck.setChecked(false);
            }
            if(notifyCheck != null) {
                notifyCheck.setVisibility(View.GONE);
                notifyCheck.setChecked(false);
            }
        } else if(ViewReminder.isOnlyDefault(reminders)) {
            if(notifyTenAgoCheck != null) {
                notifyTenAgoCheck.setVisibility(View.VISIBLE);
                notifyTenAgoCheck.setChecked(true);
            }
            if(notifyCheck != null) {
                notifyCheck.setVisibility(View.GONE);
                notifyCheck.setChecked(false);
            }
        } else {
            if(notifyTenAgoCheck != null) {
                notifyTenAgoCheck.setVisibility(View.GONE);
                notifyTenAgoCheck.setChecked(false);
            }
            if(notifyCheck != null) {
                notifyCheck.setVisibility(View.VISIBLE);
                notifyCheck.setChecked(true);
            }
        }
    }

    /**
     * Applies the scope chosen in the repeat dialog: 2 (all occurrences) locks both date buttons,
     * 1 (this occurrence) and 3 (this and following) unlock them, and 0 or any other value leaves
     * them untouched.
     */
    private void updateRepeatEnabled(int repeatModification) {
        if(repeatModification == 0) {
            return;
        }

        if(repeatModification == 2) {
            // 繰り返し：全部変更時は開始日・終了日は変更しない
            beginDateButton.setEnabled(false);
            endDateButton.setEnabled(false);
        } else if(repeatModification == 1) {
            beginDateButton.setEnabled(true);
            endDateButton.setEnabled(true);
        } else if(repeatModification == 3) {
            beginDateButton.setEnabled(true);
            endDateButton.setEnabled(true);
        }
    }


    /**
     * カレンダデータを設定する。
     * @param calendar カレンダ
     */
    protected void setCalendar(ViewCalendar calendar) {
        // Keeps calendar and selectedCalendarId in step; the id becomes null when either the
        // calendar or its id is null.
        this.calendar = calendar;
        this.selectedCalendarId = calendar != null && calendar.id != null ? new CalendarId(calendar.sourceType, calendar.id) : null;
        updateCalendarViews(calendar);
    }

    /**
     * カレンダの表示を更新する。
     * @param calendar カレンダ
     */
    protected void updateCalendarViews(ViewCalendar calendar) {
        // Falls back to the generic calendar label when the name is empty; the header shows the
        // name only for edits, and the calendar select button is visible only for a new event, so
        // an existing event cannot change calendar here.
        String name = calendar != null && !TextUtils.isEmpty(calendar.name) ? calendar.name : getActivity().getString(R.string.calendar);
        if(calendarNameText != null) {
            calendarNameText.setText(name);
        }
        if(headerTitleText != null) {
            headerTitleText.setText(getString(getEditTitleRes(getEventId())) + " : " + (isNewEvent() ? "" : name));
        }
        if(calendarSelectButton != null) {
            calendarSelectButton.setText(name);
            calendarSelectButton.setVisibility(isNewEvent() ? View.VISIBLE : View.GONE);
        }
        updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime, endTime);
    }

    /**
     * オリジナルデータを設定する。
     * @param event オリジナルイベントデータ
     */
    protected void setOriginalEvent(ViewEvent event) {
        // Resets the editable fields from the loaded event, or clears all of them when it is null;
        // it must run before applyEvent so that buildEvent later has the loaded event as its base.
        this.originalEvent = event;
        this.beginTime = event == null ? null : event.getBeginTime();
        this.endTime = event == null ? null : event.getEndTime();
        this.icon = event == null || event.decoration == null ? null : event.decoration.icon;
        this.mark = event == null || event.decoration == null ? null : event.decoration.mark;
        this.decoration = event == null || event.decoration == null ? null : event.decoration.copy();
        this.reminders.clear();
        if(event != null && event.reminders != null) {
            this.reminders.addAll(event.reminders);
        }
    }

    /**
     * Google Calendarのイベント情報を読み込む
     * @param eventId イベントID
     */
    @SuppressLint("MissingPermission")
    protected void loadEventFromGoogle(final long eventId) {
        // Only weak references cross into the task, so a pending load does not keep the activity
        // alive; the instance lookup needs the selected time, and without one the task returns
        // null, which onPostExecute applies as an empty calendar and event.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
        final WeakReference<Long> selectedDateRef = new WeakReference<Long>(this.selectedDate);
        new AsyncTask<Void,Void,Pair<ViewCalendar,ViewEvent>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Pair<ViewCalendar,ViewEvent> doInBackground(Void[] params) {
                final Context context = contextRef.get();
                if(context == null) {
                    return null;
                }
                Long selectedDate = selectedDateRef.get();
                if(selectedDate == null) {
                    return null;
                }

                // The instance is found by event id and the selected time; the reminder table is
                // queried only when the instance's dirty flag is set, ordered by method and then
                // minutes, the same order saveReminders writes.
                GcalContract.InstanceEvent instance = GcalEventOps.getInstance(context, eventId, selectedDate);
                ViewEvent event = null;
                if(instance != null) {
                    EntityCursor<GcalContract.Reminder> reminders = null;
                    try {
                        if (SqlUtils.toBoolean(instance.dirty)) {
                            GcalReminderDao gcalReminderDao = (GcalReminderDao)DaoManager.getDao(GcalContract.Reminder.class);
                            reminders = gcalReminderDao.query(
                                    context
                                    , gcalReminderDao.getContentUri()
                                    , "event_id=?"
                                    , new String[]{String.valueOf(eventId)}
                                    , "method,minutes");
                        }
                        event = new ViewEvent();
                        event.copyFrom(instance, reminders);
                        GcalContract.ExtendedProperties extendedProperty = null;
                        // The icon and mark property is read only when the hasAttendeeData flag is
                        // set, first under the old name and then under the new one;
                        // parseIconMark's result, when not null, fills a decoration that is
                        // created on demand.
                        if(SqlUtils.toBoolean(instance.hasAttendeeData)) {
                            // 旧方式
                            extendedProperty = ExtendedPropertyLoader.loadProperty(context, eventId, "_quatefen_iconmark");
                            if (extendedProperty == null) {
                                // 新方式
                                extendedProperty = ExtendedPropertyLoader.loadProperty(context, eventId, "com.quatefen.open/iconmark");
                            }
                        }
                        Pair<EventIcon, EventMark> iconMark = GcalEventConverter.parseIconMark(extendedProperty);
                        if(iconMark != null) {
                            if(event.decoration == null) {
                                event.decoration = new ViewEvent.Decoration();
                            }
                            event.decoration.mark = iconMark.second;
                            event.decoration.icon = iconMark.first;
                        }
                    } finally {
                        if(reminders != null) {
                            reminders.close();
                        }
                    }
                }

                // The calendar is looked up from the instance's calendarId, and null is passed on
                // when no instance was found.
                ViewCalendar calendar = ViewCalendar.fromCalendar(
                        instance != null ? CalendarLoader.loadCalendar(context, instance.calendarId) : null
                );
                return new Pair<ViewCalendar, ViewEvent>(calendar, event);
            }

            @Override
            protected void onPostExecute(Pair<ViewCalendar,ViewEvent> result) {
                super.onPostExecute(result);
                // A result arriving after the fragment is detached is dropped.
                if(getActivity() == null) {
                    return;
                }
                ViewCalendar calendar = result == null ? null : result.first;
                ViewEvent event = result == null ? null : result.second;
                // Order matters: the calendar comes first so that the time section is drawn
                // against it, then the original event, then the form, and captureDataHash runs
                // last, once every field has been applied.
                setCalendar(calendar);
                setOriginalEvent(event);
                applyEvent(event);
                captureDataHash();
            }
        }.execute();
    }

    /**
     * Google Calendarのカレンダ情報を読み込む
     * @param calendarId カレンダーID
     */
    protected void loadCalendarFromGoogle(final long calendarId) {
        // Same weak-reference pattern as the event load; without READ_CALENDAR, or when no
        // calendar row matches, the task yields null.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
        new AsyncTask<Void,Void,ViewCalendar>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ViewCalendar doInBackground(Void[] params) {
                final Context context = contextRef.get();
                if(context == null) {
                    return null;
                }

                if(!(ContextCompat.checkSelfPermission(context, permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                    return null;
                }

                GcalCalendarDao calendarDao = (GcalCalendarDao)DaoManager.getDao(GcalContract.Calendar.class);
                GcalContract.Calendar gcalCalendar = calendarDao.findById(context, calendarId);
                ViewCalendar calendar = gcalCalendar == null ? null : ViewCalendar.fromCalendar(gcalCalendar);
                return calendar;
            }

            @Override
            protected void onPostExecute(ViewCalendar calendar) {
                super.onPostExecute(calendar);
                if(getActivity() == null) {
                    return;
                }
                // After the calendar is set, applyEvent(null) re-picks the new event's time zones
                // against it.
                setCalendar(calendar);
                applyEvent(null);
                captureDataHash();
            }
        }.execute();
    }

    /**
     * 編集内容をGoogle Calendarに保存する
     */
    @SuppressLint("MissingPermission")
    @Override
    public void reloadContent() {
        // Takes every input on the UI thread (new flag, built event, calendar id, scope and
        // selected time) before starting the task, so the background code never reads the views;
        // normalizeRecurrence rewrites event.rrule in place before the task runs.
        final boolean isNew = isNewEvent();
        final ViewEvent event = buildEvent();
        final CalendarId calendarId = getCalendarId();
        normalizeRecurrence(event);
        final int repeatModification = this.repeatModification;
        final Long selectedDate = this.selectedDate;
        final WeakReference<Activity> activityRef = new WeakReference<>((Activity) getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<>((Fragment) this);
        new AsyncTask<Void, Void, Long>() {
            // Set by saveInBackground and read by applyResult on the UI thread: the saved row id
            // and its start in milliseconds.
            Long eventId = null;
            Long dtstart = null;

            @Override
            protected Long doInBackground(Void... params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Long result) {
                applyResult(result);
            }

            // A null result shows an error dialog under request code 258 for a new event or 259
            // for an update; on success the caller gets the id and start with result code 4 for
            // new or 5 for an update, and the activity is finished. finish only schedules the
            // close, so the billing calls below still run.
            protected void applyResult(Long result) {
                super.onPostExecute(result);
                Activity a = activityRef.get();
                Fragment f = fragmentRef.get();
                if (a == null || f == null) {
                    return;
                }

                if (result == null) {
                    String mess = a.getString(R.string.schedule);
                    String error = isNew ? a.getString(R.string.events__error_create_event, mess) :
                            a.getString(R.string.events__error_update_event, mess);
                    JAlertDialogFragment.Builder b = new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessage(error).setPositiveButton(R.string.ok);

                    ActivityUtils.showDialog(a, JAlertDialogFragment.newInstance(f, isNew ? 258 : 259, b));
                } else {
                    final Activity activity = a;
                    CalendarHelper.promptDefaultCalendar((FragmentActivity) activity, calendarId);
                    Intent intent = new Intent();
                    intent.putExtra("id", eventId);
                    intent.putExtra("selected_date", dtstart);
                    activity.setResult(isNew ? 4 : 5, intent);

                    activity.finish();

                    final BillingManager billingManager = BillingManagerFactory.getInstance(activity);
                    if (billingManager != null) {
                        billingManager.subscribe(activity, calendarId, eventId);
                    }

                    BillingManager sm = BillingHolder.getManager(activity);
                    BillingHolder.setManager(sm, false, true);

                    // Only an edited original that repeats gets a call matching the chosen scope;
                    // the field is read from the fragment rather than from the captured copy.
                    final ViewEvent originalEvent = getOriginalEvent();
                    if (originalEvent != null && !TextUtils.isEmpty(originalEvent.rrule)) {
                        CalendarId originalCalendarId = new CalendarId(CalendarType.GOOGLE_CALENDARS, originalEvent.calendarId);
                        switch (GoogleEventEditFragment.this.repeatModification) {
                            case 0:
                                if (BillingManager.debug) {
                                    Log.w("", "is modify unknown repeating events");
                                }
                                break;

                            case 1: {
                                if (BillingManager.debug) {
                                    Log.d("", "is modify single repeating event");
                                }
                                // The selected time's Julian day in the default zone, passed as a
                                // one-day range from that day to itself for the single-occurrence
                                // scope.
                                int julianDay = dayNumberOf(GoogleEventEditFragment.this.selectedDate);
                                if (BillingManager.debug) {
                                    Log.d("", "Modify day: " + julianDay);
                                }
                                sm.purchase(activity, Pair.create(julianDay, julianDay), originalCalendarId, originalEvent.id);
                                break;
                            }

                            case 2:
                                if (BillingManager.debug) {
                                    Log.d("", "is modify all repeating events");
                                }
                                sm.unsubscribe(activity, originalCalendarId, originalEvent.id);
                                break;

                            case 3:
                                if (BillingManager.debug) {
                                    Log.d("", "is modify following repeating events");
                                }
                                Pair.create(dayNumberOf(GoogleEventEditFragment.this.selectedDate), -1);
                                break;
                        }
                    }
                    sm.subscribe(activity, calendarId, eventId);
                }
            }

            // Sets the DAO account from the calendar's owner account and name before any write,
            // then branches on the scope; any exception returns null, which applyResult reports as
            // a failure.
            protected Long saveInBackground(Void... params) {
                final Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                try {
                    GcalEventDao googleEventDao = ((GcalEventDao) DaoManager.getDao(GcalContract.Event.class));
                    GcalContract.Calendar calendar = CalendarLoader.loadCalendar(activity, event.calendarId);
                    if (calendar != null) {
                        googleEventDao.setAccount(calendar.ownerAccount, calendar.name);
                    }

                    switch (repeatModification) {
                        // Not repeating, or no scope chosen: insert when the event has no id,
                        // parsing the new row id from the last path segment of the returned URI,
                        // and otherwise update the row by _id.
                        case 0:
                            ContentValues values = GcalEventConverter.toContentValues(activity, event);
                            if (event.id == null) {
                                // 新規イベントを保存する
                                Uri uri = googleEventDao.insert(activity, values);
                                eventId = Long.parseLong(uri.getLastPathSegment());
                            } else {
                                // イベントを更新する
                                googleEventDao.update(activity, values, "_id=?", SqlUtils.valuesToStringArray(event.id));
                                eventId = event.id;
                            }
                            dtstart = values.getAsLong("dtstart");

                            updateIconMark(activity, calendar, eventId, event);
                            saveReminders(activity, calendar, eventId, event);
                            break;

                        // This occurrence only: the edit becomes a new non-repeating row linked to
                        // the series; in the Android calendar provider a row carrying
                        // original_sync_id and originalInstanceTime is an exception that replaces
                        // that one instance of the original event.
                        case 1:
                        {
                            final ViewEvent originalEvent = getOriginalEvent();
                            // 新しいイベントを作成する
                            event.id = null;
                            event.rrule = null;
                            event.rruleEnd = null;
                            // 変更後の元イベント情報を付与
                            event.rrulePID = originalEvent.id;
                            event.rrulePBId = originalEvent.syncId;
                            event.rrulePBTz = originalEvent.beginTz;
                            event.rrulePBDay = originalEvent.beginDay;
                            event.rrulePBMin = originalEvent.beginMin;

                            // _id and rrule are removed so that the insert creates a separate row
                            // with no repetition of its own.
                            values = GcalEventConverter.toContentValues(activity, event);
                            values.remove("_id");
                            values.remove("rrule");
                            values.put("original_sync_id", originalEvent.syncId);

                            // 別イベントとして保存する
                            values.put("originalInstanceTime", selectedDate);
                            Uri uri = googleEventDao.insert(activity, values);
                            eventId = Long.parseLong(uri.getLastPathSegment());
                            dtstart = values.getAsLong("dtstart");

                            updateIconMark(activity, calendar, eventId, event);
                            saveReminders(activity, calendar, eventId, event);
                            break;
                        }

                        // All occurrences: when the edit removed the repetition, rrule and
                        // duration are cleared and the old row is deleted and re-inserted, so the
                        // event id changes.
                        case 2:
                        {
                            values = GcalEventConverter.toContentValues(activity, event);

                            eventId = event.id;
                            if (TextUtils.isEmpty(event.rrule)) {
                                // 繰り返し不要な場合は2種類のデータをクリアして保存
                                values.putNull("rrule");
                                values.putNull("duration");
                                googleEventDao.delete(activity, "_id=?", SqlUtils.valuesToStringArray(event.id));

                                Uri uri = googleEventDao.insert(activity, values);
                                eventId = Long.parseLong(uri.getLastPathSegment());
                                dtstart = values.getAsLong("dtstart");
                            } else {
                                // When the series still repeats, its first instance (the one at
                                // the stored dtstart) supplies the dates, and the edited begin and
                                // end minutes supply the times of day, so the series keeps its
                                // first day.
                                GcalContract.Event storedEvent = GcalEventOps.getEvent(activity, event.id);
                                GcalContract.InstanceEvent instance = storedEvent == null
                                        ? null
                                        : GcalEventOps.getInstance(activity, event.id, storedEvent.dtstart);

                                Boolean allday = SqlUtils.toBoolean(values.getAsInteger("allDay"));
                                Long startTime = instance == null ? null : instance.instanceBegin;
                                Long endTime = instance == null ? null : instance.instanceEnd;
                                // An all-day instance ends at the next midnight; one day is
                                // subtracted here and added back by c.day++ below. For an instance
                                // from day D to D+1 the end goes to D, then back to D+1 at 00:00,
                                // while timed ends take endMin, so 1050 gives 17:30.
                                if (instance != null && SqlUtils.toBoolean(instance.allDay)) {
                                    endTime -= DateUtils.DAY_IN_MILLIS;
                                }

                                // Without a first instance there are no dates to keep, so the save
                                // fails with null.
                                if (startTime == null || endTime == null) {
                                    return null;
                                }
                                CalendarTime c = new CalendarTime(allday ? "UTC" : event.beginTz);
                                c.setMillis(startTime);
                                if (allday) {
                                    c.hour = 0;
                                    c.minute = 0;
                                } else {
                                    c.hour = event.beginMin / 60;
                                    c.minute = event.beginMin % 60;
                                }
                                startTime = c.getMillisResolved(true);
                                c.setMillis(endTime);
                                if (allday) {
                                    c.day++;
                                    c.hour = 0;
                                    c.minute = 0;
                                } else {
                                    c.hour = event.endMin / 60;
                                    c.minute = event.endMin % 60;
                                }
                                endTime = c.getMillisResolved(true);

                                // The provider expects DURATION instead of DTEND for a repeating
                                // event, so dtend is nulled and the duration is computed from the
                                // two rebuilt instants.
                                values.put("dtstart", startTime);
                                values.putNull("dtend");

                                String duration = GcalEventConverter.computeDuration(startTime, endTime, allday);
                                values.put("duration", duration);
                                googleEventDao.update(activity, values, "_id=?", SqlUtils.valuesToStringArray(event.id));

                                eventId = event.id;
                                dtstart = startTime;
                            }

                            updateIconMark(activity, calendar, eventId, event);
                            saveReminders(activity, calendar, eventId, event);
                        }
                        break;

                        // This and following: the stored series is ended just before the selected
                        // instance, and the edit is inserted as a new series; when either the
                        // stored event or the instance is missing, nothing is written and eventId
                        // stays null, so the save is reported as failed.
                        case 3:
                        {
                            GcalContract.Event storedEvent = GcalEventOps.getEvent(activity, event.id);
                            GcalContract.InstanceEvent instance = GcalEventOps.getInstance(activity, event.id, selectedDate);

                            if (storedEvent != null && instance != null) {
                                // １．元イベントを修正
                                RecurrenceSet storedRecurrence = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), storedEvent.rrule);
                                com.google.ical.values.RRule storedRule = (com.google.ical.values.RRule) storedRecurrence.parseRule();
                                // The selected instance's start in the event's zone, minus one
                                // second, normalized and converted to UTC; an instance at 10:00:00
                                // local gives an UNTIL of 09:59:59 local expressed in UTC.
                                CalendarTime c = new CalendarTime(instance.eventTimezone);
                                c.setMillis(instance.instanceBegin);
                                c.second -= 1;
                                c.toMillis(true);
                                c.setTimezone("UTC");
                                storedRule.setUntil(new com.google.ical.values.DateTimeValueImpl(c.year, c.month + 1, c.day, c.hour, c.minute, c.second));
                                // RFC 5545 forbids UNTIL and COUNT together in one rule, so the
                                // count is zeroed when UNTIL is set.
                                storedRule.setCount(0);
                                storedEvent.rrule = storedRule.toIcal();
                                // toIcal output starts with "RRULE:", but the rrule column holds
                                // only the rule body, so the prefix is removed.
                                if (!TextUtils.isEmpty(storedEvent.rrule) && storedEvent.rrule.startsWith("RRULE:")) {
                                    storedEvent.rrule = storedEvent.rrule.substring("RRULE:".length());
                                }

                                values = googleEventDao.fillValues(storedEvent, new ContentValues(), true);
                                values = GcalEventConverter.prepareValues(values);

                                googleEventDao.update(activity, values, "_id=?", SqlUtils.valuesToStringArray(storedEvent.rowId));

                                // ２．新しい繰り返しイベントを作成する
                                values = GcalEventConverter.toContentValues(activity, event);
                                values.remove("_id");

                                // 別イベントとして保存する
                                Uri uri = googleEventDao.insert(activity, values);
                                eventId = Long.parseLong(uri.getLastPathSegment());
                                dtstart = values.getAsLong("dtstart");

                                updateIconMark(activity, calendar, eventId, event);
                                saveReminders(activity, calendar, eventId, event);
                            }
                        }
                        break;
                    }

                    // Title and location go into input history only after every write above
                    // succeeded.
                    if (!TextUtils.isEmpty(event.title)) {
                        HistoryStore.saveInputHistory(activity.getApplicationContext(), FieldKind.TITLE, event.title);
                    }
                    if (!TextUtils.isEmpty(event.location)) {
                        HistoryStore.saveInputHistory(activity.getApplicationContext(), FieldKind.LOCATION, event.location);
                    }
                } catch (Exception e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to save.", e);
                    }
                    return null;
                }

                return eventId;
            }


            // Writes the icon and mark property under the new name only when it differs from the
            // value stored there, or, if those agree, from a non-empty value stored under the old
            // name; for example, an old-name value X with nothing under the new name and an edit
            // still showing X counts as a change and writes X under the new name.
            private void updateIconMark(Context context, GcalContract.Calendar calendar, Long eventId, ViewEvent event) {
                // EXTENDED_PROPETYを反映
                GcalContract.ExtendedProperties prop_org = ExtendedPropertyLoader.loadProperty(context, eventId, "com.quatefen.open/iconmark");
                GcalContract.ExtendedProperties prop_org_old = ExtendedPropertyLoader.loadProperty(context, eventId, "_quatefen_iconmark");

                // 編集後のアイコン・マーク
                String value_org = event.decoration == null ? null : GcalEventConverter.encodeIconMark(event.decoration.icon, event.decoration.mark);
                // 旧方式で保存済みのアイコン・マーク
                Pair<EventIcon, EventMark> iconMark = GcalEventConverter.parseIconMark(prop_org_old);
                String value_org_old = iconMark == null ? null : GcalEventConverter.encodeIconMark(iconMark.first, iconMark.second);

                // 保存済みのアイコン・マーク
                String value_mod = prop_org == null ? null : prop_org.value;

                // データ抽出
                boolean isChange = !ValueUtils.equalsIgnoringEmpty(value_org, value_mod);
                if (!isChange && !TextUtils.isEmpty(value_org_old)) {
                    isChange = !ValueUtils.equalsIgnoringEmpty(value_org, value_org_old);
                }

                if (isChange) {
                    // データ反映
                    if (prop_org == null) {
                        prop_org = new GcalContract.ExtendedProperties();
                        prop_org.eventId = eventId;
                        prop_org.name = "com.quatefen.open/iconmark";
                        prop_org.value = value_org;
                    } else {
                        prop_org.value = value_org;
                    }

                    // 保存
                    String calendarOwnerAccount = calendar == null ? null : calendar.ownerAccount;
                    String calendarName = calendar == null ? null : calendar.name;
                    ExtendedPropertyLoader.saveProperty(context, prop_org, calendarOwnerAccount, calendarName);
                }
            }

            // Deletes every reminder of the event and then inserts the list sorted by method and
            // then minutes; an empty or null list leaves the event with no reminders.
            private void saveReminders(Context context, GcalContract.Calendar calendar, Long eventId, ViewEvent event) {
                final GcalReminderDao reminderDao = (GcalReminderDao) DaoManager.getDao(GcalContract.Reminder.class);
                if (calendar != null) {
                    reminderDao.setAccount(calendar.ownerAccount, calendar.name);
                }

                // リマインダを一度破棄する
                reminderDao.delete(context, "event_id=?", SqlUtils.valuesToStringArray(eventId));
                if (event.reminders == null || event.reminders.isEmpty()) {
                    return;
                }

                List<ViewReminder> r = new ArrayList<ViewReminder>(event.reminders);
                Collections.sort(r, new Comparator<ViewReminder>() {
                    @Override
                    public int compare(ViewReminder lhs, ViewReminder rhs) {
                        if (lhs.method.equals(rhs.method)) {
                            return lhs.minutes - rhs.minutes;
                        } else {
                            return lhs.method.compareTo(rhs.method);
                        }
                    }
                });
                for (ViewReminder reminder : r) {
                    ContentValues values = GcalEventConverter.toReminderValues(eventId, reminder);
                    reminderDao.insert(context, values);
                }
            }

            // The Julian day of the instant, using the default zone's offset at that instant.
            private int dayNumberOf(long timeMillis) {
                CalendarTime time = new CalendarTime();
                time.setMillis(timeMillis);

                return CalendarTime.julianDayWithOffset(timeMillis, time.gmtOffset);
            }

        }.execute();
    }

    /**
     * 繰り返しルールの時刻と日時を修正して設定する。
     * @param event イベント
     */
    private void normalizeRecurrence(ViewEvent event) {
        //　繰り返しルールの時刻と日時を修正する
        RecurrenceSet rs = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), event.rrule);
        // The UNTIL date is joined to the event's start time of day in the start's zone, converted
        // to UTC, and the rule text is regenerated with the UTC minutes of day; for a 9:30 start
        // in a zone nine hours ahead, the result is 00:30 UTC of the same day and 30 minutes. A
        // date-only start uses midnight in that zone.
        if(rs.isValidRecurrence()) {
            try {
                com.google.ical.values.RRule rule = (com.google.ical.values.RRule)rs.parseRule();
                com.google.ical.values.DateValue rbd = rule.getUntil();
                if(rbd != null) {
                    CalendarTime time = new CalendarTime(event.beginTz);
                    if(event.beginMin == null) {
                        time.setDate(rbd.day(), rbd.month() - 1, rbd.year());
                    } else {
                        time.setFields(0, event.beginMin % 60, event.beginMin / 60, rbd.day(), rbd.month() - 1, rbd.year());
                    }
                    time.setTimezone("UTC");
                    time.toMillis(false);
                    rule.setUntil(new com.google.ical.values.DateTimeValueImpl(
                            time.year, time.month + 1, time.day, time.hour, time.minute, 0
                    ));
                    Integer minutes = time.minute + time.hour*60;
                    event.rrule = RepeatRuleHelper.toDisplayTextAt(rule, minutes);
                }
            } catch(ParseException ex) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e(TAG, "Parse error on event recurrence.", ex);
                }
            }
        }
    }

    /**
     * イベントデータを生成する。
     * @return イベント
     */
    protected ViewEvent buildEvent() {
        // Starts from a copy of the loaded event so that fields this form does not edit are kept;
        // time zones are picked via pickValidOption against the calendar, the end falling back to
        // the start's zone. When both ends exist, both day numbers are computed with the start's
        // zone.
        ViewCalendar calendar = getCalendar();
        ViewEvent originalEvent = getOriginalEvent();

        ViewEvent event = originalEvent == null ? new ViewEvent() : originalEvent.copy();
        CalendarTime begin = null, end = null;
        String beginTz = null, endTz = null;
        if(this.beginTime != null && this.beginTime.isDateSet()) {
            String timezone = pickValidOption(calendar, this.beginTime.timeZone);
            begin = new CalendarTime(beginTz = timezone);
        }
        if(this.endTime != null && this.endTime.isDateSet()) {
            String timezone = pickValidOption(calendar, this.endTime.timeZone, beginTz);
            end = new CalendarTime(endTz = timezone);
        }

        Integer beginDay = null;
        Integer endDay = null;
        if(begin != null && end != null) {
            beginDay = TimeUtils2.computeDayNumber(this.beginTime.year, this.beginTime.month-1, this.beginTime.day, this.beginTime.minutes, beginTz, begin);
            endDay = TimeUtils2.computeDayNumber(this.endTime.year, this.endTime.month-1, this.endTime.day, this.endTime.minutes, beginTz, end);
        } else if(begin != null) {
            beginDay = TimeUtils2.computeDayNumber(this.beginTime.year, this.beginTime.month-1, this.beginTime.day, this.beginTime.minutes, beginTz, begin);
            endDay = null;
        } else if(end != null) {
            endDay = TimeUtils2.computeDayNumber(this.endTime.year, this.endTime.month-1, this.endTime.day, this.endTime.minutes, endTz, end);
            beginDay = null;
        }

        final CalendarId calendarId = getCalendarId();
        event.id = getEventId();
        event.calendarId = calendarId != null && calendarId.isGoogle() ? calendarId.calendarValue : null;
        event.beginDay = beginDay;
        event.beginMin = begin == null || this.beginTime == null ? null : this.beginTime.minutes;
        event.beginTz = begin == null || this.beginTime == null ? null : beginTz;
        event.endDay = endDay;
        event.endMin = end == null || this.endTime == null ? null : this.endTime.minutes;
        event.endTz = end == null || this.endTime == null ? null : endTz;
        event.title = this.titleEdit == null ? null : this.titleEdit.getText().toString();
        event.important = this.importantCheck == null ? false : this.importantCheck.isChecked();
        event.location = this.locationEdit == null ? null : this.locationEdit.getText().toString();
        event.summary = this.contentEdit == null ? null : this.contentEdit.getText().toString();
        // The kept decoration is copied in only when the base has none; one is created if an icon
        // or mark is set, and the current icon and mark then overwrite it, so a deleted icon is
        // saved as null.
        if(event.decoration == null && this.decoration != null) {
            event.decoration = this.decoration.copy();
        }
        // NOTE: 既存リマーク/アイコンは引継ぎ
        if(event.decoration == null && (mark != null || icon != null)) {
            event.decoration = new ViewEvent.Decoration();
        }
        if(event.decoration != null) {
            event.decoration.mark = mark;
            event.decoration.icon = icon;
        }

        // The recurrence is re-rendered against the start; a parse error keeps the rrule copied
        // from the loaded event, while an empty recurrence clears it.
        if(!TextUtils.isEmpty(recurrence)) {
            RecurrenceSet rs = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), recurrence);
            try {
                com.google.ical.values.RRule rule = (com.google.ical.values.RRule)rs.parseRule();
                event.rrule = RepeatRuleHelper.toDisplayTextForView(rule, this.beginTime);
            } catch(ParseException ex) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e(TAG, "Parse error on event recurrence.", ex);
                }
            }
        } else {
            event.rrule = null;
        }

        // Without a start the event gets no reminder list at all; otherwise duplicates are
        // dropped, and the default reminder is added once when the ten-minute box is checked.
        if(begin == null) {
            event.reminders = null;
        } else {
            event.reminders = new ArrayList<ViewReminder>();
            if(reminders != null && !reminders.isEmpty()) {
                for(ViewReminder r : reminders) {
                    if(!event.reminders.contains(r)) {
                        event.reminders.add(r);
                    }
                }
            }
            if(notifyTenAgoCheck != null && notifyTenAgoCheck.isChecked()) {
                ViewReminder r = ViewReminder.DEFAULT.copy();
                if(!event.reminders.contains(r)) {
                    event.reminders.add(r);
                }
            }
        }

        event.prepareForSave();
        return event;
    }

    @Override
    public void onClick(View v) {
        // All registered widgets share this handler; a null view maps to -1, which matches no
        // case.
        int id = v == null ? -1 : v.getId();
        switch(id) {
            case R.id.add: {
                AddEventItemFragment fragment = AddEventItemFragment.newInstance(this, beginTime == null ? null : beginTime.timeZone);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            case R.id.calendar_select: {
                CalendarSelectDialogFragment fragment = CalendarSelectDialogFragment.newInstance(this, id, CalendarSelectDialogFragment.Filter.CALENDAR_ONLY, getCalendarId());
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            case R.id.begin_date: {
                DatePickerFragment fragment = DatePickerFragment.newInstance(
                        this,
                        null,
                        id,
                        getString(R.string.date_setting),
                        beginTime == null ? null : beginTime.year,
                        beginTime == null ? null : beginTime.month,
                        beginTime == null ? null : beginTime.day
                );
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            case R.id.begin_time: {
                Integer minutes = beginTime == null ? null : beginTime.minutes;
                if(minutes == null) {
                    minutes = 0;
                }
                TimeEditDialog fragment = TimeEditDialog.newInstance(getActivity(), this, id, getString(R.string.time_setting), isReadOnly(), minutes);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            case R.id.end_date: {
                DatePickerFragment fragment = DatePickerFragment.newInstance(
                        this,
                        null,
                        id,
                        getString(R.string.date_setting),
                        endTime == null ? null : endTime.year,
                        endTime == null ? null : endTime.month,
                        endTime == null ? null : endTime.day
                );
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            case R.id.end_time: {
                Integer minutes = endTime == null ? null : endTime.minutes;
                if(minutes == null) {
                    minutes = 0;
                }
                TimeEditDialog fragment = TimeEditDialog.newInstance(getActivity(), this, id, getString(R.string.time_setting), isReadOnly(), minutes);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            case R.id.repeat_detail: {
                RecurrenceListFragment dialog = RecurrenceListFragment.newInstance(this, beginTime, recurrence, null);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            // The checkbox has already toggled when the click arrives; checking one simple repeat
            // unchecks the other, and unchecking it clears the recurrence. The monthly rule takes
            // the start day, so day 15 repeats on the 15th.
            case R.id.repeat_monthly: {
                if(repeatMonthlyCheck.isChecked()) {
                    repeatYearlyCheck.setChecked(false);
                    recurrence = RepeatRuleHelper.toDisplayTextForView(getMonthlyRule(beginTime), beginTime);
                } else {
                    recurrence = null;
                }
                break;
            }
            case R.id.repeat_yearly: {
                if(repeatYearlyCheck.isChecked()) {
                    repeatMonthlyCheck.setChecked(false);
                    recurrence = RepeatRuleHelper.toDisplayText(getYearlyRule());
                } else {
                    recurrence = null;
                }
                break;
            }
            case R.id.timezone_select: {
                TimezoneSelectDialog fragment = TimezoneSelectDialog.newInstance(this, beginTime == null ? null : beginTime.timeZone);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            // With a mark set, the mark editor opens; otherwise the icon selector opens.
            case com.salesforce.androidsdk.R.id.icon: {
                EventDialogFragment fragment = mark != null ?
                        MarkEditDialog.newInstance(this, id, icon, mark) :
                        IconSelectFragment.newInstance(this, id, icon, mark);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            // Unchecking the notify box removes every reminder, and the checkboxes return to the
            // no-reminder state.
            case R.id.notify: {
                // notify未選択の場合は通知を削除する
                if(!notifyCheck.isChecked()) {
                    reminders.clear();
                    updateReminderChecks(reminders);
                }
                break;
            }
            case R.id.notify_detail: {
                ReminderEditDialogFragment dialog = ReminderEditDialogFragment.newInstance(this, reminders);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.notify_ten_ago: {
                // When the list already holds MAX_REMINDERS entries without the default one, the
                // toggle is undone instead of adding; unchecking removes every entry equal to the
                // default, since duplicates may be present.
                if(!(reminders.size() >= QuatefenConstants.MAX_REMINDERS.intValue() && !reminders.contains(ViewReminder.DEFAULT))) {
                    if(notifyTenAgoCheck.isChecked()) {
                        if(!reminders.contains(ViewReminder.DEFAULT)) {
                            reminders.add(ViewReminder.DEFAULT.copy());
                        }
                    } else {
                        while(reminders.remove(ViewReminder.DEFAULT)) {}
                    }
                    updateReminderChecks(reminders);
                } else {
                    notifyTenAgoCheck.setChecked(!notifyTenAgoCheck.isChecked());
                }
                break;
            }
            case R.id.title_history: {
                InputHistoryDialog fragment = InputHistoryDialog.newInstance(this, FieldKind.TITLE);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            case R.id.location_history: {
                InputHistoryDialog fragment = InputHistoryDialog.newInstance(this, FieldKind.LOCATION);
                ActivityUtils.showDialog(getActivity(), fragment);
                break;
            }
            // Saving is skipped when the calendar cannot be modified; a non-empty message from
            // getTitle is shown as an error instead of saving, and without both calendar
            // permissions nothing happens.
            case R.id.create:
            case R.id.edit: {
                if(!GcalEventConverter.canModify(getCalendar())) {
                    break;
                }
                String title = getTitle();
                if(!TextUtils.isEmpty(title)) {
                    JAlertDialogFragment.Builder b = new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessage(title)
                            .setPositiveButton(R.string.ok);

                    JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, isNewEvent() ? 258 : 259, b);
                    ActivityUtils.showDialog(getActivity(), fragment);
                    break;
                }

                Activity a = getActivity();
                if(!(ActivityCompat.checkSelfPermission(a, permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(a, permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                )) {
                    break;
                }
                reloadContent();
                break;
            }
            case R.id.important: {
                applyImportantColor(importantCheck.isChecked());
                break;
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Months arrive one-based, as the month - 1 passed to setFields shows, and dates are compared
     * at midnight.
     */
    @Override
    public void onDateSelected(final int id, final int year, final int month, final int day) {
        switch(id) {
            case R.id.begin_date: {
                if(beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.year = year;
                beginTime.month = month;
                beginTime.day = day;
                updateTimeButtons(beginDateButton, beginTimeButton, beginTime);

                CalendarTime b = new CalendarTime();
                b.setFields(0, 0, 0, beginTime.day, beginTime.month-1, beginTime.year);
                // If the end now falls before the new start, it moves to the start's date and its
                // time rises to the start's time; a start moved to day 20 at 10:00 turns an end on
                // day 18 at 09:00 into day 20 at 10:00.
                if(endTime != null) {
                    CalendarTime e = new CalendarTime();
                    e.setFields(0, 0, 0, endTime.day, endTime.month-1, endTime.year);
                    if(e.getMillisResolved(false) < b.getMillisResolved(false)) {
                        endTime.year = year;
                        endTime.month = month;
                        endTime.day = day;
                        if(beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                            endTime.minutes = beginTime.minutes;
                        }
                        updateTimeButtons(endDateButton, endTimeButton, endTime);
                    }
                }

                // The monthly rule follows the new start day, and updateRecurrenceTime then
                // realigns the UNTIL time.
                if(repeatMonthlyCheck.isChecked() && repeatMonthlyCheck.isEnabled()) {
                    recurrence = RepeatRuleHelper.toDisplayText(getMonthlyRule(beginTime));
                }

                // 繰り返し日時の時刻を補正する
                updateRecurrenceTime();
                break;
            }
            case R.id.end_date: {
                if(endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.year = year;
                endTime.month = month;
                endTime.day = day;
                updateTimeButtons(endDateButton, endTimeButton, endTime);

                // Mirror case: an end before the start pulls the start back to the end's date and
                // lowers the start time to the end's.
                if(beginTime != null) {
                    CalendarTime b = new CalendarTime();
                    b.setFields(0, 0, 0, beginTime.day, beginTime.month-1, beginTime.year);
                    CalendarTime e = new CalendarTime();
                    e.setFields(0, 0, 0, day, month-1, year);
                    if(e.getMillisResolved(false) < b.getMillisResolved(false)) {
                        beginTime.year = year;
                        beginTime.month = month;
                        beginTime.day = day;
                        updateTimeButtons(beginDateButton, beginTimeButton, beginTime);

                        if(beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                            beginTime.minutes = endTime.minutes;
                        }
                        updateTimeButtons(beginDateButton, beginTimeButton, beginTime);

                        if(repeatMonthlyCheck.isChecked() && repeatMonthlyCheck.isEnabled()) {
                            recurrence = RepeatRuleHelper.toDisplayTextForView(getMonthlyRule(beginTime), beginTime);
                        }
                    }
                }
                // 繰り返し日時の時刻を補正する
                updateRecurrenceTime();
                break;
            }
        }
    }

    @Override
    public void onTimeSet(int id, int minutes) {
        switch(id) {
            case R.id.begin_time: {
                if(beginTime == null) {
                    beginTime = new ViewTime();
                }
                // The first time set on an untimed start moves both ends to the device default
                // zone.
                if(beginTime.minutes == null) {
                    beginTime.timeZone = TimeUtils2.getDefaultZoneId();
                    if(endTime != null) {
                        endTime.timeZone = TimeUtils2.getDefaultZoneId();
                    }
                }
                beginTime.minutes = minutes;
                updateTimeButtons(beginDateButton, beginTimeButton, beginTime);

                if(endTime == null) {
                    endTime = new ViewTime();
                }
                // An end with no time takes the start's time, and an end that falls before the
                // start is raised to the start's minutes.
                if(endTime.minutes == null) {
                    endTime.minutes = minutes;
                    setDayText(endTimeButton, endTime.minutes);
                }

                if(beginTime.hasMinutes() && endTime.hasMinutes()) {
                    CalendarTime b = new CalendarTime();
                    b.setFields(0, beginTime.minutes == null ? 0 : beginTime.minutes % 60, beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month-1, beginTime.year);

                    CalendarTime e = new CalendarTime();
                    e.setFields(0, endTime.minutes == null ? 0 : endTime.minutes % 60, endTime.minutes == null ? 0 : endTime.minutes / 60, endTime.day, endTime.month-1, endTime.year);

                    if(e.getMillisResolved(false) < b.getMillisResolved(false)) {
                        endTime.minutes = beginTime.minutes;
                        updateTimeButtons(endDateButton, endTimeButton, endTime);
                    }
                }
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);

                // 繰り返し日時の時刻を補正する
                updateRecurrenceTime();
                break;
            }
            case R.id.end_time: {
                if(endTime == null) {
                    endTime = new ViewTime();
                }
                // Mirror case: the first time set on an untimed end moves both zones to the device
                // default, a missing start time takes the end's, and a start later than the end is
                // lowered to it.
                if(endTime.minutes == null) {
                    if(beginTime != null) {
                        beginTime.timeZone = TimeUtils2.getDefaultZoneId();
                    }
                    endTime.timeZone = TimeUtils2.getDefaultZoneId();
                }
                endTime.minutes = minutes;
                updateTimeButtons(endDateButton, endTimeButton, endTime);

                if(beginTime == null) {
                    beginTime = new ViewTime();
                }
                if(beginTime.minutes == null) {
                    beginTime.minutes = minutes;
                    setDayText(beginTimeButton, beginTime.minutes);
                }

                if(beginTime.hasMinutes() && endTime.hasMinutes()) {
                    CalendarTime b = new CalendarTime();
                    b.setFields(0, beginTime.minutes == null ? 0 : beginTime.minutes % 60, beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month-1, beginTime.year);

                    CalendarTime e = new CalendarTime();
                    e.setFields(0, endTime.minutes == null ? 0 : endTime.minutes % 60, endTime.minutes == null ? 0 : endTime.minutes / 60, endTime.day, endTime.month-1, endTime.year);

                    if(e.getMillisResolved(false) < b.getMillisResolved(false)) {
                        beginTime.minutes = endTime.minutes;
                        updateTimeButtons(beginDateButton, beginTimeButton, beginTime);
                    }
                }
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);

                // 繰り返し日時の時刻を補正する
                updateRecurrenceTime();
                break;
            }
        }
        // Re-applies the repeat scope's lock on the date buttons after the buttons are redrawn.
        updateRepeatEnabled(repeatModification);
    }
    /**
     * Keeps the UNTIL date and sets its time of day to the start's time (midnight when untimed),
     * then redraws; start minute 570 gives 09:30. Nothing happens for an invalid rule or one
     * without UNTIL.
     */
    private void updateRecurrenceTime() {
        RecurrenceSet rs = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), this.recurrence);
        if(rs.isValidRecurrence()) {
            try {
                com.google.ical.values.RRule rule = (com.google.ical.values.RRule)rs.parseRule();
                com.google.ical.values.DateValue rbd = rule.getUntil();
                if(rbd != null) {
                    rule.setUntil(new com.google.ical.values.DateTimeValueImpl(
                            rbd.year(), rbd.month(), rbd.day(),
                            beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.minutes == null ? 0 : beginTime.minutes % 60, 0
                    ));
                    this.recurrence = RepeatRuleHelper.toDisplayTextAt(rule, beginTime.minutes);
                    applyRecurrence(this.recurrence);
                }
            } catch(ParseException ex) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e(TAG, "Parse error on event recurrence.", ex);
                }
            }
        }
    }

    /**
     * Either time button clears the time on both ends, making the event date-only at start and end
     * alike.
     */
    @Override
    public void onTimeCleared(int id) {
        switch(id) {
            case R.id.begin_time:
            case R.id.end_time:{
                if(beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = null;
                updateTimeButtons(beginDateButton, beginTimeButton, beginTime);

                if(endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.minutes = null;
                updateTimeButtons(endDateButton, endTimeButton, endTime);
                updateTimeSection(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                break;
            }
        }
        updateRepeatEnabled(repeatModification);
    }

    @Override
    public void onTimezoneSelected2(String timezone) {
        onTimezoneSelected(timezone);
    }

    /**
     * Without a start, one is created for today's Julian day in the device zone, with no time; the
     * chosen zone then applies to the start, and to the end whenever the end has a date, so both
     * ends share one zone.
     */
    @Override
    public void onTimezoneSelected(String timezone) {
        ViewCalendar calendar = getCalendar();
        if(beginTime == null) {
            CalendarTime time = new CalendarTime();
            time.setNow();
            beginTime = new ViewTime(CalendarTime.julianDayWithOffset(time.getMillisResolved(false), time.gmtOffset), null, pickValidOption(calendar));
        }
        beginTime.timeZone = timezone;
        if(endTime != null && endTime.isDateSet()) {
            endTime.timeZone = beginTime.timeZone;
        }
        updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime, endTime);
    }

    @Override
    public void onTimezoneCleared2() {
        onTimezoneCleared();
    }

    /**
     * Reverts the start, and the end when dated, to the zone picked from the calendar.
     */
    @Override
    public void onTimezoneCleared() {
        ViewCalendar calendar = getCalendar();
        beginTime.timeZone = pickValidOption(calendar);
        if(endTime != null && endTime.isDateSet()) {
            endTime.timeZone = beginTime.timeZone;
        }
        updateTimeSection(timezoneContainer, timezoneSelectButton, calendar, beginTime, endTime);
    }

    /**
     * A back key press with unsaved changes asks for confirmation under request code 257 and
     * consumes the event; otherwise it returns false so that back proceeds.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if(event.getAction() == KeyEvent.ACTION_DOWN && hasDataChanged()) {
                    // 作成途中のイベントが消去されることを確認する
                    JAlertDialogFragment.Builder b = new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.confirm_destruction)
                            .setMessageId(R.string.confirm_destruction_explanation)
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no);

                    JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 257, b);
                    ActivityUtils.showDialog(getActivity(), fragment);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An icon and a mark exclude each other, so every selection resets the other one.
     */
    @Override
    public void onIconSelected(final int id, EventIcon icon) {
        this.icon = icon;
        this.mark = null;
        iconMarkButton.setIcon(icon);
        iconMarkButton.setMark(null);
    }

    @Override
    public void onIconDeleted(int id) {
        this.icon = null;
        this.mark = null;
        iconMarkButton.setIcon(null);
        iconMarkButton.setMark(null);
    }

    @Override
    public void onTitleSelected(final String title) {
        this.titleEdit.setText(title);
    }

    @Override
    public void onLocationSelected(final String location) {
        this.locationEdit.setText(location);
    }

    @Override
    public void onMarkSelected(int viewId, EventMark mark) {
        this.icon = null;
        this.mark = mark;
        iconMarkButton.setIcon(null);
        iconMarkButton.setMark(mark);
    }

    @Override
    public void onMarkDeleted(int id) {
        this.mark = null;
        iconMarkButton.setMark(null);
    }

    /**
     * Replaces the list's contents in place; null empties it.
     */
    @Override
    public void onRemindersSelected(ArrayList<ViewReminder> reminders) {
        this.reminders.clear();
        if(reminders != null) {
            this.reminders.addAll(reminders);
        }
        updateReminderChecks(this.reminders);
    }

    @Override
    public void onRecurrenceSelected(String recurrence) {
        this.recurrence = recurrence;
        applyRecurrence(recurrence);
    }

    /**
     * JorteカレンダIDが選択された場合はJorteイベントエディタに遷移する
     * @param requestCode リクエストコード/(View ID)
     * @param id Jorteカレンダ選択ID
     */
    @Override
    public void onQuatefenCalendarSelected(int requestCode, CalendarId id) {
        // Hands the current form, relabeled with the selected calendar's value, to the host
        // activity; nothing happens if the activity does not implement the listener.
        Activity a = getActivity();
        if(!(a instanceof EventEditorBase.ViewEventListener)) {
            return ;
        }
        ViewEvent event = buildEvent();
        event.calendarId = id.calendarValue;
        ((EventEditorBase.ViewEventListener)a).onEventSelected(id, event);
    }

    /**
     * 選択されたGoogleカレンダを適用する
     *
     * @param requestCode リクエストコード/(View ID)
     * @param id Googleカレンダ選択ID
     */
    @Override
    public void onGoogleCalendarSelected(int requestCode, CalendarId id) {
        // Starts the asynchronous calendar load; the form's fields are kept.
        applyCalendar(id);
    }

    /**
     * 年一回のルール編集オブジェクトを取得する
     *
     * @return ルール編集オブジェクト
     */
    private com.google.ical.values.RRule getYearlyRule() {
        // Cached rule with only a yearly frequency, used both to build the yearly recurrence and
        // to recognize one in applyRecurrence.
        if(yearlyRule == null) {
            com.google.ical.values.RRule rule = new com.google.ical.values.RRule();
            rule.setFreq(com.google.ical.values.Frequency.YEARLY);
            yearlyRule = rule;
        }
        return yearlyRule;
    }

    /**
     * 選択された日時で月一回のルール編集オブジェクトを生成する
     *
     * @return ルール編集オブジェクト
     */
    private com.google.ical.values.RRule getMonthlyRule(ViewTime beginTime) {
        // A single cached monthly rule whose month day is overwritten on each call with a non-null
        // start, so every caller sees the day of the latest start.
        if(monthlyRule == null) {
            com.google.ical.values.RRule rule = new com.google.ical.values.RRule();
            rule.setFreq(com.google.ical.values.Frequency.MONTHLY);
            monthlyRule = rule;
        }
        if(beginTime != null) {
            monthlyRule.setByMonthDay(new int[]{beginTime.day});
        }
        return monthlyRule;
    }

    /**
     * 繰り返しイベントの変更範囲を選択するダイアログを表示する
     */
    private void showModifyRepeatDialog() {
        // The labels differ depending on whether the original has a sync id; the flag travels in
        // the dialog data so that onButtonClicked maps the chosen index with the same labels. The
        // soft keyboard is hidden first.
        final ViewEvent original = getOriginalEvent();
        boolean isSynchronized = !TextUtils.isEmpty(original.syncId);

        // 確認ダイアログを表示する
        final String[] args = RepeatScheduleHelper.getModifyRepeatLabelsAlt(getActivity(), isSynchronized);
        Bundle b = new Bundle();
        b.putBoolean("synchronized", isSynchronized);

        // ソフトキーボードを閉じる
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                .setTitleId(R.string.events__modify_repeat_schedule_title)
                .setItems(args)
                .setData(b);

        JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 260, builder);
        ActivityUtils.showDialog(getActivity(), fragment);
    }

    /**
     * Request 260 maps the chosen scope to 1 (selected), 2 (all) or 3 (following), and to 0 when
     * none matches; request 257 finishes the activity, discarding edits, only on the positive
     * button.
     */
    @Override
    public void onButtonClicked(int requestCode, Bundle data, DialogInterface dialog, int value) {
        switch (requestCode) {
            case 260: {
                boolean isSynchronized = data != null && data.containsKey("synchronized") && data.getBoolean("synchronized", false);
                RepeatScope scope = RepeatScheduleHelper.toModifyRepeatScope(value, isSynchronized);
                int modification = 0;
                if (scope != null) {
                    switch(scope) {
                        case SELECTED:  modification = 1; break;
                        case ALL:       modification = 2; break;
                        case FOLLOWING: modification = 3; break;
                    }
                }
                this.repeatModification = modification;
                dialog.dismiss();
                updateRepeatEnabled(repeatModification);
                break;
            }

            case 257: {
                if(value == DialogInterface.BUTTON_POSITIVE) {
                    getActivity().finish();
                }
                break;
            }
        }
    }

    /**
     * Cancelling the scope dialog closes the editor, so an existing repeating event cannot be
     * edited without a chosen scope.
     */
    @Override
    public void onCancelled(int requestCode, Bundle data, DialogInterface dialog) {
        switch (requestCode) {
            case 260: {
                Activity a = getActivity();
                if(a != null) {
                    a.finish();
                }
                break;
            }
        }
    }

    /**
     * 編集画面のタイトルのリソースIDを取得する
     * @param eventId Google CalendarイベントID
     * @return 編集画面表示時のタイトル
     */
    public static int getEditTitleRes(Long eventId) {
        // The title depends only on whether an event id exists.
        return eventId == null ? R.string.events__schedule_new_edit_title : R.string.events__schedule_edit_title;
    }
    
	@Override
	public boolean isEnabled() {
		return true;
	}

}
