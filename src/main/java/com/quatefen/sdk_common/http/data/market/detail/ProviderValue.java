/*
 * Jackson-bound provider entry presented through the ProductDetail interface, with the provider's
 * ID, name and icon held in the product-named fields. It never counts as item info. Each accessor
 * for data it lacks returns a fixed value: null for strings and billing, 0 for the count and false
 * for the flags.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProviderValue implements ProductDetail, Serializable {
    private static final long serialVersionUID = -4474975313546979796L;
    /** プロバイダID*/
    public String productId;
    /** プロバイダ名*/
    public String productTitle;
    /** プロバイダアイコンUrl */
    public String productIcon;
    /** コンテンツタイプ */
    public Integer productContentType;
    /** 評価 */
    public Float rating;

    @Override
    public boolean isItemInfo() {
        // false marks this entry as a non-item; the GroupValue and RecommendValue versions decide
        // this from their action instead.
        return false;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getProductName() {
        return productTitle;
    }

    @Override
    public String getProductIcon() {
        return productIcon;
    }

    @Override
    public String getProductBanner() {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Float getRating() {
        return rating;
    }

    public String getProviderId() {
        // Although the entry describes a provider, getProviderId and getProviderName return null;
        // the provider's ID is read through getProductId.
        return null;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    public String getProductDescription() {
        return null;
    }

    @Override
    public String getProductDate() {
        return null;
    }

    @Override
    public ProductContentType getProductContentType() {
        return ProductContentType.valueOfSelf(productContentType);
    }

    public boolean isAllowRating() {
        return false;
    }

    public String getCopyright() {
        return null;
    }

    public PaymentType getBillinginfo() {
        return null;
    }

    @Override
    public String getCalendarId() {
        return null;
    }

    @Override
    public String getCID() {
        return null;
    }
}
