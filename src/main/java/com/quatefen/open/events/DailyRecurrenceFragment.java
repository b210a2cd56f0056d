/*
 * Edits a daily repeat rule: it shows the begin date, an interval chooser from 1 to MAX_COUNT
 * days, and an end choice of none, a count or an until date. onCreateView seeds the controls from
 * the container's daily entry when there is one, otherwise from an RRULE string, then fills any
 * gaps with the default count and an until date DEFAULT_COUNT days after the begin date. Each
 * control change updates untilDate, countValue or selectedCount and the row visibility, then
 * refreshes the summary through buildRRule. getTimeZoneId turns the current state into rule text
 * for the dialog, and getRecurrence packs that text with the raw control state so the screen can
 * be rebuilt exactly after recreation or a frequency switch.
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

/**
 * 毎日の繰り返しルール編集 フラグメント
 */
public class DailyRecurrenceFragment extends AbstractRecurrenceEditFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, DatePickerFragment.OnDatePickerDialogListener, CountPickerDialog.CountListener {

    /** TAG */
    private static final String TAG = EventEditFragment2.class.getSimpleName();

    /** 繰り返し開始日表示 */
    private JTextView beginText;

    /** 繰り返し終端設定ラジオグループ */
    private RadioGroup endGroup;

    /** 繰り返し終端なし */
    private RadioButton noEndRadio;

    /** 繰り返し終端指定有り */
    private RadioButton hasEndRadio;

    /** 繰り返し終端設定行 */
    private TableRow endRow;

    /** 繰り返し終端設定詳細行 */
    private TableRow endDescRow;

    /** 繰り返し終端設定詳細ラジオグループ */
    private RadioGroup endDescGroup;

    /** 繰り返し終端設定詳細 回数 */
    private RadioButton countRadio;

    /** 繰り返し終端設定詳細 終了日 */
    private RadioButton untilRadio;

    /** 繰り返し終端設定詳細 回数 */
    private TableRow countRow;

    /** 繰り返し終端設定詳細 回数選択ボタン */
    private JButton countButton;

    /** 繰り返し終端設定詳細 終了日 */
    private TableRow untilRow;

    /** 繰り返し終端設定詳細 終了日選択ボタン */
    private JButton untilButton;

    /** 繰り返し単位 */
    private JOptionButton intervalButton;

    /** 選択回数 */
    private Integer countValue;

    /** 選択間隔 */
    private Integer selectedCount;

    /** 選択終端日 */
    private ViewTime untilDate;

    /**
     * インスタンスを生成する
     * @param parent 親フラグメント
     * @param parentId 呼び出し元ボタンID
     * @param rrule 繰り返しルール
     * @param beginTime 開始日
     * @param rruleContainer 繰り返しルールコンテナ
     * @return フラグメント
     */
    public static DailyRecurrenceFragment newInstance(android.support.v4.app.Fragment parent, int parentId, String rrule, ViewTime beginTime, RRuleContainer rruleContainer) {
        // Packs rule, begin date and container into arguments through createArguments. It also
        // keeps the parent's child fragment manager in fragmentManager, which onClick later passes
        // to the count and date pickers together with this fragment as their listener.
        Bundle args = createArguments(rrule, beginTime, rruleContainer);
        DailyRecurrenceFragment fragment = new DailyRecurrenceFragment();
        fragment.fragmentManager = parent.getChildFragmentManager();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs in a fixed order: bind views, pick a default begin date, restore parameters, derive the
     * initial selections, fill the controls, and only then restore the end radios. The radio
     * listeners are attached before restoreEndSelection, so the restored checks go through
     * onCheckedChanged and set the row visibility.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // レイアウト設定
        final View rootView = inflater.inflate(R.layout.fragment_recurrence_daily_edit, container, false);

        // 引数取得
        final Bundle args = getArguments();

        // UI参照
        intervalButton = (JOptionButton) rootView.findViewById(R.id.interval);
        endRow = (TableRow) rootView.findViewById(R.id.row_end);
        beginText = (JTextView) rootView.findViewById(R.id.begin);
        endGroup = (RadioGroup) rootView.findViewById(R.id.group_end);
        noEndRadio = (RadioButton) rootView.findViewById(R.id.no_end);
        hasEndRadio = (RadioButton) rootView.findViewById(R.id.has_end);
        endDescRow = (TableRow) rootView.findViewById(R.id.row_end_desc);
        endDescGroup = (RadioGroup) rootView.findViewById(R.id.group_end_desc);
        countRadio = (RadioButton) rootView.findViewById(R.id.end_count);
        untilRadio = (RadioButton) rootView.findViewById(R.id.end_until);
        countRow = (TableRow) rootView.findViewById(R.id.row_end_count);
        countButton = (JButton) rootView.findViewById(R.id.count);
        untilRow = (TableRow) rootView.findViewById(R.id.row_end_until);
        untilButton = (JButton) rootView.findViewById(R.id.until);
        // recurrenceView is inherited and every summary refresh writes into it, so it must be
        // bound before any listener or restoreEndSelection runs.
        recurrenceView = (JTextView) rootView.findViewById(R.id.summary);

        // 開始時刻を設定
        CalendarTime now = new CalendarTime();
        now.setNow();
        // The default begin date is today, built from the Julian day of the current instant at the
        // local GMT offset; it is used only when neither saved state nor arguments carry
        // arg_begin.
        beginTime = new ViewTime(
                CalendarTime.julianDayWithOffset(now.getMillisResolved(false), now.gmtOffset),
                0, now.timezoneId
        );

        // パラメータ復元
        if(savedInstanceState != null) {
            // Saved state is read instead of the arguments, so a recreated fragment shows the
            // container written by onSaveInstanceState rather than the values it was opened with.
            rruleString = savedInstanceState.containsKey("arg_rrule") ? savedInstanceState.getString("arg_rrule") : null;
            if(savedInstanceState.containsKey("arg_begin")) {
                beginTime = savedInstanceState.getParcelable("arg_begin");
            }
            rruleContainer = savedInstanceState.containsKey(ARG_RRULE_CONTAINER) ? (RRuleContainer) savedInstanceState.getParcelable(ARG_RRULE_CONTAINER) : null;
        } else if(args != null) {
            rruleString = args.containsKey("arg_rrule") ? args.getString("arg_rrule") : null;
            if(args.containsKey("arg_begin")) {
                beginTime = args.getParcelable("arg_begin");
            }
            rruleContainer = args.containsKey(ARG_RRULE_CONTAINER) ? (RRuleContainer) args.getParcelable(ARG_RRULE_CONTAINER) : null;
        }

        // 回数リスト構築
        final ArrayList<Integer> intervalList = new ArrayList<Integer>(QuatefenConstants.MAX_COUNT);
        // Position i holds the value i+1, so indexOf(interval) gives the interval minus one; for
        // example, an interval of 3 maps to position 2.
        for(int i = 0; i < QuatefenConstants.MAX_COUNT; i++) {
            intervalList.add(i + 1);
        }

        // 繰り返しルール選択状態設定
        int selectedEndCheck = -1, selectedEndDescCheck = -1;
        // -1 matches no radio id, so when neither source sets these values restoreEndSelection
        // takes its default branches and checks no end.
        try {
            // The container entry is preferred over the RRULE string because it carries the exact
            // radio ids plus the count and until values, which getRecurrence keeps even while the
            // end is switched off.
            if(rruleContainer != null && rruleContainer.dailyRule != null) {
                final ViewRecurrence rule = rruleContainer.dailyRule;
                rule.toRecurrence();
                untilDate = rule.until;
                countValue = rule.count;
                // Here selectedCount holds a list position, and it is -1 when the stored interval
                // lies outside 1..MAX_COUNT.
                selectedCount = intervalList.indexOf(rule.interval);
                if(rruleContainer.dailyRule.endCheck != null) {
                    selectedEndCheck = rruleContainer.dailyRule.endCheck;
                }
                if(rruleContainer.dailyRule.endDescCheck != null) {
                    selectedEndDescCheck = rruleContainer.dailyRule.endDescCheck;
                }
            } else if(rruleString != null) {
                // Parsing can throw ParseException, which is caught below. In that case the
                // selections stay -1 and the values stay null, so the defaults fill them.
                com.google.ical.values.RRule recurrence = new com.google.ical.values.RRule(rruleString);
                if(recurrence != null) {
                    // 終端詳細は終了日指定以外なら回数
                    selectedEndDescCheck = R.id.end_count;
                    // An until date takes priority over a count. Only its year, month and day are
                    // copied into untilDate.
                    if(recurrence.getUntil() != null) {
                        com.google.ical.values.DateValue ruleUntil = recurrence.getUntil();
                        untilDate = new ViewTime();
                        untilDate.year = ruleUntil.year();
                        untilDate.month = ruleUntil.month();
                        untilDate.day = ruleUntil.day();
                        selectedEndCheck = R.id.has_end;
                        selectedEndDescCheck = R.id.end_until;
                    } else if(recurrence.getCount() > 0) {
                        countValue = recurrence.getCount();
                        selectedEndCheck = R.id.has_end;
                    } else {
                        selectedEndCheck = R.id.no_end;
                    }
                    // This uses the same position mapping as the container path.
                    selectedCount = intervalList.indexOf(recurrence.getInterval());
                }
            }
        } catch (ParseException e) {
            // The error is logged only in debug builds, and the fragment still opens with the
            // defaults below.
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Parse error on event recurrence.", e);
            }
        }
        // These fallbacks give the until and count buttons a value to show and to pass to the
        // pickers even when no end is chosen. computeDefaultUntil reads beginTime, so it must run
        // after the restore above.
        if(untilDate == null) {
            untilDate = computeDefaultUntil();
        }
        if(countValue == null) {
            countValue = getDefaultCount();
        }

        // 回数表示設定
        intervalButton.setAdapter(new IntegerListAdapter(getActivity(), intervalList) {
            // Each list item reads as an interval in days through the format_interval_day string.
            @Override
            public String formatItem(final int position, final Integer value) {
                return getContext().getResources().getString(R.string.format_interval_day, value);
            }
        });
        // A missing or unmatched interval falls back to position 0, which is the value 1.
        if(selectedCount == null || selectedCount < 0) {
            intervalButton.setSelection(0);
        } else {
            intervalButton.setSelection(selectedCount);
        }

        // 繰り返し開始日設定
        beginText.setText(formatDate(beginTime.year, beginTime.month, beginTime.day));

        // 終端と終端詳細のラジオグループにリスナーを設定
        endGroup.setOnCheckedChangeListener(this);
        endDescGroup.setOnCheckedChangeListener(this);

        // 回数選択、終了日選択のリスナーを設定
        countButton.setOnClickListener(this);
        untilButton.setOnClickListener(this);

        // 回数、最終日を設定
        untilButton.setText(formatDate(untilDate.year, untilDate.month, untilDate.day));
        // The count is shown even while hidden, so its row is ready when the user picks an end by
        // count.
        countButton.setText(String.valueOf(countValue));

        // 頻度リスト選択のリスナ設定
        intervalButton.setOnItemSelectedListener(this);

        // 終端選択状態復元
        restoreEndSelection(selectedEndCheck, selectedEndDescCheck);

        // 終端ラッパーViewの表示設定
        updateEndVisibility(selectedEndCheck);

        return rootView;
    }

    /**
     * Stores the live control state as the container's daily entry, creating the container if
     * needed. On recreation onCreateView then takes the container path and restores the exact
     * radios and values instead of reparsing rruleString.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        if(beginTime != null) {
            savedInstanceState.putParcelable("arg_begin", beginTime);
        }
        if(rruleString != null) {
            savedInstanceState.putString("arg_rrule", rruleString);
        }
        if(rruleContainer == null) {
            rruleContainer = new RRuleContainer();
        }
        rruleContainer.dailyRule = getRecurrence();
        savedInstanceState.putParcelable(ARG_RRULE_CONTAINER, rruleContainer);
    }

    /**
     * The pickers are tagged with R.id.count and R.id.until. The date picker reports that id back
     * to onDateSelected, which uses it to route the result. The count picker receives both the
     * current count and the default count.
     */
    @Override
    public void onClick(final View v) {
        if (v == countButton) {
            // 回数選択ダイアログを表示
            CountPickerDialog dialog = CountPickerDialog.newInstance(this, fragmentManager, R.id.count, getString(R.string.repeat_select_number), countValue, getDefaultCount());
            ActivityUtils.showDialog(getActivity(), dialog);
        } else if (v == untilButton) {
            // 終了日編集ダイアログを表示
            DatePickerFragment dialog = DatePickerFragment.newInstance(this, fragmentManager, R.id.until, getString(R.string.date_setting), untilDate.year, untilDate.month, untilDate.day);
            // The date picker opens on untilDate, which onCreateView always fills, so its fields
            // are not null here.
            ActivityUtils.showDialog(getActivity(), dialog);
        }
    }

    /**
     * One listener serves both radio groups; the group decides which rows change before the
     * summary is rebuilt.
     */
    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // 繰り返しと繰り返し詳細のラッパーの表示制御
        if(group == endGroup) {
            // 終端ラッパーViewの表示設定
            updateEndVisibility(checkedId);
        } else if(group == endDescGroup) {
            // 終端詳細ラッパーViewの表示設定
            updateEndDescVisibility();
        }
        // サマリー更新
        recurrenceView.setText(buildRRule());
    }

    /**
     * 終端ラッパーViewの表示設定を更新する
     * @param checkedId チェック済のRadioButton
     */
    private void updateEndVisibility(final int checkedId) {
        // With an end chosen, the detail row shows, plus only the count or until row whose detail
        // radio is checked. Any other id, including -1, hides all three rows. For example, has_end
        // with until checked shows endDescRow and untilRow and hides countRow.
        switch(checkedId) {
            case R.id.has_end:
                // 繰り返し終端指定有り
                endDescRow.setVisibility(View.VISIBLE);
                // 回数
                countRow.setVisibility(countRadio.isChecked() ? View.VISIBLE : View.GONE);
                // 最終日
                untilRow.setVisibility(untilRadio.isChecked() ? View.VISIBLE : View.GONE);
                break;
            case R.id.no_end:
            default:
                // 繰り返し終端なし
                endDescRow.setVisibility(View.GONE);
                // 回数
                countRow.setVisibility(View.GONE);
                // 最終日
                untilRow.setVisibility(View.GONE);
                break;
        }
        // サマリー更新
        recurrenceView.setText(buildRRule());
    }

    /**
     * 終端詳細ラッパーViewの表示設定を更新する
     */
    private void updateEndDescVisibility() {
        // 回数
        countRow.setVisibility(countRadio.isChecked() ? View.VISIBLE : View.GONE);
        // 最終日
        untilRow.setVisibility(untilRadio.isChecked() ? View.VISIBLE : View.GONE);
        // サマリー更新
        recurrenceView.setText(buildRRule());
    }

    /**
     * 選択済の繰り返し終端・繰り返し終端詳細状態を復元する
     * @param endCheck 繰り返し終端
     * @param endDescCheck 繰り返し終端詳細
     */
    private void restoreEndSelection(final Integer endCheck, final Integer endDescCheck) {
        // The detail switch runs first and also checks has_end. The end switch then sets the final
        // has-end or no-end radio, so endCheck decides whether an end applies, while endDescCheck
        // only chooses which detail radio stays checked. For example, end_count with no_end leaves
        // count checked but selects no end. Both switches unbox their arguments, so they must not
        // be null; onCreateView passes plain ints.
        switch(endDescCheck) {
            case R.id.end_until:
                // 最終日指定
                hasEndRadio.setChecked(true);
                untilRadio.setChecked(true);
                // Visibility is refreshed here from endCheck. The count case relies on the radio
                // listener and on onCreateView's own call to updateEndVisibility.
                updateEndVisibility(endCheck);
                break;
            case R.id.end_count:
                // 回数指定
                hasEndRadio.setChecked(true);
                countRadio.setChecked(true);
                break;
            default:
                // 回数・最終日指定なし
                noEndRadio.setChecked(true);
                break;
        }
        switch(endCheck) {
            case R.id.has_end:
                // 繰り返し終端指定
                hasEndRadio.setChecked(true);
                break;
            case R.id.no_end:
                // 繰り返し終端なし
                noEndRadio.setChecked(true);
                break;
            default:
                // 繰り返し終端なし
                noEndRadio.setChecked(true);
                break;
        }
        // サマリー更新
        recurrenceView.setText(buildRRule());
    }

    /**
     * Both dates are built at midnight in the begin date's time zone, with months shifted to
     * zero-based. The pick is kept only if it falls on or after the begin date, so the same day is
     * allowed. An earlier day, such as day 9 against a begin of day 10 in the same month, is
     * dropped, and the button keeps its old text.
     */
    @Override
    public void onDateSelected(final int id, final int year, final int month, final int day) {
        if(id == R.id.until) {
            // 最終日の編集
            CalendarTime begin = new CalendarTime(beginTime.timeZone);
            CalendarTime selected = new CalendarTime(beginTime.timeZone);
            begin.setFields(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
            selected.setFields(0, 0, 0, day, month - 1, year);
            if(begin.getMillisResolved(false) <= selected.getMillisResolved(false)) {
                // This guard lets the callback still work if untilDate were cleared, by creating a
                // fresh holder before the fields are set.
                if(untilDate == null) {
                    untilDate = new ViewTime();
                }
                untilDate.year = year;
                untilDate.month = month;
                untilDate.day = day;
                untilButton.setText(formatDate(untilDate.year, untilDate.month, untilDate.day));
                // サマリー更新
                recurrenceView.setText(buildRRule());
            }
        }
    }

    /**
     * The picked count is stored as given. getTimeZoneId writes it into the rule only while
     * has_end and the count detail are checked.
     */
    @Override
    public void onCountPicked(final int count) {
        countValue = count;
        countButton.setText(String.valueOf(countValue));
        // サマリー更新
        recurrenceView.setText(buildRRule());
    }

    @Override
    public void onItemSelected(final AdapterView<?> av, final View view, final int position, final long id) {
        // This stores the item value, not its position; for example, position 2 stores 3, which
        // getTimeZoneId uses directly as the interval.
        selectedCount = (Integer) av.getItemAtPosition(position);
        // サマリー更新
        recurrenceView.setText(buildRRule());
    }

    /**
     * Builds a DAILY rule from the live controls and returns its RepeatRuleHelper display text;
     * RecurrenceListFragment sends this text to its listener on OK. The interval is set only above
     * 1, so a value of 1 leaves the rule's own default. Count or until is added only when has_end
     * is checked, and only for the checked detail; with neither detail checked the rule has no
     * end.
     */
    @Override
    public String getTimeZoneId() {
        com.google.ical.values.RRule rule = new com.google.ical.values.RRule();
        rule.setFreq(com.google.ical.values.Frequency.DAILY);
        if(selectedCount != null && selectedCount > 1) {
            rule.setInterval(selectedCount);
        }

        if(endGroup.getCheckedRadioButtonId() == R.id.has_end) {
            switch(endDescGroup.getCheckedRadioButtonId()) {
                case R.id.end_count:
                    rule.setCount(countValue);
                    break;
                case R.id.end_until:
                    // DTBuilder receives the one-based year, month and day from untilDate, and
                    // toDate gives a date-only value for UNTIL.
                    com.google.ical.util.DTBuilder c = new com.google.ical.util.DTBuilder(untilDate.year, untilDate.month, untilDate.day);
                    rule.setUntil(c.toDate());
                    break;
            }
        }

        return RepeatRuleHelper.toDisplayText(rule);
    }

    /**
     * Combines the rule text with the raw control state: radio ids for both groups, plus until and
     * count even when unused. This lets onCreateView restore the screen exactly, including values
     * hidden behind an unchecked radio.
     */
    @Override
    public ViewRecurrence getRecurrence() {
        ViewRecurrence recurrence = new ViewRecurrence(getTimeZoneId());
        recurrence.until = untilDate;
        recurrence.count = countValue;
        // Reads the selected list item, an Integer from 1 to MAX_COUNT, rather than selectedCount.
        recurrence.interval = (Integer) intervalButton.getSelectedItem();
        recurrence.endCheck = endGroup.getCheckedRadioButtonId();
        recurrence.endDescCheck = endDescGroup.getCheckedRadioButtonId();
        recurrence.byCheck = null;
        return recurrence;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> av) {}

    /**
     * 自動設定による開始日からの回数を計算する
     * @return 回数
     */
    private Integer getDefaultCount() {
        // The same constant serves as the count shown by default and as the day offset in
        // computeDefaultUntil.
        return QuatefenConstants.DEFAULT_COUNT;
    }

    /**
     * 自動設定による最終日を計算する
     * @return 最終日
     */
    private ViewTime computeDefaultUntil() {
        // Adds DEFAULT_COUNT days to the begin date with Calendar, which rolls over month and year
        // ends. Months are converted between ViewTime's one-based form and Calendar's zero-based
        // form. Example: day 28 of a 30-day month plus 5 days gives day 3 of the next month.
        int n = getDefaultCount();

        Calendar calendar = Calendar.getInstance();
        calendar.set(
                beginTime.year,
                beginTime.month - 1, // +1 = January.
                beginTime.day
        );
        calendar.add(Calendar.DAY_OF_MONTH, n * 1);
        return new ViewTime(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, // +1 = January.
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }
}
