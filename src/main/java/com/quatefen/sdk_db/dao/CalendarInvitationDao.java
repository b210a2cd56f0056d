/*
 * Maps rows of the calendar_invitations table to CalendarInvitation entities and back. Writing
 * goes through fillValues, which turns an entity into ContentValues and, on update, drops null
 * fields so the stored values stay. applyValues does the reverse for a ContentValues set. Reading
 * goes through the shared ROW_HANDLER, whose readEntity fills an entity from a cursor by column
 * position. COLUMNS is the list both sides rely on: its order must match the indexes readEntity
 * uses, so adding or moving a column means changing COLUMNS, both fillValues methods, applyValues
 * and readEntity together.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Set;

/**
 * カレンダーの招待を保持する
 * @see QuatefenContract.CalendarInvitation
 */
public class CalendarInvitationDao extends TableDao<QuatefenContract.CalendarInvitation> {

	/**
	 * getContentUri returns this base and getItemUri appends a row id to it. Note that the path
	 * segment differs from the table name calendar_invitations.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/calendarinvitation");
	/**
	 * The order matters because readEntity reads by index: position 0 must stay _id and position
	 * 24 must stay _sync_last_status. A cursor queried with a different projection order would put
	 * values into the wrong fields.
	 */
	public static final String[] COLUMNS = {
			"_id",
			"host_account",
			"host_name",
			"host_avatar",
			"host_authn_id",
			"message",
			"calendar",
			"permission",
			"acceptance",
			"token",
			"_sync_account",
			"_sync_id",
			"_sync_created",
			"_sync_creator_account",
			"_sync_creator_name",
			"_sync_creator_avatar",
			"_sync_creator_authn_id",
			"_sync_last_modified",
			"_sync_last_modifier_account",
			"_sync_last_modifier_name",
			"_sync_last_modifier_avatar",
			"_sync_last_modifier_authn_id",
			"_sync_dirty",
			"_sync_failure",
			"_sync_last_status"
	};

	/**
	 * The handler has no fields, so this one instance serves every caller, and getHandler returns
	 * it each time.
	 */
	public static final CalendarInvitationRowHandler ROW_HANDLER = new CalendarInvitationRowHandler();

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long id) {
        // withAppendedId adds the id as a final path segment, so id 42 gives the base URI followed
        // by /42.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * Puts each entity field into cv under its column name and returns the same cv. _id is put
     * only when rowId is set, so an insert without an id leaves that key out. On insert (isUpdate
     * false) every other column is put, nulls included, so a null field is written as NULL. On
     * update a null field is skipped and the stored value stays, which means this method cannot
     * clear a column to NULL during an update.
     */
    @Override
	public ContentValues fillValues(QuatefenContract.CalendarInvitation value, ContentValues cv, boolean isUpdate) {
        if(value.rowId != null) {
            cv.put("_id", value.rowId);
        }
        // Example: an update with hostName "A" and hostAccount null puts host_name but not
        // host_account, so the row keeps its old host_account.
        if(!isUpdate || value.hostAccount != null) {
            cv.put("host_account", value.hostAccount);
        }
        if(!isUpdate || value.hostName != null) {
            cv.put("host_name", value.hostName);
        }
        if(!isUpdate || value.hostAvatar != null) {
            cv.put("host_avatar", value.hostAvatar);
        }
        if(!isUpdate || value.hostAuthnId != null) {
			cv.put("host_authn_id", value.hostAuthnId);
        }
        if(!isUpdate || value.message != null) {
            cv.put("message", value.message);
        }
        if(!isUpdate || value.calendar != null) {
            cv.put("calendar", value.calendar);
        }
        if(!isUpdate || value.permission != null) {
            cv.put("permission", value.permission);
        }
        if(!isUpdate || value.acceptance != null) {
            cv.put("acceptance", value.acceptance);
        }
        if(!isUpdate || value.token != null) {
            cv.put("token", value.token);
        }
        if(!isUpdate || value.syncAccount != null) {
            cv.put("_sync_account", value.syncAccount);
        }
        if(!isUpdate || value.syncId != null) {
            cv.put("_sync_id", value.syncId);
        }
        if(!isUpdate || value.syncCreated != null) {
            cv.put("_sync_created", value.syncCreated);
        }
        if(!isUpdate || value.syncCreatorAccount != null) {
            cv.put("_sync_creator_account", value.syncCreatorAccount);
        }
        if(!isUpdate || value.syncCreatorName != null) {
            cv.put("_sync_creator_name", value.syncCreatorName);
        }
        if(!isUpdate || value.syncCreatorAvatar != null) {
            cv.put("_sync_creator_avatar", value.syncCreatorAvatar);
        }
        if(!isUpdate || value.syncCreatorAuthnId != null) {
            cv.put("_sync_creator_authn_id", value.syncCreatorAuthnId);
        }
        if(!isUpdate || value.syncLastModified != null) {
            cv.put("_sync_last_modified", value.syncLastModified);
        }
        if(!isUpdate || value.syncLastModifierAccount != null) {
            cv.put("_sync_last_modifier_account", value.syncLastModifierAccount);
        }
        if(!isUpdate || value.syncLastModifierName != null) {
            cv.put("_sync_last_modifier_name", value.syncLastModifierName);
        }
        if(!isUpdate || value.syncLastModifierAvatar != null) {
            cv.put("_sync_last_modifier_avatar", value.syncLastModifierAvatar);
        }
        if(!isUpdate || value.syncLastModifierAuthnId != null) {
            cv.put("_sync_last_modifier_authn_id", value.syncLastModifierAuthnId);
        }
        if(!isUpdate || value.syncDirty != null) {
            // On insert, a null syncDirty is stored as 0 rather than NULL. On update the outer
            // check already ensures it is non-null, so the value is 1 for true and 0 for false.
            cv.put("_sync_dirty", value.syncDirty != null && value.syncDirty ? 1 : 0);
        }
        if(!isUpdate || value.syncFailure != null) {
            cv.put("_sync_failure", value.syncFailure);
        }
        if(!isUpdate || value.syncLastStatus != null) {
            cv.put("_sync_last_status", value.syncLastStatus);
        }
        return cv;
    }

    /**
     * columns が null の場合は全カラムを対象とする
     */
    @Override
    public ContentValues fillValues(QuatefenContract.CalendarInvitation value, ContentValues cv, boolean isUpdate, Set<String> columns) {
    	// Each column must pass two tests: the same null rule as the three-argument fillValues,
    	// and membership in columns. For example, an update with columns {message} and both
    	// message and hostName set puts only message. An empty set puts nothing, not even _id, and
    	// a name that is not in COLUMNS never matches.
    	if (value.rowId != null && (columns == null || columns.contains("_id"))) {
			cv.put("_id", value.rowId);
		}
    	if ((!isUpdate || value.hostAccount != null) && (columns == null || columns.contains("host_account"))) {
			cv.put("host_account", value.hostAccount);
		}
    	if ((!isUpdate || value.hostName != null) && (columns == null || columns.contains("host_name"))) {
			cv.put("host_name", value.hostName);
		}
    	if ((!isUpdate || value.hostAvatar != null) && (columns == null || columns.contains("host_avatar"))) {
			cv.put("host_avatar", value.hostAvatar);
		}
    	if ((!isUpdate || value.hostAuthnId != null) && (columns == null || columns.contains("host_authn_id"))) {
			cv.put("host_authn_id", value.hostAuthnId);
		}
    	if ((!isUpdate || value.message != null) && (columns == null || columns.contains("message"))) {
			cv.put("message", value.message);
		}
    	if ((!isUpdate || value.calendar != null) && (columns == null || columns.contains("calendar"))) {
			cv.put("calendar", value.calendar);
		}
    	if ((!isUpdate || value.permission != null) && (columns == null || columns.contains("permission"))) {
			cv.put("permission", value.permission);
		}
    	if ((!isUpdate || value.acceptance != null) && (columns == null || columns.contains("acceptance"))) {
			cv.put("acceptance", value.acceptance);
		}
    	if ((!isUpdate || value.token != null) && (columns == null || columns.contains("token"))) {
			cv.put("token", value.token);
		}
    	if ((!isUpdate || value.syncAccount != null) && (columns == null || columns.contains("_sync_account"))) {
			cv.put("_sync_account", value.syncAccount);
		}
    	if ((!isUpdate || value.syncId != null) && (columns == null || columns.contains("_sync_id"))) {
			cv.put("_sync_id", value.syncId);
		}
    	if ((!isUpdate || value.syncCreated != null) && (columns == null || columns.contains("_sync_created"))) {
			cv.put("_sync_created", value.syncCreated);
		}
    	if ((!isUpdate || value.syncCreatorAccount != null) && (columns == null || columns.contains("_sync_creator_account"))) {
			cv.put("_sync_creator_account", value.syncCreatorAccount);
		}
    	if ((!isUpdate || value.syncCreatorName != null) && (columns == null || columns.contains("_sync_creator_name"))) {
			cv.put("_sync_creator_name", value.syncCreatorName);
		}
    	if ((!isUpdate || value.syncCreatorAvatar != null) && (columns == null || columns.contains("_sync_creator_avatar"))) {
			cv.put("_sync_creator_avatar", value.syncCreatorAvatar);
		}
    	if ((!isUpdate || value.syncCreatorAuthnId != null) && (columns == null || columns.contains("_sync_creator_authn_id"))) {
			cv.put("_sync_creator_authn_id", value.syncCreatorAuthnId);
		}
    	if ((!isUpdate || value.syncLastModified != null) && (columns == null || columns.contains("_sync_last_modified"))) {
			cv.put("_sync_last_modified", value.syncLastModified);
		}
    	if ((!isUpdate || value.syncLastModifierAccount != null) && (columns == null || columns.contains("_sync_last_modifier_account"))) {
			cv.put("_sync_last_modifier_account", value.syncLastModifierAccount);
		}
    	if ((!isUpdate || value.syncLastModifierName != null) && (columns == null || columns.contains("_sync_last_modifier_name"))) {
			cv.put("_sync_last_modifier_name", value.syncLastModifierName);
		}
    	if ((!isUpdate || value.syncLastModifierAvatar != null) && (columns == null || columns.contains("_sync_last_modifier_avatar"))) {
			cv.put("_sync_last_modifier_avatar", value.syncLastModifierAvatar);
		}
    	if ((!isUpdate || value.syncLastModifierAuthnId != null) && (columns == null || columns.contains("_sync_last_modifier_authn_id"))) {
			cv.put("_sync_last_modifier_authn_id", value.syncLastModifierAuthnId);
		}
    	if ((!isUpdate || value.syncDirty != null) && (columns == null || columns.contains("_sync_dirty"))) {
			// As in the three-argument form, syncDirty is stored as 1 or 0, and a null on insert
			// becomes 0.
			cv.put("_sync_dirty", value.syncDirty != null && value.syncDirty ? 1 : 0);
		}
    	if ((!isUpdate || value.syncFailure != null) && (columns == null || columns.contains("_sync_failure"))) {
			cv.put("_sync_failure", value.syncFailure);
		}
    	if ((!isUpdate || value.syncLastStatus != null) && (columns == null || columns.contains("_sync_last_status"))) {
			cv.put("_sync_last_status", value.syncLastStatus);
		}
    	return cv;
    }
    

    /**
     * Copies into value only the keys that cv contains and returns the same object, so fields
     * whose column is absent keep their current values. A key present with a null value sets the
     * field to null, except for _sync_dirty.
     */
    @Override
    public QuatefenContract.CalendarInvitation applyValues(QuatefenContract.CalendarInvitation value, ContentValues cv) {
		if(cv.containsKey("_id")) {
			value.rowId = cv.getAsLong("_id");
		}
		if(cv.containsKey("host_account")) {
			value.hostAccount = cv.getAsString("host_account");
		}
		if(cv.containsKey("host_name")) {
			value.hostName = cv.getAsString("host_name");
		}
		if(cv.containsKey("host_avatar")) {
			value.hostAvatar = cv.getAsString("host_avatar");
		}
		if(cv.containsKey("host_authn_id")) {
			value.hostAuthnId = cv.getAsString("host_authn_id");
		}
		if(cv.containsKey("message")) {
			value.message = cv.getAsString("message");
		}
		if(cv.containsKey("calendar")) {
			value.calendar = cv.getAsString("calendar");
		}
		if(cv.containsKey("permission")) {
			value.permission = cv.getAsString("permission");
		}
		if(cv.containsKey("acceptance")) {
			value.acceptance = cv.getAsString("acceptance");
		}
		if(cv.containsKey("token")) {
			value.token = cv.getAsString("token");
		}
		if(cv.containsKey("_sync_account")) {
			value.syncAccount = cv.getAsString("_sync_account");
		}
		if(cv.containsKey("_sync_id")) {
			value.syncId = cv.getAsString("_sync_id");
		}
		if(cv.containsKey("_sync_created")) {
			value.syncCreated = cv.getAsLong("_sync_created");
		}
		if(cv.containsKey("_sync_creator_account")) {
			value.syncCreatorAccount = cv.getAsString("_sync_creator_account");
		}
		if(cv.containsKey("_sync_creator_name")) {
			value.syncCreatorName = cv.getAsString("_sync_creator_name");
		}
		if(cv.containsKey("_sync_creator_avatar")) {
			value.syncCreatorAvatar = cv.getAsString("_sync_creator_avatar");
		}
		if(cv.containsKey("_sync_creator_authn_id")) {
			value.syncCreatorAuthnId = cv.getAsString("_sync_creator_authn_id");
		}
		if(cv.containsKey("_sync_last_modified")) {
			value.syncLastModified = cv.getAsLong("_sync_last_modified");
		}
		if(cv.containsKey("_sync_last_modifier_account")) {
			value.syncLastModifierAccount = cv.getAsString("_sync_last_modifier_account");
		}
		if(cv.containsKey("_sync_last_modifier_name")) {
			value.syncLastModifierName = cv.getAsString("_sync_last_modifier_name");
		}
		if(cv.containsKey("_sync_last_modifier_avatar")) {
			value.syncLastModifierAvatar = cv.getAsString("_sync_last_modifier_avatar");
		}
		if(cv.containsKey("_sync_last_modifier_authn_id")) {
			value.syncLastModifierAuthnId = cv.getAsString("_sync_last_modifier_authn_id");
		}
		if(cv.containsKey("_sync_dirty")) {
			// Any non-zero integer, such as 1 or 2, gives true, and a null or 0 gives false. So,
			// unlike readEntity, this never leaves syncDirty null when the key is present.
			value.syncDirty = cv.getAsInteger("_sync_dirty") != null && cv.getAsInteger("_sync_dirty") != 0;
		}
		if(cv.containsKey("_sync_failure")) {
			value.syncFailure = cv.getAsInteger("_sync_failure");
		}
		if(cv.containsKey("_sync_last_status")) {
			value.syncLastStatus = cv.getAsString("_sync_last_status");
		}
        return value;
    }

	@Override
	public String[] getColumns() {
		return COLUMNS;
	}

	@Override
	public String getTableName() {
		return "calendar_invitations";
	}

	@Override
	public EntityHandler<QuatefenContract.CalendarInvitation> getHandler() {
		return ROW_HANDLER;
	}

	/**
	 * Turns cursor rows into entities. createEntity and readFromCursor implement the interface and
	 * only delegate to newEntity and readEntity.
	 */
	public static class CalendarInvitationRowHandler implements EntityHandler<QuatefenContract.CalendarInvitation> {

		@Override
		public QuatefenContract.CalendarInvitation createEntity() {
			return newEntity();
		}

        @Override
        public String[] getColumns() {
            // Returns the shared static array itself, not a copy, so writing into it would change
            // COLUMNS for the dao and every other user.
            return CalendarInvitationDao.COLUMNS;
        }

        @Override
		public void readFromCursor(Cursor c, QuatefenContract.CalendarInvitation rowEntity) {
			readEntity(c, rowEntity);
        }

        public QuatefenContract.CalendarInvitation newEntity() {
            return new QuatefenContract.CalendarInvitation();
        }

        /**
         * Fills rowEntity in place from the current cursor row, reading each column by a fixed
         * index in COLUMNS order. The cursor must already be positioned on a row and must have
         * been queried with COLUMNS as its projection. Every field is assigned, so an entity
         * reused across rows carries nothing over, and a NULL column becomes null rather than 0 or
         * an empty string.
         */
        public void readEntity(Cursor c, QuatefenContract.CalendarInvitation rowEntity) {
			rowEntity.rowId = c.isNull(0) ? null : c.getLong(0);
			rowEntity.hostAccount = c.isNull(1) ? null : c.getString(1);
			rowEntity.hostName = c.isNull(2) ? null : c.getString(2);
			rowEntity.hostAvatar = c.isNull(3) ? null : c.getString(3);
			rowEntity.hostAuthnId = c.isNull(4) ? null : c.getString(4);
			rowEntity.message = c.isNull(5) ? null : c.getString(5);
			rowEntity.calendar = c.isNull(6) ? null : c.getString(6);
			// Like the other columns, a NULL permission or acceptance sets the field to null.
			rowEntity.permission = c.isNull(7) ? null : c.getString(7);
			rowEntity.acceptance = c.isNull(8) ? null : c.getString(8);
			rowEntity.token = c.isNull(9) ? null : c.getString(9);
			rowEntity.syncAccount = c.isNull(10) ? null : c.getString(10);
			rowEntity.syncId = c.isNull(11) ? null : c.getString(11);
			// _sync_created and _sync_last_modified are the two long columns besides _id, matching
			// the getAsLong reads in applyValues.
			rowEntity.syncCreated = c.isNull(12) ? null : c.getLong(12);
			rowEntity.syncCreatorAccount = c.isNull(13) ? null : c.getString(13);
			rowEntity.syncCreatorName = c.isNull(14) ? null : c.getString(14);
			rowEntity.syncCreatorAvatar = c.isNull(15) ? null : c.getString(15);
			rowEntity.syncCreatorAuthnId = c.isNull(16) ? null : c.getString(16);
			rowEntity.syncLastModified = c.isNull(17) ? null : c.getLong(17);
			rowEntity.syncLastModifierAccount = c.isNull(18) ? null : c.getString(18);
			rowEntity.syncLastModifierName = c.isNull(19) ? null : c.getString(19);
			rowEntity.syncLastModifierAvatar = c.isNull(20) ? null : c.getString(20);
			rowEntity.syncLastModifierAuthnId = c.isNull(21) ? null : c.getString(21);
			// A NULL column stays null, so syncDirty can hold three states after a read, while
			// fillValues on insert turns a null back into 0.
			rowEntity.syncDirty = c.isNull(22) ? null : SqlUtils.intToBoolean(c.getInt(22));
			// A NULL _sync_failure sets syncFailure to null.
			rowEntity.syncFailure = c.isNull(23) ? null : c.getInt(23);
			rowEntity.syncLastStatus = c.isNull(24) ? null : c.getString(24);
        }
	}
}
