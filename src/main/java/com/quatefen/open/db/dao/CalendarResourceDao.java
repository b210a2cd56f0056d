/*
 * Maps InternalContract.CalendarResource objects to rows of calendar_resources. Each row ties a
 * value with a MIME type and an integer type to a calendar id, and carries a local dirty flag.
 * fillValues and applyValues move fields between the entity and ContentValues, and ROW_HANDLER
 * fills entities from cursors queried with PROJECTION. The dirty flag is a Boolean in the entity
 * but an integer in storage, so each direction converts it.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Set;

/**
 * Database Access Object for 'calendarresource'.
 */
public class CalendarResourceDao extends TableDao<InternalContract.CalendarResource> {

	/**
	 * URI to this entity.
	 */
	public final static Uri CONTENT_URI = Uri.parse(
			"content://" + InternalContract.AUTHORITY + "/calendarresource");

	/**
	 * default projection.
	 */
	public final static String[] PROJECTION = {
            "_id",
            "calendar_id",
            "type",
            "mime_type",
            "local_value",
            "local_dirty",
	};

	/**
	 * Handler used when reading a row.
	 */
	public final static CalendarResourceRowHandler ROW_HANDLER = new CalendarResourceRowHandler();

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public Uri getItemUri(final long id) {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	/**
	 * With addingOnly true a null field is left out; with false every column is written. Every
	 * table column is NOT NULL, so an insert needs calendarId, type, mimeType and localValue set.
	 */
	@Override
	public ContentValues fillValues(final InternalContract.CalendarResource data, final ContentValues recycle, final boolean addingOnly) {

		if (data.rowId != null) {
			recycle.put("_id", data.rowId);
		}
		if (!addingOnly || data.calendarId != null) {
			recycle.put("calendar_id", data.calendarId);
		}
		if ((!addingOnly || data.type != null) ) {
			recycle.put("type", data.type);
		}
        if ((!addingOnly || data.mimeType != null) ) {
            recycle.put("mime_type", data.mimeType);
        }
        if ((!addingOnly || data.localValue != null) ) {
            recycle.put("local_value", data.localValue);
        }
        // The flag is stored as 1 or 0. When addingOnly is false and localDirty is null, 0 is
        // written, so null is saved as false rather than as SQL NULL, which the NOT NULL column
        // would refuse.
        if ((!addingOnly || data.localDirty != null) ) {
            recycle.put("local_dirty", data.localDirty != null && data.localDirty ? 1 : 0);
        }
		return recycle;
	}

	@Override
	public ContentValues fillValues(
			final InternalContract.CalendarResource data, final ContentValues recycle,
			final boolean addingOnly, final Set<String> columns) {

		// Applies the same conversions as the three-argument form, with a non-null columns set
		// limiting output to the named columns.
		if (data.rowId != null && (columns == null || columns.contains("_id"))) {
			recycle.put("_id", data.rowId);
		}
		if ((!addingOnly || data.calendarId != null) && (columns == null || columns.contains("calendar_id"))) {
			recycle.put("calendar_id", data.calendarId);
		}
        if ((!addingOnly || data.type != null) && (columns == null || columns.contains("type")) ) {
            recycle.put("type", data.type);
        }
        if ((!addingOnly || data.mimeType != null) && (columns == null || columns.contains("mime_type")) ) {
            recycle.put("mime_type", data.mimeType);
        }
        if ((!addingOnly || data.localValue != null) && (columns == null || columns.contains("local_value")) ) {
            recycle.put("local_value", data.localValue);
        }
        if ((!addingOnly || data.localDirty != null) && (columns == null || columns.contains("local_dirty")) ) {
            recycle.put("local_dirty", data.localDirty != null && data.localDirty ? 1 : 0);
        }
		return recycle;
	}

	/**
	 * Only keys present in values change the entity; type and calendar_id are read as Integer and
	 * Long, matching their integer columns.
	 */
	@Override
	public InternalContract.CalendarResource applyValues(final InternalContract.CalendarResource data, final ContentValues values) {

		if (values.containsKey("_id")) {
			data.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("calendar_id")) {
			data.calendarId = values.getAsLong("calendar_id");
		}
        if (values.containsKey("type")) {
            data.type = values.getAsInteger("type");
        }
        if (values.containsKey("mime_type")) {
            data.mimeType = values.getAsString("mime_type");
        }
        if (values.containsKey("local_value")) {
            data.localValue = values.getAsString("local_value");
        }
        // Any non-zero integer gives true, for example 1 or 2, while 0 or a null value gives
        // false, so once the key is present the field is never left null.
        if (values.containsKey("local_dirty")) {
            data.localDirty = values.getAsInteger("local_dirty") != null
                    && values.getAsInteger("local_dirty") != 0;
        }
		return data;
	}

	@Override
	public String[] getColumns() {
		return PROJECTION;
	}

	@Override
	public EntityHandler<InternalContract.CalendarResource> getHandler() {
		return ROW_HANDLER;
	}

	@Override
	public String getTableName() {
		// Table name for SQL; the URI uses calendarresource instead.
		return "calendar_resources";
	}

	public static class CalendarResourceRowHandler implements EntityHandler<InternalContract.CalendarResource> {

		@Override
		public void readFromCursor(final Cursor row, InternalContract.CalendarResource rawObject) {
			final InternalContract.CalendarResource data = (InternalContract.CalendarResource) rawObject;
			bindCalendarResource(row, data);
		}

		@Override
		public InternalContract.CalendarResource createEntity() {
			return newRow();
		}

		public InternalContract.CalendarResource newRow() {
			return new InternalContract.CalendarResource();
		}

		/**
		 * Reads by index in PROJECTION order. A null in columns 1 to 4 leaves the entity's old
		 * value, while a null local_dirty sets the flag to null; non-null values go through
		 * SqlUtils.intToBoolean.
		 */
		public void bindCalendarResource(final Cursor r, final InternalContract.CalendarResource v) {
			v.rowId            = r.isNull(0) ? null : r.getLong(0);
			if (!r.isNull(1)) {
				v.calendarId = r.getLong(1);
			}
            if (!r.isNull(2)) {
                v.type = r.getInt(2);
            }
            if (!r.isNull(3)) {
                v.mimeType = r.getString(3);
            }
            if (!r.isNull(4)) {
                v.localValue = r.getString(4);
            }
            v.localDirty = r.isNull(5)
                    ? null : SqlUtils.intToBoolean(r.getInt(5));
		}

		@Override
		public String[] getColumns() {
			return PROJECTION;
		}
	}
}
