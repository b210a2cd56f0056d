/*
 * Maps rows of calendar_invitation_deletions, which carry only _id, _sync_id and _sync_account, to
 * CalendarInvitationDeletion entities and back. fillValues builds ContentValues for an insert or
 * an update, and applyValues copies the keys present back onto an entity. The shared ROW_HANDLER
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
 * カレンダー招待の削除履歴を保持する
 * @see QuatefenContract.CalendarInvitationDeletion
 */
public class CalendarInvitationDeletionDao extends TableDao<QuatefenContract.CalendarInvitationDeletion> {

	public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/calendarinvitationdeletion");
	/**
	 * readEntity reads index 1 as _sync_id and index 2 as _sync_account, so this order must be
	 * kept and the cursor must be queried with it.
	 */
	public static final String[] COLUMNS = {
			"_id",
            "_sync_id",
            "_sync_account",
	};

	public static final CalendarInvitationDeletionRowHandler ROW_HANDLER = new CalendarInvitationDeletionRowHandler();

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * On insert, both sync columns are put even when null. On update, a null field is skipped, so
     * it cannot be cleared to NULL. _id is put only when rowId is set.
     */
    @Override
	public ContentValues fillValues(QuatefenContract.CalendarInvitationDeletion value, ContentValues cv, boolean isUpdate) {
        if(value.rowId != null) {
            cv.put("_id", value.rowId);
        }
        if(!isUpdate || value.syncId != null) {
            cv.put("_sync_id", value.syncId);
        }
        if(!isUpdate || value.syncAccount != null) {
            cv.put("_sync_account", value.syncAccount);
        }
        return cv;
    }

    /**
     * columns が null の場合は全カラムを対象とする
     */
    @Override
    public ContentValues fillValues(QuatefenContract.CalendarInvitationDeletion value, ContentValues cv, boolean isUpdate, Set<String> columns) {
    	// Example: an update with columns {_sync_account} and both fields set puts only
    	// _sync_account. A null columns set applies the null rule alone.
    	if (value.rowId != null && (columns == null || columns.contains("_id"))) {
			cv.put("_id", value.rowId);
		}
    	if ((!isUpdate || value.syncId != null) && (columns == null || columns.contains("_sync_id"))) {
			cv.put("_sync_id", value.syncId);
		}
    	if ((!isUpdate || value.syncAccount != null) && (columns == null || columns.contains("_sync_account"))) {
			cv.put("_sync_account", value.syncAccount);
		}
    	return cv;
    }
    

    /**
     * Only keys present in cv are copied, and absent ones leave the entity's fields unchanged.
     */
    @Override
    public QuatefenContract.CalendarInvitationDeletion applyValues(QuatefenContract.CalendarInvitationDeletion value, ContentValues cv) {
		if(cv.containsKey("_id")) {
			value.rowId = cv.getAsLong("_id");
		}
		if(cv.containsKey("_sync_id")) {
			value.syncId = cv.getAsString("_sync_id");
		}
		if(cv.containsKey("_sync_account")) {
			value.syncAccount = cv.getAsString("_sync_account");
		}
        return value;
    }

	@Override
	public String[] getColumns() {
		return COLUMNS;
	}

	@Override
	public String getTableName() {
		return "calendar_invitation_deletions";
	}

	@Override
	public EntityHandler<QuatefenContract.CalendarInvitationDeletion> getHandler() {
		return ROW_HANDLER;
	}

	public static class CalendarInvitationDeletionRowHandler implements EntityHandler<QuatefenContract.CalendarInvitationDeletion> {

		@Override
		public QuatefenContract.CalendarInvitationDeletion createEntity() {
			return newEntity();
		}

        @Override
        public String[] getColumns() {
            return CalendarInvitationDeletionDao.COLUMNS;
        }

        @Override
		public void readFromCursor(Cursor c, QuatefenContract.CalendarInvitationDeletion rowEntity) {
			readEntity(c, rowEntity);
        }

        public QuatefenContract.CalendarInvitationDeletion newEntity() {
            return new QuatefenContract.CalendarInvitationDeletion();
        }

        public void readEntity(Cursor c, QuatefenContract.CalendarInvitationDeletion rowEntity) {
			rowEntity.rowId = c.isNull(0) ? null : c.getLong(0);
			// Unlike the other two columns, a NULL _sync_id leaves syncId as it was on the passed
			// entity, so a reused entity can keep a value from an earlier row.
			if (!c.isNull(1)) {
				rowEntity.syncId = c.getString(1);
			}
			rowEntity.syncAccount = c.isNull(2) ? null : c.getString(2);
        }
	}
}
