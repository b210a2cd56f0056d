package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.market.ItemKind;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RecommendValue implements ProductDetail, Serializable {
    private static final long serialVersionUID = -5166908652770954428L;
    /** ID */
    public String recommendationId;
    /** タイトル */
    public String recommendationTitle;
    /** アイコン画像 */
    public String iconImage;
    /** バナー画像 */
    public String bannerImage;
    /** アイテムカウンタ */
    public Integer itemCount;
    /** 評価 */
    public Float rating;
    /** 更新日時 */
    public String itemUpdate;
    /** 価格 */
    public String price;
    /** プロバイダID */
    public String providerId;
    /** プロバイダ名 */
    public String providerName;
    /** プロバイダアイコンUrl */
    public String providerIcon;
    /** コンテンツタイプ */
    public Integer productContentType;
    /** プレミアムか否か (true:プレミアムコンテンツ、false:通常コンテンツ)  */
    public Boolean premiumFlg;
    /** True:新着, False:通常 */
    public Boolean newFlg;
    /** アクション */
    public Action action;
    /** CID */
    public String cid;
    /** カレンダーID */
    public String calendarId;

    /** {@inheritDoc} */
    @Override
    public String getProductId() {
        // Example: an action whose type maps to ITEM and whose value is "p1" yields "p1"; a null
        // action, or a type mapped to anything else, yields null. Calling equals on ItemKind.ITEM
        // means a null result from valueOfSelf gives false instead of throwing.
        if(action != null && ItemKind.ITEM.equals(ItemKind.valueOfSelf(action.type))) {
            return action.value;
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductName() {
        // recommendationId is never used as the product ID; only the action supplies one.
        return recommendationTitle;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductIcon() {
        return iconImage;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductBanner() {
        return bannerImage;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductDate() {
        return itemUpdate;
    }

    /** {@inheritDoc} */
    @Override
    public ProductContentType getProductContentType() {
        return ProductContentType.valueOfSelf(productContentType);
    }

    @Override
    public int getCount() {
        // itemCount serves as the count here, and null becomes 0.
        return itemCount == null ? 0 : itemCount;
    }

    @Override
    public Float getRating() {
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

    public String getPrice() {
        return price;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPremium() {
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
        // Unlike GroupValue, recommendations return their own cid.
        return cid;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isItemInfo() {
        // Keep this in step with getProductId: changing the ITEM test in only one place would let
        // an entry report item info yet have no product ID.
        return action != null && ItemKind.ITEM.equals(ItemKind.valueOfSelf(action.type));
    }

    public PaymentType getBillinginfo() {
        return null;
    }

    public String getCopyright() {
        return null;
    }

    public String getProductDescription() {
        return null;
    }

    public boolean isAllowRating() {
        return false;
    }

    /**
     * Separate nested type with the same two strings as the other Action classes; its type is the
     * input to ItemKind.valueOfSelf.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Action implements Serializable {
        private static final long serialVersionUID = 2402524559889823655L;
        /** タイプ */
        public String type;
        /** 値 */
        public String value;
    }
}
