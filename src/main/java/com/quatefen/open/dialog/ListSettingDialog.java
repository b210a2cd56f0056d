/*
 * Lets the user choose which sections the schedule list shows, as seven boolean preferences. On
 * first creation the checkboxes are filled from the stored values, and the settings button writes
 * all seven back and then dismisses. The important checkbox controls three dependent checkboxes,
 * which are disabled and cleared while it is unchecked. Cancel dismisses without writing anything.
 */
package com.quatefen.open.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.pasonatquila.pasonamypage.R;

/**
 * 予定一覧表示設定ダイアログ
 *
 */
public class ListSettingDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * 予定一覧表示設定ダイアログのオブジェクトを作成する。
     *
     * @param manager {@link android.support.v4.app.Fragment}
     * @return ダイアログのオブジェクト
     */
    public static ListSettingDialog newInstance(android.support.v4.app.Fragment manager) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.list_setting__title);

        ListSettingDialog dialog = new ListSettingDialog();
        dialog.setTargetFragment(manager, 0);
        dialog.setArguments(args);
        return dialog;
    }

    private JButton settingButton;
    private JButton cancelButton;
    private JCheckBox noticeCheckBox;
    private JCheckBox importantCheckBox;
    private JCheckBox importantWithinMonthCheckBox;
    private JCheckBox importantTodoCheckBox;
    private JCheckBox importantCountdownCheckBox;
    private JCheckBox todaysTopicsCheckBox;
    private JCheckBox diaryCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_settings, container, false);

        // コントロール類を初期化
        settingButton = (JButton) v.findViewById(R.id.setting);
        cancelButton = (JButton) v.findViewById(R.id.cancel);
        noticeCheckBox = (JCheckBox) v.findViewById(R.id.notice);
        importantCheckBox = (JCheckBox) v.findViewById(R.id.important);
        importantWithinMonthCheckBox = (JCheckBox) v.findViewById(R.id.important_within_month);
        importantTodoCheckBox = (JCheckBox) v.findViewById(R.id.important_todo);
        importantCountdownCheckBox = (JCheckBox) v.findViewById(R.id.important_countdown);
        todaysTopicsCheckBox = (JCheckBox) v.findViewById(R.id.todays_topics);
        diaryCheckBox = (JCheckBox) v.findViewById(R.id.diary);
        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Only the important checkbox gets a click listener, because its state decides whether the
        // three dependents are usable.
        importantCheckBox.setOnClickListener(this);

        // 設定値を表示
        if (savedInstanceState == null) {
            ThemePreferences pref = ThemePreferences.getInstance();
            noticeCheckBox.setChecked(pref.getBoolean("display_list_notice", false));
            importantCheckBox.setChecked(pref.getBoolean("display_list_important", false));
            importantWithinMonthCheckBox.setChecked(pref.getBoolean("display_list_important_within_month", false));
            importantTodoCheckBox.setChecked(pref.getBoolean("display_list_important_todo", false));
            importantCountdownCheckBox.setChecked(pref.getBoolean("display_list_important_countdown", false));
            todaysTopicsCheckBox.setChecked(pref.getBoolean("display_list_todays_topics", false));
            diaryCheckBox.setChecked(pref.getBoolean("display_list_diary", false));
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // 重要チェックの状態に合わせて依存項目を切り替える
        setImportantDependentsEnabled(importantCheckBox.isChecked());
    }

    @Override
    public void onClick(View v) {
        switch (v == null ? -1 : v.getId()) {
            case R.id.cancel:
                onDismiss(getDialog());
                break;

            case R.id.important:
                setImportantDependentsEnabled(importantCheckBox.isChecked());
                break;

            case R.id.setting: {
                // All seven values are written together from the current checkbox states, whether
                // or not they changed.
                ThemePreferences pref = ThemePreferences.getInstance();
                pref.putBoolean("display_list_notice", noticeCheckBox.isChecked());
                pref.putBoolean("display_list_important", importantCheckBox.isChecked());
                pref.putBoolean("display_list_important_within_month", importantWithinMonthCheckBox.isChecked());
                pref.putBoolean("display_list_important_todo", importantTodoCheckBox.isChecked());
                pref.putBoolean("display_list_important_countdown", importantCountdownCheckBox.isChecked());
                pref.putBoolean("display_list_todays_topics", todaysTopicsCheckBox.isChecked());
                pref.putBoolean("display_list_diary", diaryCheckBox.isChecked());
                onDismiss(getDialog());
                break;
            }
        }
    }

    private void setImportantDependentsEnabled(boolean important) {
        importantWithinMonthCheckBox.setEnabled(important);
        importantTodoCheckBox.setEnabled(important);
        importantCountdownCheckBox.setEnabled(important);
        // Clearing the dependents when important is off means they are saved as false in that
        // case, never true.
        if (!important) {
            importantWithinMonthCheckBox.setChecked(false);
            importantTodoCheckBox.setChecked(false);
            importantCountdownCheckBox.setChecked(false);
        }
    }
}
