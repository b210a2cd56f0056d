/*
 * Converts cancelled-event-deletion records between the QuatefenContract.CancelledEventDeletion
 * entity, ContentValues and cursor rows for the cancelled_event_deletions table. fillValues writes
 * entity fields into ContentValues, applyValues copies present keys back, and the nested row
 * handler reads a row by the positions fixed in columns.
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
 * Maps cancelled_event_deletions to QuatefenContract.CancelledEventDeletion. Each row holds only _id
 * and the four sync keys listed below.
 */
public class CancelledEventDeletionDao
	extends TableDao<QuatefenContract.CancelledEventDeletion>
{
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/cancelledeventdeletion");

	/**
	 * readFromCursor reads these by index 0 to 4, so the order here and there must match.
	 */
	public static final String[] columns = {
		"_id",
		"_sync_account",
		"_sync_id",
		"_sync_event_id",
		"_sync_calendar_id"
	};

	public static final CancelledEventDeletionRowHandler rowHandler = new CancelledEventDeletionRowHandler();

	public CancelledEventDeletionDao() {
	}

	/**
	 * エンティティの持つ論理的なコンテントをContentsValuesに転換します。
	 * @param data 論理的なエンティティ
	 * @param target 変換先
	 * @param partial データ欠損を前提としてnullフィールドの追加をスキップさせる
	 * @return 値を設定した変換先
	 */
	@Override
	public ContentValues fillValues(final QuatefenContract.CancelledEventDeletion data, final ContentValues target, boolean partial) {
		// With partial false this is a full write, and null fields become SQL NULL; with partial
		// true only non-null fields go in. "_id" is written only when set, so an insert without a
		// rowId leaves the id to the database. target is filled in place and returned.
		final ContentValues values = target;
		if(data.rowId != null) {
			values.put("_id", data.rowId);
		}
		if(!partial || data.syncAccount != null) {
			values.put("_sync_account", data.syncAccount);
		}
		if(!partial || data.syncId != null) {
			values.put("_sync_id", data.syncId);
		}
		if(!partial || data.syncEventId != null) {
			values.put("_sync_event_id", data.syncEventId);
		}
		if(!partial || data.syncCalendarId != null) {
			values.put("_sync_calendar_id", data.syncCalendarId);
		}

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
	public ContentValues fillValues(final QuatefenContract.CancelledEventDeletion data, final ContentValues target, boolean partial, Set<String> fields) {
		// Adds a column-name filter: a null fields set means every column, an empty set writes
		// none, and a column needs both the partial test and membership. E.g. fields {"_sync_id"}
		// with partial false writes only "_sync_id", even when it is null.
		final ContentValues values = target;
		if(data.rowId != null
				&& (fields == null || fields.contains("_id"))) {
			values.put("_id", data.rowId);
		}
		if((!partial || data.syncAccount != null)
				&& (fields == null || fields.contains("_sync_account"))) {
			values.put("_sync_account", data.syncAccount);
		}
		if((!partial || data.syncId != null)
				&& (fields == null || fields.contains("_sync_id"))) {
			values.put("_sync_id", data.syncId);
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
	public QuatefenContract.CancelledEventDeletion applyValues(final QuatefenContract.CancelledEventDeletion data, final ContentValues values) {
		// Copies only keys present in values; a present key with a null value sets the field to
		// null, and an absent key leaves it unchanged.
		if(values.containsKey("_id")) {
			data.rowId = values.getAsLong("_id");
		}
		if(values.containsKey("_sync_account")) {
			data.syncAccount = values.getAsString("_sync_account");
		}
		if(values.containsKey("_sync_id")) {
			data.syncId = values.getAsString("_sync_id");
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
	 * Appends the id as the last path segment, e.g. id 7 gives contentUri followed by "/7".
	 */
	@Override
	public Uri getItemUri(long _id) {
		return ContentUris.withAppendedId(contentUri, _id);
	}

	@Override
	public String[] getColumns() {
		return columns;
	}

	@Override
	public EntityHandler<QuatefenContract.CancelledEventDeletion> getHandler() {
		return rowHandler;
	}
	
	@Override
	public String getTableName() {
		return "cancelled_event_deletions";
	}

	public static class CancelledEventDeletionRowHandler implements EntityHandler<QuatefenContract.CancelledEventDeletion>
	{
		@Override
		public String[] getColumns() {
			return CancelledEventDeletionDao.columns;
		}

		@Override
		public QuatefenContract.CancelledEventDeletion createEntity() {
			return newEntity();
		}

		public QuatefenContract.CancelledEventDeletion newEntity() {
			return new QuatefenContract.CancelledEventDeletion();
		}

		@Override
		public void readFromCursor(Cursor cursor, QuatefenContract.CancelledEventDeletion data) {
			{ int col = 0;
			  // Positional read that must match the columns order; rowId and syncAccount become
			  // null on SQL NULL.
			  data.rowId = cursor.isNull(col = 0) ? null : cursor.getLong(col);
			  data.syncAccount = cursor.isNull(col = 1) ? null : cursor.getString(col);
			  // Columns 2 to 4 are assigned only when non-NULL, so on a reused entity a NULL there
			  // keeps the old syncId, syncEventId or syncCalendarId.
			  if(!cursor.isNull(col = 2)) {
				data.syncId = cursor.getString(col); }
			  if(!cursor.isNull(col = 3)) {
				data.syncEventId = cursor.getString(col); }
			  if(!cursor.isNull(col = 4)) {
				data.syncCalendarId = cursor.getString(col); }
			}
		}
	}
}
