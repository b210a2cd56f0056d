/*
 * Lets the user edit the stored options of one app widget whose id comes from the fragment
 * arguments. onCreateView inflates the layout, gives each option button an adapter over an enum or
 * a color or font list, restores the saved choices from loadSettings, and hides the day options
 * when the chosen display type has no events. The four enum getters and the set*Selection helpers
 * translate between spinner positions and the enums' values. Pressing the setting button makes
 * onClick read every option back, issue one content-resolver update per key, and ask a
 * BaseWidgetConfigActivity host to set up the widget and finish with RESULT_OK; cancel only
 * finishes the activity.
 */
package com.quatefen.open.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import com.quatefen.open.appwidget.setting.DayPosition;
import com.quatefen.open.appwidget.setting.ItemType;
import com.quatefen.open.appwidget.setting.WeekDay;
import com.quatefen.open.appwidget.setting.WidgetSize;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.open.view.adapter.CalendarColorListAdapter;
import com.quatefen.open.view.adapter.FontListAdapter;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.util.Map;

/**
 * Configuration screen for one list widget: it loads that widget's stored settings into option
 * buttons and, on "setting", writes every option back through QuatefenWidgetDataProvider before
 * finishing the host activity.
 */
public class WidgetConfigFragment extends BaseWidgetConfigFragment implements View.OnClickListener {
    /**
     * インスタンスの生成
     */
    public static WidgetConfigFragment newInstance(int appWidgetId) {
        final Bundle args = new Bundle();
        // The "title" entry holds a string resource id, not the text itself.
        args.putInt("title", R.string.setting);
        // The widget id travels in the argument bundle, so it is still there when the system
        // recreates the fragment from its saved state.
        args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        final WidgetConfigFragment fragment = new WidgetConfigFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private JOptionButton displayTypes;
    private JButton settingButton;
    private JButton cancelButton;
    /**
     * displayDay, displayDayCount and their two title views are shown or hidden together by
     * updateDayVisibility, and a hidden button makes its getter return null.
     */
    private JOptionButton displayDay;
    private JTextView displayDayTitle;
    private JOptionButton displayDayCount;
    private JTextView displayDayCountTitle;
    private JOptionButton textSize;
    private JOptionButton displayAlpha;
    private JOptionButton displayColorset;
    private JOptionButton displayFont;

    /**
     * The screen takes the app theme: ToolbarBinder binds it in BaseFragment.onViewCreated, so
     * nothing is prepared before the layout exists.
     */
    private void initTheme() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_widget_list_config, container, false);

        //共通レイアウト
        initTheme();

        //レイアウト
        displayTypes = (JOptionButton) view.findViewById(R.id.display_types);
        displayDay = (JOptionButton) view.findViewById(R.id.display_day);
        displayDayTitle = (JTextView) view.findViewById(R.id.display_day_title);
        displayDayCount = (JOptionButton) view.findViewById(R.id.display_day_count);
        displayDayCountTitle = (JTextView) view.findViewById(R.id.display_day_count_title);
        textSize = (JOptionButton) view.findViewById(R.id.text_size);
        displayAlpha = (JOptionButton) view.findViewById(R.id.display_alpha);
        displayColorset = (JOptionButton) view.findViewById(R.id.display_colorset);
        displayFont = (JOptionButton) view.findViewById(R.id.display_font);
        // The adapters must be set before the set*Selection calls below, since each of those
        // returns without selecting anything when its button's adapter is not of the expected
        // type.
        displayTypes.setAdapter(new DisplayTypeAdapter(getActivity()));
        displayDay.setAdapter(new DayTypeAdapter(getActivity()));
        displayDayCount.setAdapter(new DayCountAdapter(getActivity()));
        textSize.setAdapter(new TextSizeAdapter(getActivity()));
        displayAlpha.setAdapter(new TransparencyAdapter(getActivity()));
        displayColorset.setAdapter(new CalendarColorListAdapter(getActivity(), true));
        displayFont.setAdapter(new FontListAdapter(getActivity(), false, true));
        settingButton = (JButton) view.findViewById(R.id.setting);
        cancelButton = (JButton) view.findViewById(R.id.cancel);
        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        //設定値反映
        Map<String, String> settings = loadSettings(getActivity(), getAppWidgetId());
        // A key absent from the map gives null here; the setters then fall back to a default
        // position when no matching item is found in the adapter.
        setDisplayTypeSelection(settings.get("display_types"));
        setDaySelection(settings.get("display_day"));
        setDayCountSelection(settings.get("display_day_count"));
        setTextSizeSelection(settings.get("text_size"));
        selectTransparency(displayAlpha, settings.get("display_alpha"));
        selectColorSet(displayColorset, settings.get("display_colorset"));
        selectFont(displayFont, settings.get("display_font"));

        //表示タイプにイベントが含まれない場合は「表示する日」を非表示とする
        updateDayVisibility();
        // The listener is attached only after the saved selections are restored, and it keeps the
        // day options in step each time the user picks another display type.
        displayTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The visibility check is posted to the current thread's looper instead of running
                // inline, so it runs after onItemSelected has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateDayVisibility();
                    }
                });
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // テーマを取得する
        if (ThemeManager.getInstance().hasTheme()) {
            Theme theme = ThemeManager.getInstance().getThemeSource().getCurrentTheme();
            // Only a theme that is a ThemeDescriptor can hide options; any other Theme leaves both
            // the color-set and font pickers visible.
            if (theme instanceof ThemeDescriptor) {
                // When the theme supplies its own color set, both the label and the picker are
                // hidden, which also leaves that picker out of the visible layout.
                if (theme.hasColorSet()) {
                    // 使用カラー設定を非表示
                    int[] hideColorset = new int[] { R.id.label_display_colorset, R.id.display_colorset };
                    for (int layoutId : hideColorset) {
                        View target = view.findViewById(layoutId);
                        // A layout without one of these ids is skipped instead of throwing.
                        if(target != null) {
                            target.setVisibility(View.GONE);
                        }
                    }
                }
                // When the theme supplies its own font, the font label and picker are hidden the
                // same way.
                if (theme.hasFont()) {
                    // 使用フォント設定を非表示
                    int[] hideFont = new int[] { R.id.label_display_font, R.id.display_font };
                    for (int layoutId : hideFont) {
                        View target = view.findViewById(layoutId);
                        if(target != null) {
                            target.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        return view;
    }

    /**
     * 表示タイプにイベントが含まれない場合は「表示する日」を非表示とする
     */
    private void updateDayVisibility() {
        // A null type value, as when the type picker is hidden or holds no ItemType, keeps the day
        // options visible.
        Integer typeValue = getDisplayTypeValue();
        // For example, picking a type whose isEvent() is false hides all four day views, and the
        // next save then stores null for display_day and display_day_count.
        boolean isVisible = (typeValue == null) || ItemType.valueOfSelf(typeValue).isEvent();
        displayDay.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        displayDayTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        displayDayCount.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        displayDayCountTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        int id = (v == null ? -1 : v.getId());
        switch (id) {
            case R.id.cancel:
                getActivity().finish();
                break;
            case R.id.setting:
                // One ContentValues object is reused for all seven writes; clearing it before each
                // write keeps a key's value from leaking into the next row.
                ContentValues values = new ContentValues();
                WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
                // Each row carries the widget id, the setting key, a type code and the value.
                values.clear();
                values.put("appwidget_id", getAppWidgetId());
                values.put("key", "display_types");
                // The four enum-backed values and the transparency use type 2, while color set and
                // font below use type 1.
                values.put("type", 2);
                // The value can be null when the type picker is hidden or has no ItemType
                // selected.
                values.put("value", getDisplayTypeValue());
                // Each setting is written by its own update on a PUT URI built from the widget id
                // and the key.
                getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_types"), values, null, null);
                values.clear();
                values.put("appwidget_id", getAppWidgetId());
                values.put("key", "display_day");
                values.put("type", 2);
                // getDayValue returns null while the day picker is hidden, so a null value is
                // written for this key.
                values.put("value", getDayValue());
                getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_day"), values, null, null);
                values.clear();
                values.put("appwidget_id", getAppWidgetId());
                values.put("key", "display_day_count");
                values.put("type", 2);
                // Like display_day, this value is null whenever updateDayVisibility has hidden the
                // day-count picker.
                values.put("value", getDayCountValue());
                getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_day_count"), values, null, null);
                values.clear();
                values.put("appwidget_id", getAppWidgetId());
                values.put("key", "text_size");
                values.put("type", 2);
                values.put("value", getTextSizeValue());
                getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "text_size"), values, null, null);
                values.clear();
                values.put("appwidget_id", getAppWidgetId());
                values.put("key", "display_alpha");
                values.put("type", 2);
                values.put("value", getSelectedTransparency(displayAlpha));
                getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_alpha"), values, null, null);
                values.clear();
                values.put("appwidget_id", getAppWidgetId());
                values.put("key", "display_colorset");
                // Color set and font are written with type 1, unlike the integer-coded settings
                // above.
                values.put("type", 1);
                values.put("value", getSelectedColorSet(displayColorset));
                getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_colorset"), values, null, null);
                values.clear();
                values.put("appwidget_id", getAppWidgetId());
                values.put("key", "display_font");
                values.put("type", 1);
                values.put("value", getSelectedFont(displayFont));
                getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_font"), values, null, null);

                // Only a BaseWidgetConfigActivity host is told to set up and close; any other host
                // stays open after the settings are written.
                FragmentActivity activity = getActivity();
                if(activity instanceof BaseWidgetConfigActivity) {
                    BaseWidgetConfigActivity configActivity = (BaseWidgetConfigActivity)activity;

                    // setupWidget runs only after all seven updates have been issued, then the
                    // activity finishes reporting RESULT_OK.
                    configActivity.setupWidget();
                    configActivity.finishWithResult(Activity.RESULT_OK);
                }
                break;
        }
    }

    /**
     * Returns the chosen ItemType's value(), or null when the button has no DisplayTypeAdapter, is
     * GONE, or its selection is not an ItemType.
     */
    private Integer getDisplayTypeValue() {
        JOptionButton view = displayTypes;
        if (!((view == null ? null : view.getAdapter()) instanceof DisplayTypeAdapter)) {
            return null;
        }
        // A GONE button counts as no choice, so its setting is saved as null.
        if(view.getVisibility() == View.GONE) {
            return null;
        }
        Object selectedObj = view.getSelectedItem();
        if(!(selectedObj instanceof ItemType)) {
            return null;
        }
        ItemType type = (ItemType)selectedObj;
        return type.value();
    }

    /**
     * Same null rules as getDisplayTypeValue, applied to the DayPosition picker.
     */
    private Integer getDayValue() {
        JOptionButton view = displayDay;
        if (!((view == null ? null : view.getAdapter()) instanceof DayTypeAdapter)) {
            return null;
        }
        if(view.getVisibility() == View.GONE) {
            return null;
        }
        Object selectedObj = view.getSelectedItem();
        if(!(selectedObj instanceof DayPosition)) {
            return null;
        }
        DayPosition day = (DayPosition)selectedObj;
        return day.value();
    }

    /**
     * Same null rules, applied to the WeekDay count picker, which is hidden together with the day
     * picker.
     */
    private Integer getDayCountValue() {
        JOptionButton view = displayDayCount;
        if (!((view == null ? null : view.getAdapter()) instanceof DayCountAdapter)) {
            return null;
        }
        if(view.getVisibility() == View.GONE) {
            return null;
        }
        Object selectedObj = view.getSelectedItem();
        if(!(selectedObj instanceof WeekDay)) {
            return null;
        }
        WeekDay day = (WeekDay)selectedObj;
        return day.value();
    }

    /**
     * Same null rules for the WidgetSize picker; this button is never hidden in this class.
     */
    private Integer getTextSizeValue() {
        JOptionButton view = textSize;
        if (!((view == null ? null : view.getAdapter()) instanceof TextSizeAdapter)) {
            return null;
        }
        if(view.getVisibility() == View.GONE) {
            return null;
        }
        Object selectedObj = view.getSelectedItem();
        if(!(selectedObj instanceof WidgetSize)) {
            return null;
        }
        WidgetSize type = (WidgetSize)selectedObj;
        return type.value();
    }

    /**
     * Maps a stored string to an ItemType and selects its position, falling back to the first
     * entry.
     */
    private void setDisplayTypeSelection(String value) {
        JOptionButton view = displayTypes;
        SpinnerAdapter adapter = (view == null ? null : view.getAdapter());
        if (!(adapter instanceof DisplayTypeAdapter)) {
            return;
        }
        ItemType s = ItemType.valueOfSelf(value);
        // -1 stands for no match, whether the lookup found no ItemType or the adapter does not
        // hold it.
        int pos = (s == null ? -1 : ((DisplayTypeAdapter)adapter).getPosition(s));
        // Any negative position becomes 0, so a missing or unknown stored value selects the first
        // ItemType.
        view.setSelection(pos < 0 ? 0 : pos);
    }

    private void setDaySelection(String value) {
        JOptionButton view = displayDay;
        SpinnerAdapter adapter = (view == null ? null : view.getAdapter());
        if (!(adapter instanceof DayTypeAdapter)) {
            return;
        }
        // Same lookup for the day setting; an unknown value selects the first DayPosition.
        DayPosition s = DayPosition.valueOfSelf(value);
        int pos = (s == null ? -1 : ((DayTypeAdapter)adapter).getPosition(s));
        view.setSelection(pos < 0 ? 0 : pos);
    }

    private void setDayCountSelection(String value) {
        JOptionButton view = displayDayCount;
        SpinnerAdapter adapter = (view == null ? null : view.getAdapter());
        if (!(adapter instanceof DayCountAdapter)) {
            return;
        }
        // Same lookup for the day count; an unknown value selects the first WeekDay.
        WeekDay s = WeekDay.valueOfSelf(value);
        int pos = (s == null ? -1 : ((DayCountAdapter)adapter).getPosition(s));
        view.setSelection(pos < 0 ? 0 : pos);
    }

    private void setTextSizeSelection(String value) {
        JOptionButton view = textSize;
        SpinnerAdapter adapter = (view == null ? null : view.getAdapter());
        if (!(adapter instanceof TextSizeAdapter)) {
            return;
        }
        WidgetSize s = WidgetSize.valueOfSelf(value);
        int pos = (s == null ? -1 : ((TextSizeAdapter)adapter).getPosition(s));
        // Unlike the other setters, an unknown text size falls back to position 1, the second
        // entry of WidgetSize.values(), not the first.
        view.setSelection(pos < 0 ? 1 : pos);
    }

    /**
     * Lists every WidgetSize in declaration order and shows each as a localized label.
     */
    private class TextSizeAdapter extends SpinnerArrayAdapter<WidgetSize> {
        private TextSizeAdapter(Context context) {
            // Because the items come from values(), spinner positions follow the enum's
            // declaration order, which is what the set*Selection helpers depend on.
            super(context, WidgetSize.values());
        }
        @Override
        public String formatItem(int position, WidgetSize item) {
            // A constant without a case here would show as an empty label.
            switch (item) {
            case SMALL:
                return getContext().getString(R.string.appwidgets__display_textsize_small);
            case MEDIUM:
                return getContext().getString(R.string.appwidgets__display_textsize_medium);
            case LARGE:
                return getContext().getString(R.string.appwidgets__display_textsize_large);
            default:
                return "";
            }
        }
    }

    /**
     * Lists every ItemType, covering single kinds and their combinations, in declaration order.
     */
    private class DisplayTypeAdapter extends SpinnerArrayAdapter<ItemType> {
        private DisplayTypeAdapter(Context context) {
            super(context, ItemType.values());
        }
        @Override
        public String formatItem(int position, ItemType item) {
            // Each combined type maps to its own combined label, not to a join of the single
            // labels.
            switch (item) {
            case EVENT:
                return getContext().getString(R.string.appwidgets__display_type_event);
            case TASK:
                return getContext().getString(R.string.appwidgets__display_type_task);
            case IMPORTANT:
                return getContext().getString(R.string.appwidgets__display_type_importance);
            case EVENT_IMPORTANT:
                return getContext().getString(R.string.appwidgets__display_type_event_importance);
            case EVENT_TASK:
                return getContext().getString(R.string.appwidgets__display_type_event_task);
            case IMPORTANT_TASK:
                return getContext().getString(R.string.appwidgets__display_type_importance_task);
            case EVENT_IMPORTANT_TASK:
                return getContext().getString(R.string.appwidgets__display_type_event_importance_task);
            default:
                return "";
            }
        }
    }

    /**
     * Lists every DayPosition; constants other than TODAY and TOMORROW get an empty label.
     */
    private class DayTypeAdapter extends SpinnerArrayAdapter<DayPosition> {
        private DayTypeAdapter(Context context) {
            super(context, DayPosition.values());
        }
        @Override
        public String formatItem(int position, DayPosition item) {
            switch (item) {
            case TODAY:
                return getContext().getString(R.string.appwidgets__display_day_today);
            case TOMORROW:
                return getContext().getString(R.string.appwidgets__display_day_tomorrow);
            default:
                return "";
            }
        }
    }

    /**
     * Lists every WeekDay, labelling ONE through SEVEN with their own strings.
     */
    private class DayCountAdapter extends SpinnerArrayAdapter<WeekDay> {
        private DayCountAdapter(Context context) {
            super(context, WeekDay.values());
        }
        @Override
        public String formatItem(int position, WeekDay item) {
            // Any WeekDay constant beyond these seven would be shown with an empty label.
            switch (item) {
            case ONE:
                return getContext().getString(R.string.appwidgets__display_day_1);
            case TWO:
                return getContext().getString(R.string.appwidgets__display_day_2);
            case THREE:
                return getContext().getString(R.string.appwidgets__display_day_3);
            case FOUR:
                return getContext().getString(R.string.appwidgets__display_day_4);
            case FIVE:
                return getContext().getString(R.string.appwidgets__display_day_5);
            case SIX:
                return getContext().getString(R.string.appwidgets__display_day_6);
            case SEVEN:
                return getContext().getString(R.string.appwidgets__display_day_7);
            default:
                return "";
            }
        }
    }
}
