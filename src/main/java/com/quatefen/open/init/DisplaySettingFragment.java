/*
 * Builds a display-settings screen made of option buttons, each fed by an adapter that fixes which
 * values it offers and how they are labelled. When first created, the fragment loads the stored
 * preferences on a background task. It keeps those values in its fields as the "before" snapshot
 * and moves each button's selection to match. On save, it reads every button's selection on the UI
 * thread, then writes only the preference keys whose value differs from the snapshot. It hands the
 * list of changed keys back to the host activity as its result. The snapshot survives recreation
 * through the saved-instance bundle, so loading runs only on a fresh start.
 */
package com.quatefen.open.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.define.ColorTarget;
import com.quatefen.open.define.DecorationType;
import com.quatefen.open.define.DisplayCountLimit;
import com.quatefen.open.define.FontSize;
import com.quatefen.open.define.LayoutSize;
import com.quatefen.open.define.ToolbarPosition;
import com.quatefen.open.define.VisibilityMode;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.view.refill.TimeviewPanel;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 各種表示設定
 */
public class DisplaySettingFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "b";

    /**
     * Bundle keys for carrying the before-snapshot across recreation. Enums travel as their int
     * value(), booleans as booleans, the minimum week as a raw int and the refill setting as a
     * Parcelable. A key is written only for a non-null field, so a missing key reads back as null
     * in onCreateView.
     */
    private static final String ARG_TEXT_SIZE = "arg_text_size";
    private static final String ARG_TOOLBAR_POSITION = "arg_toolbar_position";
    private static final String ARG_CALENDAR_ATTACH_EVENT = "arg_calendar_attach_event";
    private static final String ARG_EVENTLIST_ATTACH_CALENDAR_NAME = "arg_eventlist_attach_calendar_name";
    private static final String ARG_EVENTLIST_ATTACH_EDITOR = "arg_eventlist_attach_editor";
    private static final String ARG_TODO_COUNT = "arg_todo_count";
    private static final String ARG_IMPORTANT_COUNT = "arg_important_count";
    private static final String ARG_GOOGLE_CALENDAR_COLOR = "arg_google_calendar_color";
    private static final String ARG_COMPLETED_TASK = "arg_completed_task";
    private static final String ARG_ARABIC_CALENDAR = "arg_arabic_calendar";
    private static final String ARG_CALENDAR_OVERCOUNT = "arg_calendar_overcount";
    private static final String ARG_CALENDAR_OVERCOUNT_VIEWTYPE = "arg_calendar_overcount_viewtype";
    private static final String ARG_CALENDAR_HEIGHT = "arg_calendar_height";
    private static final String ARG_CALENDAR_EVENT_COLOR = "arg_calendar_event_color";
    private static final String ARG_CALENDAR_MINIMUM_WEEK = "arg_calendar_minimum_week";
    private static final String ARG_CALENDAR_ATTACH_ICON = "arg_calendar_attach_icon";
    private static final String ARG_TIMEVIEW_REFILL_SETTING = "arg_timeview_refill_setting";
    private static final String ARG_CALENDAR_OUT_OF_MONTH = "arg_calendar_out_of_month";
    private static final String ARG_COMPLETABLE_SCHEDULE = "arg_completable_schedule";

    /**
     * Both are looked up in onCreateView and wired to this fragment's onClick, which tells them
     * apart by view id.
     */
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * Each option button is given one concrete adapter class in onCreateView. The matching
     * getSelectedX and setX methods check that exact class with instanceof, so giving a button a
     * different adapter type makes its getter return null and its setter do nothing.
     */
    private JOptionButton textSizeButton;
    private JOptionButton toolbarPositionButton;
    private JOptionButton calendarAttachEventButton;
    private JOptionButton eventlistAttachCalendarNameButton;
    private JOptionButton eventlistAttachEditorButton;
    private JOptionButton todoCountButton;
    private JOptionButton importantCountButton;
    private JOptionButton selectorModeButton;
    private JOptionButton googleCalendarColorButton;
    private JOptionButton completedTaskButton;
    private JOptionButton arabicCalendarButton;
    private JOptionButton calendarOvercountButton;
    private JOptionButton calendarOvercountViewtypeButton;
    private JOptionButton calendarHeightButton;
    private JOptionButton calendarEventColorButton;
    private JOptionButton calendarMinimumDisplayWeekButton;
    private JOptionButton calendarAttachIconButton;
    private JOptionButton calendarOutOfMonthButton;
    private JOptionButton completableScheduleButton;

//    1 テキストサイズ
    private LayoutSize textSize;
//        o ツールバーの表示
    private ToolbarPosition toolbarPosition;
//    2 カレンダー画面の予定詳細表示
    private VisibilityMode calendarAttachEvent;
//    3 イベントリストの表示設定
//        = イベントリストへのカレンダー名表示
    private VisibilityMode eventlistAttachCalendarName;
//        = 編集者表示
    private VisibilityMode eventlistAttachEditor;
//        = ToDoの表示数
    private DisplayCountLimit todoCount;
//        = 重要な予定の表示数
    private DisplayCountLimit importantCount;
//    4 GoogleカレンダーのカラーをJorteで使う
    private Boolean googleCalendarColor;
//    5 完了タスクを表示する
    private Boolean completedTask;
//    6 アラビア暦を使う
    private Boolean arabicCalendar;
//    7 カレンダー画面の予定数表示（アイコン表示）
    private VisibilityMode calendarOvercount;
//        o 予定数表示形式
    private DecorationType calendarOvercountViewtype;
//    8 カレンダーのセルの高さ
    private FontSize calendarHeight;
//    9 カレンダー画面の予定表示
    private ColorTarget calendarEventColor;
//        o カレンダーの最小表示週
    private Integer calendarMinimumWeek;
//    10 スケジュール画面，ホーム画面のカレンダー表示
    private VisibilityMode calendarAttachIcon;
//    13 タイムビュー画面の表示
//        = 期間ページ選択
    private TimeviewRefillSetting refillSetting;
//        = 完了済みマーク表示
    private Boolean completableSchedule;
//    14 月カレンダーの表示
//        = 前後月の編集
    private Boolean calendarOutOfMonth;

    /**
     * Only a title string resource id is put into the arguments. Every setting value comes from
     * GeneralSettings in loadSettings, or from the saved bundle, never from arguments.
     */
    public static DisplaySettingFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__display);

        DisplaySettingFragment fragment = new DisplaySettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_display, container, false);

        // ボタン
        this.saveButton = (JButton) view.findViewById(R.id.setting);
        this.cancelButton = (JButton) view.findViewById(R.id.cancel);

        // 1 テキストサイズ
        this.textSizeButton = (JOptionButton) view.findViewById(R.id.text_size);
        // o ツールバーの表示
        this.toolbarPositionButton = (JOptionButton) view.findViewById(R.id.toolbar_position);
        // 2 カレンダー画面の予定詳細表示
        this.calendarAttachEventButton = (JOptionButton) view.findViewById(R.id.calendar_attach_event);
        // 3 イベントリストの表示設定
        //   = イベントリストへのカレンダー名表示
        this.eventlistAttachCalendarNameButton = (JOptionButton) view.findViewById(R.id.eventlist_attach_calendar_name);
        //   = 編集者表示
        this.eventlistAttachEditorButton = (JOptionButton) view.findViewById(R.id.eventlist_attach_editor);
        //   = ToDoの表示数
        this.todoCountButton = (JOptionButton) view.findViewById(R.id.todo_count);
        //   = 重要な予定の表示数
        this.importantCountButton = (JOptionButton) view.findViewById(R.id.important_count);
        // 13 タイムビュー画面の表示
        //   = 期間ページ選択
        this.selectorModeButton = (JOptionButton) view.findViewById(R.id.selector_mode);
        // 4 GoogleカレンダーのカラーをJorteで使う
        this.googleCalendarColorButton = (JOptionButton) view.findViewById(R.id.google_calendar_color);
        // 5 完了タスクを表示する
        this.completedTaskButton = (JOptionButton) view.findViewById(R.id.completed_task);
        // 6 アラビア暦を使う
        this.arabicCalendarButton = (JOptionButton) view.findViewById(R.id.arabic_calendar);
        // 7 カレンダー画面の予定数表示（アイコン表示）
        this.calendarOvercountButton = (JOptionButton) view.findViewById(R.id.calendar_overcount);
        // o 予定数表示形式
        this.calendarOvercountViewtypeButton = (JOptionButton) view.findViewById(R.id.calendar_overcount_viewtype);
        // 8 カレンダーのセルの高さ
        this.calendarHeightButton = (JOptionButton) view.findViewById(R.id.calendar_height);
        // 9 カレンダー画面の予定表示
        this.calendarEventColorButton = (JOptionButton) view.findViewById(R.id.calendar_event_color);
        // o カレンダーの最小表示週
        this.calendarMinimumDisplayWeekButton = (JOptionButton) view.findViewById(R.id.calendar_minimum_display_week);
        // 10 スケジュール画面・ホーム画面のカレンダー表示
        this.calendarAttachIconButton = (JOptionButton) view.findViewById(R.id.calendar_attach_icon);
        // 14 月カレンダーでの前後月の表示
        this.calendarOutOfMonthButton = (JOptionButton) view.findViewById(R.id.calendar_out_of_month);
        // 13 タイムビュー画面での完了済みマーク表示
        this.completableScheduleButton = (JOptionButton) view.findViewById(R.id.completable_schedule);

        // ボタンリスナー
        this.saveButton.setOnClickListener(this);
        // Both buttons share this fragment as listener; onClick tells them apart by R.id.setting
        // and R.id.cancel.
        this.cancelButton.setOnClickListener(this);
        // アダプター
        this.textSizeButton.setAdapter(new TextSizeAdapter(getActivity()));
        // Each adapter is built with the activity as context and decides the option list for its
        // button. For example, CalendarAttachEventAdapter offers only SHOW and HIDE, while
        // EventlistAttachCalendarNameAdapter offers every VisibilityMode.
        this.toolbarPositionButton.setAdapter(new ToolbarPositionAdapter(getActivity()));
        this.calendarAttachEventButton.setAdapter(new CalendarAttachEventAdapter(getActivity()));
        this.eventlistAttachCalendarNameButton.setAdapter(new EventlistAttachCalendarNameAdapter(getActivity()));
        this.eventlistAttachEditorButton.setAdapter(new EventlistAttachEditorAdapter(getActivity()));
        this.todoCountButton.setAdapter(new TodoCountAdapter(getActivity()));
        this.importantCountButton.setAdapter(new ImportantCountAdapter(getActivity()));
        this.selectorModeButton.setAdapter(new SelectorModeAdapter(getActivity()));
        this.googleCalendarColorButton.setAdapter(new GoogleCalendarColorAdapter(getActivity()));
        this.completedTaskButton.setAdapter(new CompletedTaskAdapter(getActivity()));
        this.arabicCalendarButton.setAdapter(new ArabicCalendarAdapter(getActivity()));
        this.calendarOvercountButton.setAdapter(new CalendarOvercountAdapter(getActivity()));
        this.calendarOvercountViewtypeButton.setAdapter(new CalendarOvercountViewtypeAdapter(getActivity()));
        this.calendarHeightButton.setAdapter(new CalendarHeightAdapter(getActivity()));
        this.calendarEventColorButton.setAdapter(new CalendarEventColorAdapter(getActivity()));
        this.calendarMinimumDisplayWeekButton.setAdapter(new CalendarMinimumWeekAdapter(getActivity()));
        this.calendarAttachIconButton.setAdapter(new CalendarAttachIconAdapter(getActivity()));
        this.calendarOutOfMonthButton.setAdapter(new CalendarOutOfMonthAdapter(getActivity()));
        this.completableScheduleButton.setAdapter(new CompletableScheduleAdapter(getActivity()));

        // On recreation the before-snapshot is rebuilt from the bundle, because onViewCreated
        // skips loadSettings when a bundle exists. Each field is null exactly when
        // onSaveInstanceState left its key out; for example, an unsaved text size gives
        // containsKey false, so textSize stays null.
        if (savedInstanceState != null) {
            this.textSize = savedInstanceState.containsKey(ARG_TEXT_SIZE) ? LayoutSize.valueOfSelf(savedInstanceState.getInt(ARG_TEXT_SIZE)) : null;
            this.toolbarPosition = savedInstanceState.containsKey(ARG_TOOLBAR_POSITION) ? ToolbarPosition.valueOfSelf(savedInstanceState.getInt(ARG_TOOLBAR_POSITION)) : null;
            this.calendarAttachEvent = savedInstanceState.containsKey(ARG_CALENDAR_ATTACH_EVENT) ? VisibilityMode.valueOfSelf(savedInstanceState.getInt(ARG_CALENDAR_ATTACH_EVENT)) : null;
            this.eventlistAttachCalendarName = savedInstanceState.containsKey(ARG_EVENTLIST_ATTACH_CALENDAR_NAME) ? VisibilityMode.valueOfSelf(savedInstanceState.getInt(ARG_EVENTLIST_ATTACH_CALENDAR_NAME)) : null;
            this.eventlistAttachEditor = savedInstanceState.containsKey(ARG_EVENTLIST_ATTACH_EDITOR) ? VisibilityMode.valueOfSelf(savedInstanceState.getInt(ARG_EVENTLIST_ATTACH_EDITOR)) : null;
            this.todoCount = savedInstanceState.containsKey(ARG_TODO_COUNT) ? DisplayCountLimit.valueOfSelf(savedInstanceState.getInt(ARG_TODO_COUNT)) : null;
            this.importantCount = savedInstanceState.containsKey(ARG_IMPORTANT_COUNT) ? DisplayCountLimit.valueOfSelf(savedInstanceState.getInt(ARG_IMPORTANT_COUNT)) : null;
            // getBoolean returns a primitive, which is boxed into the Boolean field. The
            // containsKey guard is what keeps a missing key as null instead of false.
            this.googleCalendarColor = savedInstanceState.containsKey(ARG_GOOGLE_CALENDAR_COLOR) ? savedInstanceState.getBoolean(ARG_GOOGLE_CALENDAR_COLOR) : null;
            this.completedTask = savedInstanceState.containsKey(ARG_COMPLETED_TASK) ? savedInstanceState.getBoolean(ARG_COMPLETED_TASK) : null;
            this.arabicCalendar = savedInstanceState.containsKey(ARG_ARABIC_CALENDAR) ? savedInstanceState.getBoolean(ARG_ARABIC_CALENDAR) : null;
            this.calendarOvercount = savedInstanceState.containsKey(ARG_CALENDAR_OVERCOUNT) ? VisibilityMode.valueOfSelf(savedInstanceState.getInt(ARG_CALENDAR_OVERCOUNT)) : null;
            this.calendarOvercountViewtype = savedInstanceState.containsKey(ARG_CALENDAR_OVERCOUNT_VIEWTYPE) ? DecorationType.valueOfSelf(savedInstanceState.getInt(ARG_CALENDAR_OVERCOUNT_VIEWTYPE)) : null;
            this.calendarHeight = savedInstanceState.containsKey(ARG_CALENDAR_HEIGHT) ? FontSize.valueOfSelf(savedInstanceState.getInt(ARG_CALENDAR_HEIGHT)) : null;
            this.calendarEventColor = savedInstanceState.containsKey(ARG_CALENDAR_EVENT_COLOR) ? ColorTarget.valueOfSelf(savedInstanceState.getInt(ARG_CALENDAR_EVENT_COLOR)) : null;
            // The minimum week is stored as a plain int, not through an enum's value(), so it is
            // boxed straight back into the Integer field.
            this.calendarMinimumWeek = savedInstanceState.containsKey(ARG_CALENDAR_MINIMUM_WEEK) ? savedInstanceState.getInt(ARG_CALENDAR_MINIMUM_WEEK) : null;
            this.calendarAttachIcon = savedInstanceState.containsKey(ARG_CALENDAR_ATTACH_ICON) ? VisibilityMode.valueOfSelf(savedInstanceState.getInt(ARG_CALENDAR_ATTACH_ICON)) : null;
            // The cast is needed because getParcelable is generic over Parcelable; the object was
            // put in by onSaveInstanceState under the same key.
            this.refillSetting = savedInstanceState.containsKey(ARG_TIMEVIEW_REFILL_SETTING) ? (TimeviewRefillSetting) savedInstanceState.getParcelable(ARG_TIMEVIEW_REFILL_SETTING) : null;
            this.calendarOutOfMonth = savedInstanceState.containsKey(ARG_CALENDAR_OUT_OF_MONTH) ? savedInstanceState.getBoolean(ARG_CALENDAR_OUT_OF_MONTH) : null;
            this.completableSchedule = savedInstanceState.containsKey(ARG_COMPLETABLE_SCHEDULE) ? savedInstanceState.getBoolean(ARG_COMPLETABLE_SCHEDULE) : null;
        }
        // The arabic calendar label and button are made VISIBLE only under an Arabic locale. If
        // the button stays GONE, getSelectedArabicCalendar returns null; saveSettings also repeats
        // the locale check before touching that preference.
        if (LocaleHelper.isArabic(getActivity())) {
            view.findViewById(R.id.arabic_calendar_label).setVisibility(View.VISIBLE);
            this.arabicCalendarButton.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view and its buttons exist by now, so loadSettings can push values into them once
        // its background read finishes.
        super.onViewCreated(view, savedInstanceState);
        // A non-null bundle means the snapshot was already restored in onCreateView. Reloading
        // here would replace the before-values with what is stored on disk.
        if (savedInstanceState == null) {
            loadSettings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every snapshot field is written only when non-null. This keeps the "absent key means
        // null" rule that onCreateView relies on.
        super.onSaveInstanceState(outState);

        // 1 テキストサイズ
        if (this.textSize != null) {
            // value() turns the enum into the int that LayoutSize.valueOfSelf maps back on
            // restore.
            outState.putInt(ARG_TEXT_SIZE, this.textSize.value());
        }
        // o ツールバーの表示
        if (this.toolbarPosition != null) {
            outState.putInt(ARG_TOOLBAR_POSITION, this.toolbarPosition.value());
        }
        // 2 カレンダー画面の予定詳細表示
        if (this.calendarAttachEvent != null) {
            outState.putInt(ARG_CALENDAR_ATTACH_EVENT, this.calendarAttachEvent.value());
        }
        // 3 イベントリストの表示設定
        //   = イベントリストへのカレンダー名表示
        if (this.eventlistAttachCalendarName != null) {
            outState.putInt(ARG_EVENTLIST_ATTACH_CALENDAR_NAME, this.eventlistAttachCalendarName.value());
        }
        //   = 編集者表示
        if (this.eventlistAttachEditor != null) {
            outState.putInt(ARG_EVENTLIST_ATTACH_EDITOR, this.eventlistAttachEditor.value());
        }
        //   = ToDoの表示数
        if (this.todoCount != null) {
            outState.putInt(ARG_TODO_COUNT, this.todoCount.value());
        }
        //   = 重要な予定の表示数
        if (this.importantCount != null) {
            outState.putInt(ARG_IMPORTANT_COUNT, this.importantCount.value());
        }
        // 4 GoogleカレンダーのカラーをJorteで使う
        if (this.googleCalendarColor != null) {
            // Unboxing is reached only after the null check, so a null Boolean is never unboxed
            // here.
            outState.putBoolean(ARG_GOOGLE_CALENDAR_COLOR, this.googleCalendarColor);
        }
        // 5 完了タスクを表示する
        if (this.completedTask != null) {
            outState.putBoolean(ARG_COMPLETED_TASK, this.completedTask);
        }
        // 6 アラビア暦を使う
        if (this.arabicCalendar != null) {
            outState.putBoolean(ARG_ARABIC_CALENDAR, this.arabicCalendar);
        }
        // 7 カレンダー画面の予定数表示（アイコン表示）
        if (this.calendarOvercount != null) {
            outState.putInt(ARG_CALENDAR_OVERCOUNT, this.calendarOvercount.value());
        }
        // o 予定数表示形式
        if (this.calendarOvercountViewtype != null) {
            outState.putInt(ARG_CALENDAR_OVERCOUNT_VIEWTYPE, this.calendarOvercountViewtype.value());
        }
        // 8 カレンダーのセルの高さ
        if (this.calendarHeight != null) {
            outState.putInt(ARG_CALENDAR_HEIGHT, this.calendarHeight.value());
        }
        // 9 カレンダー画面の予定表示
        if (this.calendarEventColor != null) {
            outState.putInt(ARG_CALENDAR_EVENT_COLOR, this.calendarEventColor.value());
        }
        // o カレンダーの最小表示週
        if (this.calendarMinimumWeek != null) {
            // The Integer is auto-unboxed after the null check; values are the adapter's 1, 2 or
            // 3.
            outState.putInt(ARG_CALENDAR_MINIMUM_WEEK, this.calendarMinimumWeek);
        }
        // 10 スケジュール画面・ホーム画面のカレンダー表示
        if (this.calendarAttachIcon != null) {
            outState.putInt(ARG_CALENDAR_ATTACH_ICON, this.calendarAttachIcon.value());
        }
        // 13 タイムビュー画面の表示
        //   = 期間ページ選択
        if (this.refillSetting != null) {
            // The whole TimeviewRefillSetting is kept, not just pageSelectMode, because
            // getSelectedSelectorMode clones it to carry its other fields into the saved value.
            outState.putParcelable(ARG_TIMEVIEW_REFILL_SETTING, this.refillSetting);
        }
        // 14 月カレンダーでの前後月の表示
        if (this.calendarOutOfMonth != null) {
            outState.putBoolean(ARG_CALENDAR_OUT_OF_MONTH, this.calendarOutOfMonth);
        }
        // 13 タイムビュー画面での完了済みマーク表示
        if (this.completableSchedule != null) {
            outState.putBoolean(ARG_COMPLETABLE_SCHEDULE, this.completableSchedule);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither case, so nothing happens.
        switch (v == null ? -1 : v.getId()) {
            case R.id.setting:
                saveSettings();
                break;
            case R.id.cancel:
                // Cancel finishes with RESULT_CANCELED and skips saveSettings, so no preference is
                // written.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
        }
    }

    /**
     * 変更された設定を保存し、Activityをクローズします
     */
    private void saveSettings() {
        // 保存前の値
        final LayoutSize textSize = this.textSize;
        // The snapshot fields are copied into finals so the anonymous task can capture them.
        // doInBackground then compares against the values as they stood at the click, without
        // reading fields from the worker thread.
        final ToolbarPosition toolbarPosition = this.toolbarPosition;
        final VisibilityMode calendarAttachEvent = this.calendarAttachEvent;
        final VisibilityMode eventlistAttachCalendarName = this.eventlistAttachCalendarName;
        final VisibilityMode eventlistAttachEditor = this.eventlistAttachEditor;
        final DisplayCountLimit todoCount = this.todoCount;
        final DisplayCountLimit importantCount = this.importantCount;
        final Boolean googleCalendarColor = this.googleCalendarColor;
        final Boolean completedTask = this.completedTask;
        final Boolean arabicCalendar = this.arabicCalendar;
        final VisibilityMode calendarOvercount = this.calendarOvercount;
        final DecorationType calendarOvercountViewtype = this.calendarOvercountViewtype;
        final FontSize calendarHeight = this.calendarHeight;
        final ColorTarget calendarEventColor = this.calendarEventColor;
        final Integer calendarMinimumWeek = this.calendarMinimumWeek;
        final VisibilityMode calendarAttachIcon = this.calendarAttachIcon;
        final TimeviewRefillSetting refillSetting = this.refillSetting;
        final Boolean calendarOutOfMonth = this.calendarOutOfMonth;
        final Boolean completableSchedule = this.completableSchedule;

        // 保存後の値
        final LayoutSize selectedTextSize = getSelectedTextSize();
        // All selections are read here on the UI thread, before the task starts, because Android
        // views must be accessed from the main thread. A null here means the button was GONE, had
        // no matching selection, or had an unexpected adapter.
        final ToolbarPosition selectedToolbarPosition = getSelectedToolbarPosition();
        final VisibilityMode selectedCalendarAttachEvent = getSelectedCalendarAttachEvent();
        final VisibilityMode selectedEventlistAttachCalendarName = getSelectedEventlistAttachCalendarName();
        final VisibilityMode selectedEventlistAttachEditor = getSelectedEventlistAttachEditor();
        final DisplayCountLimit selectedTodoCount = getSelectedTodoCount();
        final DisplayCountLimit selectedImportantCount = getSelectedImportantCount();
        final Boolean selectedGoogleCalendarColor = getSelectedGoogleCalendarColor();
        final Boolean selectedCompletedTask = getSelectedCompletedTask();
        final Boolean selectedArabicCalendar = getSelectedArabicCalendar();
        final VisibilityMode selectedCalendarOvercount = getSelectedCalendarOvercount();
        final DecorationType selectedCalendarOvercountViewtype = getSelectedCalendarOvercountViewtype();
        final FontSize selectedCalendarHeight = getSelectedCalendarHeight();
        final ColorTarget selectedCalendarEventColor = getSelectedCalendarEventColor();
        final Integer selectedCalendarMinimumWeek = getSelectedCalendarMinimumWeek();
        final VisibilityMode selectedCalendarAttachIcon = getSelectedCalendarAttachIcon();
        // getSelectedSelectorMode never returns null. It returns a copy of the snapshot's refill
        // setting with only pageSelectMode replaced by the current selection.
        final TimeviewRefillSetting selectedRefillSetting = getSelectedSelectorMode();
        final Boolean selectedCalendarOutOfMonth = getSelectedCalendarOutOfMonth();
        final Boolean selectedCompletableSchedule = getSelectedCompletableSchedule();

        // The task's result is the list of preference key names whose value was written or
        // removed. onPostExecute turns that list into the activity result.
        DialogAsyncTask<Void, Void, ArrayList<String>> task = new DialogAsyncTask<Void, Void, ArrayList<String>>(getActivity(), DisplaySettingFragment.this) {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                // Keys are added in the order the settings are checked below; one entry is added
                // per changed setting.
                ArrayList<String> result = new ArrayList<String>();
                // Only a change is written. For example, snapshot MEDIUM and selection MEDIUM give
                // no write; snapshot null and selection SMALL give putInt with SMALL.value(), and
                // the key is reported.
                if (!ValueUtils.equalsNullable(textSize, selectedTextSize)) {
                    // A null selection (button GONE or nothing matching) removes the key rather
                    // than storing a placeholder. The next load then goes through
                    // getIntegerSetting for an absent key.
                    if (selectedTextSize == null) {
                        GeneralSettings.getInstance().remove("display_setting_text_size");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_text_size", selectedTextSize.value());
                    }
                    result.add("display_setting_text_size");
                }
                if (!ValueUtils.equalsNullable(toolbarPosition, selectedToolbarPosition)) {
                    if (selectedToolbarPosition == null) {
                        GeneralSettings.getInstance().remove("display_setting_toolbar_position");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_toolbar_position", selectedToolbarPosition.value());
                    }
                    result.add("display_setting_toolbar_position");
                }
                // This setting is stored as a boolean under a different key than its siblings.
                // SHOW gives true, while HIDE or null give false, and the key is never removed.
                // loadSettings maps it back with default false, so an absent key reads as HIDE.
                if (!ValueUtils.equalsNullable(calendarAttachEvent, selectedCalendarAttachEvent)) {
                    // 表示を選んだ場合のみtrueで保存する
                    GeneralSettings.getInstance().putBoolean("show_event_detail_on_calendar",
                            VisibilityMode.SHOW.equals(selectedCalendarAttachEvent));
                    // The reported name is the boolean key, not a display_setting_ key like the
                    // others, so callers of the result list must match on it.
                    result.add("show_event_detail_on_calendar");
                }
                if (!ValueUtils.equalsNullable(eventlistAttachCalendarName, selectedEventlistAttachCalendarName)) {
                    if (selectedEventlistAttachCalendarName == null) {
                        GeneralSettings.getInstance().remove("display_setting_eventlist_attach_calendar_name");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_eventlist_attach_calendar_name", selectedEventlistAttachCalendarName.value());
                    }
                    result.add("display_setting_eventlist_attach_calendar_name");
                }
                if (!ValueUtils.equalsNullable(eventlistAttachEditor, selectedEventlistAttachEditor)) {
                    if (selectedEventlistAttachEditor == null) {
                        GeneralSettings.getInstance().remove("display_setting_eventlist_attach_editor");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_eventlist_attach_editor", selectedEventlistAttachEditor.value());
                    }
                    result.add("display_setting_eventlist_attach_editor");
                }
                // DisplayCountLimit is persisted through value(), the same int that
                // CountOptionAdapter shows for counted entries.
                if (!ValueUtils.equalsNullable(todoCount, selectedTodoCount)) {
                    if (selectedTodoCount == null) {
                        GeneralSettings.getInstance().remove("display_setting_todo_count");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_todo_count", selectedTodoCount.value());
                    }
                    result.add("display_setting_todo_count");
                }
                if (!ValueUtils.equalsNullable(importantCount, selectedImportantCount)) {
                    if (selectedImportantCount == null) {
                        GeneralSettings.getInstance().remove("display_setting_important_count");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_important_count", selectedImportantCount.value());
                    }
                    result.add("display_setting_important_count");
                }
                // Booleans use putBoolean; loadSettings reads this one back with default false, so
                // removing the key makes it read false.
                if (!ValueUtils.equalsNullable(googleCalendarColor, selectedGoogleCalendarColor)) {
                    if (selectedGoogleCalendarColor == null) {
                        GeneralSettings.getInstance().remove("display_setting_google_calendar_color");
                    } else {
                        GeneralSettings.getInstance().putBoolean("display_setting_google_calendar_color", selectedGoogleCalendarColor.booleanValue());
                    }
                    result.add("display_setting_google_calendar_color");
                }
                // On load, this key defaults to true. A removed key therefore reads back as true,
                // not false.
                if (!ValueUtils.equalsNullable(completedTask, selectedCompletedTask)) {
                    if (selectedCompletedTask == null) {
                        GeneralSettings.getInstance().remove("display_setting_completed_task");
                    } else {
                        GeneralSettings.getInstance().putBoolean("display_setting_completed_task", selectedCompletedTask.booleanValue());
                    }
                    result.add("display_setting_completed_task");
                }
                // The calendarOvercount field is saved under the event_count_view_mode key;
                // loadSettings reads the same key.
                if (!ValueUtils.equalsNullable(calendarOvercount, selectedCalendarOvercount)) {
                    if (selectedCalendarOvercount == null) {
                        GeneralSettings.getInstance().remove("display_setting_event_count_view_mode");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_event_count_view_mode", selectedCalendarOvercount.value());
                    }
                    result.add("display_setting_event_count_view_mode");
                }
                // Saved under the event_count_view_type key; it pairs with calendarOvercount on
                // the same screen.
                if (!ValueUtils.equalsNullable(calendarOvercountViewtype, selectedCalendarOvercountViewtype)) {
                    if (selectedCalendarOvercountViewtype == null) {
                        GeneralSettings.getInstance().remove("display_setting_event_count_view_type");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_event_count_view_type", selectedCalendarOvercountViewtype.value());
                    }
                    result.add("display_setting_event_count_view_type");
                }
                // FontSize stands for the calendar cell height here, under the
                // calendar_cell_height key.
                if (!ValueUtils.equalsNullable(calendarHeight, selectedCalendarHeight)) {
                    if (selectedCalendarHeight == null) {
                        GeneralSettings.getInstance().remove("display_setting_calendar_cell_height");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_calendar_cell_height", selectedCalendarHeight.value());
                    }
                    result.add("display_setting_calendar_cell_height");
                }
                if (!ValueUtils.equalsNullable(calendarEventColor, selectedCalendarEventColor)) {
                    if (selectedCalendarEventColor == null) {
                        GeneralSettings.getInstance().remove("display_setting_event_color_type");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_event_color_type", selectedCalendarEventColor.value());
                    }
                    result.add("display_setting_event_color_type");
                }
                // Integer comparison through equalsNullable. After a fresh load with the key
                // absent, the snapshot is null while the button falls back to 1, so saving writes
                // 1 and reports this key.
                if (!ValueUtils.equalsNullable(calendarMinimumWeek, selectedCalendarMinimumWeek)) {
                    if (selectedCalendarMinimumWeek == null) {
                        GeneralSettings.getInstance().remove("display_setting_calendar_minimum_week");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_calendar_minimum_week", selectedCalendarMinimumWeek.intValue());
                    }
                    result.add("display_setting_calendar_minimum_week");
                }
                // Same remove-or-putInt pattern as the other VisibilityMode settings stored as
                // ints.
                if (!ValueUtils.equalsNullable(calendarAttachIcon, selectedCalendarAttachIcon)) {
                    if (selectedCalendarAttachIcon == null) {
                        GeneralSettings.getInstance().remove("display_setting_calendar_attach_icon");
                    } else {
                        GeneralSettings.getInstance().putInt("display_setting_calendar_attach_icon", selectedCalendarAttachIcon.value());
                    }
                    result.add("display_setting_calendar_attach_icon");
                }
                // Only pageSelectMode decides whether the refill setting changed. The other fields
                // of the selected object were cloned from the snapshot, so they match. When it
                // differs, the whole object goes to saveRefillSetting, and the reported name is a
                // label not used by that call.
                if (!ValueUtils.equalsNullable(refillSetting == null ? null : refillSetting.pageSelectMode, selectedRefillSetting == null ? null : selectedRefillSetting.pageSelectMode)) {
                    GeneralSettings.getInstance().saveRefillSetting(selectedRefillSetting);
                    result.add("display_setting_selector_mode");
                }
                // loadSettings reads this key with default true, so a removed key reads as true.
                if (!ValueUtils.equalsNullable(calendarOutOfMonth, selectedCalendarOutOfMonth)) {
                    if (selectedCalendarOutOfMonth == null) {
                        GeneralSettings.getInstance().remove("display_setting_calendar_out_of_month");
                    } else {
                        GeneralSettings.getInstance().putBoolean("display_setting_calendar_out_of_month", selectedCalendarOutOfMonth);
                    }
                    result.add("display_setting_calendar_out_of_month");
                }
                // loadSettings reads this key with default false.
                if (!ValueUtils.equalsNullable(completableSchedule, selectedCompletableSchedule)) {
                    if (selectedCompletableSchedule == null) {
                        GeneralSettings.getInstance().remove("display_setting_completable_schedule");
                    } else {
                        GeneralSettings.getInstance().putBoolean("display_setting_completable_schedule", selectedCompletableSchedule);
                    }
                    result.add("display_setting_completable_schedule");
                }
                // The arabic calendar preference is compared and written only under an Arabic
                // locale. In other locales the stored value is left as it is, whatever the button
                // holds.
                if (LocaleHelper.isArabic(getActivity())) {
                    if (!ValueUtils.equalsNullable(arabicCalendar, selectedArabicCalendar)) {
                        if (selectedArabicCalendar == null) {
                            GeneralSettings.getInstance().remove("display_setting_arabic_calendar");
                        } else {
                            GeneralSettings.getInstance().putBoolean("display_setting_arabic_calendar", selectedArabicCalendar.booleanValue());
                        }
                        result.add("display_setting_arabic_calendar");
                    }
                }
                // An empty list means nothing differed from the snapshot.
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                super.onPostExecute(result);

                // By the time the task finishes, the fragment may no longer be attached; then
                // getActivity returns null and no result is set.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // A save with no changes reports RESULT_CANCELED, the same as the cancel
                    // button. Callers only get RESULT_OK when at least one key changed.
                    if (result == null || result.isEmpty()) {
                        activity.setResult(Activity.RESULT_CANCELED);
                    } else {
                        Intent intent = new Intent();
                        // The changed key names travel under "extra_effected_list", so the caller
                        // can refresh only what changed.
                        intent.putStringArrayListExtra("extra_effected_list", result);
                        activity.setResult(Activity.RESULT_OK, intent);
                    }
                    // The activity finishes in both branches once the result is set.
                    activity.finish();
                }
            }
        };
        // The task starts only after both snapshots are captured, so later UI changes cannot
        // affect what is compared.
        task.execute();
    }

    /**
     * 表示設定情報の読み込み処理を行います
     */
    private void loadSettings() {
        // Only a weak reference reaches the task, so the fragment can be collected while the read
        // runs. onPostExecute then finds null and drops the result.
        final WeakReference<DisplaySettingFragment> fragmentRef = new WeakReference<DisplaySettingFragment>(this);
        // The task's own fields carry the loaded values from doInBackground to onPostExecute.
        // Nothing is written to the fragment from the worker thread.
        new AsyncTask<Void, Void, Void>() {
            private LayoutSize textSize;
            private ToolbarPosition toolbarPosition;
            private VisibilityMode calendarAttachEvent;
            private VisibilityMode eventlistAttachCalendarName;
            private VisibilityMode eventlistAttachEditor;
            private DisplayCountLimit todoCount;
            private DisplayCountLimit importantCount;
            private Boolean googleCalendarColor;
            private Boolean completedTask;
            private Boolean arabicCalendar;
            private VisibilityMode calendarOvercount;
            private DecorationType calendarOvercountViewtype;
            private FontSize calendarHeight;
            private ColorTarget calendarEventColor;
            private Integer calendarMinimumWeek;
            private VisibilityMode calendarAttachIcon;
            private Boolean calendarOutOfMonth;
            private Boolean completableSchedule;
            // Created up front because loadRefillSetting fills this object in place instead of
            // returning one.
            private TimeviewRefillSetting refillSetting = new TimeviewRefillSetting();

            @Override
            protected Void doInBackground(Void... params) {
                // Each int setting is converted by its enum's valueOfSelf. What an absent key
                // produces depends on getIntegerSetting and valueOfSelf, and it becomes the
                // snapshot either way.
                this.textSize = LayoutSize.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_text_size"));
                this.toolbarPosition = ToolbarPosition.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_toolbar_position"));
                // Stored as a boolean, so only SHOW or HIDE can come back: true gives SHOW, false
                // or absent gives HIDE. This matches the two-item CalendarAttachEventAdapter.
                this.calendarAttachEvent = GeneralSettings.getInstance().getBoolean("show_event_detail_on_calendar", false) ? VisibilityMode.SHOW : VisibilityMode.HIDE;
                this.eventlistAttachCalendarName = VisibilityMode.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_eventlist_attach_calendar_name"));
                this.eventlistAttachEditor = VisibilityMode.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_eventlist_attach_editor"));
                this.todoCount = DisplayCountLimit.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_todo_count"));
                this.importantCount = DisplayCountLimit.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_important_count"));
                // These defaults become the snapshot. For example, with no completed_task key the
                // snapshot is true; if the user leaves the button on true, saveSettings sees no
                // change and writes nothing.
                this.googleCalendarColor = GeneralSettings.getInstance().getBoolean("display_setting_google_calendar_color", false);
                this.completedTask = GeneralSettings.getInstance().getBoolean("display_setting_completed_task", true);
                this.arabicCalendar = GeneralSettings.getInstance().getBoolean("display_setting_arabic_calendar", true);
                this.calendarOvercount = VisibilityMode.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_event_count_view_mode"));
                this.calendarOvercountViewtype = DecorationType.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_event_count_view_type"));
                this.calendarHeight = FontSize.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_calendar_cell_height"));
                this.calendarEventColor = ColorTarget.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_event_color_type"));
                // Guarded by contains so an absent key stays null instead of taking a default.
                // setCalendarMinimumWeek then shows position 0, the week value 1.
                this.calendarMinimumWeek = GeneralSettings.getInstance().contains("display_setting_calendar_minimum_week") ? GeneralSettings.getInstance().getIntegerSetting("display_setting_calendar_minimum_week") : null;
                this.calendarAttachIcon = VisibilityMode.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_calendar_attach_icon"));
                this.calendarOutOfMonth = GeneralSettings.getInstance().getBoolean("display_setting_calendar_out_of_month", true);
                this.completableSchedule = GeneralSettings.getInstance().getBoolean("display_setting_completable_schedule", false);
                // Fills the TimeviewRefillSetting created at the field declaration; its
                // pageSelectMode drives setSelectorMode below.
                GeneralSettings.getInstance().loadRefillSetting(this.refillSetting);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A collected fragment means the screen is gone, so the loaded values are dropped.
                DisplaySettingFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                // setValues stores the before-snapshot that saveSettings compares against; the
                // setX calls after it only move button selections. Until this runs, the snapshot
                // fields are null, so a save pressed earlier compares every selection against
                // null.
                fragment.setValues(textSize, toolbarPosition, calendarAttachEvent, eventlistAttachCalendarName, eventlistAttachEditor, todoCount, importantCount,
                        googleCalendarColor, completedTask, arabicCalendar, calendarOvercount, calendarOvercountViewtype, calendarHeight,
                        calendarEventColor, calendarMinimumWeek, calendarAttachIcon, refillSetting, calendarOutOfMonth, completableSchedule);
                // 変更前の値を復帰
                fragment.setTextSize(textSize); // 1 テキストサイズ
                fragment.setToolbarPosition(toolbarPosition); // o ツールバーの表示
                fragment.setCalendarAttachEvent(calendarAttachEvent); // 2 カレンダー画面の予定詳細表示
                fragment.setEventlistAttachCalendarName(eventlistAttachCalendarName); // 3 イベントリストの表示設定 = イベントリストへのカレンダー名表示
                fragment.setEventlistAttachEditor(eventlistAttachEditor); // 3 イベントリストの表示設定 = 編集者表示
                fragment.setTodoCount(todoCount); // 3 イベントリストの表示設定 = ToDoの表示数
                fragment.setImportantCount(importantCount); // 3 イベントリストの表示設定 = 重要な予定の表示数
                fragment.setGoogleCalendarColor(googleCalendarColor); // 4 GoogleカレンダーのカラーをJorteで使う
                fragment.setCompletedTask(completedTask); // 5 完了タスクを表示する
                fragment.setArabicCalendar(arabicCalendar); // 6 アラビア暦を使う
                fragment.setCalendarOvercount(calendarOvercount); // 7 カレンダー画面の予定数表示（アイコン表示）
                fragment.setCalendarOvercountViewtype(calendarOvercountViewtype); // o 予定数表示形式
                fragment.setCalendarHeight(calendarHeight); // 8 カレンダーのセルの高さ
                fragment.setCalendarEventColor(calendarEventColor); // 9 カレンダー画面の予定表示
                fragment.setCalendarMinimumWeek(calendarMinimumWeek); // o カレンダーの最小表示週
                fragment.setCalendarAttachIcon(calendarAttachIcon); // 10 スケジュール画面，ホーム画面のカレンダー表示
                fragment.setSelectorMode(refillSetting); // 13 タイムビュー画面の表示 = 期間ページ選択
                fragment.setCalendarOutOfMonth(calendarOutOfMonth); // 14 月カレンダーの表示 = 前後月の編集
                fragment.setCompletableSchedule(completableSchedule); // 13 タイムビュー画面の表示 = 完了済みマーク表示
            }
        }.execute();
    }

    /**
     * 変更値のキャッシュを更新します
     *
     * @param textSize {@link #textSize}
     * @param toolbarPosition {@link #toolbarPosition}
     * @param calendarAttachEvent {@link #calendarAttachEvent}
     * @param eventlistAttachCalendarName {@link #eventlistAttachCalendarName}
     * @param eventlistAttachEditor {@link #eventlistAttachEditor}
     * @param todoCount {@link #todoCount}
     * @param importantCount {@link #importantCount}
     * @param googleCalendarColor {@link #googleCalendarColor}
     * @param completedTask {@link #completedTask}
     * @param arabicCalendar {@link #arabicCalendar}
     * @param calendarOvercount {@link #calendarOvercount}
     * @param calendarOvercountViewtype {@link #calendarOvercountViewtype}
     * @param calendarHeight {@link #calendarHeight}
     * @param calendarEventColor {@link #calendarEventColor}
     * @param calendarMinimumWeek {@link #calendarMinimumWeek}
     * @param calendarAttachIcon {@link #calendarAttachIcon}
     * @param refillSetting {@link #refillSetting}
     * @param calendarOutOfMonth {@link #calendarOutOfMonth}
     * @param completableSchedule {@link #completableSchedule}
     */
    private void setValues(LayoutSize textSize, ToolbarPosition toolbarPosition, VisibilityMode calendarAttachEvent, VisibilityMode eventlistAttachCalendarName, VisibilityMode eventlistAttachEditor,
            DisplayCountLimit todoCount, DisplayCountLimit importantCount, Boolean googleCalendarColor, Boolean completedTask, Boolean arabicCalendar,
            VisibilityMode calendarOvercount, DecorationType calendarOvercountViewtype, FontSize calendarHeight, ColorTarget calendarEventColor, Integer calendarMinimumWeek,
            VisibilityMode calendarAttachIcon, TimeviewRefillSetting refillSetting, Boolean calendarOutOfMonth, Boolean completableSchedule) {
        // 1 テキストサイズ
        this.textSize = textSize;
        // o ツールバー位置
        this.toolbarPosition = toolbarPosition;
        // 2 カレンダー画面の予定詳細表示
        this.calendarAttachEvent = calendarAttachEvent;
        // 3 イベントリストの表示設定 = イベントリストへのカレンダー名表示
        this.eventlistAttachCalendarName = eventlistAttachCalendarName;
        // 3 イベントリストの表示設定 = 編集者表示
        this.eventlistAttachEditor = eventlistAttachEditor;
        // 3 イベントリストの表示設定 = ToDoの表示数
        this.todoCount = todoCount;
        // 3 イベントリストの表示設定 = 重要な予定の表示数
        this.importantCount = importantCount;
        // 4 GoogleカレンダーのカラーをJorteで使う
        this.googleCalendarColor = googleCalendarColor;
        // 5 完了タスクを表示する
        this.completedTask = completedTask;
        // 6 アラビア暦を使う
        this.arabicCalendar = arabicCalendar;
        // 7 カレンダー画面の予定数表示（アイコン表示）
        this.calendarOvercount = calendarOvercount;
        // o 予定数の表示形式
        this.calendarOvercountViewtype = calendarOvercountViewtype;
        // 8 カレンダーのセルの高さ
        this.calendarHeight = calendarHeight;
        // 9 カレンダー画面の予定表示
        this.calendarEventColor = calendarEventColor;
        // o カレンダーの最小表示週
        this.calendarMinimumWeek = calendarMinimumWeek;
        // 10 スケジュール画面，ホーム画面のカレンダー表示
        this.calendarAttachIcon = calendarAttachIcon;
        // 13 タイムビュー画面の表示 = 期間ページ選択
        this.refillSetting = refillSetting;
        // 14 月カレンダー画面における前後月の表示
        this.calendarOutOfMonth = calendarOutOfMonth;
        // 13 タイムビュー画面での完了済みマーク表示
        this.completableSchedule = completableSchedule;
    }

    /**
     * Returns null if the button is missing, its adapter is not a TextSizeAdapter, it is GONE, or
     * its selected item is not a LayoutSize. Otherwise it returns the selected LayoutSize.
     */
    private LayoutSize getSelectedTextSize() {
        JOptionButton button;
        Object item;
        return !(((button=this.textSizeButton) == null ? null : button.getAdapter()) instanceof TextSizeAdapter) ? null
            : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof LayoutSize) ? null : (LayoutSize)item;
    }

    /**
     * Same null rules as getSelectedTextSize, checked against ToolbarPositionAdapter and
     * ToolbarPosition.
     */
    private ToolbarPosition getSelectedToolbarPosition() {
        JOptionButton button;
        Object item;
        return !(((button=this.toolbarPositionButton) == null ? null : button.getAdapter()) instanceof ToolbarPositionAdapter) ? null
                : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof ToolbarPosition) ? null : (ToolbarPosition)item;
    }

    /**
     * Shared reader for every VisibilityMode button. It accepts any OptionAdapter subclass, so the
     * two-value and three-value lists go through the same path.
     */
    private VisibilityMode getSelectedOption(JOptionButton optionButton) {
        JOptionButton button;
        Object item;
        return !(((button=optionButton) == null ? null : button.getAdapter()) instanceof OptionAdapter) ? null
                : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof VisibilityMode) ? null : (VisibilityMode)item;
    }

    /**
     * Thin wrapper so saveSettings can read each setting by name; the null rules are those of
     * getSelectedOption.
     */
    private VisibilityMode getSelectedCalendarAttachEvent() {
        return getSelectedOption(this.calendarAttachEventButton);
    }

    private VisibilityMode getSelectedEventlistAttachCalendarName() {
        return getSelectedOption(this.eventlistAttachCalendarNameButton);
    }

    private VisibilityMode getSelectedEventlistAttachEditor() {
        return getSelectedOption(this.eventlistAttachEditorButton);
    }

    /**
     * Shared reader for the two DisplayCountLimit buttons; it accepts any CountOptionAdapter
     * subclass.
     */
    private DisplayCountLimit getSelectedCount(JOptionButton countButton) {
        JOptionButton button;
        Object item;
        return !(((button=countButton) == null ? null : button.getAdapter()) instanceof CountOptionAdapter) ? null
                : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof DisplayCountLimit) ? null : (DisplayCountLimit)item;
    }

    private DisplayCountLimit getSelectedTodoCount() {
        return getSelectedCount(this.todoCountButton);
    }

    private DisplayCountLimit getSelectedImportantCount() {
        return getSelectedCount(this.importantCountButton);
    }

    /**
     * The selected PageSelectMode is checked the same way as the other getters; a GONE or
     * unmatched button yields a null mode.
     */
    private TimeviewRefillSetting getSelectedSelectorMode() {
        JOptionButton button;
        Object item;
        TimeviewPanel.PageSelectMode pageSelectMode
                = !(((button=this.selectorModeButton) == null ? null : button.getAdapter()) instanceof SelectorModeAdapter) ? null
                    : button.getVisibility() == View.GONE ? null
                    : !((item=button.getSelectedItem()) instanceof TimeviewPanel.PageSelectMode) ? null : (TimeviewPanel.PageSelectMode)item;
        // The snapshot is cloned rather than modified, so this.refillSetting keeps the
        // before-value that saveSettings compares against. A null snapshot gets a fresh default
        // object, so the result is never null.
        TimeviewRefillSetting result = this.refillSetting == null ? new TimeviewRefillSetting() : this.refillSetting.clone();
        // Only the mode's value() is stored. setSelectorMode maps it back with
        // PageSelectMode.valueOfSelf, and null means no mode chosen.
        result.pageSelectMode = pageSelectMode == null ? null : pageSelectMode.value();
        return result;
    }

    /**
     * Shared reader for all Boolean buttons through the common BooleanOptionAdapter type.
     */
    private Boolean getSelectedBoolean(JOptionButton optionButton) {
        JOptionButton button;
        Object item;
        return !(((button=optionButton) == null ? null : button.getAdapter()) instanceof BooleanOptionAdapter) ? null
                : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof Boolean) ? null : (Boolean)item;
    }

    private Boolean getSelectedGoogleCalendarColor() {
        return getSelectedBoolean(this.googleCalendarColorButton);
    }

    private Boolean getSelectedCompletedTask() {
        return getSelectedBoolean(this.completedTaskButton);
    }

    private Boolean getSelectedArabicCalendar() {
        return getSelectedBoolean(this.arabicCalendarButton);
    }

    private VisibilityMode getSelectedCalendarOvercount() {
        return getSelectedOption(this.calendarOvercountButton);
    }

    /**
     * Same null rules as the other getters, checked against CalendarOvercountViewtypeAdapter and
     * DecorationType.
     */
    private DecorationType getSelectedCalendarOvercountViewtype() {
        JOptionButton button;
        Object item;
        return !(((button=this.calendarOvercountViewtypeButton) == null ? null : button.getAdapter()) instanceof CalendarOvercountViewtypeAdapter) ? null
                : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof DecorationType) ? null : (DecorationType)item;
    }

    /**
     * Same null rules, checked against CalendarHeightAdapter and FontSize.
     */
    private FontSize getSelectedCalendarHeight() {
        JOptionButton button;
        Object item;
        return !(((button=this.calendarHeightButton) == null ? null : button.getAdapter()) instanceof CalendarHeightAdapter) ? null
                : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof FontSize) ? null : (FontSize)item;
    }

    /**
     * Same null rules, checked against CalendarEventColorAdapter and ColorTarget.
     */
    private ColorTarget getSelectedCalendarEventColor() {
        JOptionButton button;
        Object item;
        return !(((button=this.calendarEventColorButton) == null ? null : button.getAdapter()) instanceof CalendarEventColorAdapter) ? null
                : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof ColorTarget) ? null : (ColorTarget)item;
    }

    /**
     * Same null rules, checked against CalendarMinimumWeekAdapter; the result is one of 1, 2 or 3
     * or null.
     */
    private Integer getSelectedCalendarMinimumWeek() {
        JOptionButton button;
        Object item;
        return !(((button=this.calendarMinimumDisplayWeekButton) == null ? null : button.getAdapter()) instanceof CalendarMinimumWeekAdapter) ? null
                : button.getVisibility() == View.GONE ? null
                : !((item=button.getSelectedItem()) instanceof Integer) ? null : (Integer)item;
    }

    private VisibilityMode getSelectedCalendarAttachIcon() {
        return getSelectedOption(this.calendarAttachIconButton);
    }

    private Boolean getSelectedCalendarOutOfMonth() {
        return getSelectedBoolean(this.calendarOutOfMonthButton);
    }

    private Boolean getSelectedCompletableSchedule() {
        return getSelectedBoolean(this.completableScheduleButton);
    }

    /**
     * Sets the text-size selection from a LayoutSize. It does nothing if the button or its adapter
     * type is wrong.
     */
    private void setTextSize(LayoutSize value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=this.textSizeButton) == null ? null : button.getAdapter())) instanceof TextSizeAdapter)) {
            return;
        }
        // A null value, or a value getPosition cannot find, gives a negative index. This falls
        // back to position 0, which is the first of LayoutSize.values().
        int index = value == null ? -1 : ((TextSizeAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Same as setTextSize, for the toolbar-position button and ToolbarPositionAdapter.
     */
    private void setToolbarPosition(ToolbarPosition value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=this.toolbarPositionButton) == null ? null : button.getAdapter())) instanceof ToolbarPositionAdapter)) {
            return;
        }
        int index = value == null ? -1 : ((ToolbarPositionAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Shared setter for every VisibilityMode button. Because each adapter has its own list, the
     * same value lands at different positions: SHOW is position 0 in CalendarAttachEventAdapter
     * but position 1 in CalendarOvercountAdapter.
     */
    private void setSelectedOption(JOptionButton optionButton, VisibilityMode value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=optionButton) == null ? null : button.getAdapter())) instanceof OptionAdapter)) {
            return;
        }
        // Unmatched or null values fall back to position 0, the first entry of that button's list.
        int index = value == null ? -1 : ((OptionAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    private void setCalendarAttachEvent(VisibilityMode value) {
        setSelectedOption(this.calendarAttachEventButton, value);
    }

    private void setEventlistAttachCalendarName(VisibilityMode value) {
        setSelectedOption(this.eventlistAttachCalendarNameButton, value);
    }

    private void setEventlistAttachEditor(VisibilityMode value) {
        setSelectedOption(this.eventlistAttachEditorButton, value);
    }

    /**
     * Shared setter for the DisplayCountLimit buttons; an unknown or null value falls back to
     * position 0.
     */
    private void setSelectedCount(JOptionButton countButton, DisplayCountLimit value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=countButton) == null ? null : button.getAdapter())) instanceof CountOptionAdapter)) {
            return;
        }
        int index = value == null ? -1 : ((CountOptionAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    private void setTodoCount(DisplayCountLimit value) {
        setSelectedCount(this.todoCountButton, value);
    }

    private void setImportantCount(DisplayCountLimit value) {
        setSelectedCount(this.importantCountButton, value);
    }

    /**
     * Sets the selection from the refill setting's stored mode. It does nothing unless the button
     * uses SelectorModeAdapter.
     */
    private void setSelectorMode(TimeviewRefillSetting value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=this.selectorModeButton) == null ? null : button.getAdapter())) instanceof SelectorModeAdapter)) {
            return;
        }
        // The stored value is mapped back through valueOfSelf. A mode not in the adapter's four
        // entries, such as FILTER, gets a negative position and falls back to position 0, NONE.
        TimeviewPanel.PageSelectMode pageSelectMode = value == null ? null : TimeviewPanel.PageSelectMode.valueOfSelf(value.pageSelectMode);
        int index = pageSelectMode == null ? -1 : ((SelectorModeAdapter) adapter).getPosition(pageSelectMode);
        button.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Shared setter for Boolean buttons. Every Boolean adapter here lists true first, so null
     * falls back to position 0, which shows true.
     */
    private void setSelectedBoolean(JOptionButton optionButton, Boolean value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=optionButton) == null ? null : button.getAdapter())) instanceof BooleanOptionAdapter)) {
            return;
        }
        int index = value == null ? -1 : ((BooleanOptionAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    private void setGoogleCalendarColor(Boolean value) {
        setSelectedBoolean(this.googleCalendarColorButton, value);
    }

    private void setCompletedTask(Boolean value) {
        setSelectedBoolean(this.completedTaskButton, value);
    }

    private void setArabicCalendar(Boolean value) {
        setSelectedBoolean(this.arabicCalendarButton, value);
    }

    private void setCalendarOvercount(VisibilityMode value) {
        setSelectedOption(this.calendarOvercountButton, value);
    }

    /**
     * Same fallback rule, for the DecorationType button; null or unknown selects the first of
     * DecorationType.values().
     */
    private void setCalendarOvercountViewtype(DecorationType value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=this.calendarOvercountViewtypeButton) == null ? null : button.getAdapter())) instanceof CalendarOvercountViewtypeAdapter)) {
            return;
        }
        int index = value == null ? -1 : ((CalendarOvercountViewtypeAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Same fallback rule, for the calendar height button and FontSize.values().
     */
    private void setCalendarHeight(FontSize value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=this.calendarHeightButton) == null ? null : button.getAdapter())) instanceof CalendarHeightAdapter)) {
            return;
        }
        int index = value == null ? -1 : ((CalendarHeightAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Same fallback rule, for the event color button and ColorTarget.values().
     */
    private void setCalendarEventColor(ColorTarget value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=this.calendarEventColorButton) == null ? null : button.getAdapter())) instanceof CalendarEventColorAdapter)) {
            return;
        }
        int index = value == null ? -1 : ((CalendarEventColorAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Positions follow the adapter's list {1,2,3}: 1 selects position 0, 2 selects 1, 3 selects 2.
     * Null, or a stored value outside that list, selects position 0, the week value 1.
     */
    private void setCalendarMinimumWeek(Integer value) {
        JOptionButton button;
        SpinnerAdapter adapter;
        if (!((adapter=((button=this.calendarMinimumDisplayWeekButton) == null ? null : button.getAdapter())) instanceof CalendarMinimumWeekAdapter)) {
            return;
        }
        int index = value == null ? -1 : ((CalendarMinimumWeekAdapter) adapter).getPosition(value);
        button.setSelection(index < 0 ? 0 : index);
    }

    private void setCalendarAttachIcon(VisibilityMode value) {
        setSelectedOption(this.calendarAttachIconButton, value);
    }

    private void setCalendarOutOfMonth(Boolean value) {
        setSelectedBoolean(this.calendarOutOfMonthButton, value);
    }

    private void setCompletableSchedule(Boolean value) {
        setSelectedBoolean(this.completableScheduleButton, value);
    }

    /**
     * Lists every LayoutSize in declaration order, and that order sets the positions the text-size
     * setter uses. formatItem returns an empty label for any constant it does not name.
     */
    private class TextSizeAdapter extends SpinnerArrayAdapter<LayoutSize> {
        public TextSizeAdapter(Context context) {
            super(context, LayoutSize.values());
        }

        @Override
        public String formatItem(int position, LayoutSize size) {
            switch (size) {
                case SMALL:
                    return getContext().getString(R.string.small);
                case MEDIUM:
                    return getContext().getString(R.string.middle);
                case LARGE:
                    return getContext().getString(R.string.large);
            }
            return "";
        }
    }
    /**
     * Lists every ToolbarPosition; getSelectedToolbarPosition and setToolbarPosition depend on
     * this exact class.
     */
    private class ToolbarPositionAdapter extends SpinnerArrayAdapter<ToolbarPosition> {
        public ToolbarPositionAdapter(Context context) {
            super(context, ToolbarPosition.values());
        }

        @Override
        public String formatItem(int position, ToolbarPosition toolbarPosition) {
            switch (toolbarPosition) {
                case TOP:
                    return getContext().getString(R.string.settings__display_toolbar_position_top);
                case BOTTOM:
                    return getContext().getString(R.string.settings__display_toolbar_position_bottom);
                case HIDE:
                    return getContext().getString(R.string.settings__display_toolbar_position_hide);
            }
            return "";
        }
    }

    /**
     * Offers only SHOW and HIDE, because this setting is persisted as a boolean that can map back
     * to only those two.
     */
    private class CalendarAttachEventAdapter extends OptionAdapter {
        public CalendarAttachEventAdapter(Context context) {
            super(context, new VisibilityMode[] {
                VisibilityMode.SHOW,
                VisibilityMode.HIDE,
            });
        }
    }

    /**
     * Offers every VisibilityMode, labelled by OptionAdapter.formatItem.
     */
    private class EventlistAttachCalendarNameAdapter extends OptionAdapter {
        public EventlistAttachCalendarNameAdapter(Context context) {
            super(context, VisibilityMode.values());
        }
    }

    private class EventlistAttachEditorAdapter extends OptionAdapter {
        public EventlistAttachEditorAdapter(Context context) {
            super(context, VisibilityMode.values());
        }
    }

    /**
     * Offers every DisplayCountLimit, labelled by CountOptionAdapter.formatItem.
     */
    private class TodoCountAdapter extends CountOptionAdapter {
        public TodoCountAdapter(Context context) {
            super(context, DisplayCountLimit.values());
        }
    }

    private class ImportantCountAdapter extends CountOptionAdapter {
        public ImportantCountAdapter(Context context) {
            super(context, DisplayCountLimit.values());
        }
    }

    /**
     * Common base for the VisibilityMode adapters; getSelectedOption and setSelectedOption check
     * against it. Subclasses may override formatItem with their own labels.
     */
    private abstract class OptionAdapter extends SpinnerArrayAdapter<VisibilityMode> {
        public OptionAdapter(Context context, VisibilityMode[] visibilityModes) {
            super(context, visibilityModes);
        }

        @Override
        public String formatItem(int position, VisibilityMode visibilityMode) {
            switch (visibilityMode) {
                case AUTO:
                    return getContext().getString(R.string.settings__display_auto);
                case SHOW:
                    return getContext().getString(R.string.settings__display_show);
                case HIDE:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Common base for the DisplayCountLimit adapters, also the type checked by getSelectedCount
     * and setSelectedCount.
     */
    private abstract class CountOptionAdapter extends SpinnerArrayAdapter<DisplayCountLimit> {
        public CountOptionAdapter(Context context, DisplayCountLimit[] values) {
            super(context, values);
        }

        @Override
        public String formatItem(int position, DisplayCountLimit displayCountLimit) {
            // NONE and ALL get fixed labels; every other limit is formatted with its numeric
            // value(). For example, a limit whose value() is 5 gets the item_count string filled
            // with 5.
            switch (displayCountLimit) {
                case NONE:
                    return getContext().getString(R.string.settings__display_hide);
                case ALL:
                    return getContext().getString(R.string.settings__display_item_all);
            }
            return getContext().getString(R.string.settings__display_item_count, displayCountLimit.value());
        }
    }

    /**
     * Offers four page-select modes. The switch also labels FILTER, but FILTER is not in the list,
     * so the user cannot pick it here.
     */
    private class SelectorModeAdapter extends SpinnerArrayAdapter<TimeviewPanel.PageSelectMode> {
        public SelectorModeAdapter(Context context) {
            super(context, new TimeviewPanel.PageSelectMode[] {
                    TimeviewPanel.PageSelectMode.NONE,
                    TimeviewPanel.PageSelectMode.MONTH,
                    TimeviewPanel.PageSelectMode.DAY,
                    TimeviewPanel.PageSelectMode.CALENDAR,
            });
        }

        @Override
        public String formatItem(int position, TimeviewPanel.PageSelectMode pageSelectMode) {
            switch (pageSelectMode) {
                case NONE:
                    return getContext().getString(R.string.settings__display_selector_mode_hide);
                case MONTH:
                    return getContext().getString(R.string.settings__display_selector_mode_month);
                case DAY:
                    return getContext().getString(R.string.settings__display_selector_mode_day);
                case CALENDAR:
                    return getContext().getString(R.string.settings__display_selector_mode_calendar);
                case FILTER:
                    return getContext().getString(R.string.settings__display_selector_mode_filter);
            }
            return "";
        }
    }

    /**
     * All Boolean adapters put true at position 0 and false at position 1, which
     * setSelectedBoolean relies on for its fallback.
     */
    private class GoogleCalendarColorAdapter extends BooleanOptionAdapter {
        public GoogleCalendarColorAdapter(Context context) {
            super(context, new Boolean[] {
                true,
                false,
            });
        }

        @Override
        public String formatItem(int position, Boolean aBoolean) {
            if (aBoolean != null) {
                return getContext().getString(aBoolean.booleanValue() ?
                        R.string.settings__display_google_calendar_color_use
                        : R.string.settings__display_google_calendar_color_unuse);
            }
            return "";
        }
    }

    /**
     * Labels true and false as show and hide; the same two-entry order as the other Boolean
     * adapters.
     */
    private class CompletedTaskAdapter extends BooleanOptionAdapter {
        public CompletedTaskAdapter(Context context) {
            super(context, new Boolean[] {
                true,
                false,
            });
        }

        @Override
        public String formatItem(int position, Boolean aBoolean) {
            if (aBoolean != null) {
                return getContext().getString(aBoolean.booleanValue() ?
                        R.string.settings__display_show
                        : R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Labels true and false with the right-to-left and left-to-right strings; the button is shown
     * only under an Arabic locale.
     */
    private class ArabicCalendarAdapter extends BooleanOptionAdapter {
        public ArabicCalendarAdapter(Context context) {
            super(context, new Boolean[] {
                true,
                false,
            });
        }

        @Override
        public String formatItem(int position, Boolean aBoolean) {
            if (aBoolean != null) {
                return getContext().getString(aBoolean.booleanValue() ?
                        R.string.settings__display_arabic_calendar_r_to_l
                        : R.string.settings__display_arabic_calendar_l_to_r);
            }
            return "";
        }
    }

    /**
     * Show and hide labels, for the timeview completed-mark setting.
     */
    private class CompletableScheduleAdapter extends BooleanOptionAdapter {
        public CompletableScheduleAdapter(Context context) {
            super(context, new Boolean[] {
                true,
                false,
            });
        }

        @Override
        public String formatItem(int position, Boolean aBoolean) {
            if (aBoolean != null) {
                return getContext().getString(aBoolean.booleanValue() ?
                        R.string.settings__display_show
                        : R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Show and hide labels, for the month calendar out-of-month setting.
     */
    private class CalendarOutOfMonthAdapter extends BooleanOptionAdapter {
        public CalendarOutOfMonthAdapter(Context context) {
            super(context, new Boolean[] {
                true,
                false,
            });
        }

        @Override
        public String formatItem(int position, Boolean aBoolean) {
            if (aBoolean != null) {
                return getContext().getString(aBoolean.booleanValue() ?
                        R.string.settings__display_show
                        : R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Offers AUTO, SHOW and HIDE with labels of its own that override OptionAdapter.formatItem.
     */
    private class CalendarOvercountAdapter extends OptionAdapter {
        public CalendarOvercountAdapter(Context context) {
            super(context, new VisibilityMode[] {
                VisibilityMode.AUTO,
                VisibilityMode.SHOW,
                VisibilityMode.HIDE,
            });
        }

        @Override
        public String formatItem(int position, VisibilityMode visibilityMode) {
            switch (visibilityMode) {
                case AUTO:
                    return getContext().getString(R.string.settings__display_calendar_overcount_auto);
                case SHOW:
                    return getContext().getString(R.string.settings__display_calendar_overcount_on);
                case HIDE:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Lists every DecorationType; only TEXT and MARK have labels, others show an empty string.
     */
    private class CalendarOvercountViewtypeAdapter extends SpinnerArrayAdapter<DecorationType> {
        public CalendarOvercountViewtypeAdapter(Context context) {
            super(context, DecorationType.values());
        }

        @Override
        public String formatItem(int position, DecorationType decorationType) {
            switch (decorationType) {
                case TEXT:
                    return getContext().getString(R.string.settings__display_calendar_overcount_viewtype_subinfo_count);
                case MARK:
                    return getContext().getString(R.string.settings__display_calendar_overcount_viewtype_subinfo_mark);
            }
            return "";
        }
    }

    /**
     * Lists every FontSize, here standing for calendar cell height labels.
     */
    private class CalendarHeightAdapter extends SpinnerArrayAdapter<FontSize> {
        public CalendarHeightAdapter(Context context) {
            super(context, FontSize.values());
        }

        @Override
        public String formatItem(int position, FontSize fontSize) {
            switch (fontSize) {
                case SMALL:
                    return getContext().getString(R.string.settings__display_calendar_height_small);
                case MEDIUM:
                    return getContext().getString(R.string.settings__display_calendar_height_medium);
                case LARGE:
                    return getContext().getString(R.string.settings__display_calendar_height_large);
            }
            return "";
        }
    }

    /**
     * Lists every ColorTarget with a label for each of the three named styles.
     */
    private class CalendarEventColorAdapter extends SpinnerArrayAdapter<ColorTarget> {
        public CalendarEventColorAdapter(Context context) {
            super(context, ColorTarget.values());
        }

        @Override
        public String formatItem(int position, ColorTarget colorTarget) {
            switch (colorTarget) {
                case TEXT_COLOR:
                    return getContext().getString(R.string.settings__display_calendar_event_color_height_text);
                case COLOR_BAR:
                    return getContext().getString(R.string.settings__display_calendar_event_color_height_sidebar);
                case COLOR_BOX:
                    return getContext().getString(R.string.settings__display_calendar_event_color_height_box);
            }
            return "";
        }
    }

    /**
     * The offered weeks are the boxed integers 1, 2 and 3; the switch unboxes each to pick its
     * label.
     */
    private class CalendarMinimumWeekAdapter extends SpinnerArrayAdapter<Integer> {
        public CalendarMinimumWeekAdapter(Context context) {
            super(context, new Integer[] {1,2,3});
        }

        @Override
        public String formatItem(int position, Integer integer) {
            switch (integer) {
                case 1:
                    return getContext().getString(R.string.settings__display_calendar_minimum_display_week_1);
                case 2:
                    return getContext().getString(R.string.settings__display_calendar_minimum_display_week_2);
                case 3:
                    return getContext().getString(R.string.settings__display_calendar_minimum_display_week_3);
            }
            return "";
        }
    }

    /**
     * Offers AUTO, SHOW and HIDE with its own labels, used for the calendar attach-icon setting.
     */
    private class CalendarAttachIconAdapter extends OptionAdapter {
        public CalendarAttachIconAdapter(Context context) {
            super(context, new VisibilityMode[] {
                    VisibilityMode.AUTO,
                    VisibilityMode.SHOW,
                    VisibilityMode.HIDE,
            });
        }

        @Override
        public String formatItem(int position, VisibilityMode visibilityMode) {
            switch (visibilityMode) {
                case AUTO:
                    return getContext().getString(R.string.settings__display_calendar_attach_icon_auto);
                case SHOW:
                    return getContext().getString(R.string.settings__display_calendar_attach_icon_on);
                case HIDE:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Declares no formatItem itself; each subclass supplies its own true/false labels. It exists
     * as the shared type that getSelectedBoolean and setSelectedBoolean check.
     */
    private abstract class BooleanOptionAdapter extends SpinnerArrayAdapter<Boolean> {
        public BooleanOptionAdapter(Context context, Boolean[] values) {
            super(context, values);
        }
    }

}
