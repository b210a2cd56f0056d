/*
 * Shows one market product on a single list screen: a header with icon, texts, price button and
 * screenshots, a comment section, and the provider's other products, all pieces of one
 * MergeAdapter. onCreateView builds the adapter and restores state or reads the product id from
 * the arguments. onViewCreated either keeps the restored data or starts loadProductDetail, whose
 * result is stored by setProductData and drawn by bindViews. The price button routes to onPositive
 * or onNegative, which open confirmation dialogs. Their callbacks run subscribeProduct or
 * unsubscribeProduct, and dismissing a success dialog closes the activity.
 */
package com.quatefen.open.market;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.commonsware.cwac.merge.MergeAdapter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.SideMenuSettings;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.api.PagedListApi;
import com.quatefen.open.billing.ContentBilling;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.billing.ProductManager;
import com.quatefen.open.billing.PurchaseChannel;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarSetUtil;
import com.quatefen.open.calendarset.PurchaseProductHelper;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.dialog.BillingServiceSelectDialog;
import com.quatefen.open.photo.PhotoViewActivity;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.sidemenu.SideMenuPosition;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.market.ProductDetail;
import com.quatefen.sdk_common.http.data.market.ProviderList;
import com.quatefen.sdk_common.http.data.market.RatingList;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;
import com.quatefen.sdk_common.http.data.market.detail.ProviderValue;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JSectionView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog, billing-service and section callbacks all come back to this fragment. The request code
 * each dialog was opened with tells the handlers which flow a button, cancel or dismiss belongs
 * to.
 */
public class MarketProductDetailFragment extends BillingErrorBase implements
        BillingServiceSelectDialog.OnBillingServiceSelectListener,
        MarketListeners.OnSectionListener,
        MarketListeners.OnDialogListener,
        JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback {

    /**
     * Used only for logging, and every log call here is behind AppBuildConfig.debugEnabled.
     */
    private static final String LOG_TAG = MarketProductDetailFragment.class.getSimpleName();

    /**
     * Used as the argument key from newInstance, as a saved-state key, and as the extra key on the
     * intents for the rating screen and the other-product screen.
     */
    protected static final String KEY_PRODUCT_ID = "product_id";
    /**
     * The remaining keys appear only in onSaveInstanceState and onCreateView, each written only
     * when its value is present, except the subscribing flag.
     */
    protected static final String KEY_PRODUCT_DETAIL = "arg_api_product";
    protected static final String KEY_PRODUCT_RATING = "arg_api_rating";
    protected static final String KEY_PRODUCT_PROVIDER = "arg_api_provider";
    protected static final String KEY_PRODUCT = "product";
    protected static final String KEY_SUBSCRIBING = "arg_subscribing";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they share no switch
     * with the DIALOG_ codes, which come back through the dialog callbacks instead.
     */
    private static final int RESULT_SELECT = 0x0102;
    private static final int RESULT_BUY = 0x0103;
    private static final int RESULT_CLOUD = 11;
    private static final int RESULT_OTHER_PRODUCT = 13;
    private static final int RESULT_RATING = 15;

    /**
     * Request codes handed to JAlertDialogFragment.newInstance and returned to onButtonClicked,
     * onCancelled and onDismissed to tell the dialogs apart.
     */
    private static final int DIALOG_BUY = 0x0101;
    private static final int DIALOG_ERROR = 0x0103;
    private static final int DIALOG_SUCCEED = 0x0102;
    private static final int DIALOG_UNSUBSCRIBE_PRODUCT = 0x0104;
    private static final int DIALOG_UNSUBSCRIBE_ERROR = 0x0106;
    private static final int DIALOG_UNSUBSCRIBE_SUCCEED = 0x0105;
    private static final int DIALOG_THEME_ACTIVATION = 0x0107;

    /**
     * These views are inflated once in createListAdapter and filled again by every bindViews call,
     * so bindViews depends on createListAdapter having run first.
     */
    private View headerView;
    private View ratingSectionView;
    private View providerSectionView;
    private ListView listView;

    private JTextView titleView;
    /**
     * Holds the comment rows; onSaveInstanceState reads its current list back into ratingResponse
     * so pages appended by onBegin are saved too.
     */
    private CommentAdapter ratingsAdapter;

    /**
     * Loaded product state; onSaveInstanceState saves it, and onPositive, onNegative and onBegin
     * read it.
     */
    private String productId;
    private ProductDetail productDetail;
    private RatingList ratingResponse;
    private ProviderList providerResponse;
    /**
     * Set only when a local purchase record exists for the product; when it is null the price
     * button falls back to the subscribing flag alone.
     */
    private ProductDto product;
    private boolean subscribing;

    /**
     * Fragments are recreated by the platform through a public no-argument constructor, so any
     * input must travel in the arguments bundle.
     */
    public MarketProductDetailFragment() {
        super();
    }

    /**
     * Puts the id into the arguments so it survives recreation; onCreateView reads it only when
     * there is no saved state.
     */
    public static MarketProductDetailFragment newInstance(String productId) {
        Bundle args = new Bundle();
        args.putString(KEY_PRODUCT_ID, productId);

        MarketProductDetailFragment fragment = new MarketProductDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_product_detail, container, false);

        Bundle args = getArguments();

        titleView = (JTextView) view.findViewById(R.id.header_title);
        listView = (ListView) view.findViewById(R.id.list);
        // The adapter must be set before bindViews runs, because bindViews returns at once unless
        // the list's adapter is a MergeAdapter.
        listView.setAdapter(createListAdapter());

        // Fields are reset so this view starts either from saved state or from the arguments,
        // never from values left by an earlier view of the same fragment.
        productId = null;
        productDetail = null;
        ratingResponse = null;
        productDetail = null;
        product = null;
        subscribing = false;
        // Saved state takes precedence over the arguments; each key is optional, and a missing key
        // leaves its field null or false.
        if(savedInstanceState != null) {
            productId = !savedInstanceState.containsKey(KEY_PRODUCT_ID) ? null : savedInstanceState.getString(KEY_PRODUCT_ID);
            productDetail = !savedInstanceState.containsKey(KEY_PRODUCT_DETAIL) ? null : (ProductDetail) savedInstanceState.getSerializable(KEY_PRODUCT_DETAIL);
            ratingResponse = !savedInstanceState.containsKey(KEY_PRODUCT_RATING) ? null : (RatingList) savedInstanceState.getSerializable(KEY_PRODUCT_RATING);
            providerResponse = !savedInstanceState.containsKey(KEY_PRODUCT_PROVIDER) ? null : (ProviderList) savedInstanceState.getSerializable(KEY_PRODUCT_PROVIDER);
            product = savedInstanceState.containsKey(KEY_PRODUCT) ? savedInstanceState.<ProductDto>getParcelable(KEY_PRODUCT) : null;
            subscribing = savedInstanceState.containsKey(KEY_SUBSCRIBING) ? savedInstanceState.getBoolean(KEY_SUBSCRIBING) : false;

        } else if(args != null) {
            productId = args.containsKey(KEY_PRODUCT_ID) ? args.getString(KEY_PRODUCT_ID) : null;
        }

        // A first pass with no data gives empty texts, a hidden icon, no screenshots and a hidden
        // provider section until the load finishes.
        bindViews(null, null, null, null, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // productDetail is non-null here only when it came from saved state; in that case the
        // restored values are kept and no network load is made.
        if(productDetail != null) {
            setProductData(productDetail, ratingResponse, providerResponse, product, subscribing);

        } else {
            loadProductDetail(productId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty id is not written, so a restored fragment with no id reaches loadProductDetail
        // with null, which fails and closes the activity.
        if(!TextUtils.isEmpty(productId)) {
            outState.putString(KEY_PRODUCT_ID, productId);
        }
        if(productDetail != null) {
            outState.putSerializable(KEY_PRODUCT_DETAIL, productDetail);
        }
        if(ratingResponse != null) {
            // The list in the adapter replaces the stored ratings, so rows appended by onBegin
            // after the first load are saved as well.
            ratingResponse.ratings = ratingsAdapter.getRatings();
            outState.putSerializable(KEY_PRODUCT_RATING, ratingResponse);
        }
        if(providerResponse != null) {
            outState.putSerializable(KEY_PRODUCT_PROVIDER, providerResponse);
        }
        if(product != null) {
            outState.putParcelable(KEY_PRODUCT, product);
        }
        // Written even when false so restoring never depends on the key being absent.
        outState.putBoolean(KEY_SUBSCRIBING, subscribing);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_SELECT and RESULT_BUY do any work; the other codes are listed with empty
        // branches, and every code is then passed on to the superclass.
        switch (requestCode) {
            case RESULT_SELECT: {
                // Stays -1 on cancel or when no data comes back, and that matches neither command
                // branch, so nothing happens.
                int commandId = -1;
                if(resultCode == Activity.RESULT_OK && data != null) {
                    commandId = data.getIntExtra("select_command_id", -1);
                }
                // Command 1 is the account entry that onPositive offers; it opens cloud settings
                // limited by the "quatefen_only" extra.
                if(commandId == 1) {
                    Intent intent = new Intent(getActivity(), CloudSettingActivity.class);
                    intent.putExtra("quatefen_only", true);
                    startActivityForResult(intent, RESULT_CLOUD);

                } else if(commandId == 2) {
                    // data cannot be null here, because commandId only leaves -1 when data is
                    // non-null.
                    Bundle args = data.getExtras();
                    String productId = args != null && args.containsKey("product_id") ? args.getString("product_id") : null;
                    // onPositive put these same extra names and PurchaseChannel.DIRECT.value()
                    // into the launching intent; the int is mapped back with valueOfSelf, and the
                    // dialog opens only when both values are present.
                    PurchaseChannel sellingType = args != null && args.containsKey("selling_type") ? PurchaseChannel.valueOfSelf(args.getInt("selling_type")) : null;
                    if(!TextUtils.isEmpty(productId) && sellingType != null) {
                        BillingServiceSelectDialog dialog = BillingServiceSelectDialog.newInstance(this, productId, sellingType);
                        ActivityUtils.showDialog(getActivity(), dialog);
                    }
                }
                break;
            }
            case RESULT_CLOUD: {
                break;
            }
            // The purchase result always finishes the activity, including on cancel or when no
            // calendar is found; only the result code it leaves differs.
            case RESULT_BUY: {
                ProductDto productDto = null;
                int commandId = -1;
                if(resultCode == Activity.RESULT_OK && data != null) {
                    commandId = data.getIntExtra("select_command_id", -1);

                    Bundle args = data.getExtras();
                    if(args != null && args.containsKey("alert_params_product_detail")) {
                        productDto = (ProductDto) args.getParcelable("alert_params_product_detail");
                    }
                }

                // The calendar is looked up locally by the id carried in the ProductDto, so a
                // product without a local calendar skips both branches below.
                QuatefenContract.Calendar calendar = productDto == null ? null : CalendarRepository.findCalendar(getActivity(), productDto.calendarId);
                CalendarId calendarId = calendar == null ? null : new CalendarId(calendar);
                // Command 3 makes the calendar the applied main calendar and leaves result 7;
                // command 4 only turns its visibility on next to the active calendar and leaves
                // result 8. Any other command leaves no result.
                if(calendarId != null && commandId == 3) {
                    QuatefenApplication.getInstance().applyCalendar(calendarId);
                    SideMenuSettings.getInstance().setSideMenuType(SideMenuPosition.MAIN);
                    getActivity().setResult(7);

                } else if(calendarId != null && commandId == 4) {
                    CalendarSetUtil.updateVisibility(getActivity(), GeneralSettings.getInstance().getActiveCalendarId(), calendarId, null, true);
                    SideMenuSettings.getInstance().setSideMenuType(SideMenuPosition.CALENDAR);
                    getActivity().setResult(8);
                }
                getActivity().finish();
                break;
            }
            case RESULT_OTHER_PRODUCT: {
                break;
            }
            case RESULT_RATING: {
                break;
            }
        }
        // Called after the local handling, so the superclass sees every request code too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle data, DialogInterface dialog, int which) {
        switch (requestCode) {
            // The download confirmation from onPositive; confirming starts the background install.
            case DIALOG_BUY: {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    String productId = null;
                    ProductDto productDto = null;
                    if(data != null) {
                        productId = data.containsKey("alert_params_product_id") ? data.getString("alert_params_product_id") : null;
                        productDto = data.containsKey("alert_params_product_detail") ? (ProductDto) data.<ProductDto>getParcelable("alert_params_product_detail") : null;
                    }
                    if(!TextUtils.isEmpty(productId) && productDto != null) {
                        subscribeProduct(productId, productDto);
                    }
                }
                break;
            }
            // The release confirmation from onNegative; confirming starts the background
            // uninstall.
            case DIALOG_UNSUBSCRIBE_PRODUCT: {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    String productId = null;
                    ProductDto productDto = null;
                    if(data != null) {
                        productId = data.containsKey("alert_params_product_id") ? data.getString("alert_params_product_id") : null;
                        productDto = data.containsKey("alert_params_product_detail") ? (ProductDto) data.<ProductDto>getParcelable("alert_params_product_detail") : null;
                    }
                    if(!TextUtils.isEmpty(productId) && productDto != null) {
                        unsubscribeProduct(productId, productDto);
                    }
                }
                break;
            }
            // Shown after a theme install when the user has not set a theme. Confirming applies
            // the product as the theme and broadcasts a rebuild; either way, dismissal then closes
            // the activity through onDismissed.
            case DIALOG_THEME_ACTIVATION: {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    String productId = null;
                    ProductDto productDto = null;
                    if(data != null) {
                        productId = data.containsKey("alert_params_product_id") ? data.getString("alert_params_product_id") : null;
                        productDto = data.containsKey("alert_params_product_detail") ? (ProductDto) data.<ProductDto>getParcelable("alert_params_product_detail") : null;
                    }
                    if(!TextUtils.isEmpty(productId) && productDto != null) {
                        // The ProductDto is checked again here, so a non-theme product does
                        // nothing even after a positive click.
                        if(ContentBilling.getInstance().isThemeProduct(QuatefenApplication.getInstance(), productDto)) {
                            QuatefenApplication.getInstance().applyProductDto(productDto);
                            // プロダクトの取得・有効化を通知
                            QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.THEME_REBUILD"));
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCancelled(int requestCode, Bundle data, DialogInterface dialog) {
        switch (requestCode) {
            case DIALOG_BUY: {
                break;
            }
            case DIALOG_ERROR: {
                break;
            }
            case DIALOG_SUCCEED: {
                break;
            }
            case DIALOG_UNSUBSCRIBE_PRODUCT: {
                break;
            }
            case DIALOG_UNSUBSCRIBE_ERROR: {
                break;
            }
            case DIALOG_UNSUBSCRIBE_SUCCEED: {
                break;
            }
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle data, DialogInterface dialog) {
        Activity activity = getActivity();
        switch (requestCode) {
            case DIALOG_SUCCEED: {
                if(activity != null) {
                    activity.finish();
                }
                break;
            }
            case DIALOG_UNSUBSCRIBE_SUCCEED: {
                if(activity != null) {
                    activity.finish();
                }
                break;
            }
            case DIALOG_THEME_ACTIVATION: {
                if(activity != null) {
                    activity.finish();
                }
                break;
            }
        }
    }

    /**
     * Collects everything the screen needs on a background thread: product detail, the provider's
     * other products, a local purchase record and whether the product's calendar is subscribed.
     * Any failure to read the detail closes the activity.
     */
    private void loadProductDetail(String productId) {
        final String targetId = productId;
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            // Results live in fields of the task, written in doInBackground and read in
            // onPostExecute. ratings is never assigned here, so it reaches setProductData and
            // bindViews as null.
            ProductDetail detail = null;
            RatingList ratings = null;
            ProviderList providers = null;
            ProductDto product = null;
            boolean subscribing = false;

            @Override
            protected Boolean doInBackground(Void... params) {
                Activity activity = getActivity();
                // A detached fragment or an empty id returns false, and onPostExecute then closes
                // the activity if there still is one.
                if(activity == null) {
                    return false;
                }
                if(TextUtils.isEmpty(targetId)) {
                    return false;
                }

                PagedListApi api = null;
                try {
                    // Each load builds its own transport, account context and API object; the API
                    // object is closed in the finally block below.
                    AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext context = new AccountContext(activity, transport);
                    // An IOException from the product request goes to the outer catch and makes
                    // the whole load fail, while the provider and subscription requests below have
                    // their own catches.
                    api = new PagedListApi(context, QuatefenApplication.getInstance().getAccountId());

                    // プロダクト詳細のロード
                    detail = api.getProduct(targetId, false);

                    // プロバイダー一覧のロード
                    try {
                        // A failed provider request is ignored and leaves providers null, so
                        // bindViews adds no provider rows and turns that section off.
                        String providerId = detail != null && detail.productDetail != null ? detail.productDetail.providerId : null;
                        if(!TextUtils.isEmpty(providerId)) {
                            providers = api.getProvider(providerId, targetId, null);
                        }
                    } catch (IOException e) {
                        // ignore
                    }

                    // ストア購入かの判定
                    InternalContract.PurchaseProduct purchase = PurchaseProductHelper.findPurchaseProduct(context, targetId);
                    // A local purchase record turns into the ProductDto that decides the price
                    // button label and action in bindViews and the click listener.
                    if(purchase != null) {
                        product = ProductDto.fromPurchase(purchase);
                    }
                    // 自デバイスでのカレンダー登録判定
                    String calendarId = detail != null && detail.productDetail != null ? detail.productDetail.calendarId : null;
                    // Only products with a calendar id can count as subscribed; all others keep
                    // subscribing false.
                    if(!TextUtils.isEmpty(calendarId)) {
                        // ローカルに存在するかの判定
                        subscribing = CalendarRepository.findCalendar(activity, calendarId) != null;
                        // A calendar found locally counts as subscribed without asking the server.
                        // Otherwise the server's flag is used, and a failed request leaves the
                        // value false.
                        if(!subscribing) {
                            // サブスクリプションしているかの判定(ネットワーク)
                            String accountId = QuatefenApplication.getInstance().getAccountId();
                            try {
                                Calendar2 calendar = new CalendarApiClient(context, accountId).getCalendar(calendarId);
                                if (calendar != null && calendar.subscribing != null) {
                                    // Unboxes the server's Boolean; the null check above means
                                    // only an explicit true or false reaches this line.
                                    subscribing |= calendar.subscribing;
                                }
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }

                    // Success does not need a non-null detail; a null detail is bound as empty
                    // values.
                    return true;

                } catch (IOException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(LOG_TAG, "Failed to query market. (Product Details)", e);
                    }
                } finally {
                    // api is null when the transport or context failed to build, so there is
                    // nothing to close then.
                    if(api != null) {
                        try {
                            api.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // On failure the screen closes. When the activity is already gone there is nothing
                // to finish, and nothing is stored or bound either.
                if(result == null || !result) {
                    // エラー時は画面を閉じる
                    Activity activity = getActivity();
                    // The activity is finished only if the fragment is still attached.
                    if(activity != null) {
                        activity.finish();
                    }
                    return;
                }

                // The fields are stored before binding so a later save or button press sees the
                // same values the screen shows.
                setProductData(detail, ratings, providers, product, subscribing);
                bindViews(detail, ratings, providers, product, subscribing);
            }
        }.execute();
    }

    /**
     * Plain assignment of all five values; bindViews does not read these fields, so callers that
     * want the screen updated also call bindViews.
     */
    private void setProductData(ProductDetail productDetail, RatingList productRatings, ProviderList productProviders, ProductDto product, boolean subscribing) {
        this.productDetail = productDetail;
        this.ratingResponse = productRatings;
        this.providerResponse = productProviders;
        this.product = product;
        this.subscribing = subscribing;
    }

    /**
     * Builds the list from four pieces in this order: header view, comment section view, comment
     * adapter rows, provider section view. The views are kept in fields so bindViews can fill them
     * later.
     */
    private BaseAdapter createListAdapter() {
        MergeAdapter adapter = new MergeAdapter();

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // ヘッダビュー
        headerView = layoutInflater.inflate(R.layout.item_market_detail_header, null, false);
        JButton price = (JButton) headerView.findViewById(R.id.price);
        if(price != null) {
            // The listener keeps only a weak reference to this fragment; once the fragment has
            // been collected, a click does nothing.
            WeakReference<MarketListeners.OnDialogListener> fragmentRef = new WeakReference<MarketListeners.OnDialogListener>(this);
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarketListeners.OnDialogListener listener = fragmentRef.get();
                    if(listener != null) {
                        // The tag is the Pair of ProductDto and subscribing flag that bindViews
                        // sets, so the click uses the values last bound rather than the fields.
                        Object tag = view.getTag(R.id.vtag_item);
                        ProductDto product = tag instanceof Pair && ((Pair) tag).first instanceof ProductDto ? (ProductDto)((Pair) tag).first : null;
                        Boolean subscribing = tag instanceof Pair && ((Pair) tag).second instanceof Boolean ? (Boolean)((Pair) tag).second : null;

                        // This branch matches the label rule in bindViews. For a purchased product
                        // with autoRenew true, or a calendar product not subscribed ("restore"), a
                        // click calls onPositive; any other purchased product ("rescission") calls
                        // onNegative. A null subscribing value counts as not subscribed.
                        if (product != null) {
                            boolean renew = product.autoRenew != null && product.autoRenew;
                            if (renew || (ProductContentType.CALENDAR.equals(product.contentType) && (subscribing == null || !subscribing))) {
                                listener.onPositive();
                            } else {
                                listener.onNegative();
                            }
                        } else {
                            // With no purchase record, a subscribed product offers release through
                            // onNegative; anything else offers download or purchase through
                            // onPositive.
                            if(subscribing != null && subscribing) {
                                listener.onNegative();
                            } else {
                                listener.onPositive();
                            }
                        }
                    }
                }
            });
        }
        ToolbarBinder.bindDefault(headerView);
        adapter.addView(headerView);

        // 評価セクション
        ratingSectionView = layoutInflater.inflate(R.layout.item_list_section, null, false);
        JTextView title = (JTextView) ratingSectionView.findViewById(R.id.section_title);
        if(title != null) {
            title.setText(R.string.comment);
        }
        // The write-comment button starts hidden; its click goes through onEnd to the rating
        // screen or, when the store is not ready, to cloud settings.
        JButton command = (JButton) ratingSectionView.findViewById(R.id.section_command);
        WeakReference<MarketListeners.OnSectionListener> fragmentRef = new WeakReference<MarketListeners.OnSectionListener>(this);
        command.setText(R.string.markets__write_comment);
        command.setVisibility(View.GONE);
        command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarketListeners.OnSectionListener listener = fragmentRef.get();
                if(listener != null) {
                    listener.onEnd();
                }
            }
        });
        // The comment section header is added even though bindViews switches it off in the
        // MergeAdapter.
        ToolbarBinder.bindDefault(ratingSectionView);
        adapter.addView(ratingSectionView);

        // 評価項目
        ratingsAdapter = new CommentAdapter(getActivity());
        // The comment rows sit directly under the comment header, so paging through onBegin
        // extends the list in place.
        ratingsAdapter.setFragment(this);
        adapter.addAdapter(ratingsAdapter);

        // プロバイダ別プロダクト一覧
        providerSectionView = layoutInflater.inflate(R.layout.item_market_detail_provider, null, false);
        title = (JTextView) providerSectionView.findViewById(R.id.section_title);
        if(title != null) {
            title.setText(R.string.markets__provider_other);
        }
        ToolbarBinder.bindDefault(providerSectionView);
        // The provider header and its container are one view; bindViews fills the container and
        // shows this piece only when it has at least one row.
        adapter.addView(providerSectionView);

        return adapter;
    }

    /**
     * Draws everything from its arguments rather than from the fields, except productId, which is
     * given to the comment adapter. It returns early when the list or its MergeAdapter is missing,
     * and it finishes by telling the adapter its data changed.
     */
    private void bindViews(ProductDetail productDetail, RatingList productRatings, ProviderList productProviders, ProductDto product, boolean subscribing) {
        Context context = getActivity();
        DimensionConverter dc = ThemeManager.getInstance().getDimensionConverter();

        final ListAdapter listsAdapter = listView == null ? null : listView.getAdapter();
        if(!(listsAdapter instanceof MergeAdapter)) {
            return;
        }

        if(titleView != null) {
            ProductValue productValue = productDetail == null ? null : productDetail.productDetail;
            // A missing detail or an empty title gives an empty title, not a placeholder.
            titleView.setText(productValue == null || TextUtils.isEmpty(productValue.productTitle) ? "" : productValue.productTitle);
        }

        // プロダクト詳細情報ヘッダ
        if(headerView != null) {
            ProductValue productValue = productDetail == null ? null : productDetail.productDetail;
            UniversalImageView icon = (UniversalImageView) headerView.findViewById(com.salesforce.androidsdk.R.id.icon);
            RatingBar rating = (RatingBar) headerView.findViewById(R.id.rating);
            JTextView message1 = (JTextView) headerView.findViewById(R.id.message_1);
            JTextView message2 = (JTextView) headerView.findViewById(R.id.message_2);
            JTextView message3 = (JTextView) headerView.findViewById(R.id.message_3);
            JTextView message4 = (JTextView) headerView.findViewById(R.id.message_4);
            JButton price = (JButton) headerView.findViewById(R.id.price);
            LinearLayout imageContainer = (LinearLayout) headerView.findViewById(R.id.image_container);
            if(icon != null) {
                // Without an icon URL the old image is cleared and the icon removed from the
                // layout.
                if(productValue != null && !TextUtils.isEmpty(productValue.getProductIcon())) {
                    icon.setImageURI(Uri.parse(productValue.getProductIcon()));
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.clearImage();
                    icon.setVisibility(View.GONE);
                }
            }
            if(rating != null) {
                // The header rating bar is hidden on every bind.
                rating.setVisibility(View.GONE);
            }
            if(message1 != null) {
                // Both lines come from static helpers on ProductAdapter; an empty result hides its
                // line.
                String text = ProductAdapter.buildCountAndDate(context, productValue);
                message1.setText(text);
                message1.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
            if(message2 != null) {
                String text = ProductAdapter.buildProviderLine(context, productValue);
                message2.setText(text);
                message2.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
            if(price != null) {
                // Label rule: with a purchase record, "restore" for auto-renewing products or
                // unsubscribed calendar products, else "rescission". Without one, "rescission"
                // when subscribed. Otherwise "download" for premium-detail products, "free" when
                // billing info is missing or FREE or the price is empty, and else the price string
                // as given.
                String text = context.getString(R.string.rescission);
                if(product != null) {
                    boolean renew = product.autoRenew != null && product.autoRenew;
                    text = renew || (ProductContentType.CALENDAR.equals(product.contentType) && !subscribing)? context.getString(R.string.restore) : text;
                } else {
                    if(subscribing) {
                        text = context.getString(R.string.rescission);
                    } else {
                        PaymentType paymentType = productValue == null ? null : productValue.getBillinginfo();
                        // Missing billing info counts as FREE for the label only; onPositive
                        // compares the raw value, so a null there is not treated as free.
                        paymentType = paymentType == null? PaymentType.FREE : paymentType;
                        String price1 = productValue == null ? null : productValue.getPrice();
                        text = PremiumBilling.getInstance().hasPremiumDetail(context, productValue) ? context.getString(R.string.download) : (PaymentType.FREE.equals(paymentType) || TextUtils.isEmpty(price1) ? context.getString(R.string.free) : productValue.getPrice());
                    }
                }
                price.setText(text);
                // The click listener in createListAdapter reads this pair back to choose between
                // onPositive and onNegative.
                price.setTag(R.id.vtag_item, new Pair<ProductDto, Boolean>(product, subscribing));

                // A premium product is hidden from purchase while premium is active; in every
                // other case the button is shown.
                if(PremiumBilling.getInstance().isPremiumDetail(context, productValue) && PremiumBilling.getInstance().isPremiumActive(context)) {
                    price.setVisibility(View.GONE);
                } else {
                    price.setVisibility(View.VISIBLE);
                }
            }
            if(message3 != null) {
                String text = productValue != null && !TextUtils.isEmpty(productValue.getProductDescription()) ? productValue.getProductDescription() : "";
                // The label prefix is always set, but the view is hidden when the description is
                // empty.
                message3.setText(context.getString(R.string.descriptive_text) + " : \n" + text);
                message3.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
            if(imageContainer != null) {
                // Cleared first so repeated binds do not stack screenshots.
                imageContainer.removeAllViews();
                if(productValue != null && productValue.productImg != null) {
                    final ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
                    // Empty URLs are skipped, so positions in photoItems count only real images.
                    // Each one becomes a view 100dp high with 4dp side margins, scaled to its
                    // height.
                    for(String url : productValue.productImg) {
                        if(!TextUtils.isEmpty(url)) {
                            FitImageView image = new FitImageView(context);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(dc.dpToPx(100f)));
                            params.leftMargin = params.rightMargin = Math.round(dc.dpToPx(4f));

                            image.setAdjust(UniversalImageView.ScaleMode.HEIGHT);
                            image.setLayoutParams(params);
                            image.setImageURI(Uri.parse(url));
                            image.setTag(R.id.vtag_content_data, url);
                            // All image listeners share this one list, which is complete by the
                            // time any click can happen.
                            photoItems.add(new PhotoItem(url, null, url, null));
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The start position is the first item whose URL equals the
                                    // clicked view's tag. With URLs a, b, a, tapping the third
                                    // image opens position 0; with no match no position extra is
                                    // sent.
                                    Integer startPos = null;
                                    if (v instanceof FitImageView) {
                                        FitImageView selected = (FitImageView) v;
                                        for (int i = 0; i < photoItems.size(); i ++) {
                                            String tag = selected.getTag(R.id.vtag_content_data) instanceof String ? (String) selected.getTag(R.id.vtag_content_data) : null;
                                            if (!TextUtils.isEmpty(tag) && tag.equals(photoItems.get(i).uri)) {
                                                startPos = i;
                                                break;
                                            }
                                        }
                                    }

                                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                                    intent.putExtra("arg_photo_items", photoItems);
                                    if (startPos != null) {
                                        intent.putExtra("arg_photo_position", startPos);
                                    }
                                    startActivity(intent);
                                }
                            });
                            imageContainer.addView(image);
                        }
                    }
                }
            }
            if(message4 != null) {
                String text = productValue != null && !TextUtils.isEmpty(productValue.getCopyright()) ? productValue.getCopyright() : "";
                message4.setText(text);
                message4.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        }

        // レビュー項目
        if(ratingsAdapter != null) {
            // Cleared on each bind and given the product id as its keyword, so comment rows from
            // an earlier product are not kept.
            ratingsAdapter.clear();
            ratingsAdapter.keyword = productId;
        }
        {
            // The command button and section body are hidden, and the section is then turned off
            // in the MergeAdapter, so the comment header is not shown after any bind.
            JButton command = (JButton) ratingSectionView.findViewById(R.id.section_command);
            if(command != null) {
                command.setVisibility(View.GONE);
            }
            JSectionView body = (JSectionView) ratingSectionView.findViewById(R.id.section_body);
            if(body != null) {
                body.setVisibility(View.GONE);
            }

            ((MergeAdapter)listsAdapter).setActive(ratingSectionView, false);
        }

        // プロバイダー別プロダクト
        {
            // A local inflater is used because the provider rows are built fresh on each bind.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // 表示・選択時の挙動定義
            final View providerSectionView = this.providerSectionView;
            // One listener serves every provider row and reads the product id from the row's tag.
            // A host activity that implements OnQueryListener handles the id itself; otherwise the
            // detail screen for that product opens with RESULT_OTHER_PRODUCT, whose result is
            // ignored.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String productId = (String) view.getTag(R.id.vtag_content_id);
                    if(getActivity() instanceof MarketListeners.OnQueryListener) {
                        ((MarketListeners.OnQueryListener)getActivity()).onQuery(productId);

                    } else {
                        Intent intent = new Intent(getActivity(), MarketAnotherProductDetailActivity.class);
                        intent.putExtra(KEY_PRODUCT_ID, productId);
                        startActivityForResult(intent, RESULT_OTHER_PRODUCT);
                    }
                }
            };

            // セクションの内容をクリアして再構築
            LinearLayout container = (LinearLayout) providerSectionView.findViewById(R.id.provider_container);
            // Rows are removed before rebuilding so rows from an earlier bind are not kept. Null
            // entries in the provider list are skipped.
            if(container != null) {
                container.removeAllViews();
                if(productProviders != null && productProviders.providers != null) {
                    for (ProviderValue provider: productProviders.providers) {
                        if(provider == null) {
                            continue;
                        }
                        View view = layoutInflater.inflate(R.layout.item_market_detail_provider_item, null, false);
                        JTextView providerTitle = (JTextView) view.findViewById(com.salesforce.androidsdk.R.id.title);
                        final RatingBar providerRating = (RatingBar) view.findViewById(R.id.rating);
                        final UniversalImageView image = (UniversalImageView) view.findViewById(R.id.image);
                        final View dummyView = view.findViewById(R.id.dummy);

                        providerTitle.setText(TextUtils.isEmpty(provider.productTitle) ? "" : provider.productTitle);
                        // A missing rating shows as zero stars.
                        providerRating.setRating(provider.rating == null ? 0 : provider.rating.floatValue());
                        // The load callbacks hold weak references, so a row whose views are gone
                        // simply gets no resize.
                        final WeakReference<RatingBar> ratingRef = new WeakReference<RatingBar>(providerRating);
                        final WeakReference<UniversalImageView> imageRef = new WeakReference<UniversalImageView>(image);
                        final WeakReference<View> dummyRef = new WeakReference<View>(dummyView);
                        ImageLoader.SimpleLoadListener imageLoadListener = new ImageLoader.SimpleLoadListener() {
                            @Override
                            public void onLoadingDuplicated(CacheStore.ImageSourceType imageSource, CacheStore.ImageKey key) {
                                // A duplicated load only redraws the current image.
                                final UniversalImageView image = imageRef.get();
                                if(image != null) {
                                    image.refreshImage();
                                }
                            }

                            @Override
                            public void onLoadingFailed(CacheStore.ImageSourceType imageSource, CacheStore.ImageKey key) {
                                // エラー時処理
                                RatingBar ratingBar = ratingRef.get();
                                // On failure the icon is hidden and the placeholder becomes a
                                // square as wide as the rating bar. For a bar 120px wide it
                                // becomes 120 by 120. Before layout the width is 0, and nothing
                                // changes.
                                UniversalImageView image = imageRef.get();
                                View dummy = dummyRef.get();
                                if(ratingBar != null && dummy != null) {
                                    final int width = ratingBar.getWidth();
                                    if (width <= 0) {
                                        return;
                                    }

                                    image.setVisibility(View.GONE);

                                    ViewGroup.LayoutParams dummyLayoutParams = dummy.getLayoutParams();
                                    if(dummyLayoutParams.width != width || dummyLayoutParams.height != width) {
                                        dummyLayoutParams.height = width;
                                        dummyLayoutParams.width = width;
                                        dummy.setLayoutParams(dummyLayoutParams);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingComplete(CacheStore.ImageSourceType imageSource, CacheStore.ImageKey key) {
                                // 正常時処理
                                // 画像読み込み後に、アイコンサイズをratingbarと合わせる
                                RatingBar ratingBar = ratingRef.get();
                                // On success the placeholder is hidden and the icon becomes a
                                // square matching the rating bar width. It is redrawn only when
                                // that size actually changed, and nothing happens before layout
                                // has given the bar a width.
                                UniversalImageView image = imageRef.get();
                                View dummy = dummyRef.get();
                                if(ratingBar != null && image != null) {
                                    final int width = ratingBar.getWidth();
                                    if (width <= 0) {
                                        return;
                                    }

                                    dummy.setVisibility(View.GONE);

                                    ViewGroup.LayoutParams iconLayoutParams = image.getLayoutParams();
                                    if(iconLayoutParams.width != width || iconLayoutParams.height != width) {
                                        iconLayoutParams.height = width;
                                        iconLayoutParams.width = width;
                                        image.setLayoutParams(iconLayoutParams);
                                        image.refreshImage();
                                    }
                                }
                            }
                        };
                        // The listener is also kept on the view under vtag_listener. Rows without
                        // an icon URL start no load, so neither callback runs and image and
                        // placeholder keep their layout sizes.
                        image.setTag(R.id.vtag_listener, imageLoadListener);
                        if(!TextUtils.isEmpty(provider.productIcon)) {
                            image.setImageURI(Uri.parse(provider.productIcon), imageLoadListener);
                        }
                        // The id read by the shared click listener above.
                        view.setTag(R.id.vtag_content_id, provider.getProductId());
                        view.setOnClickListener(onClickListener);
                        ToolbarBinder.bindDefault(view);
                        container.addView(view);
                    }
                }

                // The provider section is shown only when at least one row was added; after that
                // the MergeAdapter is told its data changed.
                if(this.providerSectionView != null) {
                    ((MergeAdapter)listsAdapter).setActive(this.providerSectionView, container.getChildCount() > 0);
                }
            }
        }

        ((MergeAdapter)listsAdapter).notifyDataSetChanged();
    }

    @Override
    public void onBegin() {
        // The background step reaches the activity only through a weak reference and returns null
        // if it is gone.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

        new DialogAsyncTask<Void, Void, RatingList>(getActivity(), this) {

            @Override
            protected RatingList doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                PagedListApi api = null;
                // A failed request is logged in debug builds and returns null, and then no state
                // changes.
                try {
                    AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext context = new AccountContext(activity, transport);
                    // The page parameter from the last response picks which page is requested
                    // next.
                    api = new PagedListApi(context, QuatefenApplication.getInstance().getAccountId());

                    // レビュー一覧のロード
                    return api.getRatings(productId, null, ratingResponse.nextPageParm);

                } catch (IOException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(LOG_TAG, "Failed to query market. (Ratings onShowMore)", e);
                    }
                } finally {
                    if(api != null) {
                        try {
                            api.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(RatingList result) {
                super.onPostExecute(result);
                // The paging fields are copied into the saved response, so a later save or call
                // continues from the new page.
                if(result != null) {
                    ratingResponse.nextPage = result.nextPage;
                    ratingResponse.nextPageParm = result.nextPageParm;

                    if(result.ratings != null) {
                        List<CommentAdapter.CommentItem> items = CommentAdapter.CommentItem.wrapRatings(result.ratings);
                        CommentAdapter adapter = ratingsAdapter;
                        // The next-page value is kept only when the server reports more pages;
                        // with nextPage false or null it becomes null.
                        adapter.nextPageUrl = result.nextPage != null && result.nextPage ? result.nextPageParm : null;
                        adapter.addAll(items);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onEnd() {
        // Writing a comment needs the store feature; without it the user goes to cloud settings
        // first, and the result of either screen is ignored.
        if(!QuatefenApplication.getInstance().isFeatureStoreReady()) {
            startActivityForResult(new Intent(getActivity(), CloudSettingActivity.class), RESULT_CLOUD);
        } else {
            Intent intent = new Intent(getActivity(), MarketRatingActivity.class);
            intent.putExtra(KEY_PRODUCT_ID, productId);
            startActivityForResult(intent, RESULT_RATING);
        }
    }

    @Override
    public void onPositive() {
        final String productId = this.productId;
        final ProductDetail product = productDetail;
        final ProductValue productValue = product == null? null : product.productDetail;
        boolean isPremium = PremiumBilling.getInstance().isPremiumActive(getActivity());
        boolean isPremiumProduct = PremiumBilling.getInstance().hasPremiumDetail(getActivity(), productValue);

        // The id and detail are copied into locals first so the dialogs carry the values seen at
        // the time of the click.
        if(!TextUtils.isEmpty(productId) && product != null && productValue != null) {
            if(!isPremium && isPremiumProduct) {
                JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.quatefen_market)
                        .setMessageId(R.string.error_not_available_premium_guide_to_quatefen)
                        .setPositiveButton(R.string.ok);
                ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(MarketProductDetailFragment.this, DIALOG_ERROR, builder));

            } else if(!isPremium && !PaymentType.FREE.equals(productValue.getBillinginfo())) {
                // When the store is ready, a billing-service choice opens for a direct purchase;
                // otherwise a login chooser opens first.
                if(QuatefenApplication.getInstance().isFeatureStoreReady()) {
                    BillingServiceSelectDialog dialog = BillingServiceSelectDialog.newInstance(this, productId, PurchaseChannel.DIRECT);
                    ActivityUtils.showDialog(getActivity(), dialog);

                } else {
                    List<String> commandIds = new ArrayList<String>();
                    List<String> commands = new ArrayList<String>();
                    List<String> summaries = new ArrayList<String>();

                    // Command "2" is the anonymous entry and "1" the account entry;
                    // onActivityResult matches these numbers under RESULT_SELECT, together with
                    // the product id and selling type put in the intent here.
                    commandIds.add(String.valueOf(2));
                    commands.add(getString(R.string.auth_anonymous_title));
                    summaries.add(getString(R.string.auth_anonymous_summary));
                    commandIds.add(String.valueOf(1));
                    commands.add(getString(R.string.auth_account_title));
                    summaries.add(getString(R.string.auth_account_summary));
                    Intent intent = new Intent(getActivity(), CommandSelectActivity.class);
                    intent.putExtra("title", getString(R.string.login));
                    intent.putExtra("command_ids", commandIds.toArray(new String[]{}));
                    intent.putExtra("commands", commands.toArray(new String[]{}));
                    intent.putExtra("summaries", summaries.toArray(new String[]{}));
                    intent.putExtra("product_id", productId);
                    intent.putExtra("selling_type", PurchaseChannel.DIRECT.value());
                    startActivityForResult(intent, RESULT_SELECT);
                }

            } else {
                // This bundle comes back to onButtonClicked under DIALOG_BUY, which needs both
                // values before it installs.
                Bundle data = new Bundle();
                data.putString("alert_params_product_id", productId);
                data.putParcelable("alert_params_product_detail", ProductDto.fromProductValue(productValue));
                JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.confirm)
                        .setMessageId(R.string.confirm_download_explanation)
                        .setPositiveButton(R.string.ok)
                        .setNegativeButton(R.string.cancel)
                        .setData(data);
                ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(MarketProductDetailFragment.this, DIALOG_BUY, builder));
            }

        } else {
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.error)
                    .setMessageId(R.string.error_download_explanation)
                    .setPositiveButton(R.string.ok);
            ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(MarketProductDetailFragment.this, DIALOG_ERROR, builder));
        }
    }

    /**
     * Logs an analytics event, installs the product on a background thread, then shows a theme
     * question, a success dialog or an error dialog. Missing analytics values are sent as null.
     */
    public void subscribeProduct(String productId, ProductDto product) {
        final String targetId = productId;
        ProductContentType contentType = product.contentType;
        FlurryManager.getInstance().sendLogEventWithPairs("productdetail_add", new String[]{"productId",productId}, new String[]{"contentType",contentType == null ? null : String.valueOf(contentType.value())}, new String[]{"calendarId",product.calendarId}, new String[]{"cid",product.display == null ? null : product.display.cid});
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                Activity activity = getActivity();
                if(activity == null) {
                    return false;
                }

                // The install uses the DTO's own productId; the productId argument is used only
                // for the log message and the dialog bundle.
                try {
                    // サブスクリプション&インストール
                    ProductManager.getInstance().install(activity, product.productId, product, true);
                    return true;

                } catch(Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(LOG_TAG, String.format("Failed to subscribe for product. [%s]", targetId), e);
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // If the activity or fragment has gone by the time the install ends, no dialog is
                // shown.
                Activity activity = getActivity();
                Fragment fragment = getFragment();
                if(activity == null || fragment == null) {
                    return;
                }

                if(result != null && result) {
                    // A theme product asks to be activated only while the user has no theme of
                    // their own; with a user theme it falls through to the plain success dialog.
                    if(ContentBilling.getInstance().isThemeProduct(activity, product) && !ThemeManager.getInstance().getThemeSource().isUserSet()) {
                        Bundle data = new Bundle();
                        data.putString("alert_params_product_id", productId);
                        data.putParcelable("alert_params_product_detail", product);
                        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.markets__download_completed)
                                .setPositiveButton(R.string.yes)
                                .setNegativeButton(R.string.no)
                                .setData(data);
                        if(product.display == null || TextUtils.isEmpty(product.display.title)) {
                            builder.setMessage(activity.getString(R.string.markets__confirm_theme_activation));
                        } else {
                            builder.setMessage(activity.getString(R.string.markets__confirm_theme_product_activation, product.display.title));
                        }
                        ActivityUtils.showDialog(activity,
                                JAlertDialogFragment.newInstance(fragment, MarketProductDetailFragment.DIALOG_THEME_ACTIVATION, builder));

                    } else if(ContentBilling.getInstance().isCalendarProduct(activity, product)) {
                        // サブスクリプションしたカレンダーセットをサブ表示する
                        QuatefenContract.Calendar calendar = CalendarRepository.findCalendar(getActivity(), product.calendarId);
                        // A subscribed calendar set is made visible next to the active calendar
                        // and leaves result 8, the same as command 4 under RESULT_BUY. A calendar
                        // not found locally skips this but still shows success.
                        CalendarId calendarId = calendar == null ? null : new CalendarId(calendar);
                        if(calendarId != null) {
                            CalendarSetUtil.updateVisibility(getActivity(), GeneralSettings.getInstance().getActiveCalendarId(), calendarId, null, true);
                            getActivity().setResult(8);
                        }
                        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.quatefen_market)
                                .setPositiveButton(R.string.ok);
                        // Without a display title the general success text is used; with one, the
                        // title is put into the product success text.
                        if(product.display == null || TextUtils.isEmpty(product.display.title)) {
                            builder.setMessage(activity.getString(R.string.markets__succeed_purchase));
                        } else {
                            builder.setMessage(activity.getString(R.string.markets__succeed_product_purchase, product.display.title));
                        }
                        ActivityUtils.showDialog(activity,
                                JAlertDialogFragment.newInstance(fragment, MarketProductDetailFragment.DIALOG_SUCCEED, builder));

                    } else {
                        // Same dialog as the calendar case without the visibility change.
                        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.quatefen_market)
                                .setPositiveButton(R.string.ok);
                        if(product.display == null || TextUtils.isEmpty(product.display.title)) {
                            builder.setMessage(activity.getString(R.string.markets__succeed_purchase));
                        } else {
                            builder.setMessage(activity.getString(R.string.markets__succeed_product_purchase, product.display.title));
                        }
                        ActivityUtils.showDialog(activity,
                                JAlertDialogFragment.newInstance(fragment, MarketProductDetailFragment.DIALOG_SUCCEED, builder));
                    }

                } else {
                    // The error dialog uses DIALOG_ERROR, which onDismissed ignores, so the screen
                    // stays open.
                    ActivityUtils.showDialog(activity,
                            JAlertDialogFragment.newInstance(fragment, MarketProductDetailFragment.DIALOG_ERROR,
                                    new JAlertDialogFragment.Builder()
                                            .setTitleId(R.string.error)
                                            .setMessageId(R.string.error_download_explanation)
                                            .setPositiveButton(R.string.ok)));
                }
            }
        }.execute();
    }

    @Override
    public void onNegative() {
        final String productId = this.productId;
        final ProductDetail product = productDetail;
        final ProductValue calendarProduct = product == null? null : product.productDetail;

        // Worked out before the null check because both the confirmation and the error dialog
        // choose their text from it.
        boolean calendarProductCancel = ContentBilling.getInstance().isCalendarProduct(getActivity(), ProductDto.fromProductValue(calendarProduct));

        if(!TextUtils.isEmpty(productId) && product != null && calendarProduct != null) {
            Bundle data = new Bundle();
            data.putString("alert_params_product_id", productId);
            // onButtonClicked reads this bundle under DIALOG_UNSUBSCRIBE_PRODUCT and uninstalls
            // only when both values are present.
            data.putParcelable("alert_params_product_detail", ProductDto.fromProductValue(calendarProduct));
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.confirm)
                    .setMessageId(calendarProductCancel ? R.string.markets__confirm_release_calendar : R.string.markets__confirm_release_product)
                    .setPositiveButton(R.string.ok)
                    .setNegativeButton(R.string.cancel)
                    .setData(data);
            ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(MarketProductDetailFragment.this, DIALOG_UNSUBSCRIBE_PRODUCT, builder));

        } else {
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.error)
                    .setMessageId(calendarProductCancel ? R.string.markets__failed_release_calendar : R.string.markets__failed_release_product)
                    .setPositiveButton(R.string.ok);
            ActivityUtils.showDialog(getActivity(), JAlertDialogFragment.newInstance(MarketProductDetailFragment.this, DIALOG_UNSUBSCRIBE_ERROR, builder));
        }
    }

    /**
     * Logs an analytics event, uninstalls the product on a background thread, then shows a success
     * dialog that closes the activity when dismissed, or an error dialog that does not.
     */
    public void unsubscribeProduct(String productId, ProductDto product) {
        final String targetId = productId;
        ProductContentType contentType = product.contentType;
        FlurryManager.getInstance().sendLogEventWithPairs("productdetail_delete", new String[]{"productId",productId}, new String[]{"contentType",contentType == null ? null : String.valueOf(contentType.value())}, new String[]{"calendarId",product.calendarId}, new String[]{"cid",product.display == null ? null : product.display.cid});
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                Activity activity = getActivity();
                if(activity == null) {
                    return false;
                }

                try {
                    // Like the install, this uses the DTO's productId, and any exception counts as
                    // failure.
                    ProductManager.getInstance().uninstall(activity, product.productId, product, true);
                    return true;

                } catch(Exception e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(LOG_TAG, String.format("Failed to unsubscribe for product. [%s]", targetId), e);
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                Activity activity = getActivity();
                Fragment fragment = getFragment();
                // A detached fragment or activity gets no result dialog.
                if(activity == null || fragment == null) {
                    return;
                }

                // Worked out once before the result check because both the success and the failure
                // text depend on it.
                boolean calendarProductCanceled = ContentBilling.getInstance().isCalendarProduct(activity, product);

                if(result != null && result) {
                    // The view-options callback runs only when the fragment returned by the task
                    // implements that interface.
                    if(fragment instanceof ViewOptions.ViewOptionsListener) {
                        ((ViewOptions.ViewOptionsListener)fragment).onOptionsChangedWithData(new ViewOptions().setShowHeader(true), ThemeManager.getInstance().getThemeSource());
                    }
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.quatefen_market)
                            .setPositiveButton(R.string.ok);
                    // A display title selects the titled release text; without one, the text
                    // depends on whether a calendar was released.
                    if(product.display == null || TextUtils.isEmpty(product.display.title)) {
                        builder.setMessage(activity.getString(calendarProductCanceled ? R.string.markets__succeed_release_calendar : R.string.markets__succeed_release_product));
                    } else {
                        builder.setMessage(activity.getString(R.string.markets__succeed_release_product_purchase, product.display.title));
                    }
                    ActivityUtils.showDialog(activity,
                            JAlertDialogFragment.newInstance(fragment, DIALOG_UNSUBSCRIBE_SUCCEED, builder));

                } else {
                    ActivityUtils.showDialog(activity,
                            JAlertDialogFragment.newInstance(fragment, DIALOG_UNSUBSCRIBE_ERROR,
                                    new JAlertDialogFragment.Builder()
                                            .setTitleId(R.string.error)
                                            .setMessageId(calendarProductCanceled ? R.string.markets__failed_release_calendar : R.string.markets__failed_release_product)
                                            .setPositiveButton(R.string.ok)));
                }
            }
        }.execute();
    }

    @Override
    public void onBillingServiceSelected(String productId, String serviceId, String serviceProductId, Integer sellingType, Integer paymentType, Integer pricePaymentType) {
        if (AppBuildConfig.debugEnabled) {
            Log.d(LOG_TAG, String.format("receive purchase: serviceId=%s, productId=%s, serviceProductId=%s, sellingType=%d, paymentType=%d, pricePaymentType=%d",
                    serviceId, productId, serviceProductId, sellingType, paymentType, pricePaymentType));
        }
        startPurchase(productId, serviceId, serviceProductId, sellingType, paymentType, pricePaymentType);
    }
}
