/*
 * Maps rows of the events table to QuatefenContract.Event objects and back, as the event-specific
 * part of a TableDao. COLUMNS fixes the column order, and readFromCursor in the nested
 * EventRowHandler reads a cursor by position in that order, so a cursor must carry its columns
 * exactly as COLUMNS lists them. applyValues copies a ContentValues onto an existing entity one
 * key at a time. The two fillValues overloads write an entity into a ContentValues: nogenerate
 * chooses between writing every column and writing only the fields that are set, and an optional
 * column set narrows the output further. The URI methods give the content address of the whole
 * table and of one row by id.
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
 * Holds no instance fields. Every per-type detail comes from the static CONTENT_URI, COLUMNS and
 * ROW_HANDLER, so any two instances behave the same and need no setup beyond construction.
 */
public class EventDao extends TableDao<QuatefenContract.Event> {
    public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/event");

    /**
     * Order matters here. readFromCursor reads cursor column i into a fixed field, so index 0 is
     * _id, 6 is kind, 31 is has_contents and 74 is _thirdparty_raw_data. The array holds 75 names,
     * matching indices 0 to 74 there. Inserting a name in the middle shifts every later index, and
     * the hard-coded positions in readFromCursor must move with it. getColumns hands out this
     * array uncopied, so callers must not write into it.
     */
    public static final String[] COLUMNS = {
            "_id", "calendar_id", "owner_account", "owner_name", "owner_avatar", "owner_authn_id",
            "kind", "begin_timezone", "begin_offset", "begin", "begin_day", "begin_minute",
            "end_timezone", "end_offset", "end", "end_day", "end_minute", "calendar_scale",
            "recurrence", "recurrence_end", "recurring_parent_id", "_sync_recurring_parent_id",
            "recurring_parent_begin_timezone", "recurring_parent_begin_offset", "recurring_parent_begin",
            "recurring_parent_begin_day", "recurring_parent_begin_minute", "title", "alt_title",
            "location", "summary", "has_contents", "deco_color_id", "deco_color_argb", "deco_icon_url",
            "deco_mark_text", "deco_mark_shape", "deco_mark_color_id", "deco_mark_color_fill", "deco_mark_color_argb_frame",
            "deco_mark_color_argb_background", "deco_mark_color_argb_foreground", "deco_photo_uri", "counter_color_id",
            "counter_down_since_ago", "rating", "holiday", "important", "complete", "has_reminders", "type",
            "geol_lon", "geol_lat", "extension", "alternative_uri", "_sync_account", "_sync_id", "_sync_created",
            "_sync_creator_account", "_sync_creator_name", "_sync_creator_avatar", "_sync_creator_authn_id",
            "_sync_last_modified", "_sync_last_modifier_account", "_sync_last_modifier_name", "_sync_last_modifier_avatar",
            "_sync_last_modifier_authn_id", "_sync_dirty", "_sync_failure", "_sync_last_status", "_sync_calendar_id",
            "thirdparty_service_id", "thirdparty_user_id", "_thirdparty_sync_id", "_thirdparty_raw_data"
    };

    /**
     * One shared handler serves every EventDao and is returned by getHandler. The handler class
     * declares no fields, so sharing it carries no per-query state from one use to the next.
     */
    public static final EventRowHandler ROW_HANDLER = new EventRowHandler();

    @Override
    public String getTableName() {
        return "events";
    }

    /**
     * Returns the single static URI object, so every call and every EventDao gives the same
     * reference.
     */
    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    /**
     * Appends the id as a final path segment through ContentUris.withAppendedId. For example,
     * rowId 42 gives CONTENT_URI followed by /42. Nothing checks that such a row exists: any long,
     * including 0 or a negative value, is appended as it is.
     */
    @Override
    public Uri getItemUri(long rowId) {
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    /**
     * Returns the shared static array itself, the same reference that EventRowHandler.getColumns
     * gives, so both views of the column list always agree.
     */
    @Override
    public String[] getColumns() {
        return COLUMNS;
    }

    /**
     * Changes target in place and also returns it. Only the keys that cv contains are copied, and
     * a key missing from cv leaves the matching field untouched. For example, a cv holding just
     * title and location updates those two fields of an already loaded event and keeps the rest. A
     * key that is present with a null value sets an object field to null. Keys must match the
     * COLUMNS spellings exactly, and any other key in cv is ignored.
     */
    @Override
    public QuatefenContract.Event applyValues(QuatefenContract.Event target, ContentValues cv) {
        // _id is read through getAsLong, so a present _id key whose value is null clears rowId
        // instead of keeping the old id.
        if (cv.containsKey("_id")) {
            target.rowId = cv.getAsLong("_id");
        }
        if (cv.containsKey("calendar_id")) {
            target.calendarRowId = cv.getAsLong("calendar_id");
        }
        if (cv.containsKey("owner_account")) {
            target.ownerAccount = cv.getAsString("owner_account");
        }
        if (cv.containsKey("owner_name")) {
            target.ownerName = cv.getAsString("owner_name");
        }
        if (cv.containsKey("owner_avatar")) {
            target.ownerAvatar = cv.getAsString("owner_avatar");
        }
        if (cv.containsKey("owner_authn_id")) {
            target.ownerAuthnId = cv.getAsString("owner_authn_id");
        }
        // A present kind key with a null value sets kind to null here. readFromCursor instead
        // skips kind when the column is null and keeps the entity's earlier value.
        if (cv.containsKey("kind")) {
            target.kind = cv.getAsString("kind");
        }
        // The begin group is five independent keys: begin plus its timezone, offset, day and
        // minute. Nothing here derives beginDay or beginMinute from begin, so a cv carrying only
        // begin changes begin and leaves the day and minute fields as they were.
        if (cv.containsKey("begin_timezone")) {
            target.beginTimezone = cv.getAsString("begin_timezone");
        }
        if (cv.containsKey("begin_offset")) {
            // Offsets, days and minutes go through getAsInteger, and instants such as begin
            // through getAsLong. These are the same widths that readFromCursor uses with getInt
            // and getLong for these columns.
            target.beginOffset = cv.getAsInteger("begin_offset");
        }
        if (cv.containsKey("begin")) {
            target.begin = cv.getAsLong("begin");
        }
        if (cv.containsKey("begin_day")) {
            target.beginDay = cv.getAsInteger("begin_day");
        }
        if (cv.containsKey("begin_minute")) {
            target.beginMinute = cv.getAsInteger("begin_minute");
        }
        // The end group follows the begin rule: each of the five keys is copied on its own, and no
        // field is recomputed from another.
        if (cv.containsKey("end_timezone")) {
            target.endTimezone = cv.getAsString("end_timezone");
        }
        if (cv.containsKey("end_offset")) {
            target.endOffset = cv.getAsInteger("end_offset");
        }
        if (cv.containsKey("end")) {
            target.end = cv.getAsLong("end");
        }
        if (cv.containsKey("end_day")) {
            target.endDay = cv.getAsInteger("end_day");
        }
        if (cv.containsKey("end_minute")) {
            target.endMinute = cv.getAsInteger("end_minute");
        }
        if (cv.containsKey("calendar_scale")) {
            target.calendarScale = cv.getAsString("calendar_scale");
        }
        // recurrence is kept as text and recurrence_end as a long. Both are copied as given, with
        // no parsing of the rule and no check that the end lies after begin.
        if (cv.containsKey("recurrence")) {
            target.recurrence = cv.getAsString("recurrence");
        }
        if (cv.containsKey("recurrence_end")) {
            target.recurrenceEnd = cv.getAsLong("recurrence_end");
        }
        // The local parent row id is a long, while _sync_recurring_parent_id is a separate string
        // column. Each is set only from its own key, so supplying one does not touch the other.
        if (cv.containsKey("recurring_parent_id")) {
            target.recurringParentId = cv.getAsLong("recurring_parent_id");
        }
        if (cv.containsKey("_sync_recurring_parent_id")) {
            target.syncRecurringParentId = cv.getAsString("_sync_recurring_parent_id");
        }
        // The recurring parent's begin is stored as its own five keys, parallel to the event's
        // begin group, and is copied under the same key-by-key rule. Nothing links these values to
        // the row named by recurringParentId.
        if (cv.containsKey("recurring_parent_begin_timezone")) {
            target.recurringParentBeginTimezone = cv.getAsString("recurring_parent_begin_timezone");
        }
        if (cv.containsKey("recurring_parent_begin_offset")) {
            target.recurringParentBeginOffset = cv.getAsInteger("recurring_parent_begin_offset");
        }
        if (cv.containsKey("recurring_parent_begin")) {
            target.recurringParentBegin = cv.getAsLong("recurring_parent_begin");
        }
        if (cv.containsKey("recurring_parent_begin_day")) {
            target.recurringParentBeginDay = cv.getAsInteger("recurring_parent_begin_day");
        }
        if (cv.containsKey("recurring_parent_begin_minute")) {
            target.recurringParentBeginMinute = cv.getAsInteger("recurring_parent_begin_minute");
        }
        // Text columns from title through summary are copied verbatim. An empty string stays an
        // empty string; only an explicit null value in cv sets the field to null.
        if (cv.containsKey("title")) {
            target.title = cv.getAsString("title");
        }
        if (cv.containsKey("alt_title")) {
            target.altTitle = cv.getAsString("alt_title");
        }
        if (cv.containsKey("location")) {
            target.location = cv.getAsString("location");
        }
        if (cv.containsKey("summary")) {
            target.summary = cv.getAsString("summary");
        }
        // Flag columns such as has_contents are read as integers and turned into a Boolean. Any
        // non-zero value gives true, so 1 and 5 both give true and 0 gives false. A present key
        // whose value is null also gives false rather than null. getAsInteger is called twice,
        // once for the null test and once for the comparison.
        if (cv.containsKey("has_contents")) {
            target.hasContents = cv.getAsInteger("has_contents") != null && cv.getAsInteger("has_contents") != 0;
        }
        if (cv.containsKey("deco_color_id")) {
            target.decoColorId = cv.getAsString("deco_color_id");
        }
        // The deco color, icon and mark values are plain strings. Color values such as
        // deco_color_argb are kept as text and are not parsed into numbers here.
        if (cv.containsKey("deco_color_argb")) {
            target.decoColorArgb = cv.getAsString("deco_color_argb");
        }
        if (cv.containsKey("deco_icon_url")) {
            target.decoIconUrl = cv.getAsString("deco_icon_url");
        }
        if (cv.containsKey("deco_mark_text")) {
            target.decoMarkText = cv.getAsString("deco_mark_text");
        }
        if (cv.containsKey("deco_mark_shape")) {
            target.decoMarkShape = cv.getAsString("deco_mark_shape");
        }
        if (cv.containsKey("deco_mark_color_id")) {
            target.decoMarkColorId = cv.getAsString("deco_mark_color_id");
        }
        if (cv.containsKey("deco_mark_color_fill")) {
            // deco_mark_color_fill differs from the other flags. A null value yields null rather
            // than false, so this field can hold three states: null, false for 0, and true for any
            // other number.
            target.decoMarkColorFill = (cv.getAsInteger("deco_mark_color_fill") == null ? null : (cv.getAsInteger("deco_mark_color_fill") != 0));
        }
        if (cv.containsKey("deco_mark_color_argb_frame")) {
            target.decoMarkColorArgbFrame = cv.getAsString("deco_mark_color_argb_frame");
        }
        if (cv.containsKey("deco_mark_color_argb_background")) {
            target.decoMarkColorArgbBackground = cv.getAsString("deco_mark_color_argb_background");
        }
        if (cv.containsKey("deco_mark_color_argb_foreground")) {
            target.decoMarkColorArgbForeground = cv.getAsString("deco_mark_color_argb_foreground");
        }
        if (cv.containsKey("deco_photo_uri")) {
            target.decoPhotoUri = cv.getAsString("deco_photo_uri");
        }
        if (cv.containsKey("counter_color_id")) {
            target.counterColorId = cv.getAsString("counter_color_id");
        }
        // counter_down_since_ago is read as a long and rating as an integer. Neither value is
        // checked against any range.
        if (cv.containsKey("counter_down_since_ago")) {
            target.counterDownSinceAgo = cv.getAsLong("counter_down_since_ago");
        }
        if (cv.containsKey("rating")) {
            target.rating = cv.getAsInteger("rating");
        }
        // holiday, important, complete and has_reminders follow the has_contents rule, so a null
        // value in cv turns each of them into false.
        if (cv.containsKey("holiday")) {
            target.holiday = cv.getAsInteger("holiday") != null && cv.getAsInteger("holiday") != 0;
        }
        if (cv.containsKey("important")) {
            target.important = cv.getAsInteger("important") != null && cv.getAsInteger("important") != 0;
        }
        if (cv.containsKey("complete")) {
            target.complete = cv.getAsInteger("complete") != null && cv.getAsInteger("complete") != 0;
        }
        if (cv.containsKey("has_reminders")) {
            target.hasReminders = cv.getAsInteger("has_reminders") != null && cv.getAsInteger("has_reminders") != 0;
        }
        if (cv.containsKey("type")) {
            target.type = cv.getAsString("type");
        }
        // geol_lon and geol_lat are copied as strings, with no numeric parsing and no range check
        // on longitude or latitude.
        if (cv.containsKey("geol_lon")) {
            target.geolLon = cv.getAsString("geol_lon");
        }
        if (cv.containsKey("geol_lat")) {
            target.geolLat = cv.getAsString("geol_lat");
        }
        if (cv.containsKey("extension")) {
            target.extension = cv.getAsString("extension");
        }
        if (cv.containsKey("alternative_uri")) {
            target.alternativeUri = cv.getAsString("alternative_uri");
        }
        // The _sync_ keys get no special treatment. A cv that carries _sync_id or
        // _sync_last_modified overwrites those fields just as it would overwrite title.
        if (cv.containsKey("_sync_account")) {
            target.syncAccount = cv.getAsString("_sync_account");
        }
        if (cv.containsKey("_sync_id")) {
            target.syncId = cv.getAsString("_sync_id");
        }
        if (cv.containsKey("_sync_created")) {
            target.syncCreated = cv.getAsLong("_sync_created");
        }
        if (cv.containsKey("_sync_creator_account")) {
            target.syncCreatorAccount = cv.getAsString("_sync_creator_account");
        }
        if (cv.containsKey("_sync_creator_name")) {
            target.syncCreatorName = cv.getAsString("_sync_creator_name");
        }
        if (cv.containsKey("_sync_creator_avatar")) {
            target.syncCreatorAvatar = cv.getAsString("_sync_creator_avatar");
        }
        if (cv.containsKey("_sync_creator_authn_id")) {
            target.syncCreatorAuthnId = cv.getAsString("_sync_creator_authn_id");
        }
        if (cv.containsKey("_sync_last_modified")) {
            target.syncLastModified = cv.getAsLong("_sync_last_modified");
        }
        if (cv.containsKey("_sync_last_modifier_account")) {
            target.syncLastModifierAccount = cv.getAsString("_sync_last_modifier_account");
        }
        if (cv.containsKey("_sync_last_modifier_name")) {
            target.syncLastModifierName = cv.getAsString("_sync_last_modifier_name");
        }
        if (cv.containsKey("_sync_last_modifier_avatar")) {
            target.syncLastModifierAvatar = cv.getAsString("_sync_last_modifier_avatar");
        }
        if (cv.containsKey("_sync_last_modifier_authn_id")) {
            target.syncLastModifierAuthnId = cv.getAsString("_sync_last_modifier_authn_id");
        }
        // _sync_dirty follows the flag rule: null or 0 gives false, and any other integer gives
        // true.
        if (cv.containsKey("_sync_dirty")) {
            target.syncDirty = cv.getAsInteger("_sync_dirty") != null && cv.getAsInteger("_sync_dirty") != 0;
        }
        // A null value clears syncFailure here, whereas readFromCursor leaves syncFailure
        // unchanged when its column is null.
        if (cv.containsKey("_sync_failure")) {
            target.syncFailure = cv.getAsInteger("_sync_failure");
        }
        if (cv.containsKey("_sync_last_status")) {
            target.syncLastStatus = cv.getAsString("_sync_last_status");
        }
        if (cv.containsKey("_sync_calendar_id")) {
            target.syncCalendarId = cv.getAsString("_sync_calendar_id");
        }
        // The four third-party columns are independent strings, each copied only from its own key.
        if (cv.containsKey("thirdparty_service_id")) {
            target.thirdpartyServiceId = cv.getAsString("thirdparty_service_id");
        }
        if (cv.containsKey("thirdparty_user_id")) {
            target.thirdpartyUserId = cv.getAsString("thirdparty_user_id");
        }
        if (cv.containsKey("_thirdparty_sync_id")) {
            target.thirdpartySyncId = cv.getAsString("_thirdparty_sync_id");
        }
        if (cv.containsKey("_thirdparty_raw_data")) {
            target.thirdpartyRawData = cv.getAsString("_thirdparty_raw_data");
        }
        return target;
    }

    /**
     * Writes source into target and returns target. With nogenerate false, every column is
     * written, and a null field becomes an explicit null entry, which sets that column to NULL if
     * the values are used in an update. With nogenerate true, only non-null fields are written and
     * unset fields are left out entirely. For example, title "Lunch" with location null gives
     * title and location=null when nogenerate is false, but only title when it is true. Entries
     * already in target under other keys stay, and entries with the same key are overwritten.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.Event source, ContentValues target, boolean nogenerate) {
        // _id is the one column that nogenerate does not govern. It is written only when rowId is
        // set, so an event with a null rowId never gets an _id entry, even with nogenerate false.
        if (source.rowId != null) {
            target.put("_id", source.rowId);
        }
        // Each remaining column uses the same test: write when nogenerate is false, or when the
        // field is non-null.
        if (!nogenerate || source.calendarRowId != null) {
            target.put("calendar_id", source.calendarRowId);
        }
        if (!nogenerate || source.ownerAccount != null) {
            target.put("owner_account", source.ownerAccount);
        }
        if (!nogenerate || source.ownerName != null) {
            target.put("owner_name", source.ownerName);
        }
        if (!nogenerate || source.ownerAvatar != null) {
            target.put("owner_avatar", source.ownerAvatar);
        }
        if (!nogenerate || source.ownerAuthnId != null) {
            target.put("owner_authn_id", source.ownerAuthnId);
        }
        if (!nogenerate || source.kind != null) {
            target.put("kind", source.kind);
        }
        if (!nogenerate || source.beginTimezone != null) {
            target.put("begin_timezone", source.beginTimezone);
        }
        if (!nogenerate || source.beginOffset != null) {
            target.put("begin_offset", source.beginOffset);
        }
        // begin, beginDay and beginMinute are written independently. With nogenerate true, a
        // source that sets only begin writes begin alone and leaves the stored day and minute as
        // they are.
        if (!nogenerate || source.begin != null) {
            target.put("begin", source.begin);
        }
        if (!nogenerate || source.beginDay != null) {
            target.put("begin_day", source.beginDay);
        }
        if (!nogenerate || source.beginMinute != null) {
            target.put("begin_minute", source.beginMinute);
        }
        if (!nogenerate || source.endTimezone != null) {
            target.put("end_timezone", source.endTimezone);
        }
        if (!nogenerate || source.endOffset != null) {
            target.put("end_offset", source.endOffset);
        }
        if (!nogenerate || source.end != null) {
            target.put("end", source.end);
        }
        if (!nogenerate || source.endDay != null) {
            target.put("end_day", source.endDay);
        }
        if (!nogenerate || source.endMinute != null) {
            target.put("end_minute", source.endMinute);
        }
        if (!nogenerate || source.calendarScale != null) {
            target.put("calendar_scale", source.calendarScale);
        }
        // recurrence and recurrenceEnd are written as they are held, with no check that they agree
        // with each other.
        if (!nogenerate || source.recurrence != null) {
            target.put("recurrence", source.recurrence);
        }
        if (!nogenerate || source.recurrenceEnd != null) {
            target.put("recurrence_end", source.recurrenceEnd);
        }
        if (!nogenerate || source.recurringParentId != null) {
            target.put("recurring_parent_id", source.recurringParentId);
        }
        if (!nogenerate || source.syncRecurringParentId != null) {
            target.put("_sync_recurring_parent_id", source.syncRecurringParentId);
        }
        if (!nogenerate || source.recurringParentBeginTimezone != null) {
            target.put("recurring_parent_begin_timezone", source.recurringParentBeginTimezone);
        }
        if (!nogenerate || source.recurringParentBeginOffset != null) {
            target.put("recurring_parent_begin_offset", source.recurringParentBeginOffset);
        }
        if (!nogenerate || source.recurringParentBegin != null) {
            target.put("recurring_parent_begin", source.recurringParentBegin);
        }
        if (!nogenerate || source.recurringParentBeginDay != null) {
            target.put("recurring_parent_begin_day", source.recurringParentBeginDay);
        }
        if (!nogenerate || source.recurringParentBeginMinute != null) {
            target.put("recurring_parent_begin_minute", source.recurringParentBeginMinute);
        }
        if (!nogenerate || source.title != null) {
            target.put("title", source.title);
        }
        if (!nogenerate || source.altTitle != null) {
            target.put("alt_title", source.altTitle);
        }
        if (!nogenerate || source.location != null) {
            target.put("location", source.location);
        }
        if (!nogenerate || source.summary != null) {
            target.put("summary", source.summary);
        }
        // Flags are written as 1 or 0. With nogenerate false, a null hasContents is written as 0,
        // so the null is not preserved in the output. For example, a null hasContents with
        // nogenerate false puts has_contents=0, while with nogenerate true the key is skipped.
        if (!nogenerate || source.hasContents != null) {
            target.put("has_contents", source.hasContents != null && source.hasContents ? 1 : 0);
        }
        if (!nogenerate || source.decoColorId != null) {
            target.put("deco_color_id", source.decoColorId);
        }
        if (!nogenerate || source.decoColorArgb != null) {
            target.put("deco_color_argb", source.decoColorArgb);
        }
        if (!nogenerate || source.decoIconUrl != null) {
            target.put("deco_icon_url", source.decoIconUrl);
        }
        if (!nogenerate || source.decoMarkText != null) {
            target.put("deco_mark_text", source.decoMarkText);
        }
        if (!nogenerate || source.decoMarkShape != null) {
            target.put("deco_mark_shape", source.decoMarkShape);
        }
        if (!nogenerate || source.decoMarkColorId != null) {
            target.put("deco_mark_color_id", source.decoMarkColorId);
        }
        // decoMarkColorFill keeps null as null instead of falling back to 0. A set value goes
        // through SqlUtils.booleanToInt rather than the inline 1-or-0 used for the other flags.
        if (!nogenerate || source.decoMarkColorFill != null) {
            target.put("deco_mark_color_fill", source.decoMarkColorFill == null ? null : SqlUtils.booleanToInt(source.decoMarkColorFill));
        }
        if (!nogenerate || source.decoMarkColorArgbFrame != null) {
            target.put("deco_mark_color_argb_frame", source.decoMarkColorArgbFrame);
        }
        if (!nogenerate || source.decoMarkColorArgbBackground != null) {
            target.put("deco_mark_color_argb_background", source.decoMarkColorArgbBackground);
        }
        if (!nogenerate || source.decoMarkColorArgbForeground != null) {
            target.put("deco_mark_color_argb_foreground", source.decoMarkColorArgbForeground);
        }
        if (!nogenerate || source.decoPhotoUri != null) {
            target.put("deco_photo_uri", source.decoPhotoUri);
        }
        if (!nogenerate || source.counterColorId != null) {
            target.put("counter_color_id", source.counterColorId);
        }
        if (!nogenerate || source.counterDownSinceAgo != null) {
            target.put("counter_down_since_ago", source.counterDownSinceAgo);
        }
        if (!nogenerate || source.rating != null) {
            target.put("rating", source.rating);
        }
        // holiday, important, complete and hasReminders share the has_contents rule: a null field
        // becomes 0 when nogenerate is false.
        if (!nogenerate || source.holiday != null) {
            target.put("holiday", source.holiday != null && source.holiday ? 1 : 0);
        }
        if (!nogenerate || source.important != null) {
            target.put("important", source.important != null && source.important ? 1 : 0);
        }
        if (!nogenerate || source.complete != null) {
            target.put("complete", source.complete != null && source.complete ? 1 : 0);
        }
        if (!nogenerate || source.hasReminders != null) {
            target.put("has_reminders", source.hasReminders != null && source.hasReminders ? 1 : 0);
        }
        // type, like every string column here, is written unchanged, so an empty string is written
        // as an empty string and is not treated as unset.
        if (!nogenerate || source.type != null) {
            target.put("type", source.type);
        }
        if (!nogenerate || source.geolLon != null) {
            target.put("geol_lon", source.geolLon);
        }
        if (!nogenerate || source.geolLat != null) {
            target.put("geol_lat", source.geolLat);
        }
        if (!nogenerate || source.extension != null) {
            target.put("extension", source.extension);
        }
        if (!nogenerate || source.alternativeUri != null) {
            target.put("alternative_uri", source.alternativeUri);
        }
        // The sync columns obey the same nogenerate rule as the data columns. With nogenerate
        // false, null sync fields such as syncId are written as explicit nulls.
        if (!nogenerate || source.syncAccount != null) {
            target.put("_sync_account", source.syncAccount);
        }
        if (!nogenerate || source.syncId != null) {
            target.put("_sync_id", source.syncId);
        }
        if (!nogenerate || source.syncCreated != null) {
            target.put("_sync_created", source.syncCreated);
        }
        if (!nogenerate || source.syncCreatorAccount != null) {
            target.put("_sync_creator_account", source.syncCreatorAccount);
        }
        if (!nogenerate || source.syncCreatorName != null) {
            target.put("_sync_creator_name", source.syncCreatorName);
        }
        if (!nogenerate || source.syncCreatorAvatar != null) {
            target.put("_sync_creator_avatar", source.syncCreatorAvatar);
        }
        if (!nogenerate || source.syncCreatorAuthnId != null) {
            target.put("_sync_creator_authn_id", source.syncCreatorAuthnId);
        }
        if (!nogenerate || source.syncLastModified != null) {
            target.put("_sync_last_modified", source.syncLastModified);
        }
        if (!nogenerate || source.syncLastModifierAccount != null) {
            target.put("_sync_last_modifier_account", source.syncLastModifierAccount);
        }
        if (!nogenerate || source.syncLastModifierName != null) {
            target.put("_sync_last_modifier_name", source.syncLastModifierName);
        }
        if (!nogenerate || source.syncLastModifierAvatar != null) {
            target.put("_sync_last_modifier_avatar", source.syncLastModifierAvatar);
        }
        if (!nogenerate || source.syncLastModifierAuthnId != null) {
            target.put("_sync_last_modifier_authn_id", source.syncLastModifierAuthnId);
        }
        // syncDirty follows the flag rule: null with nogenerate false becomes 0, and true becomes
        // 1.
        if (!nogenerate || source.syncDirty != null) {
            target.put("_sync_dirty", source.syncDirty != null && source.syncDirty ? 1 : 0);
        }
        if (!nogenerate || source.syncFailure != null) {
            target.put("_sync_failure", source.syncFailure);
        }
        if (!nogenerate || source.syncLastStatus != null) {
            target.put("_sync_last_status", source.syncLastStatus);
        }
        if (!nogenerate || source.syncCalendarId != null) {
            target.put("_sync_calendar_id", source.syncCalendarId);
        }
        // The third-party fields are written last, but order does not matter in a ContentValues;
        // each key is set at most once per call.
        if (!nogenerate || source.thirdpartyServiceId != null) {
            target.put("thirdparty_service_id", source.thirdpartyServiceId);
        }
        if (!nogenerate || source.thirdpartyUserId != null) {
            target.put("thirdparty_user_id", source.thirdpartyUserId);
        }
        if (!nogenerate || source.thirdpartySyncId != null) {
            target.put("_thirdparty_sync_id", source.thirdpartySyncId);
        }
        if (!nogenerate || source.thirdpartyRawData != null) {
            target.put("_thirdparty_raw_data", source.thirdpartyRawData);
        }
        return target;
    }

    /**
     * Produces the same output as the three-argument fillValues, with one more filter: a column is
     * written only when columns is null or contains its exact name. A null set means no filtering,
     * and an empty set writes nothing at all. For example, with columns {title, _id}, nogenerate
     * true, rowId 7 and title null, only _id=7 is written; with nogenerate false, _id=7 and
     * title=null are written. Names that are not in COLUMNS have no effect.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.Event source, ContentValues target, boolean nogenerate, Set<String> columns) {
        // _id obeys the column filter here, so leaving _id out of columns drops the id even when
        // rowId is set.
        if (source.rowId != null && (columns == null || columns.contains("_id"))) {
            target.put("_id", source.rowId);
        }
        if ((!nogenerate || source.calendarRowId != null) && (columns == null || columns.contains("calendar_id"))) {
            target.put("calendar_id", source.calendarRowId);
        }
        if ((!nogenerate || source.ownerAccount != null) && (columns == null || columns.contains("owner_account"))) {
            target.put("owner_account", source.ownerAccount);
        }
        if ((!nogenerate || source.ownerName != null) && (columns == null || columns.contains("owner_name"))) {
            target.put("owner_name", source.ownerName);
        }
        if ((!nogenerate || source.ownerAvatar != null) && (columns == null || columns.contains("owner_avatar"))) {
            target.put("owner_avatar", source.ownerAvatar);
        }
        if ((!nogenerate || source.ownerAuthnId != null) && (columns == null || columns.contains("owner_authn_id"))) {
            target.put("owner_authn_id", source.ownerAuthnId);
        }
        if ((!nogenerate || source.kind != null) && (columns == null || columns.contains("kind"))) {
            target.put("kind", source.kind);
        }
        if ((!nogenerate || source.beginTimezone != null) && (columns == null || columns.contains("begin_timezone"))) {
            target.put("begin_timezone", source.beginTimezone);
        }
        if ((!nogenerate || source.beginOffset != null) && (columns == null || columns.contains("begin_offset"))) {
            target.put("begin_offset", source.beginOffset);
        }
        // Both tests must pass: the nogenerate rule on the value and the column filter on the
        // name. Asking for begin alone writes begin without beginDay or beginMinute.
        if ((!nogenerate || source.begin != null) && (columns == null || columns.contains("begin"))) {
            target.put("begin", source.begin);
        }
        if ((!nogenerate || source.beginDay != null) && (columns == null || columns.contains("begin_day"))) {
            target.put("begin_day", source.beginDay);
        }
        if ((!nogenerate || source.beginMinute != null) && (columns == null || columns.contains("begin_minute"))) {
            target.put("begin_minute", source.beginMinute);
        }
        if ((!nogenerate || source.endTimezone != null) && (columns == null || columns.contains("end_timezone"))) {
            target.put("end_timezone", source.endTimezone);
        }
        if ((!nogenerate || source.endOffset != null) && (columns == null || columns.contains("end_offset"))) {
            target.put("end_offset", source.endOffset);
        }
        if ((!nogenerate || source.end != null) && (columns == null || columns.contains("end"))) {
            target.put("end", source.end);
        }
        if ((!nogenerate || source.endDay != null) && (columns == null || columns.contains("end_day"))) {
            target.put("end_day", source.endDay);
        }
        if ((!nogenerate || source.endMinute != null) && (columns == null || columns.contains("end_minute"))) {
            target.put("end_minute", source.endMinute);
        }
        if ((!nogenerate || source.calendarScale != null) && (columns == null || columns.contains("calendar_scale"))) {
            target.put("calendar_scale", source.calendarScale);
        }
        if ((!nogenerate || source.recurrence != null) && (columns == null || columns.contains("recurrence"))) {
            target.put("recurrence", source.recurrence);
        }
        if ((!nogenerate || source.recurrenceEnd != null) && (columns == null || columns.contains("recurrence_end"))) {
            target.put("recurrence_end", source.recurrenceEnd);
        }
        if ((!nogenerate || source.recurringParentId != null) && (columns == null || columns.contains("recurring_parent_id"))) {
            target.put("recurring_parent_id", source.recurringParentId);
        }
        if ((!nogenerate || source.syncRecurringParentId != null) && (columns == null || columns.contains("_sync_recurring_parent_id"))) {
            target.put("_sync_recurring_parent_id", source.syncRecurringParentId);
        }
        if ((!nogenerate || source.recurringParentBeginTimezone != null) && (columns == null || columns.contains("recurring_parent_begin_timezone"))) {
            target.put("recurring_parent_begin_timezone", source.recurringParentBeginTimezone);
        }
        if ((!nogenerate || source.recurringParentBeginOffset != null) && (columns == null || columns.contains("recurring_parent_begin_offset"))) {
            target.put("recurring_parent_begin_offset", source.recurringParentBeginOffset);
        }
        if ((!nogenerate || source.recurringParentBegin != null) && (columns == null || columns.contains("recurring_parent_begin"))) {
            target.put("recurring_parent_begin", source.recurringParentBegin);
        }
        if ((!nogenerate || source.recurringParentBeginDay != null) && (columns == null || columns.contains("recurring_parent_begin_day"))) {
            target.put("recurring_parent_begin_day", source.recurringParentBeginDay);
        }
        if ((!nogenerate || source.recurringParentBeginMinute != null) && (columns == null || columns.contains("recurring_parent_begin_minute"))) {
            target.put("recurring_parent_begin_minute", source.recurringParentBeginMinute);
        }
        if ((!nogenerate || source.title != null) && (columns == null || columns.contains("title"))) {
            target.put("title", source.title);
        }
        if ((!nogenerate || source.altTitle != null) && (columns == null || columns.contains("alt_title"))) {
            target.put("alt_title", source.altTitle);
        }
        if ((!nogenerate || source.location != null) && (columns == null || columns.contains("location"))) {
            target.put("location", source.location);
        }
        if ((!nogenerate || source.summary != null) && (columns == null || columns.contains("summary"))) {
            target.put("summary", source.summary);
        }
        // A flag that passes both filters is written as 1 or 0, and a null flag as 0 when
        // nogenerate is false, exactly as in the three-argument form.
        if ((!nogenerate || source.hasContents != null) && (columns == null || columns.contains("has_contents"))) {
            target.put("has_contents", source.hasContents != null && source.hasContents ? 1 : 0);
        }
        if ((!nogenerate || source.decoColorId != null) && (columns == null || columns.contains("deco_color_id"))) {
            target.put("deco_color_id", source.decoColorId);
        }
        if ((!nogenerate || source.decoColorArgb != null) && (columns == null || columns.contains("deco_color_argb"))) {
            target.put("deco_color_argb", source.decoColorArgb);
        }
        if ((!nogenerate || source.decoIconUrl != null) && (columns == null || columns.contains("deco_icon_url"))) {
            target.put("deco_icon_url", source.decoIconUrl);
        }
        if ((!nogenerate || source.decoMarkText != null) && (columns == null || columns.contains("deco_mark_text"))) {
            target.put("deco_mark_text", source.decoMarkText);
        }
        if ((!nogenerate || source.decoMarkShape != null) && (columns == null || columns.contains("deco_mark_shape"))) {
            target.put("deco_mark_shape", source.decoMarkShape);
        }
        if ((!nogenerate || source.decoMarkColorId != null) && (columns == null || columns.contains("deco_mark_color_id"))) {
            target.put("deco_mark_color_id", source.decoMarkColorId);
        }
        // decoMarkColorFill keeps its null-as-null rule under the column filter as well.
        if ((!nogenerate || source.decoMarkColorFill != null) && (columns == null || columns.contains("deco_mark_color_fill"))) {
            target.put("deco_mark_color_fill", source.decoMarkColorFill == null ? null : SqlUtils.booleanToInt(source.decoMarkColorFill));
        }
        if ((!nogenerate || source.decoMarkColorArgbFrame != null) && (columns == null || columns.contains("deco_mark_color_argb_frame"))) {
            target.put("deco_mark_color_argb_frame", source.decoMarkColorArgbFrame);
        }
        if ((!nogenerate || source.decoMarkColorArgbBackground != null) && (columns == null || columns.contains("deco_mark_color_argb_background"))) {
            target.put("deco_mark_color_argb_background", source.decoMarkColorArgbBackground);
        }
        if ((!nogenerate || source.decoMarkColorArgbForeground != null) && (columns == null || columns.contains("deco_mark_color_argb_foreground"))) {
            target.put("deco_mark_color_argb_foreground", source.decoMarkColorArgbForeground);
        }
        if ((!nogenerate || source.decoPhotoUri != null) && (columns == null || columns.contains("deco_photo_uri"))) {
            target.put("deco_photo_uri", source.decoPhotoUri);
        }
        if ((!nogenerate || source.counterColorId != null) && (columns == null || columns.contains("counter_color_id"))) {
            target.put("counter_color_id", source.counterColorId);
        }
        if ((!nogenerate || source.counterDownSinceAgo != null) && (columns == null || columns.contains("counter_down_since_ago"))) {
            target.put("counter_down_since_ago", source.counterDownSinceAgo);
        }
        if ((!nogenerate || source.rating != null) && (columns == null || columns.contains("rating"))) {
            target.put("rating", source.rating);
        }
        if ((!nogenerate || source.holiday != null) && (columns == null || columns.contains("holiday"))) {
            target.put("holiday", source.holiday != null && source.holiday ? 1 : 0);
        }
        if ((!nogenerate || source.important != null) && (columns == null || columns.contains("important"))) {
            target.put("important", source.important != null && source.important ? 1 : 0);
        }
        if ((!nogenerate || source.complete != null) && (columns == null || columns.contains("complete"))) {
            target.put("complete", source.complete != null && source.complete ? 1 : 0);
        }
        if ((!nogenerate || source.hasReminders != null) && (columns == null || columns.contains("has_reminders"))) {
            target.put("has_reminders", source.hasReminders != null && source.hasReminders ? 1 : 0);
        }
        if ((!nogenerate || source.type != null) && (columns == null || columns.contains("type"))) {
            target.put("type", source.type);
        }
        if ((!nogenerate || source.geolLon != null) && (columns == null || columns.contains("geol_lon"))) {
            target.put("geol_lon", source.geolLon);
        }
        if ((!nogenerate || source.geolLat != null) && (columns == null || columns.contains("geol_lat"))) {
            target.put("geol_lat", source.geolLat);
        }
        if ((!nogenerate || source.extension != null) && (columns == null || columns.contains("extension"))) {
            target.put("extension", source.extension);
        }
        if ((!nogenerate || source.alternativeUri != null) && (columns == null || columns.contains("alternative_uri"))) {
            target.put("alternative_uri", source.alternativeUri);
        }
        // Sync columns are filtered by name like all the others, so a set naming only data columns
        // keeps every _sync_ value out of the output.
        if ((!nogenerate || source.syncAccount != null) && (columns == null || columns.contains("_sync_account"))) {
            target.put("_sync_account", source.syncAccount);
        }
        if ((!nogenerate || source.syncId != null) && (columns == null || columns.contains("_sync_id"))) {
            target.put("_sync_id", source.syncId);
        }
        if ((!nogenerate || source.syncCreated != null) && (columns == null || columns.contains("_sync_created"))) {
            target.put("_sync_created", source.syncCreated);
        }
        if ((!nogenerate || source.syncCreatorAccount != null) && (columns == null || columns.contains("_sync_creator_account"))) {
            target.put("_sync_creator_account", source.syncCreatorAccount);
        }
        if ((!nogenerate || source.syncCreatorName != null) && (columns == null || columns.contains("_sync_creator_name"))) {
            target.put("_sync_creator_name", source.syncCreatorName);
        }
        if ((!nogenerate || source.syncCreatorAvatar != null) && (columns == null || columns.contains("_sync_creator_avatar"))) {
            target.put("_sync_creator_avatar", source.syncCreatorAvatar);
        }
        if ((!nogenerate || source.syncCreatorAuthnId != null) && (columns == null || columns.contains("_sync_creator_authn_id"))) {
            target.put("_sync_creator_authn_id", source.syncCreatorAuthnId);
        }
        if ((!nogenerate || source.syncLastModified != null) && (columns == null || columns.contains("_sync_last_modified"))) {
            target.put("_sync_last_modified", source.syncLastModified);
        }
        if ((!nogenerate || source.syncLastModifierAccount != null) && (columns == null || columns.contains("_sync_last_modifier_account"))) {
            target.put("_sync_last_modifier_account", source.syncLastModifierAccount);
        }
        if ((!nogenerate || source.syncLastModifierName != null) && (columns == null || columns.contains("_sync_last_modifier_name"))) {
            target.put("_sync_last_modifier_name", source.syncLastModifierName);
        }
        if ((!nogenerate || source.syncLastModifierAvatar != null) && (columns == null || columns.contains("_sync_last_modifier_avatar"))) {
            target.put("_sync_last_modifier_avatar", source.syncLastModifierAvatar);
        }
        if ((!nogenerate || source.syncLastModifierAuthnId != null) && (columns == null || columns.contains("_sync_last_modifier_authn_id"))) {
            target.put("_sync_last_modifier_authn_id", source.syncLastModifierAuthnId);
        }
        if ((!nogenerate || source.syncDirty != null) && (columns == null || columns.contains("_sync_dirty"))) {
            target.put("_sync_dirty", source.syncDirty != null && source.syncDirty ? 1 : 0);
        }
        if ((!nogenerate || source.syncFailure != null) && (columns == null || columns.contains("_sync_failure"))) {
            target.put("_sync_failure", source.syncFailure);
        }
        if ((!nogenerate || source.syncLastStatus != null) && (columns == null || columns.contains("_sync_last_status"))) {
            target.put("_sync_last_status", source.syncLastStatus);
        }
        if ((!nogenerate || source.syncCalendarId != null) && (columns == null || columns.contains("_sync_calendar_id"))) {
            target.put("_sync_calendar_id", source.syncCalendarId);
        }
        if ((!nogenerate || source.thirdpartyServiceId != null) && (columns == null || columns.contains("thirdparty_service_id"))) {
            target.put("thirdparty_service_id", source.thirdpartyServiceId);
        }
        if ((!nogenerate || source.thirdpartyUserId != null) && (columns == null || columns.contains("thirdparty_user_id"))) {
            target.put("thirdparty_user_id", source.thirdpartyUserId);
        }
        if ((!nogenerate || source.thirdpartySyncId != null) && (columns == null || columns.contains("_thirdparty_sync_id"))) {
            target.put("_thirdparty_sync_id", source.thirdpartySyncId);
        }
        // The last column is handled the same way. target is returned even when no entry was
        // added.
        if ((!nogenerate || source.thirdpartyRawData != null) && (columns == null || columns.contains("_thirdparty_raw_data"))) {
            target.put("_thirdparty_raw_data", source.thirdpartyRawData);
        }
        return target;
    }

    /**
     * Returns the static ROW_HANDLER, so every EventDao and every caller of getHandler gets the
     * same handler object.
     */
    @Override
    public EntityHandler<QuatefenContract.Event> getHandler() {
        return ROW_HANDLER;
    }

    /**
     * Turns query rows into events for code that works through EntityHandler. It declares no
     * fields, so the single ROW_HANDLER instance can serve any number of cursors.
     */
    public static class EventRowHandler implements EntityHandler<QuatefenContract.Event> {
        /**
         * Returns the same COLUMNS array as EventDao. A query projecting these columns therefore
         * yields the order that readFromCursor expects.
         */
        @Override
        public String[] getColumns() {
            return COLUMNS;
        }

        /**
         * Returns a new Event on each call, for readFromCursor to fill. Because kind and
         * syncFailure are set only from non-null columns, those two keep whatever a new Event
         * starts with when their columns are null.
         */
        @Override
        public QuatefenContract.Event createEntity() {
            return new QuatefenContract.Event();
        }

        /**
         * Fills tail from the cursor's current row by column position, not by name, so the cursor
         * must hold the columns in COLUMNS order, as a query projecting getColumns provides. The
         * cursor is never moved; the caller must position it on a row first. Each column is tested
         * with isNull before reading, so SQL NULL becomes a Java null instead of whatever the
         * typed getter returns for NULL.
         */
        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.Event tail) {
            // Index 0 is _id. Every index below must stay in step with COLUMNS; for example,
            // moving title away from index 27 in COLUMNS means changing the 27 read below as well.
            tail.rowId = (cursor.isNull(0) ? null : cursor.getLong(0));
            tail.calendarRowId = (cursor.isNull(1) ? null : cursor.getLong(1));
            tail.ownerAccount = (cursor.isNull(2) ? null : cursor.getString(2));
            tail.ownerName = (cursor.isNull(3) ? null : cursor.getString(3));
            tail.ownerAvatar = (cursor.isNull(4) ? null : cursor.getString(4));
            tail.ownerAuthnId = (cursor.isNull(5) ? null : cursor.getString(5));
            // kind is assigned only when the column is non-null, so a null column leaves tail.kind
            // as it was, unlike most columns, which are set to null. Reusing one Event across rows
            // can therefore carry a kind from an earlier row into a row whose kind is null.
            if (!cursor.isNull(6)) {
                tail.kind = (cursor.getString(6));
            }
            tail.beginTimezone = (cursor.isNull(7) ? null : cursor.getString(7));
            // Offsets, days and minutes are read with getInt and instants with getLong, matching
            // the Integer and Long conversions that applyValues uses for the same keys.
            tail.beginOffset = (cursor.isNull(8) ? null : cursor.getInt(8));
            tail.begin = (cursor.isNull(9) ? null : cursor.getLong(9));
            tail.beginDay = (cursor.isNull(10) ? null : cursor.getInt(10));
            tail.beginMinute = (cursor.isNull(11) ? null : cursor.getInt(11));
            tail.endTimezone = (cursor.isNull(12) ? null : cursor.getString(12));
            tail.endOffset = (cursor.isNull(13) ? null : cursor.getInt(13));
            tail.end = (cursor.isNull(14) ? null : cursor.getLong(14));
            tail.endDay = (cursor.isNull(15) ? null : cursor.getInt(15));
            tail.endMinute = (cursor.isNull(16) ? null : cursor.getInt(16));
            tail.calendarScale = (cursor.isNull(17) ? null : cursor.getString(17));
            tail.recurrence = (cursor.isNull(18) ? null : cursor.getString(18));
            tail.recurrenceEnd = (cursor.isNull(19) ? null : cursor.getLong(19));
            tail.recurringParentId = (cursor.isNull(20) ? null : cursor.getLong(20));
            tail.syncRecurringParentId = (cursor.isNull(21) ? null : cursor.getString(21));
            tail.recurringParentBeginTimezone = (cursor.isNull(22) ? null : cursor.getString(22));
            tail.recurringParentBeginOffset = (cursor.isNull(23) ? null : cursor.getInt(23));
            tail.recurringParentBegin = (cursor.isNull(24) ? null : cursor.getLong(24));
            tail.recurringParentBeginDay = (cursor.isNull(25) ? null : cursor.getInt(25));
            tail.recurringParentBeginMinute = (cursor.isNull(26) ? null : cursor.getInt(26));
            tail.title = (cursor.isNull(27) ? null : cursor.getString(27));
            tail.altTitle = (cursor.isNull(28) ? null : cursor.getString(28));
            tail.location = (cursor.isNull(29) ? null : cursor.getString(29));
            tail.summary = (cursor.isNull(30) ? null : cursor.getString(30));
            // Integer flag columns pass through SqlUtils.intToBoolean, while NULL stays null.
            // These Boolean fields therefore keep three states when read, unlike applyValues,
            // which turns a null flag value into false.
            tail.hasContents = (cursor.isNull(31) ? null : SqlUtils.intToBoolean(cursor.getInt(31)));
            tail.decoColorId = (cursor.isNull(32) ? null : cursor.getString(32));
            tail.decoColorArgb = (cursor.isNull(33) ? null : cursor.getString(33));
            tail.decoIconUrl = (cursor.isNull(34) ? null : cursor.getString(34));
            tail.decoMarkText = (cursor.isNull(35) ? null : cursor.getString(35));
            tail.decoMarkShape = (cursor.isNull(36) ? null : cursor.getString(36));
            tail.decoMarkColorId = (cursor.isNull(37) ? null : cursor.getString(37));
            tail.decoMarkColorFill = (cursor.isNull(38) ? null : SqlUtils.intToBoolean(cursor.getInt(38)));
            tail.decoMarkColorArgbFrame = (cursor.isNull(39) ? null : cursor.getString(39));
            tail.decoMarkColorArgbBackground = (cursor.isNull(40) ? null : cursor.getString(40));
            tail.decoMarkColorArgbForeground = (cursor.isNull(41) ? null : cursor.getString(41));
            tail.decoPhotoUri = (cursor.isNull(42) ? null : cursor.getString(42));
            tail.counterColorId = (cursor.isNull(43) ? null : cursor.getString(43));
            tail.counterDownSinceAgo = (cursor.isNull(44) ? null : cursor.getLong(44));
            tail.rating = (cursor.isNull(45) ? null : cursor.getInt(45));
            tail.holiday = (cursor.isNull(46) ? null : SqlUtils.intToBoolean(cursor.getInt(46)));
            tail.important = (cursor.isNull(47) ? null : SqlUtils.intToBoolean(cursor.getInt(47)));
            tail.complete = (cursor.isNull(48) ? null : SqlUtils.intToBoolean(cursor.getInt(48)));
            tail.hasReminders = (cursor.isNull(49) ? null : SqlUtils.intToBoolean(cursor.getInt(49)));
            // Columns from type onward are strings read with getString, so their text comes back
            // exactly as stored.
            tail.type = (cursor.isNull(50) ? null : cursor.getString(50));
            tail.geolLon = (cursor.isNull(51) ? null : cursor.getString(51));
            tail.geolLat = (cursor.isNull(52) ? null : cursor.getString(52));
            tail.extension = (cursor.isNull(53) ? null : cursor.getString(53));
            tail.alternativeUri = (cursor.isNull(54) ? null : cursor.getString(54));
            // The sync bookkeeping block runs from index 55, _sync_account, to index 70,
            // _sync_calendar_id. The sync timestamps at indices 57 and 62 are read as longs.
            tail.syncAccount = (cursor.isNull(55) ? null : cursor.getString(55));
            tail.syncId = (cursor.isNull(56) ? null : cursor.getString(56));
            tail.syncCreated = (cursor.isNull(57) ? null : cursor.getLong(57));
            tail.syncCreatorAccount = (cursor.isNull(58) ? null : cursor.getString(58));
            tail.syncCreatorName = (cursor.isNull(59) ? null : cursor.getString(59));
            tail.syncCreatorAvatar = (cursor.isNull(60) ? null : cursor.getString(60));
            tail.syncCreatorAuthnId = (cursor.isNull(61) ? null : cursor.getString(61));
            tail.syncLastModified = (cursor.isNull(62) ? null : cursor.getLong(62));
            tail.syncLastModifierAccount = (cursor.isNull(63) ? null : cursor.getString(63));
            tail.syncLastModifierName = (cursor.isNull(64) ? null : cursor.getString(64));
            tail.syncLastModifierAvatar = (cursor.isNull(65) ? null : cursor.getString(65));
            tail.syncLastModifierAuthnId = (cursor.isNull(66) ? null : cursor.getString(66));
            tail.syncDirty = (cursor.isNull(67) ? null : SqlUtils.intToBoolean(cursor.getInt(67)));
            // syncFailure shares the kind rule: a null column leaves the previous value in place
            // rather than clearing it.
            if (!cursor.isNull(68)) {
                tail.syncFailure = (cursor.getInt(68));
            }
            tail.syncLastStatus = (cursor.isNull(69) ? null : cursor.getString(69));
            tail.syncCalendarId = (cursor.isNull(70) ? null : cursor.getString(70));
            // Indices 71 to 74 are the third-party columns, the last four entries of COLUMNS.
            tail.thirdpartyServiceId = (cursor.isNull(71) ? null : cursor.getString(71));
            tail.thirdpartyUserId = (cursor.isNull(72) ? null : cursor.getString(72));
            tail.thirdpartySyncId = (cursor.isNull(73) ? null : cursor.getString(73));
            // Index 74 is the last entry of COLUMNS, so the cursor needs all 75 columns for this
            // row to be read in full.
            tail.thirdpartyRawData = ((cursor.isNull(74) ? null : cursor.getString(74)));
        }
    }
}
