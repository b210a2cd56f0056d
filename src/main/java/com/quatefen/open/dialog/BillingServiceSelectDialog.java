/*
 * Lists the services through which a product can be bought, fetched from the billing API, and
 * passes the tapped one to an OnBillingServiceSelectListener. onCreateView restores the product
 * id, the channel and any cached OrderList, preferring saved state over the arguments.
 * onViewCreated then either redraws from the cache or starts a background query. A successful
 * query is cached in sellingProduct and drawn by showServices as one row per ServicePrice, with
 * the item kept as a view tag. A failed or empty result shows an error alert, and closing that
 * alert also closes this dialog.
 */
package com.quatefen.open.dialog;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.BillingApi;
import com.quatefen.open.api.model.billing.OrderList;
import com.quatefen.open.api.model.billing.ServicePrice;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.billing.ProductManager;
import com.quatefen.open.billing.PurchaseChannel;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.util.List;

/**
 * 有料サービスのサービス提供事業者選択ダイアログ
 */
public class BillingServiceSelectDialog extends BaseDialogFragment implements View.OnClickListener, JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback {
    /**
     * This layout is emptied and refilled by showServices, with one row per service.
     */
    private LinearLayout container;
    private String productId;
    private PurchaseChannel sellingType;
    /**
     * Holds the last successful query result. It is saved in onSaveInstanceState, so a recreated
     * dialog can redraw without calling the API again.
     */
    private OrderList sellingProduct;

    private static final String TAG = "c";

    /**
     * sellingType is dereferenced through value(), so passing null throws NullPointerException
     * before the dialog is created.
     */
    public static BillingServiceSelectDialog newInstance(android.support.v4.app.Fragment fm, String productId, PurchaseChannel sellingType) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.billings__select_settlement_method);
        args.putString("product_id", productId);
        args.putInt("selling_type", sellingType.value());
        BillingServiceSelectDialog fragment = new BillingServiceSelectDialog();
        fragment.setTargetFragment(fm, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_billing_service_select, container, false);
        Bundle args = getArguments();
        this.container = (LinearLayout)v.findViewById(R.id.container);

        // All three fields are reset first, so no value survives from an earlier view. Only saved
        // state can supply a cached OrderList; the arguments never do.
        this.productId = null;
        this.sellingType = null;
        this.sellingProduct = null;
        if(savedInstanceState != null) {
            this.productId = !savedInstanceState.containsKey("product_id") ? null : savedInstanceState.getString("product_id");
            // The channel is stored as an int and turned back into a PurchaseChannel with
            // valueOfSelf, the reverse of the value() call used when saving it.
            this.sellingType = !savedInstanceState.containsKey("selling_type") ? null : PurchaseChannel.valueOfSelf(savedInstanceState.getInt("selling_type"));
            this.sellingProduct = !savedInstanceState.containsKey("arg_api_selling_product") ? null : (OrderList) savedInstanceState.getSerializable("arg_api_selling_product");
        } else if(args != null) {
            this.productId = !args.containsKey("product_id") ? null : args.getString("product_id");
            this.sellingType = !args.containsKey("selling_type") ? null : PurchaseChannel.valueOfSelf(args.getInt("selling_type"));
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored list skips the network call. Otherwise the query runs with whatever productId
        // and channel were restored, and either may be null.
        if(sellingProduct != null) {
            showServices(sellingProduct);
        } else {
            loadSellingProducts(this.productId, this.sellingType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty product id is not saved. After recreation productId is then null, the
        // background query returns false, and the error alert appears.
        if(!TextUtils.isEmpty(productId)) {
            outState.putString("product_id", productId);
        }
        if(sellingType != null) {
            outState.putInt("selling_type", sellingType.value());
        }
        if(sellingProduct != null) {
            outState.putSerializable("arg_api_selling_product", sellingProduct);
        }
    }

    @Override
    public void onClick(View v) {
        // Rows built by showServices carry their ServicePrice under R.id.vtag_item. Clicks on
        // views without that tag do nothing and do not dismiss.
        Object item = v.getTag(R.id.vtag_item);
        if(item instanceof ServicePrice) {
            FragmentActivity activity = getActivity();
            android.support.v4.app.Fragment parent = getTargetFragment();
            // The target fragment is tried before the activity. The outer productId from the
            // arguments is sent together with the tapped item's own ids and type fields.
            if(parent instanceof OnBillingServiceSelectListener) {
                ((OnBillingServiceSelectListener)parent).onBillingServiceSelected(productId, ((ServicePrice)item).serviceId, ((ServicePrice)item).serviceProductId, ((ServicePrice)item).sellingType, ((ServicePrice)item).paymentType, ((ServicePrice)item).pricePaymentType);
            } else if(activity instanceof OnBillingServiceSelectListener) {
                ((OnBillingServiceSelectListener)activity).onBillingServiceSelected(productId, ((ServicePrice)item).serviceId, ((ServicePrice)item).serviceProductId, ((ServicePrice)item).sellingType, ((ServicePrice)item).paymentType, ((ServicePrice)item).pricePaymentType);
            } else {
                throw new IllegalStateException("OnBillingServiceSelectListener is not implemented in fragment or activity.");
            }
            onDismiss(getDialog());
        }
    }

    @Override
    public void onDismissed(int requestCode, Bundle extras, DialogInterface dialog) {
        // 257 is the request code given to the error alert in loadSellingProducts, so closing that
        // alert also closes this dialog. Any other code is ignored.
        switch (requestCode) {
            case 257: {
                onDismiss(getDialog());
                break;
            }
        }
    }

    @Override
    public void onCancelled(int requestCode, Bundle extras, DialogInterface dialog) {
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle extras, DialogInterface dialog, int which) {
    }

    /**
     * 販売商品を問い合わせ
     */
    private void loadSellingProducts(final String productId, final PurchaseChannel channel) {
        // The task field orderList is written on the background thread and read in onPostExecute.
        // The Boolean result only tells whether the request returned without an IOException.
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            OrderList orderList = null;
            @Override
            protected Boolean doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                // A detached fragment or a missing product id makes the task fail at once, without
                // any network call.
                if(activity == null) {
                    return false;
                }
                if(TextUtils.isEmpty(productId)) {
                    return false;
                }
                BillingApi billingApi = null;
                try {
                    // A new transport, AccountContext and BillingApi are built for every query.
                    // The finally block closes the API whether the call succeeded or threw.
                    AccountHttpTransport httpTransport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                    AccountContext accountContext = new AccountContext(activity, httpTransport);
                    billingApi = new BillingApi(accountContext, QuatefenApplication.getInstance().getAccountId());
                    orderList = billingApi.sellingProducts(productId, channel);
                    return true;
                } catch (IOException e) {
                    if (AppBuildConfig.debugEnabled) {
                        // Only IOException is caught. It is logged when debugging is enabled and
                        // then falls through to return false.
                        Log.e(TAG, "Failed to query market. (Selling Products)", e);
                    }
                } finally {
                    // An IOException from close is swallowed, so it never changes the result the
                    // try block already chose.
                    try {
                        if(billingApi != null) {
                            billingApi.close();
                        }
                    } catch (IOException ignore) {
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // A failed request, a null list and an empty item list all lead to the same error
                // alert, so an empty picker is never shown.
                if(aBoolean == null || !aBoolean || orderList == null || orderList.items == null || orderList.items.isEmpty()) {
                    // Request code 257 is what onDismissed matches to close this dialog once the
                    // alert goes away.
                    JAlertDialogFragment alert = JAlertDialogFragment.newInstance(getFragment(), 257, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessageId(R.string.billings__error_message_do_not_sell)
                            .setPositiveButton(R.string.ok)
                    );
                    ActivityUtils.showDialog(getActivity(), alert);
                } else {
                    // The list is cached before it is drawn, so a later onSaveInstanceState can
                    // store it.
                    setSellingProduct(orderList);
                    showServices(orderList);
                }
            }
        }.execute();
    }

    /**
     * 販売商品を設定
     */
    private void setSellingProduct(OrderList products) {
        this.sellingProduct = products;
    }

    /**
     * 利用可能なサービスを表示
     */
    private void showServices(OrderList products) {

        FragmentActivity activity = getActivity();
        // Old rows are removed first, so drawing again after a restore does not duplicate them. A
        // null list leaves the container empty.
        container.removeAllViews();

        List<ServicePrice> product = products == null ? null : products.items;
        if(product == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);

        // In test mode an extra product from ProductManager is appended before the rows are built.
        if(ProductManager.testMode) {
            product.add(ProductManager.createTestProduct());
        }

        for(ServicePrice item : product) {
            View v = inflater.inflate(R.layout.item_billing_service_select, null);
            JButton nameView = (JButton)v.findViewById(R.id.service_name);
            FitImageView logoView = (FitImageView)v.findViewById(R.id.service_logo);
            // A row shows either the logo or the name, never both. With a non-empty serviceLogo
            // the name is hidden and the logo URI is loaded. Otherwise the name, or "" when it is
            // missing, is shown and the image is cleared.
            boolean hasLogo = item != null && !TextUtils.isEmpty(item.serviceLogo);
            nameView.setText(item != null && !TextUtils.isEmpty(item.serviceName) ? item.serviceName : "");
            nameView.setVisibility(hasLogo ? View.GONE : View.VISIBLE);
            if(hasLogo) {
                logoView.setImageURI(Uri.parse(item.serviceLogo));
            } else {
                logoView.clearImage();
            }
            logoView.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
            // onClick reads this tag back to learn which service was chosen.
            v.setTag(R.id.vtag_item, item);
            v.setOnClickListener(this);
            ToolbarBinder.bindDefault(v);
            v.setBackgroundDrawable(new CellStateDrawable(activity));
            container.addView(v);
        }
    }

    /**
     * サービス選択イベント
     */
    public interface OnBillingServiceSelectListener {
        /**
         * サービスの選択
         * @param productId 製品ID
         * @param serviceId サービスID
         * @param serviceProductId サービスの製品ID
         * @param sellingType 販売種別
         * @param paymentType 支払種別
         * @param pricePaymentType 価格の支払種別
         */
        void onBillingServiceSelected(String productId, String serviceId, String serviceProductId, Integer sellingType, Integer paymentType, Integer pricePaymentType);
    }
}
