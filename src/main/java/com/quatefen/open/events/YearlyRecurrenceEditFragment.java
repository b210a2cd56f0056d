/*
 * Edits a yearly recurrence: a repeat interval, an optional end by count or by until date, and a
 * live summary of the rule. onCreateView restores its state from saved state if there is any,
 * otherwise from the arguments. In both cases it prefers a stored rule container over parsing the
 * RRULE string, then fills in defaults and wires up the widgets. Each change handler updates a
 * shared field or radio group and then refreshes the summary through buildRRule. getTimeZoneId
 * turns the current choices into display text for a YEARLY rule. getRecurrence packs those
 * choices, with the raw radio ids, so onSaveInstanceState can rebuild the same screen later.
 */
package com.quatefen.open.events;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.dialog.CountPickerDialog;
import com.quatefen.open.dialog.DatePickerFragment;
import com.quatefen.open.util.RepeatRuleHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearlyRecurrenceEditFragment extends AbstractRecurrenceEditFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener,
        DatePickerFragment.OnDatePickerDialogListener,
        CountPickerDialog.CountListener {

    private static final String TAG = EventEditFragment2.class.getSimpleName();
    private TableRow endRow;
    private JOptionButton intervalButton;
    private JTextView beginText;
    private RadioGroup endGroup;
    private RadioButton noEndButton;
    private RadioButton hasEndButton;
    private TableRow endDescRow;
    private RadioGroup endDescGroup;
    private RadioButton endCountButton;
    private RadioButton endUntilButton;
    private TableRow endCountRow;
    private JButton countButton;
    private TableRow endUntilRow;
    private JButton untilButton;

    /**
     * Holds a list index while onCreateView restores state. Once the picker selection is read
     * back, it holds the interval value itself, from 1 upward.
     */
    private Integer selectedInterval;
    private Integer repeatCount;
    /**
     * Until date, with a 1-based month like beginTime. onCreateView always sets it before it is
     * first read.
     */
    private ViewTime untilDate;

    public static YearlyRecurrenceEditFragment newInstance(android.support.v4.app.Fragment activity, int endYear, String rRule, ViewTime begin, RRuleContainer container) {
        Bundle args = AbstractRecurrenceEditFragment.createArguments(rRule, begin, container);
        YearlyRecurrenceEditFragment f = new YearlyRecurrenceEditFragment();
        f.fragmentManager = activity.getChildFragmentManager();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recurrence_yearly_edit, container, false);
        Bundle args = getArguments();
        intervalButton = (JOptionButton) rootView.findViewById(R.id.interval);
        endRow = (TableRow) rootView.findViewById(R.id.row_end);
        beginText = (JTextView) rootView.findViewById(R.id.begin);
        endGroup = (RadioGroup) rootView.findViewById(R.id.group_end);
        noEndButton = (RadioButton) rootView.findViewById(R.id.no_end);
        hasEndButton = (RadioButton) rootView.findViewById(R.id.has_end);
        endDescRow = (TableRow) rootView.findViewById(R.id.row_end_desc);
        endDescGroup = (RadioGroup) rootView.findViewById(R.id.group_end_desc);
        endCountButton = (RadioButton) rootView.findViewById(R.id.end_count);
        endUntilButton = (RadioButton) rootView.findViewById(R.id.end_until);
        endCountRow = (TableRow) rootView.findViewById(R.id.row_end_count);
        countButton = (JButton) rootView.findViewById(R.id.count);
        endUntilRow = (TableRow) rootView.findViewById(R.id.row_end_until);
        untilButton = (JButton) rootView.findViewById(R.id.until);
        recurrenceView = (JTextView) rootView.findViewById(R.id.summary);

        // デフォルト値設定
        CalendarTime now = new CalendarTime();
        // Today in the device time zone becomes the begin date unless saved state or the arguments
        // supply one.
        now.setNow();
        beginTime = new ViewTime(CalendarTime.julianDayWithOffset(now.getMillisResolved(false), now.gmtOffset), 0, now.timezoneId);

        // 再生成時はパラメーターを再取得
        if(savedInstanceState != null) {
            // Saved state wins over the arguments. Within the chosen bundle, a missing key clears
            // rruleString and rruleContainer but keeps the default begin date.
            rruleString = savedInstanceState.containsKey("arg_rrule")? savedInstanceState.getString("arg_rrule") : null;
            beginTime = savedInstanceState.containsKey("arg_begin")? (ViewTime) savedInstanceState.getParcelable("arg_begin") : beginTime;
            rruleContainer = savedInstanceState.containsKey(ARG_RRULE_CONTAINER)? (RRuleContainer) savedInstanceState.getParcelable(ARG_RRULE_CONTAINER) : null;
        }
        else if(args != null) {
            rruleString = args.containsKey("arg_rrule")? args.getString("arg_rrule") : null;
            beginTime = args.containsKey("arg_begin")? (ViewTime) args.getParcelable("arg_begin") : beginTime;
            rruleContainer = args.containsKey(ARG_RRULE_CONTAINER)? (RRuleContainer) args.getParcelable(ARG_RRULE_CONTAINER) : null;
        }

        // インターバル
        List<Integer> intervalList = new ArrayList<Integer>(QuatefenConstants.maxCount);
        // Interval choices run from 1 to maxCount, so the value at index i is i+1.
        for(int i=0; i<QuatefenConstants.maxCount; i++){
            intervalList.add(i+1);
        }
        YearlyIntervalAdapter intervalAdapter = new YearlyIntervalAdapter(this, getActivity(), intervalList);
        intervalButton.setAdapter(intervalAdapter);

        int checkedValue = -1;
        int descValue = -1;
        try {
            // A container written by onSaveInstanceState restores the exact radio ids and values.
            // The RRULE string is parsed only when no such container exists.
            if(rruleContainer != null && rruleContainer.yearlyRule != null) {
                ViewRecurrence recurrence = rruleContainer.yearlyRule;
                recurrence.toRecurrence();
                untilDate = recurrence.until;
                repeatCount = recurrence.count;
                // Stores an index: interval 3 gives index 2. An interval outside 1..maxCount gives
                // -1, which later falls back to index 0, that is interval 1.
                selectedInterval = intervalList.indexOf(recurrence.interval);
                if(rruleContainer.yearlyRule.endCheck != null) {
                    checkedValue = rruleContainer.yearlyRule.endCheck;
                }
                if(rruleContainer.yearlyRule.endDescCheck != null) {
                    descValue = rruleContainer.yearlyRule.endDescCheck;
                }
            }
            else {
                if(rruleString != null) {
                    // get Recur
                    com.google.ical.values.RRule recur = new com.google.ical.values.RRule(rruleString);
                    if(recur != null) {
                        // Count is preselected as the end kind even for a rule with no end. If the
                        // user later picks has-end, the count row appears first.
                        descValue = R.id.end_count;
                        // get date/count
                        if(recur.getUntil() != null) {
                            com.google.ical.values.DateValue until = recur.getUntil();
                            untilDate = new ViewTime();
                            untilDate.year = until.year();
                            untilDate.month = until.month();
                            untilDate.day = until.day();
                            checkedValue = R.id.has_end;
                            descValue = R.id.end_until;
                        }
                        else if(recur.getCount() > 0) {
                            repeatCount = recur.getCount();
                            checkedValue = R.id.has_end;
                        }
                        else {
                            checkedValue = R.id.no_end;
                        }
                        selectedInterval = intervalList.indexOf(recur.getInterval());
                    }
                }
            }
        }
        catch (ParseException e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Parse error on event recurrence.", e);
            }
        }

        // Fills whatever neither source provided, including after a parse error, so the button
        // texts below never format a null.
        if(untilDate == null) {
            untilDate = getDefaultUntil();
        }
        if(repeatCount == null) {
            repeatCount = getDefaultCount();
        }
        if(selectedInterval != null && selectedInterval >= 0) {
            intervalButton.setSelection(selectedInterval);
        }
        else {
            intervalButton.setSelection(0);
        }
        // Turns the index back into the interval value: index 2 gives 3.
        selectedInterval = (Integer) intervalButton.getSelectedItem();

        beginText.setText(formatDate(beginTime.year, beginTime.month, beginTime.day));
        endGroup.setOnCheckedChangeListener(this);
        endDescGroup.setOnCheckedChangeListener(this);
        countButton.setOnClickListener(this);
        untilButton.setOnClickListener(this);
        intervalButton.setOnItemSelectedListener(this);

        untilButton.setText(formatDate(untilDate.year, untilDate.month, untilDate.day));
        countButton.setText(repeatCount.toString());
        // The radios are checked after the listeners are attached, so each setChecked also runs
        // onCheckedChanged. Unset ids of -1 fall to the no-end case.
        checkEndOption(checkedValue, descValue);
        updateEndVisibility(checkedValue);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(beginTime != null) {
            outState.putParcelable("arg_begin", beginTime);
        }
        if(rruleString != null) {
            outState.putString("arg_rrule", rruleString);
        }
        // Only the yearlyRule slot of the container is replaced, with a snapshot of the widgets.
        // On recreation, onCreateView reads it back before looking at any RRULE string.
        if(rruleContainer == null) {
            rruleContainer = new RRuleContainer();
        }
        rruleContainer.yearlyRule = getRecurrence();
        outState.putParcelable(ARG_RRULE_CONTAINER, rruleContainer);
    }

    @Override
    public void onClick(View v) {
        // Results come back through onCountPicked and onDateSelected. The ids R.id.count and
        // R.id.until tag which request a result answers.
        if(v == countButton) {
            CountPickerDialog dialog = CountPickerDialog.newInstance(this, fragmentManager, R.id.count, getString(R.string.repeat_select_number), repeatCount, getDefaultCount());
            ActivityUtils.showDialog(getActivity(), dialog);
        }
        else if(v == untilButton) {
            DatePickerFragment dialog = DatePickerFragment.newInstance(this, fragmentManager, R.id.until, getString(R.string.date_setting), untilDate.year, untilDate.month, untilDate.day);
            ActivityUtils.showDialog(getActivity(), dialog);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group == endGroup) {
            updateEndVisibility(checkedId);
        }
        else if(group == endDescGroup) {
            updateEndDescVisibility();
        }
    }

    /**
     * Any id other than has_end, including -1 for a group with nothing checked, hides all three
     * end rows. With has_end, the count and until rows follow the end-kind radios.
     */
    private void updateEndVisibility(int checkedId) {
        switch (checkedId) {
            case R.id.has_end:
                endDescRow.setVisibility(View.VISIBLE);
                endCountRow.setVisibility(endCountButton.isChecked() ? View.VISIBLE : View.GONE);
                endUntilRow.setVisibility(endUntilButton.isChecked() ? View.VISIBLE : View.GONE);
                break;
            default:
            case R.id.no_end:
                endDescRow.setVisibility(View.GONE);
                endCountRow.setVisibility(View.GONE);
                endUntilRow.setVisibility(View.GONE);
                break;
        }
        recurrenceView.setText(buildRRule());
    }

    private void updateEndDescVisibility() {
        endCountRow.setVisibility(endCountButton.isChecked() ? View.VISIBLE : View.GONE);
        endUntilRow.setVisibility(endUntilButton.isChecked() ? View.VISIBLE : View.GONE);
        recurrenceView.setText(buildRRule());
    }

    /**
     * The first switch applies the end kind, which also checks has-end. The second switch then
     * sets the end radio from checkedEndId, so a no-end rule keeps its end kind checked but
     * hidden. Both switches unbox their arguments, so neither may be null.
     */
    private void checkEndOption(Integer checkedEndId, Integer checkedEndDesc) {
        switch (checkedEndDesc) {
            case R.id.end_count:
                hasEndButton.setChecked(true);
                endCountButton.setChecked(true);
                break;

            case R.id.end_until:
                hasEndButton.setChecked(true);
                endUntilButton.setChecked(true);
                updateEndVisibility(checkedEndId);
                break;

            default:
                noEndButton.setChecked(true);
                break;
        }
        switch (checkedEndId) {
            case R.id.has_end:
                hasEndButton.setChecked(true);
                break;

            default:
            case R.id.no_end:
                noEndButton.setChecked(true);
                break;
        }
        recurrenceView.setText(buildRRule());
    }

    @Override
    public void onDateSelected(int id, int year, int monthOfYear, int dayOfMonth) {
        switch (id) {
            case R.id.until:
                CalendarTime beginLimit = new CalendarTime(beginTime.timeZone);
                CalendarTime selected = new CalendarTime(beginTime.timeZone);
                // Both dates are built at midnight in the begin time zone with 0-based months, so
                // only the calendar days are compared.
                beginLimit.setFields(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
                selected.setFields(0, 0, 0, dayOfMonth, monthOfYear - 1, year);
                // A date before the begin date is dropped without any message, while the begin day
                // itself is accepted.
                if(beginLimit.getMillisResolved(false) <= selected.getMillisResolved(false)) {
                    if(untilDate == null) {
                        untilDate = new ViewTime();
                    }
                    untilDate.year = year;
                    untilDate.month = monthOfYear;
                    untilDate.day = dayOfMonth;
                    untilButton.setText(formatDate(untilDate.year, untilDate.month, untilDate.day));
                    recurrenceView.setText(buildRRule());
                }
                break;
        }
    }

    @Override
    public void onCountPicked(int count) {
        repeatCount = count;
        countButton.setText(String.valueOf(repeatCount));
        recurrenceView.setText(buildRRule());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedInterval = (Integer) parent.getItemAtPosition(position);
        recurrenceView.setText(buildRRule());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public String getTimeZoneId() {
        // Builds a YEARLY rule from the current widgets and returns its display text. INTERVAL is
        // set only above 1, because 1 is the RRULE default.
        com.google.ical.values.RRule rrule = new com.google.ical.values.RRule();
        rrule.setFreq(com.google.ical.values.Frequency.YEARLY);
        if(selectedInterval != null && selectedInterval > 1) {
            rrule.setInterval(selectedInterval);
        }
        // For begin days 29 to 31, the rule takes the last existing day among 28..begin-day in the
        // begin month. A begin of 29 February gives BYMONTHDAY 28,29 with BYSETPOS -1 and BYMONTH
        // 2, so common years land on the 28th; day 31 gives 28,29,30,31.
        if(beginTime.day > 28) {
            // 月の最後の日指定
            int days[] = new int[1 + (beginTime.day - 28)];
            for(int i=0; i<days.length; i++) {
                days[i] = 28 + i;
            }
            rrule.setByMonthDay(days);
            rrule.setBySetPos(new int[]{-1});
            rrule.setByMonth(new int[]{beginTime.month});
        }
        switch (endGroup.getCheckedRadioButtonId()) {
            case R.id.has_end:
                // If no end kind is checked, neither COUNT nor UNTIL is added, even with has-end
                // selected.
                switch (endDescGroup.getCheckedRadioButtonId()) {
                    case R.id.end_count:
                        rrule.setCount(repeatCount);
                        break;
                    case R.id.end_until:
                        // UNTIL is a date only, with no time, built from the same fields shown on
                        // the until button.
                        com.google.ical.util.DTBuilder until = new com.google.ical.util.DTBuilder(untilDate.year, untilDate.month, untilDate.day);
                        rrule.setUntil(until.toDate());
                        break;
                }
                break;

            default:
            case R.id.no_end:
                break;
        }

        return RepeatRuleHelper.toDisplayText(rrule);
    }

    @Override
    public ViewRecurrence getRecurrence() {
        // Snapshots the choices, including the raw radio ids, which are -1 when a group has
        // nothing checked. The interval is read from the picker, which holds the same value as
        // selectedInterval.
        ViewRecurrence rule = new ViewRecurrence(getTimeZoneId());
        rule.until = untilDate;
        rule.count = repeatCount;
        rule.interval = (Integer) intervalButton.getSelectedItem();
        rule.endCheck = endGroup.getCheckedRadioButtonId();
        rule.endDescCheck = endDescGroup.getCheckedRadioButtonId();
        rule.byCheck = null;
        return rule;
    }

    private Integer getDefaultCount() {
        return QuatefenConstants.defaultCount;
    }

    private ViewTime getDefaultUntil() {
        // Adds the default count in years to the begin date, converting between 1-based months and
        // Calendar's 0-based ones. Calendar.add moves 29 February to 28 February when the target
        // year is not a leap year.
        Integer count = getDefaultCount();

        Calendar cal = Calendar.getInstance();
        cal.set(beginTime.year, beginTime.month-1, beginTime.day);
        cal.add(Calendar.YEAR, 1 * count);
        return new ViewTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
    }
}
