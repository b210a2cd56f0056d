/*
 * Shows a settings dialog for the toolbar position, the side list display mode and four show/hide
 * flags for the right side list. When first shown it reads the saved preferences on a background
 * task, copies them into its fields and then checks the matching widgets. Each later user change
 * is compared with the fields, saved to GeneralSettings, passed to a SideListListener and logged
 * to Flurry. The target fragment gets the listener calls if it implements SideListListener,
 * otherwise the host activity does. The fields are kept across recreation through the
 * saved-instance bundle.
 */
package com.quatefen.open.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.define.ToolbarPosition;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.view.refill.TimeviewPanel;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * サイドリストを含むメニューパネルを設定するダイアログ
 *
 */
public class SideListSettingDialog extends BaseDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    //define

    /**
     * ログ表示用タグ
     */
    private static final String TAG = "ad";

    /**
     * ダイアログを表示したアクティビティが実装すべきリスナ
     */
    public interface SideListListener {

        /**
         * ツールバー位置を設定します。
         * @param toolbarPosition ツールバー位置
         */
        void setToolbarPosition(ToolbarPosition toolbarPosition);

        /**
         * サイドリスト表示を設定する
         * @param refillSetting
         */
        void setRefillSetting(TimeviewRefillSetting refillSetting);

        /**
         * 右サイドリストに「今日」を表示する
         * @param show 右サイドリストに「今日」を表示する場合はtrue
         */
        void setShowToday(Boolean show);

        /**
         * メニューより設定画面を開く
         */
        void openSettings();

        /**
         * 右サイドリストに「明日」を表示する
         * @param show 右サイドリストに「明日」を表示する場合はtrue
         */
        void setShowTomorrow(Boolean show);

        /**
         * 右サイドリストに「新着」を表示する
         * @param show 右サイドリストに「新着」を表示する場合はtrue
         */
        void setShowAnew(Boolean show);

        /**
         * 右サイドリストに「未確認」を表示する
         * @param show 右サイドリストに「未確認」を表示する場合はtrue
         */
        void setShowTodo(Boolean show);
    }

    /**
     * 新しく作成したインスタンスを返します。
     * @param target ダイアログ終了時に通知を受け取るコンポーネント
     * @param requestCode 要求コード
     * @return 新しく作成したインスタンス
     */
    public static SideListSettingDialog newInstance(
            Fragment target, int requestCode) {
        // The dialog title resource and the caller's request code are passed through the fragment
        // arguments, which survive recreation.
        Bundle args = new Bundle();
        args.putInt("title", R.string.setting);
        args.putInt("request_code", requestCode);
        SideListSettingDialog dialog = new SideListSettingDialog();
        dialog.setArguments(args);
        // The target is registered with a fixed request code of 0, so the caller's code is
        // available only from the "request_code" argument.
        dialog.setTargetFragment(target, 0);
        return dialog;
    }

    //field

    /** ツールバー配置グループ */
    private RadioGroup toolbarGroup;

    /** ツールバー配置（上）ボタン */
    private JRadioButton toolbarTopButton;

    /** ツールバー配置（下）ボタン */
    private JRadioButton toolbarBottomButton;

    /** ツールバー配置（非表示）ボタン */
    private JRadioButton toolbarHideButton;

    /** サイドリストに「今日」を表示する */
    private JCheckBox todayCheckBox;

    /** サイドリストに「未確認」を表示する */
    private JCheckBox todoCheckBox;

    /** サイドリストに「明日」を表示する */
    private JCheckBox tomorrowCheckBox;

    /** サイドリストに「新着」を表示する */
    private JCheckBox anewCheckBox;

    /** サイドリスト表示タイプグループ */
    private RadioGroup sideListGroup;

    /** サイドリスト表示タイプ（月）ボタン */
    private JRadioButton sideListMonthButton;

    /** サイドリスト表示タイプ（日）ボタン */
    private JRadioButton sideListDayButton;

    /** サイドリスト表示タイプ（カレンダー）ボタン */
    private JRadioButton sideListCalendarButton;

    /** サイドリスト表示タイプ（非表示）ボタン */
    private JRadioButton sideListHideButton;

    /** その他設定ボタン */
    private JButton settingsEtcButton;

    /**
     * ツールバー位置
     */
    private ToolbarPosition toolbarPosition;

    /**
     * 右サイドリストに「今日」を表示する
     */
    private Boolean showToday;

    /**
     * 右サイドリストに「明日」を表示する
     */
    private Boolean showTomorrow;

    /**
     * 右サイドリストに「新着」を表示する
     */
    private Boolean showAnew;

    /**
     * 右サイドリストに「未確認」を表示する
     */
    private Boolean showTodo;

    /**
     * 右サイドリスト設定
     */
    private TimeviewRefillSetting refillSetting;


    //lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeview_setting, container, false);
        // The widget lookups below must finish before listeners are attached, because every later
        // handler and update method reads these fields.
        setupView();

        toolbarGroup = (RadioGroup) view.findViewById(R.id.toolbar_container);
        toolbarTopButton = (JRadioButton) view.findViewById(R.id.toolbar_top);
        toolbarBottomButton = (JRadioButton) view.findViewById(R.id.toolbar_bottom);
        toolbarHideButton = (JRadioButton) view.findViewById(R.id.toolbar_hide);
        todayCheckBox = (JCheckBox) view.findViewById(R.id.today);
        todoCheckBox = (JCheckBox) view.findViewById(R.id.todo);
        tomorrowCheckBox = (JCheckBox) view.findViewById(R.id.tomorrow);
        anewCheckBox = (JCheckBox) view.findViewById(R.id.anew);
        sideListGroup = (RadioGroup) view.findViewById(R.id.sidelist_container);
        sideListMonthButton = (JRadioButton) view.findViewById(R.id.sidelist_month);
        sideListDayButton = (JRadioButton) view.findViewById(R.id.sidelist_day);
        sideListCalendarButton = (JRadioButton) view.findViewById(R.id.sidelist_calendar);
        sideListHideButton = (JRadioButton) view.findViewById(R.id.sidelist_hide);
        settingsEtcButton = (JButton) view.findViewById(R.id.settings_etc);

        // Listeners are attached before any saved state is restored or loaded, so every later
        // programmatic check also reaches the handlers, and the equality guards there decide
        // whether anything is saved.
        toolbarGroup.setOnCheckedChangeListener(this);
        sideListGroup.setOnCheckedChangeListener(this);
        todayCheckBox.setOnCheckedChangeListener(this);
        todoCheckBox.setOnCheckedChangeListener(this);
        tomorrowCheckBox.setOnCheckedChangeListener(this);
        anewCheckBox.setOnCheckedChangeListener(this);
        settingsEtcButton.setOnClickListener(this);

        // Fields are restored here, before widget states are restored. When re-checking the same
        // values fires the listeners, each handler finds an equal field and returns early, without
        // saving, notifying or logging again.
        if (savedInstanceState != null) {
            // A missing key means the field was null when saved, because onSaveInstanceState
            // writes only non-null values, so the absence maps back to null.
            this.toolbarPosition = !savedInstanceState.containsKey("arg_toolbar_position") ? null : ToolbarPosition.valueOfSelf(savedInstanceState.getInt("arg_toolbar_position"));
            this.showToday = !savedInstanceState.containsKey("arg_show_today") ? null : savedInstanceState.getBoolean("arg_show_today");
            this.showTomorrow = !savedInstanceState.containsKey("arg_show_tomorrow") ? null : savedInstanceState.getBoolean("arg_show_tomorrow");
            this.showAnew = !savedInstanceState.containsKey("arg_show_anew") ? null : savedInstanceState.getBoolean("arg_show_anew");
            this.showTodo = !savedInstanceState.containsKey("arg_show_todo") ? null : savedInstanceState.getBoolean("arg_show_todo");
            // The refill setting is restored as the parcelled object, and a missing key leaves it
            // null until the user picks a side list mode.
            this.refillSetting = savedInstanceState.containsKey("arg_timeview_refill_setting") ? (TimeviewRefillSetting) savedInstanceState.getParcelable("arg_timeview_refill_setting") : null;
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No dialog customisation is done here, and the base class builds the dialog unchanged.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preferences are loaded only on first creation. After recreation the fields already hold
        // the values restored in onCreateView.
        if (savedInstanceState == null) {
            loadSettings();
        }
        // With a header enabled, all four borders take the calendar border colour from the current
        // theme palette.
        if (isHeaderEnabled()) {
            ThemeColors colors = ThemeManager.getInstance().getThemeSource().getPaletteHolder();
            view.findViewById(R.id.border_left).setBackgroundColor(colors.getCalendarBorderColor());
            view.findViewById(R.id.border_right).setBackgroundColor(colors.getCalendarBorderColor());
            view.findViewById(R.id.border_top).setBackgroundColor(colors.getCalendarBorderColor());
            view.findViewById(R.id.border_bottom).setBackgroundColor(colors.getCalendarBorderColor());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window is reached in onStart because it exists by then, and its attributes
        // are copied, changed and set back for the new dim to apply.
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // 0.2 dims the content behind the dialog lightly. 0 would not dim it and 1 would black it
        // out.
        lp.dimAmount = 0.2f;
        getDialog().getWindow().setAttributes(lp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value is written only when non-null, so a value that was never loaded or chosen
        // comes back as null rather than as a default false or 0.
        if (this.toolbarPosition != null) {
            // The toolbar position is stored by its numeric value and turned back into the enum
            // with ToolbarPosition.valueOfSelf on restore.
            outState.putInt("arg_toolbar_position", this.toolbarPosition.value());
        }
        if (this.showToday != null) {
            outState.putBoolean("arg_show_today", this.showToday);
        }
        if (this.showTomorrow != null) {
            outState.putBoolean("arg_show_tomorrow", this.showTomorrow);
        }
        if (this.showAnew != null) {
            outState.putBoolean("arg_show_anew", this.showAnew);
        }
        if (this.showTodo != null) {
            outState.putBoolean("arg_show_todo", this.showTodo);
        }
        if (this.refillSetting != null) {
            outState.putParcelable("arg_timeview_refill_setting", this.refillSetting);
        }
    }


    //listener

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        switch (v == null ? -1 : v.getId()) {
            case R.id.settings_etc:
                Fragment fragment = getTargetFragment();
                FragmentActivity activity = getActivity();
                // The target fragment takes priority over the activity, and only one of them
                // receives the call. If neither implements the listener, nothing is notified, but
                // the dialog still closes.
                if (fragment instanceof SideListListener) {
                    ((SideListListener) fragment).openSettings();
                } else if (activity instanceof SideListListener) {
                    ((SideListListener) activity).openSettings();
                }
                // The dialog is dismissed after the listener call, so the settings screen opens
                // while this dialog goes away.
                dismiss();
                FlurryManager.getInstance().sendLogEvent("button_leftsidelist_other");
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A null button maps to -1 and is ignored. Each case below follows the same order:
        // equality guard, field update, preference write, listener call, analytics event.
        switch (buttonView == null ? -1 : buttonView.getId()) {
            case R.id.anew:
                // The guard stops repeated work when a programmatic setChecked matches the field,
                // as when loaded values are applied. While the field is still null, before loading
                // finishes, any real check state differs from it and goes through.
                if (ValueUtils.equalsNullable(this.showAnew, isChecked)) {
                    break;
                }
                this.showAnew = isChecked;
                // The preference is written synchronously on the UI thread, unlike the background
                // read in loadSettings.
                GeneralSettings.getInstance().putBoolean(
                        "display_setting_show_anew", isChecked);

                // fragment and activity are declared in this first case. The switch body is one
                // block, so later cases reuse these variables by assignment, and they must not be
                // declared again there.
                Fragment fragment = getTargetFragment();
                FragmentActivity activity = getActivity();
                if (fragment instanceof SideListListener) {
                    ((SideListListener) fragment).setShowAnew(isChecked);
                } else if (activity instanceof SideListListener) {
                    ((SideListListener) activity).setShowAnew(isChecked);
                }
                // Logs which item changed as an "operation" pair and the new state as a "selected"
                // pair under one event name shared by the four checkboxes.
                FlurryManager.getInstance().sendLogEventWithPairs(
                        "leftsidelist_setting_button",
                        new String[] { "operation", AnalyticsEnums.QuickAddType.NEW.value() },
                        new String[] { "selected", AnalyticsEnums.BooleanValue.valueOfSelf(isChecked).value() });
                break;
            case R.id.today:
                // Same guard as for "anew". Example: loading sets showToday to true, and the later
                // setChecked(true) fires this handler, which stops here because the field already
                // equals true.
                if (ValueUtils.equalsNullable(this.showToday, isChecked)) {
                    break;
                }
                this.showToday = isChecked;
                GeneralSettings.getInstance().putBoolean(
                        "display_setting_show_today", isChecked);

                fragment = getTargetFragment();
                activity = getActivity();
                if (fragment instanceof SideListListener) {
                    ((SideListListener) fragment).setShowToday(isChecked);
                } else if (activity instanceof SideListListener) {
                    ((SideListListener) activity).setShowToday(isChecked);
                }
                FlurryManager.getInstance().sendLogEventWithPairs(
                        "leftsidelist_setting_button",
                        new String[] { "operation", AnalyticsEnums.QuickAddType.TODAY.value() },
                        new String[] { "selected", AnalyticsEnums.BooleanValue.valueOfSelf(isChecked).value() });
                break;
            case R.id.tomorrow:
                // The "tomorrow" flag follows the same guard, save, notify and log sequence, with
                // its own preference key.
                if (ValueUtils.equalsNullable(this.showTomorrow, isChecked)) {
                    break;
                }
                this.showTomorrow = isChecked;
                GeneralSettings.getInstance().putBoolean(
                        "display_setting_show_tomorrow", isChecked);

                fragment = getTargetFragment();
                activity = getActivity();
                if (fragment instanceof SideListListener) {
                    ((SideListListener) fragment).setShowTomorrow(isChecked);
                } else if (activity instanceof SideListListener) {
                    ((SideListListener) activity).setShowTomorrow(isChecked);
                }
                FlurryManager.getInstance().sendLogEventWithPairs(
                        "leftsidelist_setting_button",
                        new String[] { "operation", AnalyticsEnums.QuickAddType.TOMORROW.value() },
                        new String[] { "selected", AnalyticsEnums.BooleanValue.valueOfSelf(isChecked).value() });
                break;
            case R.id.todo:
                if (ValueUtils.equalsNullable(this.showTodo, isChecked)) {
                    break;
                }
                this.showTodo = isChecked;
                GeneralSettings.getInstance().putBoolean(
                        "display_setting_show_todo", isChecked);

                fragment = getTargetFragment();
                activity = getActivity();
                if (fragment instanceof SideListListener) {
                    ((SideListListener) fragment).setShowTodo(isChecked);
                } else if (activity instanceof SideListListener) {
                    ((SideListListener) activity).setShowTodo(isChecked);
                }
                FlurryManager.getInstance().sendLogEventWithPairs(
                        "leftsidelist_setting_button",
                        new String[] { "operation", AnalyticsEnums.QuickAddType.TODO.value() },
                        new String[] { "selected", AnalyticsEnums.BooleanValue.valueOfSelf(isChecked).value() });
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A null group maps to -1 and is ignored. The toolbar and side list groups share this one
        // callback and are told apart by the group's ID.
        switch (group == null ? -1 : group.getId()) {
            case R.id.toolbar_container:
                // A checked ID from none of the three toolbar buttons, such as the -1 a RadioGroup
                // reports when cleared, gives a null position.
                ToolbarPosition toolbarPosition = toToolbarPosition(checkedId);
                if (ValueUtils.equalsNullable(this.toolbarPosition, toolbarPosition)) {
                    break;
                }
                this.toolbarPosition = toolbarPosition;
                // A null position removes the stored preference instead of writing a value, so the
                // next load reads it back as unset.
                if (toolbarPosition == null) {
                    GeneralSettings.getInstance().remove("display_setting_toolbar_position");
                } else {
                    GeneralSettings.getInstance().putInt("display_setting_toolbar_position", toolbarPosition.value().intValue());
                }

                // As with the checkboxes, the target fragment is preferred over the host activity
                // and only one of them is notified.
                Fragment fragment = getTargetFragment();
                FragmentActivity activity = getActivity();
                if (fragment instanceof SideListListener) {
                    ((SideListListener) fragment).setToolbarPosition(toolbarPosition);
                } else if (activity instanceof SideListListener) {
                    ((SideListListener) activity).setToolbarPosition(toolbarPosition);
                }
                AnalyticsEnums.ToolbarPosition analyticsToolbarPosition = AnalyticsEnums.ToolbarPosition.TOP;
                // A null position is logged as TOP, and the variable's TOP initial value covers
                // any enum constant not listed here.
                switch (toolbarPosition == null ? ToolbarPosition.TOP : toolbarPosition) {
                    case TOP:
                        analyticsToolbarPosition = AnalyticsEnums.ToolbarPosition.TOP;
                        break;
                    case BOTTOM:
                        analyticsToolbarPosition = AnalyticsEnums.ToolbarPosition.BOTTOM;
                        break;
                    case HIDE:
                        analyticsToolbarPosition = AnalyticsEnums.ToolbarPosition.HIDE;
                        break;
                }
                FlurryManager.getInstance().sendLogEventWithPairs(
                        "leftsidelist_setting_toolbar",
                        new String[][] { { "operation", analyticsToolbarPosition.value() } });
                break;
            case R.id.sidelist_container:
                // The current mode is taken from the stored page select mode. With no refill
                // setting yet, it is null, and any recognised button choice differs from it.
                TimeviewPanel.PageSelectMode currentMode = this.refillSetting == null ? null
                        : TimeviewPanel.PageSelectMode.valueOfSelf(this.refillSetting.pageSelectMode);
                // An ID outside the five side list buttons gives null, and that null mode is
                // stored as a null page select mode below.
                TimeviewPanel.PageSelectMode refillSelectMode = toSideListMode(checkedId);
                if (ValueUtils.equalsNullable(currentMode, refillSelectMode)) {
                    break;
                }
                // A fresh TimeviewRefillSetting is created only when none was loaded or restored,
                // so that this choice has an object to save. Only its page select mode is set
                // here.
                if (this.refillSetting == null) {
                    this.refillSetting = new TimeviewRefillSetting();
                }
                this.refillSetting.pageSelectMode = refillSelectMode == null ? null : refillSelectMode.value();
                // The whole refill setting object is saved, and that same instance is passed to
                // the listener below.
                GeneralSettings.getInstance().saveRefillSetting(this.refillSetting);

                // The names fragment2 and activity2 avoid a clash with fragment and activity,
                // which the toolbar case already declared in this same switch block.
                Fragment fragment2 = getTargetFragment();
                FragmentActivity activity2 = getActivity();
                if (fragment2 instanceof SideListListener) {
                    ((SideListListener) fragment2).setRefillSetting(this.refillSetting);
                } else if (activity2 instanceof SideListListener) {
                    ((SideListListener) activity2).setRefillSetting(this.refillSetting);
                }
                AnalyticsEnums.WidgetDisplay analyticsWidgetDisplay = AnalyticsEnums.WidgetDisplay.MONTH;
                // A null mode is logged as the first PageSelectMode constant. NONE is reported to
                // analytics as HIDE.
                switch (refillSelectMode == null ? TimeviewPanel.PageSelectMode.values()[0] : refillSelectMode) {
                    case MONTH:
                        analyticsWidgetDisplay = AnalyticsEnums.WidgetDisplay.MONTH;
                        break;
                    case DAY:
                        analyticsWidgetDisplay = AnalyticsEnums.WidgetDisplay.DAY;
                        break;
                    case CALENDAR:
                        analyticsWidgetDisplay = AnalyticsEnums.WidgetDisplay.CALENDAR;
                        break;
                    case FILTER:
                        analyticsWidgetDisplay = AnalyticsEnums.WidgetDisplay.FILTER;
                        break;
                    case NONE:
                        analyticsWidgetDisplay = AnalyticsEnums.WidgetDisplay.HIDE;
                        break;
                }
                FlurryManager.getInstance().sendLogEventWithPairs(
                        "leftsidelist_setting_type",
                        new String[][] { { "operation", analyticsWidgetDisplay.value() } });
                break;
        }
    }

    /**
     * 設定をバックグラウンドでロードします。
     */
    private void loadSettings() {
        // A weak reference keeps the background task from holding the dialog in memory. If the
        // dialog has already been collected when loading finishes, the results are dropped.
        final WeakReference<SideListSettingDialog> dialogRef = new WeakReference<>(this);
        (new AsyncTask<Void, Void, Void>() {

            /** ロードしたツールバー位置 */
            ToolbarPosition loadedToolbarPosition;

            /** ロードした「今日」フラグ */
            Boolean loadedShowToday;

            /** ロードした「明日」フラグ */
            Boolean loadedShowTomorrow;

            /** ロードした「新着」フラグ */
            Boolean loadedShowAnew;

            /** ロードした「未確認」フラグ */
            Boolean loadedShowTodo;

            /**
             * ロードしたリフィル設定
             */
            TimeviewRefillSetting loadedRefillSetting = new TimeviewRefillSetting();


            // Runs off the UI thread and only reads preferences into the task's own fields. The
            // dialog's fields and widgets are touched later, in onPostExecute on the UI thread.
            @Override
            protected Void doInBackground(Void... params) {
                // 表示に関わる設定をロード
                loadedToolbarPosition = ToolbarPosition.valueOfSelf(
                        GeneralSettings.getInstance().getIntegerSetting("display_setting_toolbar_position"));
                loadedShowToday = GeneralSettings.getInstance().getBoolean("display_setting_show_today", true);
                loadedShowTomorrow = GeneralSettings.getInstance().getBoolean("display_setting_show_tomorrow", false);
                loadedShowAnew = GeneralSettings.getInstance().getBoolean("display_setting_show_anew", false);
                loadedShowTodo = GeneralSettings.getInstance().getBoolean("display_setting_show_todo", false);
                // The refill setting is filled in place into the object created with the task, so
                // the same instance is later given to the dialog.
                GeneralSettings.getInstance().loadRefillSetting(loadedRefillSetting);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // A null result means the dialog was collected while loading, and nothing is
                // applied.
                SideListSettingDialog dialog = dialogRef.get();
                if (dialog == null) {
                    return;
                }
                // The fields must be set before the widgets are checked. Each check then fires a
                // listener whose equality guard matches the new field value, so loading does not
                // save, notify or log anything. Reversing the order would resend every loaded
                // value as a user change.
                dialog.applySettings(loadedToolbarPosition, loadedShowToday, loadedShowTomorrow,
                        loadedShowAnew, loadedShowTodo, loadedRefillSetting);
                // Each update below checks the widget that matches the loaded value, and a null
                // flag leaves its checkbox unchecked.
                dialog.updateToolbar(loadedToolbarPosition);
                dialog.updateTodayCheckBox(loadedShowToday);
                dialog.updateTomorrowCheckBox(loadedShowTomorrow);
                dialog.updateAnewCheckBox(loadedShowAnew);
                dialog.updateTodoCheckBox(loadedShowTodo);
                dialog.updateSideList(loadedRefillSetting);
            }

        }).execute();
    }

    /**
     * 設定値をメンバに適用します。
     * @param toolbarPosition ツールバー位置
     * @param showToday 右サイドリストに「今日」を表示する
     * @param showTomorrow 右サイドリストに「明日」を表示する
     * @param showAnew 右サイドリストに「新着」を表示する
     * @param showTodo 右サイドリストに「未確認」を表示する
     * @param refillSetting 右サイドリスト設定
     */
    private void applySettings(ToolbarPosition toolbarPosition, Boolean showToday,
                               Boolean showTomorrow, Boolean showAnew, Boolean showTodo,
                               TimeviewRefillSetting refillSetting) {
        // The fields are replaced as given, with no null checks. A null here later shows as an
        // unchecked box or a skipped save in onSaveInstanceState.
        this.toolbarPosition = toolbarPosition;
        this.showToday = showToday;
        this.showTomorrow = showTomorrow;
        this.showAnew = showAnew;
        this.showTodo = showTodo;
        this.refillSetting = refillSetting;
    }

    /**
     * チェックIDからツールバー位置を取得します。
     * @param checkedId
     * @return ツールバー位置
     */
    private ToolbarPosition toToolbarPosition(int checkedId) {
        // Maps one of the three toolbar radio IDs to its position. Any other ID, including -1,
        // returns null.
        switch (checkedId) {
            case R.id.toolbar_top:
                return ToolbarPosition.TOP;
            case R.id.toolbar_bottom:
                return ToolbarPosition.BOTTOM;
            case R.id.toolbar_hide:
                return ToolbarPosition.HIDE;
        }
        return null;
    }

    /**
     * チェックIDからサイドリストのモードを取得します。
     * @param checkedId
     * @return サイドリストのモード
     */
    private TimeviewPanel.PageSelectMode toSideListMode(int checkedId) {
        // Maps the five side list radio IDs to page select modes. sidelist_hide corresponds to
        // NONE, and any other ID returns null.
        switch (checkedId) {
            case R.id.sidelist_month:
                return TimeviewPanel.PageSelectMode.MONTH;
            case R.id.sidelist_day:
                return TimeviewPanel.PageSelectMode.DAY;
            case R.id.sidelist_calendar:
                return TimeviewPanel.PageSelectMode.CALENDAR;
            case R.id.sidelist_filter:
                return TimeviewPanel.PageSelectMode.FILTER;
            case R.id.sidelist_hide:
                return TimeviewPanel.PageSelectMode.NONE;
        }
        return null;
    }

    /**
     * ツールバーチェック状態を更新します。
     * @param toolbarPosition ツールバー位置
     */
    private void updateToolbar(final ToolbarPosition toolbarPosition) {
        // Does nothing if the view was never created. Checking a button fires the group listener,
        // which skips the save when the field already holds this position.
        if (this.toolbarGroup != null) {
            switch (toolbarPosition) {
                case TOP:
                    this.toolbarGroup.check(R.id.toolbar_top);
                    break;
                case BOTTOM:
                    this.toolbarGroup.check(R.id.toolbar_bottom);
                    break;
                case HIDE:
                    this.toolbarGroup.check(R.id.toolbar_hide);
                    break;
            }
        }
    }

    /**
     * 「今日」フラグを更新します。
     * @param flag 右サイドリストに「今日」を表示する場合はtrue
     */
    private void updateTodayCheckBox(final Boolean flag) {
        // A null flag is shown as unchecked. Because the field stays null, a later user check
        // still differs from it and is saved.
        if (this.todayCheckBox != null) {
            this.todayCheckBox.setChecked(flag == null ? false : flag);
        }
    }

    /**
     * 「明日」フラグを更新します。
     * @param flag 右サイドリストに「明日」を表示する場合はtrue
     */
    private void updateTomorrowCheckBox(final Boolean flag) {
        // The "tomorrow" checkbox follows the same rule: a null flag is shown as unchecked, and
        // nothing happens before the view exists.
        if (this.tomorrowCheckBox != null) {
            this.tomorrowCheckBox.setChecked(flag == null ? false : flag);
        }
    }

    /**
     * 「新着」フラグを更新します。
     * @param flag 右サイドリストに「新着」を表示する場合はtrue
     */
    private void updateAnewCheckBox(final Boolean flag) {
        // The "anew" checkbox follows the same rule: a null flag is shown as unchecked, and
        // nothing happens before the view exists.
        if (this.anewCheckBox != null) {
            this.anewCheckBox.setChecked(flag == null ? false : flag);
        }
    }

    /**
     * 「未確認」フラグを更新します。
     * @param flag 右サイドリストに「未確認」を表示する場合はtrue
     */
    private void updateTodoCheckBox(final Boolean flag) {
        if (this.todoCheckBox != null) {
            this.todoCheckBox.setChecked(flag == null ? false : flag);
        }
    }

    /**
     * サイドリスト表示を更新します。
     * @param setting サイドリスト設定
     */
    private void updateSideList(final TimeviewRefillSetting setting) {
        // A null setting, or a stored value that PageSelectMode.valueOfSelf turns into null,
        // leaves the side list group's current check unchanged.
        TimeviewPanel.PageSelectMode mode = setting == null ? null :
                TimeviewPanel.PageSelectMode.valueOfSelf(setting.pageSelectMode);
        // Both the group and a known mode are required before any button is checked.
        if (this.sideListGroup != null && mode != null) {
            switch (mode) {
                case MONTH:
                    this.sideListGroup.check(R.id.sidelist_month);
                    break;
                case DAY:
                    this.sideListGroup.check(R.id.sidelist_day);
                    break;
                case CALENDAR:
                    this.sideListGroup.check(R.id.sidelist_calendar);
                    break;
                case FILTER:
                    this.sideListGroup.check(R.id.sidelist_filter);
                    break;
                // NONE is shown by checking the hide button, the reverse of the mapping in
                // toSideListMode.
                case NONE:
                    this.sideListGroup.check(R.id.sidelist_hide);
                    break;
            }
        }
    }
}
