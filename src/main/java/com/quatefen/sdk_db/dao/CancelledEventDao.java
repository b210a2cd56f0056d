/*
 * Converts cancelled-event records between three forms: the QuatefenContract.CancelledEvent
 * entity, Android ContentValues for writes, and cursor rows for reads. fillValues turns an entity
 * into ContentValues, either skipping null fields or also keeping only named columns. applyValues
 * copies back whatever keys a ContentValues holds. The nested row handler makes empty entities and
 * fills them from a cursor by column position. The shared columns array fixes that position order,
 * so it and readFromCursor must change together. The boolean sync-dirty flag is stored as an
 * integer 1 or 0 and converted on each path.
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
 * Maps the cancelled_events table to QuatefenContract.CancelledEvent. It converts between the entity,
 * ContentValues and query cursors, and the column names here are the contract for all three.
 */
public class CancelledEventDao
	extends TableDao<QuatefenContract.CancelledEvent>
{
	/**
	 * Collection URI under the contract's authority; getItemUri appends a row id to it, so each
	 * item URI of this DAO shares this path prefix.
	 */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/cancelledevent");

	/**
	 * Order matters: readFromCursor reads by index, so "_id" must stay at 0 and
	 * "_sync_calendar_id" at 24. A column added, removed or moved here needs the matching index
	 * change there. The same names are the ContentValues keys used by fillValues and applyValues.
	 */
	public static final String[] columns = {
		"_id",
		"event_id",
		"calendar_id",
		"recurring_timezone",
		"recurring_begin_offset",
		"recurring_begin",
		"recurring_begin_day",
		"recurring_begin_minute",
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
		"_sync_last_status",
		"_sync_event_id",
		"_sync_calendar_id"
	};

	/**
	 * One shared handler instance; the handler class holds no fields, so sharing it across callers
	 * and getHandler calls carries no per-call state.
	 */
	public static final CancelledEventRowHandler rowHandler = new CancelledEventRowHandler();

	public CancelledEventDao() {
	}

	/**
	 * エンティティの持つ論理的なコンテントをContentsValuesに転換します。
	 * @param data 論理的なエンティティ
	 * @param target 変換先
	 * @param partial データ欠損を前提としてnullフィールドの追加をスキップさせる
	 * @return 値を設定した変換先
	 */
	@Override
	public ContentValues fillValues(final QuatefenContract.CancelledEvent data, final ContentValues target, boolean partial) {
		// target is filled in place and returned, so keys already in it stay unless a column below
		// overwrites them. With partial false every column is written, null fields as SQL NULL,
		// giving a full row. With partial true only non-null fields are written, so an update
		// leaves the other columns untouched.
		final ContentValues values = target;
		// The row id is written only when set, whatever partial says, so an entity with a null
		// rowId never puts "_id" and the database can assign one.
		if(data.rowId != null) {
			values.put("_id", data.rowId);
		}
		// Every column check below follows this same partial rule and differs only in column name
		// and entity field.
		if(!partial || data.eventId != null) {
			values.put("event_id", data.eventId);
		}
		if(!partial || data.calendarId != null) {
			values.put("calendar_id", data.calendarId);
		}
		if(!partial || data.recurringTimezone != null) {
			values.put("recurring_timezone", data.recurringTimezone);
		}
		if(!partial || data.recurringBeginOffset != null) {
			values.put("recurring_begin_offset", data.recurringBeginOffset);
		}
		if(!partial || data.recurringBegin != null) {
			values.put("recurring_begin", data.recurringBegin);
		}
		if(!partial || data.recurringBeginDay != null) {
			values.put("recurring_begin_day", data.recurringBeginDay);
		}
		if(!partial || data.recurringBeginMinute != null) {
			values.put("recurring_begin_minute", data.recurringBeginMinute);
		}
		if(!partial || data.syncAccount != null) {
			values.put("_sync_account", data.syncAccount);
		}
		if(!partial || data.syncId != null) {
			values.put("_sync_id", data.syncId);
		}
		if(!partial || data.syncCreated != null) {
			values.put("_sync_created", data.syncCreated);
		}
		if(!partial || data.syncCreatorAccount != null) {
			values.put("_sync_creator_account", data.syncCreatorAccount);
		}
		if(!partial || data.syncCreatorName != null) {
			values.put("_sync_creator_name", data.syncCreatorName);
		}
		if(!partial || data.syncCreatorAvatar != null) {
			values.put("_sync_creator_avatar", data.syncCreatorAvatar);
		}
		if(!partial || data.syncCreatorAuthnId != null) {
			values.put("_sync_creator_authn_id", data.syncCreatorAuthnId);
		}
		if(!partial || data.syncLastModified != null) {
			values.put("_sync_last_modified", data.syncLastModified);
		}
		if(!partial || data.syncLastModifierAccount != null) {
			values.put("_sync_last_modifier_account", data.syncLastModifierAccount);
		}
		if(!partial || data.syncLastModifierName != null) {
			values.put("_sync_last_modifier_name", data.syncLastModifierName);
		}
		if(!partial || data.syncLastModifierAvatar != null) {
			values.put("_sync_last_modifier_avatar", data.syncLastModifierAvatar);
		}
		if(!partial || data.syncLastModifierAuthnId != null) {
			values.put("_sync_last_modifier_authn_id", data.syncLastModifierAuthnId);
		}
		// A nullable Boolean is stored as an integer: true gives 1, false gives 0, and a null
		// value reached when partial is false also gives 0, so the value written here is never
		// null.
		if(!partial || data.syncDirty != null) {
			values.put("_sync_dirty", data.syncDirty != null && data.syncDirty ? 1 : 0);
		}
		if(!partial || data.syncFailure != null) {
			values.put("_sync_failure", data.syncFailure);
		}
		if(!partial || data.syncLastStatus != null) {
			values.put("_sync_last_status", data.syncLastStatus);
		}
		if(!partial || data.syncEventId != null) {
			values.put("_sync_event_id", data.syncEventId);
		}
		if(!partial || data.syncCalendarId != null) {
			values.put("_sync_calendar_id", data.syncCalendarId);
		}

		// Returns the same object that was passed in as target.
		return values;
	}

	/**
	 * エンティティの持つ論理的なコンテントをContentsValuesに転換します。
	 * @param data 論理的なエンティティ
	 * @param target 変換先
	 * @param partial データ欠損を前提としてnullフィールドの追加をスキップさせる
	 * @param fields 操作するフィールド群
	 * @return 値を設定した変換先
	 */
	@Override
	public ContentValues fillValues(final QuatefenContract.CancelledEvent data, final ContentValues target, boolean partial, Set<String> fields) {
		// Same rules as the three-argument form, plus a column filter. fields holds column names
		// such as "event_id", not entity field names, and a null set means no filtering. A column
		// is written only when both checks pass; e.g. partial true, fields {"event_id"} and
		// eventId null writes nothing. An empty set writes no columns.
		final ContentValues values = target;
		if(data.rowId != null
				&& (fields == null || fields.contains("_id"))) {
			values.put("_id", data.rowId);
		}
		if((!partial || data.eventId != null)
				&& (fields == null || fields.contains("event_id"))) {
			values.put("event_id", data.eventId);
		}
		if((!partial || data.calendarId != null)
				&& (fields == null || fields.contains("calendar_id"))) {
			values.put("calendar_id", data.calendarId);
		}
		if((!partial || data.recurringTimezone != null)
				&& (fields == null || fields.contains("recurring_timezone"))) {
			values.put("recurring_timezone", data.recurringTimezone);
		}
		if((!partial || data.recurringBeginOffset != null)
				&& (fields == null || fields.contains("recurring_begin_offset"))) {
			values.put("recurring_begin_offset", data.recurringBeginOffset);
		}
		if((!partial || data.recurringBegin != null)
				&& (fields == null || fields.contains("recurring_begin"))) {
			values.put("recurring_begin", data.recurringBegin);
		}
		if((!partial || data.recurringBeginDay != null)
				&& (fields == null || fields.contains("recurring_begin_day"))) {
			values.put("recurring_begin_day", data.recurringBeginDay);
		}
		if((!partial || data.recurringBeginMinute != null)
				&& (fields == null || fields.contains("recurring_begin_minute"))) {
			values.put("recurring_begin_minute", data.recurringBeginMinute);
		}
		if((!partial || data.syncAccount != null)
				&& (fields == null || fields.contains("_sync_account"))) {
			values.put("_sync_account", data.syncAccount);
		}
		if((!partial || data.syncId != null)
				&& (fields == null || fields.contains("_sync_id"))) {
			values.put("_sync_id", data.syncId);
		}
		if((!partial || data.syncCreated != null)
				&& (fields == null || fields.contains("_sync_created"))) {
			values.put("_sync_created", data.syncCreated);
		}
		if((!partial || data.syncCreatorAccount != null)
				&& (fields == null || fields.contains("_sync_creator_account"))) {
			values.put("_sync_creator_account", data.syncCreatorAccount);
		}
		if((!partial || data.syncCreatorName != null)
				&& (fields == null || fields.contains("_sync_creator_name"))) {
			values.put("_sync_creator_name", data.syncCreatorName);
		}
		if((!partial || data.syncCreatorAvatar != null)
				&& (fields == null || fields.contains("_sync_creator_avatar"))) {
			values.put("_sync_creator_avatar", data.syncCreatorAvatar);
		}
		if((!partial || data.syncCreatorAuthnId != null)
				&& (fields == null || fields.contains("_sync_creator_authn_id"))) {
			values.put("_sync_creator_authn_id", data.syncCreatorAuthnId);
		}
		if((!partial || data.syncLastModified != null)
				&& (fields == null || fields.contains("_sync_last_modified"))) {
			values.put("_sync_last_modified", data.syncLastModified);
		}
		if((!partial || data.syncLastModifierAccount != null)
				&& (fields == null || fields.contains("_sync_last_modifier_account"))) {
			values.put("_sync_last_modifier_account", data.syncLastModifierAccount);
		}
		if((!partial || data.syncLastModifierName != null)
				&& (fields == null || fields.contains("_sync_last_modifier_name"))) {
			values.put("_sync_last_modifier_name", data.syncLastModifierName);
		}
		if((!partial || data.syncLastModifierAvatar != null)
				&& (fields == null || fields.contains("_sync_last_modifier_avatar"))) {
			values.put("_sync_last_modifier_avatar", data.syncLastModifierAvatar);
		}
		if((!partial || data.syncLastModifierAuthnId != null)
				&& (fields == null || fields.contains("_sync_last_modifier_authn_id"))) {
			values.put("_sync_last_modifier_authn_id", data.syncLastModifierAuthnId);
		}
		// Same 1/0 conversion as the three-argument form, applied only when the filter also admits
		// "_sync_dirty".
		if((!partial || data.syncDirty != null)
				&& (fields == null || fields.contains("_sync_dirty"))) {
			values.put("_sync_dirty", data.syncDirty != null && data.syncDirty ? 1 : 0);
		}
		if((!partial || data.syncFailure != null)
				&& (fields == null || fields.contains("_sync_failure"))) {
			values.put("_sync_failure", data.syncFailure);
		}
		if((!partial || data.syncLastStatus != null)
				&& (fields == null || fields.contains("_sync_last_status"))) {
			values.put("_sync_last_status", data.syncLastStatus);
		}
		if((!partial || data.syncEventId != null)
				&& (fields == null || fields.contains("_sync_event_id"))) {
			values.put("_sync_event_id", data.syncEventId);
		}
		if((!partial || data.syncCalendarId != null)
				&& (fields == null || fields.contains("_sync_calendar_id"))) {
			values.put("_sync_calendar_id", data.syncCalendarId);
		}

		return values;
	}

	/**
	 * ContentValuesに含まれるカラムのデータを既存のエンティティに設定します。
	 * @param data 既存のエンティティ
	 * @param values ContentValues
	 * @return ContentValuesのデータを設定したエンティティ
	 */
	@Override
	public QuatefenContract.CancelledEvent applyValues(final QuatefenContract.CancelledEvent data, final ContentValues values) {
		// Only keys present in values are copied; absent keys leave the entity's field as it was,
		// so this merges a partial update into an existing entity. A key that is present with a
		// null value sets the field to null.
		if(values.containsKey("_id")) {
			data.rowId = values.getAsLong("_id");
		}
		if(values.containsKey("event_id")) {
			data.eventId = values.getAsLong("event_id");
		}
		if(values.containsKey("calendar_id")) {
			data.calendarId = values.getAsLong("calendar_id");
		}
		if(values.containsKey("recurring_timezone")) {
			data.recurringTimezone = values.getAsString("recurring_timezone");
		}
		if(values.containsKey("recurring_begin_offset")) {
			data.recurringBeginOffset = values.getAsInteger("recurring_begin_offset");
		}
		if(values.containsKey("recurring_begin")) {
			data.recurringBegin = values.getAsLong("recurring_begin");
		}
		if(values.containsKey("recurring_begin_day")) {
			data.recurringBeginDay = values.getAsInteger("recurring_begin_day");
		}
		if(values.containsKey("recurring_begin_minute")) {
			data.recurringBeginMinute = values.getAsInteger("recurring_begin_minute");
		}
		if(values.containsKey("_sync_account")) {
			data.syncAccount = values.getAsString("_sync_account");
		}
		if(values.containsKey("_sync_id")) {
			data.syncId = values.getAsString("_sync_id");
		}
		if(values.containsKey("_sync_created")) {
			data.syncCreated = values.getAsLong("_sync_created");
		}
		if(values.containsKey("_sync_creator_account")) {
			data.syncCreatorAccount = values.getAsString("_sync_creator_account");
		}
		if(values.containsKey("_sync_creator_name")) {
			data.syncCreatorName = values.getAsString("_sync_creator_name");
		}
		if(values.containsKey("_sync_creator_avatar")) {
			data.syncCreatorAvatar = values.getAsString("_sync_creator_avatar");
		}
		if(values.containsKey("_sync_creator_authn_id")) {
			data.syncCreatorAuthnId = values.getAsString("_sync_creator_authn_id");
		}
		if(values.containsKey("_sync_last_modified")) {
			data.syncLastModified = values.getAsLong("_sync_last_modified");
		}
		if(values.containsKey("_sync_last_modifier_account")) {
			data.syncLastModifierAccount = values.getAsString("_sync_last_modifier_account");
		}
		if(values.containsKey("_sync_last_modifier_name")) {
			data.syncLastModifierName = values.getAsString("_sync_last_modifier_name");
		}
		if(values.containsKey("_sync_last_modifier_avatar")) {
			data.syncLastModifierAvatar = values.getAsString("_sync_last_modifier_avatar");
		}
		if(values.containsKey("_sync_last_modifier_authn_id")) {
			data.syncLastModifierAuthnId = values.getAsString("_sync_last_modifier_authn_id");
		}
		// A present key becomes a plain true or false: null or 0 gives false, and any other
		// integer gives true, e.g. 2 gives true. Unlike readFromCursor, which keeps null for a
		// NULL column, this never leaves syncDirty null once the key is present.
		if(values.containsKey("_sync_dirty")) {
			data.syncDirty = (values.getAsInteger("_sync_dirty") != null && values.getAsInteger("_sync_dirty") != 0);
		}
		if(values.containsKey("_sync_failure")) {
			data.syncFailure = values.getAsInteger("_sync_failure");
		}
		if(values.containsKey("_sync_last_status")) {
			data.syncLastStatus = values.getAsString("_sync_last_status");
		}
		if(values.containsKey("_sync_event_id")) {
			data.syncEventId = values.getAsString("_sync_event_id");
		}
		if(values.containsKey("_sync_calendar_id")) {
			data.syncCalendarId = values.getAsString("_sync_calendar_id");
		}

		return data;
	}

	@Override
	public Uri getContentUri() {
		return contentUri;
	}

	/**
	 * Builds the single-row URI by appending the id as the last path segment, e.g. id 42 gives
	 * contentUri followed by "/42".
	 */
	@Override
	public Uri getItemUri(long _id) {
		return ContentUris.withAppendedId(contentUri, _id);
	}

	/**
	 * Returns the shared static array, not a copy. Treat it as read-only, since readFromCursor's
	 * indexes depend on its order.
	 */
	@Override
	public String[] getColumns() {
		return columns;
	}

	@Override
	public EntityHandler<QuatefenContract.CancelledEvent> getHandler() {
		return rowHandler;
	}
	
	/**
	 * Plain table name, distinct from the "cancelledevent" path segment used in contentUri.
	 */
	@Override
	public String getTableName() {
		return "cancelled_events";
	}

	/**
	 * Row-level side of the mapping: it supplies the projection, makes empty entities and fills
	 * them from a cursor row, without touching ContentValues.
	 */
	public static class CancelledEventRowHandler implements EntityHandler<QuatefenContract.CancelledEvent>
	{
		@Override
		public String[] getColumns() {
			return CancelledEventDao.columns;
		}

		@Override
		public QuatefenContract.CancelledEvent createEntity() {
			return newEntity();
		}

		public QuatefenContract.CancelledEvent newEntity() {
			return new QuatefenContract.CancelledEvent();
		}

		@Override
		public void readFromCursor(Cursor cursor, QuatefenContract.CancelledEvent data) {
			{ int col = 0;
			  // Reads the current row by position, so the cursor must have been queried with the
			  // columns array in its order. Each isNull call assigns col first, so the getter
			  // reads the same index. Fields read in this ternary form are set to null when the
			  // column is SQL NULL.
			  data.rowId = cursor.isNull(col = 0) ? null : cursor.getLong(col);
			  // For this column and the others written as if-not-null (indexes 1 to 5 and 21), a
			  // SQL NULL leaves the field untouched rather than setting it to null, so a reused
			  // entity keeps its earlier value there.
			  if(!cursor.isNull(col = 1)) {
				data.eventId = cursor.getLong(col); }
			  if(!cursor.isNull(col = 2)) {
				data.calendarId = cursor.getLong(col); }
			  if(!cursor.isNull(col = 3)) {
				data.recurringTimezone = cursor.getString(col); }
			  if(!cursor.isNull(col = 4)) {
				data.recurringBeginOffset = cursor.getInt(col); }
			  if(!cursor.isNull(col = 5)) {
				data.recurringBegin = cursor.getLong(col); }
			  data.recurringBeginDay = cursor.isNull(col = 6) ? null : cursor.getInt(col);
			  data.recurringBeginMinute = cursor.isNull(col = 7) ? null : cursor.getInt(col);
			  data.syncAccount = cursor.isNull(col = 8) ? null : cursor.getString(col);
			  data.syncId = cursor.isNull(col = 9) ? null : cursor.getString(col);
			  data.syncCreated = cursor.isNull(col = 10) ? null : cursor.getLong(col);
			  data.syncCreatorAccount = cursor.isNull(col = 11) ? null : cursor.getString(col);
			  data.syncCreatorName = cursor.isNull(col = 12) ? null : cursor.getString(col);
			  data.syncCreatorAvatar = cursor.isNull(col = 13) ? null : cursor.getString(col);
			  data.syncCreatorAuthnId = cursor.isNull(col = 14) ? null : cursor.getString(col);
			  data.syncLastModified = cursor.isNull(col = 15) ? null : cursor.getLong(col);
			  data.syncLastModifierAccount = cursor.isNull(col = 16) ? null : cursor.getString(col);
			  data.syncLastModifierName = cursor.isNull(col = 17) ? null : cursor.getString(col);
			  data.syncLastModifierAvatar = cursor.isNull(col = 18) ? null : cursor.getString(col);
			  data.syncLastModifierAuthnId = cursor.isNull(col = 19) ? null : cursor.getString(col);
			  // The integer flag becomes a Boolean through SqlUtils.toBoolean; a NULL column gives
			  // null here, not false.
			  data.syncDirty = cursor.isNull(col = 20) ? null : SqlUtils.toBoolean(cursor.getInt(col));
			  // Another keep-on-NULL column: syncFailure is assigned only when the column holds a
			  // value.
			  if(!cursor.isNull(col = 21)) {
				data.syncFailure = cursor.getInt(col); }
			  data.syncLastStatus = cursor.isNull(col = 22) ? null : cursor.getString(col);
			  data.syncEventId = cursor.isNull(col = 23) ? null : cursor.getString(col);
			  data.syncCalendarId = cursor.isNull(col = 24) ? null : cursor.getString(col);
			}
		}
	}
}
