/*
 * Converts cooperation-service records between the QuatefenContract.CooperationService entity,
 * ContentValues and cursor rows for the cooperation_services table. fillValues writes entity
 * fields into ContentValues, optionally skipping nulls or keeping only named columns. applyValues
 * copies present keys back onto an entity. The nested row handler reads a row by the positions
 * fixed in columns, so that array's order is shared by every read.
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
 * Maps the cooperation_services table to QuatefenContract.CooperationService, whose rows carry
 * account, type, authn_id, priority, credential and scope.
 */
public class CooperationServiceDao
	extends TableDao<QuatefenContract.CooperationService>
{
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/cooperationservice");

	/**
	 * readFromCursor reads these by index 0 to 6, so the order here must match it. The names are
	 * also the ContentValues keys.
	 */
	public static final String[] columns = {
		"_id",
		"account",
		"type",
		"authn_id",
		"priority",
		"credential",
		"scope"
	};

	/**
	 * Single shared handler; the handler class holds no fields, so one instance serves all calls.
	 */
	public static final CooperationServiceRowHandler rowHandler = new CooperationServiceRowHandler();

	public CooperationServiceDao() {
	}

	/**
	 * エンティティの持つ論理的なコンテントをContentsValuesに転換します。
	 * @param data 論理的なエンティティ
	 * @param target 変換先
	 * @param partial データ欠損を前提としてnullフィールドの追加をスキップさせる
	 * @return 値を設定した変換先
	 */
	@Override
	public ContentValues fillValues(final QuatefenContract.CooperationService data, final ContentValues target, boolean partial) {
		// With partial false every column is written, nulls as SQL NULL; with partial true only
		// non-null fields are written, so an update keeps the other columns. "_id" is written only
		// when rowId is set, whatever partial says. target is filled in place and returned.
		final ContentValues values = target;
		if(data.rowId != null) {
			values.put("_id", data.rowId);
		}
		if(!partial || data.account != null) {
			values.put("account", data.account);
		}
		if(!partial || data.type != null) {
			values.put("type", data.type);
		}
		if(!partial || data.authnId != null) {
			values.put("authn_id", data.authnId);
		}
		if(!partial || data.priority != null) {
			values.put("priority", data.priority);
		}
		if(!partial || data.credential != null) {
			values.put("credential", data.credential);
		}
		if(!partial || data.scope != null) {
			values.put("scope", data.scope);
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
	public ContentValues fillValues(final QuatefenContract.CooperationService data, final ContentValues target, boolean partial, Set<String> fields) {
		// Same rules, plus a filter on column names such as "authn_id", not entity field names. A
		// null set admits all columns and an empty set admits none. E.g. fields {"priority"} with
		// partial true and priority null writes nothing.
		final ContentValues values = target;
		if(data.rowId != null
				&& (fields == null || fields.contains("_id"))) {
			values.put("_id", data.rowId);
		}
		if((!partial || data.account != null)
				&& (fields == null || fields.contains("account"))) {
			values.put("account", data.account);
		}
		if((!partial || data.type != null)
				&& (fields == null || fields.contains("type"))) {
			values.put("type", data.type);
		}
		if((!partial || data.authnId != null)
				&& (fields == null || fields.contains("authn_id"))) {
			values.put("authn_id", data.authnId);
		}
		if((!partial || data.priority != null)
				&& (fields == null || fields.contains("priority"))) {
			values.put("priority", data.priority);
		}
		if((!partial || data.credential != null)
				&& (fields == null || fields.contains("credential"))) {
			values.put("credential", data.credential);
		}
		if((!partial || data.scope != null)
				&& (fields == null || fields.contains("scope"))) {
			values.put("scope", data.scope);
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
	public QuatefenContract.CooperationService applyValues(final QuatefenContract.CooperationService data, final ContentValues values) {
		// Copies only keys present in values; a key present with a null value clears the field,
		// and absent keys leave fields as they were. priority is read as an Integer and the other
		// fields as strings.
		if(values.containsKey("_id")) {
			data.rowId = values.getAsLong("_id");
		}
		if(values.containsKey("account")) {
			data.account = values.getAsString("account");
		}
		if(values.containsKey("type")) {
			data.type = values.getAsString("type");
		}
		if(values.containsKey("authn_id")) {
			data.authnId = values.getAsString("authn_id");
		}
		if(values.containsKey("priority")) {
			data.priority = values.getAsInteger("priority");
		}
		if(values.containsKey("credential")) {
			data.credential = values.getAsString("credential");
		}
		if(values.containsKey("scope")) {
			data.scope = values.getAsString("scope");
		}

		return data;
	}

	@Override
	public Uri getContentUri() {
		return contentUri;
	}

	/**
	 * Appends the id as the last path segment, e.g. id 3 gives contentUri followed by "/3".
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
	public EntityHandler<QuatefenContract.CooperationService> getHandler() {
		return rowHandler;
	}
	
	@Override
	public String getTableName() {
		return "cooperation_services";
	}

	public static class CooperationServiceRowHandler implements EntityHandler<QuatefenContract.CooperationService>
	{
		@Override
		public String[] getColumns() {
			return CooperationServiceDao.columns;
		}

		@Override
		public QuatefenContract.CooperationService createEntity() {
			return newEntity();
		}

		public QuatefenContract.CooperationService newEntity() {
			return new QuatefenContract.CooperationService();
		}

		@Override
		public void readFromCursor(Cursor cursor, QuatefenContract.CooperationService data) {
			{ int col = 0;
			  // Positional read that must match the columns order; rowId and scope become null on
			  // SQL NULL.
			  data.rowId = cursor.isNull(col = 0) ? null : cursor.getLong(col);
			  // Columns 1 to 5 are assigned only when non-NULL, so on a reused entity a NULL
			  // account, type, authnId, priority or credential keeps the earlier value.
			  if(!cursor.isNull(col = 1)) {
				data.account = cursor.getString(col); }
			  if(!cursor.isNull(col = 2)) {
				data.type = cursor.getString(col); }
			  if(!cursor.isNull(col = 3)) {
				data.authnId = cursor.getString(col); }
			  if(!cursor.isNull(col = 4)) {
				data.priority = cursor.getInt(col); }
			  if(!cursor.isNull(col = 5)) {
				data.credential = cursor.getString(col); }
			  data.scope = cursor.isNull(col = 6) ? null : cursor.getString(col);
			}
		}
	}
}
