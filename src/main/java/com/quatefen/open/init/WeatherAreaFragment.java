/*
 * Shows a selectable list of weather areas, fetched from the weather API around the host
 * activity's location, with a "not used" entry always added as the last row. Tapping a row posts
 * an event to the activity: the chosen area, or for the "not used" row a calendar whose id is
 * null. On state save the adapter's contents are written as JSON strings, and onCreateView
 * restores them instead of fetching again. The fetch runs in a background task that holds the
 * activity only weakly, and its result replaces the adapter's contents when it completes.
 */
package com.quatefen.open.init;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.quatefen.sdk_common.JsonUtils;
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
 * 天気口座 地域選択画面
 */
public class WeatherAreaFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /** 地域一覧 */
    private JListView listView;

    /**
     * The framework recreates fragments through a public no-argument constructor, so any setup
     * travels in the arguments bundle built by newInstance.
     */
    public WeatherAreaFragment() {
    }

    /**
     * インスタンスを構築する。
     */
    public static WeatherAreaFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__weather_area);
        WeatherAreaFragment fragment = new WeatherAreaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_init_weather, container, false);
        listView = (JListView) v.findViewById(R.id.list);
        // The adapter is installed before the restore or load branch, because both branches later
        // find it again through listView.getAdapter().
        listView.setAdapter(new AreaAdapter(v.getContext()));
        listView.setOnItemClickListener(this);

        // Areas are saved as one JSON string per item, except the "not used" entry, which is
        // appended again after restoring. Restoring them skips the network fetch.
        // Entries that come back null are skipped, and a null list leaves the adapter empty.
        if (savedInstanceState != null && savedInstanceState.containsKey("arg_areas")) {
            // 前回選択状態維持
            final ArrayList<String> json = savedInstanceState.getStringArrayList("arg_areas");
            final List<ProductCategory> saves = new ArrayList<>();
            if (json != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                for (String j : json) {
                    ProductCategory area = JsonUtils.fromJson(objectMapper, j, ProductCategory.class);
                    if (area != null) {
                        saves.add(area);
                    }
                }
            }
            // If the list's adapter is not an AreaAdapter, the restored items are discarded and
            // the list stays as it is.
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof AreaAdapter) {
                AreaAdapter areaAdapter = (AreaAdapter) adapter;
                areaAdapter.clear();
                areaAdapter.addAll(saves);
                areaAdapter.add(new NotUsedArea(v.getContext()));
            }

        } else {
            // 地域リスト取得
            Location location = null;
            FragmentActivity activity = getActivity();
            // A location is only available when the host activity implements LocationSource;
            // otherwise loadAreas receives null.
            if (activity instanceof LocationHolder.LocationSource) {
                location = ((LocationHolder.LocationSource) activity).getLocation();
            }
            loadAreas(location);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListAdapter adapter = listView.getAdapter();
        // Nothing is saved while the adapter is empty, so recreating the fragment then falls into
        // the fetch branch.
        if (adapter instanceof AreaAdapter && adapter.getCount() > 0) {
            ObjectMapper objectMapper = new ObjectMapper();
            ArrayList<String> j = new ArrayList<>();
            for (int i=0; i<adapter.getCount(); i++) {
                // The "not used" row is built from a string resource, so it is skipped here and
                // recreated on restore.
                if (adapter.getItem(i) instanceof NotUsedArea) {
                    continue;
                }
                String item = JsonUtils.toJson(objectMapper, adapter.getItem(i));
                j.add(item);
            }
            // If the only row is the "not used" entry, for example after a failed fetch, j is
            // empty and no key is written, so the next creation fetches again.
            if (!j.isEmpty()) {
                outState.putStringArrayList("arg_areas", j);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Object item = parent.getItemAtPosition(position);
        if (item instanceof ProductCategory) {
            // NotUsedArea is itself a ProductCategory, so it has to be tested inside the outer
            // check, before the general area case handles it.
            if (item instanceof NotUsedArea) {
                // 利用しない
                ActivityUtils.postEvent(getActivity(), new BlankArea());
            }
            else {
                // 地域選択
                final ProductCategory area = (ProductCategory) item;
                // The real area object is posted unchanged, so the receiver gets its pcid and
                // name.
                ActivityUtils.postEvent(getActivity(), area);
            }
        }
    }

    /**
     * 利用しないダミー地域
     */
    private class NotUsedArea extends ProductCategory {
        /**
         * A null pcid marks this row as having no real area; WeatherCalendarFragment pops itself
         * when given an area whose pcid is empty.
         */
        public NotUsedArea(final Context context) {
            this.pcid = null;
            this.name = context.getString(R.string.notuse);
        }
    }

    /**
     * Renders each area's name in a single-line row.
     */
    private class AreaAdapter extends ListAdapterBase<ProductCategory> {
        public AreaAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is, and a new one is inflated only when none is
                // offered.
                convertView = getInflater().inflate(R.layout.simple_list_item_1, null, false);
            }
            final ProductCategory item = getItem(position);
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            if (text != null) {
                text.setVisibility(View.VISIBLE);
                // A null item or a null name shows as empty text instead of failing.
                text.setText(item != null && item.name != null ? item.name : "");
            }
            ToolbarBinder.bindDefault(convertView);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so they are not stable across reloads.
            return position;
        }
    }

    /**
     * 利用しない場合のダミーカレンダー
     */
    private class BlankArea extends Calendar2 {
        public BlankArea() {
            // A null id is what marks this calendar as the "use none" choice when it is posted
            // from onItemClick.
            this.id = null;
        }
    }

    /**
     * 天気の地域一覧を読み込み、一覧に表示する。
     * @param location 中心点
     */
    private void loadAreas(final Location location) {
        // The task keeps only a weak reference to the activity, and both compute and onPostExecute
        // stop early once that activity is gone.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        new ParallelAsyncTask<Void, Void, List<ProductCategory>>(){
            @Override
            protected List<ProductCategory> compute(Void... contents) {
                final FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                WeatherApi api = null;
                try {

                    // A new transport, account context and API object are built for each load, and
                    // the API object is closed in the finally block.
                    AccountHttpTransport transport = new AccountHttpTransport(activity, AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext header = new AccountContext(activity, transport);
                    api = new WeatherApi(header, QuatefenApplication.getInstance().getAccountId());
                    // The loader is drained page by page through hasNext/next, so every area on
                    // every page is collected; a null loader yields an empty list.
                    CalendarApiClient.PagedLoader<ProductCategory> loader = api.weatherAreas(location);
                    final List<ProductCategory> products = new ArrayList<>();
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
                            // A failure while closing is ignored, so it cannot replace the list
                            // that was already returned.
                            api.close();
                        } catch (IOException e) {
                            // 握りつぶす
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(List<ProductCategory> products) {
                super.onPostExecute(products);
                final FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof AreaAdapter) {
                    AreaAdapter areaAdapter = (AreaAdapter) adapter;
                    // Clearing first means the list ends up as the fetched areas followed by
                    // exactly one "not used" row, and is not appended to any rows already shown.
                    areaAdapter.clear();
                    if (products != null) {
                        areaAdapter.addAll(products);
                    }
                    areaAdapter.add(new NotUsedArea(activity));
                    areaAdapter.notifyDataSetChanged();
                }

            }
        }.execute();
    }

	private static final String TAG = "i";
}
