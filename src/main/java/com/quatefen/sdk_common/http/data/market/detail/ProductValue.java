/*
 * Jackson-bound full product record exposed through the ProductDetail interface. Besides the
 * list-row fields it holds a description, a price, image lists, an allowRating flag and a nested
 * Rating breakdown. The allowRating flag drives both isAllowRating and whether getRating returns
 * anything. Null boxed counts and flags read as 0 or false.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProductValue implements ProductDetail, Serializable {
    private static final long serialVersionUID = 6170850174836235735L;
    /** 商品ID */
    public String productId;
    /** 商品名 */
    public String productTitle;
    /** 説明文 */
    public String productDescription;
    /** 商品アイコン */
    public String productIcon;
    /** 放送日 */
    public String releaseDate;
    /** 更新日 */
    public String productSave;
    /** CID */
    public String cid;
    /** 購読数 */
    public Integer subscriptionCnt;
    /** 評価 */
    public Rating rating;
    /** プロバイダID */
    public String providerId;
    /** プロバイダ名 */
    public String providerName;
    /** 著作権 */
    public String copyright;
    /** 価格 */
    public String price;
    /** 課金状態 */
    public Integer billinginfo;
    /** プロバイダアイコンURL */
    public String providerIcon;
    /** コンテンツタイプ */
    public Integer productContentType;
    /** プレミアムか否か (true:プレミアムコンテンツ、false:通常コンテンツ)  */
    public Boolean premiumFlg;
    /** True:新着, False:通常 */
    public Boolean newFlg;
    /** 有効期限 */
    public String expirationDate;
    /** 画像リストセット */
    public List<String> productImg;
    /** 更新時刻画像リストセット */
    public List<String> productSaveIcon;
    /** 評価許可(True:可能/False:不可能) */
    public Boolean allowRating;
    /** カレンダーID */
    public String calendarId;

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

    public String getProductDescription() {
        return productDescription;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductIcon() {
        return productIcon;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductDate() {
        return releaseDate;
    }

    /** {@inheritDoc} */
    @Override
    public ProductContentType getProductContentType() {
        // The content type is decoded from the stored integer by ProductContentType.valueOfSelf on
        // each call.
        return ProductContentType.valueOfSelf(productContentType);
    }

    @Override
    public int getCount() {
        // A null subscriptionCnt becomes 0, so the int return never fails on unboxing.
        return subscriptionCnt == null ? 0 : subscriptionCnt;
    }

    @Override
    public Float getRating() {
        // Trace: allowRating true with a rateValue of 4.2 gives 4.2. allowRating false or null
        // gives null even when a Rating is present. allowRating true with no Rating object also
        // gives null. The null check on allowRating comes first, so unboxing never hits null.
        return allowRating != null && allowRating ? (rating == null ? null : rating.rateValue) : null;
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

    public String getPrice() {
        return price;
    }

    public PaymentType getBillinginfo() {
        // Maps the billing code to PaymentType on each call; what a null or unknown code yields is
        // up to valueOfSelf.
        return PaymentType.valueOfSelf(billinginfo);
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

    public boolean isAllowRating() {
        // booleanValue is only reached once allowRating is known to be non-null, so an absent flag
        // reads as false.
        return allowRating == null ? false : allowRating.booleanValue();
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

    /** {@inheritDoc} */
    @Override
    public String getProductBanner() {
        // Product records carry no banner field, so this is always null.
        return null;
    }

    @Override
    public boolean isItemInfo() {
        // A full product record is always an item.
        return true;
    }

    /**
     * The per-star figures come in two sets of five, the Total and Cnt fields, plus the overall
     * rateTotal, rateCnt and rateValue. All of them are Float, including the counts, and rateValue
     * is the only one this class reads.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Rating implements Serializable {
        private static final long serialVersionUID = 2559154485818701845L;
        /** ☆５数 */
        public Float rateFiveTotal;
        /** ☆４数 */
        public Float rateFourTotal;
        /** ☆３数 */
        public Float rateThreeTotal;
        /** ☆２数 */
        public Float rateTwoTotal;
        /** ☆１数 */
        public Float rateOneTotal;
        /** ☆５総数 */
        public Float rateFiveCnt;
        /** ☆４総数 */
        public Float rateFourCnt;
        /** ☆３総数 */
        public Float rateThreeCnt;
        /** ☆２総数 */
        public Float rateTwoCnt;
        /** ☆１総数 */
        public Float rateOneCnt;
        /** 総平均 */
        public Float rateTotal;
        /** 評価件数 */
        public Float rateCnt;
        /** 評価値 */
        public Float rateValue;
    }
}
