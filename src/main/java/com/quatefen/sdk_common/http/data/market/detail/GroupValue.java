/*
 * Jackson-bound group entry that also implements the ProductDetail interface, mapping group fields
 * onto product terms: groupsTitle is the product name, itemUpdate the product date and itemCount
 * the count. The product ID comes from action.value only when ItemKind.valueOfSelf maps the action
 * type to ITEM, and isItemInfo applies the same test. Accessors for data a group lacks return null
 * or false.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.market.ItemKind;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GroupValue implements ProductDetail, Serializable {
    private static final long serialVersionUID = 7535774911633476760L;
    /** グループタイトル */
    public String groupsTitle;
    /** グループID */
    public String groupsId;
    /** アイコン画像 */
    public String iconImage;
    /** バナー画像 */
    public String bannerImage;
    /** プロバイダID */
    public String providerId;
    /** プロバイダ名 */
    public String providerName;
    /** アイテムカウンタ */
    public Integer itemCount;
    /** 評価 */
    public Float rating;
    /** 更新日時 */
    public String itemUpdate;
    /** 価格 */
    public String price;
    /** プロバイダアイコンの URL */
    public String providerIcon;
    /** カレンダーID */
    public String calendarId;
    /** コンテンツタイプ */
    public Integer productContentType;
    /** プレミアムか否か (true:プレミアムコンテンツ、false:通常コンテンツ)  */
    public Boolean premiumFlg;
    /** True:新着, False:通常 */
    public Boolean newFlg;
    /** アクション */
    public Action action;

    /** {@inheritDoc} */
    @Override
    public String getProductId() {
        // The null check on action comes first, so a group without one returns null instead of
        // throwing; groupsId is never used as the product ID. Example: a type mapped to ITEM with
        // value "p1" gives "p1", and any other type gives null.
        if(action != null && ItemKind.ITEM.equals(ItemKind.valueOfSelf(action.type))) {
            return action.value;
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getProductName() {
        return groupsTitle;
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
        // The raw integer code is decoded on every call; what a null or unknown code yields is up
        // to ProductContentType.valueOfSelf.
        return ProductContentType.valueOfSelf(productContentType);
    }

    @Override
    public int getCount() {
        // A missing itemCount counts as 0, so the int return never throws NullPointerException on
        // unboxing.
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

    @Override
    public boolean isNew() {
        // Same null-as-false rule as isPremium, so an absent newFlg means not new.
        return newFlg == null ? false : newFlg;
    }

    /** {@inheritDoc} */
    @Override
    public String getCalendarId() {
        return calendarId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isItemInfo() {
        // Must match the condition in getProductId, so that a group reports item info exactly when
        // its product ID is read from action.value.
        return action != null && ItemKind.ITEM.equals(ItemKind.valueOfSelf(action.type));
    }

    /** {@inheritDoc} */
    @Override
    public String getCID() {
        return null;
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
     * Its type string is what getProductId and isItemInfo pass to ItemKind.valueOfSelf.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Action implements Serializable {
        private static final long serialVersionUID = 8757806589680034380L;
        /** タイプ */
        public String type;
        /** 値 */
        public String value;
    }
}
