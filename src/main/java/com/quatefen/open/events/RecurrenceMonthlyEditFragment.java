/*
 * Lets the user edit a monthly recurrence: the interval in months, repeating by day of month or by
 * weekday in month, and an optional end by count or by until date. onCreateView reads state from
 * saved instance state or else from the fragment arguments, prefers a stored RRuleContainer
 * monthly rule over parsing the RRULE string, fills in defaults and then attaches the listeners.
 * Each listener updates one field or view and then refreshes the summary text through buildRRule.
 * getTimeZoneId builds a google-rfc-2445 RRule from the current selections, beginTime,
 * selectedInterval, endCount and untilDate, and getRecurrence packs the same state into a
 * ViewRecurrence that onSaveInstanceState stores for the next onCreateView.
 */
package com.quatefen.open.events;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

/**
 * 月ごとの繰り返しを編集する画面のフラグメントです。
 */
public class RecurrenceMonthlyEditFragment extends AbstractRecurrenceEditFragment implements
		View.OnClickListener,
		AdapterView.OnItemSelectedListener,
		RadioGroup.OnCheckedChangeListener,
		DatePickerFragment.OnDatePickerDialogListener,
		CountPickerDialog.CountListener {
	/** ログ用タグ */
	private static final String TAG = EventEditFragment2.class.getSimpleName();

	/**
	 * The fragment manager is taken from the calling fragment and kept on the new instance,
	 * because onClick passes it to the count and date picker dialogs.
	 */
	public static RecurrenceMonthlyEditFragment newInstance(Fragment f, int reqCode,
														 String rrule, ViewTime begin, RRuleContainer rruleContainer) {
		Bundle args = createArguments(rrule, begin, rruleContainer);
		RecurrenceMonthlyEditFragment fragment = new RecurrenceMonthlyEditFragment();
		fragment.fragmentManager = f.getFragmentManager();
		fragment.setArguments(args);
		return fragment;
	}

	private RadioButton endCountRadio;
	private RadioButton endUntilRadio;
	private TableRow endCountRow;
	private JButton countButton;
	private TableRow endUntilRow;
	private JButton untilButton;

	/**
	 * The until date and the count both keep a value even while the other end mode is selected, so
	 * switching between the end_until and end_count radios keeps what was entered earlier.
	 */
	private ViewTime untilDate;
	private Integer endCount;
	/**
	 * Holds a list index while onCreateView restores state, then from the end of onCreateView
	 * onwards it holds the interval value in months that was picked from the adapter.
	 */
	private Integer selectedInterval;

	private JOptionButton intervalButton;
	private RadioButton dayRadio;
	private RadioButton weekRadio;
	private RadioGroup endGroup;
	private RadioGroup endDescGroup;
	private TableRow  endDescRow;
	private TableRow endRow;
	private RadioButton hasEndRadio;
	private RadioButton noEndRadio;
	private RadioGroup groupByGroup;
	private JTextView beginText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recurrence_monthly_edit, container, false);
		Bundle fragmentArguments = getArguments();

		intervalButton = (JOptionButton) view.findViewById(R.id.interval);
		groupByGroup = (RadioGroup) view.findViewById(R.id.group_by);
		dayRadio = (RadioButton) view.findViewById(R.id.by_day);
		weekRadio = (RadioButton) view.findViewById(R.id.by_week);
		endRow = (TableRow) view.findViewById(R.id.row_end);
		beginText = (JTextView) view.findViewById(R.id.begin);
		endGroup = (RadioGroup) view.findViewById(R.id.group_end);
		noEndRadio = (RadioButton) view.findViewById(R.id.no_end);
		hasEndRadio = (RadioButton) view.findViewById(R.id.has_end);
		endDescRow = (TableRow) view.findViewById(R.id.row_end_desc);
		endDescGroup = (RadioGroup) view.findViewById(R.id.group_end_desc);
		endCountRadio = (RadioButton) view.findViewById(R.id.end_count);
		endUntilRadio = (RadioButton) view.findViewById(R.id.end_until);
		endCountRow = (TableRow) view.findViewById(R.id.row_end_count);
		countButton = (JButton) view.findViewById(R.id.count);
		endUntilRow = (TableRow) view.findViewById(R.id.row_end_until);
		untilButton = (JButton) view.findViewById(R.id.until);
		recurrenceView = (JTextView) view.findViewById(R.id.summary);

		CalendarTime now = new CalendarTime();
		now.setNow();
		// Today's date at midnight in the device time zone is the fallback begin date, used only
		// when neither saved state nor arguments contain arg_begin.
		beginTime = new ViewTime(CalendarTime.julianDayWithOffset(now.getMillisResolved(false), now.gmtOffset),
				0, now.timezoneId);
		// These are the defaults when nothing overrides them: the weekday/day group stays
		// unresolved (-1, which restoreSelections maps to by_day), and the end mode is has_end
		// with end_count.
		Integer groupByCheck = -1;
		Integer endCheck = R.id.has_end;
		Integer endDescCheck = R.id.end_count;

		// fragmentから情報を復元
		if (savedInstanceState != null) {
			// Saved instance state takes priority over the arguments, so after a configuration
			// change the container written by onSaveInstanceState wins over the RRULE string the
			// fragment was created with.
			rruleString = savedInstanceState.containsKey("arg_rrule")
					? savedInstanceState.getString("arg_rrule") : null;
			if (savedInstanceState.containsKey("arg_begin")) {
				beginTime = savedInstanceState.getParcelable("arg_begin");
			}
			rruleContainer = savedInstanceState.containsKey(ARG_RRULE_CONTAINER)
					? (RRuleContainer) savedInstanceState.getParcelable(ARG_RRULE_CONTAINER) : null;
		} else if (fragmentArguments != null) {
			rruleString = fragmentArguments.containsKey("arg_rrule")
					? fragmentArguments.getString("arg_rrule") : null;
			if (fragmentArguments.containsKey("arg_begin")) {
				beginTime = fragmentArguments.getParcelable("arg_begin");
			}
			rruleContainer = fragmentArguments.containsKey(ARG_RRULE_CONTAINER)
					? (RRuleContainer) fragmentArguments.getParcelable(ARG_RRULE_CONTAINER) : null;
		}

		// interval選択肢
		final List<Integer> intervals = new ArrayList<Integer>(QuatefenConstants.maxCount);
		// The choices are 1 to maxCount months, so position i holds the value i + 1.
		for(int i=0; i<QuatefenConstants.maxCount; i++) {
			final int count = i+1;
			intervals.add(count);
		}
		intervalButton.setAdapter(new IntegerListAdapter(getActivity(), intervals) {
			@Override
			public String formatItem(int position, Integer value) {
				return getContext().getResources().getString(R.string.format_interval_month, value);
			}
		});

		try {
			if (rruleContainer != null && rruleContainer.monthlyRule != null) {
				// フラグメント内でパースする
				ViewRecurrence rule = rruleContainer.monthlyRule;
				rruleContainer.monthlyRule.toRecurrence();
				untilDate = rule.until;
				endCount = rule.count;
				// indexOf gives -1 when the stored interval is not in the list, and the check
				// before setSelection then falls back to position 0, which is one month.
				selectedInterval = intervals.indexOf(rule.interval);
				groupByCheck = rruleContainer.monthlyRule.byCheck != null ? rruleContainer.monthlyRule.byCheck : -1;
				endCheck = rruleContainer.monthlyRule.endCheck != null ? rruleContainer.monthlyRule.endCheck : -1;
				endDescCheck = rruleContainer.monthlyRule.endDescCheck != null ? rruleContainer.monthlyRule.endDescCheck : -1;
			} else if(rruleString != null) {
				// rruleを読み取り
				com.google.ical.values.RRule rrule = new com.google.ical.values.RRule(rruleString);
				if(rrule != null) {
					// UNTIL
					if(rrule.getUntil() != null) {
						com.google.ical.values.DateValue date = rrule.getUntil();
						untilDate = new ViewTime();
						untilDate.year = date.year();
						untilDate.month = date.month();
						untilDate.day = date.day();
						// Only the end detail is changed here; endCheck keeps its has_end default,
						// so a rule with UNTIL comes back as "has end, until date".
						endDescCheck = R.id.end_until;
					} else if(rrule.getCount() > 0) {
						// COUNT
						endCount = rrule.getCount();
					} else {
						// A rule with neither UNTIL nor a positive COUNT is shown as having no
						// end.
						endCheck = R.id.no_end;

					}

					// BYxxx
					if(rrule.getByDay() != null && !rrule.getByDay().isEmpty()) {
						// Any BYDAY entry selects the weekday-in-month mode. When neither branch
						// matches, groupByCheck stays -1 and restoreSelections checks by_day.
						groupByCheck = R.id.by_week;
					} else if(rrule.getByMonthDay() != null && rrule.getByMonthDay().length <= 0) {
						groupByCheck = R.id.by_day;
					}

					// 間隔
					selectedInterval = intervals.indexOf(rrule.getInterval());
				}
			} else {
				// With no container and no RRULE string, both end groups become -1, so
				// restoreSelections checks no_end and end_count.
				endCheck = -1;
				endDescCheck = -1;
			}
		} catch (ParseException e) {
			endCheck = -1;
			endDescCheck = -1;
			if(AppBuildConfig.debugEnabled) Log.e(TAG, "Parse error on event recurrence.", e);
		}

		// デフォルト値を設定
		if (untilDate == null) {
			// When no until date was restored, the default until date lies getDefaultCount months
			// after beginTime, which needs beginTime to be set first.
			untilDate = getDefaultUntil();
		}
		if (endCount == null) {
			endCount = getDefaultCount();
		}

		// 初期値、リスナ設定
		if(selectedInterval != null && selectedInterval >= 0) {
			intervalButton.setSelection(selectedInterval);
		} else {
			intervalButton.setSelection(0);
		}
		// The interval is turned from a list position into a month count here; for example
		// position 2 gives 3.
		selectedInterval = (Integer) intervalButton.getSelectedItem();
		beginText.setText(formatDate(beginTime.year, beginTime.month, beginTime.day));
		// The listeners are attached before restoreSelections, so checking the radios there
		// already runs onCheckedChanged and updates the visibility of the rows.
		groupByGroup.setOnCheckedChangeListener(this);
		endGroup.setOnCheckedChangeListener(this);
		endDescGroup.setOnCheckedChangeListener(this);
		countButton.setOnClickListener(this);
		untilButton.setOnClickListener(this);
		intervalButton.setOnItemSelectedListener(this);
		untilButton.setText(formatDate(untilDate.year, untilDate.month, untilDate.day));
		countButton.setText(endCount.toString());
		// Both arguments are passed on even when one is -1, because the default branch of each
		// switch in restoreSelections picks the radio to check.
		restoreSelections(groupByCheck, endCheck, endDescCheck);
		// The end rows are set from the end mode that was read, not from the radio that was
		// checked. For -1 all end rows are hidden, which matches the no_end radio checked in that
		// case.
		updateEndVisibility(endCheck);
		recurrenceView.setText(buildRRule());
		return view;
	}

	@Override
	public void onClick(View view) {
		if (view == countButton) {
			// 繰り返し回数入力ダイアログ表示
			final CountPickerDialog dialog = CountPickerDialog.newInstance(
					RecurrenceMonthlyEditFragment.this,
					fragmentManager,
					R.id.count,
					getString(R.string.repeat_select_number),
					endCount, getDefaultCount());
			// The picker opens with the current count and the default count, and the chosen value
			// comes back through onCountPicked.
			ActivityUtils.showDialog(getActivity(), dialog);
		} else if(view == untilButton) {
			// 繰り返し終了日選択ダイアログ表示
			DatePickerFragment dpFragment = DatePickerFragment.newInstance(this, fragmentManager,
					R.id.until,
					getString(R.string.date_setting),
					untilDate.year, untilDate.month, untilDate.day);
			ActivityUtils.showDialog(getActivity(), dpFragment);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// Writing the current state into rruleContainer makes the next onCreateView take the
		// container branch instead of parsing rruleString again.
		if (beginTime != null) {
			out.putParcelable("arg_begin", beginTime);
		}
		if(rruleString != null) {
			out.putString("arg_rrule", rruleString);
		}
		if (rruleContainer == null) {
			rruleContainer = new RRuleContainer();
		}
		rruleContainer.monthlyRule = getRecurrence();
		out.putParcelable(ARG_RRULE_CONTAINER, rruleContainer);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The group whose selection changed is found by comparing instances, because this fragment
		// listens to all three radio groups.
		if (group == groupByGroup) {
			// 繰り返し単位変更
			recurrenceView.setText(buildRRule());
		} else if (group == endGroup) {
			// 繰り返し終了変更
			updateEndVisibility(checkedId);
		} else if(group == endDescGroup) {
			// 繰り返し終了(回数、日) 変更
			updateEndRows();
		}
	}

	/**
	 * 繰り返し終了（回数、日）選択肢の表示/非表示設定します。
	 * @param checkedId チェックされたID
	 */
	private void updateEndVisibility(int checkedId)  {
		// Inside the has_end case, only the row for the end detail radio that is checked is shown.
		// This relies on the end_count or end_until radio having been checked before this call.
		if (checkedId == R.id.has_end) {
			endDescRow.setVisibility(View.VISIBLE);
			endCountRow.setVisibility(endCountRadio.isChecked() ? View.VISIBLE : View.GONE);
			endUntilRow.setVisibility(endUntilRadio.isChecked() ? View.VISIBLE : View.GONE);
		} else {
			endDescRow.setVisibility(View.GONE);
			endCountRow.setVisibility(View.GONE);
			endUntilRow.setVisibility(View.GONE);
		}
		recurrenceView.setText(buildRRule());
	}

	/**
	 * 繰り返し終了（回数、日）選択肢の表示/非表示設定します。
	 */
	private void updateEndRows() {
		endCountRow.setVisibility(endCountRadio.isChecked() ? View.VISIBLE : View.GONE);
		endUntilRow.setVisibility(endUntilRadio.isChecked() ? View.VISIBLE : View.GONE);
		recurrenceView.setText(buildRRule());

	}
	/**
	 * 繰り返し情報から選択肢項目を復元する。
	 * @param groupByCheck 繰り返し単位(日付・曜日)
	 * @param endCheck 繰り返し終了
	 * @param endDescCheck 繰り返し終了(回数、日)
	 */
	private void restoreSelections(Integer groupByCheck, Integer endCheck, Integer endDescCheck) {
		// The detail radios are checked before the end radios because checking endGroup calls
		// updateEndVisibility, which reads endCountRadio and endUntilRadio.
		switch(groupByCheck) {
		case R.id.by_day:
			dayRadio.setChecked(true);
			break;
		case R.id.by_week:
			weekRadio.setChecked(true);
			break;
		default:
			dayRadio.setChecked(true); // デフォルト
		}

		switch(endDescCheck) {
		case R.id.end_count:
			endCountRadio.setChecked(true);
			break;
		case R.id.end_until:
			endUntilRadio.setChecked(true);
			break;
		default:
			endCountRadio.setChecked(true);
		}

		switch (endCheck) {
		case R.id.has_end:
			hasEndRadio.setChecked(true);
			break;
		case R.id.no_end:
			noEndRadio.setChecked(true);
			break;
		default:
			noEndRadio.setChecked(true);
		}
		recurrenceView.setText(buildRRule());
	}

	@Override
	public void onDateSelected(int viewId, int year, int month, int day) {
		switch (viewId) {
			case R.id.until:
				// Both dates are built at midnight in the begin time zone, so only the calendar
				// days are compared; months are 1-based here and Calendar-style fields are
				// 0-based.
				CalendarTime begin = new CalendarTime(beginTime.timeZone);
				CalendarTime until = new CalendarTime(beginTime.timeZone);
				begin.setFields(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
				until.setFields(0, 0, 0, day, month - 1, year);
				// A date before the begin date is ignored without any message, and the previous
				// until date and the button text stay as they were.
				if(begin.getMillisResolved(false) <= until.getMillisResolved(false)) {
					if (untilDate == null) {
						untilDate = new ViewTime();
					}
					untilDate.year = year;
					untilDate.month = month;
					untilDate.day = day;
					untilButton.setText(formatDate(untilDate.year, untilDate.month, untilDate.day));
					recurrenceView.setText(buildRRule());
				}
				break;
		}
	}

	@Override
	public void onCountPicked(int count) {
		endCount = count;
		countButton.setText(String.valueOf(endCount));
		recurrenceView.setText(buildRRule());
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View arg1, int pos, long id) {
		// The adapter holds Integer month counts, so this stores the value and not the position.
		selectedInterval = (Integer) adapterView.getItemAtPosition(pos);
		recurrenceView.setText(buildRRule());
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

    @Override
    public String getTimeZoneId() {
        // 入力したrule情報をもとに、RRuleを構築する
        com.google.ical.values.RRule rrule = new com.google.ical.values.RRule();
        rrule.setFreq(com.google.ical.values.Frequency.MONTHLY);

        // interval
        if(selectedInterval != null && selectedInterval > 1) {
            // An interval of 1 is left unset because 1 is the RRULE default for INTERVAL.
            rrule.setInterval(selectedInterval.intValue());
        }

        // 繰り返し単位
        switch(groupByGroup.getCheckedRadioButtonId()) {
            case R.id.by_day:
                final int date = beginTime.day;
                final int[] byMonthDay;
                // For days 29 to 31 the candidates run from 28 up to that day. For example, day 30
                // gives {28, 29, 30}, and BYSETPOS -1 then keeps the last of these that exists in
                // each month, so in a 28-day February the rule falls on the 28th.
                if (date > 28) {
                    // 31日など月ごとにないものは下限をとる
                    final int size = date - 28 + 1;
                    byMonthDay = new int[size];
                    for (int i = 0; i < size; i++) {
                        byMonthDay[i] = 28 + i;
                    }
                } else {
                    // ないものは対象外
                    byMonthDay = new int[] { date };
                }
                rrule.setByMonthDay(byMonthDay);
                // A single day such as {15} needs no BYSETPOS, because months with no such day
                // simply produce no event.
                if(byMonthDay.length > 1) {
                    // 月末を表示する
                    int[] setPos = new int[1];
                    setPos[0] = -1;
                    rrule.setBySetPos(setPos);
                }
                break;
            case R.id.by_week:
                List<com.google.ical.values.WeekdayNum> byDay = new ArrayList<com.google.ical.values.WeekdayNum>();
                Calendar c = Calendar.getInstance();
                c.set(beginTime.year, beginTime.month - 1, beginTime.day);
                final com.google.ical.util.DTBuilder beginDate = new com.google.ical.util.DTBuilder(beginTime.year, beginTime.month, beginTime.day);
                // DAY_OF_WEEK_IN_MONTH counts full weeks from the first of the month; for example
                // day 15 gives (15 - 1) / 7 + 1 = 3, so the rule becomes the third occurrence of
                // the begin date's weekday, such as 3TU.
                final int w = c.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                byDay.add(new com.google.ical.values.WeekdayNum(w, com.google.ical.values.Weekday.valueOf(beginDate.toDate())));
                rrule.setByDay(byDay);
                break;
        }

        // 繰り返し終了
        if(endGroup.getCheckedRadioButtonId() == R.id.has_end) {
            // The count and until values are only written into the rule when has_end is checked,
            // even though both fields always keep a value.
            switch(endDescGroup.getCheckedRadioButtonId()) {
                case R.id.end_count:
                    rrule.setCount(endCount.intValue());
                    break;
                case R.id.end_until:
                    com.google.ical.util.DTBuilder until = new com.google.ical.util.DTBuilder(untilDate.year, untilDate.month, untilDate.day);
                    rrule.setUntil(until.toDate());
                    break;
            }
        }
        // The value returned is the display text of the assembled rule, not a time zone id.
        return RepeatRuleHelper.toDisplayText(rrule);
    }

	@Override
	public ViewRecurrence getRecurrence() {
		// The display text is built from the same fields that are stored below, so the text and
		// the stored values come from one state.
		ViewRecurrence recurrence = new ViewRecurrence(getTimeZoneId());
		recurrence.until = untilDate;
		recurrence.count = endCount;
		recurrence.interval = (Integer) intervalButton.getSelectedItem();
		recurrence.endCheck = endGroup.getCheckedRadioButtonId();
		recurrence.endDescCheck = endDescGroup.getCheckedRadioButtonId();
		recurrence.byCheck = groupByGroup.getCheckedRadioButtonId();
		return recurrence;
	}

	private Integer getDefaultCount() {
		return QuatefenConstants.defaultCount;
	}

	private ViewTime getDefaultUntil() {
		final int count = getDefaultCount();
		// Calendar months are 0-based while ViewTime months are 1-based, hence the -1 here and the
		// +1 when the result is read back.
		final Calendar cal = Calendar.getInstance();
		cal.set(beginTime.year, beginTime.month - 1, beginTime.day);
		// Calendar.add with MONTH clamps the day to the length of the target month, so a begin
		// date on the 31st that lands in a 30-day month gives the 30th.
		cal.add(Calendar.MONTH, count * 1);
		return new ViewTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}
}
