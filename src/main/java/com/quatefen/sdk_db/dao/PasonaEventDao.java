/*
 * Maps rows of the pasona_events table to QuatefenContract.PasonaEvent objects and back for the
 * TableDao base class. The nested row handler fills an entity from a cursor by column position, so
 * a query must use the columns projection in its listed order. The DAO side turns entity fields
 * into ContentValues and copies ContentValues keys back onto an entity. A NULL column reads as -1
 * for most numeric fields (subtype falls back to 1), and the writers treat any field at -1 or
 * above as present, so that -1 is written back rather than skipped.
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

/** タイムカードDAO. */
public class PasonaEventDao extends TableDao<QuatefenContract.PasonaEvent>	 {

	/**
	 * populateFromCursor reads these by index 0 to 7, so this order must match its field reads;
	 * the handler and the DAO both return this same array.
	 */
	public final static String[] columns = {
		"_id"
		, "subtype"
		, "clockinhr"
		, "clockinmin"
		, "clockouthr"
		, "clockoutmin"
        , "julianday"
        , "breaktime"
	};

	/**
	 * The handler has no fields, so the one static rowHandler can serve every query; newInstance
	 * and readFromCursor are untyped entry points that forward to createEntity and
	 * populateFromCursor.
	 */
	public static class PasonaEventRowHandler implements EntityHandler {
		@Override
		public String[] getColumns() {
			return columns;
		}

		public QuatefenContract.PasonaEvent createEntity() {
			return new QuatefenContract.PasonaEvent();
		}

		// NULL or out-of-range column values fall back to the default
		public void populateFromCursor(Cursor crs, QuatefenContract.PasonaEvent en) {

			// _id
			en.rowId = !crs.isNull(0) && crs.getLong(0) <= Long.MAX_VALUE ? Long.valueOf(crs.getLong(0)) : null;

			// subtype
			en.subtype = (byte) (!crs.isNull(1) && crs.getInt(1) <= 127 ? crs.getInt(1) : 1);

			// clockinhr
			en.clockInHr = (byte) (!crs.isNull(2) && crs.getInt(2) <= 127 ? crs.getInt(2) : -1);

			// clockinmin
			en.clockInMin = (byte) (!crs.isNull(3) && crs.getInt(3) <= 127 ? crs.getInt(3) : -1);

			// clockouthr
			en.clockOutHr = (byte) (!crs.isNull(4) && crs.getInt(4) <= 127 ? crs.getInt(4) : -1);

			// clockoutmin
			en.clockOutMin = (byte) (!crs.isNull(5) && crs.getInt(5) <= 127 ? crs.getInt(5) : -1);

			// julianday
			en.julianDay = !crs.isNull(6) && crs.getInt(6) <= Integer.MAX_VALUE ? crs.getInt(6) : -1;

            // breaktime
            en.breakTime = (short) (!crs.isNull(7) && crs.getInt(7) <= 32767 ? crs.getInt(7) : -1);
		}

		@Override
		public void readFromCursor(Cursor crs, Object en) {
			this.populateFromCursor(crs, (QuatefenContract.PasonaEvent)en);
		}

		public Object newInstance() {
			return this.createEntity();
		}
	}

	public final static PasonaEventRowHandler rowHandler = new PasonaEventRowHandler();

	/**
	 * The URI path is pasona_event while getTableName returns pasona_events, so neither can be
	 * derived from the other; getItemUri with id 42 gives .../pasona_event/42.
	 */
	public final static Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/pasona_event");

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
		return "pasona_events";
	}
	
	@Override
	public String[] getColumns() {
		return columns;
	}

	@Override
	public ContentValues fillValues(QuatefenContract.PasonaEvent entity, ContentValues values, boolean excludeNull) {
		return toContentValues(entity, values, excludeNull);
	}

	@Override
	public ContentValues fillValues(QuatefenContract.PasonaEvent entity, ContentValues values, boolean excludeNull,
			Set<String> columns) {
		return toContentValues(entity, values, excludeNull, columns);
	}
	
	@Override
	public QuatefenContract.PasonaEvent applyValues(QuatefenContract.PasonaEvent entity, ContentValues values) {
		return fromContentValues(entity, values);
	}

	@Override
	public ContentValues fillValues(QuatefenContract.PasonaEvent value, ContentValues values) {
		return toContentValues(value, values);
	}

	@Override
	public EntityHandler<QuatefenContract.PasonaEvent> getHandler() {
		return rowHandler;
	}

	/**
	 * excludeNull is not consulted, so the result is the same as the two-argument form.
	 */
	public ContentValues toContentValues(QuatefenContract.PasonaEvent value, ContentValues values, boolean excludeNull) {
		return toContentValues(value, values);
	}
	/**
	 * The primitive fields have no null, so the >= -1 test decides presence: a field at -1, as
	 * read from a NULL column, is written as -1, while -2 or lower is left out. Only rowId can be
	 * omitted by being null.
	 */
	public ContentValues toContentValues(QuatefenContract.PasonaEvent value, ContentValues values) {
		if (value.rowId != null) values.put("_id", value.rowId);
		if (value.subtype >= -1) values.put("subtype", value.subtype);
		if (value.clockInHr >= -1) values.put("clockinhr", value.clockInHr);
		if (value.clockInMin >= -1) values.put("clockinmin", value.clockInMin);
		if (value.clockOutHr >= -1) values.put("clockouthr", value.clockOutHr);
		if (value.clockOutMin >= -1) values.put("clockoutmin", value.clockOutMin);
		if (value.julianDay >= -1) values.put("julianday", value.julianDay);
        if (value.breakTime >= -1) values.put("breaktime", value.breakTime);
		return values;
	}

	/**
	 * Both excludeNull and the columns set are passed over, so every field that passes the >= -1
	 * test is written even when columns names just one.
	 */
	public ContentValues toContentValues(QuatefenContract.PasonaEvent value, ContentValues values, boolean excludeNull,
			Set<String> columns) {
		return toContentValues(value, values);
	}

	/**
	 * Only keys present in values are applied, so a set holding just clockouthr and clockoutmin
	 * changes those two fields and leaves the rest as they were.
	 */
	public QuatefenContract.PasonaEvent fromContentValues(QuatefenContract.PasonaEvent value, ContentValues values) {
		if (values.containsKey("_id")) value.rowId = values.getAsLong("_id");
		if (values.containsKey("subtype")) value.subtype = values.getAsByte("subtype");
		if (values.containsKey("clockinhr")) value.clockInHr = values.getAsByte("clockinhr");
		if (values.containsKey("clockinmin")) value.clockInMin = values.getAsByte("clockinmin");
		if (values.containsKey("clockouthr")) value.clockOutHr = values.getAsByte("clockouthr");
		if (values.containsKey("clockoutmin")) value.clockOutMin = values.getAsByte("clockoutmin");
		if (values.containsKey("julianday")) value.julianDay = values.getAsInteger("julianday");
		if (values.containsKey("breaktime")) value.breakTime = values.getAsShort("breaktime");
		return value;
	}
}
