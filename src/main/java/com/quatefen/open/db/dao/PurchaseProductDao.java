/*
 * Converts PurchaseProduct entities to and from rows of the purchase_products table, which is
 * reached through a content URI under InternalContract.AUTHORITY. fillValues writes entity fields
 * into ContentValues, applyValues copies them back, and the nested row handler reads Cursor
 * columns by position. Several fields sit in columns of other names, for example productName in
 * calendar_id and title in product_name. The same field-to-column pairing is used in all three
 * places, so a value written from a field reads back into that field. The shared static projection
 * fixes the indices the handler reads.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.PurchaseProduct;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Set;

public class PurchaseProductDao extends TableDao<PurchaseProduct> {
    public static final Uri contentUri;
    public static final String[] projection;
    public static final PurchaseProductRowHandler rowHandler;
    static {
        // Collection URI; its path segment "purchaseproduct" is not the same string as the table
        // name from getTableName.
        contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/purchaseproduct");
        // There are twenty columns, read by position from 0 to 19 in readPurchaseProduct. The same
        // names are the ContentValues keys in fillValues and applyValues, so renaming one column
        // means changing all three places.
        projection = new String[] {
                "_id"
                ,"product_id"
                ,"calendar_id"
                ,"content_type"
                ,"billing_info"
                ,"premium"
                ,"expiration_date"
                ,"download_url"
                ,"etag"
                ,"cache_file"
                ,"last_request_time"
                ,"cid"
                ,"product_name"
                ,"description"
                ,"copyright"
                ,"price"
                ,"provider_name"
                ,"download_time"
                ,"modified_time"
                ,"deleted"
        };
        // The handler holds no fields, so one static instance serves every query.
        rowHandler = new PurchaseProductRowHandler();
    }
    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long id) {
        // Appends the id as the last path segment; for example, id 42 gives the collection URI
        // followed by "/42".
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public ContentValues fillValues(PurchaseProduct purchaseProduct, ContentValues values, boolean partialUpdate) {
        // _id is written only when rowId is non-null, whatever partialUpdate says. Every other
        // column below is written on a full update even when its field is null, and on a partial
        // update only when the field is non-null.
        if (purchaseProduct.rowId != null) {
            values.put("_id", purchaseProduct.rowId);
        }
        if (!partialUpdate || purchaseProduct.productId != null) {
            values.put("product_id", purchaseProduct.productId);
        }
        if (!partialUpdate || purchaseProduct.productName != null) {
            // productName is stored in the calendar_id column. applyValues and readPurchaseProduct
            // read that column back into productName, so changing the pairing in one place alone
            // would make round trips land in the wrong field.
            values.put("calendar_id", purchaseProduct.productName);
        }
        if (!partialUpdate || purchaseProduct.contentType != null) {
            values.put("content_type", purchaseProduct.contentType);
        }
        if (!partialUpdate || purchaseProduct.billingInfo != null) {
            values.put("billing_info", purchaseProduct.billingInfo);
        }
        if (!partialUpdate || purchaseProduct.premium != null) {
            // premium is stored as 1 for TRUE and 0 for FALSE. A full update with a null premium
            // also stores 0, so after such a write null and false look the same.
            values.put("premium", (purchaseProduct.premium != null && purchaseProduct.premium ? 1 : 0));
        }
        if (!partialUpdate || purchaseProduct.expirationDate != null) {
            values.put("expiration_date", purchaseProduct.expirationDate);
        }
        if (!partialUpdate || purchaseProduct.downloadUrl != null) {
            values.put("download_url", purchaseProduct.downloadUrl);
        }
        if (!partialUpdate || purchaseProduct.etag != null) {
            values.put("etag", purchaseProduct.etag);
        }
        if (!partialUpdate || purchaseProduct.cacheFile != null) {
            values.put("cache_file", purchaseProduct.cacheFile);
        }
        if (!partialUpdate || purchaseProduct.lastRequestTime != null) {
            values.put("last_request_time", purchaseProduct.lastRequestTime);
        }
        if (!partialUpdate || purchaseProduct.metadata != null) {
            values.put("cid", purchaseProduct.metadata);
        }
        if (!partialUpdate || purchaseProduct.title != null) {
            values.put("product_name", purchaseProduct.title);
        }
        if (!partialUpdate || purchaseProduct.description != null) {
            values.put("description", purchaseProduct.description);
        }
        if (!partialUpdate || purchaseProduct.iconUrl != null) {
            values.put("copyright", purchaseProduct.iconUrl);
        }
        if (!partialUpdate || purchaseProduct.thumbnailUrl != null) {
            values.put("price", purchaseProduct.thumbnailUrl);
        }
        if (!partialUpdate || purchaseProduct.price != null) {
            values.put("provider_name", purchaseProduct.price);
        }
        if (!partialUpdate || purchaseProduct.downloadTime != null) {
            values.put("download_time", purchaseProduct.downloadTime);
        }
        if (!partialUpdate || purchaseProduct.modifiedTime != null) {
            values.put("modified_time", purchaseProduct.modifiedTime);
        }
        if (!partialUpdate || purchaseProduct.deleted != null) {
            // deleted uses the same 1/0 encoding as premium; a full update with deleted null
            // stores 0.
            values.put("deleted", (purchaseProduct.deleted != null && purchaseProduct.deleted ? 1 : 0));
        }
        return values;
    }

    @Override
    public ContentValues fillValues(PurchaseProduct purchaseProduct, ContentValues values, boolean partialUpdate, Set<String> fieldFilters) {
        if (purchaseProduct.rowId != null && (fieldFilters == null || fieldFilters.contains("_id"))) {
            values.put("_id", purchaseProduct.rowId);
        }
        if ((!partialUpdate || purchaseProduct.productId != null) && (fieldFilters == null || fieldFilters.contains("product_id"))) {
            values.put("product_id", purchaseProduct.productId);
        }
        if ((!partialUpdate || purchaseProduct.productName != null) && (fieldFilters == null || fieldFilters.contains("calendar_id"))) {
            values.put("calendar_id", purchaseProduct.productName);
        }
        if ((!partialUpdate || purchaseProduct.contentType != null) && (fieldFilters == null || fieldFilters.contains("content_type"))) {
            values.put("content_type", purchaseProduct.contentType);
        }
        if ((!partialUpdate || purchaseProduct.billingInfo != null) && (fieldFilters == null || fieldFilters.contains("billing_info"))) {
            values.put("billing_info", purchaseProduct.billingInfo);
        }
        if ((!partialUpdate || purchaseProduct.premium != null) && (fieldFilters == null || fieldFilters.contains("premium"))) {
            values.put("premium", (purchaseProduct.premium != null && purchaseProduct.premium ? 1 : 0));
        }
        if ((!partialUpdate || purchaseProduct.expirationDate != null) && (fieldFilters == null || fieldFilters.contains("expiration_date"))) {
            values.put("expiration_date", purchaseProduct.expirationDate);
        }
        if ((!partialUpdate || purchaseProduct.downloadUrl != null) && (fieldFilters == null || fieldFilters.contains("download_url"))) {
            values.put("download_url", purchaseProduct.downloadUrl);
        }
        if ((!partialUpdate || purchaseProduct.etag != null) && (fieldFilters == null || fieldFilters.contains("etag"))) {
            values.put("etag", purchaseProduct.etag);
        }
        if ((!partialUpdate || purchaseProduct.cacheFile != null) && (fieldFilters == null || fieldFilters.contains("cache_file"))) {
            values.put("cache_file", purchaseProduct.cacheFile);
        }
        if ((!partialUpdate || purchaseProduct.lastRequestTime != null) && (fieldFilters == null || fieldFilters.contains("last_request_time"))) {
            values.put("last_request_time", purchaseProduct.lastRequestTime);
        }
        // metadata is admitted by the column name "cid", and the four checks below likewise use
        // their column names.
        if ((!partialUpdate || purchaseProduct.metadata != null) && (fieldFilters == null || fieldFilters.contains("cid"))) {
            values.put("cid", purchaseProduct.metadata);
        }
        if ((!partialUpdate || purchaseProduct.title != null) && (fieldFilters == null || fieldFilters.contains("product_name"))) {
            values.put("product_name", purchaseProduct.title);
        }
        if ((!partialUpdate || purchaseProduct.description != null) && (fieldFilters == null || fieldFilters.contains("description"))) {
            values.put("description", purchaseProduct.description);
        }
        if ((!partialUpdate || purchaseProduct.iconUrl != null) && (fieldFilters == null || fieldFilters.contains("copyright"))) {
            values.put("copyright", purchaseProduct.iconUrl);
        }
        if ((!partialUpdate || purchaseProduct.thumbnailUrl != null) && (fieldFilters == null || fieldFilters.contains("price"))) {
            values.put("price", purchaseProduct.thumbnailUrl);
        }
        if ((!partialUpdate || purchaseProduct.price != null) && (fieldFilters == null || fieldFilters.contains("provider_name"))) {
            values.put("provider_name", purchaseProduct.price);
        }
        if ((!partialUpdate || purchaseProduct.downloadTime != null) && (fieldFilters == null || fieldFilters.contains("download_time"))) {
            values.put("download_time", purchaseProduct.downloadTime);
        }
        if ((!partialUpdate || purchaseProduct.modifiedTime != null) && (fieldFilters == null || fieldFilters.contains("modified_time"))) {
            values.put("modified_time", purchaseProduct.modifiedTime);
        }
        if ((!partialUpdate || purchaseProduct.deleted != null) && (fieldFilters == null || fieldFilters.contains("deleted"))) {
            values.put("deleted", (purchaseProduct.deleted != null && purchaseProduct.deleted ? 1 : 0));
        }
        return values;
    }

    @Override
    public PurchaseProduct applyValues(PurchaseProduct purchaseProduct, ContentValues values) {
        if (values.containsKey("_id")) {
            purchaseProduct.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("product_id")) {
            purchaseProduct.productId = values.getAsString("product_id");
        }
        if (values.containsKey("calendar_id")) {
            purchaseProduct.productName = values.getAsString("calendar_id");
        }
        if (values.containsKey("content_type")) {
            purchaseProduct.contentType = values.getAsInteger("content_type");
        }
        if (values.containsKey("billing_info")) {
            purchaseProduct.billingInfo = values.getAsInteger("billing_info");
        }
        if (values.containsKey("premium")) {
            // A present premium key never leaves the field null. A null or non-convertible value
            // gives false, and any non-zero integer gives true.
            purchaseProduct.premium = values.getAsInteger("premium") != null && values.getAsInteger("premium") != 0;
        }
        if (values.containsKey("expiration_date")) {
            purchaseProduct.expirationDate = values.getAsLong("expiration_date");
        }
        if (values.containsKey("download_url")) {
            purchaseProduct.downloadUrl = values.getAsString("download_url");
        }
        if (values.containsKey("etag")) {
            purchaseProduct.etag = values.getAsString("etag");
        }
        if (values.containsKey("cache_file")) {
            purchaseProduct.cacheFile = values.getAsString("cache_file");
        }
        if (values.containsKey("last_request_time")) {
            purchaseProduct.lastRequestTime = values.getAsLong("last_request_time");
        }
        if (values.containsKey("cid")) {
            purchaseProduct.metadata = values.getAsString("cid");
        }
        if (values.containsKey("product_name")) {
            purchaseProduct.title = values.getAsString("product_name");
        }
        if (values.containsKey("description")) {
            purchaseProduct.description = values.getAsString("description");
        }
        if (values.containsKey("copyright")) {
            purchaseProduct.iconUrl = values.getAsString("copyright");
        }
        if (values.containsKey("price")) {
            purchaseProduct.thumbnailUrl = values.getAsString("price");
        }
        if (values.containsKey("provider_name")) {
            // The provider_name column fills the price field, which mirrors fillValues.
            purchaseProduct.price = values.getAsString("provider_name");
        }
        if (values.containsKey("download_time")) {
            purchaseProduct.downloadTime = values.getAsLong("download_time");
        }
        if (values.containsKey("modified_time")) {
            purchaseProduct.modifiedTime = values.getAsLong("modified_time");
        }
        if (values.containsKey("deleted")) {
            // Same decoding as premium: null or 0 gives false, and any other integer gives true.
            purchaseProduct.deleted = values.getAsInteger("deleted") != null && values.getAsInteger("deleted") != 0;
        }
        return purchaseProduct;
    }

    @Override
    public String[] getColumns() {
        // Returns the projection the handler reads by position, so query columns and read indices
        // agree.
        return projection;
    }

    @Override
    public EntityHandler<PurchaseProduct> getHandler() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "purchase_products";
    }

    /**
     * readFromCursor and createEntity only delegate to the two named methods below, which can also
     * be called directly.
     */
    public static class PurchaseProductRowHandler implements EntityHandler<PurchaseProduct> {
        @Override
        public void readFromCursor(Cursor cursor, PurchaseProduct entity) {
            readPurchaseProduct(cursor, entity);
        }

        @Override
        public PurchaseProduct createEntity() {
            return createPurchaseProduct();
        }

        public PurchaseProduct createPurchaseProduct() {
            return new PurchaseProduct();
        }

        public void readPurchaseProduct(Cursor cursor, PurchaseProduct purchaseProduct) {
            // Indices follow the projection order. Most fields are assigned every time and become
            // null for a NULL column. productId, downloadTime and modifiedTime are assigned only
            // for non-NULL columns, so a reused entity keeps earlier values for those three.
            purchaseProduct.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if (!cursor.isNull(1)) {
                purchaseProduct.productId = cursor.getString(1);
            }
            // Index 2 is calendar_id, read into productName, which matches the pairing in
            // fillValues.
            purchaseProduct.productName = cursor.isNull(2) ? null : cursor.getString(2);
            purchaseProduct.contentType = cursor.isNull(3) ? null : cursor.getInt(3);
            purchaseProduct.billingInfo = cursor.isNull(4) ? null : cursor.getInt(4);
            // A NULL premium column stays null here, whereas applyValues turns a null value into
            // false; non-NULL values go through SqlUtils.intToBoolean.
            purchaseProduct.premium = cursor.isNull(5) ? null : SqlUtils.intToBoolean(cursor.getInt(5));
            purchaseProduct.expirationDate = cursor.isNull(6) ? null : cursor.getLong(6);
            purchaseProduct.downloadUrl = cursor.isNull(7) ? null : cursor.getString(7);
            purchaseProduct.etag = cursor.isNull(8) ? null : cursor.getString(8);
            purchaseProduct.cacheFile = cursor.isNull(9) ? null : cursor.getString(9);
            purchaseProduct.lastRequestTime = cursor.isNull(10) ? null : cursor.getLong(10);
            purchaseProduct.metadata = cursor.isNull(11) ? null : cursor.getString(11);
            purchaseProduct.title = cursor.isNull(12) ? null : cursor.getString(12);
            purchaseProduct.description = cursor.isNull(13) ? null : cursor.getString(13);
            purchaseProduct.iconUrl = cursor.isNull(14) ? null : cursor.getString(14);
            purchaseProduct.thumbnailUrl = cursor.isNull(15) ? null : cursor.getString(15);
            purchaseProduct.price = cursor.isNull(16) ? null : cursor.getString(16);
            // A NULL download_time leaves whatever downloadTime the entity already had, and
            // modified_time below works the same way.
            if (!cursor.isNull(17)) {
                purchaseProduct.downloadTime = cursor.getLong(17);
            }
            if (!cursor.isNull(18)) {
                purchaseProduct.modifiedTime = cursor.getLong(18);
            }
            // deleted is read like premium: a NULL column gives null, and any other value goes
            // through SqlUtils.intToBoolean.
            purchaseProduct.deleted = cursor.isNull(19) ? null : SqlUtils.intToBoolean(cursor.getInt(19));
        }

        @Override
        public String[] getColumns() {
            // Shares the DAO's projection, so a query built from the handler returns columns in
            // the order read above.
            return projection;
        }
    }
}
