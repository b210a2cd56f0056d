/*
 * Edits the single work-time entry of one day, identified by the day number kept in the day field.
 * setDay loads that day's entry into a PasonaViewEvent, and showEvent writes its type, times and
 * break onto the buttons, hiding the time rows for leave types. Each button opens a dialog whose
 * callback edits viewEvent in place and calls showEvent again; choosing another date reloads from
 * storage instead. Confirm runs validateWorkTime, then saveResult updates or inserts the entry and
 * sets result 5 or 4 for the caller before the activity finishes; some validation warnings still
 * save once their alert is acknowledged.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.DatePickerFragment;
import com.quatefen.open.dialog.MinuteEditDialog;
import com.quatefen.open.dialog.WorkTypeDialog;
import com.quatefen.open.dialog.TimeEditDialog;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PasonaWorkTimeFragment  extends EventEditorBase implements View.OnClickListener, View.OnKeyListener, TimeEditDialog.OnTimeEditListener, DatePickerFragment.OnDatePickerDialogListener, MinuteEditDialog.OnTimeEditDialogListener, WorkTypeDialog.TypeSelectListener, JAlertDialogFragment.ClickCallback {
    private static final String TAG = "q";
    /**
     * Outcomes of validateWorkTime; reloadContent maps each error to its message and decides
     * whether dismissing the alert saves and closes.
     */
    private enum ValidationResult {
        VALID, ERROR_NO_START_TIME, ERROR_NEED_60_MIN_BREAK, ERROR_NEED_45_MIN_BREAK,
        ERROR_BREAK_TOO_LONG
    }

    /**
     * Rows holding the clock-in, clock-out and break buttons; showEvent hides all three for leave
     * types.
     */
    private TableRow clockInRow;
    private TableRow clockOutRow;
    private TableRow breakRow;

    private JButton dateButton;
    private JButton typeButton;
    private JButton clockInButton;
    private JButton clockOutButton;
    private JButton breakButton;
    private JButton confirmButton;
    private JButton cancelButton;

    /**
     * Day number as produced by CalendarTime.toDayNumber; converted back to a CalendarTime or to
     * milliseconds whenever a date is needed.
     */
    private int day;
    /**
     * Entry being edited; replaced by each setDay and changed in place by the dialog callbacks
     * until saveResult writes it.
     */
    protected PasonaViewEvent viewEvent;
    /**
     * Set by reloadContent before it shows an alert and read by onButtonClicked; true means the
     * entry is saved and the screen closed once the alert is acknowledged.
     */
    private boolean closeOnAlertDismiss;

    private long getDayMillis() {
        return new CalendarTime(day).toMillis(false);
    }

    public static PasonaWorkTimeFragment newInstance(long date) {
        // Milliseconds are reduced to a day number, so any time within the same day yields the
        // same arguments.
        return newInstanceForDay(new CalendarTime(date).toDayNumber());
    }

    public static PasonaWorkTimeFragment newInstanceForDay(int day) {
        Bundle bundle = new Bundle();
        bundle.putInt("pasona_day", day);
        PasonaWorkTimeFragment fragment = new PasonaWorkTimeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static PasonaWorkTimeFragment newInstanceToday() {
        return newInstance(System.currentTimeMillis());
    }

    /**
     * Starts from the stored day so onDateSelected only has to overwrite year, month and day of
     * month; the remaining fields keep the values from getDayMillis.
     */
    private Calendar getCalendar() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date(getDayMillis()));
        return calendar;
    }

    private CalendarTime getDayValue() {
        return new CalendarTime(day);
    }

    private int getYear() {
        return getDayValue().year;
    }

    private int getMonth() {
        // The +1 gives the date picker a 1-based month, and onDateSelected subtracts it again for
        // Calendar's zero-based month; e.g. a month field of 0 goes out as 1 and comes back as 0.
        return getDayValue().month + 1;
    }

    private int getDayOfMonth() {
        return getDayValue().day;
    }

    private void setDay(int day) {
        // Needs the views from onCreateView because the date button is updated here; loading the
        // day's entry discards any unsaved edits in the previous viewEvent.
        this.day = day;
        this.dateButton.setText(QuatefenDateUtils.formatDate(getActivity(), getDayValue()));
        showEvent(PasonaViewEvent.loadById(getContext(), day));
    }

    private void showEvent(PasonaViewEvent viewEvent) {
        this.viewEvent = viewEvent;
        // initEvent runs on every render, including after each dialog edit, not only on the first
        // load.
        this.viewEvent.initEvent();
        this.typeButton.setText(this.viewEvent.getEventTypeLabel());
        this.clockInButton.setText(this.viewEvent.getStartTimeText());
        this.clockOutButton.setText(this.viewEvent.getEndTimeText());
        this.breakButton.setText(this.viewEvent.getBreakTimeText());
        switch (this.viewEvent.getEventType()) {
            case NORMAL:
            case EXTRA_WORK:
                this.clockInRow.setVisibility(View.VISIBLE);
                this.clockOutRow.setVisibility(View.VISIBLE);
                this.breakRow.setVisibility(View.VISIBLE);
                return;
            case ANNUAL_LEAVE:
            case ABSENCE:
            case CARE_LEAVE:
            case NURSE_LEAVE:
            case SPECIAL_LEAVE:
                this.clockInRow.setVisibility(View.GONE);
                this.clockOutRow.setVisibility(View.GONE);
                this.breakRow.setVisibility(View.GONE);
                return;
            // Other types leave the rows' visibility as it was.
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pasona_worktime_register, container, false);
        this.dateButton = (JButton) root.findViewById(R.id.date_display);
        this.typeButton = (JButton) root.findViewById(R.id.type_display);
        this.clockInButton = (JButton) root.findViewById(R.id.clockin_display);
        this.clockOutButton = (JButton) root.findViewById(R.id.clockout_display);
        this.breakButton = (JButton) root.findViewById(R.id.break_display);
        this.confirmButton = (JButton) root.findViewById(R.id.confirm_button);
        this.cancelButton = (JButton) root.findViewById(R.id.cancel_button);
        this.clockInRow = (TableRow) root.findViewById(R.id.tr_clockin);
        this.clockOutRow = (TableRow) root.findViewById(R.id.tr_clockout);
        this.breakRow = (TableRow) root.findViewById(R.id.tr_break);
        this.dateButton.setOnClickListener(this);
        this.typeButton.setOnClickListener(this);
        this.clockInButton.setOnClickListener(this);
        this.clockOutButton.setOnClickListener(this);
        this.breakButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        // The day comes from the "pasona_day" argument, falling back to today's day number when
        // the key or the whole bundle is missing.
        Bundle args = getArguments();
        if (args != null) {
            setDay(args.getInt("pasona_day", new CalendarTime(System.currentTimeMillis()).toDayNumber()));
        } else {
            setDay(new CalendarTime(System.currentTimeMillis()).toDayNumber());
        }
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.date_display: {
                    // The view id doubles as the dialog request code, which the callbacks below
                    // switch on.
                    DatePickerFragment dialog = DatePickerFragment.newInstance(this, null, id, getString(R.string.date_setting), Integer.valueOf(getYear()), Integer.valueOf(getMonth()), Integer.valueOf(getDayOfMonth()));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                case R.id.type_display: {
                    // The type dialog is seeded with the current type's ordinal; onTypeSelected
                    // treats its argument as an ordinal of the same enum.
                    WorkTypeDialog dialog = WorkTypeDialog.newInstance(this, this.viewEvent.getEventType().ordinal());
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                case R.id.clockin_display: {
                    // Unset times are stored as -1, so Math.max opens the picker at minute 0
                    // instead of a negative value.
                    TimeEditDialog dialog = TimeEditDialog.newInstance(getContext(), this, id, getString(R.string.time_setting), true, Integer.valueOf(Math.max(this.viewEvent.getStartMinutes(), 0)));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                case R.id.clockout_display: {
                    TimeEditDialog dialog = TimeEditDialog.newInstance(getContext(), this, id, getString(R.string.time_setting), true, Integer.valueOf(Math.max(this.viewEvent.getEndMinutes(), 0)));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                case R.id.break_display: {
                    MinuteEditDialog dialog = MinuteEditDialog.newInstance(this, id, getString(R.string.time_setting), Integer.valueOf(Math.max(this.viewEvent.getBreakTime(), 0)));
                    ActivityUtils.showDialog(getActivity(), dialog);
                    break;
                }
                case R.id.confirm_button:
                    // Confirm goes through reloadContent, which validates and then either saves
                    // and closes or shows an alert.
                    reloadContent();
                    break;
                case R.id.cancel_button:
                    closeScreen();
                    break;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a key-down event with key code 4 closes the screen; every other key or action
        // returns false so it is handled elsewhere.
        if (event.getAction() != 0 || keyCode != 4) {
            return false;
        }
        closeScreen();
        return true;
    }

    @Override
    public void onDateSelected(int requestCode, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = getCalendar();
        // monthOfYear arrives 1-based, as sent from onClick, and is shifted back for Calendar.
        calendar.set(year, monthOfYear - 1, dayOfMonth);
        setDay(new CalendarTime(calendar.getTimeInMillis()).toDayNumber());
    }

    @Override
    public void onTimeSet(int requestCode, int minuteOfDay) {
        // requestCode is the id of the button that opened the dialog, so each value lands in the
        // matching field; break minutes are narrowed to short.
        switch (requestCode) {
            case R.id.break_display:
                this.viewEvent.setBreakTime((short) minuteOfDay);
                break;
            case R.id.clockin_display:
                this.viewEvent.setStartMinutes(minuteOfDay);
                break;
            case R.id.clockout_display:
                this.viewEvent.setEndMinutes(minuteOfDay);
                break;
        }
        showEvent(this.viewEvent);
    }

    @Override
    public void onTimeCleared(int requestCode) {
        switch (requestCode) {
            case R.id.break_display:
                // -1 marks a value as unset: validateWorkTime treats a negative start as an error
                // and a negative end as incomplete but valid, and it clamps a negative break to 0
                // for the net time.
                this.viewEvent.setBreakTime((short) -1);
                break;
            case R.id.clockin_display:
                this.viewEvent.setStartMinutes(-1);
                break;
            case R.id.clockout_display:
                this.viewEvent.setEndMinutes(-1);
                break;
        }
        showEvent(this.viewEvent);
    }

    @Override
    public void onTypeSelected(int requestCode) {
        this.viewEvent.setEventTypeFromOrdinal(requestCode);
        showEvent(this.viewEvent);
    }

    @Override
    protected AbstractViewValue getViewValue() {
        return null;
    }

    @Override
    protected void applyViewValue(AbstractViewValue value) {
    }

    @Override
    protected void applyCalendar(CalendarId calendarId) {
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected CalendarId getCalendarId() {
        // Entries edited here always use the PASONA source with calendar id 1.
        return new CalendarId(SourceType.PASONA.value(), Long.valueOf(1L));
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    @Override
    protected EntryKind getStyleSettings() {
        return EntryKind.WORK_TIME;
    }

    @Override
    protected void reloadContent() {
        // A VALID result saves and closes at once; any other result goes through an alert.
        ValidationResult res = validateWorkTime();
        int messageId;
        if (res.equals(ValidationResult.VALID)) {
            saveResult();
            closeScreen();
            return;
        }
        switch (res) {
            // A break that is too long or a missing start time only dismisses the alert, leaving
            // the entry unsaved for correction; the break-length warnings and any other result
            // save and close once OK is pressed.
            case ERROR_BREAK_TOO_LONG:
                this.closeOnAlertDismiss = false;
                messageId = R.string.PASONA_error_break_too_long;
                break;
            case ERROR_NO_START_TIME:
                this.closeOnAlertDismiss = false;
                messageId = R.string.PASONA_error_no_start_time;
                break;
            case ERROR_NEED_45_MIN_BREAK:
                this.closeOnAlertDismiss = true;
                messageId = R.string.PASONA_error_need_45_min_break;
                break;
            case ERROR_NEED_60_MIN_BREAK:
                this.closeOnAlertDismiss = true;
                messageId = R.string.PASONA_error_need_60_min_break;
                break;
            default:
                this.closeOnAlertDismiss = true;
                messageId = R.string.error;
                break;
        }
        // The alert has only an OK button, and its click lands in onButtonClicked, which reads
        // closeOnAlertDismiss.
        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 0, new JAlertDialogFragment.Builder().setTitleId(R.string.error).setMessageId(messageId).setNegativeButton(R.string.ok));
        ActivityUtils.showDialog(getActivity(), dialog);
    }

    @Override
    public void onButtonClicked(int which, Bundle extra, DialogInterface dialog, int button) {
        // Warnings that still allow saving write the entry before the dialog is dismissed and the
        // activity finished.
        if (this.closeOnAlertDismiss) {
            saveResult();
            dialog.dismiss();
            closeScreen();
            return;
        }
        dialog.dismiss();
    }

    private void saveResult() {
        Activity activity = getActivity();
        Intent result = new Intent();
        // An entry with an id is updated and reported as result 5 with its id and day; a new one
        // is inserted and reported as result 4 with only the day.
        if (this.viewEvent.hasEventId()) {
            PasonaEventUtils.updateEvent(getContext(), this.viewEvent.toEntity());
            result.putExtra("id", this.viewEvent.getEventId());
            result.putExtra("pasona_day", this.day);
            activity.setResult(5, result);
            return;
        }
        PasonaEventUtils.insertEvent(getContext(), this.viewEvent.toEntity());
        // The later setResult call with the intent replaces this result that carries no data.
        getActivity().setResult(4, null);
        result.putExtra("pasona_day", this.day);
        activity.setResult(4, result);
    }

    private void closeScreen() {
        // getActivity can be null once the fragment is detached, and finishing is skipped in that
        // case.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    // Checks the break length required for the net working minutes
    private ValidationResult validateWorkTime() {
        // Leave types skip all time checks.
        if (!this.viewEvent.isWorkingType()) {
            return ValidationResult.VALID;
        }
        int clockInTime = this.viewEvent.getStartMinutes();
        int clockOutTime = this.viewEvent.getEndMinutes();
        int breakTime = this.viewEvent.getBreakTime();
        int clampedBreakTime = Math.max(0, breakTime);
        if (clockInTime < 0) {
            return ValidationResult.ERROR_NO_START_TIME;
        }
        // A missing clock-out time is accepted, so a day can be saved with only its start.
        if (clockOutTime < 0) {
            return ValidationResult.VALID;
        }
        // Net time uses the clamped break, but the threshold checks use the raw value, so a
        // cleared break (-1) counts as 0 minutes and still fails the 45 and 60 minute rules. E.g.
        // 540 to 600 with a 90-minute break gives ERROR_BREAK_TOO_LONG.
        int workTime = clockOutTime - clockInTime;
        int netWorkTime = workTime - clampedBreakTime;
        if (breakTime > workTime) {
            return ValidationResult.ERROR_BREAK_TOO_LONG;
        }
        // The 60-minute rule is checked before the 45-minute one. E.g. 540 to 1080 with a
        // 45-minute break gives 540 worked and 495 net, so ERROR_NEED_60_MIN_BREAK; with a
        // 60-minute break net is 480, which passes here and is VALID below because the break is at
        // least 45.
        if (netWorkTime >= 480 && breakTime < 60) {
            return ValidationResult.ERROR_NEED_60_MIN_BREAK;
        }
        // E.g. 540 to 960 with a 30-minute break gives 390 net, which is at least 360 with a break
        // under 45, so ERROR_NEED_45_MIN_BREAK; under 360 net minutes any break passes.
        if (netWorkTime < 360 || breakTime >= 45) {
            return ValidationResult.VALID;
        }
        return ValidationResult.ERROR_NEED_45_MIN_BREAK;
    }
}
