/*
 * Builds the SQLite schema for a local calendar store kept in the file "quatefen2.db".
 * SQLiteOpenHelper calls onCreate once, when that file does not exist yet. onCreate creates all
 * tables first and then their indexes, because each CREATE INDEX needs its table to exist. Rows
 * refer to each other through plain integer columns such as calendar_id and event_id, with no
 * foreign key constraints, so the code that writes rows must keep those links consistent. Many
 * tables also carry _sync_* columns that record the account, remote id, creator, modifier and
 * status of each row.
 */
package com.quatefen.sdk_db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Abstract because SQLiteOpenHelper.onUpgrade is abstract and is not implemented here, so a
 * subclass must supply the upgrade path for each version it passes in.
 */
public abstract class CalendarDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * A null cursor factory makes the platform use its default cursors. SQLiteOpenHelper rejects a
	 * version below 1. If the file already holds a lower version, onUpgrade runs instead of
	 * onCreate. If it holds a higher version, the default onDowngrade throws.
	 */
	protected CalendarDatabaseHelper(Context context, int newVersion) {
		super(context, "quatefen2.db", null, newVersion);
	}

	/**
	 * The framework runs this inside a transaction when it first opens a new file, so a failing
	 * statement rolls back every table and index created before it. Tables can be created in any
	 * order among themselves because no constraint references another table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps a counter in sqlite_sequence, so a deleted calendar's _id is never
		// handed out again. events_timezone, events_calendar_scale and referred are NOT NULL with
		// no default, so every insert must supply them. The integer flags default to 0, while the
		// can_* columns stay NULL unless set. The three next_sync_token columns are nullable text.
		db.execSQL("CREATE TABLE calendars (\n" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
					"cid TEXT,\n" +
					"product_id TEXT,\n" +
					"main INTEGER NOT NULL DEFAULT 0,\n" +
					"open INTEGER NOT NULL DEFAULT 0,\n" +
					"mine INTEGER NOT NULL DEFAULT 0,\n" +
					"shared INTEGER NOT NULL DEFAULT 0,\n" +
					"invited INTEGER NOT NULL DEFAULT 0,\n" +
					"subscribing INTEGER NOT NULL DEFAULT 0,\n" +
					"can_modify INTEGER,\n" +
					"can_delete INTEGER,\n" +
					"can_manage_acl INTEGER,\n" +
					"can_create_events INTEGER,\n" +
					"protect_style INTEGER NOT NULL DEFAULT 0,\n" +
					"owner_account TEXT,\n" +
					"owner_name TEXT,\n" +
					"owner_avatar TEXT,\n" +
					"owner_authn_id TEXT,\n" +
					"name TEXT,\n" +
					"summary TEXT,\n" +
					"permission TEXT,\n" +
					"events_timezone TEXT NOT NULL,\n" +
					"events_calendar_scale TEXT NOT NULL,\n" +
					"event_tags TEXT,\n" +
					"referred INTEGER NOT NULL,\n" +
					"type TEXT,\n" +
					"extension TEXT,\n" +
					"_sync_account TEXT,\n" +
					"_sync_id TEXT,\n" +
					"_sync_created INTEGER,\n" +
					"_sync_creator_account TEXT,\n" +
					"_sync_creator_name TEXT,\n" +
					"_sync_creator_avatar TEXT,\n" +
					"_sync_creator_authn_id TEXT,\n" +
					"_sync_last_modified INTEGER,\n" +
					"_sync_last_modifier_account TEXT,\n" +
					"_sync_last_modifier_name TEXT,\n" +
					"_sync_last_modifier_avatar TEXT,\n" +
					"_sync_last_modifier_authn_id TEXT,\n" +
					"_sync_dirty INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_failure INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_last_status TEXT,\n" +
					"_calendar_invitation_next_sync_token TEXT,\n" +
					"_event_next_sync_token TEXT,\n" +
					"_cancelled_event_next_sync_token TEXT\n" +
					")");
		db.execSQL("CREATE TABLE pasona_calendar (\n" +
		"_id INTEGER PRIMARY KEY DEFAULT 1,\n" +
		"cid TEXT,\n" +
		"name TEXT,\n" +
		"summary TEXT,\n" +
		"type TEXT\n" +
		")");
		// SQLite reads a bare identifier after DEFAULT as a string, so status becomes the text
		// 'preparation' when an insert leaves it out. calendar_id is nullable but sync_calendar_id
		// is required, so a row can be keyed by its remote id alone.
		db.execSQL("CREATE TABLE calendar_subscriptions (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"calendar_id INTEGER,\n" +
					"sync_calendar_id TEXT NOT NULL,\n" +
					"product_id TEXT,\n" +
					"status TEXT NOT NULL DEFAULT preparation,\n" +
					"_sync_account TEXT\n" +
					")");
		// stray_kind and sync_calendar_id must be given on insert. status falls back to the text
		// 'subscribing' through the same bare-identifier default.
		db.execSQL("CREATE TABLE stray_calendars (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"stray_kind TEXT NOT NULL,\n" +
					"calendar_id INTEGER,\n" +
					"sync_calendar_id TEXT NOT NULL,\n" +
					"status TEXT NOT NULL DEFAULT subscribing\n" +
					")");
		// Rows are unique on (service_id, calendar_id) through calendar_sets_uk1 below.
		// calendar_id may be NULL, and SQLite treats NULLs as distinct in a unique index, so
		// several rows with the same service_id and a NULL calendar_id are all accepted.
		db.execSQL("CREATE TABLE calendar_sets (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"visible INTEGER NOT NULL,\n" +
					"service_id TEXT NOT NULL,\n" +
					"calendar_id INTEGER\n" +
					")");
		// calendar_set_id holds the owning calendar_sets _id but is not enforced. color has no
		// default, so each insert must pass one.
		db.execSQL("CREATE TABLE calendar_sub_sets (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"visible INTEGER NOT NULL,\n" +
					"calendar_set_id INTEGER NOT NULL,\n" +
					"service_id TEXT NOT NULL,\n" +
					"calendar_id INTEGER,\n" +
					"color INTEGER NOT NULL\n" +
					")");
		// Two unique indexes cover this table: one per set, sub set and tag, and one per set,
		// service, calendar and tag. Because every key column is NOT NULL, the NULL exemption of
		// unique indexes never applies here.
		db.execSQL("CREATE TABLE calendar_sub_set_tags (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"visible INTEGER NOT NULL,\n" +
					"calendar_set_id INTEGER NOT NULL,\n" +
					"calendar_sub_set_id INTEGER NOT NULL,\n" +
					"service_id TEXT NOT NULL,\n" +
					"calendar_id INTEGER NOT NULL,\n" +
					"tag TEXT NOT NULL,\n" +
					"color INTEGER NOT NULL\n" +
					")");
		// Without AUTOINCREMENT, a new _id is the largest existing one plus 1, so an _id can be
		// reused after the highest row is deleted. acceptance defaults to the text 'none' and
		// permission must be supplied.
		db.execSQL("CREATE TABLE calendar_invitations (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"host_account TEXT,\n" +
					"host_name TEXT,\n" +
					"host_avatar TEXT,\n" +
					"host_authn_id TEXT,\n" +
					"message TEXT,\n" +
					"calendar TEXT,\n" +
					"permission TEXT NOT NULL,\n" +
					"acceptance TEXT NOT NULL DEFAULT none,\n" +
					"token TEXT,\n" +
					"_sync_account TEXT,\n" +
					"_sync_id TEXT,\n" +
					"_sync_created INTEGER,\n" +
					"_sync_creator_account TEXT,\n" +
					"_sync_creator_name TEXT,\n" +
					"_sync_creator_avatar TEXT,\n" +
					"_sync_creator_authn_id TEXT,\n" +
					"_sync_last_modified INTEGER,\n" +
					"_sync_last_modifier_account TEXT,\n" +
					"_sync_last_modifier_name TEXT,\n" +
					"_sync_last_modifier_avatar TEXT,\n" +
					"_sync_last_modifier_authn_id TEXT,\n" +
					"_sync_dirty INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_failure INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_last_status TEXT\n" +
					")");
		// The release date is required as three columns: timezone, offset and value. The end date
		// uses the same three columns but all are nullable. The schema does not check that a row
		// sets all three or none.
		db.execSQL("CREATE TABLE notifications (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"calendar_id INTEGER NOT NULL,\n" +
					"value TEXT,\n" +
					"status TEXT NOT NULL,\n" +
					"release_date_timezone TEXT NOT NULL,\n" +
					"release_date_offset INTEGER NOT NULL,\n" +
					"release_date INTEGER NOT NULL,\n" +
					"end_date_timezone TEXT,\n" +
					"end_date_offset INTEGER,\n" +
					"end_date INTEGER,\n" +
					"_updated INTEGER,\n" +
					"_sync_id TEXT,\n" +
					"_sync_calendar_id TEXT,\n" +
					"_sync_version INTEGER\n" +
					")");
		// kind defaults to 'event' and calendar_scale to 'gregorian' only when the column is
		// omitted; an explicit NULL is stored as NULL because calendar_scale is nullable. Each
		// bound is kept as timezone, offset, instant, day and minute. The schema does not keep
		// these columns in agreement, so writers must. The deco color columns are stored as text.
		db.execSQL("CREATE TABLE events (\n" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
					"calendar_id INTEGER,\n" +
					"owner_account TEXT,\n" +
					"owner_name TEXT,\n" +
					"owner_avatar TEXT,\n" +
					"owner_authn_id TEXT,\n" +
					"kind TEXT NOT NULL DEFAULT event,\n" +
					"begin_timezone TEXT,\n" +
					"begin_offset INTEGER,\n" +
					"begin INTEGER,\n" +
					"begin_day INTEGER,\n" +
					"begin_minute INTEGER,\n" +
					"end_timezone TEXT,\n" +
					"end_offset INTEGER,\n" +
					"end INTEGER,\n" +
					"end_day INTEGER,\n" +
					"end_minute INTEGER,\n" +
					"calendar_scale TEXT DEFAULT gregorian,\n" +
					"recurrence TEXT,\n" +
					"recurrence_end INTEGER,\n" +
					"recurring_parent_id INTEGER,\n" +
					"_sync_recurring_parent_id TEXT,\n" +
					"recurring_parent_begin_timezone TEXT,\n" +
					"recurring_parent_begin_offset INTEGER,\n" +
					"recurring_parent_begin INTEGER,\n" +
					"recurring_parent_begin_day INTEGER,\n" +
					"recurring_parent_begin_minute INTEGER,\n" +
					"title TEXT,\n" +
					"alt_title TEXT,\n" +
					"location TEXT,\n" +
					"summary TEXT,\n" +
					"has_contents INTEGER NOT NULL DEFAULT 0,\n" +
					"deco_color_id TEXT,\n" +
					"deco_color_argb TEXT,\n" +
					"deco_icon_url TEXT,\n" +
					"deco_mark_text TEXT,\n" +
					"deco_mark_shape TEXT,\n" +
					"deco_mark_color_id TEXT,\n" +
					"deco_mark_color_fill INTEGER,\n" +
					"deco_mark_color_argb_frame TEXT,\n" +
					"deco_mark_color_argb_background TEXT,\n" +
					"deco_mark_color_argb_foreground TEXT,\n" +
					"deco_photo_uri TEXT,\n" +
					"counter_color_id TEXT,\n" +
					"counter_down_since_ago INTEGER,\n" +
					"rating INTEGER,\n" +
					"holiday INTEGER NOT NULL DEFAULT 0,\n" +
					"important INTEGER NOT NULL DEFAULT 0,\n" +
					"complete INTEGER NOT NULL DEFAULT 0,\n" +
					"has_reminders INTEGER NOT NULL DEFAULT 0,\n" +
					"type TEXT,\n" +
					"geol_lon TEXT,\n" +
					"geol_lat TEXT,\n" +
					"extension TEXT,\n" +
					"alternative_uri TEXT,\n" +
					"_sync_account TEXT,\n" +
					"_sync_id TEXT,\n" +
					"_sync_created INTEGER,\n" +
					"_sync_creator_account TEXT,\n" +
					"_sync_creator_name TEXT,\n" +
					"_sync_creator_avatar TEXT,\n" +
					"_sync_creator_authn_id TEXT,\n" +
					"_sync_last_modified INTEGER,\n" +
					"_sync_last_modifier_account TEXT,\n" +
					"_sync_last_modifier_name TEXT,\n" +
					"_sync_last_modifier_avatar TEXT,\n" +
					"_sync_last_modifier_authn_id TEXT,\n" +
					"_sync_dirty INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_failure INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_last_status TEXT,\n" +
					"_sync_calendar_id TEXT\n" +
					")");
		// SQLite gives any declared type containing "INT" integer affinity, so INT1, INT2 and INT4
		// do not limit the size of stored values. Every column defaults to -1. The table has no
		// column linking it to events.
		db.execSQL("CREATE TABLE pasona_events (\n" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
		"subtype INT1 NOT NULL DEFAULT -1,\n" +
		"clockinhr INT1 NOT NULL DEFAULT -1,\n" +
		"clockinmin INT1 NOT NULL DEFAULT -1,\n" +
		"clockouthr INT1 NOT NULL DEFAULT -1,\n" +
		"clockoutmin INT1 NOT NULL DEFAULT -1,\n" +
		"julianday INT4 NOT NULL DEFAULT -1,\n" +
		"breaktime INT2 NOT NULL DEFAULT -1\n" +
		")");
		// event_contents_uk1 allows one row per (event_id, content_id). sequence defaults to 0, so
		// ordering only works if writers set it.
		db.execSQL("CREATE TABLE event_contents (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"event_id INTEGER NOT NULL,\n" +
					"content_id TEXT NOT NULL,\n" +
					"sequence INTEGER NOT NULL DEFAULT 0,\n" +
					"type TEXT NOT NULL,\n" +
					"value TEXT NOT NULL,\n" +
					"local_value TEXT,\n" +
					"real_upload INTEGER NOT NULL DEFAULT 0,\n" +
					"jphoto_thumb INTEGER NOT NULL DEFAULT 0,\n" +
					"verifier TEXT,\n" +
					"local_verifier TEXT,\n" +
					"local_dirty INTEGER NOT NULL DEFAULT 0,\n" +
					"search_text TEXT,\n" +
					"external_resource_save INTEGER NOT NULL DEFAULT 0,\n" +
					"batch_id TEXT,\n" +
					"_sync_account TEXT,\n" +
					"_sync_failure INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_last_status TEXT,\n" +
					"_sync_event_id TEXT\n" +
					")");
		// event_tags_uk1 allows one tag per (event_id, sequence) position. event_hash_tags below
		// has no such index, so it accepts duplicate positions.
		db.execSQL("CREATE TABLE event_tags (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"event_id INTEGER NOT NULL,\n" +
					"sequence INTEGER NOT NULL,\n" +
					"tag TEXT NOT NULL\n" +
					")");
		db.execSQL("CREATE TABLE event_hash_tags (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"event_id INTEGER NOT NULL,\n" +
					"sequence INTEGER NOT NULL,\n" +
					"tag TEXT NOT NULL\n" +
					")");
		// The recurring timezone, offset and begin columns are required, so each row must identify
		// the occurrence of its event_id that it refers to.
		db.execSQL("CREATE TABLE cancelled_events (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"event_id INTEGER NOT NULL,\n" +
					"calendar_id INTEGER NOT NULL,\n" +
					"recurring_timezone TEXT NOT NULL,\n" +
					"recurring_begin_offset INTEGER NOT NULL,\n" +
					"recurring_begin INTEGER NOT NULL,\n" +
					"recurring_begin_day INTEGER,\n" +
					"recurring_begin_minute INTEGER,\n" +
					"_sync_account TEXT,\n" +
					"_sync_id TEXT,\n" +
					"_sync_created INTEGER,\n" +
					"_sync_creator_account TEXT,\n" +
					"_sync_creator_name TEXT,\n" +
					"_sync_creator_avatar TEXT,\n" +
					"_sync_creator_authn_id TEXT,\n" +
					"_sync_last_modified INTEGER,\n" +
					"_sync_last_modifier_account TEXT,\n" +
					"_sync_last_modifier_name TEXT,\n" +
					"_sync_last_modifier_avatar TEXT,\n" +
					"_sync_last_modifier_authn_id TEXT,\n" +
					"_sync_dirty INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_failure INTEGER NOT NULL DEFAULT 0,\n" +
					"_sync_last_status TEXT,\n" +
					"_sync_event_id TEXT,\n" +
					"_sync_calendar_id TEXT\n" +
					")");
		// No index covers event_id, so looking up reminders for one event scans the whole table.
		db.execSQL("CREATE TABLE event_reminders (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"event_id INTEGER NOT NULL,\n" +
					"method TEXT NOT NULL,\n" +
					"minutes INTEGER NOT NULL\n" +
					")");
		// The unique key includes alarm_time, so one expanded instance can hold several alerts as
		// long as their alarm times differ.
		db.execSQL("CREATE TABLE event_alerts (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"event_id INTEGER NOT NULL,\n" +
					"expand_begin INTEGER NOT NULL,\n" +
					"expand_begin_day INTEGER NOT NULL,\n" +
					"expand_begin_minute INTEGER,\n" +
					"expand_end INTEGER NOT NULL,\n" +
					"expand_end_day INTEGER NOT NULL,\n" +
					"expand_end_minute INTEGER,\n" +
					"alarm_time INTEGER NOT NULL,\n" +
					"reminder_minutes INTEGER NOT NULL,\n" +
					"status TEXT NOT NULL\n" +
					")");
		// One row per (event_id, expand_begin, expand_end). Inserting the same span again violates
		// event_instances_uk1.
		db.execSQL("CREATE TABLE event_instances (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"event_id INTEGER NOT NULL,\n" +
					"expand_begin INTEGER NOT NULL,\n" +
					"expand_begin_day INTEGER NOT NULL,\n" +
					"expand_begin_minute INTEGER,\n" +
					"expand_end INTEGER NOT NULL,\n" +
					"expand_end_day INTEGER NOT NULL,\n" +
					"expand_end_minute INTEGER\n" +
					")");
		// Same span columns and unique key as event_instances, plus a nullable visible_begin that
		// is indexed together with event_id.
		db.execSQL("CREATE TABLE countdown_event_instances (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"event_id INTEGER NOT NULL,\n" +
					"expand_begin INTEGER NOT NULL,\n" +
					"expand_begin_day INTEGER NOT NULL,\n" +
					"expand_begin_minute INTEGER,\n" +
					"expand_end INTEGER NOT NULL,\n" +
					"expand_end_day INTEGER NOT NULL,\n" +
					"expand_end_minute INTEGER,\n" +
					"visible_begin INTEGER\n" +
					")");
		// This table and the following *_deletions tables hold only remote identifiers and sync
		// account, with no local row id, so they can be read after the local row is gone.
		db.execSQL("CREATE TABLE calendar_deletions (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"_sync_id TEXT NOT NULL,\n" +
					"_sync_account TEXT\n" +
					")");
		db.execSQL("CREATE TABLE calendar_invitation_deletions (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"_sync_id TEXT NOT NULL,\n" +
					"_sync_account TEXT\n" +
					")");
		db.execSQL("CREATE TABLE event_deletions (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"_sync_id TEXT NOT NULL,\n" +
					"_sync_account TEXT,\n" +
					"_sync_calendar_id TEXT\n" +
					")");
		db.execSQL("CREATE TABLE cancelled_event_deletions (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"_sync_account TEXT,\n" +
					"_sync_id TEXT NOT NULL,\n" +
					"_sync_event_id TEXT NOT NULL,\n" +
					"_sync_calendar_id TEXT NOT NULL\n" +
					")");
		db.execSQL("CREATE TABLE external_resource_deletions (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"remote_resource_type TEXT,\n" +
					"remote_resource_uri TEXT,\n" +
					"local_resource_uri TEXT,\n" +
					"_sync_account TEXT\n" +
					")");
		// accounts_uk1 makes account unique. syncable and priority have no defaults.
		db.execSQL("CREATE TABLE accounts (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"account TEXT NOT NULL,\n" +
					"syncable INTEGER NOT NULL,\n" +
					"priority INTEGER NOT NULL\n" +
					")");
		// No unique index covers this table, so the same account and type can appear more than
		// once.
		db.execSQL("CREATE TABLE cooperation_services (\n"
					+ "_id INTEGER PRIMARY KEY,\n"
					+ "account TEXT NOT NULL,\n"
					+ "type TEXT NOT NULL,\n"
					+ "authn_id TEXT NOT NULL,\n"
					+ "priority INTEGER NOT NULL,\n"
					+ "credential TEXT NOT NULL,\n"
					+ "scope TEXT\n"
					+ ")");
		db.execSQL("CREATE TABLE calendar_metadatas (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"local_timezone TEXT NOT NULL,\n" +
					"min_instance INTEGER NOT NULL,\n" +
					"max_instance INTEGER NOT NULL\n" +
					")");
		// Nothing makes key unique here, so one key can hold several values.
		// calendar_extended_properties below is unique per (calendar_id, key).
		db.execSQL("CREATE TABLE calendar_properties (\n" +
					"_id INTEGER PRIMARY KEY,\n" +
					"key TEXT NOT NULL,\n" +
					"value TEXT NOT NULL\n" +
					")");
		db.execSQL("CREATE TABLE calendar_extended_properties (\n"
				+ "_id INTEGER PRIMARY KEY,\n"
				+ "calendar_id INTEGER NOT NULL,\n"
				+ "key TEXT NOT NULL,\n"
				+ "value TEXT NOT NULL\n"
				+ ")");
		// SQLite can use a composite index for filters on a leading prefix of its columns. A query
		// on main, or on main and mine, can use it, while a query on referred alone cannot.
		db.execSQL("CREATE INDEX calendars_idx1 ON calendars (\n"
					+ "main, \n"
					+ "mine, \n"
					+ "invited, \n"
					+ "referred"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX calendar_sets_uk1 ON calendar_sets (\n"
					+ "service_id, \n"
					+ "calendar_id"
					+ "\n)");
		db.execSQL("CREATE INDEX calendar_sets_idx1 ON calendar_sets (\n"
					+ "visible"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX calendar_sub_sets_uk1 ON calendar_sub_sets (\n"
					+ "calendar_set_id, \n"
					+ "service_id, \n"
					+ "calendar_id"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX calendar_sub_set_tags_uk1 ON calendar_sub_set_tags (\n"
					+ "calendar_set_id, \n"
					+ "calendar_sub_set_id, \n"
					+ "tag"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX calendar_sub_set_tags_uk2 ON calendar_sub_set_tags (\n"
					+ "calendar_set_id, \n"
					+ "service_id, \n"
					+ "calendar_id, \n"
					+ "tag"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX calendar_extended_properties_uk1 ON calendar_extended_properties (\n"
					+ "calendar_id, \n"
					+ "key"
					+ "\n)");
		// Serves lookups of an event by calendar and remote id. It is not unique, so duplicate
		// (calendar_id, _sync_id) pairs are accepted.
		db.execSQL("CREATE INDEX events_idx1 ON events (\n"
					+ "calendar_id, \n"
					+ "_sync_id"
					+ "\n)");
		db.execSQL("CREATE INDEX events_idx2 ON events (\n"
					+ "begin, \n"
					+ "end"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX event_contents_uk1 ON event_contents (\n"
					+ "event_id, \n"
					+ "content_id"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX event_tags_uk1 ON event_tags (\n"
					+ "event_id, \n"
					+ "sequence"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX event_alerts_uk1 ON event_alerts (\n"
					+ "event_id, \n"
					+ "expand_begin, \n"
					+ "expand_end, \n"
					+ "alarm_time"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX event_instances_uk1 ON event_instances (\n"
					+ "event_id, \n"
					+ "expand_begin, \n"
					+ "expand_end"
					+ "\n)");
		db.execSQL("CREATE UNIQUE INDEX countdown_event_instances_uk1 ON countdown_event_instances (\n"
					+ "event_id, \n"
					+ "expand_begin, \n"
					+ "expand_end"
					+ "\n)");
		db.execSQL("CREATE INDEX countdown_event_instances_idx1 ON countdown_event_instances (\n"
					+ "event_id, \n"
					+ "visible_begin"
					+ "\n)");
		// A second insert with an existing account string fails with a constraint error.
		db.execSQL("CREATE UNIQUE INDEX accounts_uk1 ON accounts (\n"
					+ "account"
					+ "\n)");
	}

}
