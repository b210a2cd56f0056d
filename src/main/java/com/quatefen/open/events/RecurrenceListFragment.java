/*
 * Hosts the recurrence dialog: four frequency buttons choose which editor child fragment sits in
 * R.id.recurrence_container under the tag tag_recurrence, and OK, Clear and Cancel close it. On
 * first display an incoming RRULE string is parsed to pick the starting frequency and to seed that
 * frequency's slot in the shared RRuleContainer, with yearly as the fallback. When the user
 * switches frequency, the visible editor's getRecurrence is stored in the slot for its frequency,
 * and the new editor is built from the container, so going back to a frequency brings back its
 * edits. OK sends the editor's getTimeZoneId text to the target fragment through
 * OnRecurrenceSelectedListener, Clear sends null, and Cancel sends nothing.
 */
package com.quatefen.open.events;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 繰り返しルール編集 ダイアログ
 */
public class RecurrenceListFragment extends BaseDialogFragment implements View.OnClickListener {

    /** TAG */
    private static final String TAG = EventEditFragment2.class.getSimpleName();

    /**
     * 繰り返しルール設定リスナ
     */
    public interface OnRecurrenceSelectedListener {
        /**
         * 設定完了
         * @param rrule 繰り返しルール
         */
        void onRecurrenceSelected(String rrule);
    }

    // 選択中のボタンID
    private Integer prevButtonId;

    // 実際に表示されたボタンのインスタンス群
    private List<JButton> buttons = new ArrayList<JButton>();

    // 各頻度のボタン
    private JButton yearlyButton;
    private JButton monthlyButton;
    private JButton weeklyButton;
    private JButton dailyButton;

    // 操作ボタン
    private JButton okButton;
    private JButton clearButton;
    private JButton cancelButton;

    // 開始日
    private ViewTime beginTime;
    // 繰り返しルール(RFC2445 RRULE形式 UIへの初期選択パラメータ用)
    private String rrule;
    // 繰り返しルールViewコンテナ
    private AbstractRecurrenceEditFragment.RRuleContainer rruleContainer;

    /**
     * インスタンスを生成する
     * @param parentFragment 結果を受け取るフラグメント
     * @param begin 開始日
     * @param rrule 繰り返しルール
     * @param rruleContainer 繰り返しルールコンテナ
     * @return ダイアログ
     */
    public static final RecurrenceListFragment newInstance(final android.support.v4.app.Fragment parentFragment, final ViewTime begin, final String rrule, final AbstractRecurrenceEditFragment.RRuleContainer rruleContainer) {
        // The target fragment receives the result, so it must implement
        // OnRecurrenceSelectedListener; onOkClicked and onClearClicked cast getTargetFragment to
        // that type.
        Bundle args = new Bundle();
        args.putInt("title", R.string.recurrences__title);
        args.putString("arg_rrule", rrule);
        args.putParcelable("arg_begin", begin);
        args.putParcelable(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER, rruleContainer);

        RecurrenceListFragment frag = new RecurrenceListFragment();
        frag.setTargetFragment(parentFragment, 0);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Restores the parameters, wires the buttons and fills the buttons list before the first
     * showFrequencyFragment call, because that call reads rrule, beginTime and rruleContainer and
     * highlights buttons from the list.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // レイアウト設定
        final View rootView = inflater.inflate(R.layout.fragment_recurrence_edit, container, false);

        // 引数取得
        final Bundle args = getArguments();

        // UI参照
        yearlyButton = (JButton) rootView.findViewById(R.id.yearly);
        monthlyButton = (JButton) rootView.findViewById(R.id.monthly);
        weeklyButton = (JButton) rootView.findViewById(R.id.weekly);
        dailyButton = (JButton) rootView.findViewById(R.id.daily);
        okButton = (JButton) rootView.findViewById(R.id.ok);
        clearButton = (JButton) rootView.findViewById(R.id.clear);
        cancelButton = (JButton) rootView.findViewById(R.id.cancel);

        // 開始時刻を設定
        CalendarTime now = new CalendarTime();
        now.setNow();
        // Today is the fallback begin date; it is replaced whenever saved state or arguments carry
        // arg_begin.
        beginTime = new ViewTime(
                CalendarTime.julianDayWithOffset(now.getMillisResolved(false), now.gmtOffset),
                0, now.timezoneId
        );

        // パラメータ復元
        if(savedInstanceState != null) {
            // 開始日付
            if(savedInstanceState.containsKey("arg_begin")) {
                // Saved state is read instead of the arguments, so after recreation the container
                // updated by frequency switches is used rather than the one first passed in.
                beginTime = savedInstanceState.getParcelable("arg_begin");
            }
            // 設定済繰り返しルール
            rrule = savedInstanceState.containsKey("arg_rrule") ? savedInstanceState.getString("arg_rrule") : null;
            // 繰り返しルールコンテナ
            rruleContainer = savedInstanceState.containsKey(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER) ? (AbstractRecurrenceEditFragment.RRuleContainer) savedInstanceState.getParcelable(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER) : null;
        } else if(args != null) {
            // 開始日付
            if(args.containsKey("arg_begin")) {
                beginTime = args.getParcelable("arg_begin");
            }
            // 設定済繰り返しルール
            rrule = args.containsKey("arg_rrule") ? args.getString("arg_rrule") : null;
            // 繰り返しルールコンテナ
            rruleContainer = args.containsKey(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER) ? (AbstractRecurrenceEditFragment.RRuleContainer) args.getParcelable(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER) : null;
            // 前回選択したボタンID
            prevButtonId = args.containsKey("arg_prev_btn_id") ? args.getInt("arg_prev_btn_id") : null;
        }

        // リスナ設定
        yearlyButton.setOnClickListener(this);
        monthlyButton.setOnClickListener(this);
        weeklyButton.setOnClickListener(this);
        dailyButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // 初期化ボタン選択
        buttons.clear();
        // The list only drives which button shows as selected, so its order has no effect.
        buttons.add(yearlyButton);
        buttons.add(monthlyButton);
        buttons.add(weeklyButton);
        buttons.add(dailyButton);

        // 初期状態の繰り返しルールを解析しFragmentを表示する
        if(!TextUtils.isEmpty(rrule)) {
            // The prefix is added when missing, so strings with and without it reach the parser
            // and the container entries in the same form.
            if(!rrule.startsWith("RRULE:")) {
                rrule = "RRULE:" + rrule;
            }
            try {
                com.google.ical.values.RRule recurrence = new com.google.ical.values.RRule(rrule);
                // Each recognised frequency overwrites its container slot with the incoming rule,
                // so that editor starts from it. With a null container only the frequency is
                // chosen, and the editor gets the string through newInstance instead.
                if (com.google.ical.values.Frequency.YEARLY.equals(recurrence.getFreq())) {
                    if (rruleContainer != null) {
                        rruleContainer.yearlyRule = new ViewRecurrence(rrule);
                    }
                    showFrequencyFragment(yearlyButton);
                } else if (com.google.ical.values.Frequency.MONTHLY.equals(recurrence.getFreq())) {
                    if (rruleContainer != null) {
                        rruleContainer.monthlyRule = new ViewRecurrence(rrule);
                    }
                    showFrequencyFragment(monthlyButton);
                } else if (com.google.ical.values.Frequency.WEEKLY.equals(recurrence.getFreq())) {
                    if (rruleContainer != null) {
                        rruleContainer.weeklyRule = new ViewRecurrence(rrule);
                    }
                    showFrequencyFragment(weeklyButton);
                } else if (com.google.ical.values.Frequency.DAILY.equals(recurrence.getFreq())) {
                    if (rruleContainer != null) {
                        rruleContainer.dailyRule = new ViewRecurrence(rrule);
                    }
                    showFrequencyFragment(dailyButton);
                } else {
                    // Any other frequency, a parse error or an empty rule opens the yearly editor.
                    showFrequencyFragment(yearlyButton);
                }
            } catch (ParseException e) {
                showFrequencyFragment(yearlyButton);
            }
        } else {
            showFrequencyFragment(yearlyButton);
        }
        // rrule is cleared once the first editor exists, so editors created later by button taps
        // get a null string and rely only on the container.
        rrule = null;

        return rootView;
    }

    /**
     * Saves the begin date, the container and the last button id. rrule is not saved because it is
     * already null after onCreateView.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(beginTime != null) {
            savedInstanceState.putParcelable("arg_begin", beginTime);
        }
        if(rruleContainer != null) {
            savedInstanceState.putParcelable(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER, rruleContainer);
        }
        if(prevButtonId != null) {
            savedInstanceState.putInt("arg_prev_btn_id", prevButtonId);
        }
    }

    @Override
    public void onClick(final View v) {
        // All four frequency buttons share showFrequencyFragment, which tells them apart by the
        // view passed in.
        if (v == yearlyButton) {
            showFrequencyFragment(v);
        } else if (v == monthlyButton) {
            showFrequencyFragment(v);
        } else if (v == weeklyButton) {
            showFrequencyFragment(v);
        } else if (v == dailyButton) {
            showFrequencyFragment(v);
        } else if (v == okButton) {
            onOkClicked();
        } else if (v == clearButton) {
            onClearClicked();
        } else if (v == cancelButton) {
            onCancelClicked();
        }
    }

    /**
     * R.id.recurrence_containerに選択した頻度のFragmentを表示する
     * @param buttonView 頻度ボタン
     */
    private void showFrequencyFragment(View buttonView) {
        // Handles three cases around the single editor under tag_recurrence: none yet, present but
        // not visible, or visible. Afterwards it highlights the resulting button and records its
        // id.
        final int buttonId = buttonView.getId();

        android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentByTag("tag_recurrence");
        // With no editor yet, this creates the one for the clicked button, passing rrule (non-null
        // only during onCreateView) and the container.
        if(fragment == null) {
            // 未作成
            if(buttonView == yearlyButton) {
                fragment = YearlyRecurrenceEditFragment.newInstance(this, buttonId, rrule, beginTime, rruleContainer);
            } else if(buttonView == monthlyButton) {
                fragment = RecurrenceMonthlyEditFragment.newInstance(this, buttonId, rrule, beginTime, rruleContainer);
            } else if(buttonView == weeklyButton) {
                fragment = WeeklyRecurrenceEditFragment.newInstance(this, buttonId, rrule, beginTime, rruleContainer);
            } else if(buttonView == dailyButton) {
                fragment = DailyRecurrenceFragment.newInstance(this, buttonId, rrule, beginTime, rruleContainer);
            } else {
                fragment = null;
            }
        } else if(!fragment.isVisible()) {
            // 既存のFragmentに対応するボタンを選択する
            if (fragment instanceof YearlyRecurrenceEditFragment) {
                // An editor that exists but is not visible, as after recreation, is kept. The
                // highlight follows its type instead of the clicked button, and the same instance
                // is committed again below.
                buttonView = yearlyButton;
            } else if (fragment instanceof RecurrenceMonthlyEditFragment) {
                buttonView = monthlyButton;
            } else if (fragment instanceof WeeklyRecurrenceEditFragment) {
                buttonView = weeklyButton;
            } else if (fragment instanceof DailyRecurrenceFragment) {
                buttonView = dailyButton;
            }
        } else {
            // 編集中のルールを保持し、別の頻度が選択された場合は再作成
            AbstractRecurrenceEditFragment f = (AbstractRecurrenceEditFragment) fragment;

            // 編集中のルールを設定
            ViewRecurrence recurrence = f.getRecurrence();
            // Otherwise the visible editor's current state is captured before any switch, creating
            // the container if there is none yet.
            if(rruleContainer == null) {
                rruleContainer = new AbstractRecurrenceEditFragment.RRuleContainer();
            }
            if(recurrence != null && recurrence.rule != null) {
                try {
                    // The slot is chosen from the frequency parsed out of the editor's own rule,
                    // not from the button; for example, the daily editor's state lands in
                    // dailyRule. On a parse error nothing is stored and the error is logged in
                    // debug builds.
                    com.google.ical.values.Frequency frequency = recurrence.toRecurrenceRule().getFreq();
                    if(com.google.ical.values.Frequency.YEARLY.equals(frequency)) {
                        rruleContainer.yearlyRule = recurrence;
                    } else if(com.google.ical.values.Frequency.MONTHLY.equals(frequency)) {
                        rruleContainer.monthlyRule = recurrence;
                    } else if(com.google.ical.values.Frequency.WEEKLY.equals(frequency)) {
                        rruleContainer.weeklyRule = recurrence;
                    } else if(com.google.ical.values.Frequency.DAILY.equals(frequency)) {
                        rruleContainer.dailyRule = recurrence;
                    }
                } catch (ParseException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Parse error on event recurrence.", e);
                    }
                }
            }
            // A new editor is built only when the clicked button differs from the last one.
            // Tapping the current frequency again, or having no recorded id, leaves fragment null,
            // so no transaction runs. Example: with daily visible, tapping weekly stores the daily
            // state, then creates a weekly editor with the updated container.
            if(prevButtonId != null && !prevButtonId.equals(buttonId)) {
                switch(buttonId) {
                    case R.id.yearly:
                        fragment = YearlyRecurrenceEditFragment.newInstance(this, buttonId, rrule, beginTime, rruleContainer);
                        break;
                    case R.id.monthly:
                        fragment = RecurrenceMonthlyEditFragment.newInstance(this, buttonId, rrule, beginTime, rruleContainer);
                        break;
                    case R.id.weekly:
                        fragment = WeeklyRecurrenceEditFragment.newInstance(this, buttonId, rrule, beginTime, rruleContainer);
                        break;
                    case R.id.daily:
                        fragment = DailyRecurrenceFragment.newInstance(this, buttonId, rrule, beginTime, rruleContainer);
                        break;
                    default:
                        fragment = null;
                }
            } else {
                fragment = null;
            }
        }

        if(fragment != null) {
            // replace removes the previous editor from the container view, which is why its state
            // is captured above first.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.recurrence_container, fragment, "tag_recurrence")
                    .commit();
        }

        // ボタンを選択状態にする
        for(JButton button : buttons) {
            // Exactly one button ends up selected: the one matching the editor now shown.
            button.setSelected(buttonView == button);
        }

        // The id is recorded on every call, so the next tap can tell whether the frequency
        // changed.
        prevButtonId = buttonView.getId();
    }

    /**
     * OKボタンクリック
     */
    private void onOkClicked() {
        // 編集中の繰り返しルールを解析して繰り返しルールとして返す
        android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentByTag("tag_recurrence");
        // The result text comes from the editor's getTimeZoneId, which for the daily editor is
        // RepeatRuleHelper's display text. With no editor the listener gets null, the same as
        // Clear.
        String rrule = fragment != null ? ((AbstractRecurrenceEditFragment) fragment).getTimeZoneId() : null;

        ((OnRecurrenceSelectedListener) getTargetFragment()).onRecurrenceSelected(rrule);
        // Closes through onDismiss with the current dialog after the listener has been called.
        onDismiss(getDialog());
    }

    /**
     * クリアボタンクリック
     */
    private void onClearClicked() {
        ((OnRecurrenceSelectedListener) getTargetFragment()).onRecurrenceSelected(null);
        // Sends null to the target whatever the editor holds, then closes.
        onDismiss(getDialog());
    }

    /**
     * キャンセルボタンクリック
     */
    private void onCancelClicked() {
        // Closes without notifying the target fragment.
        onDismiss(getDialog());
    }
}
