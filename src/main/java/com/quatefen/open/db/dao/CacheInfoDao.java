/*
 * Converts InternalContract.CacheInfo objects to and from rows of the cache_infos table, which
 * holds a URL with its etag, last-modified text, cache file path and last request time. fillValues
 * builds ContentValues for writes, and applyValues copies ContentValues into an entity.
 * ROW_HANDLER fills entities from cursors that were read with PROJECTION, and the order of that
 * array fixes the index of each column.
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
 * Database Access Object for 'cacheinfo'.
 */
public class CacheInfoDao extends TableDao<InternalContract.CacheInfo> {

	/**
	 * URI to this entity.
	 */
	public final static Uri CONTENT_URI = Uri.parse(
			"content://" + InternalContract.AUTHORITY + "/cacheinfo");

	/**
	 * default projection.
	 */
	public final static String[] PROJECTION = {
		"_id",
		"url",
		"etag",
		"last_modified",
		"cache_path",
		"last_request_time",
	};

	/**
	 * Handler used when reading a row.
	 */
	public final static CacheInfoRowHandler ROW_HANDLER = new CacheInfoRowHandler();

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public Uri getItemUri(final long id) {
		// For id 7 this returns the cacheinfo URI with /7 appended.
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	/**
	 * addingOnly true skips null fields so their columns are not overwritten; false writes all of
	 * them, so a null clears the column. The schema declares url and last_request_time NOT NULL
	 * with no default, so an insert fails unless both are set.
	 */
	@Override
	public ContentValues fillValues(final InternalContract.CacheInfo data, final ContentValues recycle, final boolean addingOnly) {

		if (data.rowId != null) {
			recycle.put("_id", data.rowId);
		}
		if (!addingOnly || data.url != null) {
			recycle.put("url", data.url);
		}
		if (!addingOnly || data.etag != null) {
			recycle.put("etag", data.etag);
		}
		if (!addingOnly || data.lastModified != null) {
			recycle.put("last_modified", data.lastModified);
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
			final InternalContract.CacheInfo data, final ContentValues recycle,
			final boolean addingOnly, final Set<String> columns) {

		// A non-null columns set further limits the output to the named columns; null means no
		// limit. The _id column also still needs a non-null rowId.
		if (data.rowId != null && (columns == null || columns.contains("_id"))) {
			recycle.put("_id", data.rowId);
		}
		if ((!addingOnly || data.url != null) && (columns == null || columns.contains("url"))) {
			recycle.put("url", data.url);
		}
		if ((!addingOnly || data.etag != null) && (columns == null || columns.contains("etag"))) {
			recycle.put("etag", data.etag);
		}
		if ((!addingOnly || data.lastModified != null) && (columns == null || columns.contains("last_modified"))) {
			recycle.put("last_modified", data.lastModified);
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
	 * Only keys present in values are copied; a key present with a null value sets the matching
	 * field to null.
	 */
	@Override
	public InternalContract.CacheInfo applyValues(final InternalContract.CacheInfo data, final ContentValues values) {

		if (values.containsKey("_id")) {
			data.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("url")) {
			data.url = values.getAsString("url");
		}
		if (values.containsKey("etag")) {
			data.etag = values.getAsString("etag");
		}
		if (values.containsKey("last_modified")) {
			data.lastModified = values.getAsString("last_modified");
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
	public EntityHandler<InternalContract.CacheInfo> getHandler() {
		return ROW_HANDLER;
	}

	@Override
	public String getTableName() {
		// Table name used in SQL; the URI path uses cacheinfo instead.
		return "cache_infos";
	}

	public static class CacheInfoRowHandler implements EntityHandler<InternalContract.CacheInfo> {

		@Override
		public void readFromCursor(final Cursor row, InternalContract.CacheInfo rawObject) {
			final InternalContract.CacheInfo data = (InternalContract.CacheInfo) rawObject;
			bindCacheInfo(row, data);
		}

		@Override
		public InternalContract.CacheInfo createEntity() {
			return newRow();
		}

		public InternalContract.CacheInfo newRow() {
			return new InternalContract.CacheInfo();
		}

		/**
		 * Relies on the cursor columns being in PROJECTION order. A null url or last_request_time
		 * leaves the existing field value, whereas a null etag, last_modified or cache_path sets
		 * its field to null.
		 */
		public void bindCacheInfo(final Cursor r, final InternalContract.CacheInfo v) {
			v.rowId            = r.isNull(0) ? null : r.getLong(0);
			if (!r.isNull(1)) {
				v.url = r.getString(1);
			}
			v.etag = r.isNull(2)
					? null : r.getString(2);
			v.lastModified = r.isNull(3)
					? null : r.getString(3);
			v.cachePath = r.isNull(4)
					? null : r.getString(4);
			if (!r.isNull(5)) {
				v.lastRequestTime = r.getLong(5);
			}
		}

		@Override
		public String[] getColumns() {
			return PROJECTION;
		}
	}
}
