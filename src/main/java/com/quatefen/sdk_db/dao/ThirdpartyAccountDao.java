/*
 * Maps rows of the thirdparty_accounts table to QuatefenContract.ThirdpartyAccount objects and
 * back. The row handler fills an entity from a cursor by column position and converts the integer
 * syncable column through SqlUtils.toBoolean. fillValues writes syncable as 1 or 0, and
 * applyValues turns a syncable key back into a Boolean by comparing it with 0. excludeNull chooses
 * between writing null fields as NULL and leaving them out. The second fillValues also limits
 * output to a named column set.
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
 * サード・パーティ・サービスアカウント.
 */
public class ThirdpartyAccountDao extends TableDao<QuatefenContract.ThirdpartyAccount> {

	/**
	 * populateFromCursor reads these by index 0 to 7, so this order must match its reads.
	 */
	public final static String[] columns = {
		"_id"
		, "service_id"
		, "user_id"
		, "credential"
		, "scope"
		, "syncable"
		, "priority"
		, "user_attribute"
	};

	public static class ThirdpartyAccountRowHandler implements EntityHandler {
		@Override
		public String[] getColumns() {
			return columns;
		}

		public QuatefenContract.ThirdpartyAccount createEntity() {
			return new QuatefenContract.ThirdpartyAccount();
		}

		/**
		 * NULL in _id, scope, syncable or user_attribute sets that field to null, but NULL in
		 * service_id, user_id, credential or priority is skipped. So an entity filled from one row
		 * and then another keeps the earlier row's values in those four fields wherever the later
		 * row is NULL.
		 */
		public void populateFromCursor(Cursor crs, QuatefenContract.ThirdpartyAccount en) {

			// _id
			en.rowId = crs.isNull(0) ? null : Long.valueOf(crs.getLong(0));

			// service_id
			if (!crs.isNull(1)) {
				en.serviceId = crs.getString(1);
			}

			// user_id
			if (!crs.isNull(2)) {
				en.userId = crs.getString(2);
			}

			// credential
			if (!crs.isNull(3)) {
				en.credential = crs.getString(3);
			}

			// scope
			en.scope = crs.isNull(4) ? null : crs.getString(4);

			// syncable
			en.syncable = crs.isNull(5) ? null : Boolean.valueOf(SqlUtils.toBoolean(crs.getInt(5)));

			// priority
			if (!crs.isNull(6)) {
				// A NULL priority leaves the value the entity already holds rather than setting
				// null.
				en.priority = crs.getInt(6);
			}

			// user_attribute
			en.userAttribute = !crs.isNull(7) ? crs.getString(7) : null;
		}

		@Override
		public void readFromCursor(Cursor crs, Object en) {
			this.populateFromCursor(crs, (QuatefenContract.ThirdpartyAccount)en);
		}

		public Object newInstance() {
			return this.createEntity();
		}
	}

	public final static ThirdpartyAccountRowHandler rowHandler = new ThirdpartyAccountRowHandler();

	/**
	 * The URI path thirdpartyaccount differs from the table name thirdparty_accounts returned by
	 * getTableName.
	 */
	public final static Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/thirdpartyaccount");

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
		return "thirdparty_accounts";
	}
	
	@Override
	public String[] getColumns() {
		return columns;
	}

	@Override
	public ContentValues fillValues(QuatefenContract.ThirdpartyAccount value, ContentValues values, boolean excludeNull) {
		if (value.rowId != null) {
			values.put("_id", value.rowId);
		}
		if (excludeNull == false || value.serviceId != null) {
			values.put("service_id", value.serviceId);
		}
		if (excludeNull == false || value.userId != null) {
			values.put("user_id", value.userId);
		}
		if (excludeNull == false || value.credential != null) {
			values.put("credential", value.credential);
		}
		if (excludeNull == false || value.scope != null) {
			values.put("scope", value.scope);
		}
		if (excludeNull == false || value.syncable != null) {
			// When excludeNull is false, a null syncable is stored as 0 rather than NULL. The
			// stored value then cannot be told apart from false.
			values.put("syncable", value.syncable != null && value.syncable ? 1 : 0);
		}
		if (excludeNull == false || value.priority != null) {
			// priority may be null here, and in that case an explicit NULL is written.
			values.put("priority", value.priority);
		}
		if (excludeNull == false || value.userAttribute != null) {
			values.put("user_attribute", value.userAttribute);
		}
		return values;
	}

	/**
	 * Same conversions as the three-argument form, plus the column filter, where null columns
	 * means all columns. For example, columns {syncable} with syncable null and excludeNull false
	 * yields just syncable = 0.
	 */
	@Override
	public ContentValues fillValues(QuatefenContract.ThirdpartyAccount value, ContentValues values, boolean excludeNull,
			Set<String> columns) {
		if (value.rowId != null && (columns == null || columns.contains("_id")))
			values.put("_id", value.rowId);
		if ((excludeNull == false || value.serviceId != null) && (columns == null || columns.contains("service_id")))
			values.put("service_id", value.serviceId);
		if ((excludeNull == false || value.userId != null) && (columns == null || columns.contains("user_id")))
			values.put("user_id", value.userId);
		if ((excludeNull == false || value.credential != null) && (columns == null || columns.contains("credential")))
			values.put("credential", value.credential);
		if ((excludeNull == false || value.scope != null) && (columns == null || columns.contains("scope")))
			values.put("scope", value.scope);
		if ((excludeNull == false || value.syncable != null) && (columns == null || columns.contains("syncable")))
			values.put("syncable", value.syncable != null && value.syncable ? 1 : 0);
		if ((excludeNull == false || value.priority != null) && (columns == null || columns.contains("priority")))
			values.put("priority", value.priority);
		if ((excludeNull == false || value.userAttribute != null) && (columns == null || columns.contains("user_attribute")))
			values.put("user_attribute", value.userAttribute);
		return values;
	}
	
	@Override
	public QuatefenContract.ThirdpartyAccount applyValues(QuatefenContract.ThirdpartyAccount value, ContentValues values) {
		// Only keys present in values change the entity; a present key holding null sets the
		// String, Long and Integer fields to null.
		if (values.containsKey("_id")) value.rowId = values.getAsLong("_id");
		if (values.containsKey("service_id")) value.serviceId = values.getAsString("service_id");
		if (values.containsKey("user_id")) value.userId = values.getAsString("user_id");
		if (values.containsKey("credential")) value.credential = values.getAsString("credential");
		if (values.containsKey("scope")) value.scope = values.getAsString("scope");
		// A present key with a null or 0 value gives false, and any other number gives true (2
		// gives true). So syncable never becomes null here.
		if (values.containsKey("syncable")) value.syncable = values.getAsInteger("syncable") != null && values.getAsInteger("syncable") != 0;
		if (values.containsKey("priority")) value.priority = values.getAsInteger("priority");
		if (values.containsKey("user_attribute")) value.userAttribute = values.getAsString("user_attribute");
		return value;
	}

	/**
	 * The same static rowHandler is returned on every call.
	 */
	@Override
	public EntityHandler<QuatefenContract.ThirdpartyAccount> getHandler() {
		return rowHandler;
	}
}
