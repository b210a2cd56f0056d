/*
 * Builds the settings screen for a calendar widget and saves the choices back through the widget
 * settings provider. onCreateView inflates the layout, gives each of the five pickers its adapter,
 * loads the widget's stored settings and selects the matching entries. It then hides the
 * colour-set and font rows when the current theme supplies its own. Pressing setting writes one
 * row per key through the content resolver, then asks a hosting BaseWidgetConfigActivity to set up
 * the widget and finish with RESULT_OK. Cancel just finishes the activity. Loading and saving use
 * the same five key strings, so renaming one on only one side breaks the round trip.
 */
package com.quatefen.open.appwidget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.appwidget.setting.MonthRange;
import com.quatefen.open.appwidget.setting.ScheduleFilter;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.open.view.adapter.CalendarColorListAdapter;
import com.quatefen.open.view.adapter.FontListAdapter;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.util.Map;

public class CalendarWidgetConfigFragment extends BaseWidgetConfigFragment implements View.OnClickListener {
    /**
     * Bound in onCreateView; the private get and select helpers check them for null because they
     * are unset before that.
     */
    private JOptionButton displayMonthButton;
    private JOptionButton displayModeButton;
    private JOptionButton displayAlphaButton;
    private JOptionButton displayFontButton;
    private JOptionButton colorSetButton;
    private JButton settingButton;
    private JButton cancelButton;

    public CalendarWidgetConfigFragment() {
        super();
    }

    /**
     * The arguments carry the widget id, which BaseWidgetConfigFragment.onCreate reads, plus a
     * title string resource that this class never reads.
     */
    public static CalendarWidgetConfigFragment newInstance(int appWidgetId) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.setting);
        args.putInt("appWidgetId", appWidgetId);
        CalendarWidgetConfigFragment fragment = new CalendarWidgetConfigFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the returned view is attached by the fragment
        // framework.
        View fragment = inflater.inflate(R.layout.fragment_widget_calendar_config, container, false);
        getArguments();

        displayMonthButton = (JOptionButton) fragment.findViewById(R.id.display_month);
        displayModeButton = (JOptionButton) fragment.findViewById(R.id.display_mode);
        displayAlphaButton = (JOptionButton) fragment.findViewById(R.id.display_alpha);
        colorSetButton = (JOptionButton) fragment.findViewById(R.id.display_colorset);
        displayFontButton = (JOptionButton) fragment.findViewById(R.id.display_font);

        // Adapters must be set before the select calls below, because each select method returns
        // early unless its button already holds the expected adapter type.
        displayMonthButton.setAdapter(new DisplayMonthAdapter(getActivity()));
        displayModeButton.setAdapter(new DisplayModeAdapter(getActivity()));
        displayAlphaButton.setAdapter(new TransparencyAdapter(getActivity()));
        colorSetButton.setAdapter(new CalendarColorListAdapter(getActivity(), true));
        displayFontButton.setAdapter(new FontListAdapter(getActivity(), false, true));

        settingButton = (JButton) fragment.findViewById(R.id.setting);
        cancelButton = (JButton) fragment.findViewById(R.id.cancel);

        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // init state with getAppWidgetId()
        Map<String, String> settings = loadSettings(getActivity(), getAppWidgetId());
        // A key missing from the map yields null, and each select method then falls back to its
        // default position: 3 for transparency, 0 for the rest.
        selectDisplayMonth(settings.get("display_month"));
        selectDisplayMode(settings.get("display_mode"));
        selectTransparency(displayAlphaButton, settings.get("display_alpha"));
        selectColorSet(colorSetButton, settings.get("display_colorset"));
        selectFont(displayFontButton, settings.get("display_font"));

        // If the theme has been applied, some parts are hide.
        if (ThemeManager.getInstance().hasTheme()) {
            // Only a ThemeDescriptor theme hides rows. Hiding runs after the stored values were
            // selected, so those pickers keep a selection but become GONE. On save,
            // getSelectedColorSet and getSelectedFont then return null, and null is written as
            // their value.
            final Theme theme = ThemeManager.getInstance().getThemeSource().getCurrentTheme();
            if (theme instanceof ThemeDescriptor) {
                if (theme.hasColorSet()) {
                    for (int id : new int[] {
                            R.id.label_display_colorset,
                            R.id.display_colorset,
                    }) {
                        // Each view is checked for null before hiding, so a layout without the
                        // label or picker id is skipped instead of crashing.
                        View v = fragment.findViewById(id);
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
                if (theme.hasFont()) {
                    for (int id : new int[] {
                            R.id.label_display_font,
                            R.id.display_font,
                    }) {
                        View v = fragment.findViewById(id);
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither case, so the click is ignored.
        switch (v == null ? -1 : v.getId()) {
            case R.id.setting:
                {
                    // One ContentValues is reused across all five keys; clearing it before each
                    // key keeps columns from the previous row out of the next update.
                    ContentValues values = new ContentValues();
                    WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);

                    // display_month
                    values.clear();
                    values.put("appwidget_id", getAppWidgetId());
                    values.put("key", "display_month");
                    // type 2 goes with the Integer-valued keys (month, mode, alpha), and type 1
                    // with the String-valued ones (colorset, font).
                    values.put("type", 2);
                    // Null when the picker is hidden or holds an unexpected item; the null is put
                    // into the value column as is.
                    values.put("value", getDisplayMonthValue());
                    // Each update targets a PUT URI built from this widget id and key, so the five
                    // keys are written as five separate provider calls, in this order.
                    getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_month"), values, null, null);

                    // display_mode
                    values.clear();
                    values.put("appwidget_id", getAppWidgetId());
                    values.put("key", "display_mode");
                    values.put("type", 2);
                    values.put("value", getDisplayModeValue());
                    getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_mode"), values, null, null);

                    // display_alpha
                    values.clear();
                    values.put("appwidget_id", getAppWidgetId());
                    values.put("key", "display_alpha");
                    values.put("type", 2);
                    values.put("value", getSelectedTransparency(displayAlphaButton));
                    getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_alpha"), values, null, null);

                    // display_colorset
                    values.clear();
                    values.put("appwidget_id", getAppWidgetId());
                    values.put("key", "display_colorset");
                    values.put("type", 1);
                    values.put("value", getSelectedColorSet(colorSetButton));
                    getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_colorset"), values, null, null);

                    // display_font
                    values.clear();
                    values.put("appwidget_id", getAppWidgetId());
                    values.put("key", "display_font");
                    values.put("type", 1);
                    values.put("value", getSelectedFont(displayFontButton));
                    getActivity().getContentResolver().update(QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.PUT, getAppWidgetId(), "display_font"), values, null, null);

                    // setup widget
                    FragmentActivity activity = getActivity();
                    // The settings are already written at this point. If the host is some other
                    // activity type they stay saved, but the screen is not finished and no result
                    // is set.
                    if (activity instanceof BaseWidgetConfigActivity) {
                        ((BaseWidgetConfigActivity) activity).setupWidget();
                        ((BaseWidgetConfigActivity) activity).finishWithResult(Activity.RESULT_OK);
                    }
                }
                break;
            case R.id.cancel:
                // Finishes without setting a result and without writing any setting.
                getActivity().finish();
                break;
        }
    }

    /**
     * Mirrors the base getSelected helpers. Returns null when the adapter is not a
     * DisplayMonthAdapter, the button is GONE, or the item is not a MonthRange; otherwise returns
     * the MonthRange value.
     */
    private Integer getDisplayMonthValue() {
        SpinnerAdapter adapter = displayMonthButton == null ? null : displayMonthButton.getAdapter();
        if (!(adapter instanceof DisplayMonthAdapter)) {
            return null;
        }
        if (displayMonthButton.getVisibility() == View.GONE) {
            return null;
        }
        Object item = displayMonthButton.getSelectedItem();
        if (!(item instanceof MonthRange)) {
            return null;
        }
        return ((MonthRange) item).value();
    }

    /**
     * Same checks for the mode picker, returning the ScheduleFilter value or null.
     */
    private Integer getDisplayModeValue() {
        SpinnerAdapter adapter = displayModeButton == null ? null : displayModeButton.getAdapter();
        if (!(adapter instanceof DisplayModeAdapter)) {
            return null;
        }
        if (displayModeButton.getVisibility() == View.GONE) {
            return null;
        }
        Object item = displayModeButton.getSelectedItem();
        if (!(item instanceof ScheduleFilter)) {
            return null;
        }
        return ((ScheduleFilter) item).value();
    }

    /**
     * valueOfSelf resolves the stored string. A null result, or an entry the adapter does not
     * hold, selects position 0, the first MonthRange constant.
     */
    private void selectDisplayMonth(String value) {
        SpinnerAdapter adapter = displayMonthButton == null ? null : displayMonthButton.getAdapter();
        if (!(adapter instanceof DisplayMonthAdapter)) {
            return;
        }
        MonthRange v = MonthRange.valueOfSelf(value);
        int index = v == null ? -1 : ((DisplayMonthAdapter) adapter).getPosition(v);
        displayMonthButton.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Same resolution for ScheduleFilter, also defaulting to position 0.
     */
    private void selectDisplayMode(String value) {
        SpinnerAdapter adapter = displayModeButton == null ? null : displayModeButton.getAdapter();
        if (!(adapter instanceof DisplayModeAdapter)) {
            return;
        }
        ScheduleFilter v = ScheduleFilter.valueOfSelf(value);
        int index = v == null ? -1 : ((DisplayModeAdapter) adapter).getPosition(v);
        displayModeButton.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Offers every ScheduleFilter constant in declaration order, so getPosition matches values()
     * indices.
     */
    private class DisplayModeAdapter extends SpinnerArrayAdapter<ScheduleFilter> {
        private DisplayModeAdapter(Context context) {
            super(context, ScheduleFilter.values());
        }
        @Override
        public String formatItem(int position, ScheduleFilter item) {
            // Any constant outside the three handled cases renders as an empty label.
            switch (item) {
                case DEFAULT:
                    return getContext().getString(R.string.appwidgets__display_mode_default);
                case INCLUDE_SCHEDULE:
                    return getContext().getString(R.string.appwidgets__display_mode_include_schedule);
                case EXCLUDE_SCHEDULE:
                    return getContext().getString(R.string.appwidgets__display_mode_exclude_schedule);
            }
            return "";
        }
    }

    /**
     * Offers every MonthRange constant in declaration order, each labelled from a string resource.
     */
    private class DisplayMonthAdapter extends SpinnerArrayAdapter<MonthRange> {
        private DisplayMonthAdapter(Context context) {
            super(context, MonthRange.values());
        }
        @Override
        public String formatItem(int position, MonthRange item) {
            // Any constant not listed here shows as an empty string.
            switch (item) {
                case PRESENT_MONTH:
                    return getContext().getString(R.string.appwidgets__display_month_present_month);
                case ONE_MONTHS_LATER:
                    return getContext().getString(R.string.appwidgets__display_month_one_months_later);
                case TWO_MONTHS_LATER:
                    return getContext().getString(R.string.appwidgets__display_month_two_months_later);
            }
            return "";
        }
    }
}
