/*
 * Maps event-instance rows from the app's content provider into EventData objects, and back into
 * positional value arrays. A single 72-name projection fixes the column order. readFromCursor and
 * toValueArray both address columns by fixed index in that order. columnMap gives each name the
 * SQL expression qualified by event_instances, events, calendars or event_colors_view. The URI
 * builders produce provider paths for whole-set, per-item, time-window, day-based and timeline
 * queries, and every ContentValues conversion throws.
 */
package com.quatefen.sdk_db.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.dao.CountdownEventInstanceDao;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EventDataDao extends TableDao<EventData> {
    private Uri.Builder newBaseUriBuilder() {
        return new Uri.Builder().scheme("content").authority(AppBuildConfig.PROVIDER_AUTHORITY).appendPath("eventinstance");
    }

    @Override
    public Uri getContentUri() {
        return newBaseUriBuilder().build();
    }

    @Override
    public Uri getItemUri(long id) {
        return newBaseUriBuilder().appendPath(String.valueOf(id)).build();
    }

    public Uri getWhenUri(long start, long end) {
        // Appends when, then start and end as decimal strings; start 1000 and end 2000 give
        // .../eventinstance/when/1000/2000. No check that start precedes end is made here.
        return newBaseUriBuilder().appendPath("when").appendPath(String.valueOf(start)).appendPath(String.valueOf(end)).build();
    }

    public Uri getWhenByDayUri(int startDay, long minutes) {
        // Same pattern as getWhenUri but under whenbyday, taking a day number and a minutes count;
        // startDay 5 and minutes 90 give .../eventinstance/whenbyday/5/90.
        return newBaseUriBuilder().appendPath("whenbyday").appendPath(String.valueOf(startDay)).appendPath(String.valueOf(minutes)).build();
    }

    public Uri getCountdownWhenUri(long beginMils) {
        // Unlike the other builders, this one starts from CountdownEventInstanceDao.CONTENT_URI
        // rather than the eventinstance base. It appends when and the begin time in milliseconds.
        return CountdownEventInstanceDao.CONTENT_URI.buildUpon().appendPath("when").appendPath(String.valueOf(beginMils)).build();
    }

    public Uri getNotTimelineUri() {
        return new Uri.Builder().scheme("content").authority(AppBuildConfig.PROVIDER_AUTHORITY).appendPath("nottimeline").build();
    }

    public Uri getIgnoreTimelineUri() {
        return new Uri.Builder().scheme("content").authority(AppBuildConfig.PROVIDER_AUTHORITY).appendPath("ignoretimeline").build();
    }

    @Override
    public ContentValues fillValues(EventData eventData, ContentValues contentValues, boolean isUpdate) {
        // Writing an EventData into ContentValues is not supported by this dao; every call throws,
        // whatever the arguments.
        throw new UnsupportedOperationException("populateTo");
    }

    @Override
    public ContentValues fillValues(EventData eventData, ContentValues contentValues, boolean isUpdate, Set<String> selectedColumns) {
        // The column-subset variant throws the same way, even when selectedColumns is empty.
        throw new UnsupportedOperationException("populateTo");
    }

    @Override
    public EventData applyValues(EventData eventData, ContentValues contentValues) {
        // Reading an EventData back from ContentValues also throws; entities are filled only from
        // a Cursor through rowHandler.
        throw new UnsupportedOperationException("populateFrom");
    }

    @Override
    public String[] getColumns() {
        // Same array the row handler reports, so a query built from either one lines up with the
        // fixed indexes used in readFromCursor and toValueArray.
        return projection;
    }

    @Override
    public EntityHandler<EventData> getHandler() {
        return rowHandler;
    }

    /**
     * Copies an EventData into values by projection position, so values[i] holds the field for
     * projection[i]. The caller supplies the array, which needs at least 72 slots, and gets the
     * same array back. A row with id 7 and title Meeting puts 7 at index 0 and Meeting at index
     * 30, matching _id and title in projection.
     */
    public Object[] toValueArray(EventData row, Object[] values) {
        // Slots 0..7 are the instance-level columns that columnMap takes from event_instances.
        values[0]		= row.id;
        values[1]		= row.eventId;
        values[2]		= row.expandBegin;
        values[3]		= row.expandBeginDay;
        values[4]		= row.expandBeginMinute;
        values[5]		= row.expandEnd;
        values[6]		= row.expandEndDay;
        values[7]		= row.expandEndMinute;
        // From slot 8 on, the values come from event fields in projection order, with owner data
        // first.
        values[8]		= row.calendarId;
        values[9]		= row.ownerAccount;
        values[10]		= row.ownerName;
        values[11]		= row.ownerAvatar;
        values[12]		= row.kind;
        values[13]		= row.beginTimezone;
        values[14]		= row.beginOffset;
        values[15]		= row.begin;
        values[16]		= row.beginMinute;
        values[17]		= row.endTimezone;
        values[18]		= row.endOffset;
        values[19]		= row.end;
        values[20]		= row.endMinute;
        values[21]		= row.calendarScale;
        values[22]		= row.recurrence;
        values[23]		= row.recurrenceEnd;
        values[24]		= row.recurringParentId;
        values[25]		= row.syncRecurringParentId;
        values[26]		= row.recurringParentBeginTimezone;
        values[27]		= row.recurringParentBeginOffset;
        values[28]		= row.recurringParentBegin;
        values[29]		= row.recurringParentBeginMinute;
        values[30]		= row.title;
        values[31]		= row.location;
        values[32]		= row.summary;
        // Boxed flags go through SqlUtils.booleanToInt only when set. A null flag stays null in
        // its slot, which keeps the NULL case apart from false.
        values[33]		= null == row.hasContents ? null : SqlUtils.booleanToInt(row.hasContents);
        values[34]		= row.decoColorId;
        values[35]		= row.decoColorArgb;
        values[36]		= row.decoIconUrl;
        values[37]		= row.decoMarkText;
        values[38]		= row.decoMarkShape;
        values[39]		= row.decoMarkColorId;
        values[40]		= null == row.decoMarkColorFill ? null : SqlUtils.booleanToInt(row.decoMarkColorFill);
        values[41]		= row.decoMarkColorArgbFrame;
        values[42]		= row.decoMarkColorArgbBackground;
        values[43]		= row.decoMarkColorArgbForeground;
        values[44]		= row.decoPhotoUri;
        values[45]		= row.counterColorId;
        values[46]		= row.counterDownSinceAgo;
        values[47]		= row.rating;
        values[48]		= null == row.holiday ? null : SqlUtils.booleanToInt(row.holiday);
        // important has no null branch here, unlike the other flags. On the read side a NULL
        // important column becomes false, so entities filled by readFromCursor always carry a
        // value for it.
        values[49]		= SqlUtils.booleanToInt(row.important);
        values[50]		= null == row.complete ? null : SqlUtils.booleanToInt(row.complete);
        values[51]		= null == row.hasReminders ? null : SqlUtils.booleanToInt(row.hasReminders);
        values[52]		= row.type;
        values[53]		= row.extension;
        values[54]		= row.syncAccount;
        values[55]		= row.syncId;
        values[56]		= row.syncCreatorAccount;
        values[57]		= row.syncCreatorName;
        values[58]		= row.syncCreatorAvatar;
        values[59]		= row.syncLastModifierAccount;
        values[60]		= row.syncLastModifierName;
        // Slots 61..65 hold the calendar-level values that columnMap takes from calendars, and
        // slot 66 the color from event_colors_view.
        values[61]		= null == row.shared ? null : SqlUtils.booleanToInt(row.shared);
        values[62]		= row.name;
        values[63]		= row.calendarType;
        values[64]		= row.calendarSyncId;
        values[65]		= row.calendarSyncLastModified;
        values[66]		= row.settingColor;
        values[67]		= row.alternativeUri;
        // The last four slots, 68..71, sit at the end of projection rather than beside related
        // fields; their indexes here must match projection and readFromCursor.
        values[68]		= row.altTitle;
        values[69]		= row.ownerAuthnId;
        values[70]		= row.recurringParentBeginDay;
        values[71]		= row.syncCreatorAuthnId;
        return values;
    }

    @Override
    public String getTableName() {
        return null;
    }

    public static class EventDataRowHandler implements EntityHandler<EventData> {
        public EventDataRowHandler() {
        }

        @Override
        public EventData createEntity() {
            return new EventData();
        }

        @Override
        public void readFromCursor(Cursor cursor, EventData eventData) {
            // packageName is a fixed string on every row and is not read from the cursor.
            eventData.packageName 							= "com.quatefen";
            // Every column is read by position, so the cursor must follow projection order. A NULL
            // column gives a null field, and integer flag columns go through
            // SqlUtils.intToBoolean.
            eventData.id									= cursor.isNull(0) ? null : cursor.getLong(0);
            // Callers read the instance _id as id or as rowId; both hold it.
            eventData.rowId									= eventData.id;
            eventData.eventId								= cursor.isNull(1) ? null : cursor.getLong(1);
            eventData.expandBegin							= cursor.isNull(2) ? null : cursor.getLong(2);
            eventData.expandBeginDay						= cursor.isNull(3) ? null : cursor.getInt(3);
            eventData.expandBeginMinute						= cursor.isNull(4) ? null : cursor.getInt(4);
            eventData.expandEnd								= cursor.isNull(5) ? null : cursor.getLong(5);
            eventData.expandEndDay							= cursor.isNull(6) ? null : cursor.getInt(6);
            eventData.expandEndMinute						= cursor.isNull(7) ? null : cursor.getInt(7);
            eventData.calendarId							= cursor.isNull(8) ? null : cursor.getLong(8);
            eventData.ownerAccount							= cursor.isNull(9) ? null : cursor.getString(9);
            eventData.ownerName								= cursor.isNull(10) ? null : cursor.getString(10);
            eventData.ownerAvatar							= cursor.isNull(11) ? null : cursor.getString(11);
            // Index 69 is read beside the other owner fields though it sits near the end of
            // projection; the order of reads does not matter, since each read names its index.
            eventData.ownerAuthnId							= cursor.isNull(69) ? null : cursor.getString(69);
            eventData.kind									= cursor.isNull(12) ? null : cursor.getString(12);
            eventData.beginTimezone							= cursor.isNull(13) ? null : cursor.getString(13);
            eventData.beginOffset							= cursor.isNull(14) ? null : cursor.getInt(14);
            eventData.begin									= cursor.isNull(15) ? null : cursor.getLong(15);
            eventData.beginMinute							= cursor.isNull(16) ? null : cursor.getInt(16);
            eventData.endTimezone							= cursor.isNull(17) ? null : cursor.getString(17);
            eventData.endOffset								= cursor.isNull(18) ? null : cursor.getInt(18);
            eventData.end									= cursor.isNull(19) ? null : cursor.getLong(19);
            eventData.endMinute								= cursor.isNull(20) ? null : cursor.getInt(20);
            eventData.calendarScale							= cursor.isNull(21) ? null : cursor.getString(21);
            eventData.recurrence							= cursor.isNull(22) ? null : cursor.getString(22);
            eventData.recurrenceEnd							= cursor.isNull(23) ? null : cursor.getLong(23);
            eventData.recurringParentId						= cursor.isNull(24) ? null : cursor.getLong(24);
            eventData.syncRecurringParentId					= cursor.isNull(25) ? null : cursor.getString(25);
            eventData.recurringParentBeginTimezone			= cursor.isNull(26) ? null : cursor.getString(26);
            eventData.recurringParentBeginOffset			= cursor.isNull(27) ? null : cursor.getInt(27);
            eventData.recurringParentBegin					= cursor.isNull(28) ? null : cursor.getLong(28);
            // Index 70 is likewise out of sequence, grouped with the recurring-parent fields.
            eventData.recurringParentBeginDay				= cursor.isNull(70) ? null : cursor.getInt(70);
            eventData.recurringParentBeginMinute			= cursor.isNull(29) ? null : cursor.getInt(29);
            eventData.title									= cursor.isNull(30) ? null : cursor.getString(30);
            eventData.location								= cursor.isNull(31) ? null : cursor.getString(31);
            eventData.summary								= cursor.isNull(32) ? null : cursor.getString(32);
            // Flag columns stay null when NULL and are otherwise converted from their stored
            // integer.
            eventData.hasContents							= cursor.isNull(33) ? null : SqlUtils.intToBoolean(cursor.getInt(33));
            eventData.decoColorId							= cursor.isNull(34) ? null : cursor.getString(34);
            eventData.decoColorArgb							= cursor.isNull(35) ? null : cursor.getString(35);
            eventData.decoIconUrl							= cursor.isNull(36) ? null : cursor.getString(36);
            eventData.decoMarkText							= cursor.isNull(37) ? null : cursor.getString(37);
            eventData.decoMarkShape							= cursor.isNull(38) ? null : cursor.getString(38);
            eventData.decoMarkColorId						= cursor.isNull(39) ? null : cursor.getString(39);
            eventData.decoMarkColorFill						= cursor.isNull(40) ? null : SqlUtils.intToBoolean(cursor.getInt(40));
            eventData.decoMarkColorArgbFrame				= cursor.isNull(41) ? null : cursor.getString(41);
            eventData.decoMarkColorArgbBackground			= cursor.isNull(42) ? null : cursor.getString(42);
            eventData.decoMarkColorArgbForeground			= cursor.isNull(43) ? null : cursor.getString(43);
            eventData.decoPhotoUri							= cursor.isNull(44) ? null : cursor.getString(44);
            eventData.counterColorId						= cursor.isNull(45) ? null : cursor.getString(45);
            eventData.counterDownSinceAgo					= cursor.isNull(46) ? null : cursor.getLong(46);
            eventData.rating								= cursor.isNull(47) ? null : cursor.getInt(47);
            eventData.holiday								= cursor.isNull(48) ? null : SqlUtils.intToBoolean(cursor.getInt(48));
            // important alone maps a NULL column to false instead of null.
            eventData.important								= cursor.isNull(49) ? false : SqlUtils.intToBoolean(cursor.getInt(49));
            eventData.complete								= cursor.isNull(50) ? null : SqlUtils.intToBoolean(cursor.getInt(50));
            eventData.hasReminders							= cursor.isNull(51) ? null : SqlUtils.intToBoolean(cursor.getInt(51));
            eventData.type									= cursor.isNull(52) ? null : cursor.getString(52);
            eventData.extension								= cursor.isNull(53) ? null : cursor.getString(53);
            // altTitle comes from index 68, and syncCreatorAuthnId below from 71, matching their
            // tail positions in projection.
            eventData.altTitle								= cursor.isNull(68) ? null : cursor.getString(68);
            eventData.syncAccount							= cursor.isNull(54) ? null : cursor.getString(54);
            eventData.syncId								= cursor.isNull(55) ? null : cursor.getString(55);
            eventData.syncCreatorAccount					= cursor.isNull(56) ? null : cursor.getString(56);
            eventData.syncCreatorName						= cursor.isNull(57) ? null : cursor.getString(57);
            eventData.syncCreatorAvatar						= cursor.isNull(58) ? null : cursor.getString(58);
            eventData.syncCreatorAuthnId					= cursor.isNull(71) ? null : cursor.getString(71);
            eventData.syncLastModifierAccount				= cursor.isNull(59) ? null : cursor.getString(59);
            eventData.syncLastModifierName					= cursor.isNull(60) ? null : cursor.getString(60);
            eventData.shared								= cursor.isNull(61) ? null : SqlUtils.intToBoolean(cursor.getInt(61));
            eventData.name									= cursor.isNull(62) ? null : cursor.getString(62);
            eventData.calendarType							= cursor.isNull(63) ? null : cursor.getString(63);
            eventData.calendarSyncId						= cursor.isNull(64) ? null : cursor.getString(64);
            eventData.calendarSyncLastModified				= cursor.isNull(65) ? null : cursor.getLong(65);
            eventData.settingColor							= cursor.isNull(66) ? null : cursor.getInt(66);
            // Index 67 is the last column read. The allDay step that follows uses only the
            // beginMinute and endMinute fields set earlier, so it must stay after those reads;
            // beginMinute null with endMinute 540 gives FALSE.
            eventData.alternativeUri						= cursor.isNull(67) ? null : cursor.getString(67);

            // 開始・終了とも時刻が無ければ終日扱い
            eventData.allDay								= eventData.beginMinute == null && eventData.endMinute == null ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        public String[] getColumns() {
            // Same projection as the dao, so a handler used on its own still asks for the column
            // order it reads.
            return projection;
        }
    }

    /**
     * Column order here is the contract for readFromCursor, toValueArray and AlertEventDataDao's
     * alert indexes, which start at projection.length. Inserting a name anywhere but the end
     * shifts every later index in those places.
     */
    public static final String[] projection;
    static {
        // Sized by hand to 72; adding a column means raising this size along with the matching
        // index in both converters.
        projection = new String[72];
        // num is bumped after each store, so the first name lands at 0 and the last at 71.
        int num = 0;
        projection[num++] = "_id";
        projection[num++] = "event_id";
        projection[num++] = "expand_begin";
        projection[num++] = "expand_begin_day";
        projection[num++] = "expand_begin_minute";
        projection[num++] = "expand_end";
        projection[num++] = "expand_end_day";
        projection[num++] = "expand_end_minute";
        projection[num++] = "calendar_id";
        projection[num++] = "owner_account";
        projection[num++] = "owner_name";
        projection[num++] = "owner_avatar";
        projection[num++] = "kind";
        projection[num++] = "begin_timezone";
        projection[num++] = "begin_offset";
        projection[num++] = "begin";
        projection[num++] = "begin_minute";
        projection[num++] = "end_timezone";
        projection[num++] = "end_offset";
        projection[num++] = "end";
        projection[num++] = "end_minute";
        projection[num++] = "calendar_scale";
        projection[num++] = "recurrence";
        projection[num++] = "recurrence_end";
        projection[num++] = "recurring_parent_id";
        projection[num++] = "_sync_recurring_parent_id";
        projection[num++] = "recurring_parent_begin_timezone";
        projection[num++] = "recurring_parent_begin_offset";
        projection[num++] = "recurring_parent_begin";
        projection[num++] = "recurring_parent_begin_minute";
        projection[num++] = "title";
        projection[num++] = "location";
        projection[num++] = "summary";
        projection[num++] = "has_contents";
        projection[num++] = "deco_color_id";
        projection[num++] = "deco_color_argb";
        projection[num++] = "deco_icon_url";
        projection[num++] = "deco_mark_text";
        projection[num++] = "deco_mark_shape";
        projection[num++] = "deco_mark_color_id";
        projection[num++] = "deco_mark_color_fill";
        projection[num++] = "deco_mark_color_argb_frame";
        projection[num++] = "deco_mark_color_argb_background";
        projection[num++] = "deco_mark_color_argb_foreground";
        projection[num++] = "deco_photo_uri";
        projection[num++] = "counter_color_id";
        projection[num++] = "counter_down_since_ago";
        projection[num++] = "rating";
        projection[num++] = "holiday";
        projection[num++] = "important";
        projection[num++] = "complete";
        projection[num++] = "has_reminders";
        projection[num++] = "type";
        projection[num++] = "extension";
        // From this name through _calendar_sync_last_modified, and for _sync_creator_authn_id at
        // the end, columnMap uses an AS alias. That gives the result column this exact name.
        projection[num++] = "_sync_account";
        projection[num++] = "_sync_id";
        projection[num++] = "_sync_creator_account";
        projection[num++] = "_sync_creator_name";
        projection[num++] = "_sync_creator_avatar";
        projection[num++] = "_sync_last_modifier_account";
        projection[num++] = "_sync_last_modifier_name";
        projection[num++] = "shared";
        projection[num++] = "name";
        projection[num++] = "calendar_type";
        projection[num++] = "_calendar_sync_id";
        projection[num++] = "_calendar_sync_last_modified";
        projection[num++] = "setting_color";
        projection[num++] = "alternative_uri";
        projection[num++] = "alt_title";
        projection[num++] = "owner_authn_id";
        projection[num++] = "recurring_parent_begin_day";
        projection[num++] = "_sync_creator_authn_id";
    }

    /**
     * Holds no state, so one instance is reused across queries and also by AlertEventDataDao's
     * handler for the event prefix.
     */
    public static final EventDataRowHandler rowHandler = new EventDataRowHandler();

    /**
     * Maps each projection name to the SQL expression that supplies it. Insertion order differs
     * from projection, for example owner_authn_id follows owner_avatar here, so position in this
     * map says nothing about cursor index.
     */
    public static final Map<String, String> columnMap;
    static {
        Map<String, String> columns = new LinkedHashMap<>();
        // Instance-level columns are qualified by event_instances; AlertEventDataDao replaces
        // exactly these eight keys with event_alerts expressions.
        columns.put("_id",									"event_instances._id");
        columns.put("event_id",								"event_instances.event_id");
        columns.put("expand_begin",							"event_instances.expand_begin");
        columns.put("expand_begin_day",						"event_instances.expand_begin_day");
        columns.put("expand_begin_minute",					"event_instances.expand_begin_minute");
        columns.put("expand_end",							"event_instances.expand_end");
        columns.put("expand_end_day",						"event_instances.expand_end_day");
        columns.put("expand_end_minute",					"event_instances.expand_end_minute");

        // Event-level columns are qualified by events and written without an alias.
        columns.put("calendar_id",							"events.calendar_id");
        columns.put("owner_account",						"events.owner_account");
        columns.put("owner_name",							"events.owner_name");
        columns.put("owner_avatar",							"events.owner_avatar");
        columns.put("owner_authn_id",						"events.owner_authn_id");
        columns.put("kind",									"events.kind");
        columns.put("begin_timezone",						"events.begin_timezone");
        columns.put("begin_offset",							"events.begin_offset");
        columns.put("begin",								"events.begin");
        columns.put("begin_minute",							"events.begin_minute");
        columns.put("end_timezone",							"events.end_timezone");
        columns.put("end_offset",							"events.end_offset");
        columns.put("end",									"events.end");
        columns.put("end_minute",							"events.end_minute");
        columns.put("calendar_scale",						"events.calendar_scale");
        columns.put("recurrence",							"events.recurrence");
        columns.put("recurrence_end",						"events.recurrence_end");
        columns.put("recurring_parent_id",					"events.recurring_parent_id");
        columns.put("_sync_recurring_parent_id",			"events._sync_recurring_parent_id");
        columns.put("recurring_parent_begin_timezone",		"events.recurring_parent_begin_timezone");
        columns.put("recurring_parent_begin_offset",		"events.recurring_parent_begin_offset");
        columns.put("recurring_parent_begin",				"events.recurring_parent_begin");
        columns.put("recurring_parent_begin_day",			"events.recurring_parent_begin_day");
        columns.put("recurring_parent_begin_minute",		"events.recurring_parent_begin_minute");
        columns.put("title",								"events.title");
        columns.put("location",								"events.location");
        columns.put("summary",								"events.summary");
        columns.put("has_contents",							"events.has_contents");
        columns.put("deco_color_id",						"events.deco_color_id");
        columns.put("deco_color_argb",						"events.deco_color_argb");
        columns.put("deco_icon_url",						"events.deco_icon_url");
        columns.put("deco_mark_text",						"events.deco_mark_text");
        columns.put("deco_mark_shape",						"events.deco_mark_shape");
        columns.put("deco_mark_color_id",					"events.deco_mark_color_id");
        columns.put("deco_mark_color_fill",					"events.deco_mark_color_fill");
        columns.put("deco_mark_color_argb_frame",			"events.deco_mark_color_argb_frame");
        columns.put("deco_mark_color_argb_background",		"events.deco_mark_color_argb_background");
        columns.put("deco_mark_color_argb_foreground",		"events.deco_mark_color_argb_foreground");
        columns.put("deco_photo_uri",						"events.deco_photo_uri");
        columns.put("counter_color_id",						"events.counter_color_id");
        columns.put("counter_down_since_ago",				"events.counter_down_since_ago");
        columns.put("rating",								"events.rating");
        columns.put("holiday",								"events.holiday");
        columns.put("important",							"events.important");
        columns.put("complete",								"events.complete");
        columns.put("has_reminders",						"events.has_reminders");
        columns.put("type",									"events.type");
        columns.put("extension",							"events.extension");
        columns.put("alternative_uri",						"events.alternative_uri");
        // The _sync and calendars expressions carry AS aliases, so the result name equals the key
        // even where the source column differs: calendars.type becomes calendar_type and
        // calendars._sync_id becomes _calendar_sync_id.
        columns.put("_sync_account",						"events._sync_account AS _sync_account");
        columns.put("_sync_id",								"events._sync_id AS _sync_id");
        columns.put("_sync_creator_account",				"events._sync_creator_account AS _sync_creator_account");
        columns.put("_sync_creator_name",					"events._sync_creator_name AS _sync_creator_name");
        columns.put("_sync_creator_avatar",					"events._sync_creator_avatar AS _sync_creator_avatar");
        columns.put("_sync_creator_authn_id",				"events._sync_creator_authn_id AS _sync_creator_authn_id");
        columns.put("_sync_last_modifier_account",			"events._sync_last_modifier_account AS _sync_last_modifier_account");
        columns.put("_sync_last_modifier_name",				"events._sync_last_modifier_name AS _sync_last_modifier_name");
        columns.put("shared",								"calendars.shared AS shared");
        columns.put("name",									"calendars.name AS name");
        columns.put("calendar_type",						"calendars.type AS calendar_type");
        columns.put("_calendar_sync_id",					"calendars._sync_id AS _calendar_sync_id");
        columns.put("_calendar_sync_last_modified",			"calendars._sync_last_modified AS _calendar_sync_last_modified");
        // setting_color is the only value taken from event_colors_view.
        columns.put("setting_color",						"event_colors_view.color");
        columns.put("alt_title",							"events.alt_title");

        // Read-only wrapper; AlertEventDataDao copies it into a map of its own rather than
        // changing this one.
        columnMap = Collections.unmodifiableMap(columns);
    }
}
