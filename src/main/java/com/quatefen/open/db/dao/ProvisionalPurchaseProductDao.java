/*
 * Converts ProvisionalPurchaseProduct entities to and from rows of the
 * provisional_purchase_products table, which is reached through a content URI under
 * InternalContract.AUTHORITY. fillValues flattens an entity into ContentValues and stores the
 * Boolean premium and deleted fields as 1 or 0. applyValues reverses this for ContentValues. The
 * nested row handler fills an entity from a Cursor by column position. The DAO and the handler
 * share the static projection, so its order fixes the indices the handler reads.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.ProvisionalPurchaseProduct;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Set;

public class ProvisionalPurchaseProductDao extends TableDao<ProvisionalPurchaseProduct> {
    public static final Uri contentUri;
    public static final String[] projection;
    public static final ProvisionalPurchaseProductRowHandler rowHandler;
    static {
        // Collection URI; its path segment "provisionalpurchaseproduct" is not the same string as
        // the table name from getTableName.
        contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/provisionalpurchaseproduct");
        // There are fifteen columns. readProvisionalPurchaseProduct reads them by position, from 0
        // to 14, in exactly this order, so any change here must be matched there.
        projection = new String[] {
                "_id"
                ,"product_id"
                ,"content_type"
                ,"billing_info"
                ,"premium"
                ,"expiration_date"
                ,"download_url"
                ,"etag"
                ,"cache_file"
                ,"last_request_time"
                ,"product_name"
                ,"metadata"
                ,"download_time"
                ,"modified_time"
                ,"deleted"
        };
        // The handler holds no fields, so one static instance serves every query.
        rowHandler = new ProvisionalPurchaseProductRowHandler();
    }
    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long id) {
        // Appends the id as the last path segment; for example, id 7 gives the collection URI
        // followed by "/7".
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public ContentValues fillValues(ProvisionalPurchaseProduct provisionalPurchaseProduct, ContentValues values, boolean partialUpdate) {
        // _id is written only when rowId is non-null, whatever partialUpdate says, so a null rowId
        // never produces an _id key.
        if (provisionalPurchaseProduct.rowId != null) {
            values.put("_id", provisionalPurchaseProduct.rowId);
        }
        // This rule applies to each column below. A full update writes the column even when its
        // field is null, storing NULL. A partial update skips null fields, so with partialUpdate
        // true and only etag set, the result holds etag and possibly _id.
        if (!partialUpdate || provisionalPurchaseProduct.productId != null) {
            values.put("product_id", provisionalPurchaseProduct.productId);
        }
        if (!partialUpdate || provisionalPurchaseProduct.contentType != null) {
            values.put("content_type", provisionalPurchaseProduct.contentType);
        }
        if (!partialUpdate || provisionalPurchaseProduct.billingInfo != null) {
            values.put("billing_info", provisionalPurchaseProduct.billingInfo);
        }
        if (!partialUpdate || provisionalPurchaseProduct.premium != null) {
            // premium is stored as an integer flag: TRUE becomes 1 and FALSE becomes 0. In a full
            // update a null premium also becomes 0 rather than NULL, so after such a write null
            // and false look the same.
            values.put("premium", (provisionalPurchaseProduct.premium != null && provisionalPurchaseProduct.premium ? 1 : 0));
        }
        if (!partialUpdate || provisionalPurchaseProduct.expirationDate != null) {
            values.put("expiration_date", provisionalPurchaseProduct.expirationDate);
        }
        if (!partialUpdate || provisionalPurchaseProduct.downloadUrl != null) {
            values.put("download_url", provisionalPurchaseProduct.downloadUrl);
        }
        if (!partialUpdate || provisionalPurchaseProduct.etag != null) {
            values.put("etag", provisionalPurchaseProduct.etag);
        }
        if (!partialUpdate || provisionalPurchaseProduct.cacheFile != null) {
            values.put("cache_file", provisionalPurchaseProduct.cacheFile);
        }
        if (!partialUpdate || provisionalPurchaseProduct.lastRequestTime != null) {
            values.put("last_request_time", provisionalPurchaseProduct.lastRequestTime);
        }
        if (!partialUpdate || provisionalPurchaseProduct.productName != null) {
            values.put("product_name", provisionalPurchaseProduct.productName);
        }
        if (!partialUpdate || provisionalPurchaseProduct.metadata != null) {
            values.put("metadata", provisionalPurchaseProduct.metadata);
        }
        if (!partialUpdate || provisionalPurchaseProduct.downloadTime != null) {
            values.put("download_time", provisionalPurchaseProduct.downloadTime);
        }
        if (!partialUpdate || provisionalPurchaseProduct.modifiedTime != null) {
            values.put("modified_time", provisionalPurchaseProduct.modifiedTime);
        }
        if (!partialUpdate || provisionalPurchaseProduct.deleted != null) {
            // deleted uses the same 1/0 encoding as premium; a full update with deleted null
            // stores 0.
            values.put("deleted", (provisionalPurchaseProduct.deleted != null && provisionalPurchaseProduct.deleted ? 1 : 0));
        }
        return values;
    }

    @Override
    public ContentValues fillValues(ProvisionalPurchaseProduct provisionalPurchaseProduct, ContentValues values, boolean partialUpdate, Set<String> fieldFilters) {
        // Adds column filtering on top of the partialUpdate rule: a column is written only if
        // fieldFilters is null or contains its column name. Example: partialUpdate true, filter
        // {"etag","deleted"}, etag "abc" and deleted null yield only etag, because deleted is
        // skipped as null. An empty filter set yields no keys.
        if (provisionalPurchaseProduct.rowId != null && (fieldFilters == null || fieldFilters.contains("_id"))) {
            values.put("_id", provisionalPurchaseProduct.rowId);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.productId != null) && (fieldFilters == null || fieldFilters.contains("product_id"))) {
            values.put("product_id", provisionalPurchaseProduct.productId);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.contentType != null) && (fieldFilters == null || fieldFilters.contains("content_type"))) {
            values.put("content_type", provisionalPurchaseProduct.contentType);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.billingInfo != null) && (fieldFilters == null || fieldFilters.contains("billing_info"))) {
            values.put("billing_info", provisionalPurchaseProduct.billingInfo);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.premium != null) && (fieldFilters == null || fieldFilters.contains("premium"))) {
            // Same 1/0 encoding as the unfiltered version, so a null premium becomes 0 whenever
            // partialUpdate is false and the filter admits the column.
            values.put("premium", (provisionalPurchaseProduct.premium != null && provisionalPurchaseProduct.premium ? 1 : 0));
        }
        if ((!partialUpdate || provisionalPurchaseProduct.expirationDate != null) && (fieldFilters == null || fieldFilters.contains("expiration_date"))) {
            values.put("expiration_date", provisionalPurchaseProduct.expirationDate);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.downloadUrl != null) && (fieldFilters == null || fieldFilters.contains("download_url"))) {
            values.put("download_url", provisionalPurchaseProduct.downloadUrl);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.etag != null) && (fieldFilters == null || fieldFilters.contains("etag"))) {
            values.put("etag", provisionalPurchaseProduct.etag);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.cacheFile != null) && (fieldFilters == null || fieldFilters.contains("cache_file"))) {
            values.put("cache_file", provisionalPurchaseProduct.cacheFile);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.lastRequestTime != null) && (fieldFilters == null || fieldFilters.contains("last_request_time"))) {
            values.put("last_request_time", provisionalPurchaseProduct.lastRequestTime);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.productName != null) && (fieldFilters == null || fieldFilters.contains("product_name"))) {
            values.put("product_name", provisionalPurchaseProduct.productName);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.metadata != null) && (fieldFilters == null || fieldFilters.contains("metadata"))) {
            values.put("metadata", provisionalPurchaseProduct.metadata);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.downloadTime != null) && (fieldFilters == null || fieldFilters.contains("download_time"))) {
            values.put("download_time", provisionalPurchaseProduct.downloadTime);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.modifiedTime != null) && (fieldFilters == null || fieldFilters.contains("modified_time"))) {
            values.put("modified_time", provisionalPurchaseProduct.modifiedTime);
        }
        if ((!partialUpdate || provisionalPurchaseProduct.deleted != null) && (fieldFilters == null || fieldFilters.contains("deleted"))) {
            values.put("deleted", (provisionalPurchaseProduct.deleted != null && provisionalPurchaseProduct.deleted ? 1 : 0));
        }
        return values;
    }

    @Override
    public ProvisionalPurchaseProduct applyValues(ProvisionalPurchaseProduct provisionalPurchaseProduct, ContentValues values) {
        // Copies only keys present in values and leaves the rest of the entity unchanged. For the
        // Long, Integer and String fields, a key mapped to null clears the field.
        if (values.containsKey("_id")) {
            provisionalPurchaseProduct.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("product_id")) {
            provisionalPurchaseProduct.productId = values.getAsString("product_id");
        }
        if (values.containsKey("content_type")) {
            provisionalPurchaseProduct.contentType = values.getAsInteger("content_type");
        }
        if (values.containsKey("billing_info")) {
            provisionalPurchaseProduct.billingInfo = values.getAsInteger("billing_info");
        }
        if (values.containsKey("premium")) {
            // A present premium key never leaves the field null. A null value, or one getAsInteger
            // cannot convert, gives false, and any non-zero integer gives true, so 1 and 2 both
            // read as true.
            provisionalPurchaseProduct.premium = values.getAsInteger("premium") != null && values.getAsInteger("premium") != 0;
        }
        if (values.containsKey("expiration_date")) {
            provisionalPurchaseProduct.expirationDate = values.getAsLong("expiration_date");
        }
        if (values.containsKey("download_url")) {
            provisionalPurchaseProduct.downloadUrl = values.getAsString("download_url");
        }
        if (values.containsKey("etag")) {
            provisionalPurchaseProduct.etag = values.getAsString("etag");
        }
        if (values.containsKey("cache_file")) {
            provisionalPurchaseProduct.cacheFile = values.getAsString("cache_file");
        }
        if (values.containsKey("last_request_time")) {
            provisionalPurchaseProduct.lastRequestTime = values.getAsLong("last_request_time");
        }
        if (values.containsKey("product_name")) {
            provisionalPurchaseProduct.productName = values.getAsString("product_name");
        }
        if (values.containsKey("metadata")) {
            provisionalPurchaseProduct.metadata = values.getAsString("metadata");
        }
        if (values.containsKey("download_time")) {
            provisionalPurchaseProduct.downloadTime = values.getAsLong("download_time");
        }
        if (values.containsKey("modified_time")) {
            provisionalPurchaseProduct.modifiedTime = values.getAsLong("modified_time");
        }
        if (values.containsKey("deleted")) {
            // Same decoding as premium. getAsInteger runs twice, once for the null check and once
            // for the comparison.
            provisionalPurchaseProduct.deleted = values.getAsInteger("deleted") != null && values.getAsInteger("deleted") != 0;
        }
        return provisionalPurchaseProduct;
    }

    @Override
    public String[] getColumns() {
        // Returns the same projection the handler reads by position, so query columns and read
        // indices agree.
        return projection;
    }

    @Override
    public EntityHandler<ProvisionalPurchaseProduct> getHandler() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "provisional_purchase_products";
    }

    /**
     * readFromCursor and createEntity only delegate to the two named methods below, which can also
     * be called directly.
     */
    public static class ProvisionalPurchaseProductRowHandler implements EntityHandler<ProvisionalPurchaseProduct> {
        @Override
        public void readFromCursor(Cursor cursor, ProvisionalPurchaseProduct entity) {
            readProvisionalPurchaseProduct(cursor, entity);
        }

        @Override
        public ProvisionalPurchaseProduct createEntity() {
            return createProvisionalPurchaseProduct();
        }

        public ProvisionalPurchaseProduct createProvisionalPurchaseProduct() {
            return new ProvisionalPurchaseProduct();
        }

        public void readProvisionalPurchaseProduct(Cursor cursor, ProvisionalPurchaseProduct provisionalPurchaseProduct) {
            // Indices follow the projection order. Most fields are assigned every time and become
            // null for a NULL column. productId, downloadTime and modifiedTime are assigned only
            // for non-NULL columns, so a reused entity keeps its earlier values for those three.
            provisionalPurchaseProduct.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if (!cursor.isNull(1)) {
                provisionalPurchaseProduct.productId = cursor.getString(1);
            }
            provisionalPurchaseProduct.contentType = cursor.isNull(2) ? null : cursor.getInt(2);
            provisionalPurchaseProduct.billingInfo = cursor.isNull(3) ? null : cursor.getInt(3);
            // A NULL premium column stays null here, whereas applyValues turns a null value into
            // false; non-NULL values go through SqlUtils.intToBoolean.
            provisionalPurchaseProduct.premium = cursor.isNull(4) ? null : SqlUtils.intToBoolean(cursor.getInt(4));
            provisionalPurchaseProduct.expirationDate = cursor.isNull(5) ? null : cursor.getLong(5);
            provisionalPurchaseProduct.downloadUrl = cursor.isNull(6) ? null : cursor.getString(6);
            provisionalPurchaseProduct.etag = cursor.isNull(7) ? null : cursor.getString(7);
            provisionalPurchaseProduct.cacheFile = cursor.isNull(8) ? null : cursor.getString(8);
            provisionalPurchaseProduct.lastRequestTime = cursor.isNull(9) ? null : cursor.getLong(9);
            provisionalPurchaseProduct.productName = cursor.isNull(10) ? null : cursor.getString(10);
            provisionalPurchaseProduct.metadata = cursor.isNull(11) ? null : cursor.getString(11);
            // A NULL download_time leaves whatever downloadTime the entity already had, and
            // modified_time below works the same way.
            if (!cursor.isNull(12)) {
                provisionalPurchaseProduct.downloadTime = cursor.getLong(12);
            }
            if (!cursor.isNull(13)) {
                provisionalPurchaseProduct.modifiedTime = cursor.getLong(13);
            }
            // deleted is read like premium: a NULL column gives null, and any other value goes
            // through SqlUtils.intToBoolean.
            provisionalPurchaseProduct.deleted = cursor.isNull(14) ? null : SqlUtils.intToBoolean(cursor.getInt(14));
        }

        @Override
        public String[] getColumns() {
            // Shares the DAO's projection, so a query built from the handler returns columns in
            // the order read above.
            return projection;
        }
    }
}
