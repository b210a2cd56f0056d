/*
 * Manages provisional purchase product rows keyed by product_id, where every accepted ID carries a
 * fixed marker prefix. addProvisionalPrefix and stripProvisionalPrefix convert IDs to and from
 * that form. Each public method that takes a raw product ID checks the prefix first and throws
 * RuntimeException otherwise, so callers must add the prefix before calling. Saves look up the row
 * first and then insert it or update it by row ID. updateProductCache writes only the
 * cache-related columns, and deletion removes rows by product_id.
 */
package com.quatefen.open.calendarset;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.quatefen.open.billing.ProvisionalProductDto;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.ProvisionalPurchaseProduct;
import com.quatefen.open.db.dao.ProvisionalPurchaseProductDao;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.BatchResult;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 仮購入プロダクトを管理するストアクラス。
 */

public class ProvisionalProductStore {

    /**
     * The class has only static methods, and the private constructor stops it from being
     * instantiated.
     */
    private ProvisionalProductStore() {
    }

    /**
     * Marker that every product ID handled by this store must start with.
     */
    private static final String PROVISIONAL_PRODUCT_PREFIX = "@@provisional.market.products@@";

    /**
     * productIdにより正しいstoreのproductかどうかをチェックする。
     */
    private static boolean isProvisionalProductId(String productId) {
        // Null or empty IDs are never treated as provisional.
        if (TextUtils.isEmpty(productId)) {
            return false;
        }
        return productId.startsWith(PROVISIONAL_PRODUCT_PREFIX);
    }

    /**
     * 指定したproductIdにより正しいstoreのproductかどうかを判定する。
     *
     * @throws RuntimeException productIdがnull、ある場合は空文字か、storeのIDではない場合
     */
    private static void requireProvisionalProductId(String productId) throws RuntimeException {
        // Throws for a null or empty ID and for any ID without the prefix, so nothing is queried
        // or written for such IDs.
        if (!isProvisionalProductId(productId)) {
            throw new RuntimeException("Unsupported productId : " + productId);
        }
    }

    /**
     * 指定したproductIdにこのStoreのprefixを付加して返す。
     * @return   Storeのproduct-idの形式に変換されたproductId(既にその形式の場合はそのまま)。
     *           入力がnullまたは空の場合はnull。
     */
    public static String addProvisionalPrefix(String productId) {
        if(TextUtils.isEmpty(productId)) {
            return null;
        } else if (productId.startsWith(PROVISIONAL_PRODUCT_PREFIX)) {
            return productId;
        } else {
            return PROVISIONAL_PRODUCT_PREFIX + productId;
        }
    }

    /**
     * 指定したproduct-idからこのStoreのprefixを削除して返す。
     * <p>
     * 指定したproduct-idが変換対象ではない場合は、そのまま返す。
     * </p>
     * @return   Storeのprefixが削除されたproductId。入力がnullまたは空の場合はnull。
     */
    public static String stripProvisionalPrefix(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        } else if (!productId.startsWith(PROVISIONAL_PRODUCT_PREFIX)) {
            return productId;
        } else {
            // Removes exactly one leading prefix by its length; the rest of the ID is returned as
            // is.
            return productId.substring(PROVISIONAL_PRODUCT_PREFIX.length());
        }
    }

    /**
     * 指定されたproductIdからProvisionalPurchaseProductを取得する。
     */
    public static InternalContract.ProvisionalPurchaseProduct findProvisionalPurchaseProduct(Context context, String productId) {
        // Throws before any query when the ID lacks the prefix.
        requireProvisionalProductId(productId);

        EntityCursor<ProvisionalPurchaseProduct> cursor = null;
        try {
            ProvisionalPurchaseProductDao dao = (ProvisionalPurchaseProductDao) DaoManager.getDao(ProvisionalPurchaseProduct.class);
            // The first row with an exactly matching product_id is returned, or null if there is
            // none.
            cursor = dao.query(context, dao.getContentUri(),
                    "product_id=?",
                    new String[] { productId }, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getEntity();
            }
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Premiumの全Product取得
     *
     * @return  Premiumのリスト
     */
    public static List<ProvisionalPurchaseProduct> listPremiumProducts(Context  context) {
        List<ProvisionalPurchaseProduct> results = new ArrayList<ProvisionalPurchaseProduct>();

        EntityCursor<ProvisionalPurchaseProduct> cursor = null;
        try {
            ProvisionalPurchaseProductDao dao = (ProvisionalPurchaseProductDao) DaoManager.getDao(ProvisionalPurchaseProduct.class);
            // Selects rows whose premium column differs from the bound form of false; by SQL
            // rules, rows where premium is NULL do not match either.
            cursor = dao.query(context, dao.getContentUri(),
                    "premium<>?",
                    SqlUtils.valuesToStringArray(new Object[] {false}), null);
            // Unlike the single-row finds, this loops over every row.
            while(cursor != null && cursor.moveToNext()) {
                 results.add(cursor.getEntity());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * undeletedなproductIdリストを取得する。
     */
    public static Set<String> listUndeletedProductIds(Context context) {
        Set<String> results = new HashSet<String>();

        EntityCursor<ProvisionalPurchaseProduct> cursor = null;
        try {
            ProvisionalPurchaseProductDao dao = (ProvisionalPurchaseProductDao) DaoManager.getDao(ProvisionalPurchaseProduct.class);
            // Only rows whose deleted column equals "0" are read.
            cursor = dao.query(context, dao.getContentUri(),
                    "deleted =?",
                    new String[] {String.valueOf(0)}, null);
            // A single entity is filled by writeEntity for each row, and only its productId string
            // is copied into the set, so duplicate IDs collapse into one entry.
            InternalContract.ProvisionalPurchaseProduct product = new InternalContract.ProvisionalPurchaseProduct();
            while(cursor != null && cursor.moveToNext()) {
                cursor.writeEntity(product);
                results.add(product.productId);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Provisional Purchase Productを保存する。
     * @return 保存成功時は保存したレコードID、その他の場合はnull
     */
    public static Long saveProvisionalPurchaseProduct(Context context, ProvisionalProductDto productDto) {
        // The lookup enforces the prefix, so saving a DTO whose productId lacks it throws
        // RuntimeException before anything is written.
        InternalContract.ProvisionalPurchaseProduct savedProvisionalPurchaseProduct = findProvisionalPurchaseProduct(context, productDto.productId);
        Long id = savedProvisionalPurchaseProduct == null ? null : savedProvisionalPurchaseProduct.rowId;

        BatchBuilder builder = DaoManager.newBatch();
        InternalContract.ProvisionalPurchaseProduct product = new InternalContract.ProvisionalPurchaseProduct();
        product.productId   = productDto.productId;
        // Missing content or billing types are stored as null rather than converted.
        product.contentType = productDto.contentType == null? null : productDto.contentType.value();
        product.billingInfo = productDto.billingType == null? null : productDto.billingType.value();
        product.premium     = productDto.premium;
        product.expirationDate = productDto.expirationDate;
        product.downloadUrl = productDto.saveInfo;
        product.productName = productDto.display == null? null : productDto.display.title;
        product.metadata    = productDto.extra;


        // A new row gets its download and modified times set to the same current time.
        if(id == null){
            product.downloadTime =System.currentTimeMillis();
            product.modifiedTime = product.downloadTime;
            builder.addEntity(product);
        } else {
            // An updated row has downloadTime left null and only modifiedTime refreshed, and it is
            // written through addEntityFlagById with the flag set to true.
            product.downloadTime = null;
            product.modifiedTime = System.currentTimeMillis();
            builder.addEntityFlagById(product, true, id);
        }

        BatchResult results = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        // Return handling as in HistoryStore: an insert yields the parsed URI ID or null, and an
        // update yields the known ID or null if result 0 is missing.
        if(id == null){
            Uri uri = results == null ? null : results.getResultUri(0);
            id = uri == null ? -1 : ContentUris.parseId(uri);
            return id < 0 ? null : id;
        } else {
            ContentProviderResult result = results == null ? null : results.getResult(0);
            return result == null ? null : id;
        }
    }

    /**
     * DTOの内容でprovisional productのcacheItemを更新する。
     */
    public static void updateProductCacheFromDto(Context context,  ProvisionalProductDto productDto) throws IOException {
        // A null autoRenew becomes false, and this value is what gets passed on as the deleted
        // flag.
        boolean deleted = productDto.autoRenew == null ? false : productDto.autoRenew;
        updateProductCache(context, productDto.productId, productDto.contentFile, productDto.contentUrl, deleted, productDto.downloadTime);
    }

    /**
     *  provisional productのcacheItemを更新する。
     *
     * @param productId    productId
     * @param cacheFile    キャッシュファイル
     * @param contentUrl   etagとして保存する値
     * @param deleted      deletedフラグ
     * @param lastRequestTime    最後のRequest-timestamp
     * @throws IOException
     */
    public static void updateProductCache(Context context,  String productId,  File cacheFile, String contentUrl, boolean deleted, long lastRequestTime) throws IOException {
        // Throws before building the batch when the ID lacks the prefix.
        requireProvisionalProductId(productId);
        BatchBuilder builder = DaoManager.newBatch();
        InternalContract.ProvisionalPurchaseProduct product = new InternalContract.ProvisionalPurchaseProduct();

        // A null cache file stores a null path; otherwise the file's absolute path is stored.
        product.cacheFile = cacheFile == null? null : cacheFile.getAbsolutePath();
        product.etag      = contentUrl;
        product.lastRequestTime = lastRequestTime;
        product.deleted     = deleted;

        // The column set limits this batch to the four listed fields on rows matching product_id,
        // so the other product columns are not part of the write.
        builder.addEntityColumnsWhere(product, Sets.newHashSet(new String[] {
                        "cache_file",
                        "etag",
                        "deleted",
                        "last_request_time"}),
                "product_id=?",
                new String[]{productId});

        // The batch result is not checked, so callers get no signal of how many rows changed.
        builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    /**
     * product登録削除
     */
    public static void deleteProvisionalPurchaseProduct(Context context, String productId) {
        // Throws before building the batch when the ID lacks the prefix.
        requireProvisionalProductId(productId);

        BatchBuilder builder = DaoManager.newBatch();
        // The batch operation targets rows of the ProvisionalPurchaseProduct class that match
        // product_id, with no entity instance involved.
        builder.addClassWhere(ProvisionalPurchaseProduct.class,
                "product_id=?",
                new String[] { productId});
        builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    /**
     * Checks the prefix, then hands the ID and items to PurchaseProductHelper.saveProductIcons;
     * any IOException from there passes to the caller.
     */
    public static void syncProvisionalProducts(Context context, String productId, List<String> items) throws IOException {
        requireProvisionalProductId(productId);
        PurchaseProductHelper.saveProductIcons(context, productId, items);
    }
}
