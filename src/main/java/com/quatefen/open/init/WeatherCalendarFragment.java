/*
 * Shows the weather calendars (cities) for one area chosen on the previous screen, loaded from the
 * weather API by that area's pcid and the host activity's location. The area arrives as a
 * serializable argument and is kept across recreation in saved state. It is read in onCreateView
 * so that onViewCreated can start the load. Without an area that has a non-empty pcid, the
 * fragment pops the back stack instead. Tapping a row posts the chosen Calendar2 to the activity
 * as an event.
 */
package com.quatefen.open.init;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.WeatherApi;
import com.quatefen.open.api.model.weather.ProductCategory;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.google.location.LocationHolder;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 天気口座 都市選択画面
 */
public class WeatherCalendarFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /** 口座一覧 */
    private JListView listView;
    /** 地域 */
    private ProductCategory selectedArea;

    public WeatherCalendarFragment() {
    }

    /**
     * インスタンスを構築する。
     */
    public static WeatherCalendarFragment newInstance(final ProductCategory area) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__weather_calendar);
        // The literal key is the same as ARG_AREA, which onCreateView reads back.
        args.putSerializable("arg_area", area);
        WeatherCalendarFragment fragment = new WeatherCalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_init_weather, container, false);
        final Bundle args = getArguments();
        listView = (JListView) v.findViewById(R.id.list);
        listView.setAdapter(new CalendarAdapter(v.getContext()));
        listView.setOnItemClickListener(this);

        // When saved state exists it takes precedence over the arguments, even if it lacks the
        // key; in that case selectedArea stays null and onViewCreated pops the screen.
        selectedArea = null;
        if (savedInstanceState != null) {// 前回選択状態維持
            selectedArea = savedInstanceState.containsKey(ARG_AREA) ? (ProductCategory) savedInstanceState.getSerializable(ARG_AREA) : null;
        } else if (args != null) {// 引数設定
            selectedArea = args.containsKey(ARG_AREA) ? (ProductCategory) args.getSerializable(ARG_AREA) : null;
        }
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both conditions are needed: the NotUsedArea row from the area screen has a null pcid and
        // so goes to the pop branch.
        if (selectedArea != null && !TextUtils.isEmpty(selectedArea.pcid)) {
            // 都市リスト取得
            // ロケーション取得
            Location location = null;
            FragmentActivity activity = getActivity();
            if (activity instanceof LocationHolder.LocationSource) {
                location = ((LocationHolder.LocationSource) activity).getLocation();
            }
            // The load runs every time the view is created, including after a restore, because
            // only the area is saved and not the list.
            loadAreaItems(selectedArea.pcid, location);
        } else {
            // エリアが選択されていない場合は戻る
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the area is kept; the calendars are fetched again from it on recreation.
        if (selectedArea != null) {
            outState.putSerializable(ARG_AREA, selectedArea);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Object item = parent.getItemAtPosition(position);
        // The instanceof check also skips null or non-calendar items, so only real rows post an
        // event.
        if (item instanceof Calendar2) {
            final Calendar2 city = (Calendar2) item;
            ActivityUtils.postEvent(getActivity(), city);
        }
    }

    private static final String ARG_AREA = "arg_area";

    /**
     * Renders each calendar's name in a single-line row, using the same recycling and null
     * handling as the area list.
     */
    private class CalendarAdapter extends ListAdapterBase<Calendar2> {
        public CalendarAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.simple_list_item_1, null, false);
            }
            final Calendar2 item = getItem(position);
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            if (text != null) {
                text.setVisibility(View.VISIBLE);
                text.setText(item != null && item.name != null ? item.name : "");
            }
            ToolbarBinder.bindDefault(convertView);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, matching the area adapter.
            return position;
        }
    }

    /**
     * 天気口座一覧を読み込み、一覧に表示する。
     * @param pcid 地域
     * @param location 中心点
     */
    private void loadAreaItems(final String pcid, final Location location) {
        // A weak reference lets the task stop in compute or onPostExecute once the activity has
        // gone.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        new ParallelAsyncTask<Void, Void, List<Calendar2>>(){
            @Override
            protected List<Calendar2> compute(Void... contents) {
                final FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                WeatherApi api = null;
                try {

                    AccountHttpTransport transport = new AccountHttpTransport(activity, AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext header = new AccountContext(activity, transport);
                    api = new WeatherApi(header, QuatefenApplication.getInstance().getAccountId());
                    // Results for the given area and location are drained across all pages; a null
                    // loader gives an empty list.
                    CalendarApiClient.PagedLoader<Calendar2> loader = api.weatherCalendars(pcid, location);
                    final List<Calendar2> products = new ArrayList<>();
                    while (loader != null && loader.hasNext()) {
                        products.add(loader.next());
                    }
                    return products;
                } catch (IOException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return null;
                } finally {
                    if (api != null) {
                        try {
                            // A close failure is ignored, so the result already returned is kept.
                            api.close();
                        } catch (IOException e) {
                            // 握りつぶす
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(List<Calendar2> products) {
                super.onPostExecute(products);
                final FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof CalendarAdapter) {
                    CalendarAdapter calendarAdapter = (CalendarAdapter) adapter;
                    calendarAdapter.clear();
                    if (products != null) {
                        calendarAdapter.addAll(products);
                    }
                    // Unlike the area list, no extra row is appended, so a failed or empty load
                    // shows a blank list.
                    calendarAdapter.notifyDataSetChanged();
                }

            }
        }.execute();
    }

	private static final String TAG = "j";
}
