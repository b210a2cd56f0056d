/*
 * Shows a list of calendar products loaded from the market API, with buttons that report next or
 * cancel to the host activity. Tapping a product that has item info opens its detail screen and
 * records an analytics event. The inner adapter starts loading as soon as it is created. It
 * fetches on a background task and replaces its rows with the result. Two flags make a refresh
 * requested during a load run once after that load, instead of overlapping it.
 */
package com.quatefen.open.init;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.api.PagedListApi;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.data.market.SearchResult;
import com.quatefen.sdk_common.http.data.market.detail.ProductListValue;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_common.market.ProductTarget;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * イベントカレンダー設定のための画面表示をするためのFragmentです。
 */
public class EventCalendarSettingFragment extends SettingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "c";

    private JButton settingButton;
    private JButton cancelButton;
    private ListView listView;

    /**
     * Stores the title string resource id under the key title in the fragment arguments.
     */
    public static EventCalendarSettingFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.calendar_reference);

        EventCalendarSettingFragment f = new EventCalendarSettingFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_calendar_setting, container, false);

        listView = (ListView)rootView.findViewById(R.id.list);
        settingButton = (JButton)rootView.findViewById(R.id.setting);
        cancelButton = (JButton)rootView.findViewById(R.id.cancel);

        listView.setOnItemClickListener(this);
        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Creating the adapter starts the first load, so the list fills in once the network call
        // returns.
        listView.setAdapter(new ProductAdapter(getActivity()));

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches neither button, so such a click is ignored.
        int id = (view == null ? -1 : view.getId());
        if (id == R.id.cancel) {
            FragmentActivity activity = getActivity();
            // The host must implement OnInitSettingListener; any other host makes the click throw
            // rather than be silently dropped.
            if (activity instanceof SettingFragment.OnInitSettingListener) {
                ((SettingFragment.OnInitSettingListener)activity).onSettingCancel();
            } else {
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
        } else if (id == R.id.setting) {
            FragmentActivity activity = getActivity();
            if (activity instanceof SettingFragment.OnInitSettingListener) {
                ((SettingFragment.OnInitSettingListener)activity).onSettingNext();
            } else {
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only ProductListValue rows react, and only while the activity check passes and the
        // product carries item info.
        Object item = adapterView.getItemAtPosition(position);
        if (item instanceof ProductListValue) {
            if (!ActivityUtils.checkActivity(getActivity())) {
                return;
            }

            ProductListValue product = (ProductListValue)item;
            if (product.isItemInfo()) {
                Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
                intent.putExtra("product_id", product.getProductId());
                // The detail screen is started for a result, and the analytics event is sent right
                // after it is launched.
                startActivityForResult(intent, 13);
                ProductContentType type = product.getProductContentType();
                // The content type is sent as the string of its numeric value, or null when the
                // product has none; the ids are passed as they are, null included.
                FlurryManager.getInstance().sendLogEventWithPairs(
                        "productdetail",
                    new String[]{"productId", product.getProductId()},
                    new String[]{"contentType", (type == null ? null : String.valueOf(type.value()))},
                    new String[]{"calendarId", product.getCalendarId()},
                    new String[]{"cid", product.getCID()});
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * List adapter for the product rows. Its only own state is the loading and reloadPending pair,
     * which only refresh and the completion of its task change.
     */
    private class ProductAdapter extends ListAdapterBase<ProductListValue> implements Refreshable {
        private boolean loading = false;
        private boolean reloadPending = false;

        public ProductAdapter(Context context) {
            super(context);

            refresh();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Recycled rows are reused as they are, so the branches below reset visibility, image
            // and color filter to avoid showing a previous row's state.
            View v = convertView == null ? getInflater().inflate(R.layout.item_list_multi_choice, null, false) : convertView;

            ProductListValue item = getItem(position);

            TextView text = (TextView)v.findViewById(R.id.name);
            UniversalImageView icon = (UniversalImageView)v.findViewById(com.salesforce.androidsdk.R.id.icon);

            if (text != null) {
                text.setVisibility(View.VISIBLE);
                // An empty or null name is shown as an empty string.
                text.setText(TextUtils.isEmpty(item.getProductName()) ? "" : item.getProductName());
            }
            if (icon != null) {
                // A product without an icon hides the view and clears its image, so a recycled row
                // does not keep an old icon.
                if (!TextUtils.isEmpty(item.getProductIcon())) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageURI(Uri.parse(item.getProductIcon()));
                    icon.clearColorFilter();
                } else {
                    icon.setVisibility(View.GONE);
                    icon.clearImage();
                    icon.clearColorFilter();
                }
            }

            ToolbarBinder.bindDefault(v);

            return v;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so an id does not stay with a product once the list is
            // replaced.
            return (long)position;
        }

        @Override
        public void refresh() {
            // Example: refresh called twice during one load marks a single pending reload, and
            // when the load ends exactly one more load starts, not two.
            if (isLoading()) {
                markReloadPending();
                return;
            }
            startLoading();

            // Weak references let the task notice that the context or adapter is gone, and then
            // skip the fetch or the update.
            final WeakReference<Context> contextRef = new WeakReference<Context>(getContext2());
            final WeakReference<ProductAdapter> adapterRef = new WeakReference<ProductAdapter>(ProductAdapter.this);
            new ParallelAsyncTask<Void, Void, SearchResult>() {
                @Override
                protected SearchResult compute(Void... voids) {
                    final Context context = contextRef.get();
                    // No context or no network yields null, which onPostExecute turns into an
                    // empty list.
                    if (context == null) {
                        return null;
                    }

                    // ネットワークに接続されていなければ終了
                    if (!ActivityUtils.isNetworkConnected(context)) {
                        return null;
                    }

                    // データを取得
                    PagedListApi api = null;
                    // Requests products for the calendar target, passing 50 and nulls for the
                    // other arguments. An IOException is logged only in debug builds, and the
                    // method then returns null.
                    try {
                        // API初期化
                        AccountHttpTransport transport
                                = new AccountHttpTransport(
                                context,
                                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                                new ObjectMapper());
                        AccountContext accountContext = new AccountContext(context, transport);
                        // A new transport and API object are built for each load, using the
                        // application's account id.
                        api = new PagedListApi(accountContext, QuatefenApplication.getInstance().getAccountId());

                        // 商品一覧取得API呼び出し
                        SearchResult result = api.getProducts(
                                ProductTarget.CALENDAR,
                                null,
                                null,
                                null,
                                null,
                                50,
                                null);

                        return result;

                    } catch (IOException e) {
                        // エラーキャッチ
                        if (AppBuildConfig.debugEnabled) {
                            Log.e(TAG, "Failed to query market. (Recommend)", e);
                        }

                    } finally {
                        // The API is shut down after success or failure. An error during shutdown
                        // is swallowed, so it cannot replace the returned result.
                        if (api != null) {
                            try {
                                api.shutdown();
                            } catch (IOException e) {
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(SearchResult result) {
                    super.onPostExecute(result);
                    ArrayList<ProductListValue> values = new ArrayList<ProductListValue>();
                    // A null result or a null search field gives an empty list, so a failed load
                    // clears the rows rather than keeping the old ones.
                    if (result != null && result.search != null) {
                        values.addAll(result.search);
                    }

                    final ProductAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        // Rows are replaced wholesale and the view is notified once.
                        adapter.clear();
                        adapter.addAll(values);
                        adapter.notifyDataSetChanged();

                        // Loading is marked finished before the pending check, so the follow-up
                        // refresh runs instead of being deferred again.
                        adapter.stopLoading();

                        if (adapter.isReloadPending()) {
                            adapter.clearReloadPending();
                            adapter.refresh();
                        }
                    }
                }
            }.execute();
        }

        private boolean isLoading() {
            return this.loading;
        }
        private void startLoading() {
            this.loading = true;
        }
        private void stopLoading() {
            this.loading = false;
        }
        private boolean isReloadPending() {
            return this.reloadPending;
        }
        private void markReloadPending() {
            this.reloadPending = true;
        }
        private void clearReloadPending() {
            this.reloadPending = false;
        }
    }
}
