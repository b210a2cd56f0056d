/*
 * Maps Calendar entities to and from rows of the calendars table, which is also exposed through a
 * content URI ending in a calendar path. fillValues turns an entity into ContentValues for
 * writing, either with every column or, in partial mode, with only the non-null fields, optionally
 * narrowed further to a set of column names. applyValues goes the other way, copying a
 * ContentValues onto an existing entity one key at a time. Reading from a cursor goes through the
 * static CalendarRowHandler: createEntity builds an empty Calendar and readFromCursor fills it by
 * fixed column index. That index lookup only works when the cursor's projection is the columns
 * array in its declared order, so that array is the state every reader depends on.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.Calendar;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Set;

/**
 * TableDao is parameterised with Calendar. Each override here supplies one table-specific piece
 * (URI, column list, table name, value mapping, row handler), all built from the static fields
 * declared first.
 */
public class CalendarDao extends TableDao<Calendar> {
	/**
	 * The URI is built once from the contract's authority and the fixed path "/calendar".
	 * getContentUri and getItemUri both start from this instance.
	 */
	public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendar");
	/**
	 * The comment index beside each name is the cursor position readCalendar reads it from.
	 * Inserting, removing or reordering an entry without updating readCalendar would shift every
	 * later field onto the wrong column. The array has 59 entries, positions 0 to 58, and the
	 * handler's getColumns returns this same array.
	 */
	public static final String[] columns = new String[] {
		"_id",                                 /* 0 */
		"cid",                                 /* 1 */
		"product_id",                          /* 2 */
		"main",                                /* 3 */
		"open",                                /* 4 */
		"mine",                                /* 5 */
		"shared",                              /* 6 */
		"invited",                             /* 7 */
		"subscribing",                         /* 8 */
		"can_modify",                          /* 9 */
		"can_delete",                          /* 10 */
		"can_manage_acl",                      /* 11 */
		"can_create_events",                   /* 12 */
		"protect_style",                       /* 13 */
		"owner_account",                       /* 14 */
		"owner_name",                          /* 15 */
		"owner_avatar",                        /* 16 */
		"owner_authn_id",                      /* 17 */
		"name",                                /* 18 */
		"summary",                             /* 19 */
		"permission",                          /* 20 */
		"events_timezone",                     /* 21 */
		"events_calendar_scale",               /* 22 */
		"event_tags",                          /* 23 */
		"referred",                            /* 24 */
		"type",                                /* 25 */
		"extension",                           /* 26 */
		"_sync_account",                       /* 27 */
		"_sync_id",                            /* 28 */
		"_sync_created",                       /* 29 */
		"_sync_creator_account",               /* 30 */
		"_sync_creator_name",                  /* 31 */
		"_sync_creator_avatar",                /* 32 */
		"_sync_creator_authn_id",              /* 33 */
		"_sync_last_modified",                 /* 34 */
		"_sync_last_modifier_account",         /* 35 */
		"_sync_last_modifier_name",            /* 36 */
		"_sync_last_modifier_avatar",          /* 37 */
		"_sync_last_modifier_authn_id",        /* 38 */
		"_sync_dirty",                         /* 39 */
		"_sync_failure",                       /* 40 */
		"_sync_last_status",                   /* 41 */
		"_calendar_invitation_next_sync_token",/* 42 */
		"_event_next_sync_token",              /* 43 */
		"_cancelled_event_next_sync_token",    /* 44 */
		"thirdparty_service_id",               /* 45 */
		"thirdparty_user_id",                  /* 46 */
		"_thirdparty_sync_etag",               /* 47 */
		"_thirdparty_sync_last_modified",      /* 48 */
		"_thirdparty_sync_data1",              /* 49 */
		"_thirdparty_sync_data2",              /* 50 */
		"_thirdparty_sync_data3",              /* 51 */
		"_thirdparty_sync_data4",              /* 52 */
		"_thirdparty_sync_data5",              /* 53 */
		"_thirdparty_sync_data6",              /* 54 */
		"_thirdparty_sync_data7",              /* 55 */
		"_thirdparty_sync_data8",              /* 56 */
		"_thirdparty_sync_data9",              /* 57 */
		"_thirdparty_sync_data10",             /* 58 */
	};
	/**
	 * A single static instance is enough because CalendarRowHandler has no fields. Every
	 * CalendarDao returns this same object from getHandler.
	 */
	public static final CalendarRowHandler rowHandler = new CalendarRowHandler();

	@Override
	public Uri getContentUri() {
		return contentUri;
	}

	/**
	 * Appends the row id as the last path segment. For example, id 42 gives the content URI
	 * followed by "/42".
	 */
	@Override
	public Uri getItemUri(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}

	// When partial is set, null fields are skipped; _id is only written when present.
	@Override
	public ContentValues fillValues(Calendar entity, ContentValues values, boolean partial) {
		// The _id check ignores partial entirely. A null rowId produces no _id key even in full
		// mode, so a full fill with rowId null yields 58 keys, and one with rowId set yields all
		// 59.
		if (entity.rowId != null) {
			values.put("_id", entity.rowId);
		}
		// In full mode a null cid is still written, as an explicit null value under "cid". That
		// overwrites the column rather than leaving it out.
		if (!partial || entity.cid != null) {
			values.put("cid", entity.cid);
		}
		if (!partial || entity.productId != null) {
			values.put("product_id", entity.productId);
		}
		// For main, open, mine, shared, invited, subscribing, protect_style and _sync_dirty, a
		// null field becomes 0 in full mode rather than null. For example, main null with partial
		// false puts main=0, while partial true leaves the key out.
		if (!partial || entity.main != null) {
			values.put("main", (entity.main != null && (entity.main) == true) ? 1 : 0);
		}
		if (!partial || entity.open != null) {
			values.put("open", (entity.open != null && (entity.open) == true) ? 1 : 0);
		}
		if (!partial || entity.mine != null) {
			values.put("mine", (entity.mine != null && (entity.mine) == true) ? 1 : 0);
		}
		if (!partial || entity.shared != null) {
			values.put("shared", (entity.shared != null && (entity.shared) == true) ? 1 : 0);
		}
		if (!partial || entity.invited != null) {
			values.put("invited", (entity.invited != null && (entity.invited) == true) ? 1 : 0);
		}
		if (!partial || entity.subscribing != null) {
			values.put("subscribing", (entity.subscribing != null && (entity.subscribing) == true) ? 1 : 0);
		}
		// The four can_* columns keep null as null instead of collapsing it to 0. Non-null values
		// are converted through SqlUtils.booleanToInt, so these columns can hold three states
		// where main and its group hold two.
		if (!partial || entity.canModify != null) {
			values.put("can_modify", entity.canModify == null ? null : SqlUtils.booleanToInt(entity.canModify));
		}
		if (!partial || entity.canDelete != null) {
			values.put("can_delete", entity.canDelete == null ? null : SqlUtils.booleanToInt(entity.canDelete));
		}
		if (!partial || entity.canManageAcl != null) {
			values.put("can_manage_acl", entity.canManageAcl == null ? null : SqlUtils.booleanToInt(entity.canManageAcl));
		}
		if (!partial || entity.canCreateEvents != null) {
			values.put("can_create_events", entity.canCreateEvents == null ? null : SqlUtils.booleanToInt(entity.canCreateEvents));
		}
		if (!partial || entity.protectStyle != null) {
			values.put("protect_style", (entity.protectStyle != null && (entity.protectStyle) == true) ? 1 : 0);
		}
		if (!partial || entity.ownerAccount != null) {
			values.put("owner_account", entity.ownerAccount);
		}
		if (!partial || entity.ownerName != null) {
			values.put("owner_name", entity.ownerName);
		}
		if (!partial || entity.ownerAvatar != null) {
			values.put("owner_avatar", entity.ownerAvatar);
		}
		if (!partial || entity.ownerAuthnId != null) {
			values.put("owner_authn_id", entity.ownerAuthnId);
		}
		if (!partial || entity.name != null) {
			values.put("name", entity.name);
		}
		if (!partial || entity.summary != null) {
			values.put("summary", entity.summary);
		}
		if (!partial || entity.permission != null) {
			values.put("permission", entity.permission);
		}
		if (!partial || entity.eventsTimezone != null) {
			values.put("events_timezone", entity.eventsTimezone);
		}
		if (!partial || entity.eventsCalendarScale != null) {
			values.put("events_calendar_scale", entity.eventsCalendarScale);
		}
		if (!partial || entity.eventTags != null) {
			values.put("event_tags", entity.eventTags);
		}
		// referred is stored as it stands. readCalendar reads this column back with getLong, and
		// applyValues reads it with getAsLong.
		if (!partial || entity.referred != null) {
			values.put("referred", entity.referred);
		}
		if (!partial || entity.type != null) {
			values.put("type", entity.type);
		}
		if (!partial || entity.extension != null) {
			values.put("extension", entity.extension);
		}
		if (!partial || entity.syncAccount != null) {
			values.put("_sync_account", entity.syncAccount);
		}
		if (!partial || entity.syncId != null) {
			values.put("_sync_id", entity.syncId);
		}
		if (!partial || entity.syncCreated != null) {
			values.put("_sync_created", entity.syncCreated);
		}
		if (!partial || entity.syncCreatorAccount != null) {
			values.put("_sync_creator_account", entity.syncCreatorAccount);
		}
		if (!partial || entity.syncCreatorName != null) {
			values.put("_sync_creator_name", entity.syncCreatorName);
		}
		if (!partial || entity.syncCreatorAvatar != null) {
			values.put("_sync_creator_avatar", entity.syncCreatorAvatar);
		}
		if (!partial || entity.syncCreatorAuthnId != null) {
			values.put("_sync_creator_authn_id", entity.syncCreatorAuthnId);
		}
		if (!partial || entity.syncLastModified != null) {
			values.put("_sync_last_modified", entity.syncLastModified);
		}
		if (!partial || entity.syncLastModifierAccount != null) {
			values.put("_sync_last_modifier_account", entity.syncLastModifierAccount);
		}
		if (!partial || entity.syncLastModifierName != null) {
			values.put("_sync_last_modifier_name", entity.syncLastModifierName);
		}
		if (!partial || entity.syncLastModifierAvatar != null) {
			values.put("_sync_last_modifier_avatar", entity.syncLastModifierAvatar);
		}
		if (!partial || entity.syncLastModifierAuthnId != null) {
			values.put("_sync_last_modifier_authn_id", entity.syncLastModifierAuthnId);
		}
		// _sync_dirty uses the same 1-or-0 rule as main. A null syncDirty in full mode is
		// therefore written as 0, not as null.
		if (!partial || entity.syncDirty != null) {
			values.put("_sync_dirty", (entity.syncDirty != null && (entity.syncDirty) == true) ? 1 : 0);
		}
		if (!partial || entity.syncFailure != null) {
			values.put("_sync_failure", entity.syncFailure);
		}
		if (!partial || entity.syncLastStatus != null) {
			values.put("_sync_last_status", entity.syncLastStatus);
		}
		// The entity field named owner is the one stored under
		// _calendar_invitation_next_sync_token. The two fillValues methods, applyValues and
		// readCalendar all use this same pairing, so they round-trip consistently.
		if (!partial || entity.owner != null) {
			values.put("_calendar_invitation_next_sync_token", entity.owner);
		}
		if (!partial || entity.eventNextSyncToken != null) {
			values.put("_event_next_sync_token", entity.eventNextSyncToken);
		}
		if (!partial || entity.cancelledEventNextSyncToken != null) {
			values.put("_cancelled_event_next_sync_token", entity.cancelledEventNextSyncToken);
		}
		if (!partial || entity.thirdpartyServiceId != null) {
			values.put("thirdparty_service_id", entity.thirdpartyServiceId);
		}
		if (!partial || entity.thirdpartyUserId != null) {
			values.put("thirdparty_user_id", entity.thirdpartyUserId);
		}
		if (!partial || entity.thirdpartySyncEtag != null) {
			values.put("_thirdparty_sync_etag", entity.thirdpartySyncEtag);
		}
		if (!partial || entity.thirdpartySyncLastModified != null) {
			values.put("_thirdparty_sync_last_modified", entity.thirdpartySyncLastModified);
		}
		if (!partial || entity.thirdpartySyncData1 != null) {
			values.put("_thirdparty_sync_data1", entity.thirdpartySyncData1);
		}
		if (!partial || entity.thirdpartySyncData2 != null) {
			values.put("_thirdparty_sync_data2", entity.thirdpartySyncData2);
		}
		if (!partial || entity.thirdpartySyncData3 != null) {
			values.put("_thirdparty_sync_data3", entity.thirdpartySyncData3);
		}
		if (!partial || entity.thirdpartySyncData4 != null) {
			values.put("_thirdparty_sync_data4", entity.thirdpartySyncData4);
		}
		if (!partial || entity.thirdpartySyncData5 != null) {
			values.put("_thirdparty_sync_data5", entity.thirdpartySyncData5);
		}
		if (!partial || entity.thirdpartySyncData6 != null) {
			values.put("_thirdparty_sync_data6", entity.thirdpartySyncData6);
		}
		if (!partial || entity.thirdpartySyncData7 != null) {
			values.put("_thirdparty_sync_data7", entity.thirdpartySyncData7);
		}
		if (!partial || entity.thirdpartySyncData8 != null) {
			values.put("_thirdparty_sync_data8", entity.thirdpartySyncData8);
		}
		if (!partial || entity.thirdpartySyncData9 != null) {
			values.put("_thirdparty_sync_data9", entity.thirdpartySyncData9);
		}
		if (!partial || entity.thirdpartySyncData10 != null) {
			values.put("_thirdparty_sync_data10", entity.thirdpartySyncData10);
		}
		// The caller's values object is filled in place and returned. Any keys it already held and
		// this method did not write stay as they were; a partial fill over a reused ContentValues
		// can therefore carry earlier entries along.
		return values;
	}

	/**
	 * This follows the same partial rules as toContentValues. A column is written only when it
	 * passes the partial test and the filter. For example, with partial true, a non-null cid
	 * and a set of {"name"}, "cid" is still left out.
	 */
	@Override
	public ContentValues fillValues(Calendar entity, ContentValues values, boolean partial, Set<String> columns) {
		// A null columns set means no filtering, so this overload then behaves exactly like the
		// three-argument one. An empty set makes every test fail and returns values unchanged.
		if (entity.rowId != null && (columns == null || columns.contains("_id"))) {
			values.put("_id", entity.rowId);
		}
		// Both tests must pass. For example, with partial false, a null cid and a filter of
		// {"cid"}, cid=null is written; with a filter of {"name"}, nothing is written for cid.
		if ((!partial || entity.cid != null) && (columns == null || columns.contains("cid"))) {
			values.put("cid", entity.cid);
		}
		if ((!partial || entity.productId != null) && (columns == null || columns.contains("product_id"))) {
			values.put("product_id", entity.productId);
		}
		// The boolean group keeps its 0-for-null rule here. So with partial false and "main" in
		// the filter, a null main is still written as 0.
		if ((!partial || entity.main != null) && (columns == null || columns.contains("main"))) {
			values.put("main", (entity.main != null && (entity.main) == true) ? 1 : 0);
		}
		if ((!partial || entity.open != null) && (columns == null || columns.contains("open"))) {
			values.put("open", (entity.open != null && (entity.open) == true) ? 1 : 0);
		}
		if ((!partial || entity.mine != null) && (columns == null || columns.contains("mine"))) {
			values.put("mine", (entity.mine != null && (entity.mine) == true) ? 1 : 0);
		}
		if ((!partial || entity.shared != null) && (columns == null || columns.contains("shared"))) {
			values.put("shared", (entity.shared != null && (entity.shared) == true) ? 1 : 0);
		}
		if ((!partial || entity.invited != null) && (columns == null || columns.contains("invited"))) {
			values.put("invited", (entity.invited != null && (entity.invited) == true) ? 1 : 0);
		}
		if ((!partial || entity.subscribing != null) && (columns == null || columns.contains("subscribing"))) {
			values.put("subscribing", (entity.subscribing != null && (entity.subscribing) == true) ? 1 : 0);
		}
		// As in the unfiltered overload, the can_* columns pass null through untouched and convert
		// non-null values with SqlUtils.booleanToInt.
		if ((!partial || entity.canModify != null) && (columns == null || columns.contains("can_modify"))) {
			values.put("can_modify", entity.canModify == null ? null : SqlUtils.booleanToInt(entity.canModify));
		}
		if ((!partial || entity.canDelete != null) && (columns == null || columns.contains("can_delete"))) {
			values.put("can_delete", entity.canDelete == null ? null : SqlUtils.booleanToInt(entity.canDelete));
		}
		if ((!partial || entity.canManageAcl != null) && (columns == null || columns.contains("can_manage_acl"))) {
			values.put("can_manage_acl", entity.canManageAcl == null ? null : SqlUtils.booleanToInt(entity.canManageAcl));
		}
		if ((!partial || entity.canCreateEvents != null) && (columns == null || columns.contains("can_create_events"))) {
			values.put("can_create_events", entity.canCreateEvents == null ? null : SqlUtils.booleanToInt(entity.canCreateEvents));
		}
		if ((!partial || entity.protectStyle != null) && (columns == null || columns.contains("protect_style"))) {
			values.put("protect_style", (entity.protectStyle != null && (entity.protectStyle) == true) ? 1 : 0);
		}
		if ((!partial || entity.ownerAccount != null) && (columns == null || columns.contains("owner_account"))) {
			values.put("owner_account", entity.ownerAccount);
		}
		if ((!partial || entity.ownerName != null) && (columns == null || columns.contains("owner_name"))) {
			values.put("owner_name", entity.ownerName);
		}
		if ((!partial || entity.ownerAvatar != null) && (columns == null || columns.contains("owner_avatar"))) {
			values.put("owner_avatar", entity.ownerAvatar);
		}
		if ((!partial || entity.ownerAuthnId != null) && (columns == null || columns.contains("owner_authn_id"))) {
			values.put("owner_authn_id", entity.ownerAuthnId);
		}
		if ((!partial || entity.name != null) && (columns == null || columns.contains("name"))) {
			values.put("name", entity.name);
		}
		if ((!partial || entity.summary != null) && (columns == null || columns.contains("summary"))) {
			values.put("summary", entity.summary);
		}
		if ((!partial || entity.permission != null) && (columns == null || columns.contains("permission"))) {
			values.put("permission", entity.permission);
		}
		if ((!partial || entity.eventsTimezone != null) && (columns == null || columns.contains("events_timezone"))) {
			values.put("events_timezone", entity.eventsTimezone);
		}
		if ((!partial || entity.eventsCalendarScale != null) && (columns == null || columns.contains("events_calendar_scale"))) {
			values.put("events_calendar_scale", entity.eventsCalendarScale);
		}
		if ((!partial || entity.eventTags != null) && (columns == null || columns.contains("event_tags"))) {
			values.put("event_tags", entity.eventTags);
		}
		if ((!partial || entity.referred != null) && (columns == null || columns.contains("referred"))) {
			values.put("referred", entity.referred);
		}
		if ((!partial || entity.type != null) && (columns == null || columns.contains("type"))) {
			values.put("type", entity.type);
		}
		if ((!partial || entity.extension != null) && (columns == null || columns.contains("extension"))) {
			values.put("extension", entity.extension);
		}
		if ((!partial || entity.syncAccount != null) && (columns == null || columns.contains("_sync_account"))) {
			values.put("_sync_account", entity.syncAccount);
		}
		if ((!partial || entity.syncId != null) && (columns == null || columns.contains("_sync_id"))) {
			values.put("_sync_id", entity.syncId);
		}
		if ((!partial || entity.syncCreated != null) && (columns == null || columns.contains("_sync_created"))) {
			values.put("_sync_created", entity.syncCreated);
		}
		if ((!partial || entity.syncCreatorAccount != null) && (columns == null || columns.contains("_sync_creator_account"))) {
			values.put("_sync_creator_account", entity.syncCreatorAccount);
		}
		if ((!partial || entity.syncCreatorName != null) && (columns == null || columns.contains("_sync_creator_name"))) {
			values.put("_sync_creator_name", entity.syncCreatorName);
		}
		if ((!partial || entity.syncCreatorAvatar != null) && (columns == null || columns.contains("_sync_creator_avatar"))) {
			values.put("_sync_creator_avatar", entity.syncCreatorAvatar);
		}
		if ((!partial || entity.syncCreatorAuthnId != null) && (columns == null || columns.contains("_sync_creator_authn_id"))) {
			values.put("_sync_creator_authn_id", entity.syncCreatorAuthnId);
		}
		if ((!partial || entity.syncLastModified != null) && (columns == null || columns.contains("_sync_last_modified"))) {
			values.put("_sync_last_modified", entity.syncLastModified);
		}
		if ((!partial || entity.syncLastModifierAccount != null) && (columns == null || columns.contains("_sync_last_modifier_account"))) {
			values.put("_sync_last_modifier_account", entity.syncLastModifierAccount);
		}
		if ((!partial || entity.syncLastModifierName != null) && (columns == null || columns.contains("_sync_last_modifier_name"))) {
			values.put("_sync_last_modifier_name", entity.syncLastModifierName);
		}
		if ((!partial || entity.syncLastModifierAvatar != null) && (columns == null || columns.contains("_sync_last_modifier_avatar"))) {
			values.put("_sync_last_modifier_avatar", entity.syncLastModifierAvatar);
		}
		if ((!partial || entity.syncLastModifierAuthnId != null) && (columns == null || columns.contains("_sync_last_modifier_authn_id"))) {
			values.put("_sync_last_modifier_authn_id", entity.syncLastModifierAuthnId);
		}
		if ((!partial || entity.syncDirty != null) && (columns == null || columns.contains("_sync_dirty"))) {
			values.put("_sync_dirty", (entity.syncDirty != null && (entity.syncDirty) == true) ? 1 : 0);
		}
		if ((!partial || entity.syncFailure != null) && (columns == null || columns.contains("_sync_failure"))) {
			values.put("_sync_failure", entity.syncFailure);
		}
		if ((!partial || entity.syncLastStatus != null) && (columns == null || columns.contains("_sync_last_status"))) {
			values.put("_sync_last_status", entity.syncLastStatus);
		}
		// The filter must name the column, _calendar_invitation_next_sync_token, not the field,
		// for owner to be written.
		if ((!partial || entity.owner != null) && (columns == null || columns.contains("_calendar_invitation_next_sync_token"))) {
			values.put("_calendar_invitation_next_sync_token", entity.owner);
		}
		if ((!partial || entity.eventNextSyncToken != null) && (columns == null || columns.contains("_event_next_sync_token"))) {
			values.put("_event_next_sync_token", entity.eventNextSyncToken);
		}
		if ((!partial || entity.cancelledEventNextSyncToken != null) && (columns == null || columns.contains("_cancelled_event_next_sync_token"))) {
			values.put("_cancelled_event_next_sync_token", entity.cancelledEventNextSyncToken);
		}
		if ((!partial || entity.thirdpartyServiceId != null) && (columns == null || columns.contains("thirdparty_service_id"))) {
			values.put("thirdparty_service_id", entity.thirdpartyServiceId);
		}
		if ((!partial || entity.thirdpartyUserId != null) && (columns == null || columns.contains("thirdparty_user_id"))) {
			values.put("thirdparty_user_id", entity.thirdpartyUserId);
		}
		if ((!partial || entity.thirdpartySyncEtag != null) && (columns == null || columns.contains("_thirdparty_sync_etag"))) {
			values.put("_thirdparty_sync_etag", entity.thirdpartySyncEtag);
		}
		if ((!partial || entity.thirdpartySyncLastModified != null) && (columns == null || columns.contains("_thirdparty_sync_last_modified"))) {
			values.put("_thirdparty_sync_last_modified", entity.thirdpartySyncLastModified);
		}
		if ((!partial || entity.thirdpartySyncData1 != null) && (columns == null || columns.contains("_thirdparty_sync_data1"))) {
			values.put("_thirdparty_sync_data1", entity.thirdpartySyncData1);
		}
		if ((!partial || entity.thirdpartySyncData2 != null) && (columns == null || columns.contains("_thirdparty_sync_data2"))) {
			values.put("_thirdparty_sync_data2", entity.thirdpartySyncData2);
		}
		if ((!partial || entity.thirdpartySyncData3 != null) && (columns == null || columns.contains("_thirdparty_sync_data3"))) {
			values.put("_thirdparty_sync_data3", entity.thirdpartySyncData3);
		}
		if ((!partial || entity.thirdpartySyncData4 != null) && (columns == null || columns.contains("_thirdparty_sync_data4"))) {
			values.put("_thirdparty_sync_data4", entity.thirdpartySyncData4);
		}
		if ((!partial || entity.thirdpartySyncData5 != null) && (columns == null || columns.contains("_thirdparty_sync_data5"))) {
			values.put("_thirdparty_sync_data5", entity.thirdpartySyncData5);
		}
		if ((!partial || entity.thirdpartySyncData6 != null) && (columns == null || columns.contains("_thirdparty_sync_data6"))) {
			values.put("_thirdparty_sync_data6", entity.thirdpartySyncData6);
		}
		if ((!partial || entity.thirdpartySyncData7 != null) && (columns == null || columns.contains("_thirdparty_sync_data7"))) {
			values.put("_thirdparty_sync_data7", entity.thirdpartySyncData7);
		}
		if ((!partial || entity.thirdpartySyncData8 != null) && (columns == null || columns.contains("_thirdparty_sync_data8"))) {
			values.put("_thirdparty_sync_data8", entity.thirdpartySyncData8);
		}
		if ((!partial || entity.thirdpartySyncData9 != null) && (columns == null || columns.contains("_thirdparty_sync_data9"))) {
			values.put("_thirdparty_sync_data9", entity.thirdpartySyncData9);
		}
		if ((!partial || entity.thirdpartySyncData10 != null) && (columns == null || columns.contains("_thirdparty_sync_data10"))) {
			values.put("_thirdparty_sync_data10", entity.thirdpartySyncData10);
		}
		// Returns the same values instance that was passed in, with only the entries that passed
		// both tests added.
		return values;
	}

	@Override
	public Calendar applyValues(Calendar entity, ContentValues values) {
		// Only keys present in values are applied, and every other field keeps its current value.
		// This differs from readCalendar, which overwrites every field, including setting absent
		// data to null.
		if (values.containsKey("_id")) {
			// A present _id whose value getAsLong cannot convert sets rowId to null rather than
			// leaving it unchanged.
			entity.rowId = values.getAsLong("_id");
		}
		if (values.containsKey("cid")) {
			entity.cid = values.getAsString("cid");
		}
		if (values.containsKey("product_id")) {
			entity.productId = values.getAsString("product_id");
		}
		if (values.containsKey("main")) {
			// A present key holding null, or a value getAsInteger cannot read, becomes false
			// rather than null. The same applies to open, mine, shared, invited, subscribing,
			// protect_style and _sync_dirty. For example, main=null gives main=false.
			entity.main = (values.getAsInteger("main") != null && values.getAsInteger("main") != 0) ? true : false;
		}
		if (values.containsKey("open")) {
			entity.open = (values.getAsInteger("open") != null && values.getAsInteger("open") != 0) ? true : false;
		}
		if (values.containsKey("mine")) {
			entity.mine = (values.getAsInteger("mine") != null && values.getAsInteger("mine") != 0) ? true : false;
		}
		if (values.containsKey("shared")) {
			entity.shared = (values.getAsInteger("shared") != null && values.getAsInteger("shared") != 0) ? true : false;
		}
		if (values.containsKey("invited")) {
			entity.invited = (values.getAsInteger("invited") != null && values.getAsInteger("invited") != 0) ? true : false;
		}
		if (values.containsKey("subscribing")) {
			entity.subscribing = (values.getAsInteger("subscribing") != null && values.getAsInteger("subscribing") != 0) ? true : false;
		}
		if (values.containsKey("can_modify")) {
			// Unlike main, a present can_modify key holding null sets canModify to null, not
			// false. For example, can_modify=0 gives false, 5 gives true, and null gives null; the
			// other can_* keys below follow the same rule.
			entity.canModify = values.getAsInteger("can_modify") == null ? null : (values.getAsInteger("can_modify") != 0);
		}
		if (values.containsKey("can_delete")) {
			entity.canDelete = values.getAsInteger("can_delete") == null ? null : (values.getAsInteger("can_delete") != 0);
		}
		if (values.containsKey("can_manage_acl")) {
			entity.canManageAcl = values.getAsInteger("can_manage_acl") == null ? null : (values.getAsInteger("can_manage_acl") != 0);
		}
		if (values.containsKey("can_create_events")) {
			entity.canCreateEvents = values.getAsInteger("can_create_events") == null ? null : (values.getAsInteger("can_create_events") != 0);
		}
		if (values.containsKey("protect_style")) {
			entity.protectStyle = (values.getAsInteger("protect_style") != null && values.getAsInteger("protect_style") != 0) ? true : false;
		}
		if (values.containsKey("owner_account")) {
			entity.ownerAccount = values.getAsString("owner_account");
		}
		if (values.containsKey("owner_name")) {
			entity.ownerName = values.getAsString("owner_name");
		}
		if (values.containsKey("owner_avatar")) {
			entity.ownerAvatar = values.getAsString("owner_avatar");
		}
		if (values.containsKey("owner_authn_id")) {
			entity.ownerAuthnId = values.getAsString("owner_authn_id");
		}
		if (values.containsKey("name")) {
			entity.name = values.getAsString("name");
		}
		if (values.containsKey("summary")) {
			entity.summary = values.getAsString("summary");
		}
		if (values.containsKey("permission")) {
			entity.permission = values.getAsString("permission");
		}
		if (values.containsKey("events_timezone")) {
			entity.eventsTimezone = values.getAsString("events_timezone");
		}
		if (values.containsKey("events_calendar_scale")) {
			entity.eventsCalendarScale = values.getAsString("events_calendar_scale");
		}
		if (values.containsKey("event_tags")) {
			entity.eventTags = values.getAsString("event_tags");
		}
		if (values.containsKey("referred")) {
			// referred, _sync_created and _sync_last_modified are read as longs. A present key
			// holding null clears the field to null.
			entity.referred = values.getAsLong("referred");
		}
		if (values.containsKey("type")) {
			entity.type = values.getAsString("type");
		}
		if (values.containsKey("extension")) {
			entity.extension = values.getAsString("extension");
		}
		if (values.containsKey("_sync_account")) {
			entity.syncAccount = values.getAsString("_sync_account");
		}
		if (values.containsKey("_sync_id")) {
			entity.syncId = values.getAsString("_sync_id");
		}
		if (values.containsKey("_sync_created")) {
			entity.syncCreated = values.getAsLong("_sync_created");
		}
		if (values.containsKey("_sync_creator_account")) {
			entity.syncCreatorAccount = values.getAsString("_sync_creator_account");
		}
		if (values.containsKey("_sync_creator_name")) {
			entity.syncCreatorName = values.getAsString("_sync_creator_name");
		}
		if (values.containsKey("_sync_creator_avatar")) {
			entity.syncCreatorAvatar = values.getAsString("_sync_creator_avatar");
		}
		if (values.containsKey("_sync_creator_authn_id")) {
			entity.syncCreatorAuthnId = values.getAsString("_sync_creator_authn_id");
		}
		if (values.containsKey("_sync_last_modified")) {
			entity.syncLastModified = values.getAsLong("_sync_last_modified");
		}
		if (values.containsKey("_sync_last_modifier_account")) {
			entity.syncLastModifierAccount = values.getAsString("_sync_last_modifier_account");
		}
		if (values.containsKey("_sync_last_modifier_name")) {
			entity.syncLastModifierName = values.getAsString("_sync_last_modifier_name");
		}
		if (values.containsKey("_sync_last_modifier_avatar")) {
			entity.syncLastModifierAvatar = values.getAsString("_sync_last_modifier_avatar");
		}
		if (values.containsKey("_sync_last_modifier_authn_id")) {
			entity.syncLastModifierAuthnId = values.getAsString("_sync_last_modifier_authn_id");
		}
		if (values.containsKey("_sync_dirty")) {
			entity.syncDirty = (values.getAsInteger("_sync_dirty") != null && values.getAsInteger("_sync_dirty") != 0) ? true : false;
		}
		if (values.containsKey("_sync_failure")) {
			// _sync_failure is the one column here read with getAsInteger and kept as a nullable
			// number rather than turned into a boolean.
			entity.syncFailure = values.getAsInteger("_sync_failure");
		}
		if (values.containsKey("_sync_last_status")) {
			entity.syncLastStatus = values.getAsString("_sync_last_status");
		}
		if (values.containsKey("_calendar_invitation_next_sync_token")) {
			// The owner field is loaded from the invitation sync token key, matching how
			// fillValues writes it.
			entity.owner = values.getAsString("_calendar_invitation_next_sync_token");
		}
		if (values.containsKey("_event_next_sync_token")) {
			entity.eventNextSyncToken = values.getAsString("_event_next_sync_token");
		}
		if (values.containsKey("_cancelled_event_next_sync_token")) {
			entity.cancelledEventNextSyncToken = values.getAsString("_cancelled_event_next_sync_token");
		}
		if (values.containsKey("thirdparty_service_id")) {
			entity.thirdpartyServiceId = values.getAsString("thirdparty_service_id");
		}
		if (values.containsKey("thirdparty_user_id")) {
			entity.thirdpartyUserId = values.getAsString("thirdparty_user_id");
		}
		if (values.containsKey("_thirdparty_sync_etag")) {
			entity.thirdpartySyncEtag = values.getAsString("_thirdparty_sync_etag");
		}
		// Unlike _sync_last_modified, this column is read as a string, and readCalendar likewise
		// uses getString for it.
		if (values.containsKey("_thirdparty_sync_last_modified")) {
			entity.thirdpartySyncLastModified = values.getAsString("_thirdparty_sync_last_modified");
		}
		if (values.containsKey("_thirdparty_sync_data1")) {
			entity.thirdpartySyncData1 = values.getAsString("_thirdparty_sync_data1");
		}
		if (values.containsKey("_thirdparty_sync_data2")) {
			entity.thirdpartySyncData2 = values.getAsString("_thirdparty_sync_data2");
		}
		if (values.containsKey("_thirdparty_sync_data3")) {
			entity.thirdpartySyncData3 = values.getAsString("_thirdparty_sync_data3");
		}
		if (values.containsKey("_thirdparty_sync_data4")) {
			entity.thirdpartySyncData4 = values.getAsString("_thirdparty_sync_data4");
		}
		if (values.containsKey("_thirdparty_sync_data5")) {
			entity.thirdpartySyncData5 = values.getAsString("_thirdparty_sync_data5");
		}
		if (values.containsKey("_thirdparty_sync_data6")) {
			entity.thirdpartySyncData6 = values.getAsString("_thirdparty_sync_data6");
		}
		if (values.containsKey("_thirdparty_sync_data7")) {
			entity.thirdpartySyncData7 = values.getAsString("_thirdparty_sync_data7");
		}
		if (values.containsKey("_thirdparty_sync_data8")) {
			entity.thirdpartySyncData8 = values.getAsString("_thirdparty_sync_data8");
		}
		if (values.containsKey("_thirdparty_sync_data9")) {
			entity.thirdpartySyncData9 = values.getAsString("_thirdparty_sync_data9");
		}
		if (values.containsKey("_thirdparty_sync_data10")) {
			entity.thirdpartySyncData10 = values.getAsString("_thirdparty_sync_data10");
		}
		// The entity passed in is changed in place and returned, so the caller's reference and the
		// return value are the same object.
		return entity;
	}

	@Override
	public String[] getColumns() {
		// Returns the static array itself. Any caller that changes an element changes the
		// projection for every CalendarDao and for the row handler.
		return columns;
	}

	@Override
	public String getTableName() {
		// The table name is plural while the content URI path is singular. Both strings are fixed
		// here and are used independently.
		return "calendars";
	}

	@Override
	public EntityHandler<Calendar> getHandler() {
		// Always the shared static handler, never a new one per call.
		return rowHandler;
	}

	/**
	 * The handler reads rows by index alone and keeps no state of its own. Its getColumns gives
	 * the projection that those indices assume.
	 */
	public static class CalendarRowHandler implements EntityHandler<Calendar>{
		@Override
		public void readFromCursor(Cursor cursor,Calendar entity){
			// Delegates straight to readCalendar, so both names fill the same fields in the same
			// way.
			readCalendar(cursor, entity);
		}

		/**
		 * Each call returns a new, empty Calendar. readCalendar then sets every field from the row.
		 */
		public Calendar newCalendar() {
			return new Calendar();
		}

		// Every column clears its field to null when NULL.
		public void readCalendar(Cursor cursor, Calendar calendar) {
			// This assumes the cursor was opened with the columns array as its projection and is
			// already on a row. A NULL clears the field to null, so a reused entity carries no
			// stale values.
			calendar.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
			calendar.cid = cursor.isNull(1) ? null : cursor.getString(1);
			calendar.productId = cursor.isNull(2) ? null : cursor.getString(2);
			// Every boolean column, including main and the others that applyValues turns null into
			// false, reads back as null here when the column is NULL. Non-null integers are
			// converted through SqlUtils.intToBoolean.
			calendar.main = cursor.isNull(3) ? null : SqlUtils.intToBoolean(cursor.getInt(3));
			calendar.open = cursor.isNull(4) ? null : SqlUtils.intToBoolean(cursor.getInt(4));
			calendar.mine = cursor.isNull(5) ? null : SqlUtils.intToBoolean(cursor.getInt(5));
			calendar.shared = cursor.isNull(6) ? null : SqlUtils.intToBoolean(cursor.getInt(6));
			calendar.invited = cursor.isNull(7) ? null : SqlUtils.intToBoolean(cursor.getInt(7));
			calendar.subscribing = cursor.isNull(8) ? null : SqlUtils.intToBoolean(cursor.getInt(8));
			// The can_* columns follow the same null-or-converted rule as main here, so reading a
			// row treats all boolean columns alike.
			calendar.canModify = cursor.isNull(9) ? null : SqlUtils.intToBoolean(cursor.getInt(9));
			calendar.canDelete = cursor.isNull(10) ? null : SqlUtils.intToBoolean(cursor.getInt(10));
			calendar.canManageAcl = cursor.isNull(11) ? null : SqlUtils.intToBoolean(cursor.getInt(11));
			calendar.canCreateEvents = cursor.isNull(12) ? null : SqlUtils.intToBoolean(cursor.getInt(12));
			calendar.protectStyle = cursor.isNull(13) ? null : SqlUtils.intToBoolean(cursor.getInt(13));
			calendar.ownerAccount = cursor.isNull(14) ? null : cursor.getString(14);
			calendar.ownerName = cursor.isNull(15) ? null : cursor.getString(15);
			calendar.ownerAvatar = cursor.isNull(16) ? null : cursor.getString(16);
			calendar.ownerAuthnId = cursor.isNull(17) ? null : cursor.getString(17);
			calendar.name = cursor.isNull(18) ? null : cursor.getString(18);
			calendar.summary = cursor.isNull(19) ? null : cursor.getString(19);
			calendar.permission = cursor.isNull(20) ? null : cursor.getString(20);
			// Columns 21, 22, 24 and 40 clear the field to null when NULL, like every other column.
			calendar.eventsTimezone = cursor.isNull(21) ? null : cursor.getString(21);
			calendar.eventsCalendarScale = cursor.isNull(22) ? null : cursor.getString(22);
			calendar.eventTags = cursor.isNull(23) ? null : cursor.getString(23);
			// Numeric columns are read as long at indices 0, 24, 29 and 34, and as int at 40,
			// matching the getAsLong and getAsInteger calls in applyValues.
			calendar.referred = cursor.isNull(24) ? null : cursor.getLong(24);
			calendar.type = cursor.isNull(25) ? null : cursor.getString(25);
			calendar.extension = cursor.isNull(26) ? null : cursor.getString(26);
			calendar.syncAccount = cursor.isNull(27) ? null : cursor.getString(27);
			calendar.syncId = cursor.isNull(28) ? null : cursor.getString(28);
			calendar.syncCreated = cursor.isNull(29) ? null : cursor.getLong(29);
			calendar.syncCreatorAccount = cursor.isNull(30) ? null : cursor.getString(30);
			calendar.syncCreatorName = cursor.isNull(31) ? null : cursor.getString(31);
			calendar.syncCreatorAvatar = cursor.isNull(32) ? null : cursor.getString(32);
			calendar.syncCreatorAuthnId = cursor.isNull(33) ? null : cursor.getString(33);
			calendar.syncLastModified = cursor.isNull(34) ? null : cursor.getLong(34);
			calendar.syncLastModifierAccount = cursor.isNull(35) ? null : cursor.getString(35);
			calendar.syncLastModifierName = cursor.isNull(36) ? null : cursor.getString(36);
			calendar.syncLastModifierAvatar = cursor.isNull(37) ? null : cursor.getString(37);
			calendar.syncLastModifierAuthnId = cursor.isNull(38) ? null : cursor.getString(38);
			calendar.syncDirty = cursor.isNull(39) ? null : SqlUtils.intToBoolean(cursor.getInt(39));
			calendar.syncFailure = cursor.isNull(40) ? null : cursor.getInt(40);
			calendar.syncLastStatus = cursor.isNull(41) ? null : cursor.getString(41);
			// Index 42 is _calendar_invitation_next_sync_token in the columns array, and it lands
			// in the owner field.
			calendar.owner = cursor.isNull(42) ? null : cursor.getString(42);
			calendar.eventNextSyncToken = cursor.isNull(43) ? null : cursor.getString(43);
			calendar.cancelledEventNextSyncToken = cursor.isNull(44) ? null : cursor.getString(44);
			calendar.thirdpartyServiceId = cursor.isNull(45) ? null : cursor.getString(45);
			calendar.thirdpartyUserId = cursor.isNull(46) ? null : cursor.getString(46);
			calendar.thirdpartySyncEtag = cursor.isNull(47) ? null : cursor.getString(47);
			calendar.thirdpartySyncLastModified = cursor.isNull(48) ? null : cursor.getString(48);
			calendar.thirdpartySyncData1 = cursor.isNull(49) ? null : cursor.getString(49);
			calendar.thirdpartySyncData2 = cursor.isNull(50) ? null : cursor.getString(50);
			calendar.thirdpartySyncData3 = cursor.isNull(51) ? null : cursor.getString(51);
			calendar.thirdpartySyncData4 = cursor.isNull(52) ? null : cursor.getString(52);
			calendar.thirdpartySyncData5 = cursor.isNull(53) ? null : cursor.getString(53);
			calendar.thirdpartySyncData6 = cursor.isNull(54) ? null : cursor.getString(54);
			calendar.thirdpartySyncData7 = cursor.isNull(55) ? null : cursor.getString(55);
			calendar.thirdpartySyncData8 = cursor.isNull(56) ? null : cursor.getString(56);
			calendar.thirdpartySyncData9 = cursor.isNull(57) ? null : cursor.getString(57);
			// Index 58 is the last entry of columns, so the projection must include all 59 names;
			// a shorter projection makes these trailing reads fail.
			calendar.thirdpartySyncData10 = cursor.isNull(58) ? null : cursor.getString(58);
		}


		@Override
		public String[] getColumns() {
			// Returns the outer class's static columns, the same array instance
			// CalendarDao.getColumns returns.
			return columns;
		}

		@Override
		public Calendar createEntity() {
			// Goes through newCalendar, so each call yields a fresh empty entity with no fields
			// carried over from earlier reads.
			return newCalendar();
		}
	}
}
