/*
 * Holds one paid product's data and moves it between Android components as a Parcelable. Instances
 * come from a server ProductValue through fromProductValue, from a stored purchase row through
 * fromPurchase, or from a Parcel through CREATOR. Both factories return a new object even for a
 * null source, leaving its fields null. writeToParcel and the private Parcel constructor must
 * handle the same fields in the same order, including the nested Display. setContent and touch
 * update the download fields later, and parseExpirationDate converts the server's expiry string to
 * epoch milliseconds.
 */
package com.quatefen.open.billing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 有料コンテンツ情報
 */
public class ProductDto implements Parcelable {

    /**
     * プロダクトID
     */
    public String productId;

    /**
     * カレンダーID
     */
    public String calendarId;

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
     * Leaves every field null; callers assign the public fields directly.
     */
    public ProductDto() {}

    /**
     * Copies identity, type, billing, premium and expiry from the server value. The content file,
     * URL, download time and purchase and cancel times are set to null here and can be filled
     * later, for example through setContent.
     */
    public static ProductDto fromProductValue(ProductValue source) {
        ProductDto target = new ProductDto();
        if(source != null) {
            target.productId = source.productId;
            target.calendarId = source.calendarId;
            target.contentType = ProductContentType.valueOfSelf(source.productContentType);
            target.billingType = PaymentType.valueOfSelf(source.billinginfo);
            target.premium = source.premiumFlg;
            // A malformed expiry string makes this factory throw a RuntimeException from
            // parseExpirationDate. An empty or null one gives a null expiry.
            target.expirationDate = parseExpirationDate(source.expirationDate);
            target.saveInfo = source.productSave;
            target.contentFile = null;
            target.contentUrl = null;
            target.downloadTime = null;
            target.display = Display.fromProductValue(source);
            target.purchaseTime = null;
            target.cancelTime = null;
        }
        return target;
    }

    /**
     * Rebuilds a DTO from a local purchase row. It takes the expiry already stored as
     * milliseconds, plus the file path, download time and Display fields from the row's columns.
     */
    public static ProductDto fromPurchase(InternalContract.PurchaseProduct source) {
        ProductDto target = new ProductDto();
        if(source != null) {
            target.productId = source.productId;
            target.calendarId = source.productName;
            target.contentType = ProductContentType.valueOfSelf(source.contentType);
            target.billingType = PaymentType.valueOfSelf(source.billingInfo);
            target.premium = source.premium;
            target.expirationDate = source.expirationDate;
            target.saveInfo = source.downloadUrl;
            // An empty or null cacheFile path means no content file, so contentFile stays null
            // rather than becoming a File with an empty path.
            target.contentFile = TextUtils.isEmpty(source.cacheFile) ? null : new File(source.cacheFile);
            target.contentUrl = source.etag;
            target.downloadTime = source.downloadTime;
            target.display = Display.fromPurchase(source);
            // Purchase and cancel times are not stored locally.
            target.purchaseTime = null;
            target.cancelTime = null;
            // The auto-renew flag is kept in the deleted column (see PurchaseProductHelper).
            target.autoRenew = source.deleted;
        }
        return target;
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each field goes through a nullable writer so nulls survive the round trip, and the enums are
     * written as their int value() or null. The order here must match the Parcel constructor
     * exactly, since reading is purely positional.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeNullableString(dest, this.productId);
        ParcelUtil.writeNullableString(dest, this.calendarId);
        ParcelUtil.writeNullableInt(dest, this.contentType == null ? null : this.contentType.value());
        ParcelUtil.writeNullableInt(dest, this.billingType == null ? null : this.billingType.value());
        ParcelUtil.writeNullableBoolean(dest, this.premium);
        ParcelUtil.writeNullableLong(dest, this.expirationDate);
        ParcelUtil.writeNullableString(dest, this.saveInfo);
        ParcelUtil.writeNullableFile(dest, this.contentFile);
        ParcelUtil.writeNullableString(dest, this.contentUrl);
        ParcelUtil.writeNullableLong(dest, this.downloadTime);
        ParcelUtil.writeNullableParcelable(dest, this.display);
        ParcelUtil.writeNullableLong(dest, this.purchaseTime);
        ParcelUtil.writeNullableLong(dest, this.cancelTime);
    }

    private ProductDto(Parcel in) {
        this.productId = ParcelUtil.readNullableString(in);
        this.calendarId = ParcelUtil.readNullableString(in);
        // Reads back in write order; the int is turned back into an enum through valueOfSelf.
        this.contentType = ProductContentType.valueOfSelf(ParcelUtil.readNullableInt(in));
        this.billingType = PaymentType.valueOfSelf(ParcelUtil.readNullableInt(in));
        this.premium = ParcelUtil.readNullableBoolean(in);
        this.expirationDate = ParcelUtil.readNullableLong(in);
        this.saveInfo = ParcelUtil.readNullableString(in);
        this.contentFile = ParcelUtil.readNullableFile(in);
        this.contentUrl = ParcelUtil.readNullableString(in);
        this.downloadTime = ParcelUtil.readNullableLong(in);
        // The Display class's own loader is passed so its CREATOR can be found when unparcelling.
        this.display = (Display) ParcelUtil.readNullableParcelable(in, Display.class.getClassLoader());
        this.purchaseTime = ParcelUtil.readNullableLong(in);
        this.cancelTime = ParcelUtil.readNullableLong(in);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<ProductDto> CREATOR = new Parcelable.Creator<ProductDto>() {
        @Override
        public ProductDto createFromParcel(Parcel source) {
            return new ProductDto(source);
        }

        @Override
        public ProductDto[] newArray(int size) {
            return new ProductDto[size];
        }
    };

    /**
     * Display texts for one product. It is parcelled through its own CREATOR and written by the
     * outer class as a nullable parcelable.
     */
    public static class Display implements Parcelable {

        /**
         * プロダクト名
         */
        public String title;

        /**
         * プロダクト説明文
         */
        public String description;

        /**
         * copyright(製作者)
         */
        public String copyright;

        /**
         * 価格
         */
        public String price;

        /**
         * 提供元名
         */
        public String providerName;

        /**
         * 提供元カレンダーID
         */
        public String cid;

        public Display() {}

        /**
         * Copies the six display fields one-to-one from the server value; a null source gives an
         * empty Display.
         */
        public static Display fromProductValue(ProductValue source) {
            Display target = new Display();
            if(source != null) {
                target.title = source.productTitle;
                target.description = source.productDescription;
                target.copyright = source.copyright;
                target.price = source.price;
                target.providerName = source.providerName;
                target.cid = source.cid;
            }
            return target;
        }

        /**
         * Fills the six display fields from columns of the purchase row; a null source gives an
         * empty Display.
         */
        public static Display fromPurchase(InternalContract.PurchaseProduct source) {
            Display target = new Display();
            if(source != null) {
                target.title = source.title;
                target.description = source.description;
                target.copyright = source.iconUrl;
                target.price = source.thumbnailUrl;
                target.providerName = source.price;
                target.cid = source.metadata;
            }
            return target;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match the Parcel constructor below.
            ParcelUtil.writeNullableString(dest, this.title);
            ParcelUtil.writeNullableString(dest, this.description);
            ParcelUtil.writeNullableString(dest, this.copyright);
            ParcelUtil.writeNullableString(dest, this.price);
            ParcelUtil.writeNullableString(dest, this.providerName);
            ParcelUtil.writeNullableString(dest, this.cid);
        }

        private Display(Parcel in) {
            this.title = ParcelUtil.readNullableString(in);
            this.description = ParcelUtil.readNullableString(in);
            this.copyright = ParcelUtil.readNullableString(in);
            this.price = ParcelUtil.readNullableString(in);
            this.providerName = ParcelUtil.readNullableString(in);
            this.cid = ParcelUtil.readNullableString(in);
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
     * Sets the three content fields in one call; time is the download instant in epoch
     * milliseconds.
     */
    public void setContent(File file, String url, long time) {
        this.contentFile = file;
        this.contentUrl = url;
        this.downloadTime = time;
    }

    /**
     * Moves downloadTime to the current time, leaving the content file and URL unchanged.
     */
    public void touch() {
        this.downloadTime = System.currentTimeMillis();
    }

    /**
     * Tries up to three times to parse the expiry against yyyy-MM-dd'T'HH:mm:ssZ, whose Z accepts
     * an offset such as +0900. It parses the string first as given, then with a trailing hh:mm
     * offset compacted, then with a trailing Z replaced by +0000. Empty input gives null, and
     * input still unparsable after the third try throws a RuntimeException wrapping the last
     * ParseException.
     */
    public static Long parseExpirationDate (String provisionalExpirationDate) {
        if (TextUtils.isEmpty(provisionalExpirationDate)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ssZ");
        Date expirationDate = null;
        try {
            expirationDate = sdf.parse(provisionalExpirationDate);
        } catch(ParseException e) {
            // For example, a value ending in +09:00 fails the first parse, ends in +0900 after
            // this replace, and then parses.
            provisionalExpirationDate = provisionalExpirationDate.replaceAll("(\\d\\d):(\\d\\d)$", "$1$2");
            try {
                expirationDate = sdf.parse(provisionalExpirationDate);
            } catch(ParseException e2) {
                // A value ending in Z is left alone by the previous replace and only parses once Z
                // becomes +0000, that is, UTC.
                provisionalExpirationDate = provisionalExpirationDate.replaceAll("Z$", "+0000");
                try {
                    expirationDate = sdf.parse(provisionalExpirationDate);
                } catch(ParseException e3) {
                    throw new RuntimeException(e3);
                }
            }
        }
        return expirationDate.getTime();
    }
}
