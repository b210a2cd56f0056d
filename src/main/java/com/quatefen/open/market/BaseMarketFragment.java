package com.quatefen.open.market;

import android.content.Intent;

import com.quatefen.open.billing.PurchaseChannel;
import com.quatefen.open.billing.quatefen.QuatefenBillingActivity;

/**
 * Base of the market screens that sell from a web page (premium): purchases go to the billing
 * screen of the chosen service.
 */
public abstract class BaseMarketFragment extends BillingErrorBase {

    /**
     * Purchase through a billing service other than Google Play (carrier or own billing).
     */
    protected void launchProviderPurchase(String productId, String serviceId, Integer period) {
        final Intent intent = new Intent(getActivity(), QuatefenBillingActivity.class);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("product_id", productId);
        intent.putExtra("selling_type", PurchaseChannel.DIRECT.value());
        startActivityForResult(intent, REQUEST_PURCHASE);
    }

    /**
     * Purchase through Google Play. This build has no Google Play billing, so the product is not
     * bought and the billing error is shown.
     */
    protected void launchGooglePlayPurchase(String productId, String serviceId, String productType, Integer period, Integer periodType, Integer paymentType) {
        showSimpleBillingError(productId, productType, null);
    }
}
