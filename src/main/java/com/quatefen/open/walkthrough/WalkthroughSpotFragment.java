/*
 * Drives the walkthrough step where the user picks a weather calendar and a national holiday
 * calendar. On view creation it restores saved state or loads the holiday list from the calendar
 * API, and tries to find a weather calendar from the device location; background tasks hold the
 * activity only through weak references and give up once it is gone. Each choice, whether picked
 * by the user or preselected, is written as a stray calendar and queued for sync. Connectivity
 * changes reported through updateCloudState swap the offline and online layouts and retry the
 * lookups, and onNext/onSkip report which selections changed to three analytics services.
 */
package com.quatefen.open.walkthrough;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.GoogleAnalyticsHelper;
import com.quatefen.open.base.LocationFragment;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.init.WeatherSettingActivity;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.model.CalendarMeta;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WalkthroughSpotFragment extends LocationFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, CloudStateListener, WalkthroughCallbacks.WalkthroughStepListener {

    /**
     * Log tag, used only in debug builds for request and save failures.
     */
    private static final String TAG = "g";

    /**
     * Bundle keys for onSaveInstanceState and the restore in onCreateView; ARG_HOLIDAYS holds the
     * adapter items as JSON strings and ARG_SELECT_HOLIDAY_ID holds the selected calendarId.
     */
    private static final String ARG_BEFORE_NETWORK_CONNECTION = "arg_before_network_connection";
    private static final String ARG_WEATHER_CONFIRMED = "arg_weather_confirmed";
    private static final String ARG_WEATHER_CALENDAR = "arg_weather_calendar";
    private static final String ARG_HOLIDAYS = "arg_holidays";
    private static final String ARG_SELECT_HOLIDAY_ID = "arg_select_holiday_id";
    private static final String ARG_WEATHER_CHANGED = "arg_weather_changed";
    private static final String ARG_HOLIDAY_CHANGED = "arg_holiday_changed";
    private static final String ARG_WEATHER_FLURRY_PARAM = "arg_weather_flurry_param";
    private static final String ARG_HOLIDAY_FLURRY_PARAM = "arg_holiday_flurry_param";

    /**
     * Request code that ties the WeatherSettingActivity launch in onClick to its result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WEATHER_SETTING = 27;

    /**
     * Shown alternately by updateCloudState: the offline container when there is no connection,
     * the online one otherwise.
     */
    private LinearLayout offlineContainer;
    private LinearLayout onlineContainer;
    private JButton weatherButton;
    private JOptionButton holidaySpinner;

    /**
     * Last connectivity state seen by updateCloudState; null until the first report, so the first
     * report only records the state and never triggers a reload.
     */
    private Boolean beforeNetworkConnection = null;

    /**
     * Null or false means the location-based weather lookup may run again; after a lookup starts
     * it is set to whether the network was up at that moment, so an offline attempt is retried on
     * the next location or connectivity change.
     */
    private Boolean weatherConfirmed = null;
    /**
     * Weather calendar found by the location lookup, or null if the lookup found none.
     */
    private ViewCalendar weatherCalendar = null;
    /**
     * Set when onItemSelected or onActivityResult records a choice; onNext and onSkip then report
     * the matching flurry param instead of the FALSE value.
     */
    private boolean weatherChanged = false;
    private boolean holidayChanged = false;
    /**
     * Value reported for each changed selection: the weather calendar name or the holiday
     * calendar's country.
     */
    private String weatherFlurryParam = null;
    private String holidayFlurryParam = null;

    /**
     * Factory returning a new fragment with an empty arguments bundle, so getArguments() is
     * non-null.
     */
    public static WalkthroughSpotFragment buildApiClient() {
        final Bundle args = new Bundle();

        final WalkthroughSpotFragment fragment = new WalkthroughSpotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_walkthrough_spot, container, false);

        offlineContainer = (LinearLayout) view.findViewById(R.id.offline_container);
        onlineContainer = (LinearLayout) view.findViewById(R.id.online_container);
        weatherButton = (JButton) view.findViewById(R.id.weather);
        holidaySpinner = (JOptionButton) view.findViewById(R.id.holiday);
        weatherButton.setOnClickListener(this);
        // The spinner starts with an empty adapter; it is filled either from saved state below or
        // when loadHolidayList finishes.
        holidaySpinner.setAdapter(new HolidayAdapter(view.getContext(), new ArrayList<CalendarMeta>()));
        holidaySpinner.setOnItemSelectedListener(this);

        // Each field is restored only if its key was saved; missing keys keep the null defaults,
        // which preserves the "not yet known" meaning of the Boolean fields.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(ARG_BEFORE_NETWORK_CONNECTION)) {
                beforeNetworkConnection = savedInstanceState.getBoolean(ARG_BEFORE_NETWORK_CONNECTION);
            }
            if(savedInstanceState.containsKey(ARG_WEATHER_CONFIRMED)) {
                weatherConfirmed = savedInstanceState.getBoolean(ARG_WEATHER_CONFIRMED);
            }
            if(savedInstanceState.containsKey(ARG_WEATHER_CALENDAR)) {
                weatherCalendar = savedInstanceState.getParcelable(ARG_WEATHER_CALENDAR);
            }
            weatherChanged = savedInstanceState.containsKey(ARG_WEATHER_CHANGED) ? savedInstanceState.getBoolean(ARG_WEATHER_CHANGED) : false;
            holidayChanged = savedInstanceState.containsKey(ARG_HOLIDAY_CHANGED) ? savedInstanceState.getBoolean(ARG_HOLIDAY_CHANGED) : false;
            if(savedInstanceState.containsKey(ARG_WEATHER_FLURRY_PARAM)) {
                weatherFlurryParam = savedInstanceState.getString(ARG_WEATHER_FLURRY_PARAM);
            }
            if(savedInstanceState.containsKey(ARG_HOLIDAY_FLURRY_PARAM)) {
                holidayFlurryParam = savedInstanceState.getString(ARG_HOLIDAY_FLURRY_PARAM);
            }
        }
        // A saved holiday list is decoded instead of fetched again; entries that fail to parse are
        // dropped.
        if(savedInstanceState != null && savedInstanceState.containsKey(ARG_HOLIDAYS)) {
            ArrayList<String> stringList = savedInstanceState.getStringArrayList(ARG_HOLIDAYS);
            String holidayId = !savedInstanceState.containsKey(ARG_SELECT_HOLIDAY_ID) ? null : savedInstanceState.getString(ARG_SELECT_HOLIDAY_ID);
            int pos = -1;
            List<CalendarMeta> collection = new ArrayList<>();
            if(stringList != null) {
                ObjectMapper mapper = new ObjectMapper();
                for(String s : stringList) {
                    CalendarMeta cm = JsonUtils.fromJson(mapper, s, CalendarMeta.class);
                    if(cm != null) {
                        // pos records the index the matching entry will take among the parsed
                        // entries, e.g. if the saved id matches the third valid entry, pos is 2.
                        if (ValueUtils.equalsIgnoringEmpty(cm.calendarId, holidayId)) {
                            pos = collection.size();
                        }
                        collection.add(cm);
                    }
                }
            }
            SpinnerAdapter adapter = holidaySpinner.getAdapter();
            if(adapter instanceof HolidayAdapter) {
                HolidayAdapter holidayAdapter = (HolidayAdapter) adapter;
                holidayAdapter.clear();
                holidayAdapter.addAll(collection);
                // pos stays -1 when nothing matched, and both -1 and 0 select the first entry.
                holidaySpinner.setSelection(pos > 0 ? pos : 0);
            }

        } else {
            // No saved list, so the holidays are fetched from the server.
            loadHolidayList();
        }
        // If no lookup starts (no location yet, or a lookup already ran while online), the button
        // shows the weather calendar already stored locally instead.
        if(!refreshWeatherByLocation()) {
            stopLocationUpdates();
        }

        // The illustration is preloaded into the image cache before it is set on the FitImageView.
        ImageLoader.getInstance().preload(getActivity(), CacheStore.ImageSourceType.QUATEFEN_RES, new CacheStore.DrawableResource(R.drawable.walkthrough_spot));
        FitImageView imageView = (FitImageView) view.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.walkthrough_spot);

        return view;
    }

    @Override
    public void updateCloudState(boolean online) {
        // Null checks cover calls that arrive before onCreateView has bound the views.
        if(offlineContainer != null) {
            offlineContainer.setVisibility(online ? View.GONE : View.VISIBLE);
        }
        if(onlineContainer != null) {
            onlineContainer.setVisibility(online ? View.VISIBLE : View.GONE);
        }

        // Reloads only on a real change from a known previous state, e.g. false to true after
        // reconnecting; the holiday list is fetched again and the weather lookup retried if not
        // yet confirmed.
        if(beforeNetworkConnection != null && !beforeNetworkConnection.equals(online)) {
            loadHolidayList();
            refreshWeatherByLocation();
        }
        beforeNetworkConnection = online;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(beforeNetworkConnection != null) {
            outState.putBoolean(ARG_BEFORE_NETWORK_CONNECTION, beforeNetworkConnection);
        }
        if(weatherConfirmed != null) {
            outState.putBoolean(ARG_WEATHER_CONFIRMED, weatherConfirmed);
        }
        if(weatherCalendar != null) {
            outState.putParcelable(ARG_WEATHER_CALENDAR, weatherCalendar);
        }
        // The holiday list is saved as one JSON string per adapter item so it survives recreation
        // without a new network call; an empty adapter saves nothing, and on restore the list is
        // fetched again.
        Adapter adapter = holidaySpinner.getAdapter();
        if(adapter instanceof HolidayAdapter && adapter.getCount() > 0) {
            final ObjectMapper mapper = new ObjectMapper();
            ArrayList<String> list = new ArrayList<>();
            for(int i=0; i<adapter.getCount(); i++) {
                list.add(JsonUtils.toJson(mapper, adapter.getItem(i)));
            }
            if(!list.isEmpty()) {
                outState.putStringArrayList(ARG_HOLIDAYS, list);
                // The selected id lets onCreateView reselect the same calendar after recreation.
                Object selected = holidaySpinner.getSelectedItem();
                if(selected instanceof CalendarMeta) {
                    outState.putString(ARG_SELECT_HOLIDAY_ID, ((CalendarMeta) selected).calendarId);
                }
            }
        }
        outState.putBoolean(ARG_WEATHER_CHANGED, weatherChanged);
        outState.putBoolean(ARG_HOLIDAY_CHANGED, holidayChanged);
        if(weatherFlurryParam != null) {
            outState.putString(ARG_WEATHER_FLURRY_PARAM, weatherFlurryParam);
        }
        if(holidayFlurryParam != null) {
            outState.putString(ARG_HOLIDAY_FLURRY_PARAM, holidayFlurryParam);
        }
    }

    @Override
    public void onClick(View view) {
        // A null view gives id -1, which matches no control.
        int id = view != null ? view.getId() : -1;
        if(id == R.id.weather) {
            Intent intent = new Intent(getActivity(), WeatherSettingActivity.class);
            // Selector-mode extra for the weather screen; the chosen calendar is read back from
            // the "calendar" extra in onActivityResult.
            intent.putExtra("arg_selector_mode", true);
            startActivityForResult(intent, REQUEST_CODE_WEATHER_SETTING);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Only CalendarMeta items are acted on: the choice is persisted, marked changed, and its
        // country becomes the value reported by onNext and onSkip.
        final Object selected = adapterView.getItemAtPosition(i);
        if(selected instanceof CalendarMeta) {
            CalendarMeta calendarMeta = (CalendarMeta) selected;
            saveHolidayCalendar(calendarMeta);
            holidayChanged = true;
            holidayFlurryParam = calendarMeta.country;
            // ログ収集
            FlurryManager.getInstance().sendLogEventWithPairs("tutorial_area_holiday",
                    new String[] {"holiday", calendarMeta.country});
        }
    }

    /**
     * Nothing to do; the last saved holiday calendar stays in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_CODE_WEATHER_SETTING:
                // Results other than RESULT_OK leave the button and the stored calendar unchanged.
                if(resultCode == Activity.RESULT_OK) {
                    final Bundle extras = data == null ? null : data.getExtras();
                    ViewCalendar choice = extras == null || !extras.containsKey("calendar")
                            ? null : (ViewCalendar) extras.getParcelable("calendar");
                    // A missing calendar resets the label to the prompt text without saving
                    // anything or marking a change.
                    if(choice == null) {
                        weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);

                    } else {
                        // An empty name shows as an empty label; the choice is persisted and its
                        // name becomes the reported weather value.
                        weatherButton.setText(TextUtils.isEmpty(choice.name) ? "" : choice.name);
                        saveWeatherCalendar(choice);
                        weatherChanged = true;
                        weatherFlurryParam = (choice.name);
                        // ログ収集
                        FlurryManager.getInstance().sendLogEventWithPairs("tutorial_area_weather",
                                new String[] {"weather", choice.name});
                    }
                }
                break;
            default:
        }
    }

    @Override
    protected boolean isLocationEnabled() {
        return false;
    }

    /**
     * Each location update retries the weather lookup; refreshWeatherByLocation skips it once a
     * lookup has run while online.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        refreshWeatherByLocation();
    }

    /**
     * Reads, off the UI thread, the first weather stray calendar stored locally and shows its name
     * on the weather button, or the prompt text if none is stored or the activity is gone.
     */
    private void stopLocationUpdates() {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        new ParallelAsyncTask<Void, Void, QuatefenContract.Calendar>() {
            @Override
            protected QuatefenContract.Calendar compute(Void... opt) {
                FragmentActivity a = activityRef.get();
                if(a == null) {
                    return null;
                }

                final Context context = a.getApplicationContext();
                EntityCursor<QuatefenContract.StrayCalendar> cursor = null;
                try {
                    cursor = CalendarRepository.queryStrayCalendars(context, ServiceType.WEATHER);
                    // Only the first cursor row is used; an empty cursor or an entry without a
                    // calendarId yields null.
                    QuatefenContract.StrayCalendar entry = (cursor != null && cursor.moveToNext()) ? cursor.getEntity() : null;
                    return entry == null || entry.calendarId == null ? null
                            : CalendarRepository.getCalendar(context, entry.calendarId);
                } finally {
                    // The cursor is closed on every path, including when getCalendar throws.
                    if(cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(QuatefenContract.Calendar calendar) {
                super.onPostExecute(calendar);
                if(calendar == null) {
                    weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);
                } else {
                    weatherButton.setText(TextUtils.isEmpty(calendar.name) ? "" : calendar.name);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Starts a weather lookup only when a location is known and no lookup has yet run while
     * online, returning true if one started. Example: an offline call sets weatherConfirmed to
     * false, so the next location or connectivity change runs it again; an online call sets it to
     * true, and later calls return false.
     */
    private boolean refreshWeatherByLocation() {
        Location location = getLocation();
        if(location != null) {
            if(weatherConfirmed == null || !weatherConfirmed) {
                fetchWeatherForLocation(location);
                // Set right after the async task starts, from the connection state at that moment,
                // not from whether the lookup succeeds.
                weatherConfirmed = ActivityUtils.isNetworkConnected(getActivity());
                return true;
            }
        }
        return false;
    }

    private void fetchWeatherForLocation(Location location) {
        // The weak reference lets the task finish without keeping a destroyed activity alive; both
        // compute and onPostExecute give up when it has been cleared.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        new ParallelAsyncTask<Void, Void, ViewCalendar>() {
            @Override
            protected ViewCalendar compute(Void... opt) {
                CalendarApiClient apiClient = null;
                try {
                    final FragmentActivity a = activityRef.get();
                    if(a == null) {
                        return null;
                    }

                    // Offline returns null, which resets the button to the prompt text in
                    // onPostExecute.
                    if(!ActivityUtils.isNetworkConnected(a)) { // インターネット接続なし
                        return null;
                    }

                    // An authenticated client for the current account is built on each call and
                    // closed in finally.
                    AccountContext accountContext = new AccountContext(a, new AccountHttpTransport(a, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper()));
                    apiClient = new CalendarApiClient(accountContext, QuatefenApplication.getInstance().getAccountId());
                    CalendarApiClient.PagedLoader<Calendar2> loader = apiClient.listWeatherCalendars(location);
                    // Only the first weather calendar returned for the location is used; no result
                    // yields null.
                    if(loader == null || !loader.hasNext()) {
                        return null;
                    }
                    ViewCalendar calendar = new ViewCalendar();
                    calendar.fillFromResource(loader.next());
                    return calendar;
                } catch (IOException e) {
                    if(AppBuildConfig.DEBUG) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } finally {
                    if(apiClient != null) {
                        try {
                            // Close failures are ignored, so a failing close cannot turn a result
                            // into an exception.
                            apiClient.close();
                        } catch (IOException e) {}
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(ViewCalendar calendar) {
                super.onPostExecute(calendar);
                final FragmentActivity a = activityRef.get();
                if(a == null) {
                    return;
                }

                // A null result shows the prompt text, clears weatherCalendar and saves nothing; a
                // found calendar is shown and persisted.
                if(calendar == null) {
                    weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);
                } else {
                    weatherButton.setText(TextUtils.isEmpty(calendar.name) ? "" : calendar.name);
                }
                weatherCalendar = calendar;
                if(calendar != null) {
                    saveWeatherCalendar(calendar);
                }
            }
        }.execute(new Void[0]);
    }

    private void loadHolidayList() {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        new ParallelAsyncTask<Void, Void, List<CalendarMeta>>() {
            @Override
            protected List<CalendarMeta> compute(Void... opt) {
                CalendarApiClient apiClient = null;
                try {
                    final FragmentActivity a = activityRef.get();
                    if(a == null) {
                        return null;
                    }

                    // Offline or a failed request yields null, which leaves the spinner empty in
                    // onPostExecute.
                    if(!ActivityUtils.isNetworkConnected(a)) { // インターネット接続なし
                        return null;
                    }

                    AccountContext accountContext = new AccountContext(a, new AccountHttpTransport(a, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper()));
                    apiClient = new CalendarApiClient(accountContext, QuatefenApplication.getInstance().getAccountId());
                    return apiClient.listNationalHolidays();
                } catch (IOException e) {
                    if(AppBuildConfig.DEBUG) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } finally {
                    if(apiClient != null) {
                        try {
                            apiClient.close();
                        } catch (IOException e) {}
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<CalendarMeta> holidays) {
                super.onPostExecute(holidays);
                final FragmentActivity a = activityRef.get();
                if(a == null) {
                    return;
                }

                SpinnerAdapter adapter = holidaySpinner.getAdapter();
                if(adapter instanceof HolidayAdapter) {
                    HolidayAdapter holidayAdapter = (HolidayAdapter) adapter;
                    // The adapter is cleared even when holidays is null, so a failed load leaves
                    // an empty spinner.
                    holidayAdapter.clear();
                    if(holidays != null) {
                        holidayAdapter.addAll(holidays);
                    }

                    int pos = -1;
                    // Preselects the first holiday calendar whose country equals the device
                    // locale's country, ignoring case, e.g. locale country "JP" matches an item
                    // with country "jp". With no match or an empty country, pos stays -1 and the
                    // first item is used.
                    String country = Locale.getDefault().getCountry();
                    if(!TextUtils.isEmpty(country)) {
                        for(int i=0; i<adapter.getCount(); i++) {
                            CalendarMeta cm = holidayAdapter.getItem(i);
                            if (cm != null && country.equalsIgnoreCase(cm.country)) {
                                pos = i;
                                break;
                            }
                        }
                    }

                    holidaySpinner.setSelection(pos > 0 ? pos : 0);
                    // The preselected calendar is persisted right away, so a default is stored
                    // even if the user never touches the spinner; an empty list selects nothing
                    // and saves nothing.
                    Object selected = holidaySpinner.getSelectedItem();
                    if(selected instanceof CalendarMeta) {
                        CalendarMeta cm = (CalendarMeta) selected;
                        saveHolidayCalendar(cm);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Records the weather calendar by its syncId as the single stray calendar for WEATHER. If it
     * already has a local id, the calendar is synced immediately with the default read timeout,
     * and a general sync is scheduled either way. Runs on a background thread; any exception is
     * caught and logged only in debug builds, so the user sees nothing when a save fails.
     */
    private void saveWeatherCalendar(ViewCalendar calendar) {
        final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final Activity a = activityRef.get();
                if(a == null) {
                    return null;
                }

                final Context context = a.getApplicationContext();
                try {
                    // A null calendar stores a one-element array holding null and skips the sync
                    // steps.
                    CalendarRepository.saveStrayCalendars(context, ServiceType.WEATHER, new String[]{calendar == null ? null : calendar.syncId});

                    if (calendar != null) {
                        // A null local id means there is no local row to sync directly yet, but
                        // the scheduled sync still runs.
                        Long calendarId = CalendarRepository.findCalendarId(context, ServiceType.WEATHER, calendar.syncId);
                        if (calendarId != null) {
                            SyncScheduler.syncCalendar(context, calendarId, AppBuildConfig.cloudServiceDefaultReadTimeout);
                        }
                        SyncScheduler.scheduleSyncSoon(context);
                    }
                } catch(Exception e) {
                    if (AppBuildConfig.DEBUG) {
                        Log.e(TAG, "Failed to save. (Weather Calendar)", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Same flow as saveWeatherCalendar, but for NATIONAL_HOLIDAY, and the calendar is identified
     * by its calendarId rather than a syncId.
     */
    private void saveHolidayCalendar(CalendarMeta calendarMeta) {
        final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final Activity a = activityRef.get();
                if(a == null) {
                    return null;
                }

                final Context context = a.getApplicationContext();
                try {
                    CalendarRepository.saveStrayCalendars(context
                            , ServiceType.NATIONAL_HOLIDAY, new String[] {calendarMeta == null ? null : calendarMeta.calendarId});

                    if(calendarMeta != null) {
                        // The local row id is looked up by the same calendarId that was just
                        // stored.
                        Long calendarId = CalendarRepository.findCalendarId(context, ServiceType.NATIONAL_HOLIDAY, calendarMeta.calendarId);
                        if (calendarId != null) {
                            SyncScheduler.syncCalendar(context, calendarId, AppBuildConfig.cloudServiceDefaultReadTimeout);
                        }
                        SyncScheduler.scheduleSyncSoon(context);
                    }
                } catch(Exception e) {
                    if (AppBuildConfig.DEBUG) {
                        Log.e(TAG, "Failed to save. (Holiday Calendar)", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Sends the same event name to Flurry, Google Analytics and Firebase; each field carries the
     * flurry param if that selection changed, otherwise the FALSE value. Only the Flurry event
     * carries the skip flag, here FALSE.
     */
    @Override
    public void onNext() {
        // ログ収集
        FlurryManager.getInstance().sendLogEventWithPairs("tutorial_area_next",
                new String[] {"weather", !weatherChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : weatherFlurryParam},
                new String[] {"holiday", !holidayChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : holidayFlurryParam},
                new String[] {"skip", AnalyticsEnums.BooleanValue.FALSE.value()});
        // ログ収集 Google Analytics
        GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_area_next",
                "weather",
                !weatherChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : weatherFlurryParam);
        GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_area_next",
                "holiday",
                !holidayChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : holidayFlurryParam);
        // ログ収集 Firebase Analytics
        FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_area_next",
                "weather",
                !weatherChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : weatherFlurryParam);
        FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_area_next",
                "holiday",
                !holidayChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : holidayFlurryParam);
    }

    /**
     * Identical to onNext except that the Flurry skip flag is TRUE; the Google Analytics and
     * Firebase events are the same for a skip and a next.
     */
    @Override
    public void onSkip() {
        // ログ収集
        FlurryManager.getInstance().sendLogEventWithPairs("tutorial_area_next",
                new String[] {"weather", !weatherChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : weatherFlurryParam},
                new String[] {"holiday", !holidayChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : holidayFlurryParam},
                new String[] {"skip", AnalyticsEnums.BooleanValue.TRUE.value()});
        // ログ収集 Google Analytics
        GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_area_next",
                "weather",
                !weatherChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : weatherFlurryParam);
        GoogleAnalyticsHelper.getInstance().sendLogEventWithLabel("tutorial_area_next",
                "holiday",
                !holidayChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : holidayFlurryParam);
        // ログ収集 Firebase Analytics
        FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_area_next",
                "weather",
                !weatherChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : weatherFlurryParam);
        FirebaseAnalyticsManager.getInstance().sendLogEventWithLabel("tutorial_area_next",
                "holiday",
                !holidayChanged ? AnalyticsEnums.BooleanValue.FALSE.value() : holidayFlurryParam);
    }

    /**
     * Going back logs nothing and keeps all selections.
     */
    @Override
    public void onBack() {
    }

    /**
     * Spinner adapter that labels each holiday calendar by its calendarName; state save and
     * restore depend on its items being CalendarMeta so they can round-trip through JSON.
     */
    private class HolidayAdapter extends SpinnerArrayAdapter<CalendarMeta> {
        public HolidayAdapter(Context context, List<CalendarMeta> objects) {
            super(context, objects);
        }

        @Override
        public String formatItem(int position, CalendarMeta item) {
            return item.calendarName;
        }
    }
}
