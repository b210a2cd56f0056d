/*
 * Shows one market result list: a provider's products, a group's banners and groups, or a keyword
 * product search, chosen by the list category passed in through newInstance. Arguments become
 * fields in onCreateView, or in onCreate after recreation. onViewCreated then dispatches through
 * loadByListType to one of three background loaders. Each loader's post-execute step merges the
 * response into a cached result field and hands plain lists to showResults, which refills the
 * banner and product sections of a single merge adapter. The cached fields also mark a list as
 * already loaded: onSaveInstanceState keeps the one matching the list category, and a loader that
 * finds it set skips the network and redisplays it.
 */
package com.quatefen.open.market;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.PagedListApi;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.data.market.MarketHome;
import com.quatefen.sdk_common.http.data.market.ProviderList;
import com.quatefen.sdk_common.http.data.market.SearchResult;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.GroupValue;
import com.quatefen.sdk_common.http.data.market.detail.ProductDetail;
import com.quatefen.sdk_common.http.data.market.detail.ProviderValue;
import com.quatefen.sdk_common.market.ItemKind;
import com.quatefen.sdk_common.market.ListCategory;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_common.market.ProductTarget;
import com.quatefen.sdk_ui.widget.JHeaderLayout;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Marketフラグメント
 */
public class MarketDetailFragment extends MarketFragmentBase implements AdapterView.OnItemClickListener, MarketListeners.OnCancelListener {
    /**
     * Log tag for the error logs in the background queries, which are written only when debug
     * logging is enabled.
     */
    private static final String TAG = "j";

    /**
     * Header bar, hidden in onCreateView when there is no base title and shown again only if
     * showResults receives a non-empty title.
     */
    private JHeaderLayout headerLayout;
    private JTextView headerTitle;
    /**
     * Holds the merge adapter built by createAdapter; showResults returns early while this is
     * null.
     */
    private ListView listView;

    private String baseTitle;
    /**
     * Selects which loader runs: CP loads provider contents, GROUP loads group contents, and null,
     * DEFAULT or any other value runs a keyword product search.
     */
    private ListCategory listType;
    /**
     * Provider or group id used by the CP and GROUP loaders; the search path does not read it.
     */
    private String itemId;
    /**
     * Search keyword, split on whitespace into words for each product query.
     */
    private String filterText;
    /**
     * Product target returned by getMarketCategory; falls back to ProductTarget.ALL when absent
     * from the arguments or the saved state.
     */
    private ProductTarget searchType;
    /**
     * Content kind filter passed unchanged to every product search request.
     */
    private ProductContentType filterKind;

    /**
     * Cached results, one per list category. A non-null value means that list was already fetched,
     * so the matching loader skips its request; onSaveInstanceState persists only the one for the
     * current category.
     */
    private ProviderList providerList;
    private MarketHome groupList;
    private SearchResult searchResult;

    /**
     * Convenience overload that searches across ProductTarget.ALL.
     */
    public static MarketDetailFragment newInstance(String baseTitle, ListCategory listType, String itemId, String filterText) {
        return newInstance(baseTitle, listType, itemId, filterText, ProductTarget.ALL);
    }

    public static MarketDetailFragment newInstance(String baseTitle, ListCategory listType, String itemId, String filterText, ProductTarget searchType) {
        Bundle bundle = new Bundle();
        String title;
        // A combined title is built only when listType is non-null and not DEFAULT and both itemId
        // and filterText are non-empty. For example, baseTitle "Market" with list type CP, an item
        // id and filterText "Books" gives "Market : Books"; if any piece is missing, the title is
        // just baseTitle.
        if(listType == null || ListCategory.DEFAULT.equals(listType) || TextUtils.isEmpty(itemId) || TextUtils.isEmpty(filterText)) {
            title = baseTitle;
        } else {
            title = baseTitle + " : " + filterText; // titleがつく
        }
        bundle.putString("title", title);
        // Empty or null values are left out of the bundle, so readers find a missing key rather
        // than an empty string and treat it as null.
        if(!TextUtils.isEmpty(baseTitle)) {
            bundle.putString("arg_base_title", baseTitle);
        }
        if(listType != null) {
            bundle.putString("arg_list_type", listType.value());
        }
        if(!TextUtils.isEmpty(itemId)) {
            bundle.putString("arg_item_id", itemId);
        }
        if(!TextUtils.isEmpty(filterText)) {
            bundle.putString("arg_filter_text", filterText);
        }
        // Enums are stored as their value() string and rebuilt with valueOfSelf when read back.
        if(searchType != null) {
            bundle.putString("arg_search_type", searchType.value());
        }

        MarketDetailFragment fragment = new MarketDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fields come from the saved state here, and onCreateView then skips
        // the arguments. On a first creation this block does nothing and onCreateView fills the
        // fields instead.
        if(savedInstanceState != null) {
            baseTitle = !savedInstanceState.containsKey("arg_base_title") ? null : savedInstanceState.getString("arg_base_title");
            listType = !savedInstanceState.containsKey("arg_list_type") ? null : ListCategory.valueOfSelf(savedInstanceState.getString("arg_list_type"));
            itemId = !savedInstanceState.containsKey("arg_item_id") ? null : savedInstanceState.getString("arg_item_id");
            filterText = !savedInstanceState.containsKey("arg_filter_text") ? null : savedInstanceState.getString("arg_filter_text");

            // Restoring a cached result lets the loader started in onViewCreated redisplay it
            // without a new request.
            providerList = !savedInstanceState.containsKey("arg_api_provider") ? null : (ProviderList)savedInstanceState.getSerializable("arg_api_provider");
            groupList = !savedInstanceState.containsKey("arg_api_group") ? null : (MarketHome) savedInstanceState.getSerializable("arg_api_group");
            searchResult = !savedInstanceState.containsKey("arg_api_product_list") ? null : (SearchResult)savedInstanceState.getSerializable("arg_api_product_list");

            // A missing key falls back to ProductTarget.ALL, the same default used when reading
            // the arguments.
            searchType = !savedInstanceState.containsKey("arg_search_type") ? ProductTarget.ALL : ProductTarget.valueOfSelf(savedInstanceState.getString("arg_search_type"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_market_detail_list, container, false);
        final Bundle arguments = getArguments();
        // Arguments are read only on first creation, so the state restored in onCreate is not
        // overwritten by the original arguments.
        if(savedInstanceState == null && arguments != null) {
            baseTitle = !arguments.containsKey("arg_base_title") ? null : arguments.getString("arg_base_title");
            listType = !arguments.containsKey("arg_list_type") ? null : ListCategory.valueOfSelf(arguments.getString("arg_list_type"));
            itemId = !arguments.containsKey("arg_item_id") ? null : arguments.getString("arg_item_id");
            filterText = !arguments.containsKey("arg_filter_text") ? null : arguments.getString("arg_filter_text");
            searchType = !arguments.containsKey("arg_search_type") ? ProductTarget.ALL : ProductTarget.valueOfSelf(arguments.getString("arg_search_type"));
        }

        headerLayout = (JHeaderLayout) root.findViewById(R.id.header);
        headerTitle = (JTextView) root.findViewById(R.id.header_title);
        listView = (ListView) root.findViewById(R.id.list);

        // The adapter must be set before onViewCreated starts loading, because showResults does
        // nothing unless the list view carries the merge adapter.
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener(this);

        headerLayout.setVisibility(TextUtils.isEmpty(baseTitle) ? View.GONE : View.VISIBLE);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so listView and both adapter sections already exist when a
        // loader's post-execute step calls showResults.
        loadByListType(listType, itemId, filterText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the same keys newInstance puts in the arguments, so onCreate and onCreateView
        // read either source the same way.
        if(!TextUtils.isEmpty(baseTitle)) {
            outState.putString("arg_base_title", baseTitle);
        }
        if(listType != null) {
            outState.putString("arg_list_type", listType.value());
        }
        if(!TextUtils.isEmpty(itemId)) {
            outState.putString("arg_item_id", itemId);
        }
        if(!TextUtils.isEmpty(filterText)) {
            outState.putString("arg_filter_text", filterText);
        }
        if(searchType != null) {
            outState.putString("arg_search_type", searchType.value());
        }

        // Only the cache matching the current list category is saved, the one the loaders check
        // for this list. A null cache is written too, and onCreate reads it back as null.
        if(ListCategory.CP.equals(listType)) {
            outState.putSerializable("arg_api_provider", providerList);
        } else if(ListCategory.GROUP.equals(listType)) {
            outState.putSerializable("arg_api_group", groupList);
        } else {
            outState.putSerializable("arg_api_product_list", searchResult);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long __) {
        // Rows come from the merge adapter, so the class of the item tells which section and which
        // kind of record was tapped.
        Object item = parent.getItemAtPosition(position);
        if(item instanceof BannerValue) {
            BannerValue banner = (BannerValue) item;
            // A banner's action supplies both the kind of target and its id. A missing action
            // gives a null kind and a null value, which falls to the list branch below with
            // ListCategory.DEFAULT.
            ItemKind type = banner.action == null ? null : ItemKind.valueOfSelf(banner.action.type);
            String value = banner.action == null ? null : banner.action.value;
            if(ItemKind.ITEM.equals(type)) {
                Intent detail = new Intent(getActivity(), MarketProductDetailActivity.class);
                detail.putExtra("product_id", value);
                // Launched from the activity, not the fragment, so the result is delivered to the
                // activity's onActivityResult; request code 13 is shared by every detail launch in
                // this class.
                getActivity().startActivityForResult(detail, 13);
            } else {
                Activity activity = getActivity();
                // Non-item actions are handed to the host activity, which must implement
                // OnMarketRequestListener; otherwise an IllegalStateException is thrown.
                if(activity instanceof OnMarketRequestListener) {
                    // Maps the action kind to a list category: CP becomes CP, GROUP becomes GROUP,
                    // and anything else becomes DEFAULT, which leads to a search list. The action
                    // value and the current market category go to the host, with null for the
                    // other two arguments.
                    ListCategory listType = ItemKind.CP.equals(type) ? ListCategory.CP : ItemKind.GROUP.equals(type) ? ListCategory.GROUP : ListCategory.DEFAULT;
                    ((OnMarketRequestListener) activity).onMarketRequested(null, listType, value, null, getMarketCategory());
                } else {
                    throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                }
            }

        } else if(item instanceof ProviderValue) {
            // Provider rows open the product detail screen for their product id.
            ProviderValue product = (ProviderValue) item;
            Intent detail = new Intent(getActivity(), MarketProductDetailActivity.class);
            detail.putExtra("product_id", product.productId);
            getActivity().startActivityForResult(detail, 13);

        } else if(item instanceof GroupValue) {
            GroupValue group = (GroupValue) item;
            // Group rows follow the same action rules as banners: ITEM opens a detail screen, and
            // anything else asks the host to show another list.
            ItemKind type = group.action == null ? null : ItemKind.valueOfSelf(group.action.type);
            String value = group.action == null ? null : group.action.value;
            if(ItemKind.ITEM.equals(type)) {
                Intent detail = new Intent(getActivity(), MarketProductDetailActivity.class);
                detail.putExtra("product_id", value);
                getActivity().startActivityForResult(detail, 13);
            } else {
                Activity activity = getActivity();
                if(activity instanceof OnMarketRequestListener) {
                    ListCategory listType = ItemKind.CP.equals(type) ? ListCategory.CP : ItemKind.GROUP.equals(type) ? ListCategory.GROUP : ListCategory.DEFAULT;
                    ((OnMarketRequestListener) activity).onMarketRequested(null, listType, value, null, getMarketCategory());
                } else {
                    throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                }
            }

        } else if(item instanceof ProductDetail) {
            // Any other product row opens the product detail screen for its id.
            ProductDetail product = (ProductDetail) item;
            Intent detail = new Intent(getActivity(), MarketProductDetailActivity.class);
            detail.putExtra("product_id", product.getProductId());
            getActivity().startActivityForResult(detail, 13);
        }
    }

    @Override
    public void onCancel() {
        // Fetches the page that follows the current search results and appends it. Nothing happens
        // when no search result is held; only the search path and state restoration for search
        // lists set this field.
        if(searchResult == null) {
            return;
        }
        // Only a weak reference to the activity is captured, so the background request does not
        // keep a finished activity alive; if the activity is gone, no request is made.
        final WeakReference<Activity> activity = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, SearchResult>() {
            @Override
            protected SearchResult doInBackground(Void... __) {
                Activity activity_ = activity.get();
                if(activity_ == null) {
                    return null;
                }
                PagedListApi api = null;
                try {
                    AccountHttpTransport transport = new AccountHttpTransport(activity_, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                    AccountContext context = new AccountContext(activity_, transport);
                    api = new PagedListApi(context, QuatefenApplication.getInstance().getAccountId());
                    // Runs of whitespace separate words, so "red  wool" gives [red, wool]. Leading
                    // whitespace yields an empty first word from String.split, and an empty
                    // keyword sends null.
                    List<String> words = TextUtils.isEmpty(filterText) ? null : Arrays.asList(filterText.split("[\\s]+"));
                    boolean includeBanner = false;
                    // Unlike the first search, banners are not requested, and the stored page
                    // parameter selects the next page; searchType is the same value
                    // getMarketCategory returns.
                    return api.getProducts(searchType, filterKind, words, null, includeBanner, null, searchResult.nextPageParm);
                } catch (IOException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to query market. (Word Search onShwoMore)", e);
                    }
                } finally {
                    // The API is shut down whether or not the request succeeded; an IOException
                    // while shutting down is ignored.
                    if(api != null) {
                        try {
                            api.shutdown();
                        } catch (IOException e) {}
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(SearchResult data) {
                super.onPostExecute(data);
                applySearchResult(data);
            }
            protected void applySearchResult(SearchResult data) {
                // Appends the new page to the accumulated result instead of replacing it, creating
                // the containers first so addAll never runs on null.
                if (searchResult == null) {
                    searchResult = new SearchResult();
                }
                if (searchResult.banners == null) {
                    searchResult.banners = new ArrayList<>();
                }
                if (searchResult.search == null) {
                    searchResult.search = new ArrayList<>();
                }
                if (data != null) {
                    if (data.banners != null) {
                        searchResult.banners.addAll(data.banners);
                    }
                    if (data.search != null) {
                        searchResult.search.addAll(data.search);
                    }
                    // The page parameter is kept only when the response's nextPage is true, and
                    // nextPage is then derived from that parameter. For example, a response with
                    // nextPage null or false clears the parameter and sets nextPage to false.
                    searchResult.nextPageParm = (data.nextPage == null || !data.nextPage) ? null : data.nextPageParm;
                    searchResult.nextPage = !TextUtils.isEmpty(searchResult.nextPageParm);
                }
                // The whole accumulated list, not just the new page, goes to showResults, which
                // clears each section before refilling it.
                List<BannerValue> showBanners = new ArrayList<BannerValue>();
                List<ProductDetail> showProducts = new ArrayList<ProductDetail>();
                String nextParm = null;
                if (searchResult.banners != null) {
                    for (BannerValue src : searchResult.banners) {
                        showBanners.add(src);
                    }
                }
                if (searchResult.search != null) {
                    for (ProductDetail src : searchResult.search) {
                        showProducts.add(src);
                    }
                    nextParm = searchResult.nextPageParm;
                }
                // A null title leaves the header as it is.
                showResults(null, showBanners, showProducts, nextParm);
            }
        }.execute();
    }

    /**
     * リストタイプ {@link ListCategory ListType} によって結果一覧の取得処理を分岐し、結果一覧を表示します。
     * @param listType リストタイプ
     * @param selectValue ID
     * @param filterText フィルタ文字列
     */
    protected void loadByListType(ListCategory listType, String selectValue, String filterText) {
        // Any category other than CP and GROUP, including null, falls through to the keyword
        // search.
        if(ListCategory.CP.equals(listType)) {
            loadProviderContents(selectValue);

        } else if(ListCategory.GROUP.equals(listType)) {
            loadGroupContents(selectValue);

        } else {
            searchProducts(filterText);
        }
    }

    /**
     * プロバイダID{@code providerId}に紐づくプロバイダーコンテンツ一覧を取得し、結果一覧を表示します。
     * @param providerId プロバイダID
     */
    protected void loadProviderContents(final String providerId) {
        // The fragment itself is passed as the task's second argument. The background step
        // queries, and the post-execute step merges the result and shows it.
        new DialogAsyncTask<Void,Integer,ProviderList>(getActivity(), this) {
            @Override
            protected ProviderList doInBackground(Void... __) {
                return queryProviderContents();
            }
            @Override
            protected void onPostExecute(ProviderList data) {
                super.onPostExecute(data);
                applyProviderList(data);
            }
            // Returns null without a request when no activity is available.
            protected ProviderList queryProviderContents() {
                FragmentActivity activity = getActivity();
                if(activity == null) {
                    return null;
                }
                PagedListApi api = null;
                try {
                    AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                    AccountContext context = new AccountContext(activity, transport);
                    api = new PagedListApi(context, QuatefenApplication.getInstance().getAccountId());

                    // A cached list, for example one restored from saved state, suppresses the
                    // request: null is returned, and applyProviderList redisplays the cache
                    // unchanged.
                    if(providerList == null) {
                        return api.getProvider(providerId, null, null);
                    }
                    return null;
                } catch (IOException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to query market. (Provider Contents)", e);
                    }
                } finally {
                    if(api != null) {
                        try {
                            api.shutdown();
                        } catch (IOException e) {}
                    }
                }
                // Reached only after a caught IOException, and returns whatever providerList
                // currently holds.
                return providerList;
            }
            // Only the product section is filled here. Banners and the next-page parameter are
            // passed as null, so the banner section is emptied and no next page is set.
            protected void applyProviderList(ProviderList data) {
                if (providerList == null) {
                    providerList = new ProviderList();
                }
                if (providerList.providers == null) {
                    providerList.providers = new ArrayList<>();
                }
                if (data != null) {
                    if (data.providers != null) {
                        providerList.providers.addAll(data.providers);
                    }
                }
                List<ProductDetail> showProducts = new ArrayList<ProductDetail>();
                if (providerList.providers != null) {
                    for (ProductDetail src : providerList.providers) {
                        showProducts.add(src);
                    }
                }
                showResults(null, null, showProducts, null);
            }
        }.execute();
    }

    /**
     * グループID{@code groupId}に紐づくグループコンテンツ一覧を取得し、結果一覧を表示します。
     * @param groupId グループID
     */
    protected void loadGroupContents(final String groupId) {
        new DialogAsyncTask<Void,Integer,MarketHome>(getActivity(), this) {
            @Override
            protected MarketHome doInBackground(Void... __) {
                return queryGroupContents();
            }
            @Override
            protected void onPostExecute(MarketHome data) {
                super.onPostExecute(data);
                applyGroupList(data);
            }
            // Follows queryProviderContents: no request when the activity is gone or groupList is
            // already cached, and the cached value is returned after an IOException.
            protected MarketHome queryGroupContents() {
                FragmentActivity activity = getActivity();
                if(activity == null) {
                    return null;
                }
                PagedListApi api = null;
                try {
                    AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                    AccountContext context = new AccountContext(activity, transport);
                    api = new PagedListApi(context, QuatefenApplication.getInstance().getAccountId());

                    if(groupList == null) {
                        // One call returns both the banners and the groups that applyGroupList
                        // reads.
                        return api.getGroups(groupId, true);
                    }
                    return null;
                } catch (IOException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to query market. (Group Contents)", e);
                    }
                } finally {
                    if(api != null) {
                        try {
                            api.shutdown();
                        } catch (IOException e) {}
                    }
                }
                return groupList;
            }
            // Banners go to the banner section and groups to the product section. No next-page
            // parameter is passed, so the product section gets null.
            protected void applyGroupList(MarketHome data) {
                if(groupList == null) {
                    groupList = new MarketHome();
                }
                if(groupList.banners == null) {
                    groupList.banners = new ArrayList<>();
                }
                if(groupList.groups == null) {
                    groupList.groups = new ArrayList<>();
                }
                if(data != null) {
                    if (data.banners != null) {
                        groupList.banners.addAll(data.banners);
                    }
                    if (data.groups != null) {
                        groupList.groups.addAll(data.groups);
                    }
                }
                List<BannerValue> showBanners = new ArrayList<BannerValue>();
                List<ProductDetail> showProducts = new ArrayList<ProductDetail>();
                if (groupList.banners != null) {
                    for (BannerValue src : groupList.banners) {
                        showBanners.add(src);
                    }
                }
                if (groupList.groups != null) {
                    for (ProductDetail src : groupList.groups) {
                        showProducts.add(src);
                    }
                }
                showResults(null, showBanners, showProducts, null);
            }
        }.execute();
    }

    /**
     * キーワード{@code filterText}で商品を検索し、結果一覧を表示します。
     * @param filterText キーワード
     */
    protected void searchProducts(final String filterText) {
        new DialogAsyncTask<Void,Integer,SearchResult>(getActivity(), this) {
            @Override
            protected SearchResult doInBackground(Void... __) {
                return querySearchProducts();
            }
            @Override
            protected void onPostExecute(SearchResult data) {
                super.onPostExecute(data);
                applySearchResult(data);
            }
            // Loads the first page of a search. The request is skipped when searchResult is
            // already set, as after state restoration, and the cached result is redisplayed
            // instead.
            protected SearchResult querySearchProducts() {
                FragmentActivity activity = getActivity();
                if(activity == null) {
                    return null;
                }
                PagedListApi api = null;
                try {
                    // The transport and API are built only when a request will actually be made,
                    // so no shutdown is needed on the cached path.
                    if (searchResult == null) {
                        AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                        AccountContext context = new AccountContext(activity, transport);
                        api = new PagedListApi(context, QuatefenApplication.getInstance().getAccountId());
                        List<String> words = TextUtils.isEmpty(filterText) ? null : Arrays.asList(filterText.split("[\\s]+"));
                        boolean includeBanner = true;
                        // The first request asks for banners and passes a null page parameter.
                        return api.getProducts(getMarketCategory(), filterKind, words, null, includeBanner, null, null);
                    }
                    return null;
                } catch (IOException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to query market. (Word Search)", e);
                    }
                } finally {
                    if(api != null) {
                        try {
                            api.shutdown();
                        } catch (IOException e) {}
                    }
                }
                // Reached only after an IOException. Since a request is made only while
                // searchResult is null, the value returned here is that null.
                return searchResult;
            }
            protected void applySearchResult(SearchResult data) {
                if(searchResult == null) {
                    searchResult = new SearchResult();
                }
                if(searchResult.banners == null) {
                    searchResult.banners = new ArrayList<>();
                }
                if(searchResult.search == null) {
                    searchResult.search = new ArrayList<>();
                }
                if(data != null) {
                    if (data.banners != null) {
                        searchResult.banners.addAll(data.banners);
                    }
                    if (data.search != null) {
                        searchResult.search.addAll(data.search);
                    }
                    searchResult.nextPageParm = (data.nextPage == null || !data.nextPage) ? null : data.nextPageParm;
                    searchResult.nextPage = !TextUtils.isEmpty(searchResult.nextPageParm);
                }
                // Records the keyword that produced these results, so later page requests in
                // onCancel and the saved state use the same words.
                MarketDetailFragment.this.filterText = filterText;
                List<BannerValue> showBanners = new ArrayList<BannerValue>();
                List<ProductDetail> showProducts = new ArrayList<ProductDetail>();
                String nextParm = null;
                if (searchResult.banners != null) {
                    for (BannerValue src : searchResult.banners) {
                        showBanners.add(src);
                    }
                }
                if (searchResult.search != null) {
                    for (ProductDetail src : searchResult.search) {
                        showProducts.add(src);
                    }
                    // The page parameter reaches the product section through showResults; it is
                    // null when the response reported no further page.
                    nextParm = searchResult.nextPageParm;
                }
                showResults(null, showBanners, showProducts, nextParm);
            }
        }.execute();
    }

    /**
     * Kept as fields so showResults can refill each section directly; createAdapter replaces both
     * each time it runs.
     */
    private BannerAdapter bannerAdapter;
    private ProductAdapter searchSection;
    /**
     * アダプタを生成して返します。
     * @return アダプタ
     */
    protected BaseAdapter createAdapter() {
        // Banners are added first, so they appear above the product rows in the combined list.
        com.commonsware.cwac.merge.MergeAdapter merge = new com.commonsware.cwac.merge.MergeAdapter();
        bannerAdapter = new BannerAdapter(getActivity());
        merge.addAdapter(bannerAdapter);
        searchSection = new ProductAdapter(getActivity());
        searchSection.setFragment(this);
        merge.addAdapter(searchSection);
        return merge;
    }

    /**
     * 検索結果を使って表示データを設定します。
     * @param title 表示タイトル
     * @param banners バナーリスト
     * @param products 結果一覧のリスト
     * @param nextPageParm 次の条件セット
     */
    protected void showResults(String title, List<BannerValue> banners, List<ProductDetail> products, String nextPageParm) {
        // Callers in this class pass a null title, which leaves the header text and visibility
        // untouched.
        if(!TextUtils.isEmpty(title)) {
            headerTitle.setText(title);
            headerLayout.setVisibility(View.VISIBLE);
        }
        // Returns early when the view is gone or holds some other adapter, so a background result
        // that arrives late changes nothing.
        ListAdapter adapter = listView == null ? null : listView.getAdapter();
        if(!(adapter instanceof com.commonsware.cwac.merge.MergeAdapter)) {
            return;
        }
        // Each section is cleared and refilled with the list given, so callers must always pass
        // everything to show, not just new rows.
        BannerAdapter bannerAdapter = this.bannerAdapter;
        ProductAdapter searchSection = this.searchSection;
        if(bannerAdapter != null) {
            bannerAdapter.clear();
            if(banners != null) {
                bannerAdapter.addAll(banners);
            }
            bannerAdapter.notifyDataSetChanged();
        }
        if(searchSection != null) {
            searchSection.clear();
            // Stores the page parameter on the product section; it is null when the caller has no
            // further page.
            searchSection.nextPageParm = nextPageParm;
            if(products != null) {
                searchSection.addAll(products);
            }
            searchSection.notifyDataSetChanged();
        }
        // The merge adapter is notified last, so the combined list recounts its rows after both
        // sections have changed.
        com.commonsware.cwac.merge.MergeAdapter merge = (com.commonsware.cwac.merge.MergeAdapter) adapter;
        merge.notifyDataSetChanged();
    }

    @Override
    public ProductTarget getMarketCategory() {
        return searchType;
    }
}
