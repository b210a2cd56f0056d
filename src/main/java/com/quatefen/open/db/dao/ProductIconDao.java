/*
 * Converts ProductIcon entities to and from rows of the product_icons table, which is reached
 * through a content URI under InternalContract.AUTHORITY. fillValues turns an entity into
 * ContentValues for writes. applyValues copies ContentValues back onto an entity. The nested row
 * handler fills an entity from a Cursor by column position. All of them share the static
 * projection, so its column order fixes the cursor indices the handler reads.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.ProductIcon;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Set;

public class ProductIconDao extends TableDao<ProductIcon> {
    /**
     * Collection URI for the provider; its path segment "producticon" is not the same string as
     * the table name returned by getTableName.
     */
    public static final Uri contentUri;
    /**
     * readProductIcon reads these columns by position, from index 0 (_id) to index 3 (icon_url),
     * so reordering or inserting a column shifts every index it uses.
     */
    public static final String[] projection;
    /**
     * The handler holds no fields, so one static instance serves every query.
     */
    public static final ProductIconRowHandler rowHandler;
    static {
        contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/producticon");
        projection = new String[] {
                "_id"
                ,"product_id"
                ,"sequence"
                ,"icon_url"
        };
        rowHandler = new ProductIconRowHandler();
    }
    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long id) {
        // Appends the id as the last path segment, so id 42 yields the collection URI followed by
        // "/42".
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public ContentValues fillValues(ProductIcon productIcon, ContentValues values, boolean partialUpdate) {
        // _id is written whenever rowId is set, whatever partialUpdate says, and a null rowId
        // never produces an _id key.
        if (productIcon.rowId != null) {
            values.put("_id", productIcon.rowId);
        }
        // In a full update each column is written even when its field is null, which stores NULL;
        // in a partial update null fields are skipped. Example: partialUpdate true, productId
        // "p1", sequence and iconUrl null gives only product_id, plus _id if rowId is set.
        if (!partialUpdate || productIcon.productId != null) {
            values.put("product_id", productIcon.productId);
        }
        if (!partialUpdate || productIcon.sequence != null) {
            values.put("sequence", productIcon.sequence);
        }
        if (!partialUpdate || productIcon.iconUrl != null) {
            values.put("icon_url", productIcon.iconUrl);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(ProductIcon productIcon, ContentValues values, boolean partialUpdate, Set<String> fieldFilters) {
        // Same rules as the three-argument version, plus a column filter: a null fieldFilters
        // admits every column, a non-null set admits only the column names it holds, and an empty
        // set yields no keys. Example: filter {"icon_url"} with partialUpdate false writes
        // icon_url even when it is null, and nothing else.
        if (productIcon.rowId != null && (fieldFilters == null || fieldFilters.contains("_id"))) {
            values.put("_id", productIcon.rowId);
        }
        if ((!partialUpdate || productIcon.productId != null) && (fieldFilters == null || fieldFilters.contains("product_id"))) {
            values.put("product_id", productIcon.productId);
        }
        if ((!partialUpdate || productIcon.sequence != null) && (fieldFilters == null || fieldFilters.contains("sequence"))) {
            values.put("sequence", productIcon.sequence);
        }
        if ((!partialUpdate || productIcon.iconUrl != null) && (fieldFilters == null || fieldFilters.contains("icon_url"))) {
            values.put("icon_url", productIcon.iconUrl);
        }
        return values;
    }

    @Override
    public ProductIcon applyValues(ProductIcon productIcon, ContentValues values) {
        // Only keys present in values change the entity, and absent keys leave fields as they
        // were. A key mapped to null sets the field to null.
        if (values.containsKey("_id")) {
            productIcon.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("product_id")) {
            productIcon.productId = values.getAsString("product_id");
        }
        if (values.containsKey("sequence")) {
            productIcon.sequence = values.getAsLong("sequence");
        }
        if (values.containsKey("icon_url")) {
            productIcon.iconUrl = values.getAsString("icon_url");
        }
        return productIcon;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public EntityHandler<ProductIcon> getHandler() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "product_icons";
    }

    /**
     * createEntity supplies a blank ProductIcon, and readFromCursor fills it from the current
     * cursor row.
     */
    public static class ProductIconRowHandler implements EntityHandler<ProductIcon> {
        @Override
        public void readFromCursor(Cursor cursor, ProductIcon entity) {
            readProductIcon(cursor, entity);
        }

        @Override
        public ProductIcon createEntity() {
            return createProductIcon();
        }

        public ProductIcon createProductIcon() {
            return new ProductIcon();
        }

        public void readProductIcon(Cursor cursor, ProductIcon productIcon) {
            // rowId is always assigned and becomes null for a NULL column. The other three fields
            // are copied only when their column is non-NULL, so a reused entity keeps an earlier
            // productId, sequence or iconUrl when the current row holds NULL.
            productIcon.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if (!cursor.isNull(1)) {
                productIcon.productId = cursor.getString(1);
            }
            if (!cursor.isNull(2)) {
                productIcon.sequence = cursor.getLong(2);
            }
            if (!cursor.isNull(3)) {
                productIcon.iconUrl = cursor.getString(3);
            }
        }

        @Override
        public String[] getColumns() {
            // Returns the DAO's own projection, which keeps the positions read above aligned with
            // queries built from it.
            return projection;
        }
    }
}
