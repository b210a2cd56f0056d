/*
 * Hosts the weekly recurrence editor: it restores the state from a saved bundle, the fragment
 * arguments or a prior container, fills the interval spinner, the seven weekday boxes and the
 * end-condition radio groups, then rebuilds the summary text after each user change. Each listener
 * (radio groups, count and date dialogs, spinner, checkboxes) updates fields such as repeatCount,
 * untilTime and selectedInterval, then calls buildRRule into recurrenceView. getTimeZoneId builds
 * an RRule with WEEKLY frequency from the current widget state and returns its display text.
 * getRecurrence packages that text with the raw fields for saving and for the caller.
 */
package com.quatefen.open.events;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;

import com.google.ical.util.DTBuilder;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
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

/**
 * 繰り返し設定 - 週単位の繰り返し
 */
public class WeeklyRecurrenceEditFragment extends AbstractRecurrenceEditFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, DatePickerFragment.OnDatePickerDialogListener, CountPickerDialog.CountListener {
    /** ログタグ */
    private static final String TAG = EventEditFragment2.class.getSimpleName();

    /**
     * フラグメントの構築
     */
    public static WeeklyRecurrenceEditFragment newInstance(final Fragment fm, final int requestCode, final String rrule, final ViewTime begin, final RRuleContainer rruleContainer) {
        // createArguments packs the rule string, begin time and container into one bundle, which
        // onCreateView reads back when there is no saved state.
        final Bundle args = AbstractRecurrenceEditFragment.createArguments(rrule, begin, rruleContainer);
        final WeeklyRecurrenceEditFragment fragment = new WeeklyRecurrenceEditFragment();
        // Dialogs opened from onClick are shown through the host's child fragment manager stored
        // here rather than this fragment's own manager.
        fragment.fragmentManager = fm.getChildFragmentManager();
        fragment.setArguments(args);
        return fragment;
    }

    private JOptionButton intervalButton;
    /**
     * Slot order is fixed: 0 is Sunday through 6 is Saturday, matching ids week0 to week6 and the
     * switch in setWeekdayChecked and getTimeZoneId.
     */
    private final CheckBox[] weekCheckBoxes = new CheckBox[7];
    private TableRow endRow;
    private RadioGroup endGroup;
    private RadioButton noEndButton;
    private RadioButton hasEndButton;
    private JTextView beginText;
    private TableRow endDescRow;
    private RadioGroup endDescGroup;
    private RadioButton endCountButton;
    private RadioButton endUntilButton;
    private TableRow endCountRow;
    private JButton countButton;
    private TableRow endUntilRow;
    private JButton untilButton;

    /** 繰り返し間隔 */
    private Integer selectedInterval;
    /** 繰り返し回数 */
    private Integer repeatCount;
    /** 繰り返し終了時期時期 */
    private ViewTime untilTime;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recurrence_weekly_edit, container, false);
        final Bundle args = getArguments();
        intervalButton = (JOptionButton) view.findViewById(R.id.interval);
        weekCheckBoxes[0] = (CheckBox) view.findViewById(R.id.week0);
        weekCheckBoxes[1] = (CheckBox) view.findViewById(R.id.week1);
        weekCheckBoxes[2] = (CheckBox) view.findViewById(R.id.week2);
        weekCheckBoxes[3] = (CheckBox) view.findViewById(R.id.week3);
        weekCheckBoxes[4] = (CheckBox) view.findViewById(R.id.week4);
        weekCheckBoxes[5] = (CheckBox) view.findViewById(R.id.week5);
        weekCheckBoxes[6] = (CheckBox) view.findViewById(R.id.week6);
        endRow = (TableRow) view.findViewById(R.id.row_end);
        beginText = (JTextView) view.findViewById(R.id.begin);
        endGroup = (RadioGroup) view.findViewById(R.id.group_end);
        noEndButton = (RadioButton) view.findViewById(R.id.no_end);
        hasEndButton = (RadioButton) view.findViewById(R.id.has_end);
        endDescRow = (TableRow) view.findViewById(R.id.row_end_desc);
        endDescGroup = (RadioGroup) view.findViewById(R.id.group_end_desc);
        endCountButton = (RadioButton) view.findViewById(R.id.end_count);
        endUntilButton = (RadioButton) view.findViewById(R.id.end_until);
        endCountRow = (TableRow) view.findViewById(R.id.row_end_count);
        countButton = (JButton) view.findViewById(R.id.count);
        endUntilRow = (TableRow) view.findViewById(R.id.row_end_until);
        untilButton = (JButton) view.findViewById(R.id.until);
        // recurrenceView must be bound before the restore code below, because setWeekdayChecked
        // and setEndChecked write the summary into it.
        recurrenceView = (JTextView) view.findViewById(R.id.summary);

        int endCheck = -1;
        int endDescCheck = -1;

        CalendarTime now = new CalendarTime();
        now.setNow();
        // Begin defaults to today's Julian day in the device zone; a begin time from saved state
        // or arguments replaces it.
        beginTime = new ViewTime(CalendarTime.julianDayWithOffset(now.getMillisResolved(false), now.gmtOffset), 0, now.timezoneId);

        // Saved instance state wins over the original arguments, so a recreated fragment keeps the
        // user's edits instead of the caller's initial rule.
        if(savedInstanceState != null) {
            this.rruleString = !savedInstanceState.containsKey("arg_rrule") ? null : savedInstanceState.getString("arg_rrule");
            if(savedInstanceState.containsKey("arg_begin")) {
                this.beginTime = savedInstanceState.getParcelable("arg_begin");
            }
            rruleContainer = !savedInstanceState.containsKey(ARG_RRULE_CONTAINER) ? null : (RRuleContainer) savedInstanceState.getParcelable(ARG_RRULE_CONTAINER);
        } else if(args != null) {
            this.rruleString = !args.containsKey("arg_rrule") ? null : args.getString("arg_rrule");
            if(args.containsKey("arg_begin")) {
                this.beginTime = args.getParcelable("arg_begin");
            }
            rruleContainer = !args.containsKey(ARG_RRULE_CONTAINER) ? null : (RRuleContainer) args.getParcelable(ARG_RRULE_CONTAINER);
        }

        // 繰り返し間隔の選択肢
        List<Integer> intIntervals = new ArrayList<Integer>(QuatefenConstants.MAX_INTERVAL.intValue());
        // The counter is incremented inside add, so the list holds 1 to MAX_INTERVAL rather than 0
        // to MAX_INTERVAL-1; position 0 is an interval of 1.
        for(int i=0;i<QuatefenConstants.MAX_INTERVAL.intValue();) {
            intIntervals.add(++i);
        }
        intervalButton.setAdapter(new AbstractRecurrenceEditFragment.IntegerListAdapter(getActivity(), intIntervals) {
            @Override
            public String formatItem(final int position, final Integer value) {
                return getContext().getResources().getString(R.string.format_interval_week, value);
            }
        });

        try {
            // A container with a weekly rule, written by onSaveInstanceState, takes priority over
            // parsing rruleString, because it also keeps the end radio choices and the count and
            // until values the user left unselected.
            if((rruleContainer != null && rruleContainer.weeklyRule != null)) {
                final ViewRecurrence viewRrule = rruleContainer.weeklyRule;
                final RRule rule = rruleContainer.weeklyRule.toRecurrence();
                this.untilTime = viewRrule.until;
                this.repeatCount = viewRrule.count;
                // Here selectedInterval holds a list position, not an interval value; indexOf
                // gives -1 when the interval is not in 1..MAX_INTERVAL, and that case falls back
                // to position 0 below.
                this.selectedInterval = intIntervals.indexOf(viewRrule.interval);
                for (WeekdayNum day : rule.getByDay()) {
                    setWeekdayChecked(day.wday, false);
                }
                if(rruleContainer.weeklyRule.endCheck != null) {
                    endCheck = rruleContainer.weeklyRule.endCheck;
                }
                if(rruleContainer.weeklyRule.endDescCheck != null) {
                    endDescCheck = rruleContainer.weeklyRule.endDescCheck;
                }
            } else if(this.rruleString != null) {
                final RRule rule = new RRule(this.rruleString);
                if( rule != null ){
                    if(rule.getUntil() != null) {
                        // 日付による指定
                        final DateValue until = rule.getUntil();
                        this.untilTime = new ViewTime();
                        this.untilTime.year = until.year();
                        this.untilTime.month = until.month();
                        this.untilTime.day = until.day();
                        // UNTIL is checked before COUNT, so a rule carrying both is shown as
                        // ending by date.
                        endCheck = R.id.has_end;
                        endDescCheck = R.id.end_until;
                    } else if(rule.getCount() > 0) {
                        // 繰り返し回数による指定
                        this.repeatCount = rule.getCount();
                        endCheck = R.id.has_end;
                        endDescCheck = R.id.end_count;
                    } else {
                        // 終了指定なし
                        endCheck = R.id.no_end;
                        // Even with no end, the description group preselects the count option, so
                        // switching to "has end" later shows the count row first.
                        endDescCheck = R.id.end_count;
                    }
                    this.selectedInterval = intIntervals.indexOf(rule.getInterval());
                    for (WeekdayNum day : rule.getByDay()) {
                        setWeekdayChecked(day.wday, false);
                    }
                }

            }

        } catch (ParseException e) {
            // A rule that fails to parse leaves the defaults in place; the fallbacks below then
            // fill the until date, count and interval.
            if(AppBuildConfig.debugEnabled) Log.e(TAG, "Parse error on event recurrence.", e);
        }

        // Both end values are always filled, even when the rule does not use them, so the until
        // and count buttons can show text and the dialogs have a starting value.
        if(untilTime == null) {
            // デフォルトの繰り返し終了を設定
            this.untilTime = getDefaultUntil();
        }
        if(this.repeatCount == null) {
            // デフォルトの繰り返し回数を設定
            this.repeatCount = getDefaultCount();
        }
        if (selectedInterval == null || selectedInterval < 0) {
            intervalButton.setSelection(0);
        } else {
            intervalButton.setSelection(selectedInterval);
        }
        // After this line selectedInterval holds the interval value, not the position; for example
        // position 1 gives 2.
        selectedInterval = (Integer) intervalButton.getSelectedItem();

        beginText.setText(formatDate(beginTime.year, beginTime.month, beginTime.day));
        // Listeners are attached before setEndChecked runs, so its setChecked calls fire
        // onCheckedChanged and refresh row visibility and the summary.
        endGroup.setOnCheckedChangeListener(this);
        endDescGroup.setOnCheckedChangeListener(this);
        countButton.setOnClickListener(this);
        untilButton.setOnClickListener(this);
        for(CheckBox checkBox : weekCheckBoxes) {
            checkBox.setOnClickListener(this);
        }
        // The begin date's weekday is always checked and disabled, so the rule always includes the
        // day the event starts on. Checkbox clicks use OnClickListener, so this programmatic check
        // fires no onClick.
        setWeekdayChecked(Weekday.valueOf(new DTBuilder(beginTime.year, beginTime.month, beginTime.day).toDate()), true);

        untilButton.setText(formatDate(untilTime.year, untilTime.month, untilTime.day));
        countButton.setText(repeatCount.toString());
        // The spinner listener is attached only after the initial selection has been set.
        intervalButton.setOnItemSelectedListener(this);
        setEndChecked(endCheck, endDescCheck);
        updateEndOptions(endCheck);
        return view;
    }

    @Override
    public void onClick(final View v) {
        // The count picker starts at the current repeatCount and also receives the default count;
        // its result comes back through onCountPicked.
        if(v == countButton) {
            // 繰り返し回数選択ダイアログを表示
            final CountPickerDialog dialog = CountPickerDialog.newInstance(this, fragmentManager, R.id.count, getString(R.string.repeat_select_number), repeatCount, getDefaultCount());
            ActivityUtils.showDialog(getActivity(), dialog);
        } else if(v == untilButton) {
            // 日付選択ダイアログを表示
            final DatePickerFragment dialog = DatePickerFragment.newInstance(this, fragmentManager, R.id.until, getString(R.string.date_setting), untilTime.year, untilTime.month, untilTime.day);
            ActivityUtils.showDialog(getActivity(), dialog);
        } else if(v instanceof CheckBox) {
            // Checkboxes only change the weekday list, so a click just rebuilds the summary.
            recurrenceView.setText(buildRRule());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if(beginTime != null) {
            outState.putParcelable("arg_begin", beginTime);
        }
        if(rruleString != null) {
            outState.putString("arg_rrule", rruleString);
        }
        if(rruleContainer == null) {
            rruleContainer = new RRuleContainer();
        }
        rruleContainer.weeklyRule = getRecurrence();
        outState.putParcelable(ARG_RRULE_CONTAINER, rruleContainer);
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // The end group decides whether any end options show; the description group only switches
        // between the count row and the until row.
        if(group == endGroup) {
            updateEndOptions(checkedId);
        }  else if(group == endDescGroup) {
            updateEndDescVisibility();
        }
        recurrenceView.setText(buildRRule());
    }

    /**
     * 終了設定の選択肢の表示を更新する
     */
    private void updateEndOptions(final int checkedId) {
        // Any id other than has_end, including no_end and -1 for no selection, hides all three end
        // rows.
        switch (checkedId) {
            default:
                endDescRow.setVisibility(View.GONE);
                endCountRow.setVisibility(View.GONE);
                endUntilRow.setVisibility(View.GONE);
                break;
            case R.id.has_end:
                endDescRow.setVisibility(View.VISIBLE);
                // With an end selected, only the row for the checked description button shows; if
                // neither is checked, both stay hidden.
                endCountRow.setVisibility(endCountButton.isChecked() ? View.VISIBLE : View.GONE);
                endUntilRow.setVisibility(endUntilButton.isChecked() ? View.VISIBLE : View.GONE);
                break;
        }
        recurrenceView.setText(buildRRule());
    }

    private void setEndChecked(final Integer endTitle, final Integer endDesc) {
        // endDesc is an Integer unboxed here and must not be null; onCreateView always passes at
        // least -1. The second switch runs after this one, so endTitle decides the final end
        // choice, while the description button checked here stays selected.
        switch (endDesc) {
            case R.id.end_count:
                hasEndButton.setChecked(true);
                endCountButton.setChecked(true);
                break;
            case R.id.end_until:
                hasEndButton.setChecked(true);
                endUntilButton.setChecked(true);
                // The visibility update runs only on this branch; onCreateView calls
                // updateEndOptions again afterwards, so every path ends with correct rows.
                updateEndOptions(endTitle);
                break;
            default:
                noEndButton.setChecked(true);
        }

        switch (endTitle) {
            case R.id.has_end:
                hasEndButton.setChecked(true);
                break;
            case R.id.no_end:
                noEndButton.setChecked(true);
                break;
            default:
                noEndButton.setChecked(true);
        }
        recurrenceView.setText(buildRRule());
    }

    /**
     * Only checks boxes and never unchecks them, so repeated calls add days. isDefaultWeekday
     * disables the box so that day cannot be removed.
     */
    private void setWeekdayChecked(final Weekday weekDay, final boolean isDefaultWeekday) {
        if(Weekday.SU.equals(weekDay)) {
            weekCheckBoxes[0].setChecked(true);
            weekCheckBoxes[0].setEnabled(!isDefaultWeekday);
        } else if(Weekday.MO.equals(weekDay)) {
            weekCheckBoxes[1].setChecked(true);
            weekCheckBoxes[1].setEnabled(!isDefaultWeekday);
        } else if(Weekday.TU.equals(weekDay)) {
            weekCheckBoxes[2].setChecked(true);
            weekCheckBoxes[2].setEnabled(!isDefaultWeekday);
        } else if(Weekday.WE.equals(weekDay)) {
            weekCheckBoxes[3].setChecked(true);
            weekCheckBoxes[3].setEnabled(!isDefaultWeekday);
        } else if(Weekday.TH.equals(weekDay)) {
            weekCheckBoxes[4].setChecked(true);
            weekCheckBoxes[4].setEnabled(!isDefaultWeekday);
        } else if(Weekday.FR.equals(weekDay)) {
            weekCheckBoxes[5].setChecked(true);
            weekCheckBoxes[5].setEnabled(!isDefaultWeekday);
        } else if(Weekday.SA.equals(weekDay)) {
            weekCheckBoxes[6].setChecked(true);
            weekCheckBoxes[6].setEnabled(!isDefaultWeekday);
        }
        recurrenceView.setText(buildRRule());
    }

    private void updateEndDescVisibility() {
        endCountRow.setVisibility(endCountButton.isChecked() ? View.VISIBLE : View.GONE);
        endUntilRow.setVisibility(endUntilButton.isChecked() ? View.VISIBLE : View.GONE);
        recurrenceView.setText(buildRRule());
    }

    @Override
    public void onDateSelected(final int tag, final int year, final int month, final int day) {
        if(tag == R.id.until) {
            final CalendarTime b = new CalendarTime(beginTime.timeZone);
            final CalendarTime u = new CalendarTime(beginTime.timeZone);

            // Calendar months are 0-based while ViewTime months are 1-based, hence the minus 1 on
            // both dates.
            b.setFields(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
            u.setFields(0, 0, 0, day, month - 1, year);

            // An until date earlier than the begin date is ignored: untilTime, the button and the
            // summary stay as they were. The same day as begin is accepted.
            if(b.getMillisResolved(false) <= u.getMillisResolved(false)) {
                if(untilTime == null) {
                    untilTime = new ViewTime();
                }
                untilTime.year = year;
                untilTime.month = month;
                untilTime.day = day;
                untilButton.setText(formatDate(untilTime.year, untilTime.month, untilTime.day));
                recurrenceView.setText(buildRRule());
            }
        }
    }

    @Override
    public void onCountPicked(int count) {
        repeatCount = count;
        countButton.setText(String.valueOf(repeatCount));
        recurrenceView.setText(buildRRule());
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        selectedInterval = (Integer) parent.getItemAtPosition(position);
        recurrenceView.setText(buildRRule());
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {

    }

    @Override
    public String getTimeZoneId() {
        RRule rrule = new RRule();
        rrule.setFreq(Frequency.WEEKLY);
        // An interval of 1 is left unset, so the rule carries no INTERVAL part for the default
        // every-week case.
        if (selectedInterval != null && selectedInterval.intValue() > 1) {
            rrule.setInterval(selectedInterval.intValue());
        }

        final List<WeekdayNum> weekdays = new ArrayList<WeekdayNum>();
        for(final CheckBox checkBox : weekCheckBoxes) {
            if(checkBox.isChecked()) {
                switch (checkBox.getId()) {
                    case R.id.week0:
                        // A WeekdayNum with number 0 means every such weekday in the period, not
                        // an ordinal such as the first Monday.
                        weekdays.add(new WeekdayNum(0, Weekday.SU));
                        break;
                    case R.id.week1:
                        weekdays.add(new WeekdayNum(0, Weekday.MO));
                        break;
                    case R.id.week2:
                        weekdays.add(new WeekdayNum(0, Weekday.TU));
                        break;
                    case R.id.week3:
                        weekdays.add(new WeekdayNum(0, Weekday.WE));
                        break;
                    case R.id.week4:
                        weekdays.add(new WeekdayNum(0, Weekday.TH));
                        break;
                    case R.id.week5:
                        weekdays.add(new WeekdayNum(0, Weekday.FR));
                        break;
                    case R.id.week6:
                        weekdays.add(new WeekdayNum(0, Weekday.SA));
                        break;
                }
            }
        }
        rrule.setByDay(weekdays);

        // COUNT or UNTIL is written only when "has end" is checked; otherwise the rule has no end
        // even though repeatCount and untilTime still hold values.
        switch (endGroup.getCheckedRadioButtonId()) {
            case R.id.has_end:
                switch (endDescGroup.getCheckedRadioButtonId()) {
                    case R.id.end_count:
                        rrule.setCount(repeatCount.intValue());
                        break;
                    case R.id.end_until:
                        DTBuilder gcUntil = new DTBuilder(untilTime.year, untilTime.month, untilTime.day);
                        rrule.setUntil(gcUntil.toDate());
                        break;
                    default:
                        break;
                }
                break;
            case R.id.no_end:
            default:
        }
        return RepeatRuleHelper.toDisplayText(rrule);
    }

    @Override
    public ViewRecurrence getRecurrence() {
        // The display text from getTimeZoneId goes into the constructor, while the raw fields and
        // both radio ids are stored as well, so the restore branch in onCreateView can rebuild
        // widgets the text cannot describe.
        final ViewRecurrence rrule = new ViewRecurrence(getTimeZoneId());
        rrule.until = untilTime;
        rrule.count = repeatCount;
        // Reads the spinner's current item directly, which is the interval value and not its
        // position.
        rrule.interval = (Integer) intervalButton.getSelectedItem();
        rrule.endCheck = endGroup.getCheckedRadioButtonId();
        rrule.endDescCheck = endDescGroup.getCheckedRadioButtonId();
        // Weekly rules have no by-type choice, so byCheck is cleared.
        rrule.byCheck = null;
        return rrule;
    }

    private Integer getDefaultCount() {
        return QuatefenConstants.DEFAULT_COUNT;
    }

    private ViewTime getDefaultUntil() {
        final int defaultCount = getDefaultCount();
        Calendar calendar = Calendar.getInstance();
        // ViewTime months are 1-based and Calendar months 0-based, so the month is shifted down
        // here and back up in the return.
        calendar.set(beginTime.year, beginTime.month - 1, beginTime.day);
        // The default until date lies one week per default occurrence after the begin date; for
        // example a default count of 10 would give begin plus 70 days.
        calendar.add(Calendar.DATE, defaultCount * 1 * 7 );
        return new ViewTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

}
