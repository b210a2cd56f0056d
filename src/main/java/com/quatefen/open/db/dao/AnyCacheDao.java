/*
 * Maps cached-response records between InternalContract.AnyCache objects and rows of the
 * any_caches table, reached through a content URI under InternalContract.AUTHORITY. Writes go
 * through fillValues, which copies entity fields into a ContentValues the caller supplies, and
 * applyValues copies ContentValues back into an entity. Reads go through the shared ROW_HANDLER,
 * which fills an entity from a cursor. Both the DAO and the handler return PROJECTION, and the
 * handler reads columns by position, so the order of that array fixes which cursor index feeds
 * which field.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Set;

/**
 * Database Access Object for 'anycache'.
 */
public class AnyCacheDao extends TableDao<InternalContract.AnyCache> {

	/**
	 * URI to this entity.
	 */
	public final static Uri CONTENT_URI = Uri.parse(
			"content://" + InternalContract.AUTHORITY + "/anycache");

	/**
	 * default projection.
	 */
	public final static String[] PROJECTION = {
		"_id",
		"type",
		"url",
		"cache_control",
		"etag",
		"last_modified",
		"expires",
		"cache_path",
		"last_request_time",
	};

	/**
	 * Handler used when reading a row.
	 */
	public final static AnyCacheRowHandler ROW_HANDLER = new AnyCacheRowHandler();

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public Uri getItemUri(final long id) {
		// Appends the row id as the last path segment, so id 42 gives the anycache URI ending in
		// /42.
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	/**
	 * With addingOnly false every column is written, nulls included, so a null field clears its
	 * column. With addingOnly true only non-null fields are written, so other columns keep their
	 * stored values. The same recycle instance is filled and returned, so keys it already held
	 * stay in it.
	 */
	@Override
	public ContentValues fillValues(final InternalContract.AnyCache data, final ContentValues recycle, final boolean addingOnly) {

		// The id is written only when set, in either mode, so a new entity with no id leaves the
		// key out.
		if (data.rowId != null) {
			recycle.put("_id", data.rowId);
		}
		if (!addingOnly || data.type != null) {
			recycle.put("type", data.type);
		}
		if (!addingOnly || data.url != null) {
			recycle.put("url", data.url);
		}
		if (!addingOnly || data.cacheControl != null) {
			recycle.put("cache_control", data.cacheControl);
		}
		if (!addingOnly || data.etag != null) {
			recycle.put("etag", data.etag);
		}
		if (!addingOnly || data.lastModified != null) {
			recycle.put("last_modified", data.lastModified);
		}
		if (!addingOnly || data.expires != null) {
			recycle.put("expires", data.expires);
		}
		if (!addingOnly || data.cachePath != null) {
			recycle.put("cache_path", data.cachePath);
		}
		if (!addingOnly || data.lastRequestTime != null) {
			recycle.put("last_request_time", data.lastRequestTime);
		}
		return recycle;
	}

	@Override
	public ContentValues fillValues(
			final InternalContract.AnyCache data, final ContentValues recycle,
			final boolean addingOnly, final Set<String> columns) {

		// Follows the same rules as the three-argument form, then applies a filter: a null columns
		// set means no filter, otherwise only named columns are written. For example, columns
		// {etag} with addingOnly false yields just etag, even when it is null.
		if (data.rowId != null && (columns == null || columns.contains("_id"))) {
			recycle.put("_id", data.rowId);
		}
		if ((!addingOnly || data.type != null) && (columns == null || columns.contains("type"))) {
			recycle.put("type", data.type);
		}
		if ((!addingOnly || data.url != null) && (columns == null || columns.contains("url"))) {
			recycle.put("url", data.url);
		}
		if ((!addingOnly || data.cacheControl != null) && (columns == null || columns.contains("cache_control"))) {
			recycle.put("cache_control", data.cacheControl);
		}
		if ((!addingOnly || data.etag != null) && (columns == null || columns.contains("etag"))) {
			recycle.put("etag", data.etag);
		}
		if ((!addingOnly || data.lastModified != null) && (columns == null || columns.contains("last_modified"))) {
			recycle.put("last_modified", data.lastModified);
		}
		if ((!addingOnly || data.expires != null) && (columns == null || columns.contains("expires"))) {
			recycle.put("expires", data.expires);
		}
		if ((!addingOnly || data.cachePath != null) && (columns == null || columns.contains("cache_path"))) {
			recycle.put("cache_path", data.cachePath);
		}
		if ((!addingOnly || data.lastRequestTime != null) && (columns == null || columns.contains("last_request_time"))) {
			recycle.put("last_request_time", data.lastRequestTime);
		}
		return recycle;
	}

	/**
	 * Overwrites only the fields whose keys are present in values; a key present with a null value
	 * sets the field to null, and absent keys leave the entity as it was.
	 */
	@Override
	public InternalContract.AnyCache applyValues(final InternalContract.AnyCache data, final ContentValues values) {

		if (values.containsKey("_id")) {
			data.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("type")) {
			data.type = values.getAsString("type");
		}
		if (values.containsKey("url")) {
			data.url = values.getAsString("url");
		}
		if (values.containsKey("cache_control")) {
			data.cacheControl = values.getAsString("cache_control");
		}
		if (values.containsKey("etag")) {
			data.etag = values.getAsString("etag");
		}
		if (values.containsKey("last_modified")) {
			data.lastModified = values.getAsString("last_modified");
		}
		if (values.containsKey("expires")) {
			data.expires = values.getAsString("expires");
		}
		if (values.containsKey("cache_path")) {
			data.cachePath = values.getAsString("cache_path");
		}
		if (values.containsKey("last_request_time")) {
			data.lastRequestTime = values.getAsLong("last_request_time");
		}
		return data;
	}

	@Override
	public String[] getColumns() {
		return PROJECTION;
	}

	@Override
	public EntityHandler<InternalContract.AnyCache> getHandler() {
		return ROW_HANDLER;
	}

	/**
	 * The SQL table name differs from the URI path segment anycache and must match the any_caches
	 * table that InternalDbHelper creates.
	 */
	@Override
	public String getTableName() {
		return "any_caches";
	}

	public static class AnyCacheRowHandler implements EntityHandler<InternalContract.AnyCache> {

		@Override
		public void readFromCursor(final Cursor row, InternalContract.AnyCache rawObject) {
			final InternalContract.AnyCache data = (InternalContract.AnyCache) rawObject;
			bindAnyCache(row, data);
		}

		@Override
		public InternalContract.AnyCache createEntity() {
			return newRow();
		}

		public InternalContract.AnyCache newRow() {
			return new InternalContract.AnyCache();
		}

		/**
		 * Reads by fixed index, so index 0 is _id and index 8 is last_request_time only while the
		 * cursor was queried with PROJECTION in its shown order.
		 */
		public void bindAnyCache(final Cursor r, final InternalContract.AnyCache v) {
			v.rowId            = r.isNull(0) ? null : r.getLong(0);
			// A null type, url or last_request_time leaves the field's previous value, while the
			// other nullable columns reset their field to null, so a reused entity can keep old
			// values in those three fields.
			if (!r.isNull(1)) {
				v.type = r.getString(1);
			}
			if (!r.isNull(2)) {
				v.url = r.getString(2);
			}
			v.cacheControl = r.isNull(3)
					? null : r.getString(3);
			v.etag = r.isNull(4)
					? null : r.getString(4);
			v.lastModified = r.isNull(5)
					? null : r.getString(5);
			v.expires = r.isNull(6)
					? null : r.getString(6);
			v.cachePath = r.isNull(7)
					? null : r.getString(7);
			if (!r.isNull(8)) {
				v.lastRequestTime = r.getLong(8);
			}
		}

		@Override
		public String[] getColumns() {
			return PROJECTION;
		}
	}
}
