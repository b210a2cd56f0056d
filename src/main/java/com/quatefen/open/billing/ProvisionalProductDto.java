/*
 * Holds one provisional-license product and passes it between Android components as a Parcelable.
 * create builds a new entry from a product id, billing type and premium flag, giving the id the
 * provisional prefix from ProvisionalProductStore; fromProvisionalPurchase rebuilds one from a
 * stored row. Compared with ProductDto, it has no calendar id, adds an extra string taken from the
 * row's metadata, and its Display carries only a title. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.quatefen.open.billing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.open.calendarset.ProvisionalProductStore;
import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;

import java.io.File;

/**
 * 仮ライセンスコンテンツ情報
 */
public class ProvisionalProductDto implements Parcelable {

    /**
     * プロダクトID
     */
    public String productId;

    /**
     * プロダクトのコンテンツ別情報(コンテンツジャンル)
     */
    public ProductContentType contentType;

    /**
     * 課金種別
     */
    public PaymentType billingType;

    /**
     * プレミアムフラグ
     */
    public Boolean premium;

    /**
     * プロダクト有料期限(unixtime[msec])
     */
    public Long expirationDate;

    /**
     * プロダクトの保存情報
     */
    public String saveInfo;

    /**
     * ストレージに保存されたコンテンツファイルの場所
     */
    public File contentFile;

    /**
     * サーバダウンロード時のソースURL
     */
    public String contentUrl;

    /**
     * サーバダウンロード時刻(unixtime[msec])
     */
    public Long downloadTime;

    /**
     * 表示情報
     */
    public Display display;

    /**
     * 購入日時(unixtime[msec])
     */
    public Long purchaseTime;

    /**
     * 解約日時(unixtime[msec])
     */
    public Long cancelTime;

    /**
     * 自動更新
     */
    public Boolean autoRenew;

    /**
     * 拡張情報
     */
    public String extra;

    /**
     * Leaves every field null, for callers that fill the public fields directly.
     */
    public ProvisionalProductDto() {}

    /**
     * Everything besides id, billing type and premium is set to null, so the entry starts with no
     * content file, expiry or display.
     */
    public static ProvisionalProductDto create(String productId, PaymentType billingType, Boolean premium) {
        ProvisionalProductDto target = new ProvisionalProductDto();
        // The stored id is the prefixed form, so it differs from the plain id passed in.
        target.productId = ProvisionalProductStore.addProvisionalPrefix(productId);
        target.contentType = null;
        target.billingType = billingType;
        target.premium = premium;
        target.expirationDate = null;
        target.saveInfo = null;
        target.contentFile = null;
        target.contentUrl = null;
        target.downloadTime = null;
        target.display = null;
        target.extra = null;
        target.purchaseTime = null;
        target.cancelTime = null;
        return target;
    }

    /**
     * Rebuilds a DTO from a stored provisional row; a null source gives an object with every field
     * null.
     */
    public static ProvisionalProductDto fromProvisionalPurchase(InternalContract.ProvisionalPurchaseProduct source) {
        ProvisionalProductDto target = new ProvisionalProductDto();
        if(source != null) {
            target.productId = source.productId;
            target.contentType = ProductContentType.valueOfSelf(source.contentType);
            target.billingType = PaymentType.valueOfSelf(source.billingInfo);
            target.premium = source.premium;
            target.expirationDate = source.expirationDate;
            target.saveInfo = source.downloadUrl;
            // An empty or null path leaves contentFile null instead of a File with an empty path.
            target.contentFile = TextUtils.isEmpty(source.cacheFile) ? null : new File(source.cacheFile);
            target.contentUrl = source.etag;
            target.downloadTime = source.downloadTime;
            target.display = Display.fromProvisionalPurchase(source);
            target.extra = source.metadata;
            // Purchase and cancel times are not stored locally.
            target.purchaseTime = null;
            target.cancelTime = null;
            // The auto-renew flag is kept in the deleted column (see ProvisionalProductStore).
            target.autoRenew = source.deleted;
        }
        return target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Values are written in a fixed order and read back by position in the private Parcel
     * constructor. extra sits between display and purchaseTime, so both sides must change together
     * when a field is added.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeNullableString(dest, this.productId);
        ParcelUtil.writeNullableInt(dest, this.contentType == null ? null : this.contentType.value());
        ParcelUtil.writeNullableInt(dest, this.billingType == null ? null : this.billingType.value());
        ParcelUtil.writeNullableBoolean(dest, this.premium);
        ParcelUtil.writeNullableLong(dest, this.expirationDate);
        ParcelUtil.writeNullableString(dest, this.saveInfo);
        ParcelUtil.writeNullableFile(dest, this.contentFile);
        ParcelUtil.writeNullableString(dest, this.contentUrl);
        ParcelUtil.writeNullableLong(dest, this.downloadTime);
        ParcelUtil.writeNullableParcelable(dest, this.display);
        ParcelUtil.writeNullableString(dest, this.extra);
        ParcelUtil.writeNullableLong(dest, this.purchaseTime);
        ParcelUtil.writeNullableLong(dest, this.cancelTime);
    }

    private ProvisionalProductDto(Parcel in) {
        this.productId = ParcelUtil.readNullableString(in);
        // Reads in the same order as writeToParcel; enums come back from their int values through
        // valueOfSelf.
        this.contentType = ProductContentType.valueOfSelf(ParcelUtil.readNullableInt(in));
        this.billingType = PaymentType.valueOfSelf(ParcelUtil.readNullableInt(in));
        this.premium = ParcelUtil.readNullableBoolean(in);
        this.expirationDate = ParcelUtil.readNullableLong(in);
        this.saveInfo = ParcelUtil.readNullableString(in);
        this.contentFile = ParcelUtil.readNullableFile(in);
        this.contentUrl = ParcelUtil.readNullableString(in);
        this.downloadTime = ParcelUtil.readNullableLong(in);
        // Uses the nested Display class's loader so its CREATOR can be resolved.
        this.display = (Display) ParcelUtil.readNullableParcelable(in, Display.class.getClassLoader());
        this.extra = ParcelUtil.readNullableString(in);
        this.purchaseTime = ParcelUtil.readNullableLong(in);
        this.cancelTime = ParcelUtil.readNullableLong(in);
    }

    /**
     * Static CREATOR that Android looks up by name to unparcel instances and arrays.
     */
    public static final Parcelable.Creator<ProvisionalProductDto> CREATOR = new Parcelable.Creator<ProvisionalProductDto>() {
        @Override
        public ProvisionalProductDto createFromParcel(Parcel source) {
            return new ProvisionalProductDto(source);
        }

        @Override
        public ProvisionalProductDto[] newArray(int size) {
            return new ProvisionalProductDto[size];
        }
    };

    /**
     * Display data for a provisional product, limited to a title and parcelled through its own
     * CREATOR.
     */
    public static class Display implements Parcelable {

        /**
         * プロダクト名
         */
        public String title;

        public Display() {}

        /**
         * The row's productName becomes the title; a null source gives a Display with a null
         * title.
         */
        public static Display fromProvisionalPurchase(InternalContract.ProvisionalPurchaseProduct source) {
            Display target = new Display();
            if(source != null) {
                target.title = source.productName;
            }
            return target;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtil.writeNullableString(dest, this.title);
        }

        private Display(Parcel in) {
            this.title = ParcelUtil.readNullableString(in);
        }

        public static final Parcelable.Creator<Display> CREATOR = new Parcelable.Creator<Display>() {
            @Override
            public Display createFromParcel(Parcel source) {
                return new Display(source);
            }

            @Override
            public Display[] newArray(int size) {
                return new Display[size];
            }
        };
    }

    /**
     * Sets the content file, source URL and download time together; time is in epoch milliseconds.
     */
    public void setContent(File file, String url, long time) {
        this.contentFile = file;
        this.contentUrl = url;
        this.downloadTime = time;
    }

    /**
     * Moves downloadTime to the current time without changing the file or URL.
     */
    public void touch() {
        this.downloadTime = System.currentTimeMillis();
    }
}
