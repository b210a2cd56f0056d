/*
 * Maps rows of calendar_metadatas to CalendarMetadata entities, which hold a local timezone plus
 * min and max instance values stored as longs. fillValues builds ContentValues for an insert or an
 * update, and applyValues copies the keys present back onto an entity. The shared ROW_HANDLER
 * reads cursor rows by position in COLUMNS order.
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

/**
 * カレンダーごとのメタデータを保持する
 * @see QuatefenContract.CalendarMetadata
 */
public class CalendarMetadataDao extends TableDao<QuatefenContract.CalendarMetadata> {

	public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/calendarmetadata");
	/**
	 * Indexes 0 to 3 here are the ones readEntity reads, so the order must stay as it is.
	 */
	public static final String[] COLUMNS = {
			"_id",
			"local_timezone",
			"min_instance",
			"max_instance",
	};

	public static final CalendarMetadataRowHandler ROW_HANDLER = new CalendarMetadataRowHandler();

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * On insert, local_timezone, min_instance and max_instance are put even when null. On update,
     * a null field is skipped and the stored value is kept. For example, an update with only
     * maxInstance set puts max_instance alone, plus _id if rowId is set.
     */
    @Override
	public ContentValues fillValues(QuatefenContract.CalendarMetadata value, ContentValues cv, boolean isUpdate) {
        if(value.rowId != null) {
            cv.put("_id", value.rowId);
        }
        if(!isUpdate || value.localTimezone != null) {
            cv.put("local_timezone", value.localTimezone);
        }
        if(!isUpdate || value.minInstance != null) {
			cv.put("min_instance", value.minInstance);
        }
        if(!isUpdate || value.maxInstance != null) {
			cv.put("max_instance", value.maxInstance);
        }
        return cv;
    }

    /**
     * columns が null の場合は全カラムを対象とする
     */
    @Override
    public ContentValues fillValues(QuatefenContract.CalendarMetadata value, ContentValues cv, boolean isUpdate, Set<String> columns) {
    	// A column is put only if it passes the null rule of the three-argument form and is in
    	// columns, so an empty set puts nothing.
    	if (value.rowId != null && (columns == null || columns.contains("_id"))) {
			cv.put("_id", value.rowId);
		}
    	if ((!isUpdate || value.localTimezone != null) && (columns == null || columns.contains("local_timezone"))) {
			cv.put("local_timezone", value.localTimezone);
		}
    	if ((!isUpdate || value.minInstance != null) && (columns == null || columns.contains("min_instance"))) {
			cv.put("min_instance", value.minInstance);
		}
    	if ((!isUpdate || value.maxInstance != null) && (columns == null || columns.contains("max_instance"))) {
			cv.put("max_instance", value.maxInstance);
		}
    	return cv;
    }
    

    @Override
    public QuatefenContract.CalendarMetadata applyValues(QuatefenContract.CalendarMetadata value, ContentValues cv) {
		if(cv.containsKey("_id")) {
			value.rowId = cv.getAsLong("_id");
		}
		if(cv.containsKey("local_timezone")) {
			value.localTimezone = cv.getAsString("local_timezone");
		}
		// getAsLong reads a stored Integer or Long as a Long, and a key present with a null value
		// sets the field to null.
		if(cv.containsKey("min_instance")) {
			value.minInstance = cv.getAsLong("min_instance");
		}
		if(cv.containsKey("max_instance")) {
			value.maxInstance = cv.getAsLong("max_instance");
		}
        return value;
    }

	@Override
	public String[] getColumns() {
		return COLUMNS;
	}

	@Override
	public String getTableName() {
		return "calendar_metadatas";
	}

	@Override
	public EntityHandler<QuatefenContract.CalendarMetadata> getHandler() {
		return ROW_HANDLER;
	}

	public static class CalendarMetadataRowHandler implements EntityHandler<QuatefenContract.CalendarMetadata> {

		@Override
		public QuatefenContract.CalendarMetadata createEntity() {
			return newEntity();
		}

        @Override
        public String[] getColumns() {
            return CalendarMetadataDao.COLUMNS;
        }

        @Override
		public void readFromCursor(Cursor c, QuatefenContract.CalendarMetadata rowEntity) {
			readEntity(c, rowEntity);
        }

        public QuatefenContract.CalendarMetadata newEntity() {
            return new QuatefenContract.CalendarMetadata();
        }

        /**
         * _id is always assigned, and a NULL column gives null. The other three fields are set
         * only when their column is non-NULL; a NULL leaves the entity's earlier value, so reusing
         * one entity across rows can carry values over.
         */
        public void readEntity(Cursor c, QuatefenContract.CalendarMetadata rowEntity) {
			rowEntity.rowId = c.isNull(0) ? null : c.getLong(0);
			if (!c.isNull(1)) {
				rowEntity.localTimezone = c.getString(1);
			}
			if (!c.isNull(2)) {
				rowEntity.minInstance = c.getLong(2);
			}
			if (!c.isNull(3)) {
				rowEntity.maxInstance = c.getLong(3);
			}
        }
	}
}
