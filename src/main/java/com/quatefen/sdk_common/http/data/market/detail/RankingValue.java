/*
 * Jackson-bound ranking entry exposed through the ProductDetail interface, declaring the same
 * fields as ProductListValue. Accessors return the raw fields, except that counts and flags
 * replace null with 0 or false, and the content-type and billing codes are decoded through their
 * valueOfSelf methods on each call. It always reports item info and has no banner, price,
 * description or rating permission.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RankingValue implements ProductDetail, Serializable {
    private static final long serialVersionUID = -7555036783361788412L;
    /** 商品ID */
    public String productId;
    /** 商品名 */
    public String productTitle;
    /** 商品アイコン */
    public String productIcon;
    /** 放送日 */
    public String releaseDate;
    /** CID  */
    public String cid;
    /** 購読数 */
    public Integer subscriptionCnt;
    /** 評価 */
    public Float rating;
    /** プロバイダID */
    public String providerId;
    /** プロバイダ名 */
    public String providerName;
    /** 著作権 */
    public String copyright;
    /** 課金状態 */
    public Integer billinginfo;
    /** プロバイダアイコンURL*/
    public String providerIcon;
    /** カレンダーID */
    public String calendarId;
    /** コンテンツタイプ */
    public Integer productContentType;
    /** プレミアムか否か (true:プレミアムコンテンツ、false:通常コンテンツ)  */
    public Boolean premiumFlg;
    /** True:新着, False:通常 */
    public Boolean newFlg;
    /** 有効期限 */
    public String expirationDate;

    /** {@inheritDoc} */
    @Override
    public boolean isItemInfo() {
        // Constant true: a ranking entry is always an item, whatever its fields hold.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductId() {
        return productId;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductName() {
        return productTitle;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductIcon() {
        return productIcon;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductDate() {
        // releaseDate is handed back as a raw string, unparsed.
        return releaseDate;
    }

    /** {@inheritDoc} */
    @Override
    public ProductContentType getProductContentType() {
        return ProductContentType.valueOfSelf(productContentType);
    }

    @Override
    public int getCount() {
        // Ranking entries count subscriptions; a missing subscriptionCnt gives 0 instead of a
        // NullPointerException on unboxing.
        return subscriptionCnt == null ? 0 : subscriptionCnt;
    }

    @Override
    public Float getRating() {
        // Returned as a Float that is null when the JSON omits it, so callers must null-check
        // before unboxing.
        return rating;
    }

    public String getProviderId() {
        return providerId;
    }

    /** {@inheritDoc} */
    @Override
    public String getProviderName() {
        return providerName;
    }

    public String getCopyright() {
        return copyright;
    }

    /**
     * No price field exists on ranking entries, so this always returns null.
     */
    public String getPrice() {
        return null;
    }

    public PaymentType getBillinginfo() {
        // A null billinginfo is passed straight to PaymentType.valueOfSelf, whose handling of null
        // decides the result.
        return PaymentType.valueOfSelf(billinginfo);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPremium() {
        // A null premiumFlg reads as false, as in the other detail classes.
        return premiumFlg == null ? false : premiumFlg;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNew() {
        return newFlg == null ? false : newFlg;
    }

    /** {@inheritDoc} */
    @Override
    public String getCalendarId() {
        return calendarId;
    }

    /** {@inheritDoc} */
    @Override
    public String getCID() {
        return cid;
    }

    public String getProductDescription() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductBanner() {
        return null;
    }

    public boolean isAllowRating() {
        return false;
    }
}
