/*
 * Maps rows of the stray_calendars table to QuatefenContract.StrayCalendar objects and back. The
 * row handler reads a cursor by column position in the order of columns. The two fillValues
 * variants build ContentValues for writing, and applyValues copies keys onto an entity.
 * excludeNull decides whether null fields become explicit NULL entries or are left out, and rowId
 * is added only when set.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Set;

public class StrayCalendarDao extends TableDao<QuatefenContract.StrayCalendar>	 {

	/**
	 * populateFromCursor reads these by index 0 to 4, so the order here must match its reads.
	 */
	public final static String[] columns = {
		"_id"
		, "stray_kind"
		, "calendar_id"
		, "sync_calendar_id"
		, "status"
	};

	public static class StrayCalendarRowHandler implements EntityHandler {
		@Override
		public String[] getColumns() {
			return columns;
		}

		public QuatefenContract.StrayCalendar createEntity() {
			return new QuatefenContract.StrayCalendar();
		}

		// NULL string columns leave the entity's field untouched
		public void populateFromCursor(Cursor crs, QuatefenContract.StrayCalendar en) {

			// _id
			en.rowId = crs.isNull(0) ? null : Long.valueOf(crs.getLong(0));

			// stray_kind
			if (!crs.isNull(1)) {
				// A NULL stray_kind keeps whatever createEntity set, unlike rowId and calendarId,
				// which become null.
				en.strayKind = crs.getString(1);
			}

			// calendar_id
			en.calendarId = !crs.isNull(2) ? Long.valueOf(crs.getLong(2)) : null;

			// sync_calendar_id
			if (!crs.isNull(3)) {
				en.syncCalendarId = crs.getString(3);
			}

			// status
			if (!crs.isNull(4)) {
				en.status = crs.getString(4);
			}
		}

		@Override
		public void readFromCursor(Cursor crs, Object en) {
			this.populateFromCursor(crs, (QuatefenContract.StrayCalendar)en);
		}

		public Object newInstance() {
			return this.createEntity();
		}
	}

	public final static StrayCalendarRowHandler rowHandler = new StrayCalendarRowHandler();

	/**
	 * The URI path straycalendar differs from the table name stray_calendars returned by
	 * getTableName.
	 */
	public final static Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/straycalendar");

	@Override
	public Uri getContentUri() {
		return contentUri;
	}
	
	@Override
	public Uri getItemUri(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public String getTableName() {
		return "stray_calendars";
	}
	
	@Override
	public String[] getColumns() {
		return columns;
	}

	/**
	 * With excludeNull false every column except _id is put, null ones as NULL, so an update
	 * clears them in the row; with true only non-null fields go in. For example, strayKind set and
	 * status null with excludeNull true gives a stray_kind entry and no status key.
	 */
	@Override
	public ContentValues fillValues(QuatefenContract.StrayCalendar value, ContentValues values, boolean excludeNull) {
		if (value.rowId != null) {
			values.put("_id", value.rowId);
		}
		if (excludeNull == false || value.strayKind != null) {
			values.put("stray_kind", value.strayKind);
		}
		if (excludeNull == false || value.calendarId != null) {
			values.put("calendar_id", value.calendarId);
		}
		if (excludeNull == false || value.syncCalendarId != null) {
			values.put("sync_calendar_id", value.syncCalendarId);
		}
		if (excludeNull == false || value.status != null) {
			values.put("status", value.status);
		}
		return values;
	}

	/**
	 * A null columns set means no filtering; otherwise a column must both pass the excludeNull
	 * test and be named in the set. So columns {status} with status null and excludeNull true adds
	 * no entries at all.
	 */
	@Override
	public ContentValues fillValues(QuatefenContract.StrayCalendar value, ContentValues values, boolean excludeNull,
			Set<String> columns) {
		if (value.rowId != null && (columns == null || columns.contains("_id")))
			values.put("_id", value.rowId);
		if ((excludeNull == false || value.strayKind != null) && (columns == null || columns.contains("stray_kind")))
			values.put("stray_kind", value.strayKind);
		if ((excludeNull == false || value.calendarId != null) && (columns == null || columns.contains("calendar_id")))
			values.put("calendar_id", value.calendarId);
		if ((excludeNull == false || value.syncCalendarId != null) && (columns == null || columns.contains("sync_calendar_id")))
			values.put("sync_calendar_id", value.syncCalendarId);
		if ((excludeNull == false || value.status != null) && (columns == null || columns.contains("status")))
			values.put("status", value.status);
		return values;
	}
	
	/**
	 * A present key holding null sets the field to null; only absent keys keep the entity's old
	 * value.
	 */
	@Override
	public QuatefenContract.StrayCalendar applyValues(QuatefenContract.StrayCalendar value, ContentValues values) {
		if (values.containsKey("_id")) value.rowId = values.getAsLong("_id");
		if (values.containsKey("stray_kind")) value.strayKind = values.getAsString("stray_kind");
		if (values.containsKey("calendar_id")) value.calendarId = values.getAsLong("calendar_id");
		if (values.containsKey("sync_calendar_id")) value.syncCalendarId = values.getAsString("sync_calendar_id");
		if (values.containsKey("status")) value.status = values.getAsString("status");
		return value;
	}

	@Override
	public EntityHandler<QuatefenContract.StrayCalendar> getHandler() {
		return rowHandler;
	}
}
