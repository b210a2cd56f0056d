/*
 * Shows one button labelled with the name of the weather calendar currently configured, or a
 * prompt when none is configured. A background task finds the label: the first stray-calendar
 * record of the WEATHER service type supplies a calendar id, which CalendarRepository then
 * resolves to a calendar. Tapping the button posts the Integer 27 to the activity as an event. A
 * ViewCalendar field is kept across recreation in saved state, while the button label is looked up
 * again each time the view is created.
 */
package com.quatefen.open.init;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * 天気口座選択ボタンを配置する。
 */
public class WeatherFragment extends BaseFragment implements View.OnClickListener {

    /** 天気口座カレンダー設定用ボタン */
    private JButton weatherButton;

    /**
     * Restored from and written back to saved state under ARG_WEATHER_CALENDAR.
     */
    private ViewCalendar weatherCalendar = null;

    public WeatherFragment() {
    }

    /**
     * インスタンスを構築する。
     */
    public static WeatherFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__weather);
        WeatherFragment fragment = new WeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_weather, container, false);
        final Bundle args = getArguments();

        // 天気選択ボタン
        weatherButton = (JButton) v.findViewById(R.id.weather);
        weatherButton.setOnClickListener(this);

        if(savedInstanceState != null){
            if(savedInstanceState.containsKey(ARG_WEATHER_CALENDAR)){
                weatherCalendar = savedInstanceState.getParcelable(ARG_WEATHER_CALENDAR);
            }
        }

        // 天気口座カレンダー取得
        loadWeatherCalendar();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (weatherCalendar != null) {
            outState.putParcelable(ARG_WEATHER_CALENDAR, weatherCalendar);
        }
    }


    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no id, so nothing is posted.
        int id = (view == null) ? -1 : view.getId();

        if (id == R.id.weather) {
            // 天気ボタンのイベントを通知
            ActivityUtils.postEvent(getActivity(), Integer.valueOf(27));
        }
    }

    private static final String ARG_WEATHER_CALENDAR = "arg_weather_calendar";

    /**
     * 天気口座カレンダーを取得し、ボタンに表示する。
     */
    private void loadWeatherCalendar() {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        new ParallelAsyncTask<Void, Void, QuatefenContract.Calendar>(){
            @Override
            protected QuatefenContract.Calendar compute(Void... contents) {
                final FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                // The queries use the application context, so only the initial weak-reference
                // check depends on the activity.
                final Context context = activity.getApplicationContext();
                final QuatefenContract.Calendar result;
                QuatefenContract.StrayCalendar stray = null;
                EntityCursor<QuatefenContract.StrayCalendar> cursor = null;
                try{
                    cursor = CalendarRepository.queryStrayCalendars(context, ServiceType.WEATHER);
                    // Only the first stray calendar row is used, and any further rows are ignored.
                    if (cursor != null && cursor.moveToNext()) {
                        stray = cursor.getEntity();
                    }
                    // A missing record or a null calendarId gives a null result, which makes the
                    // button show the prompt.
                    if (stray != null && stray.calendarId != null) {
                        result = CalendarRepository.getCalendar(context, stray.calendarId);
                    } else {
                        result = null;
                    }
                    return result;
                }
                finally {
                    // The cursor is closed in finally, so it is released even when getCalendar
                    // throws.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(QuatefenContract.Calendar calendar) {
                super.onPostExecute(calendar);
                // Null means no weather calendar is selected, so the prompt text is shown.
                // Otherwise the calendar's name is shown, or blank when it is empty.
                if (calendar == null) {
                    //口座が未使用(未選択)

                    // タイトル
                    weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);
                } else {
                    //口座は使用中(選択済み)

                    // タイトル
                    weatherButton.setText(TextUtils.isEmpty(calendar.name) ? "" : calendar.name);
                }
            }
        }.execute();
    }

	private static final String TAG = "k";
}
