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
 * カレンダーの追加情報を保持する
 * @see QuatefenContract.CalendarProperty
 */
public class CalendarPropertyDao extends TableDao<QuatefenContract.CalendarProperty> {

	public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/calendarproperty");
	/**
	 * The column key maps to the field key, both here and in putValues,
	 * putValuesForColumns and readValues. readEntity reads index 1 as key and index 2 as value.
	 */
	public static final String[] COLUMNS = {
			"_id",
			"key",
			"value",
	};

	public static final CalendarPropertyRowHandler ROW_HANDLER = new CalendarPropertyRowHandler();

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * On insert, key and value are written even when null. On update, a null key or value is
     * skipped and the stored one is kept, so a property value cannot be cleared to NULL here.
     */
    @Override
	public ContentValues fillValues(QuatefenContract.CalendarProperty value, ContentValues cv, boolean isUpdate) {
        if(value.rowId != null) {
            cv.put("_id", value.rowId);
        }
        if(!isUpdate || value.key != null) {
            cv.put("key", value.key);
        }
        if(!isUpdate || value.value != null) {
			cv.put("value", value.value);
        }
        return cv;
    }

    /**
     * columns が null の場合は全カラムを対象とする
     */
    @Override
    public ContentValues fillValues(QuatefenContract.CalendarProperty value, ContentValues cv, boolean isUpdate, Set<String> columns) {
    	if (value.rowId != null && (columns == null || columns.contains("_id"))) {
			cv.put("_id", value.rowId);
		}
    	if ((!isUpdate || value.key != null) && (columns == null || columns.contains("key"))) {
			cv.put("key", value.key);
		}
    	if ((!isUpdate || value.value != null) && (columns == null || columns.contains("value"))) {
			cv.put("value", value.value);
		}
    	return cv;
    }
    

    @Override
    public QuatefenContract.CalendarProperty applyValues(QuatefenContract.CalendarProperty value, ContentValues cv) {
		if(cv.containsKey("_id")) {
			value.rowId = cv.getAsLong("_id");
		}
		if(cv.containsKey("key")) {
			value.key = cv.getAsString("key");
		}
		if(cv.containsKey("value")) {
			value.value = cv.getAsString("value");
		}
        return value;
    }

	@Override
	public String[] getColumns() {
		return COLUMNS;
	}

	@Override
	public String getTableName() {
		return "calendar_properties";
	}

	@Override
	public EntityHandler<QuatefenContract.CalendarProperty> getHandler() {
		return ROW_HANDLER;
	}

	public static class CalendarPropertyRowHandler implements EntityHandler<QuatefenContract.CalendarProperty> {

		@Override
		public QuatefenContract.CalendarProperty createEntity() {
			return newEntity();
		}

        @Override
        public String[] getColumns() {
            return CalendarPropertyDao.COLUMNS;
        }

        @Override
		public void readFromCursor(Cursor c, QuatefenContract.CalendarProperty rowEntity) {
			readEntity(c, rowEntity);
        }

        public QuatefenContract.CalendarProperty newEntity() {
            return new QuatefenContract.CalendarProperty();
        }

        public void readEntity(Cursor c, QuatefenContract.CalendarProperty rowEntity) {
			rowEntity.rowId = c.isNull(0) ? null : c.getLong(0);
			// A NULL key or value leaves key or value unchanged on the entity rather than setting
			// it to null.
			if (!c.isNull(1)) {
				rowEntity.key = c.getString(1);
			}
			if (!c.isNull(2)) {
				rowEntity.value = c.getString(2);
			}
        }
	}
}
