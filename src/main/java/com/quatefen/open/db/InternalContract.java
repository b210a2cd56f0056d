/*
 * Defines the base content URI for the internal provider and the row types of the app's internal
 * database. Each row type is a public-field entity extending BaseEntity, bound to its DAO by
 * annotation and paired with an empty Columns interface. Every entity follows one lifecycle: the
 * no-arg constructor passes true, which runs setDefaults. copy() builds a new instance that way
 * and then overwrites each declared field, while clone() just returns copy(). Only MarkHistory,
 * ProvisionalPurchaseProduct and PurchaseProduct fill in defaults; every other entity starts with
 * all fields null.
 */
package com.quatefen.open.db;

import android.net.Uri;

import com.quatefen.open.db.dao.AnyCacheDao;
import com.quatefen.open.db.dao.CacheInfoDao;
import com.quatefen.open.db.dao.CalendarResourceDao;
import com.quatefen.open.db.dao.DesignSettingDao;
import com.quatefen.open.db.dao.IconHistoryDao;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.open.db.dao.MarkHistoryDao;
import com.quatefen.open.db.dao.ProductIconDao;
import com.quatefen.open.db.dao.ProvisionalPurchaseProductDao;
import com.quatefen.open.db.dao.PurchaseProductDao;
import com.quatefen.open.db.dao.ReceiveLegacyStatusDao;
import com.quatefen.open.db.dao.ShareMemberHistoryDao;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

/**
 * Holds no instance state; it only groups the authority constants and the nested entity types, so
 * nothing here needs to be instantiated.
 */
public class InternalContract {
    /** DB Authority */
    public static final String AUTHORITY = AppBuildConfig.providerAuthorityInternal;
    /**
     * Computed once when the class loads, from AUTHORITY, so it always follows the authority the
     * build config supplies. It has the content scheme and authority but no table path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Widgetごとに設定を保存するテーブル。
     */
    public interface WidgetSettingColumns {}
    /**
     * widget_settings, as AppDatabaseHelper creates it, declares appwidget_id, type and key NOT
     * NULL and unique on (appwidget_id, key). The fields here are nullable boxed types that
     * setDefaults leaves unset, so nothing in this class keeps them from being null.
     */
    @DaoBinding(entityClass = WidgetSettingDao.class)
    public static class WidgetSetting extends BaseEntity<WidgetSetting> implements WidgetSettingColumns, Cloneable {
        /** ウィジェットID */
        public Long appWidgetId;
        /** 種類 */
        public Integer type;
        /** キー */
        public String key;
        /** 値 */
        public String value;


        /**
         * Returns copy() instead of calling super.clone(), so Object's field-by-field cloning is
         * never used and the result is a new instance built through the constructor. copy() throws
         * no checked exception, so the declared CloneNotSupportedException does not arise from
         * this body. Callers must cast the Object result.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        /**
         * Delegates with true, so every no-arg instance, including those made inside copy(), goes
         * through setDefaults.
         */
        public WidgetSetting() {
            this(true);
        }

        /**
         * The flag only decides whether setDefaults runs; with false, no default is applied. For
         * this class setDefaults is empty, so both constructors yield the same all-null state.
         */
        public WidgetSetting(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        /**
         * Assigns the four declared fields into a new no-arg instance; any state kept by
         * BaseEntity is not copied and stays as a fresh instance has it. Strings and boxed numbers
         * are immutable, so sharing the references is enough: a later reassignment on either
         * object does not affect the other.
         */
        public WidgetSetting copy() {
            WidgetSetting dest = new WidgetSetting();
            dest.appWidgetId = this.appWidgetId;
            dest.type = this.type;
            dest.key = this.key;
            dest.value = this.value;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * 旧アカウントデータの引継ぎ状態を保持するテーブル
     */
    public interface ReceiveLegacyStatusColumns {}
    /**
     * None of these fields has a default, so requestSchedules, requestTasks and requestDiaries can
     * each be null as well as true or false.
     */
    @DaoBinding(entityClass = ReceiveLegacyStatusDao.class)
    public static class ReceiveLegacyStatus extends BaseEntity<ReceiveLegacyStatus> implements ReceiveLegacyStatusColumns, Cloneable {
        /** ステータス */
        public Integer status;
        /** 引き継ぎ有りアカウントの存在確認済みフラグ */
        public Boolean requestSchedules;
        /** 旧アカウントデータ取得済みフラグ */
        public Boolean requestTasks;
        /** 引き継ぎ完了をユーザに通知済みフラグ */
        public Boolean requestDiaries;
        /** バージョン */
        public Integer func;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public ReceiveLegacyStatus() {
            this(true);
        }

        /**
         * Since setDefaults is empty here, false and true give the same instance, with status, the
         * three flags and func all null.
         */
        public ReceiveLegacyStatus(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        /**
         * Copies status, all three flags and func. A null flag in the source stays null in the
         * copy, since nothing in construction sets a flag.
         */
        public ReceiveLegacyStatus copy() {
            ReceiveLegacyStatus dest = new ReceiveLegacyStatus();
            dest.status = this.status;
            dest.requestSchedules = this.requestSchedules;
            dest.requestTasks = this.requestTasks;
            dest.requestDiaries = this.requestDiaries;
            dest.func = this.func;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * デバイス内で利用しているリソース情報を保持するテーブル
     */
    public interface QuatefenStorageResourceColumns {}
    /**
     * Two Long fields and two Strings, none with a default. Unboxing a null eventId or
     * eventContentId into a long throws NullPointerException, so readers of a fresh instance must
     * check for null first.
     */
    @DaoBinding(entityClass = QuatefenStorageResourceDao.class)
    public static class QuatefenStorageResource extends BaseEntity<QuatefenStorageResource> implements QuatefenStorageResourceColumns, Cloneable {
        /** ストレージID */
        public Long eventId;
        /** ファイルサイズ */
        public Long eventContentId;
        /** パス */
        public String url;
        /** ファイル名 */
        public String account;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public QuatefenStorageResource() {
            this(true);
        }

        public QuatefenStorageResource(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        /**
         * Every copy() in this file lists its fields by hand, so a field added to an entity must
         * also be assigned in its copy(), or copies and clones silently drop it.
         */
        public QuatefenStorageResource copy() {
            QuatefenStorageResource dest = new QuatefenStorageResource();
            dest.eventId = this.eventId;
            dest.eventContentId = this.eventContentId;
            dest.url = this.url;
            dest.account = this.account;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * ユーザのローカルカレンダーに関するメタ情報を保持するテーブル
     */
    public interface CalendarResourceColumns {}
    /**
     * localDirty is a Boolean with no default, so a new instance has it null rather than false.
     */
    @DaoBinding(entityClass = CalendarResourceDao.class)
    public static class CalendarResource extends BaseEntity<CalendarResource> implements CalendarResourceColumns, Cloneable {
        /** ID */
        public Long calendarId;
        /** 種別 */
        public Integer type;
        /** MIMEタイプ */
        public String mimeType;
        /** ローカルファイルのURI */
        public String localValue;
        /** 未送信フラグ */
        public Boolean localDirty;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public CalendarResource() {
            this(true);
        }

        public CalendarResource(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        /**
         * Carries localDirty over as is, so a copy of a fresh instance has it null too; the copy
         * never turns null into false.
         */
        public CalendarResource copy() {
            CalendarResource dest = new CalendarResource();
            dest.calendarId = this.calendarId;
            dest.type = this.type;
            dest.mimeType = this.mimeType;
            dest.localValue = this.localValue;
            dest.localDirty = this.localDirty;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * マーク（カテゴリ）の利用履歴を保持するテーブル
     */
    public interface MarkHistoryColumns {}
    /**
     * Unlike most entities here, colorFill gets a default.
     */
    @DaoBinding(entityClass = MarkHistoryDao.class)
    public static class MarkHistory extends BaseEntity<MarkHistory> implements MarkHistoryColumns, Cloneable {
        /** マークID */
        public String text;
        /** 名前 */
        public String shape;
        /** カテゴリ */
        public String colorId;
        /** マークフラグ */
        public Boolean colorFill;
        /** 色 */
        public String colorArgbFrame;
        /** アプリ */
        public String colorArgbBackground;
        /** アイコンパス */
        public String colorArgbForeground;
        /** 使用日時 */
        public Long referenceTime;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public MarkHistory() {
            this(true);
        }

        /**
         * Passing false skips setDefaults, so colorFill starts null instead of false. Apart from
         * copying a source whose colorFill is null, this is the only way to get a new MarkHistory
         * without the false default.
         */
        public MarkHistory(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }
        /**
         * Runs from the constructor before any field is set, so only colorFill (false) is filled in.
         */
        public void setDefaults() {
            this.colorFill = false;
        }

        /**
         * Built through the no-arg constructor, so colorFill is first false and is then
         * overwritten. A source with colorFill null yields a copy with colorFill null, not false.
         */
        public MarkHistory copy() {
            MarkHistory dest = new MarkHistory();
            dest.text = this.text;
            dest.shape = this.shape;
            dest.colorId = this.colorId;
            dest.colorFill = this.colorFill;
            dest.colorArgbFrame = this.colorArgbFrame;
            dest.colorArgbBackground = this.colorArgbBackground;
            dest.colorArgbForeground = this.colorArgbForeground;
            dest.referenceTime = this.referenceTime;
            return dest;
        }
    }

    /**
     * カレンダーアイコンの利用履歴を保持するテーブル
     */
    public interface IconHistoryColumns {}
    /**
     * Every field is optional and unset at first. referenceTime is a boxed Long, so an unset time
     * is null rather than 0, and unboxing it for sorting or comparison throws.
     */
    @DaoBinding(entityClass = IconHistoryDao.class)
    public static class IconHistory extends BaseEntity<IconHistory> implements IconHistoryColumns, Cloneable {
        /** アイコンID */
        public String iconType;
        /** 名前 */
        public String packId;
        /** パス */
        public String iconId;
        /** 使用日時 */
        public Long referenceTime;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public IconHistory() {
            this(true);
        }

        public IconHistory(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        public IconHistory copy() {
            IconHistory dest = new IconHistory();
            dest.iconType = this.iconType;
            dest.packId = this.packId;
            dest.iconId = this.iconId;
            dest.referenceTime = this.referenceTime;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * 共有メンバー
     */
    public interface ShareMemberHistoryColumns {}
    /**
     * authnId is a single String holding several ids; copy() shares that String and does not
     * split it.
     */
    @DaoBinding(entityClass = ShareMemberHistoryDao.class)
    public static class ShareMemberHistory extends BaseEntity<ShareMemberHistory> implements ShareMemberHistoryColumns, Cloneable {
        /** ID */
        public String account;
        /** 名前 */
        public String name;
        /** メールアドレス */
        public String iconUrl;
        /** 共有IDカンマ区切り */
        public String authnId;
        /** 使用日時 */
        public Long referenceTime;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public ShareMemberHistory() {
            this(true);
        }

        public ShareMemberHistory(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        public ShareMemberHistory copy() {
            ShareMemberHistory dest = new ShareMemberHistory();
            dest.account = this.account;
            dest.name = this.name;
            dest.iconUrl = this.iconUrl;
            dest.authnId = this.authnId;
            dest.referenceTime = this.referenceTime;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * 入力履歴
     */
    public interface InputHistoryColumns {}
    /**
     * type, text and referenceTime are all nullable and get no default, so a new instance has a
     * null type, not 0.
     */
    @DaoBinding(entityClass = InputHistoryDao.class)
    public static class InputHistory extends BaseEntity<InputHistory> implements InputHistoryColumns, Cloneable {
        /** タイプ */
        public Integer type;
        /** テキスト */
        public String text;
        /** 使用日時 */
        public Long referenceTime;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public InputHistory() {
            this(true);
        }

        public InputHistory(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        public InputHistory copy() {
            InputHistory dest = new InputHistory();
            dest.type = this.type;
            dest.text = this.text;
            dest.referenceTime = this.referenceTime;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * アイコンリソースファイル。
     * {@link com.quatefen.open.db.InternalContract.PurchaseProduct}の補足データ。
     */
    public interface ProductIconColumns {}
    /**
     * productId and sequence are plain values, and this class enforces no link to any
     * PurchaseProduct. All three fields start null, and copy() carries them over unchanged.
     */
    @DaoBinding(entityClass = ProductIconDao.class)
    public static class ProductIcon extends BaseEntity<ProductIcon> implements ProductIconColumns, Cloneable {
        /** プロダクトID */
        public String productId;
        /** ファイルサイズ */
        public Long sequence;
        /** ファイルパス */
        public String iconUrl;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public ProductIcon() {
            this(true);
        }

        public ProductIcon(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        public ProductIcon copy() {
            ProductIcon dest = new ProductIcon();
            dest.productId = this.productId;
            dest.sequence = this.sequence;
            dest.iconUrl = this.iconUrl;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * 購入済み製品（仮登録）を保持するテーブル
     */
    public interface ProvisionalPurchaseProductColumns {}
    /**
     * Its fields follow, in order and minus _id, the columns of provisional_purchase_products
     * created in AppDatabaseHelper. There product_id is unique and NOT NULL, and download_time and
     * modified_time are NOT NULL with no default. So productId, downloadTime and modifiedTime are
     * the fields a new instance leaves null that the table requires; premium and deleted are
     * covered by setDefaults.
     */
    @DaoBinding(entityClass = ProvisionalPurchaseProductDao.class)
    public static class ProvisionalPurchaseProduct extends BaseEntity<ProvisionalPurchaseProduct> implements ProvisionalPurchaseProductColumns, Cloneable {
        /** プロダクトID */
        public String productId;
        /** コンテンツタイプ */
        public Integer contentType;
        /** 課金タイプ */
        public Integer billingInfo;
        /** プレミアム */
        public Boolean premium;
        /** 有効期限 */
        public Long expirationDate;
        /** メタデータ取得URL */
        public String downloadUrl;
        /** ETAG */
        public String etag;
        /** プロダクト xmlキャッシュファイル */
        public String cacheFile;
        /** 最終リクエスト日付 */
        public Long lastRequestTime;
        /** プロダクト名 */
        public String productName;
        /** プロダクトメタデータ xml */
        public String metadata;
        /** ダウンロード日時 */
        public Long downloadTime;
        /** 更新日時 */
        public Long modifiedTime;
        /** 消去フラグ */
        public Boolean deleted;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public ProvisionalPurchaseProduct() {
            this(true);
        }

        /**
         * With false, premium and deleted stay null instead of false. Unlike in the entities whose
         * setDefaults is empty, the flag here does change the starting state.
         */
        public ProvisionalPurchaseProduct(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }
        /**
         * false for both matches the DEFAULT 0 that the table declares for premium and deleted.
         */
        public void setDefaults() {
            this.premium = false;
            this.deleted = false;
        }

        /**
         * The no-arg constructor first sets premium and deleted to false, then the source values
         * overwrite them. A source built with false, whose flags are null, therefore yields a copy
         * with null flags, not false.
         */
        public ProvisionalPurchaseProduct copy() {
            ProvisionalPurchaseProduct dest = new ProvisionalPurchaseProduct();
            dest.productId = this.productId;
            dest.contentType = this.contentType;
            dest.billingInfo = this.billingInfo;
            dest.premium = this.premium;
            dest.expirationDate = this.expirationDate;
            dest.downloadUrl = this.downloadUrl;
            dest.etag = this.etag;
            dest.cacheFile = this.cacheFile;
            dest.lastRequestTime = this.lastRequestTime;
            dest.productName = this.productName;
            dest.metadata = this.metadata;
            dest.downloadTime = this.downloadTime;
            dest.modifiedTime = this.modifiedTime;
            dest.deleted = this.deleted;
            return dest;
        }
    }

    /**
     * 購入済み製品を保持するテーブル
     */
    public interface PurchaseProductColumns {}
    /**
     * Holds the same fields as ProvisionalPurchaseProduct plus title, description, iconUrl,
     * thumbnailUrl and price, all Strings, so price is stored as text rather than a number. As
     * there, only premium and deleted get defaults.
     */
    @DaoBinding(entityClass = PurchaseProductDao.class)
    public static class PurchaseProduct extends BaseEntity<PurchaseProduct> implements PurchaseProductColumns, Cloneable {
        /** プロダクトID */
        public String productId;
        /** プロダクト名 */
        public String productName;
        /** コンテンツタイプ */
        public Integer contentType;
        /** 課金タイプ */
        public Integer billingInfo;
        /** プレミアムフラグ */
        public Boolean premium;
        /** 有効期限 */
        public Long expirationDate;
        /** メタデータ取得URL */
        public String downloadUrl;
        /** ETAG */
        public String etag;
        /** プロダクト xmlキャッシュファイル */
        public String cacheFile;
        /** 最終リクエスト日付 */
        public Long lastRequestTime;
        /** プロダクトメタデータxml */
        public String metadata;
        /** 利用開始処理実行時のタイトル */
        public String title;
        /** 利用開始処理実行時の説明 */
        public String description;
        /** 利用開始処理実行時のアイコンパス */
        public String iconUrl;
        /** 利用開始処理実行時のサムネイルパス */
        public String thumbnailUrl;
        /** 利用開始処理実行時の価格 */
        public String price;
        /** ダウンロード日時 */
        public Long downloadTime;
        /** 更新日時 */
        public Long modifiedTime;
        /** 消去フラグ */
        public Boolean deleted;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
        public PurchaseProduct() {
            this(true);
        }

        /**
         * With false, premium and deleted stay null; with true, both start false.
         */
        public PurchaseProduct(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }
        public void setDefaults() {
            this.premium = false;
            this.deleted = false;
        }

        /**
         * Copies all nineteen declared fields. premium and deleted are first false from the
         * constructor and are then replaced by the source values, nulls included.
         */
        public PurchaseProduct copy() {
            PurchaseProduct dest = new PurchaseProduct();
            dest.productId = this.productId;
            dest.productName = this.productName;
            dest.contentType = this.contentType;
            dest.billingInfo = this.billingInfo;
            dest.premium = this.premium;
            dest.expirationDate = this.expirationDate;
            dest.downloadUrl = this.downloadUrl;
            dest.etag = this.etag;
            dest.cacheFile = this.cacheFile;
            dest.lastRequestTime = this.lastRequestTime;
            dest.metadata = this.metadata;
            dest.title = this.title;
            dest.description = this.description;
            dest.iconUrl = this.iconUrl;
            dest.thumbnailUrl = this.thumbnailUrl;
            dest.price = this.price;
            dest.downloadTime = this.downloadTime;
            dest.modifiedTime = this.modifiedTime;
            dest.deleted = this.deleted;
            return dest;
        }
    }

    /**
     * デザイン設定
     */
    public interface DesignSettingColumns {}
    /**
     * type is an Integer with no default, so a fresh instance has it null.
     */
    @DaoBinding(entityClass = DesignSettingDao.class)
    public static class DesignSetting extends BaseEntity<DesignSetting> implements DesignSettingColumns, Cloneable {
        /** デザインID */
        public String mainId;
        /** デザイン名 */
        public String secondaryId;
        /** サムネイルパス */
        public String extraId;
        /** デザインバージョン */
        public Integer type;
        /** 色 */
        public String key;
        /** 配置 */
        public String value;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public DesignSetting() {
            this(true);
        }

        public DesignSetting(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        /**
         * Copies the three id Strings, type, key and value. With no defaults anywhere in this
         * class, a copy of a fresh instance is all null, including type.
         */
        public DesignSetting copy() {
            DesignSetting dest = new DesignSetting();
            dest.mainId = this.mainId;
            dest.secondaryId = this.secondaryId;
            dest.extraId = this.extraId;
            dest.type = this.type;
            dest.key = this.key;
            dest.value = this.value;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * 汎用ファイル（UserPictureやFileResourceに限定しないファイルに対するキャッシュ情報）
     */
    public interface AnyCacheColumns {}
    /**
     * lastModified and expires are kept as the HTTP header text; lastRequestTime is in
     * milliseconds.
     */
    @DaoBinding(entityClass = AnyCacheDao.class)
    public static class AnyCache extends BaseEntity<AnyCache> implements AnyCacheColumns, Cloneable {
        /** 種別 */
        public String type;
        /** URL */
        public String url;
        /** Cache-Control */
        public String cacheControl;
        /** Etag */
        public String etag;
        /** 最終更新日時 */
        public String lastModified;
        /** 有効期限 */
        public String expires;
        /** パス */
        public String cachePath;
        /** 最終要求日時 */
        public Long lastRequestTime;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public AnyCache() {
            this(true);
        }

        /**
         * setDefaults is empty, so the flag has no effect and every cache field starts null.
         */
        public AnyCache(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        /**
         * Copies all eight fields. lastRequestTime is the only numeric one; every other field is
         * carried as the same String reference.
         */
        public AnyCache copy() {
            AnyCache dest = new AnyCache();
            dest.type = this.type;
            dest.url = this.url;
            dest.cacheControl = this.cacheControl;
            dest.etag = this.etag;
            dest.lastModified = this.lastModified;
            dest.expires = this.expires;
            dest.cachePath = this.cachePath;
            dest.lastRequestTime = this.lastRequestTime;
            return dest;
        }

        public void setDefaults() {
        }
    }

    /**
     * キャッシュ情報
     */
    public interface CacheInfoColumns {}
    /**
     * A smaller cache record than AnyCache: it has no type, cache control or expiry.
     */
    @DaoBinding(entityClass = CacheInfoDao.class)
    public static class CacheInfo extends BaseEntity<CacheInfo> implements CacheInfoColumns, Cloneable {
        /** URL */
        public String url;
        /** Etag */
        public String etag;
        /** 最終更新日時 */
        public String lastModified;
        /** パス */
        public String cachePath;
        /** 最終要求日時 */
        public Long lastRequestTime;


        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public CacheInfo() {
            this(true);
        }

        public CacheInfo(boolean deleteOnCancel) {
            if (deleteOnCancel) {
                setDefaults();
            }
        }

        /**
         * url, etag, lastModified, cachePath and lastRequestTime also appear in AnyCache, but the
         * two classes share no code, so changing one copy() leaves the other untouched.
         */
        public CacheInfo copy() {
            CacheInfo dest = new CacheInfo();
            dest.url = this.url;
            dest.etag = this.etag;
            dest.lastModified = this.lastModified;
            dest.cachePath = this.cachePath;
            dest.lastRequestTime = this.lastRequestTime;
            return dest;
        }

        /**
         * Empty, so CacheInfo has no defaults and the flag in its constructor does nothing.
         */
        public void setDefaults() {
        }
    }
}
