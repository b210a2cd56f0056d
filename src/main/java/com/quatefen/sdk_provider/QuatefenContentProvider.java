package com.quatefen.sdk_provider;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimeUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JobCompat;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.content.LinkStyle;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.LegacyConfig;
import com.quatefen.sdk_common.model.AcceptanceStatus;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.model.SubscriptionState;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_common.recurrence.RecurrenceProcessor;
import com.quatefen.sdk_common.recurrence.RecurrenceSet;
import com.quatefen.sdk_db.CalendarDatabaseHelper2;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.ExternalResourceDeletion;
import com.quatefen.sdk_db.auth.AccountDataDao;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.CalendarInvitationDao;
import com.quatefen.sdk_db.dao.CalendarSubscriptionDao;
import com.quatefen.sdk_db.dao.CancelledEventDao;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.ExternalResourceDeletionDao;
import com.quatefen.sdk_db.dao.PasonaCalendarDao;
import com.quatefen.sdk_db.dao.PasonaEventDao;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.dao.base.UpdateBuilder;
import com.quatefen.sdk_db.event.AlertEventDataDao;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Provider state lives in static fields, so every provider object in the process shares the same
 * expanders, range store, timezone settings and ready flag; the database, dbHelper and authority
 * fields used throughout are inherited from AbstractContentProvider.
 */
public class QuatefenContentProvider extends AbstractContentProvider implements OnAccountsUpdateListener {

    /**
     * Holds the stored minimum and maximum of expanded instances; acquireInstanceRangeLocked reads
     * it to choose between returning, extending and rebuilding, and both expanders receive the
     * same store when they are built.
     */
    private static InstanceRangeStore instanceRangeStore;
    /**
     * Writes rows into event_instances for a time range; called from instance queries, event
     * inserts and updates, and cancelled-event inserts.
     */
    private static EventInstanceExpander eventInstanceExpander;
    /**
     * Writes rows into countdown_event_instances; it is driven by an access time rather than by a
     * begin/end range.
     */
    private static CountdownInstanceExpander countdownInstanceExpander;

    /**
     * Last provider built while isSyncing was false; getInstance returns it, and it stays null
     * until a constructor has run.
     */
    private static QuatefenContentProvider instance;
    /**
     * Static ready flag: onSetup sets it and isSchemaReady reports it, so once it is set it holds
     * for every provider object in the process.
     */
    private static boolean initialized;

    /**
     * Persisted settings read on every instance query: the instance timezone, the previous
     * instance timezone, the timezone type ("home" and "auto" are the values compared in this
     * class), the countdown access time and the timezone database version. It is replaced in
     * initialize.
     */
    static TimezoneSettings timezoneSettings;

    /**
     * Shared by all instances; addUris fills it, first with the superclass entries and then with
     * this class's paths.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * FROM clause for instance queries, giving one row per expanded occurrence together with its
     * event and calendar. The color view is LEFT JOINed, so events without a color row still come
     * back, with null color columns.
     */
    private static final String instanceJoin = "event_instances INNER JOIN events ON " + qualifyColumn("event_instances", "event_id") + "="
            + qualifyColumn("events", "_id") + " INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id");

    /**
     * FROM clause for alert queries; it has the same shape as the instance join but is driven by
     * event_alerts rows.
     */
    private static final String alertJoin = "event_alerts INNER JOIN events ON " + qualifyColumn("event_alerts", "event_id") + "="
            + qualifyColumn("events", "_id") + " INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id");

    /**
     * Inner join, so contents whose event row is missing are not returned; the join is what lets
     * eventContentProjectionMap expose events._sync_calendar_id.
     */
    private static final String eventContentJoin = "event_contents INNER JOIN events ON " + qualifyColumn("event_contents", "event_id") + "="
            + qualifyColumn("events", "_id");

    /**
     * FROM clause for countdown queries; the WHERE added in queryCountdownInstances filters on
     * events.counter_down_since_ago, which this join supplies.
     */
    private static final String countdownInstanceJoin = "countdown_event_instances INNER JOIN events ON "
            + qualifyColumn("countdown_event_instances", "event_id") + "=" + qualifyColumn("events", "_id") + " INNER JOIN calendars ON "
            + qualifyColumn("events", "calendar_id") + "=" + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON "
            + qualifyColumn("event_colors_view", "_id") + "=" + qualifyColumn("events", "_id");

    /**
     * Both joins are LEFT joins keyed on calendar_sets._id, so a set with no sub sets or tags
     * still yields one row with null sub_ and tag_ columns. A set with 2 sub sets and 3 tags
     * yields 2×3 = 6 rows.
     */
    private static final String calendarSetJoin = "calendar_sets LEFT JOIN calendar_sub_sets ON " + qualifyColumn("calendar_sets", "_id") + "="
            + qualifyColumn("calendar_sub_sets", "calendar_set_id") + " LEFT JOIN calendar_sub_set_tags ON "
            + qualifyColumn("calendar_sets", "_id") + "=" + qualifyColumn("calendar_sub_set_tags", "calendar_set_id");

    /**
     * FROM clause for the nottimeline path: plain event rows with no instance rows joined, so each
     * event appears once.
     */
    private static final String eventJoin = "events INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id");

    /**
     * FROM clause for the ignoretimeline path; it uses the same tables as eventJoin but is paired
     * with its own projection map and has no built-in WHERE.
     */
    private static final String filteredEventJoin = "events INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id");

    /**
     * Accounts with any matching cooperation_services rows; an account with no such row still
     * appears once, with null service columns.
     */
    private static final String accountJoin = "accounts LEFT JOIN cooperation_services ON " + qualifyColumn("accounts", "account") + "="
            + qualifyColumn("cooperation_services", "account");

    /**
     * Starts from events and LEFT JOINs the instances, so events without instances appear with
     * null expand columns, and queryInstancesWithTags admits them through its IS NULL branch. An
     * event with several tags yields one row per tag for each of its instances.
     */
    private static final String instanceTagJoin = "events LEFT JOIN event_instances ON " + qualifyColumn("event_instances", "event_id") + "="
            + qualifyColumn("events", "_id") + " INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id") + " LEFT JOIN event_tags ON " + qualifyColumn("event_tags", "event_id") + "=" + qualifyColumn("events", "_id");

    /**
     * Base column map shared by every instance-shaped projection. The maps below copy it before
     * applying their overrides, and instance queries use it as it is.
     */
    private static final Map<String, String> eventDataColumns = EventDataDao.columnMap;

    /**
     * Projection for countdown queries: eventDataColumns with _id, event_id and the expand_* names
     * pointed at countdown_event_instances.
     */
    private static final Map<String, String> countdownProjectionMap = new HashMap<String, String>();

    /**
     * Projection for event content queries; because it is set on the query builder, only the names
     * listed in it resolve to columns.
     */
    private static final Map<String, String> eventContentProjectionMap = new HashMap<String, String>();

    /**
     * Projection for calendar set queries. Names carry main_, sub_ or tag_ prefixes because the
     * three joined tables share column names such as _id and visible.
     */
    private static final Map<String, String> calendarSetProjectionMap = new HashMap<String, String>();

    /**
     * Alert projection, taken as it is from AlertEventDataDao.
     */
    private static final Map<String, String> alertProjectionMap = AlertEventDataDao.columnMap;

    /**
     * Projection for the nottimeline path: instance column names mapped onto the event's own
     * columns.
     */
    private static final Map<String, String> eventProjectionMap = new HashMap<String, String>();

    /**
     * Projection for the ignoretimeline path; it uses the same mapping as eventProjectionMap but
     * is kept as a separate map.
     */
    private static final Map<String, String> filteredEventProjectionMap = new HashMap<String, String>();

    /**
     * Projection for tagged instance queries: eventDataColumns plus the tag name from event_tags.
     */
    private static final Map<String, String> instanceTagProjectionMap = new HashMap<String, String>();

    /**
     * Projection keyed on event_tags rows, in which every expand_* column is a literal null.
     */
    private static final Map<String, String> eventTagProjectionMap = new HashMap<String, String>();

    /**
     * Only query parameters accepted on insert, update and delete; validateUriParameters rejects
     * any other name. Queries are not checked against this set, which is why the limit parameter
     * works there.
     */
    protected static final Set<String> allowedUriParams = Sets.newHashSet(new String[]{"caller_is_syncadapter", "_sync_account"});

    /**
     * Under the auto timezone type, a stored previous instance timezone equal to this value is
     * overwritten with the new zone when a full rebuild happens.
     */
    private static final CharSequence gmtTimeZone = "GMT";

    /**
     * Guards the constructor's assignment of instance and the creation of the shared objects in
     * initialize; it is assigned last in the static block.
     */
    private static final Object lock;

    /**
     * Created in initialize. Each thread gets its own ObjectMapper from initialValue on its first
     * get, so parsing on binder threads never shares one mapper, and nothing may read this field
     * before onCreate.
     */
    private ThreadLocal<ObjectMapper> jsonMapper;

    /**
     * Alarm scheduler, created lazily by getScheduler. initialize calls getScheduler, so the write
     * paths and background threads can use the field directly afterwards.
     */
    protected SyncScheduler scheduler;

    /**
     * Per-thread map of deferred actions keyed by string; it is non-null only while applyBatch is
     * running on that thread.
     */
    private ThreadLocal<Map<String, PendingAction>> pendingContentActions = new ThreadLocal<Map<String, PendingAction>>();

    static {
        // event data columns
        countdownProjectionMap.putAll(eventDataColumns);
        // Overrides the instance columns taken from eventDataColumns so that _id, event_id and the
        // expand_* names resolve to the countdown instance table.
        countdownProjectionMap.put("_id", "countdown_event_instances._id");
        countdownProjectionMap.put("event_id", "countdown_event_instances.event_id");
        countdownProjectionMap.put("expand_begin", "countdown_event_instances.expand_begin");
        countdownProjectionMap.put("expand_begin_day", "countdown_event_instances.expand_begin_day");
        countdownProjectionMap.put("expand_begin_minute", "countdown_event_instances.expand_begin_minute");
        countdownProjectionMap.put("expand_end", "countdown_event_instances.expand_end");
        countdownProjectionMap.put("expand_end_day", "countdown_event_instances.expand_end_day");
        countdownProjectionMap.put("expand_end_minute", "countdown_event_instances.expand_end_minute");

        // event columns
        eventProjectionMap.putAll(eventDataColumns);
        // Events without instances reuse the instance column names: _id and event_id both map to
        // the event row id, and expand_* maps to the event's own begin/end columns. A cursor built
        // from this map therefore has the same column names as an instance cursor.
        eventProjectionMap.put("_id", "events._id");
        eventProjectionMap.put("event_id", "events._id");
        eventProjectionMap.put("expand_begin", "events.begin");
        eventProjectionMap.put("expand_begin_day", "events.begin_day");
        eventProjectionMap.put("expand_begin_minute", "events.begin_minute");
        eventProjectionMap.put("expand_end", "events.end");
        eventProjectionMap.put("expand_end_day", "events.end_day");
        eventProjectionMap.put("expand_end_minute", "events.end_minute");

        // Same overrides for the ignoretimeline map.
        filteredEventProjectionMap.putAll(eventDataColumns);
        filteredEventProjectionMap.put("_id", "events._id");
        filteredEventProjectionMap.put("event_id", "events._id");
        filteredEventProjectionMap.put("expand_begin", "events.begin");
        filteredEventProjectionMap.put("expand_begin_day", "events.begin_day");
        filteredEventProjectionMap.put("expand_begin_minute", "events.begin_minute");
        filteredEventProjectionMap.put("expand_end", "events.end");
        filteredEventProjectionMap.put("expand_end_day", "events.end_day");
        filteredEventProjectionMap.put("expand_end_minute", "events.end_minute");

        // event content columns
        eventContentProjectionMap.put("event_id", "event_contents.event_id");
        eventContentProjectionMap.put("content_id", "event_contents.content_id");
        eventContentProjectionMap.put("sequence", "event_contents.sequence");
        eventContentProjectionMap.put("type", "event_contents.type");
        eventContentProjectionMap.put("value", "event_contents.value");
        eventContentProjectionMap.put("local_value", "event_contents.local_value");
        eventContentProjectionMap.put("real_upload", "event_contents.real_upload");
        eventContentProjectionMap.put("jphoto_thumb", "event_contents.jphoto_thumb");
        eventContentProjectionMap.put("verifier", "event_contents.verifier");
        eventContentProjectionMap.put("local_verifier", "event_contents.local_verifier");
        eventContentProjectionMap.put("local_dirty", "event_contents.local_dirty");
        eventContentProjectionMap.put("search_text", "event_contents.search_text");
        eventContentProjectionMap.put("_sync_event_id", "event_contents._sync_event_id");
        eventContentProjectionMap.put("_sync_calendar_id", "events._sync_calendar_id");

        // calendar set columns
        calendarSetProjectionMap.put("_id", "calendar_sets._id");
        calendarSetProjectionMap.put("main_visible", "calendar_sets.visible");
        calendarSetProjectionMap.put("main_service_id", "calendar_sets.service_id");
        calendarSetProjectionMap.put("main_calendar_id", "calendar_sets.calendar_id");
        calendarSetProjectionMap.put("sub_id", "calendar_sub_sets._id");
        calendarSetProjectionMap.put("sub_visible", "calendar_sub_sets.visible");
        calendarSetProjectionMap.put("sub_service_id", "calendar_sub_sets.service_id");
        calendarSetProjectionMap.put("sub_calendar_id", "calendar_sub_sets.calendar_id");
        calendarSetProjectionMap.put("sub_color", "calendar_sub_sets.color");
        calendarSetProjectionMap.put("tag_id", "calendar_sub_set_tags._id");
        calendarSetProjectionMap.put("tag_visible", "calendar_sub_set_tags.visible");
        calendarSetProjectionMap.put("tag_tag", "calendar_sub_set_tags.tag");
        calendarSetProjectionMap.put("tag_color", "calendar_sub_set_tags.color");

        // instance tag columns
        instanceTagProjectionMap.putAll(eventDataColumns);
        instanceTagProjectionMap.put("tag", "event_tags.tag");

        // event tag columns
        eventTagProjectionMap.putAll(eventDataColumns);
        eventTagProjectionMap.put("tag", "event_tags.tag");
        eventTagProjectionMap.put("_id", "event_tags._id");
        eventTagProjectionMap.put("event_id", "event_tags.event_id");
        eventTagProjectionMap.put("expand_begin", "null AS expand_begin");
        eventTagProjectionMap.put("expand_begin_day", "null AS expand_begin_day");
        eventTagProjectionMap.put("expand_begin_minute", "null AS expand_begin_minute");
        eventTagProjectionMap.put("expand_end", "null AS expand_end");
        eventTagProjectionMap.put("expand_end_day", "null AS expand_end_day");
        eventTagProjectionMap.put("expand_end_minute", "null AS expand_end_minute");

        // Created after the projection maps; the constructor and initialize synchronize on it.
        lock = new Object();
    }

    private static final String TAG = "ContentProvider";

    /**
     * Match codes for this class's own URIs. The other numeric codes compared below, 1 to 64, are
     * the ones registered by super.addUris and are used here without names.
     */
    private static final int URI_MATCH_EVENT_INSTANCE_QUERY = 100;
    private static final int URI_MATCH_EVENT_INSTANCE_QUERY_BY_DAY = 101;
    private static final int URI_MATCH_EVENT_CONTENT_QUERY = 102;
    private static final int URI_MATCH_EVENT_ALERT_QUERY = 103;
    private static final int URI_MATCH_COUNTDOWN_EVENT_INSTANCE_QUERY = 105;
    private static final int URI_MATCH_NONINSTANCE_EVENT_QUERY = 106;
    private static final int URI_MATCH_ACCOUNT_DATA_QUERY = 107;
    private static final int URI_MATCH_TAGGED_EVENT_INSTANCE_QUERY = 108;
    private static final int URI_MATCH_TAGGED_EVENT_INSTANCE_QUERY_BY_DAY = 109;
    private static final int URI_MATCH_FILTERED_EVENT_QUERY = 110;

    /**
     * Update-only URIs through which a sync adapter records a failed row; the number in the path
     * is the row id.
     */
    private static final int URI_MATCH_CALENDARS_SYNC_FAILURE = 200;
    private static final int URI_MATCH_CALENDAR_INVITATIONS_SYNC_FAILURE = 201;
    private static final int URI_MATCH_EVENTS_SYNC_FAILURE = 202;
    private static final int URI_MATCH_CANCELLED_EVENTS_SYNC_FAILURE = 203;
    private static final int URI_MATCH_EVENT_CONTENTS_SYNC_FAILURE = 204;

    /**
     * Query-only URI for the calendar set data of one calendar.
     */
    private static final int URI_MATCH_CALENDARSETDATA_FROM_CALENDAR = 220;

    /**
     * Update URIs that only drive the scheduler: 221 calls rescheduleAlarms(false) and 222 calls
     * rescheduleAlarms(true).
     */
    private static final int URI_MATCH_SCHEDULE_ALARMS = 221;
    private static final int URI_MATCH_REMOVE_ALARMS = 222;

    /**
     * Sync-adapter update that fills null denormalized sync id columns from related rows.
     */
    private static final int URI_MATCH_SYNC_FILLSYNC_ID = 223;

    /**
     * Operation kinds passed to checkOperationAllowed; OPERATION_NONE makes it return at once.
     */
    private static final int OPERATION_NONE = 0;
    private static final int OPERATION_INSERT = 1;
    private static final int OPERATION_UPDATE = 2;
    private static final int OPERATION_DELETE = 3;

    /**
     * Joins table and column with a dot; for example ("events", "_id") gives "events._id".
     */
    private static String qualifyColumn(final String table, final String column) {
        return table + "." + column;
    }

    /**
     * Keeps the latest constructed instance unless it is being created while syncing.
     */
    public QuatefenContentProvider() {
        // isSyncing returns false in this class, so unless a subclass overrides it, every new
        // provider replaces instance; the lock keeps this assignment ordered with initialize.
        synchronized (lock) {
            if (!isSyncing()) {
                instance = this;
            }
        }
    }

    @Override
    public boolean onCreate() {
        // The superclass setup runs first; any exception from initialize becomes a false result
        // instead of propagating.
        super.onCreate();

        try {
            return initialize();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected boolean isSchemaReady() {
        return initialized;
    }

    @Override
    protected void onSetup() {
        // The flag is checked outside the lock, so two concurrent calls may both enter; both of
        // them only write true.
        if (!initialized) {
            synchronized (this) {
                initialized = true;
            }
        }
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    @Override
    protected void addUris(UriMatcher uriMatcher) {
        // # matches one numeric segment and * matches any text, so a path such as
        // eventinstance/when/abc/1 does not match these entries.
        String authority = getAuthority();

        super.addUris(uriMatcher);

        // Path segments 2 and 3 are the bounds: eventinstance/when/1000/2000 queries instances
        // that overlap millis 1000 to 2000, while the whenbyday form takes Julian day numbers
        // instead.
        uriMatcher.addURI(authority, "eventinstance/when/#/#", URI_MATCH_EVENT_INSTANCE_QUERY);
        uriMatcher.addURI(authority, "eventinstance/whenbyday/#/#", URI_MATCH_EVENT_INSTANCE_QUERY_BY_DAY);
        uriMatcher.addURI(authority, "eventcontent/withevent", URI_MATCH_EVENT_CONTENT_QUERY);
        // The single number is the access time in millis, read back with ContentUris.parseId.
        uriMatcher.addURI(authority, "countdowneventinstance/when/#", URI_MATCH_COUNTDOWN_EVENT_INSTANCE_QUERY);
        uriMatcher.addURI(authority, "eventalert/withevent", URI_MATCH_EVENT_ALERT_QUERY);
        // nottimeline lists events that have neither begin nor end; ignoretimeline lists events
        // without that filter. Both honour a limit query parameter.
        uriMatcher.addURI(authority, "nottimeline", URI_MATCH_NONINSTANCE_EVENT_QUERY);
        uriMatcher.addURI(authority, "ignoretimeline", URI_MATCH_FILTERED_EVENT_QUERY);
        // Account rows joined with cooperation services, see accountJoin.
        uriMatcher.addURI(authority, "accountdata", URI_MATCH_ACCOUNT_DATA_QUERY);
        uriMatcher.addURI(authority, "tageventinstance/when/#/#", URI_MATCH_TAGGED_EVENT_INSTANCE_QUERY);
        uriMatcher.addURI(authority, "tageventinstance/whenbyday/#/#", URI_MATCH_TAGGED_EVENT_INSTANCE_QUERY_BY_DAY);

        // Each failure path takes the row id as its last segment, and updateRows accepts it only
        // from a sync adapter.
        uriMatcher.addURI(authority, "calendar/sync/failure/#", URI_MATCH_CALENDARS_SYNC_FAILURE);
        uriMatcher.addURI(authority, "calendarinvitation/sync/failure/#", URI_MATCH_CALENDAR_INVITATIONS_SYNC_FAILURE);
        uriMatcher.addURI(authority, "event/sync/failure/#", URI_MATCH_EVENTS_SYNC_FAILURE);
        uriMatcher.addURI(authority, "cancelledevent/sync/failure/#", URI_MATCH_CANCELLED_EVENTS_SYNC_FAILURE);
        uriMatcher.addURI(authority, "eventcontent/sync_failure/#", URI_MATCH_EVENT_CONTENTS_SYNC_FAILURE);

        // Segment 2 is a service id of any text and segment 3 is a numeric calendar id.
        uriMatcher.addURI(authority, "calendarsetdata/fromcalendar/*/#", URI_MATCH_CALENDARSETDATA_FROM_CALENDAR);

        // Both are served by updateRows and return 0 whatever values are passed.
        uriMatcher.addURI(authority, "schedule_alarms", URI_MATCH_SCHEDULE_ALARMS);
        uriMatcher.addURI(authority, "remove_alarms", URI_MATCH_REMOVE_ALARMS);
        // Only a sync adapter may call this; see the URI_MATCH_SYNC_FILLSYNC_ID case in
        // updateRows.
        uriMatcher.addURI(authority, "sync/fillsync_id", URI_MATCH_SYNC_FILLSYNC_ID);
    }

    private boolean initialize() {
        // TimeZoneManager is set up before anything reads its timezone ids, which validation and
        // instance queries both do.
        TimeZoneManager.getInstance().init(getContext());
        // The shared objects are built together under the lock, and both expanders receive the
        // same instanceRangeStore that the query path reads.
        synchronized (lock) {
            timezoneSettings = new TimezoneSettings(dbHelper);
            instanceRangeStore = new InstanceRangeStore(dbHelper);
            eventInstanceExpander = new EventInstanceExpander(dbHelper, instanceRangeStore);
            countdownInstanceExpander = new CountdownInstanceExpander(dbHelper, instanceRangeStore);
        }
        // One mapper per thread, since parsing happens on whichever thread calls into the
        // provider.
        jsonMapper = new ThreadLocal<ObjectMapper>() {
            @Override
            protected ObjectMapper initialValue() {
                return createMapper();
            }

            protected ObjectMapper createMapper() {
                return new ObjectMapper();
            }
        };

        // Creates the scheduler before the startup thread starts, because the timezone update path
        // that thread launches calls scheduler.scheduleNextAlarm.
        getScheduler();
        // Starts a thread that launches a TimezoneUpdateThread; onCreate returns without waiting
        // for it.
        startStartupThread();

        return true;
    }

    @Override
    protected <T extends TableDao<E>, E extends BaseEntity<E>> T getDao(final Class<E> clazz) {
        // Every DAO comes from the static DaoManager registry.
        return DaoManager.getDao(clazz);
    }

    @Override
    protected void onFlush(final boolean changed) {
        final Uri allUri = new Uri.Builder().scheme("content").authority(authority).build();
        getContext().getContentResolver().notifyChange(allUri, null, changed);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Logs only when debug logging is enabled for TAG.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "call() : method=" + method + " , arg=" + arg + " , extras=" + extras);
        }

        // Timezone change request. Same-process calls pass the pid check; calls from another
        // process must come from the process whose name is tested below, or a SecurityException is
        // thrown.
        if ("TIMEZONE_CHANGED".equals(method)) {
            Context context = getContext();
            // A provider without a context does nothing and returns null.
            if (context == null) {
                return null;
            }
            // Allow only self process or QuatefenContentProvider access
            if (Process.myPid() != Binder.getCallingPid()
                    && !"com.quatefen.sdk_provider".equals(AppUtils.getProcessName(context, Binder.getCallingPid()))) {
                throw new SecurityException();
            }
            // Skipped while syncing; otherwise the work runs on a background TimezoneUpdateThread
            // and this call returns at once.
            if (!isSyncing()) {
                startTimezoneUpdate();
            }
            return null;
        }
        // Same caller check as above. It starts ClearInstancesThread, which rebuilds offsets and
        // instances even for the home timezone type, where the timezone-change path returns early.
        if ("EVENTINSTANCE_CLEAR".equals(method)) {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            // Allow only self process or QuatefenContentProvider access
            if (Process.myPid() != Binder.getCallingPid()
                    && !"com.quatefen.sdk_provider".equals(AppUtils.getProcessName(context, Binder.getCallingPid()))) {
                throw new SecurityException();
            }
            if (!isSyncing()) {
                startClearInstances();
            }
            return null;
        }
        // Any other method name is handled by the superclass.
        return super.call(method, arg, extras);
    }

    @Override
    protected boolean shouldNotify(final Uri uri) {
        // Returns false for a fixed list of superclass match codes, so writes to those URIs send
        // no change notification. Every other code, including NO_MATCH, notifies.
        final int match = matchUri(uri);
        return match != 7 && match != 8 && match != 9 && match != 10 && match != 11 && match != 12
                && match != 29 && match != 30 && match != 45 && match != 46 && match != 53 && match != 54;
    }

    @Override
    public Cursor queryUri(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Parses path segments only for this class's URIs; everything else goes to the superclass
        // query.
        final int match = matchUri(uri);
        SQLiteQueryBuilder qb;

        switch (match) {
        case URI_MATCH_CALENDARSETDATA_FROM_CALENDAR:
            // Segment 2 is decoded from its escaped form and used as the service id; a non-numeric
            // segment 3 becomes an IllegalArgumentException.
            final String calForId = Uri.decode(uri.getPathSegments().get(2));
            final long calId;
            try {
                calId = Long.valueOf(uri.getPathSegments().get(3));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
            return queryCalendarSets(calForId, calId, projection, selection, selectionArgs, sortOrder);

        case URI_MATCH_EVENT_INSTANCE_QUERY:
        case URI_MATCH_EVENT_INSTANCE_QUERY_BY_DAY:
            qb = new SQLiteQueryBuilder();
            long begin;
            long end;
            try {
                // A non-numeric bound raises IllegalArgumentException, while failures inside the
                // query itself are wrapped in RuntimeException.
                begin = Long.valueOf(uri.getPathSegments().get(2));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
            try {
                end = Long.valueOf(uri.getPathSegments().get(3));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
            // Instances are built in the stored instance timezone; isHomeTimezone decides whether
            // that stored zone or the device zone governs the range check.
            String instancesTimezone = timezoneSettings.readTimezoneInstances();
            // The day form compares the expand_*_day columns, and the time form compares the
            // expand_begin and expand_end millis.
            boolean searchByDay = match == URI_MATCH_EVENT_INSTANCE_QUERY_BY_DAY;
            try {
                return queryInstances(qb, begin, end, projection, selection, selectionArgs,
                        sortOrder, searchByDay, false, instancesTimezone, isHomeTimezone());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        case URI_MATCH_EVENT_CONTENT_QUERY:
            // No path parameters; the caller's selection filters the contents and their events.
            return queryEventContents(uri, projection, selection, selectionArgs, sortOrder);

        case URI_MATCH_EVENT_ALERT_QUERY:
            qb = new SQLiteQueryBuilder();
            try {
                return queryAlerts(qb, projection, selection, selectionArgs, sortOrder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        case URI_MATCH_COUNTDOWN_EVENT_INSTANCE_QUERY:
            qb = new SQLiteQueryBuilder();
            // The last segment is the access time; queryCountdownInstances stores it as the new
            // last access.
            long accessTime = ContentUris.parseId(uri);
            String countdownInstancesTimezone = timezoneSettings.readCountdownTimezoneInstances();
            try {
                return queryCountdownInstances(qb, uri, projection, selection, selectionArgs, sortOrder, accessTime, countdownInstancesTimezone, isHomeTimezone());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        case URI_MATCH_NONINSTANCE_EVENT_QUERY:
            qb = new SQLiteQueryBuilder();
            try {
                // limit is read from the query string and passed to SQLiteQueryBuilder;
                // validateUriParameters does not see it, because it only runs on writes.
                return queryNonInstanceEvents(qb, projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("limit"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        case URI_MATCH_ACCOUNT_DATA_QUERY:
            qb = new SQLiteQueryBuilder();
            try {
                return queryAccountData(qb, projection, selection, selectionArgs, sortOrder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        case URI_MATCH_TAGGED_EVENT_INSTANCE_QUERY:
        case URI_MATCH_TAGGED_EVENT_INSTANCE_QUERY_BY_DAY:
            qb = new SQLiteQueryBuilder();
            long beginTime;
            long endTime;
            try {
                // Same bound parsing as the plain instance case, but the tag variant also returns
                // events that have no instances.
                beginTime = Long.valueOf(uri.getPathSegments().get(2));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
            try {
                endTime = Long.valueOf(uri.getPathSegments().get(3));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
            String eventsTimezone = timezoneSettings.readTimezoneInstances();
            boolean searchByDay2 = match == URI_MATCH_TAGGED_EVENT_INSTANCE_QUERY_BY_DAY;
            try {
                return queryInstancesWithTags(qb, beginTime, endTime, projection, selection, selectionArgs,
                        sortOrder, searchByDay2, false, eventsTimezone, isHomeTimezone());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        case URI_MATCH_FILTERED_EVENT_QUERY:
            qb = new SQLiteQueryBuilder();
            try {
                // Like nottimeline, but without the condition that begin and end are null.
                return queryFilteredEvents(qb, projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("limit"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        default:
            // Unknown codes go to the superclass query.
            return super.queryUri(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Override
    protected Uri insertRow(final Uri uri, final ContentValues values, final boolean fromSyncAdapter) {
        // Rejects any query parameter other than caller_is_syncadapter and _sync_account; for
        // example, ?foo=1 throws IllegalArgumentException.
        validateUriParameters(uri.getQueryParameterNames());
        final int match = matchUri(uri);

        // Checked before the database is opened: instance URIs throw, and sync-adapter writes must
        // carry _sync_account.
        checkOperationAllowed(OPERATION_INSERT, uri, values, fromSyncAdapter, match, null, null);
        // Stored in the field because every insert helper and validator below reads database.
        database = dbHelper.getWritableDatabase();
        ContentValues localValues;
        final boolean isBatch = isInBatch();

        Uri result;
        switch (match) {
        // Calendar rows; the id form writes the path id into _id, so the new row takes that id.
        case 1:
        case 2:
            // Copied so the helpers can add, remove and overwrite keys without touching the
            // caller's values.
            localValues = new ContentValues(values);
            if (match == 2) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }
            result = insertCalendar(uri, localValues, fromSyncAdapter);
            break;

        // Calendar subscriptions, with the same id handling.
        case 3:
        case 4:
            localValues = new ContentValues(values);
            if (match == 4) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }
            result = insertCalendarSubscription(uri, localValues, fromSyncAdapter);
            break;

        case 13:
        case 14: {
            // Invitations can only be created by a sync adapter.
            if (!fromSyncAdapter) {
                throw new UnsupportedOperationException("Insert calendar_invitations is only sync operation");
            }
            localValues = new ContentValues(values);
            if (match == 14) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }
            result = insertCalendarInvitation(uri, localValues, fromSyncAdapter);
            break;
        }

        // Events: insertEvent validates the values, inserts the row and expands instances.
        case 17:
        case 18:
            localValues = new ContentValues(values);
            if (match == 18) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }
            result = insertEvent(uri, localValues, fromSyncAdapter);
            break;

        case 19:
        case 20:
            localValues = new ContentValues(values);
            if (match == 20) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }
            // Inside a batch each content row is tagged with the batch token, and one pending
            // action is registered per event id; the key content-<eventId> stops a second row of
            // the same event from adding another.
            if (isBatch) {
                localValues.put("batch_id", getBatchToken());
                final Long eventId = localValues.getAsLong("event_id");
                if (eventId != null) {
                    addPendingContent("content-" + eventId, new PendingContentAction(eventId, fromSyncAdapter));
                }
            }
            result = insertEventContent(uri, localValues, fromSyncAdapter);
            break;

        // Cancelled events; insertCancelledEvent throws instead of returning null when the insert
        // fails.
        case 25:
        case 26:
            localValues = new ContentValues(values);
            if (match == 26) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }
            result = insertCancelledEvent(uri, localValues, fromSyncAdapter);
            break;

        // Reminders are written here directly rather than through a helper.
        case 27:
        case 28: {
            localValues = new ContentValues(values);
            if (match == 28) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }

            Long eventId = localValues.getAsLong("event_id");
            // event_id is needed to flag the parent event, so it is checked before anything is
            // written.
            if (eventId == null) {
                throw new IllegalArgumentException("EventReminder values must contain a numeric event_id");
            }
            // A local reminder change marks the parent event dirty for the next sync; a sync
            // insert only sets has_reminders.
            ContentValues dirtyValues = new ContentValues();
            if (!fromSyncAdapter) {
                dirtyValues.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));
            }

            long id = DaoManager.getDao(QuatefenContract.EventReminder.class).insert(database, localValues);
            // -1 from the DAO means the insert failed and the result is null; the event flag
            // update and the reschedule still run.
            result = id != -1L ? ContentUris.withAppendedId(EventReminderDao.contentUri, id) : null;

            dirtyValues.put("has_reminders", Integer.valueOf(SqlUtils.booleanToInt(true)));
            // Sets has_reminders on the parent event, plus _sync_dirty when the change is local.
            DaoManager.getDao(QuatefenContract.Event.class).update(database, dirtyValues, "_id=" + eventId, null);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "insertInternal() changing reminder");
            }
            // Alarms are recomputed after each reminder insert; false is the same argument the
            // schedule_alarms URI uses, while remove_alarms passes true.
            scheduler.rescheduleAlarms(false);
            break;
        }

        // Inserted as given, with no sync columns touched and no validation; the id form takes _id
        // from the path.
        case 61:
        case 62: {
            localValues = new ContentValues(values);
            if (match == 62) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }
            result = insertPasonaEvent(uri, localValues, fromSyncAdapter);
            break;
        }
        // Same pattern for the other calendar entity, through a helper that first copies the
        // values onto an entity.
        case 63:
        case 64: {
            localValues = new ContentValues(values);
            if (match == 64) {
                localValues.put("_id", Long.valueOf(ContentUris.parseId(uri)));
            }
            result = insertPasonaCalendar(uri, localValues, fromSyncAdapter);
            break;
        }
        default:
            // Unlisted codes are inserted by the superclass with the caller's original values.
            return super.insertRow(uri, values, fromSyncAdapter);
        }
        if (result == null) return null;
        return result;
    }

    @Override
    protected int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        // Same parameter and permission checks as insertRow.
        validateUriParameters(uri.getQueryParameterNames());
        final int match = matchUri(uri);

        checkOperationAllowed(OPERATION_UPDATE, uri, values, fromSyncAdapter, match, selection, selectionArgs);
        // Helpers below read the database field, so it is set before dispatch.
        database = dbHelper.getWritableDatabase();

        int count = 0;
        switch (match) {
        // Calendars: for the id form the path id is ANDed with any selection; for example, .../5
        // with "visible=1" becomes "_id=5 AND (visible=1)".
        case 1:
        case 2: {
            EntityCursor cursor = null;
            try {
                String where = selection;
                if (match == 2) {
                    String idSelection = "_id=" + ContentUris.parseId(uri);
                    where = !TextUtils.isEmpty(selection) ? idSelection + " AND (" + selection + ")" : idSelection;
                }
                cursor = getDao(QuatefenContract.Calendar.class).query(database, where, selectionArgs, null, null, null);
                // When no calendar matches, nothing is written and 0 is returned.
                if (cursor.getCount() == 0) {
                    return 0;
                }

                ContentValues mutableValues = new ContentValues(values);
                // A sync write records the account and clears the failure state; getSyncAccount
                // maps an empty parameter to null.
                if (fromSyncAdapter) {
                    mutableValues.put("_sync_account", getSyncAccount(uri));
                    resetSyncState(mutableValues);
                } else {
                    // 同期ではない場合は同期項目を上書き不可
                    removeSyncFields(mutableValues);
                    // Local edits always mark the row dirty, so the next sync picks it up.
                    mutableValues.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));
                    // Local edits may not change these columns; for a new local calendar,
                    // insertCalendar sets permission and mine itself.
                    mutableValues.remove("permission");
                    mutableValues.remove("mine");
                    mutableValues.remove("main");
                    mutableValues.remove("shared");
                    mutableValues.remove("invited");
                    mutableValues.remove("protect_style");
                    mutableValues.remove("referred");
                }

                // Rows are updated one by one, so each is validated against its own stored values.
                count = updateCalendars(cursor, mutableValues, fromSyncAdapter);
            } finally {
                if (cursor != null) cursor.close();
            }
            break;
        }
        // Subscriptions: the sync branch copies the query parameter directly and does not reset
        // the sync state; the local branch only strips sync columns and sets no dirty flag.
        case 3:
        case 4: {
            EntityCursor cursor = null;
            try {
                String where = selection;
                if (match == 4) {
                    String idSelection = "_id=" + ContentUris.parseId(uri);
                    where = !TextUtils.isEmpty(selection) ? idSelection + " AND (" + selection + ")" : idSelection;
                }
                cursor = getDao(QuatefenContract.CalendarSubscription.class).query(database, where, selectionArgs, null, null, null);
                ContentValues mutableValues = new ContentValues(values);

                if (fromSyncAdapter) {
                    mutableValues.put("_sync_account", uri.getQueryParameter("_sync_account"));
                } else {
                    removeSyncFields(mutableValues);
                }

                count = updateCalendarSubscriptions(cursor, mutableValues, fromSyncAdapter);
            } finally {
                if (cursor != null) cursor.close();
            }
            break;
        }
        // Invitations follow the calendar pattern: the id form is ANDed with the selection, 0
        // comes back early when nothing matches, and the row gets either the sync account or the
        // dirty flag.
        case 13:
        case 14: {
            EntityCursor cursor = null;
            try {
                String where = selection;
                if (match == 14) {
                    String idSelection = "_id=" + ContentUris.parseId(uri);
                    where = !TextUtils.isEmpty(selection) ? idSelection + " AND (" + selection + ")" : idSelection;
                }
                cursor = getDao(QuatefenContract.CalendarInvitation.class).query(database, where, selectionArgs, null, null, null);
                if (cursor.getCount() == 0) {
                    return 0;
                }

                ContentValues mutableValues = new ContentValues(values);
                if (fromSyncAdapter) {
                    mutableValues.put("_sync_account", getSyncAccount(uri));
                    resetSyncState(mutableValues);
                } else {
                    // 同期ではない場合は同期項目を上書き不可
                    removeSyncFields(mutableValues);
                    mutableValues.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));
                }

                count = updateCalendarInvitations(cursor, mutableValues, fromSyncAdapter);
            } finally {
                if (cursor != null) cursor.close();
            }
            break;
        }
        case 17:
        case 18: {
            // The id form looks the row up by id only and ignores the selection. A local event
            // update must carry calendar_id, because validateEventValues rejects values without
            // it.
            EventDao eventDao = (EventDao) getDao(QuatefenContract.Event.class);
            EntityCursor cursor = null;
            try {
                if (match == 18) {
                    long id = ContentUris.parseId(uri);
                    cursor = eventDao.queryById(database, id);
                } else {
                    cursor = eventDao.query(database, selection, selectionArgs, null, null, null);
                }
                if (cursor.getCount() == 0) {
                    return 0;
                }

                ContentValues mutableValues = new ContentValues(values);
                if (fromSyncAdapter) {
                    mutableValues.put("_sync_account", getSyncAccount(uri));
                    resetSyncState(mutableValues);
                } else {
                    // 同期ではない場合は同期項目を上書き不可
                    removeSyncFields(mutableValues);
                    mutableValues.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));
                }

                // updateEvents already rebuilds and notifies per row; this extra notify is a bulk
                // one and is skipped for sync writes.
                count = updateEvents(cursor, mutableValues, fromSyncAdapter);
                if (count > 0) {
                    notifyEventsChanged(fromSyncAdapter);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            break;
        }
        case 19:
        case 20: {
            // Event contents: local writes lose their sync columns but are not flagged dirty here.
            EventContentDao eventContentDao = (EventContentDao) getDao(QuatefenContract.EventContent.class);
            EntityCursor cursor = null;
            try {
                if (match == 20) {
                    long id = ContentUris.parseId(uri);
                    cursor = eventContentDao.queryById(database, id);
                } else {
                    cursor = eventContentDao.query(database, selection, selectionArgs, null, null, null);
                }
                ContentValues mutableValues = new ContentValues(values);

                if (fromSyncAdapter) {
                    mutableValues.put("_sync_account", getSyncAccount(uri));
                    resetSyncState(mutableValues);
                } else {
                    // 同期ではない場合は同期項目を上書き不可
                    removeSyncFields(mutableValues);
                }

                // Inside a batch the updated rows are tagged with the batch token.
                if (isInBatch()) {
                    mutableValues.put("batch_id", getBatchToken());
                }

                count = updateEventContents(cursor, mutableValues, fromSyncAdapter);
            } finally {
                if (cursor != null) cursor.close();
            }
            break;
        }
        case 25:
        case 26: {
            // Cancelled events use the same selection handling as contents, with the sync account
            // and a state reset for sync writes.
            CancelledEventDao cancelledEventDao = (CancelledEventDao) getDao(QuatefenContract.CancelledEvent.class);
            EntityCursor cursor = null;
            try {
                if (match == 26) {
                    long id = ContentUris.parseId(uri);
                    cursor = cancelledEventDao.queryById(database, id);
                } else {
                    cursor = cancelledEventDao.query(database, selection, selectionArgs, null, null, null);
                }
                ContentValues mutableValues = new ContentValues(values);

                if (fromSyncAdapter) {
                    mutableValues.put("_sync_account", getSyncAccount(uri));
                    resetSyncState(mutableValues);
                } else {
                    removeSyncFields(mutableValues);
                }

                count = updateCancelledEvents(cursor, mutableValues, fromSyncAdapter);
            } finally {
                if (cursor != null) cursor.close();
            }
            break;
        }
        case 27:
        case 28: {
            // Code 27 needs a selection and 28 takes the row id from the path; either way, local
            // changes mark the parent events dirty.
            int updated = match == 27
                    ? updateEventReminders(uri, QuatefenContract.EventReminder.class, false, values, selection, selectionArgs, fromSyncAdapter)
                    : updateEventReminders(uri, QuatefenContract.EventReminder.class, true, values, null, null, fromSyncAdapter);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateInternal() changing reminder");
            }
            // Alarms are recomputed even when no reminder matched.
            scheduler.rescheduleAlarms(false);
            return updated;
        }
        case 61:
        case 62: {
            PasonaEventDao eventDao = (PasonaEventDao) getDao(QuatefenContract.PasonaEvent.class);
            EntityCursor cursor = null;
            try {
                if (match == 62) {
                    long id = ContentUris.parseId(uri);
                    cursor = eventDao.queryById(database, id);
                    count = updatePasonaEvents(cursor, values, false);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            break;
        }
        case 63:
        case 64: {
            EntityCursor cursor = null;
            int found;
            try {
                String where = selection;
                if (match == 64) {
                    String idSelection = "_id=" + ContentUris.parseId(uri);
                    where = !TextUtils.isEmpty(selection) ? idSelection + " AND (" + selection + ")" : idSelection;
                }
                cursor = getDao(QuatefenContract.PasonaCalendar.class).query(database, where, selectionArgs, null, null, null);
                found = cursor.getCount();
            } finally {
                if (cursor != null) cursor.close();
            }
            if (found == 0) {
                return 0;
            }
            break;
        }
        case URI_MATCH_CALENDARS_SYNC_FAILURE:
        case URI_MATCH_CALENDAR_INVITATIONS_SYNC_FAILURE:
        case URI_MATCH_EVENTS_SYNC_FAILURE:
        case URI_MATCH_CANCELLED_EVENTS_SYNC_FAILURE:
        case URI_MATCH_EVENT_CONTENTS_SYNC_FAILURE: {
            // Only sync adapters may record failures.
            if (!fromSyncAdapter) {
                throw new IllegalArgumentException("In other sync adapter, it is not possible to use this path");
            }
            // The path id picks the row in the table chosen by the match code.
            long id = ContentUris.parseId(uri);
            TableDao tableDao;
            switch (match) {
            case URI_MATCH_CALENDARS_SYNC_FAILURE:
                tableDao = getDao(QuatefenContract.Calendar.class);
                break;
            case URI_MATCH_CALENDAR_INVITATIONS_SYNC_FAILURE:
                tableDao = getDao(QuatefenContract.CalendarInvitation.class);
                break;
            case URI_MATCH_EVENTS_SYNC_FAILURE:
                tableDao = getDao(QuatefenContract.Event.class);
                break;
            case URI_MATCH_CANCELLED_EVENTS_SYNC_FAILURE:
                tableDao = getDao(QuatefenContract.CancelledEvent.class);
                break;
            case URI_MATCH_EVENT_CONTENTS_SYNC_FAILURE:
                tableDao = getDao(QuatefenContract.EventContent.class);
                break;
            default:
                throw new IllegalStateException("Could not resolve DAO.");
            }
            // Sets the status text from values and increments the failure counter in SQL, so 2
            // becomes 3; resetSyncState puts it back to 0 on the next sync write of that row.
            return tableDao.updateBuilder()
                    .set("_sync_last_status", values.getAsString("_sync_last_status"))
                    .set("_sync_failure", "_sync_failure+1", new Object[0])
                    .execute(database, "_id=?", SqlUtils.valuesToStringArray(id));
        }
        case URI_MATCH_SCHEDULE_ALARMS:
            // The update is used as a trigger: no rows change and 0 is returned.
            scheduler.rescheduleAlarms(false);
            return 0;
        case URI_MATCH_REMOVE_ALARMS:
            scheduler.rescheduleAlarms(true);
            return 0;
        case URI_MATCH_SYNC_FILLSYNC_ID: {
            // A non-sync caller gets the same error as for an unknown URI.
            if (!fromSyncAdapter) {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
            // Each step fills one null sync id column from the related row's _sync_id through a
            // correlated subquery. A related row without a sync id yields NULL, so a later call
            // tries again.
            getDao(QuatefenContract.Event.class).updateBuilder()
                    .set("_sync_calendar_id", "(SELECT " + qualifyColumn("calendars", "_sync_id")
                            + " FROM calendars WHERE " + qualifyColumn("calendars", "_id") + "=calendar_id)", new Object[0])
                    .execute(database, "_sync_calendar_id IS NULL", null);
            EventDao eventDao = (EventDao) getDao(QuatefenContract.Event.class);
            // The events table is aliased X so the subquery can read the parent event's _sync_id
            // while the outer row also comes from events.
            eventDao.updateBuilder()
                    .set("_sync_recurring_parent_id", "(SELECT " + qualifyColumn("X", "_sync_id")
                            + " FROM events AS X WHERE " + qualifyColumn("X", "_id") + "="
                            + qualifyColumn("events", "recurring_parent_id") + ")", new Object[0])
                    .execute(database, "_sync_recurring_parent_id IS NULL", null);
            // Repeats the calendar sync id fill with a fully qualified events.calendar_id.
            eventDao.updateBuilder()
                    .set("_sync_calendar_id", "(SELECT " + qualifyColumn("calendars", "_sync_id")
                            + " FROM calendars WHERE " + qualifyColumn("calendars", "_id") + "="
                            + qualifyColumn("events", "calendar_id") + ")", new Object[0])
                    .execute(database, "_sync_calendar_id IS NULL", null);
            // Contents get their event's sync id.
            getDao(QuatefenContract.EventContent.class).updateBuilder()
                    .set("_sync_event_id", "(SELECT " + qualifyColumn("events", "_sync_id")
                            + " FROM events WHERE " + qualifyColumn("events", "_id") + "="
                            + qualifyColumn("event_contents", "event_id") + ")", new Object[0])
                    .execute(database, "_sync_event_id IS NULL", null);
            CancelledEventDao cancelledEventDao = (CancelledEventDao) getDao(QuatefenContract.CancelledEvent.class);
            // Cancelled events get their event's sync id here and their calendar's sync id in the
            // next step.
            cancelledEventDao.updateBuilder()
                    .set("_sync_event_id", "(SELECT " + qualifyColumn("events", "_sync_id")
                            + " FROM events WHERE " + qualifyColumn("events", "_id") + "="
                            + qualifyColumn("cancelled_events", "event_id") + ")", new Object[0])
                    .execute(database, "_sync_event_id IS NULL", null);
            cancelledEventDao.updateBuilder()
                    .set("_sync_calendar_id", "(SELECT " + qualifyColumn("calendars", "_sync_id")
                            + " FROM calendars WHERE " + qualifyColumn("calendars", "_id") + "="
                            + qualifyColumn("cancelled_events", "calendar_id") + ")", new Object[0])
                    .execute(database, "_sync_calendar_id IS NULL", null);
            // Returns 0; the number of filled rows is not reported.
            break;
        }
        default:
            // Other codes go to the superclass.
            count = super.updateRows(uri, values, selection, selectionArgs, fromSyncAdapter);
            break;
        }
        return count;
    }

    /**
     * Returns null for a missing or empty _sync_account parameter, so putting the result clears
     * the column instead of storing an empty string.
     */
    private String getSyncAccount(Uri uri) {
        String account = uri.getQueryParameter("_sync_account");
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        return account;
    }

    /**
     * Updates reminders one row at a time: each row is read, overlaid with the values and written
     * back, and for local writes its event gets _sync_dirty. Returns the number of rows visited.
     */
    private <E extends BaseEntity<E>> int updateEventReminders(Uri uri, Class<E> clazz, boolean useRowId, ContentValues values,
            String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        String where;
        String[] args;

        // Id form: the selection must be empty and the id comes from the path.
        if (useRowId) {
            if (!TextUtils.isEmpty(selection)) {
                throw new UnsupportedOperationException("Selection not allowed for " + uri);
            }
            // ContentUris.parseId returns -1 when the path has no last segment, and that is
            // rejected here.
            long rowId = ContentUris.parseId(uri);
            if (rowId < 0L) {
                throw new IllegalArgumentException("ID expected but not found in " + uri);
            }
            args = new String[] {String.valueOf(rowId)};
            where = "_id=?";
        } else {
            // Table form: an empty selection is rejected, so one call cannot update every
            // reminder.
            if (TextUtils.isEmpty(selection)) {
                throw new UnsupportedOperationException("Selection is required for " + uri);
            }
            where = selection;
            args = selectionArgs;
        }

        TableDao tableDao = getDao(clazz);
        EventDao eventDao = (EventDao) getDao(QuatefenContract.Event.class);

        EntityCursor cursor = tableDao.query(database, where, args, null, null, null);
        int count;
        try {
            // With no match, the where clause and arguments are logged and 0 is returned.
            if (cursor.getCount() == 0) {
                Log.d(TAG, "No query results for " + uri
                        + ", selection=" + where + " selectionArgs=" + Arrays.toString(args));
                return 0;
            }
            ContentValues dirtyEventValues = null;
            if (!fromSyncAdapter) {
                dirtyEventValues = new ContentValues();
                dirtyEventValues.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));
            }
            int rowIdPos = cursor.getColumnIndex("_id");
            int eventIdPos = cursor.getColumnIndex("event_id");
            // Both columns are needed: _id to write the row back and event_id to find its event.
            if (rowIdPos < 0 || eventIdPos < 0) {
                throw new RuntimeException("Lookup on _id/event_id failed for " + uri);
            }
            count = 0;
            while (cursor.moveToNext()) {
                // The full stored row is copied and then overwritten by the caller's values, so
                // columns the caller omitted keep their stored values.
                ContentValues temp = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, temp);
                temp.putAll(values);
                long id = cursor.getLong(rowIdPos);
                long eventId = cursor.getLong(eventIdPos);

                tableDao.update(database, temp, "_id=?", SqlUtils.valuesToStringArray(id));

                // Only local changes mark the parent event dirty.
                if (!fromSyncAdapter) {
                    eventDao.update(database, dirtyEventValues, "_id=?", SqlUtils.valuesToStringArray(eventId));
                }

                // Counts the rows visited, not the result of each update.
                count++;
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    @Override
    protected int deleteRows(Uri uri, String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        // Same parameter and permission checks as for inserts; sync adapters must pass the
        // _sync_account parameter.
        validateUriParameters(uri.getQueryParameterNames());
        final int match = matchUri(uri);

        checkOperationAllowed(OPERATION_DELETE, uri, null, fromSyncAdapter, match, selection, selectionArgs);
        database = dbHelper.getWritableDatabase();

        int count;
        switch (match) {
        case 1:
        case 2:
            // For each id form the path id is combined with the selection by
            // SqlUtils.appendAndClause; the helpers then delete row by row, so related rows and
            // tombstones are handled.
            count = deleteCalendars(uri,
                    match == 2 ? SqlUtils.appendAndClause(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                    selectionArgs, fromSyncAdapter);
            break;
        case 13:
        case 14:
            // Invitations may only be deleted by a sync adapter.
            if (!fromSyncAdapter) {
                throw new UnsupportedOperationException("Insert calendar_invitations is only sync operation");
            }
            count = deleteCalendarInvitations(uri,
                    match == 14 ? SqlUtils.appendAndClause(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                    selectionArgs, fromSyncAdapter);
            break;
        case 17:
        case 18:
            count = deleteEvents(uri,
                    match == 18 ? SqlUtils.appendAndClause(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                    selectionArgs, fromSyncAdapter);
            break;
        case 19:
        case 20:
            count = deleteEventContents(uri,
                    match == 20 ? SqlUtils.appendAndClause(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                    selectionArgs, fromSyncAdapter);
            break;
        case 25:
        case 26:
            count = deleteCancelledEvents(uri,
                    match == 26 ? SqlUtils.appendAndClause(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                    selectionArgs, fromSyncAdapter);
            break;
        case 27:
        case 28:
            count = deleteEventReminders(uri,
                    match == 28 ? SqlUtils.appendAndClause(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                    selectionArgs, fromSyncAdapter);
            // Alarms are recomputed after reminder deletes.
            scheduler.rescheduleAlarms(false);
            break;
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
            // These superclass tables can only be changed by a sync adapter; the delete itself is
            // done by the superclass.
            if (!fromSyncAdapter) {
                throw new IllegalStateException("Change of deleted records is available syncAdapter only");
            }
            count = super.deleteRows(uri, selection, selectionArgs, fromSyncAdapter);
            break;
        case 61:
        case 62:
            // The other entity pair is deleted through its own helpers.
            count = deletePasonaEvents(uri,
                    match == 62 ? SqlUtils.appendAndClause(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                    selectionArgs, fromSyncAdapter);
            break;
        case 63:
        case 64:
            count = deletePasonaCalendars(uri,
                    match == 64 ? SqlUtils.appendAndClause(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                    selectionArgs, fromSyncAdapter);
            break;
        default:
            // Other codes go to the superclass delete.
            count = super.deleteRows(uri, selection, selectionArgs, fromSyncAdapter);
            break;
        }

        return count;
    }

    /**
     * Inserts a calendar and its derived rows. Sync writes go in as given apart from the account
     * and the failure reset; local writes are stripped of sync columns, marked dirty and owned,
     * and validated. Returns null if the insert fails.
     */
    private Uri insertCalendar(final Uri uri, final ContentValues values, final boolean fromSyncAdapter) {
        CalendarDao dao = (CalendarDao) getDao(QuatefenContract.Calendar.class);

        QuatefenContract.Calendar calValues = new QuatefenContract.Calendar();
        if (fromSyncAdapter) {
            // サービスからの同期の場合はそのままInsert
            values.put("_sync_account", getSyncAccount(uri));

            resetSyncState(values);
        } else {
            removeSyncFields(values);
            values.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));
            // A locally created calendar is owned and mine. The caller's main, shared, invited,
            // protect_style and referred are dropped, and validateCalendarValues then fills
            // referred with the current time.
            values.put("permission", AccessLevel.OWNER.value());
            values.put("mine", Integer.valueOf(SqlUtils.booleanToInt(true)));
            values.remove("main");
            values.remove("shared");
            values.remove("invited");
            values.remove("protect_style");
            values.remove("referred");
            // calValues is still empty here, so validation treats the calendar as new: name and
            // type must be in values, and owner_account and _sync_account come from the first
            // account ordered by priority and then _id.
            validateCalendarValues(calValues, values);
        }

        // Values are copied onto the entity only after validation has added its defaults.
        dao.applyValues(calValues, values);

        // rowId is set on the entity so the derived rows built below can refer to the new
        // calendar.
        long id1 = calValues.rowId = dao.insert(database, calValues);
        if (id1 < 0L) {
            return null;
        }
        // Builds the calendar set rows and then the extended property row for the new calendar.
        refreshCalendar(calValues);
        rebuildCalendarIndex(calValues);

        return ContentUris.withAppendedId(dao.getContentUri(), id1);
    }

    private Uri insertPasonaCalendar(final Uri uri, final ContentValues values, final boolean fromSyncAdapter) {
        PasonaCalendarDao calendarDao = (PasonaCalendarDao) getDao(QuatefenContract.PasonaCalendar.class);

        QuatefenContract.PasonaCalendar calendar = new QuatefenContract.PasonaCalendar();
        // No validation or sync handling for this entity; returns null when the insert fails.
        calendarDao.applyValues(calendar, values);

        long id0 = calendar.rowId = calendarDao.insert(database, calendar);
        if (id0 < 0L) {
            return null;
        }

        return ContentUris.withAppendedId(calendarDao.getContentUri(), id0);
    }

    private void refreshCalendar(final QuatefenContract.Calendar calendarRow) {
        // Delegates calendar set creation; the two boolean flags are passed to
        // CalendarDatabaseHelper2 unchanged.
        CalendarDatabaseHelper2.insertCalendarSets(database, calendarRow, false, true);
    }

    private void rebuildCalendarIndex(final QuatefenContract.Calendar calendarRow) {
        // Creates the extended property row for the calendar.
        CalendarDatabaseHelper2.insertCalendarExtendedProperty(database, calendarRow);
    }

    /**
     * Validates, applies and writes each matched calendar, then refreshes its extended property
     * from the same values. Returns the sum of the per-row update counts.
     */
    private int updateCalendars(final EntityCursor<QuatefenContract.Calendar> cursor, final ContentValues values, final boolean fromSyncAdapter) {
        final ContentValues mutableExtension = new ContentValues();
        QuatefenContract.Calendar previousRow = new QuatefenContract.Calendar();
        int count = 0;
        while (cursor.moveToNext()) {
            // The entity is reused: writeEntity overwrites it with the next row before the values
            // are applied.
            cursor.writeEntity(previousRow);
            mutableExtension.clear();
            mutableExtension.putAll(values);
            // Sync writes skip validation.
            if (!fromSyncAdapter) {
                // 事前条件の検査
                validateCalendarValues(previousRow, mutableExtension);
            }
            getDao(QuatefenContract.Calendar.class).applyValues(previousRow, mutableExtension);
            count += getDao(QuatefenContract.Calendar.class)
                    .update(database, previousRow, "_id=?", SqlUtils.valuesToStringArray(previousRow.rowId));

            // Extended properties are updated after the row, from the same values.
            applyCalendarValues(previousRow, mutableExtension);
        }

        return count;
    }

    private void applyCalendarValues(final QuatefenContract.Calendar calendar, final ContentValues values) {
        // 拡張情報を更新
        CalendarDatabaseHelper2.updateCalendarExtendedProperty(database, calendar, values);
    }

    /**
     * Deletes each matching calendar with deleteCalendar, which also removes its events and
     * derived rows, and sums the results.
     */
    private int deleteCalendars(final Uri uri, final String selection, final String[] selectionArgs, final boolean fromSyncAdapter) {
        EntityCursor cursor = getDao(QuatefenContract.Calendar.class).query(database, selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            QuatefenContract.Calendar cal = new QuatefenContract.Calendar();
            while (cursor.moveToNext()) {
                cursor.writeEntity(cal);
                count += deleteCalendar(cal, fromSyncAdapter, true);
            }
        } finally {
            cursor.close();
        }

        return count;
    }

    private int deletePasonaCalendars(final Uri uri, final String selection, final String[] selectionArgs, final boolean fromSyncAdapter) {
        EntityCursor cursor = getDao(QuatefenContract.PasonaCalendar.class).query(database, selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            QuatefenContract.PasonaCalendar cal = new QuatefenContract.PasonaCalendar();
            while (cursor.moveToNext()) {
                cursor.writeEntity(cal);
                count += deletePasonaCalendar(cal, fromSyncAdapter, true);
            }
        } finally {
            cursor.close();
        }

        return count;
    }

    /**
     * Creates an invitation. Sync writes set the account and clear the failure state; local writes
     * are stripped of sync columns, marked dirty and validated. Returns null if the insert fails.
     */
    private Uri insertCalendarInvitation(Uri uri, ContentValues values, boolean fromSyncAdapter) {
        CalendarInvitationDao dao = (CalendarInvitationDao) getDao(QuatefenContract.CalendarInvitation.class);

        QuatefenContract.CalendarInvitation invitation = new QuatefenContract.CalendarInvitation();
        if (fromSyncAdapter) {
            // サービスからの同期の場合はそのままInsert
            values.put("_sync_account", getSyncAccount(uri));

            resetSyncState(values);
        } else {
            removeSyncFields(values);
            values.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));

            // null as the stored row means the calendar field can be set freely.
            validateInvitationValues(null, values);
        }

        dao.applyValues(invitation, values);

        long id = invitation.rowId = dao.insert(database, invitation);
        if (id < 0L) {
            return null;
        }

        return ContentUris.withAppendedId(dao.getContentUri(), id);
    }

    /**
     * For each matched invitation: local changes are validated against the stored row, then the
     * values are applied and written by id.
     */
    private int updateCalendarInvitations(EntityCursor<QuatefenContract.CalendarInvitation> cursor, ContentValues values, boolean fromSyncAdapter) {
        ContentValues mutableValues = new ContentValues();
        QuatefenContract.CalendarInvitation invitation = new QuatefenContract.CalendarInvitation();

        int count = 0;
        while (cursor.moveToNext()) {
            cursor.writeEntity(invitation);
            mutableValues.clear();
            mutableValues.putAll(values);

            if (!fromSyncAdapter) {
                // 事前条件の検査 - 外部同期ではチェックしない
                validateInvitationValues(invitation, mutableValues);
            }

            getDao(QuatefenContract.CalendarInvitation.class).applyValues(invitation, mutableValues);
            count += getDao(QuatefenContract.CalendarInvitation.class)
                    .update(database, invitation, "_id=?", SqlUtils.valuesToStringArray(invitation.rowId));
        }

        return count;
    }

    private int deleteCalendarInvitations(Uri uri, String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        EntityCursor cursor = getDao(QuatefenContract.CalendarInvitation.class).query(database, selection, selectionArgs, null, null, null);
        try {
            QuatefenContract.CalendarInvitation invitation = new QuatefenContract.CalendarInvitation();
            while (cursor.moveToNext()) {
                cursor.writeEntity(invitation);
                deleteCalendarInvitation(invitation, fromSyncAdapter, true);
            }
        } finally {
            cursor.close();
        }

        return 0;
    }

    /**
     * Creates a subscription. Sync writes only get the account; local writes must pass
     * validateCalendarSubscription. Returns null if the insert fails.
     */
    private Uri insertCalendarSubscription(Uri uri, ContentValues values, boolean fromSyncAdapter) {
        CalendarSubscriptionDao dao = (CalendarSubscriptionDao) getDao(QuatefenContract.CalendarSubscription.class);

        QuatefenContract.CalendarSubscription subscription = new QuatefenContract.CalendarSubscription(true);
        if (fromSyncAdapter) {
            values.put("_sync_account", getSyncAccount(uri));
        } else {
            validateCalendarSubscription(subscription, values);
        }

        dao.applyValues(subscription, values);

        long id = subscription.rowId = dao.insert(database, subscription);
        if (id < 0L) {
            return null;
        }

        return ContentUris.withAppendedId(dao.getContentUri(), id);
    }

    /**
     * For each matched subscription: local changes are validated against the stored row and then
     * written by id.
     */
    private int updateCalendarSubscriptions(EntityCursor<QuatefenContract.CalendarSubscription> cursor, ContentValues values, boolean fromSyncAdapter) {
        CalendarSubscriptionDao dao = (CalendarSubscriptionDao) getDao(QuatefenContract.CalendarSubscription.class);
        ContentValues mutableValues = new ContentValues();
        QuatefenContract.CalendarSubscription subscription = new QuatefenContract.CalendarSubscription();

        int count = 0;
        while (cursor.moveToNext()) {
            cursor.writeEntity(subscription);
            mutableValues.clear();
            mutableValues.putAll(values);

            if (!fromSyncAdapter) {
                // 事前条件の検査 - 外部同期ではチェックしない
                validateCalendarSubscription(subscription, mutableValues);
            }

            dao.applyValues(subscription, mutableValues);

            count += dao.update(database, subscription, "_id=?", SqlUtils.valuesToStringArray(subscription.rowId));
        }

        return count;
    }

    /**
     * New subscriptions need a non-empty sync_calendar_id and a known status. Existing ones may
     * not change sync_calendar_id or calendar_id.
     */
    private void validateCalendarSubscription(
            final QuatefenContract.CalendarSubscription entity, final ContentValues values) {
        // A subscription without a row id counts as new.
        final boolean isNew = entity.rowId == null;

        if (values.containsKey("sync_calendar_id")) {
            final String id = values.getAsString("sync_calendar_id");
            if (TextUtils.isEmpty(id)) {
                throw new IllegalArgumentException("Require not null value: " + qualifyColumn("calendar_subscriptions", "sync_calendar_id"));
            }

            // Resending the same sync_calendar_id on an existing row passes; a different one is
            // rejected.
            if (!isNew && !com.google.common.base.Objects.equal(entity.syncCalendarId, id)) {
                throw new IllegalArgumentException("Unmodifiable value: " + qualifyColumn("calendar_subscriptions", "sync_calendar_id"));
            }
        } else if (isNew) {
            throw new IllegalArgumentException("Require value: " + qualifyColumn("calendar_subscriptions", "sync_calendar_id"));
        }

        if (values.containsKey("calendar_id")) {
            final Long id = values.getAsLong("calendar_id");
            // calendar_id may be sent on updates only with its stored value; a new row takes any
            // value, including null.
            if (!isNew && !com.google.common.base.Objects.equal(entity.calendarId, id)) {
                throw new IllegalArgumentException("Unmodifiable value: " + qualifyColumn("calendar_subscriptions", "calendar_id"));
            }
        }

        if (values.containsKey("status")) {
            final String status = values.getAsString("status");
            if (TextUtils.isEmpty(status)) {
                throw new IllegalArgumentException("Require not null value: " + qualifyColumn("calendar_subscriptions", "status"));
            }
            // status must name a SubscriptionState; an unknown name is rejected.
            if (SubscriptionState.valueOfSelf(status) == null) {
                throw new IllegalArgumentException("Invalid value[" + status + "]: " + qualifyColumn("calendar_subscriptions", "status"));
            }
        } else if (isNew) {
            throw new IllegalArgumentException("Require value: " + qualifyColumn("calendar_subscriptions", "status"));
        }
    }

    /**
     * Creates an event. Local writes are validated, which also writes begin/end, offsets and
     * defaults into values. Timed events then get their recurrence links backfilled and their
     * instances expanded; an untimed task linked to a recurring parent re-expands that parent
     * instead.
     */
    private Uri insertEvent(Uri uri, ContentValues values, boolean fromSyncAdapter) {
        EventDao eventDao = (EventDao) getDao(QuatefenContract.Event.class);
        Long parentId = null;

        if (fromSyncAdapter) {
            // サービスからの同期の場合は、そのままInsertする
            values.put("_sync_account", getSyncAccount(uri));

            resetSyncState(values);
        } else {
            removeSyncFields(values);
            values.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));

            // A missing calendar_id leaves the calendar null, and validateEventValues then rejects
            // the values.
            Long calendarId = !values.containsKey("calendar_id") ? null : values.getAsLong("calendar_id");
            validateEventValues(calendarId == null ? null
                    : (QuatefenContract.Calendar) getDao(QuatefenContract.Calendar.class).findById(database, calendarId.longValue()),
                    null, values);
        }

        long id = eventDao.insert(database, values);
        // Any negative id counts as a failed insert and yields null.
        if (id <= -1L) {
            return null;
        }

        // For local events with a begin_day, begin is present after validation; sync inserts must
        // send it themselves.
        Long beginTime = !values.containsKey("begin") ? null : values.getAsLong("begin");

        // Instances are built from values, which by now hold the computed begin, end and offsets.
        if (beginTime != null) {
            // 繰り返しの関係を後追いで関連づける
            backfillRecurringIds(id, values);

            // イベントインスタンスを構築
            eventInstanceExpander.updateInstances(values, id, true, database);
            // 終了・カウントダウンインスタンスを構築
            countdownInstanceExpander.updateInstances(values, id, true, database);
            // Notifies through the helper job unless the insert came from a sync adapter.
            notifyEventChanged(id, fromSyncAdapter);
        } else {
            String kind = !values.containsKey("kind") ? null : values.getAsString("kind");
            if (values.containsKey("recurring_parent_id")) {
                parentId = values.getAsLong("recurring_parent_id");
            }

            // A task without begin but with a recurring parent reloads that parent and rebuilds
            // its instances from its stored row.
            if (EntryKind.TASK.equals(EntryKind.valueOfSelf(kind)) && parentId != null) {
                QuatefenContract.Event parent = eventDao.findById(getContext(), parentId.longValue());

                // fillValues turns the stored parent into the full set of values the expanders
                // read.
                ContentValues parentValues = eventDao.fillValues(parent, new ContentValues());

                eventInstanceExpander.updateInstances(parentValues, parent.rowId.longValue(), false, database);
                countdownInstanceExpander.updateInstances(parentValues, parent.rowId.longValue(), false, database);
                notifyEventChanged(parent.rowId.longValue(), fromSyncAdapter);
            }
        }
        return ContentUris.withAppendedId(eventDao.getContentUri(), id);
    }

    private Uri insertPasonaEvent(final Uri uri, final ContentValues values, final boolean fromSyncAdapter) {
        PasonaEventDao dao = (PasonaEventDao) getDao(QuatefenContract.PasonaEvent.class);
        long id0 = dao.insert(database, values);
        if (id0 <= -1L) {
            return null;
        }

        return ContentUris.withAppendedId(dao.getContentUri(), id0);
    }

    /**
     * Updates events row by row: local changes are validated against the stored row, the
     * exceptions and cancellations of a recurring event whose timing or rule changes are dropped,
     * alerts are cleared, the row is written and its instances rebuilt. Alarms are rescheduled
     * once at the end if any row changed.
     */
    private int updateEvents(EntityCursor<QuatefenContract.Event> cursor, final ContentValues values, boolean fromSyncAdapter) {
        final EventDao eventDao = (EventDao) getDao(QuatefenContract.Event.class);
        final CalendarDao calendarDao = (CalendarDao) getDao(QuatefenContract.Calendar.class);

        // 拡張情報の不正な更新を抑止
        values.remove("has_contents");
        // has_contents and has_reminders are maintained by content and reminder writes, so callers
        // cannot set them here; values is changed in place for all rows.
        values.remove("has_reminders");
        values.remove("has_contents");
        final ContentValues mutableValues = new ContentValues();
        QuatefenContract.Event previousEvent = new QuatefenContract.Event();
        // Caches calendars by id, so rows that share a calendar_id cause only one lookup.
        Map<Long, QuatefenContract.Calendar> calMap = new HashMap<Long, QuatefenContract.Calendar>();
        int count = 0;
        while (cursor.moveToNext()) {
            cursor.writeEntity(previousEvent);
            mutableValues.clear();
            mutableValues.putAll(values);

            if (!fromSyncAdapter) {
                // 事前条件の検査
                Long calId = !values.containsKey("calendar_id") ? null : values.getAsLong("calendar_id");
                // calendar_id is read from the values, so a local update must send it; without it
                // validateEventValues throws.
                QuatefenContract.Calendar cal = calMap.get(calId);
                if (cal == null && calId != null) {
                    cal = calendarDao.findById(database, calId.longValue());
                    calMap.put(calId, cal);
                }
                // Validation also writes the computed begin/end and offsets into mutableValues.
                validateEventValues(cal, previousEvent, mutableValues);
            }

            // 繰り返しの時刻・タイムゾーン・ルールが変わる場合は個別編集をリセットする
            boolean needsDeleteChild = false;
            // Only recurring events are checked. A change is a key present in the values with a
            // different value: a stored begin of 1000 and a new begin of 2000 trigger the reset,
            // while resending 1000 does not. The first differing field decides, and the later ones
            // are not tested.
            if (!TextUtils.isEmpty(previousEvent.recurrence)) {
                if (mutableValues.containsKey("begin") && !com.google.common.base.Objects.equal(previousEvent.begin, mutableValues.getAsLong("begin"))) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "begin"));
                    }
                    needsDeleteChild = true;
                } else if (mutableValues.containsKey("begin_minute") && !com.google.common.base.Objects.equal(previousEvent.beginMinute, mutableValues.getAsInteger("begin_minute"))) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "begin_minute"));
                    }
                    needsDeleteChild = true;
                } else if (mutableValues.containsKey("begin_timezone") && !com.google.common.base.Objects.equal(previousEvent.beginTimezone, mutableValues.getAsString("begin_timezone"))) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "begin_timezone"));
                    }
                    needsDeleteChild = true;
                } else if (mutableValues.containsKey("end") && !com.google.common.base.Objects.equal(previousEvent.end, mutableValues.getAsLong("end"))) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "end"));
                    }
                    needsDeleteChild = true;
                } else if (mutableValues.containsKey("end_minute") && !com.google.common.base.Objects.equal(previousEvent.endMinute, mutableValues.getAsInteger("end_minute"))) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "end_minute"));
                    }
                    needsDeleteChild = true;
                } else if (mutableValues.containsKey("end_timezone") && !com.google.common.base.Objects.equal(previousEvent.endTimezone, mutableValues.getAsString("end_timezone"))) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "end_timezone"));
                    }
                    needsDeleteChild = true;
                } else if (mutableValues.containsKey("recurrence") && !com.google.common.base.Objects.equal(previousEvent.recurrence, mutableValues.getAsString("recurrence"))) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "recurrence"));
                    }
                    needsDeleteChild = true;
                }
            }

            if (needsDeleteChild) {
                // Exceptions are found through recurring_parent_id and deleted together with their
                // own contents and reminders.
                EntityCursor<QuatefenContract.Event> children = eventDao.query(database,
                        "recurring_parent_id=" + previousEvent.rowId, null, null, null, null);
                try {
                    QuatefenContract.Event exception = new QuatefenContract.Event();
                    while (children.moveToNext()) {
                        children.writeEntity(exception);
                        // Clearing syncId first keeps deleteEvent from writing an EventDeletion
                        // tombstone for these children.
                        exception.syncId = null;
                        deleteEvent(exception, fromSyncAdapter, true);
                    }
                } finally {
                    children.close();
                }

                EntityCursor cancelledEvents = getDao(QuatefenContract.CancelledEvent.class)
                        .query(database, "event_id=" + previousEvent.rowId, null, null, null, null);
                try {
                    QuatefenContract.CancelledEvent cancelledEvent = new QuatefenContract.CancelledEvent();
                    while (cancelledEvents.moveToNext()) {
                        cancelledEvents.writeEntity(cancelledEvent);
                        // Same for cancelled events: no CancelledEventDeletion is recorded.
                        cancelledEvent.syncId = null;
                        deleteCancelledEvent(cancelledEvent, fromSyncAdapter, true);
                    }
                } finally {
                    cancelledEvents.close();
                }
            }

            // Values go onto the stored entity, and all alert rows of the event are removed before
            // the write; rescheduleAlarms runs at the end of the method, after them.
            eventDao.applyValues(previousEvent, mutableValues);

            // アラームの再設定
            int deleted = DaoManager.getDao(QuatefenContract.EventAlert.class).delete(database, "event_id=?",
                    SqlUtils.valuesToStringArray(previousEvent.rowId));

            if (AppBuildConfig.debugEnabled) Log.d(TAG, "remove alerts: " + deleted);

            // イベントの更新
            int result2 = eventDao.update(database, previousEvent, "_id=?", SqlUtils.valuesToStringArray(previousEvent.rowId));
            count += result2;
            // Instances are rebuilt only for rows the update actually changed, from the full
            // entity rather than from the partial values.
            if (result2 > 0) {
                // インスタンスを再設定
                ContentValues modifiedValues = eventDao.fillValues(previousEvent, new ContentValues());
                // Links any exceptions and cancelled events that already carry this event's sync
                // id.
                backfillRecurringIds(previousEvent.rowId.longValue(), modifiedValues);
                eventInstanceExpander.updateInstances(modifiedValues, previousEvent.rowId.longValue(), false, database);

                // 終了・カウントダウンインスタンスを再設定
                countdownInstanceExpander.updateInstances(modifiedValues, previousEvent.rowId.longValue(), false, database);

                notifyEventChanged(previousEvent.rowId.longValue(), fromSyncAdapter);
            }
        }

        // One reschedule for all the rows updated.
        if (count > 0) {
            // リマインダーの再設定
            scheduler.rescheduleAlarms(false);
        }

        return count;
    }

    private int updatePasonaEvents(EntityCursor<QuatefenContract.PasonaEvent> cursor, ContentValues values, boolean fromSyncAdapter) {
        PasonaEventDao eventDao = (PasonaEventDao) getDao(QuatefenContract.PasonaEvent.class);

        QuatefenContract.PasonaEvent previousEvent = new QuatefenContract.PasonaEvent();
        int count = 0;
        while (cursor.moveToNext()) {
            cursor.writeEntity(previousEvent);
            previousEvent = eventDao.applyValues(previousEvent, values);
            count += eventDao.update(database, previousEvent, "_id=?", SqlUtils.valuesToStringArray(previousEvent.rowId));
        }

        return count;
    }

    /**
     * Deletes each matching event with its dependent rows. deleteEvent gets changed=true so it
     * does not notify per row, and a single notify follows when anything was deleted.
     */
    private int deleteEvents(Uri uri, String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        EntityCursor cursor = getDao(QuatefenContract.Event.class).query(database, selection, selectionArgs, null, null, null);
        int total;
        try {
            QuatefenContract.Event event = new QuatefenContract.Event();
            total = 0;
            while (cursor.moveToNext()) {
                cursor.writeEntity(event);
                total += deleteEvent(event, fromSyncAdapter, true);
            }
            if (total > 0) {
                notifyEventsChanged(fromSyncAdapter);
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    private int deletePasonaEvents(Uri uri, String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        EntityCursor cursor = getDao(QuatefenContract.PasonaEvent.class).query(database, selection, selectionArgs, null, null, null);
        int total;
        try {
            QuatefenContract.PasonaEvent event = new QuatefenContract.PasonaEvent();
            total = 0;
            while (cursor.moveToNext()) {
                cursor.writeEntity(event);
                total += deletePasonaEvent(event, fromSyncAdapter, true);
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    /**
     * Deletes each matching cancelled event, leaving tombstones for local deletes of synced rows;
     * changed=true suppresses the per-row notify.
     */
    private int deleteCancelledEvents(Uri uri, String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        EntityCursor cursor = getDao(QuatefenContract.CancelledEvent.class).query(database, selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            QuatefenContract.CancelledEvent event = new QuatefenContract.CancelledEvent();
            while (cursor.moveToNext()) {
                cursor.writeEntity(event);
                count += deleteCancelledEvent(event, fromSyncAdapter, true);
            }
        } finally {
            cursor.close();
        }

        return count;
    }

    /**
     * Creates an event content row and sets has_contents on its event. Local writes are stripped
     * of sync columns and validated but not marked dirty. Returns null if the insert fails.
     */
    private Uri insertEventContent(Uri uri, ContentValues values, boolean fromSyncAdapter) {
        if (fromSyncAdapter) {
            values.put("_sync_account", getSyncAccount(uri));

            resetSyncState(values);
        } else {
            removeSyncFields(values);

            // A fresh entity has no row id, so every field is checked as for a new content.
            validateEventContentValues(new QuatefenContract.EventContent(), values);
        }

        EventContentDao eventContentDao = (EventContentDao) getDao(QuatefenContract.EventContent.class);

        long id3 = eventContentDao.insert(database, values);
        if (id3 < 0L) {
            return null;
        }

        // イベントフラグをONに
        ContentValues dirtyValues = new ContentValues();
        dirtyValues.put("has_contents", Integer.valueOf(SqlUtils.booleanToInt(true)));

        // The flag is set on the event named by event_id, which validation requires for local
        // inserts.
        getDao(QuatefenContract.Event.class).update(database, dirtyValues, "_id=" + values.getAsLong("event_id"), null);
        return ContentUris.withAppendedId(eventContentDao.getContentUri(), id3);
    }

    /**
     * Updates contents one row at a time, validating every row (sync writes included) and writing
     * only the supplied columns. Inside a batch it collects the distinct event ids and registers
     * one pending action per event after the loop.
     */
    private int updateEventContents(EntityCursor<QuatefenContract.EventContent> cursor, ContentValues values, boolean fromSyncAdapter) {
        final boolean isBatch = isInBatch();
        final EventContentDao eventContentDao = (EventContentDao) getDao(QuatefenContract.EventContent.class);
        final ContentValues mutableValues = new ContentValues();
        QuatefenContract.EventContent previousContent = new QuatefenContract.EventContent();
        List<Long> eventIds = new ArrayList<Long>();
        int result = 0;
        while (cursor.moveToNext()) {
            cursor.writeEntity(previousContent);
            mutableValues.clear();
            mutableValues.putAll(values);

            // 事前条件の検査
            validateEventContentValues(previousContent, mutableValues);

            // The stored event id is used when present, otherwise the one in the values.
            if (isBatch) {
                Long eventId;
                if (previousContent.eventId != null) {
                    eventId = previousContent.eventId;
                } else {
                    eventId = mutableValues.getAsLong("event_id");
                }
                if (!eventIds.contains(eventId)) {
                    eventIds.add(eventId);
                }
            }

            // Effective values prefer the new ones over the stored row. When the local copy is not
            // dirty and verifier differs from local_verifier, e.g. "v2" against "v1", local_value
            // and local_verifier are cleared; with local_dirty true, or with equal verifiers, they
            // are kept. Empty and null count as equal.
            final Boolean localDirty = !mutableValues.containsKey("local_dirty") ? previousContent.localDirty : mutableValues.getAsBoolean("local_dirty");
            if ((localDirty == null || !localDirty)
                    && !ValueUtils.equalsIgnoringEmpty(
                            !mutableValues.containsKey("verifier") ? previousContent.verifier : mutableValues.getAsString("verifier"),
                            !mutableValues.containsKey("local_verifier") ? previousContent.localVerifier : mutableValues.getAsString("local_verifier"))) {
                mutableValues.putNull("local_value");
                mutableValues.putNull("local_verifier");
            }

            // Writes mutableValues rather than the entity, so omitted columns keep their stored
            // values.
            result += eventContentDao.update(database, mutableValues, "_id=?", SqlUtils.valuesToStringArray(previousContent.rowId));
        }

        for (Long eventId : eventIds) {
            addPendingContent("content-" + eventId, new PendingContentAction(eventId, fromSyncAdapter));
        }
        return result;
    }

    /**
     * Deletes the matching contents and then recomputes has_contents for their events.
     */
    private int deleteEventContents(Uri uri, String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        EntityCursor cursor = getDao(QuatefenContract.EventContent.class).query(database, selection, selectionArgs, null, null, null);

        // The parent events are loaded before any content is deleted, because the subquery finds
        // them through event_contents; the selection is embedded inside the subquery, and
        // selectionArgs bind to it.
        List eventUpdateCandidates = getDao(QuatefenContract.Event.class)
                .query(database, "_id IN (SELECT event_id FROM event_contents WHERE (" + selection + "))", selectionArgs, null, null, null)
                .getEntities(true);
        Map<Long, QuatefenContract.Event> events = new HashMap<Long, QuatefenContract.Event>();
        for (QuatefenContract.Event entity : (List<QuatefenContract.Event>) eventUpdateCandidates) {
            events.put(entity.rowId, entity);
        }

        int total;
        try {
            QuatefenContract.EventContent content = new QuatefenContract.EventContent();
            total = 0;
            while (cursor.moveToNext()) {
                cursor.writeEntity(content);
                // Each content is deleted together with its parent event row, which
                // deleteEventContent needs in order to judge whether a photo resource is still
                // shared.
                total += deleteEventContent(events.get(content.eventId), content, fromSyncAdapter, true);
            }
            if (total > 0) {
                // has_contents を再計算する
                ArrayList<Object> args = new ArrayList<Object>();
                EventDao dao = (EventDao) getDao(QuatefenContract.Event.class);
                // has_contents becomes 1 if any content remains and 0 otherwise: an event with 3
                // contents that loses 1 stays at 1, and one that loses all 3 gets 0. Only the
                // preloaded events are touched.
                new UpdateBuilder<QuatefenContract.Event>(dao)
                        .set("has_contents",
                                "(SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END FROM event_contents WHERE event_id=events._id)",
                                new Object[0])
                        .execute(database, SqlUtils.inClause("_id", events.keySet().toArray(), args), SqlUtils.toStringArray(args));
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    /**
     * Deletes the matching reminders, then recomputes has_reminders for the events that lost at
     * least one.
     */
    private int deleteEventReminders(Uri uri, String selection, String[] selectionArgs, boolean fromSyncAdapter) {
        EntityCursor cursor = getDao(QuatefenContract.EventReminder.class).query(database, selection, selectionArgs, null, null, null);
        int total;
        try {
            List<Long> eventIds = new ArrayList<Long>();
            QuatefenContract.EventReminder eventReminder = new QuatefenContract.EventReminder();
            total = 0;
            while (cursor.moveToNext()) {
                cursor.writeEntity(eventReminder);
                int result = deleteReminder(eventReminder, fromSyncAdapter, true);
                if (result > 0) {
                    total += result;
                    // The list keeps each event id once, so the IN clause has no duplicates.
                    if (!eventIds.contains(eventReminder.eventId)) {
                        eventIds.add(eventReminder.eventId);
                    }
                }
            }

            if (eventIds.size() > 0) {
                // has_reminders を再計算する
                ArrayList<Object> args = new ArrayList<Object>();
                EventDao dao = (EventDao) getDao(QuatefenContract.Event.class);
                // Same COUNT-based recompute as for contents, over event_reminders.
                new UpdateBuilder<QuatefenContract.Event>(dao)
                        .set("has_reminders",
                                "(SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END FROM event_reminders WHERE event_reminders.event_id=events._id)",
                                new Object[0])
                        .execute(database, SqlUtils.inClause("_id", eventIds.toArray(), args), SqlUtils.toStringArray(args));
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    /**
     * Deletes one reminder and the alert history rows that share its event and minutes; returns
     * the number of reminder rows deleted, or 0 for null.
     */
    private int deleteReminder(final QuatefenContract.EventReminder entity, final boolean fromSyncAdapter, final boolean changed) {
        int result = 0;

        if (entity != null) {
            EventReminderDao eventReminderDao = (EventReminderDao) getDao(QuatefenContract.EventReminder.class);
            // Alerts are matched by event id and reminder minutes, so alerts that belong to other
            // reminders of the same event stay.
            long id = entity.rowId;
            long eventId = entity.eventId;
            int minutes = entity.minutes;

            // アラーム履歴を削除
            if (getDao(QuatefenContract.EventAlert.class).delete(database, "event_id=? AND reminder_minutes=?",
                    SqlUtils.valuesToStringArray(Long.valueOf(eventId), Integer.valueOf(minutes))) > 0
                    && AppBuildConfig.debugEnabled) {
                Log.d(TAG, "delete deleting reminder's alert [%d, %d]");
            }

            result = 0 + getDao(QuatefenContract.EventReminder.class).delete(database, "_id=?", SqlUtils.valuesToStringArray(id));
        }

        return result;
    }

    /**
     * Creates a cancelled-event row for one occurrence of a recurring event, then rebuilds that
     * event's instances and notifies. Local writes are stripped, marked dirty and validated;
     * validation computes recurring_begin and copies the parent's sync account.
     */
    private Uri insertCancelledEvent(Uri uri, ContentValues values, boolean fromSyncAdapter) {
        if (fromSyncAdapter) {
            // Sync writes keep their values except for the account; the failure state is not reset
            // here.
            values.put("_sync_account", getSyncAccount(uri));
        } else {
            removeSyncFields(values);
            values.put("_sync_dirty", Integer.valueOf(SqlUtils.booleanToInt(true)));

            // 事前条件の検査
            validateCancelledEventValues(new QuatefenContract.CancelledEvent(), values);
        }

        long id = getDao(QuatefenContract.CancelledEvent.class).insert(database, values);
        // A failed insert throws, where the other inserts return null.
        if (id < 0L) {
            throw new IllegalStateException("Failed to insert cancelled event");
        }

        EventDao eventDao = (EventDao) getDao(QuatefenContract.Event.class);
        // event_id must be present, because getAsLong is unboxed here.
        long eventId = values.getAsLong("event_id");
        // The parent is reloaded and turned into values so both expanders rebuild from its stored
        // state.
        ContentValues eventValues = eventDao.toValues((QuatefenContract.Event) eventDao.findById(database, eventId));
        eventInstanceExpander.updateInstances(eventValues, eventId, false, database);
        countdownInstanceExpander.updateInstances(eventValues, eventId, false, database);

        notifyEventsChanged(fromSyncAdapter);

        // The new id is appended to the incoming URI.
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * For each matched row: local changes are validated, then the values are applied and written
     * by id. Outside a batch a single notify and reschedule follow, using the event id of the last
     * row read.
     */
    private int updateCancelledEvents(EntityCursor<QuatefenContract.CancelledEvent> cursor, ContentValues values, boolean fromSyncAdapter) {
        CancelledEventDao eventDao = (CancelledEventDao) getDao(QuatefenContract.CancelledEvent.class);
        ContentValues mutableValues = new ContentValues();
        QuatefenContract.CancelledEvent previousEvent = new QuatefenContract.CancelledEvent();
        int count = 0;
        while (cursor.moveToNext()) {
            cursor.writeEntity(previousEvent);
            mutableValues.clear();
            mutableValues.putAll(values);

            // 事前条件の検査
            if (!fromSyncAdapter) {
                validateCancelledEventValues(previousEvent, mutableValues);
            }

            eventDao.applyValues(previousEvent, mutableValues);

            count += eventDao.update(database, previousEvent, "_id=?", SqlUtils.valuesToStringArray(previousEvent.rowId));
        }

        boolean isBatchInsert = isInBatch();

        // Inside a batch the notify and the reschedule are skipped.
        if (count > 0 && !isBatchInsert) {
            notifyEventChanged(previousEvent.eventId.longValue(), fromSyncAdapter);

            // リマインダーの再設定
            scheduler.rescheduleAlarms(false);
        }

        return count;
    }

    /**
     * Schedules the helper service as an immediate job that carries the event id; changes from a
     * sync adapter schedule nothing.
     */
    private void notifyEventChanged(final long eventId, final boolean syncUpdating) {
        if (syncUpdating) return;

        Context context = getContext();
        JobCompat.newJobBuilder(context, QuatefenContentProviderHelperService.class, 536870914)
                .putLong("eventId", eventId).scheduleImmediately(context);
    }

    private void notifyEventsChanged(final boolean syncUpdating) {
        // Passes -1 as the event id for changes that touch several events.
        notifyEventChanged(-1L, syncUpdating);
    }

    /**
     * 繰り返しの関係が未設定のものに対して ID でのリンクを試みる
     * @param id 関連を試みる対象の ID
     * @param values 対象データ
     */
    private void backfillRecurringIds(long id, ContentValues values) {
        // A non-empty sync id, recurrence rule and calendar id are all needed; otherwise nothing
        // is linked.
        String syncId = values.getAsString("_sync_id");
        String recurrence = values.getAsString("recurrence");
        String calendarId = values.getAsString("calendar_id");

        if (TextUtils.isEmpty(syncId) || TextUtils.isEmpty(calendarId) ||
                TextUtils.isEmpty(recurrence)) return;

        ContentValues update = new ContentValues();
        update.put("recurring_parent_id", Long.valueOf(id));
        update.put("_sync_recurring_parent_id", syncId);
        // Links exceptions in the same calendar that point at this event by sync id or by row id,
        // and sets both links. For example, row 42 with sync id "abc" in calendar 7 gives every
        // child there with _sync_recurring_parent_id "abc" a recurring_parent_id of 42.
        int result = database.update("events", update, "(_sync_recurring_parent_id=? OR recurring_parent_id=?) AND calendar_id=?",
                SqlUtils.valuesToStringArray(syncId, Long.valueOf(id), calendarId));
        if (AppBuildConfig.debugEnabled) Log.d(TAG, "back fill exception original ids: " + result);

        update.clear();
        update.put("event_id", Long.valueOf(id));
        update.put("_sync_event_id", syncId);
        // The same two-way link for cancelled events, through event_id and _sync_event_id.
        result = database.update("cancelled_events", update, "(_sync_event_id=? OR event_id=?) AND calendar_id=?",
                SqlUtils.valuesToStringArray(syncId, Long.valueOf(id), calendarId));
        if (AppBuildConfig.debugEnabled) Log.d(TAG, "back fill exception cancelled ids: " + result);
    }

    /**
     * Returns the _sync_id of the event with this row id, or null when there is no such row.
     */
    private String getEventSyncId(final long id) {
        QuatefenContract.Event event = getDao(QuatefenContract.Event.class)
                .findFirst(database, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
        if (event != null) {
            return event.syncId;
        }
        return null;
    }

    /**
     * Finds the row id of the event with this sync id in this calendar; null when either key is
     * empty or nothing matches.
     */
    private Long findEventIdBySyncId(String syncId, String calId) {
        if (TextUtils.isEmpty(syncId) || TextUtils.isEmpty(calId)) return null;

        QuatefenContract.Event event = getDao(QuatefenContract.Event.class)
                .findFirst(database, "_sync_id=? AND calendar_id=?", new String[] { syncId, calId }, null, null, null);
        if (event != null) {
            return event.rowId;
        }

        return null;
    }

    /**
     * Adds recurrence_end when computeRecurrenceEnd yields one; otherwise the values are returned
     * unchanged, and the result is never null.
     */
    private ContentValues fillRecurrenceEnd(final ContentValues values) {
        Long end = computeRecurrenceEnd(values);
        if (end != null) {
            values.put("recurrence_end", Long.valueOf(end.longValue()));
        }

        return values;
    }

    /**
     * Last occurrence time for a valid, bounded rule, computed from begin and begin_timezone in
     * the values. Returns null for no rule, an unbounded or invalid rule, or a parse error; an
     * empty rule returns before begin is read.
     */
    private Long computeRecurrenceEnd(final ContentValues values) {
        String calendarScale = values.getAsString("calendar_scale");
        String recurrenceRule = values.getAsString("recurrence");
        if (TextUtils.isEmpty(recurrenceRule)) return null;

        RecurrenceSet recurrenceSet = new RecurrenceSet(calendarScale, recurrenceRule);
        try {
            // begin must be in the values for a bounded rule, since it is unboxed.
            if (recurrenceSet.isValidRecurrence() && recurrenceSet.isBounded()) {
                return new RecurrenceProcessor().findLastOccurrence(values.getAsLong("begin").longValue(),
                        values.getAsString("begin_timezone"), recurrenceSet);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes one invitation; a local delete of a synced invitation first records a
     * CalendarInvitationDeletion with its sync id and account.
     */
    private int deleteCalendarInvitation(QuatefenContract.CalendarInvitation invitation, boolean fromSyncAdapter, boolean changed) {
        int result = 0;
        if (invitation != null) {
            long id = invitation.rowId;
            if (!fromSyncAdapter && !TextUtils.isEmpty(invitation.syncId)) {
                QuatefenContract.CalendarInvitationDeletion deletion = new QuatefenContract.CalendarInvitationDeletion();
                deletion.syncId = invitation.syncId;
                deletion.syncAccount = invitation.syncAccount;
                getDao(QuatefenContract.CalendarInvitationDeletion.class).insert(database, deletion);
            }

            result = database.delete("calendar_invitations", "_id=?", SqlUtils.valuesToStringArray(id));
        }
        return result;
    }

    /**
     * Deletes a calendar after its events, subscriptions, stray calendar rows, notifications,
     * extended properties and sub data; a local delete of a synced calendar leaves a
     * CalendarDeletion tombstone. Returns the number of calendar rows deleted.
     */
    private int deleteCalendar(QuatefenContract.Calendar cal, boolean fromSyncAdapter, boolean changed) {
        if (cal != null) {
            long id = cal.rowId;
            // Delete the events in this calendar because ContentProvider won't
            // take care of that for us.
            while (true) {
                // Events are taken 100 at a time, and the query repeats until it finds none: 250
                // events take passes of 100, 100 and 50 plus a fourth, empty query. The loop
                // relies on each pass removing the rows it read.
                EntityCursor eventCursor = getDao(QuatefenContract.Event.class).query(database,
                        "calendar_id=?", SqlUtils.valuesToStringArray(id), null, null, null, "100");
                try {
                    if (!eventCursor.moveToNext()) break;

                    QuatefenContract.Event event = new QuatefenContract.Event();
                    int result = 0;
                    do {
                        eventCursor.writeEntity(event);
                        result += deleteEvent(event, fromSyncAdapter, changed);
                    } while (eventCursor.moveToNext());
                    // One bulk notify for each pass that deleted events.
                    if (result > 0) {
                        notifyEventsChanged(fromSyncAdapter);
                    }
                } finally {
                    eventCursor.close();
                }
            }

            // カレンダー購読を削除
            getDao(QuatefenContract.CalendarSubscription.class).delete(database, "calendar_id=?", SqlUtils.valuesToStringArray(id));
            // Dependent tables keyed by calendar_id are cleared before the calendar row itself.
            getDao(QuatefenContract.StrayCalendar.class).delete(database, "calendar_id=?", SqlUtils.valuesToStringArray(id));
            // 更新通知を削除
            getDao(QuatefenContract.Notification.class).delete(database, "calendar_id=?", SqlUtils.valuesToStringArray(id));
            // 拡張情報を削除
            getDao(QuatefenContract.CalendarExtendedProperty.class).delete(database, "calendar_id=?", SqlUtils.valuesToStringArray(id));
            // Removes the per-type sub data for the calendar through CalendarDatabaseHelper2.
            refreshCalendarIndex(id, cal.type);
            // A tombstone is written only for local deletes of rows that have both a sync id and
            // an account.
            if (!fromSyncAdapter && !TextUtils.isEmpty(cal.syncId) && !TextUtils.isEmpty(cal.syncAccount)) {
                QuatefenContract.CalendarDeletion deletion = new QuatefenContract.CalendarDeletion();
                deletion.syncId = cal.syncId;
                deletion.syncAccount = cal.syncAccount;
                getDao(QuatefenContract.CalendarDeletion.class).insert(database, deletion);
            }

            return 0 + database.delete("calendars", "_id=?", SqlUtils.valuesToStringArray(id));
        }
        return 0;
    }

    private int deletePasonaCalendar(QuatefenContract.PasonaCalendar cal, boolean fromSyncAdapter, boolean changed) {
        if (cal != null) {
            long id = cal.rowId;
            while (true) {
                EntityCursor eventCursor = getDao(QuatefenContract.PasonaEvent.class).query(database, null, null, null, null, null);
                try {
                    if (!eventCursor.moveToNext()) break;

                    QuatefenContract.PasonaEvent event = new QuatefenContract.PasonaEvent();
                    do {
                        eventCursor.writeEntity(event);
                        deletePasonaEvent(event, fromSyncAdapter, changed);
                    } while (eventCursor.moveToNext());
                } finally {
                    eventCursor.close();
                }
            }

            return 0 + getDao(QuatefenContract.PasonaCalendar.class).delete(database, "_id=?", SqlUtils.valuesToStringArray(id));
        }
        return 0;
    }

    private void refreshCalendarIndex(final long calendarId, final String calendarType) {
        CalendarDatabaseHelper2.deleteCalendarSubData(database, calendarId, calendarType);
    }

    /**
     * Deletes one event and everything keyed to it: tags, hashtags, contents with their photo
     * resource records, reminders, alerts, instances, countdown instances, extended properties,
     * the child exceptions of a recurring event, and cancelled events. A local delete of a synced
     * event leaves an EventDeletion tombstone. Notifies only when changed is false.
     */
    private int deleteEvent(QuatefenContract.Event event, boolean fromSyncAdapter, boolean changed) {
        int result = 0;
        if (event != null) {
            long id = event.rowId;
            getDao(QuatefenContract.EventTag.class).delete(database, "event_id=?", SqlUtils.valuesToStringArray(id));
            getDao(QuatefenContract.EventHashTag.class).delete(database, "event_id=?", SqlUtils.valuesToStringArray(id));

            EntityCursor contents = getDao(QuatefenContract.EventContent.class).query(database, "event_id=?",
                    SqlUtils.valuesToStringArray(id), null, null, null);
            try {
                QuatefenContract.EventContent content = new QuatefenContract.EventContent();
                while (contents.moveToNext()) {
                    contents.writeEntity(content);
                    // The event itself is passed in, so photo contents can be checked against the
                    // rest of its recurrence family.
                    deleteEventContent(event, content, fromSyncAdapter, changed);
                }
            } finally {
                contents.close();
            }

            getDao(QuatefenContract.EventReminder.class).delete(database, "event_id=?", SqlUtils.valuesToStringArray(id));
            getDao(QuatefenContract.EventAlert.class).delete(database, "event_id=?", SqlUtils.valuesToStringArray(id));
            getDao(QuatefenContract.EventInstance.class).delete(database, "event_id=?", SqlUtils.valuesToStringArray(id));
            // カウントダウン・終了インスタンスを削除
            getDao(QuatefenContract.CountdownEventInstance.class).delete(database, "event_id=?", SqlUtils.valuesToStringArray(id));
            getDao(QuatefenContract.EventExtendedProperty.class).delete(database, "event_id=?", SqlUtils.valuesToStringArray(id));
            getDao(QuatefenContract.EventContentExtendedProperty.class).delete(database, "event_id=?", SqlUtils.valuesToStringArray(id));

            // Only recurring events have children; each child is deleted recursively with
            // changed=true.
            if (!TextUtils.isEmpty(event.recurrence)) {
                EntityCursor children = getDao(QuatefenContract.Event.class).query(database, "recurring_parent_id=" + id, null, null, null, null);
                try {
                    QuatefenContract.Event child = new QuatefenContract.Event(true);
                    while (children.moveToNext()) {
                        children.writeEntity(child);
                        deleteEvent(child, fromSyncAdapter, true);
                    }
                } finally {
                    children.close();
                }
            }

            EntityCursor cancelledEvents = getDao(QuatefenContract.CancelledEvent.class).query(database, "event_id=?",
                    SqlUtils.valuesToStringArray(id), null, null, null);
            try {
                QuatefenContract.CancelledEvent cancelledEvent = new QuatefenContract.CancelledEvent();
                while (cancelledEvents.moveToNext()) {
                    cancelledEvents.writeEntity(cancelledEvent);
                    deleteCancelledEvent(cancelledEvent, fromSyncAdapter, true);
                }
            } finally {
                cancelledEvents.close();
            }

            // 同期状態のレコードの場合、比較のために差分データ記録を残す
            if (!fromSyncAdapter && !TextUtils.isEmpty(event.syncId)) {
                // The tombstone keeps the account, sync id and calendar sync id of the deleted
                // event.
                QuatefenContract.EventDeletion deletion = new QuatefenContract.EventDeletion();
                deletion.syncAccount = event.syncAccount;
                deletion.syncId = event.syncId;
                deletion.syncCalendarId = event.syncCalendarId;
                deletion.rowId = getDao(QuatefenContract.EventDeletion.class).insert(database, deletion);
                if (deletion.rowId.longValue() != -1L && AppBuildConfig.debugEnabled)
                    Log.d(TAG, "EventDeletion created: " + deletion.rowId);
            }

            // The event row goes last, after its dependents.
            result = getDao(QuatefenContract.Event.class).delete(database, "_id=?", SqlUtils.valuesToStringArray(id));
            if (!changed && result > 0) {
                notifyEventChanged(id, fromSyncAdapter);
            }
        }
        return result;
    }

    private int deletePasonaEvent(QuatefenContract.PasonaEvent event, boolean fromSyncAdapter, boolean changed) {
        int result = 0;
        if (event != null) {
            long id = event.rowId;
            result = getDao(QuatefenContract.PasonaEvent.class).delete(database, "_id=?", SqlUtils.valuesToStringArray(id));
        }
        return result;
    }

    /**
     * Deletes one cancelled event; a local delete of a synced row records a CancelledEventDeletion
     * with its sync ids and account. Notifies only when changed is false.
     */
    private int deleteCancelledEvent(QuatefenContract.CancelledEvent cancelledEvent, boolean fromSyncAdapter, boolean changed) {
        int result = 0;
        if (cancelledEvent != null) {
            if (!fromSyncAdapter && !TextUtils.isEmpty(cancelledEvent.syncId)) {
                // 同期状態のレコードの場合、比較のために差分データ記録を残す
                QuatefenContract.CancelledEventDeletion deletion = new QuatefenContract.CancelledEventDeletion();
                deletion.syncId = cancelledEvent.syncId;
                deletion.syncEventId = cancelledEvent.syncEventId;
                deletion.syncCalendarId = cancelledEvent.syncCalendarId;
                deletion.syncAccount = cancelledEvent.syncAccount;
                deletion.rowId = getDao(QuatefenContract.CancelledEventDeletion.class).insert(database, deletion);
                if (deletion.rowId != null && deletion.rowId.longValue() != -1L && AppBuildConfig.debugEnabled)
                    Log.d(TAG, "Create cancelled event deletion: " + deletion.rowId);
            }

            result = 0 + getDao(QuatefenContract.CancelledEvent.class).delete(database, "_id=?", SqlUtils.valuesToStringArray(cancelledEvent.rowId));

            if (!changed && result > 0) {
                notifyEventsChanged(fromSyncAdapter);
            }
        }
        return result;
    }

    /**
     * Deletes one content and its extended properties; for photo contents of the type checked here
     * it may also record an ExternalResourceDeletion with the local and remote uris.
     */
    private int deleteEventContent(QuatefenContract.Event event, QuatefenContract.EventContent eventContent, boolean fromSyncAdapter, boolean changed) {
        int result = 0;
        if (eventContent != null) {
            ExternalResourceDeletionDao resourceDeletionDao = (ExternalResourceDeletionDao) getDao(QuatefenContract.ExternalResourceDeletion.class);

            long id = eventContent.rowId;

            // コンテントの拡張属性を削除
            getDao(QuatefenContract.EventContentExtendedProperty.class).delete(database, "event_id=? AND content_id=?",
                    SqlUtils.valuesToStringArray(eventContent.eventId, eventContent.contentId));
            if (ContentItems.QuatefenPhotoItem.TYPE.equals(eventContent.type)) {
                ExternalResourceDeletion resourceDeletion = null;
                final ContentItems.QuatefenPhotoItem value;
                final boolean matched;
                try {
                    value = jsonMapper.get().readValue(eventContent.value, ContentItems.QuatefenPhotoItem.class);
                    // A standalone event owns its photo outright. Inside a recurrence family the
                    // photo counts as owned only if exactly one content there uses the same uri; a
                    // parent and two exceptions sharing uri U give a count of 3, so no deletion
                    // record is written.
                    matched = TextUtils.isEmpty(event.recurrence) && event.recurringParentId == null
                            ? true : countMatchingContents(event, eventContent, value) == 1;
                } catch (IOException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Skip insert external resource deletions");
                        Log.e(TAG, String.format(" Cause: failed to parse the content value: [%s]", eventContent.contentId), e);
                    }
                    // An unparsable value aborts the whole delete with a RuntimeException.
                    throw new RuntimeException(e);
                }

                if (matched) {
                    resourceDeletion = new ExternalResourceDeletion();
                    resourceDeletion.localResourceUri = eventContent.localValue;
                    resourceDeletion.syncAccount = eventContent.syncAccount;
                    resourceDeletion.remoteResourceType = ExternalResourceDeletion.REMOTE_TYPE_STORAGE;
                    resourceDeletion.remoteResourceUri = value.uri;
                }

                if (resourceDeletion != null) {
                    if (AppBuildConfig.debugEnabled) {
                        if (!TextUtils.isEmpty(resourceDeletion.remoteResourceUri) && TextUtils.isEmpty(resourceDeletion.syncAccount)) {
                            Log.e(TAG, "Although it has the remote URI, but account is unknown deleted record");
                        }
                        if (TextUtils.isEmpty(resourceDeletion.syncAccount) && !TextUtils.isEmpty(resourceDeletion.remoteResourceUri)) {
                            Log.w(TAG, String.format("Creating the empty sync_account deletion\n%s -> %s", resourceDeletion.localResourceUri, resourceDeletion.remoteResourceUri));
                        }
                    }
                    // The record is written even when the account is empty; the debug logs only
                    // flag that case.
                    resourceDeletionDao.insert(database, resourceDeletion);
                }
            }

            // The content row itself is deleted whether or not a record was written.
            result = 0 + getDao(QuatefenContract.EventContent.class).delete(database, "_id=?", SqlUtils.valuesToStringArray(id));
        }
        return result;
    }

    /**
     * Counts the photo contents of the event and its recurrence family that refer to the same uri.
     */
    private int countMatchingContents(final QuatefenContract.Event event, final QuatefenContract.EventContent eventContent,
            final ContentItems.QuatefenPhotoItem contentValue) throws IOException {
        // Two arguments bind the family root: the event itself when it has a rule, otherwise its
        // recurring parent. deleteEventContent only calls here in one of those two cases, so both
        // placeholders are always bound.
        final List<Object> rawArgs = new ArrayList<Object>();

        final String orderBy = TextUtils.join(", ", new String[]{ "event_id", "sequence" });
        if (!TextUtils.isEmpty(event.recurrence)) {
            rawArgs.add(event.rowId);
            rawArgs.add(event.rowId);
        } else if (event.recurringParentId != null) {
            rawArgs.add(event.recurringParentId);
            rawArgs.add(event.recurringParentId);
        }
        rawArgs.add(ContentItems.QuatefenPhotoItem.TYPE);

        // Contents of the root and of every event whose recurring parent is the root, limited to
        // the photo type.
        final String contentsQuery = "event_id IN (SELECT _id FROM events WHERE (" +
                "events._id=? OR events.recurring_parent_id=?" + ")) AND " + "type" + "=?";

        EntityCursor cursor = getDao(QuatefenContract.EventContent.class).query(database,
                contentsQuery, SqlUtils.toStringArray(rawArgs), null, null, orderBy);
        ObjectMapper mapper = jsonMapper.get();

        int matches;
        try {
            QuatefenContract.EventContent temp = new QuatefenContract.EventContent();
            matches = 0;
            while (cursor.moveToNext()) {
                cursor.writeEntity(temp);
                if (ContentItems.QuatefenPhotoItem.TYPE.equals(temp.type)) {
                    // Each candidate value is parsed, and a parse error propagates as an
                    // IOException.
                    ContentItems.QuatefenPhotoItem tempValue = mapper.readValue(temp.value, ContentItems.QuatefenPhotoItem.class);
                    if (com.google.common.base.Objects.equal(contentValue.uri, tempValue.uri)) {
                        matches++;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return matches;
    }

    /**
     * Makes sure instances cover the request, then selects the instances that overlap it. The raw
     * offset of the instance timezone (home type) or of the device timezone converts day numbers
     * to millis for the expansion step.
     */
    private Cursor queryInstances(SQLiteQueryBuilder qb, long begin, long end, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, boolean searchByDay, boolean forceExpansion, String instancesTimezone,
            boolean isHomeTimezone) {
        long offset;
        if (isHomeTimezone) {
            // getRawOffset ignores daylight saving time.
            offset = TimeZone.getTimeZone(instancesTimezone).getRawOffset();
        } else {
            TimeZoneManager.getInstance().init(getContext());
            offset = TimeZone.getTimeZone(TimeZoneManager.getInstance().getTimezoneId()).getRawOffset();
        }
        // Writable, because acquireInstanceRange may delete and insert instance rows.
        database = dbHelper.getWritableDatabase();
        qb.setTables(instanceJoin);
        qb.setProjectionMap(eventDataColumns);
        if (searchByDay) {
            // Day bounds are converted to millis only for expansion; the WHERE still compares the
            // day columns with the original day numbers.
            acquireInstanceRange(TimeUtils2.julianDayToMillis((int) begin, offset), TimeUtils2.julianDayToMillis((int) end, offset),
                    true, forceExpansion, instancesTimezone, isHomeTimezone);
            qb.appendWhere("expand_begin_day<=? AND expand_end_day>=?");
        } else {
            acquireInstanceRange(begin, end, true, forceExpansion, instancesTimezone, isHomeTimezone);
            qb.appendWhere("expand_begin<=? AND expand_end>=?");
        }
        // The order matches the appended WHERE: end binds expand_begin<=? and begin binds
        // expand_end>=?, with the caller's arguments after them. With begin 100 and end 200, an
        // instance from 150 to 300 matches and one from 250 to 300 does not.
        String[] args = {String.valueOf(end), String.valueOf(begin)};
        String[] allArgs = selectionArgs == null ? args : concatArrays(args, selectionArgs);
        return qb.query(database, projection, selection, allArgs, null, null, sortOrder);
    }

    /**
     * Plain join query with no instance expansion.
     */
    private Cursor queryEventContents(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setProjectionMap(eventContentProjectionMap);
        qb.setTables(eventContentJoin);

        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private Cursor queryCalendarSets(final String calForId, final long calId, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setProjectionMap(calendarSetProjectionMap);
        qb.setTables(calendarSetJoin);

        // The built-in filter's two arguments go before the caller's.
        qb.appendWhere("calendar_sets.service_id=? AND calendar_sets.calendar_id=?");
        final String[] args = new String[]{calForId, String.valueOf(calId)};
        return qb.query(db, projection, selection, selectionArgs == null ? args : concatArrays(args, selectionArgs), null, null, sortOrder);
    }

    /**
     * Expands countdown instances for accessTime, stores accessTime as the last access, then
     * selects instances of countdown events that have not ended before accessTime and are visible
     * by then.
     */
    private Cursor queryCountdownInstances(SQLiteQueryBuilder qb, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, long accessTime, String instancesTimezone, boolean isHomeTimezone) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(countdownInstanceJoin);
        qb.setProjectionMap(countdownProjectionMap);
        acquireCountdownInstanceRange(accessTime, instancesTimezone, isHomeTimezone);
        // Written after expansion, so the next call compares against this time; an earlier
        // accessTime on the next call triggers a rebuild.
        timezoneSettings.writeCountdownAccessTime(accessTime);
        // Both placeholders receive accessTime, and a null visible_begin means always visible.
        qb.appendWhere("(events.counter_down_since_ago IS NOT NULL AND expand_end>=?) AND (visible_begin IS NULL OR visible_begin<=?)");
        String[] args = SqlUtils.valuesToStringArray(Long.valueOf(accessTime), Long.valueOf(accessTime));
        String[] allArgs = selectionArgs == null ? args : concatArrays(args, selectionArgs);
        return qb.query(database, projection, selection, allArgs, null, null, sortOrder);
    }

    /**
     * Same expansion as queryInstances, but over instanceTagJoin.
     */
    private Cursor queryInstancesWithTags(SQLiteQueryBuilder qb, long begin, long end, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, boolean searchByDay, boolean forceExpansion, String instancesTimezone,
            boolean isHomeTimezone) {
        long offset;
        if (isHomeTimezone) {
            offset = TimeZone.getTimeZone(instancesTimezone).getRawOffset();
        } else {
            TimeZoneManager.getInstance().init(getContext());
            offset = TimeZone.getTimeZone(TimeZoneManager.getInstance().getTimezoneId()).getRawOffset();
        }
        database = dbHelper.getWritableDatabase();
        qb.setTables(instanceTagJoin);
        qb.setProjectionMap(instanceTagProjectionMap);
        if (searchByDay) {
            acquireInstanceRange(TimeUtils2.julianDayToMillis((int) begin, offset), TimeUtils2.julianDayToMillis((int) end, offset),
                    true, forceExpansion, instancesTimezone, isHomeTimezone);
            // The IS NULL branch keeps events with no instance rows, which the LEFT JOIN returns
            // with null expand columns.
            qb.appendWhere("((expand_begin_day<=? AND expand_end_day>=?) OR (expand_begin_day IS NULL AND expand_end_day IS NULL))");
        } else {
            acquireInstanceRange(begin, end, true, forceExpansion, instancesTimezone, isHomeTimezone);
            qb.appendWhere("((expand_begin<=? AND expand_end>=?) OR (expand_begin IS NULL AND expand_end IS NULL))");
        }
        String[] args = {String.valueOf(end), String.valueOf(begin)};
        String[] allArgs = selectionArgs == null ? args : concatArrays(args, selectionArgs);
        return qb.query(database, projection, selection, allArgs, null, null, sortOrder);
    }

    private Cursor queryAlerts(SQLiteQueryBuilder qb, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(alertJoin);
        qb.setProjectionMap(alertProjectionMap);
        return qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private Cursor queryNonInstanceEvents(SQLiteQueryBuilder qb, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String limit) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(eventJoin);
        qb.setProjectionMap(eventProjectionMap);
        // Only events with neither begin nor end; the caller's selection is ANDed in parentheses.
        String where = "(events.begin IS NULL AND events.end IS NULL)" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        return qb.query(database, projection, where, selectionArgs, null, null, sortOrder, limit);
    }

    private Cursor queryFilteredEvents(SQLiteQueryBuilder qb, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, String limit) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(filteredEventJoin);
        qb.setProjectionMap(filteredEventProjectionMap);
        // No built-in filter; the caller's selection is wrapped in parentheses, or left null when
        // empty.
        String where = TextUtils.isEmpty(selection) ? null : "(" + selection + ")";
        return qb.query(database, projection, where, selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * Account rows with cooperation services, through AccountDataDao's column map.
     */
    private Cursor queryAccountData(SQLiteQueryBuilder qb, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(accountJoin);
        qb.setProjectionMap(AccountDataDao.COLUMN_MAP);
        return qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Combines the given arrays in order.
     */
    private static <T> T[] concatArrays(final T[]... arrays) {
        // At least one array is needed, because the first one supplies the result's component
        // type.
        if (arrays.length == 0) {
            throw new IllegalArgumentException("Must supply at least 1 array to combine");
        }
        int length = 0;
        for (T[] array : arrays) {
            length += array.length;
        }
        // Result array with the first array's runtime type; for example, {"200", "100"} and {"x"}
        // give {"200", "100", "x"}.
        final T[] result = (T[]) Array.newInstance(arrays[0].getClass().getComponentType(), length);
        int offset = 0;
        for (T[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Runs the range check and any expansion in one transaction, so a wipe, the expansion and the
     * metadata write commit or roll back together.
     */
    private void acquireInstanceRange(long begin, long end, boolean useMinimumExpansionWindow, boolean forceExpansion,
            String instancesTimezone, boolean isHomeTimezone) {
        database.beginTransaction();
        try {
            acquireInstanceRangeLocked(begin, end, useMinimumExpansionWindow, forceExpansion, instancesTimezone, isHomeTimezone);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Decides whether the stored instances cover [begin, end]. It returns early when they do,
     * extends below or above the stored range when they partly do, and otherwise wipes
     * event_instances and expands the padded window from scratch, storing the new range and
     * timezone. A changed timezone or forceExpansion always leads to the wipe.
     */
    void acquireInstanceRangeLocked(long begin, long end, boolean useMinimumExpansionWindow, boolean forceExpansion,
            String instancesTimezone, boolean isHomeTimezone) {
        String timezone = instancesTimezone;
        Log.d("ContentProvider-i", "acquireInstanceRange begin=" + begin + " end=" + end + " useMin=" + useMinimumExpansionWindow + " force=" + forceExpansion);
        // With no stored instance timezone nothing is expanded.
        if (instancesTimezone == null) {
            Log.e(TAG, "Cannot run acquireInstanceRangeLocked() because instancesTimezone is null");
            return;
        }
        // Expand at least 62 days, centered on the requested range
        long span;
        long expandBegin;
        long expandEnd;
        // With the minimum window, a span under 62 days is padded equally on both sides: begin 0
        // and end 86,400,000 give a pad of 2,635,200,000, so the window runs from -2,635,200,000
        // to 2,721,600,000. Longer spans are used as given.
        if (useMinimumExpansionWindow && (span = end - begin) < 5356800000L) {
            long pad = (5356800000L - span) / 2L;
            expandBegin = begin - pad;
            expandEnd = pad + end;
        } else {
            expandBegin = begin;
            expandEnd = end;
        }
        QuatefenContract.CalendarMetadata metadata = instanceRangeStore.readMetadata();
        Long maxInstance = metadata.maxInstance;
        Long minInstance = metadata.minInstance;
        boolean timezoneChanged;
        // For the home type the stored zone is compared with the stored previous one. Otherwise a
        // device zone that differs from the stored one counts as a change and becomes the zone to
        // expand in.
        if (isHomeTimezone) {
            timezoneChanged = !instancesTimezone.equals(timezoneSettings.readTimezoneInstancesPrevious());
        } else {
            TimeZoneManager.getInstance().init(getContext());
            String localTimezone = TimeZoneManager.getInstance().getTimezoneId();
            timezoneChanged = !instancesTimezone.equals(localTimezone);
            if (timezoneChanged) {
                timezone = localTimezone;
            }
        }
        if (minInstance != null && maxInstance != null && !timezoneChanged && !forceExpansion) {
            // The cover test uses the unpadded request; only the extensions use the padded window.
            if (begin >= minInstance && end <= maxInstance) {
                Log.d("ContentProvider-i", "instances are already expanded");
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Canceled instance query (" + expandBegin + ", " + expandEnd + ") falls within previously expanded range.");
                }
                return;
            }
            // For example, a stored range of 5,000,000,000 to 10,000,000,000 and a request of
            // 4,000,000,000 to 4,100,000,000 pad to 1,371,600,000 to 6,728,400,000. Only the lower
            // gap from 1,371,600,000 to 5,000,000,000 is expanded, and its start becomes the new
            // minimum.
            if (begin < minInstance) {
                eventInstanceExpander.expandInstances(expandBegin, minInstance.longValue(), timezone);
                minInstance = expandBegin;
            }
            if (end > maxInstance) {
                eventInstanceExpander.expandInstances(maxInstance.longValue(), expandEnd, timezone);
                maxInstance = expandEnd;
            }
            // Stores the widened range; existing instance rows are kept.
            instanceRangeStore.writeMetadata(timezone, minInstance, maxInstance);
            return;
        }
        Log.d("ContentProvider-i", "Wiping instances and expanding from scratch");
        // Full rebuild: every instance row is removed before expansion.
        database.execSQL("DELETE FROM event_instances;");
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "acquireInstanceRangeLocked() deleted Instances, timezone changed: " + timezoneChanged);
        }
        eventInstanceExpander.expandInstances(expandBegin, expandEnd, timezone);
        instanceRangeStore.writeMetadata(timezone, Long.valueOf(expandBegin), Long.valueOf(expandEnd));
        // The zone the rebuild used becomes the stored instance timezone.
        String timezoneType = timezoneSettings.readTimezoneType();
        timezoneSettings.writeTimezoneInstances(timezone);
        // Under the auto type, a previous zone still equal to GMT is replaced by this one.
        if (timezoneType.equals("auto")) {
            String previousTimezone = timezoneSettings.readTimezoneInstancesPrevious();
            if (TextUtils.equals(gmtTimeZone, previousTimezone)) {
                timezoneSettings.writeTimezoneInstancesPrevious(timezone);
            }
        }
    }

    /**
     * Transaction wrapper like acquireInstanceRange; this path never forces expansion.
     */
    private void acquireCountdownInstanceRange(long accessTime, String instancesTimezone, boolean isHomeTimezone) {
        database.beginTransaction();
        try {
            acquireCountdownInstanceRangeLocked(accessTime, false, instancesTimezone, isHomeTimezone);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Extends the countdown instances when the timezone is unchanged and accessTime is not earlier
     * than the last stored access. Otherwise it wipes countdown_event_instances, expands for
     * accessTime and stores the zone used.
     */
    private void acquireCountdownInstanceRangeLocked(long accessTime, boolean forceExpansion, String instancesTimezone, boolean isHomeTimezone) {
        Log.d("ContentProvider-cdi", "acquireInstanceRange accessTime=" + accessTime + " force=" + forceExpansion);
        if (instancesTimezone == null) {
            Log.e(TAG, "Cannot run acquireCountdownInstanceRangeLocked() because instancesTimezone is null");
            return;
        }
        boolean timezoneChanged;
        if (isHomeTimezone) {
            timezoneChanged = !instancesTimezone.equals(timezoneSettings.readTimezoneInstancesPrevious());
        } else {
            TimeZoneManager.getInstance().init(getContext());
            String localTimezone = TimeZoneManager.getInstance().getTimezoneId();
            timezoneChanged = !instancesTimezone.equals(localTimezone);
            if (timezoneChanged) {
                instancesTimezone = localTimezone;
            }
        }
        Long lastAccessTime = timezoneSettings.readCountdownAccessTime();
        // No stored access time counts as Long.MIN_VALUE, so the first call extends rather than
        // rebuilds. With a last access of 2000, an accessTime of 2500 extends and 1500 rebuilds.
        Long since = lastAccessTime == null ? Long.valueOf(Long.MIN_VALUE) : lastAccessTime;
        if (!timezoneChanged && accessTime >= since && !forceExpansion) {
            countdownInstanceExpander.expandInstances(accessTime, instancesTimezone);
            return;
        }
        Log.d("ContentProvider-i", "Wiping instances and expanding from scratch");
        database.execSQL("DELETE FROM countdown_event_instances;");
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "acquireInstanceRangeLocked() deleted Instances, timezone changed: " + timezoneChanged);
        }
        countdownInstanceExpander.expandInstances(accessTime, instancesTimezone);
        timezoneSettings.writeCountdownTimezoneInstances(instancesTimezone);
    }

    /**
     * Checks local calendar writes against the stored row and fills defaults into values. Callers
     * pass an entity, empty for a new calendar, because its fields are read whenever the values
     * lack a key.
     */
    private void validateCalendarValues(QuatefenContract.Calendar calendar, ContentValues values) {
        final boolean isNew = calendar == null || calendar.rowId == null;

        // name is required on every write, either in the values or already stored.
        if (values.containsKey("name")) {
            if (TextUtils.isEmpty(values.getAsString("name"))) {
                throw new IllegalArgumentException("Require value: name");
            }
        } else if (TextUtils.isEmpty(calendar.name)) {
            throw new IllegalArgumentException("Require value: name");
        }
        TimeZoneManager timeZoneManager = TimeZoneManager.getInstance();
        // When events_timezone is sent, it must be one of TimeZoneManager's available ids.
        if (values.containsKey("events_timezone")) {
            String eventsTimezone = values.getAsString("events_timezone");
            if (TextUtils.isEmpty(eventsTimezone)) {
                throw new IllegalArgumentException("Require value: events_timezone");
            }
            if (!TextUtils.isEmpty(eventsTimezone) && !timeZoneManager.getAvailableIds().contains(eventsTimezone)) {
                throw new IllegalArgumentException("Invalid value event.events_timezone");
            }
        }
        // main may be resent on existing rows only with its stored value.
        if (values.containsKey("main") && calendar.rowId != null
                && calendar.main.booleanValue() != SqlUtils.toBoolean(values.getAsInteger("main"))) {
            throw new IllegalArgumentException("Unmodifiable value: main");
        }
        // type is required and cannot change once the row exists.
        if (values.containsKey("type")) {
            String type = values.getAsString("type");
            if (TextUtils.isEmpty(type)) {
                throw new IllegalArgumentException("Require value: type");
            }
            if (calendar.rowId != null && !calendar.type.equals(type)) {
                throw new IllegalArgumentException("Unmodifiable value: type");
            }
        } else if (TextUtils.isEmpty(calendar.type)) {
            throw new IllegalArgumentException("Require value: type");
        }
        // When referred is sent, it must parse as a number and cannot change on existing rows; new
        // calendars without it get the current time in millis.
        if (values.containsKey("referred")) {
            String referredValue = values.getAsString("referred");
            if (TextUtils.isEmpty(referredValue)) {
                throw new IllegalArgumentException("Require value: referred");
            }
            Long referred;
            try {
                referred = Long.valueOf(referredValue);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid value: referred");
            }
            if (!isNew && referred.longValue() != calendar.referred.longValue()) {
                throw new IllegalArgumentException("Unmodifiable value: referred");
            }
            if (AppBuildConfig.debugEnabled && isNew) {
                Log.d(TAG, ">>>>>>>> put the calendar referred: " + referred);
            }
        } else if (isNew) {
            Long referred = System.currentTimeMillis();
            values.put("referred", referred);
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, ">>>>>>>> put the calendar referred: " + referred);
            }
        }
        // A non-empty extension whose ThemeSettings style names a cover image is rejected for
        // these local writes, as is invalid JSON.
        if (values.containsKey("extension")) {
            String extension = (String) values.get("extension");
            if (!TextUtils.isEmpty(extension)) {
                try {
                    if (!TextUtils.isEmpty(jsonMapper.get().readValue(extension, ThemeSettings.class).style.coverImage)) {
                        throw new IllegalArgumentException("Not allowed to insert or update calendar that has cover image from other than sync process with.");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid json: extension");
                }
            }
        }
        CalendarType calendarType = CalendarType.valueOfSelf(calendar.type);
        EntityCursor cursor = null;
        // On updates that send extension, the legacy attribute must stay the same: it is read as
        // ThemeSettings for one calendar type and as LegacyConfig for the holiday type. Empty and
        // null count as equal, and other types compare null with null.
        if (!isNew && values.containsKey("extension")) {
            String legacy = null;
            String newLegacy = null;
            try {
                if (CalendarType.QUATEFEN_CALENDARS.equals(calendarType)) {
                    ThemeSettings current;
                    if (!TextUtils.isEmpty(calendar.extension)
                            && (current = jsonMapper.get().readValue(calendar.extension, ThemeSettings.class)) != null) {
                        legacy = current.legacy;
                    }
                    String extension = (String) values.get("extension");
                    if (!TextUtils.isEmpty(extension)) {
                        ThemeSettings updated = jsonMapper.get().readValue(extension, ThemeSettings.class);
                        if (updated != null) {
                            newLegacy = updated.legacy;
                        }
                    }
                } else if (CalendarType.QUATEFEN_HOLIDAY.equals(calendarType)) {
                    LegacyConfig current;
                    if (!TextUtils.isEmpty(calendar.extension)
                            && (current = jsonMapper.get().readValue(calendar.extension, LegacyConfig.class)) != null) {
                        legacy = current.legacy;
                    }
                    String extension = (String) values.get("extension");
                    if (!TextUtils.isEmpty(extension)) {
                        LegacyConfig updated = jsonMapper.get().readValue(extension, LegacyConfig.class);
                        if (updated != null) {
                            newLegacy = updated.legacy;
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid json: extension");
            }
            if (!ValueUtils.equalsIgnoringEmpty(legacy, newLegacy)) {
                throw new IllegalArgumentException("Not allowed to insert or update calendar. That legacy bridge attribute must be equal to the before calendar.");
            }
        }
        // New calendars take owner_account and _sync_account from the first account ordered by
        // priority and then _id; with no account these keys are left unset.
        if (calendar.rowId == null) {
            String account = "";
            try {
                cursor = getDao(QuatefenContract.Account.class).query(database, null, null, null, null, "priority,_id");
                if (cursor != null && cursor.moveToNext()) {
                    account = ((QuatefenContract.Account) cursor.getEntity()).account;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (!TextUtils.isEmpty(account)) {
                values.put("owner_account", account);
                values.put("_sync_account", account);
            }
        }
    }

    /**
     * When permission and acceptance are sent, they must be non-empty known names, and calendar
     * cannot change on an existing invitation. Nothing is required for new rows.
     */
    private void validateInvitationValues(QuatefenContract.CalendarInvitation invitation, ContentValues values) {
        if (values.containsKey("permission")) {
            String permission = values.getAsString("permission");
            if (TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException("Require value: permission");
            }
            if (AccessLevel.valueOfSelf(permission) == null) {
                throw new IllegalArgumentException("Unknown permission: " + permission);
            }
        }
        if (values.containsKey("acceptance")) {
            String acceptance = values.getAsString("acceptance");
            if (TextUtils.isEmpty(acceptance)) {
                throw new IllegalArgumentException("Require value: acceptance");
            }
            if (AcceptanceStatus.valueOfSelf(acceptance) == null) {
                throw new IllegalArgumentException("Unknown acceptance: " + acceptance);
            }
        }
        if (values.containsKey("calendar")) {
            String calendar = values.getAsString("calendar");
            if (invitation != null && !com.google.common.base.Objects.equal(invitation.calendar, calendar)) {
                throw new IllegalArgumentException("Unmodifiable value: calendar");
            }
        }
    }

    /**
     * Validates a local event write against its calendar and stored row, and rewrites the values:
     * defaults for kind, calendar_scale and type, begin/end millis, offsets, cleared columns for
     * missing days, recurrence normalisation and end, and recurring parent links. Errors are
     * raised as IllegalArgumentException.
     */
    private void validateEventValues(QuatefenContract.Calendar calendar, QuatefenContract.Event event, ContentValues values) {
        final boolean isNew = event == null || event.rowId == null;

        // calendar_id must be in the values on every write, updates included.
        if (!values.containsKey("calendar_id")) {
            throw new IllegalArgumentException("Require value: calendar_id");
        }
        if (values.containsKey("_id")) {
            Long id = values.getAsLong("_id");
            // _id and calendar_id may be resent on existing rows only with their stored values.
            if (event != null && event.rowId != null && (id == null || event.rowId.longValue() != id.longValue())) {
                throw new IllegalArgumentException("Unmodifiable value events.id");
            }
        }
        if (values.containsKey("calendar_id")) {
            Long calendarId = values.getAsLong("calendar_id");
            if (event != null && event.rowId != null && (calendarId == null || event.calendarRowId.longValue() != calendarId.longValue())) {
                throw new IllegalArgumentException("Unmodifiable value event.calendar_id");
            }
        } else if (isNew) {
            throw new IllegalArgumentException("Require value event.calendar_id");
        }
        // kind defaults to SCHEDULE. For an existing row whose update omits kind, the checks below
        // still use SCHEDULE, so a stored or sent begin_day is then required.
        EntryKind kind = EntryKind.SCHEDULE;
        if (values.containsKey("kind")) {
            String kindValue = values.getAsString("kind");
            kind = EntryKind.valueOfSelf(kindValue);
            if (kind == null) {
                throw new IllegalArgumentException("Invalid value: kind - " + kindValue);
            }
            if (!isNew && !com.google.common.base.Objects.equal(event.kind, kindValue)) {
                throw new IllegalArgumentException("Unmodifiable value event.kind");
            }
        } else if (isNew) {
            values.put("kind", EntryKind.SCHEDULE.value());
        }
        // calendar_scale must name a CalendarSystem and defaults to GREGORIAN for new events.
        if (values.containsKey("calendar_scale")) {
            String calendarScale = values.getAsString("calendar_scale");
            if (CalendarSystem.valueOfSelf(calendarScale) == null) {
                throw new IllegalArgumentException("Invalid value: event.calendar_scale - " + calendarScale);
            }
            if (!isNew && !com.google.common.base.Objects.equal(event.calendarScale, calendarScale)) {
                throw new IllegalArgumentException("Unmodifiable value event.calendar_scale");
            }
        } else if (isNew) {
            values.put("calendar_scale", CalendarSystem.GREGORIAN.value());
        }
        // A calendar_id that matched no calendar is rejected here.
        if (calendar == null) {
            throw new IllegalArgumentException("Require value: calendar_id");
        }
        CalendarType calendarType = CalendarType.valueOfSelf(calendar.type);
        EntryType legacyBridge;
        // The legacy check applies to the two special calendar types, on inserts and on updates
        // that send extension. The event's legacy value must equal the calendar's, and it then
        // selects legacyBridge.
        if (!CalendarType.QUATEFEN_CALENDARS.equals(calendarType) && !CalendarType.QUATEFEN_HOLIDAY.equals(calendarType)
                || !isNew && !values.containsKey("extension")) {
            legacyBridge = null;
        } else {
            String legacy;
            String eventLegacy;
            if (CalendarType.QUATEFEN_CALENDARS.equals(calendarType)) {
                try {
                    ThemeSettings calendarExtension;
                    if (!TextUtils.isEmpty(calendar.extension)
                            && (calendarExtension = jsonMapper.get().readValue(calendar.extension, ThemeSettings.class)) != null) {
                        legacy = calendarExtension.legacy;
                    } else {
                        legacy = null;
                    }
                    String extension = (String) values.get("extension");
                    LegacyConfig eventExtension;
                    if (!TextUtils.isEmpty(extension)
                            && (eventExtension = jsonMapper.get().readValue(extension, LegacyConfig.class)) != null) {
                        eventLegacy = eventExtension.legacy;
                    } else {
                        eventLegacy = null;
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid json: extension");
                }
            } else if (CalendarType.QUATEFEN_HOLIDAY.equals(calendarType)) {
                try {
                    LegacyConfig calendarExtension;
                    if (!TextUtils.isEmpty(calendar.extension)
                            && (calendarExtension = jsonMapper.get().readValue(calendar.extension, LegacyConfig.class)) != null) {
                        legacy = calendarExtension.legacy;
                    } else {
                        legacy = null;
                    }
                    String extension = (String) values.get("extension");
                    LegacyConfig eventExtension;
                    if (!TextUtils.isEmpty(extension)
                            && (eventExtension = jsonMapper.get().readValue(extension, LegacyConfig.class)) != null) {
                        eventLegacy = eventExtension.legacy;
                    } else {
                        eventLegacy = null;
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid json: extension");
                }
            } else {
                legacy = null;
                eventLegacy = null;
            }
            if (!ValueUtils.equalsIgnoringEmpty(legacy, eventLegacy)) {
                throw new IllegalArgumentException("Not allowed to insert or update event. That legacy bridge attribute must be equal to the calendar.");
            }
            // legacyBridge stays null when the check was skipped.
            legacyBridge = EntryType.valueOfSelf(legacy);
        }
        // type defaults to the events source. UNKNOWN or an unknown name is rejected, and the
        // stored value cannot change.
        CalendarSource defaultType = CalendarSource.QUATEFEN_EVENTS;
        if (values.containsKey("type")) {
            String typeValue = values.getAsString("type");
            CalendarSource type = CalendarSource.valueOfSelf(typeValue);
            if (type == null || CalendarSource.UNKNOWN.equals(type)) {
                throw new IllegalArgumentException("Invalid value: event.type - " + typeValue);
            }
            if (!isNew && !com.google.common.base.Objects.equal(event.type, typeValue)) {
                throw new IllegalArgumentException("Unmodifiable value event.type");
            }
        } else if (isNew) {
            values.put("type", defaultType.value());
        } else {
            CalendarSource.valueOfSelf(event.type);
        }
        String beginTimezone;
        String endTimezone;
        Integer beginMinute;
        Integer endMinute;
        Integer beginDay;
        Integer endDay;
        // Day, minute and timezone start from the stored row, so a partial update is checked
        // against the full result.
        if (!isNew) {
            beginTimezone = event.beginTimezone;
            endTimezone = event.endTimezone;
            beginDay = event.beginDay;
            endDay = event.endDay;
            beginMinute = event.beginMinute;
            endMinute = event.endMinute;
        } else {
            beginTimezone = null;
            endTimezone = null;
            beginDay = null;
            endDay = null;
            beginMinute = null;
            endMinute = null;
        }
        // An empty begin_day clears it, and a non-number is rejected.
        if (values.containsKey("begin_day")) {
            String value = values.getAsString("begin_day");
            if (TextUtils.isEmpty(value)) {
                beginDay = null;
            } else {
                try {
                    beginDay = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: event.begin_day");
                }
            }
        }
        if (values.containsKey("end_day")) {
            String value = values.getAsString("end_day");
            if (TextUtils.isEmpty(value)) {
                endDay = null;
            } else {
                try {
                    endDay = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value event.end_day");
                }
            }
        }
        // SCHEDULE, EVENT and DIARY need a begin day; other kinds may have none.
        switch (kind) {
            case SCHEDULE:
            case EVENT:
            case DIARY:
                if (beginDay == null) {
                    throw new IllegalArgumentException("Require value events.begin_day");
                }
                break;
            default:
                break;
        }
        // An end without a begin is rejected; a begin without an end is allowed.
        if (beginDay == null && endDay != null) {
            throw new IllegalArgumentException("Bad begin-end pattern. end only");
        }
        if (values.containsKey("begin_minute")) {
            String value = values.getAsString("begin_minute");
            if (TextUtils.isEmpty(value)) {
                beginMinute = null;
            } else {
                try {
                    beginMinute = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: begin_minute");
                }
                // Minutes run from 0 to 2159: 2159 passes and 2160 fails.
                if (beginMinute.intValue() < 0 || beginMinute.intValue() >= 2160) {
                    throw new IllegalArgumentException("Out of range[0~2159]: begin_minute");
                }
            }
        }
        if (values.containsKey("end_minute")) {
            String value = values.getAsString("end_minute");
            if (TextUtils.isEmpty(value)) {
                endMinute = null;
            } else {
                try {
                    endMinute = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: end_minute");
                }
                if (endMinute.intValue() < 0 || endMinute.intValue() >= 2160) {
                    throw new IllegalArgumentException("Out of range[0~2159]: end_minute");
                }
            }
        }
        TimeZoneManager timeZoneManager = TimeZoneManager.getInstance();
        // A timezone must be non-empty while its day is set, and it must be a known id.
        if (values.containsKey("begin_timezone")) {
            beginTimezone = values.getAsString("begin_timezone");
            if (TextUtils.isEmpty(beginTimezone) && beginDay != null) {
                throw new IllegalArgumentException("Require value: begin_timezone");
            }
            if (!TextUtils.isEmpty(beginTimezone) && !timeZoneManager.getAvailableIds().contains(beginTimezone)) {
                throw new IllegalArgumentException("Invalid value event.begin_timezone");
            }
        }
        if (values.containsKey("end_timezone")) {
            endTimezone = values.getAsString("end_timezone");
            if (TextUtils.isEmpty(endTimezone) && endDay != null) {
                throw new IllegalArgumentException("Require value: end_timezone");
            }
            if (!TextUtils.isEmpty(endTimezone) && !timeZoneManager.getAvailableIds().contains(endTimezone)) {
                throw new IllegalArgumentException("Invalid value event.end_timezone");
            }
        }
        Long begin;
        Long end;
        // With both days, TimeUtils2.createTimeRange yields both millis; begin after end is
        // rejected, and equal values pass.
        if (beginDay != null && endDay != null) {
            LongLongPair range = TimeUtils2.createTimeRange(beginTimezone, beginDay.intValue(), beginMinute, endTimezone, endDay.intValue(), endMinute);
            begin = range.first;
            end = range.second;
            values.put("begin", begin);
            values.put("end", end);
            if (begin > end) {
                throw new IllegalArgumentException("Invalid time range: begin > end");
            }
        } else if (beginDay != null) {
            // Begin only: end is stored as null.
            begin = TimeUtils2.toMillis(beginTimezone, beginDay, beginMinute, false);
            values.put("begin", begin);
            values.putNull("end");
            end = null;
        } else {
            if (endDay != null) {
                end = TimeUtils2.toMillis(endTimezone, endDay, endMinute, false);
                values.putNull("begin");
                values.put("end", end);
            } else {
                end = null;
            }
            begin = null;
        }
        // A missing day clears every column on that side, including minute, timezone and offset.
        if (beginDay == null) {
            values.putNull("begin");
            values.putNull("begin_day");
            values.putNull("begin_minute");
            values.putNull("begin_timezone");
            values.putNull("begin_offset");
        }
        if (endDay == null) {
            values.putNull("end");
            values.putNull("end_day");
            values.putNull("end_minute");
            values.putNull("end_timezone");
            values.putNull("end_offset");
        }
        // For the CALENDAR legacy bridge, an event without an end day takes begin, begin_day,
        // begin_timezone and begin_offset as its end values.
        if (EntryType.CALENDAR.equals(legacyBridge) && endDay == null) {
            values.put("end", values.getAsLong("begin"));
            values.put("end_day", values.getAsInteger("begin_day"));
            values.put("end_timezone", values.getAsString("begin_timezone"));
            values.put("end_offset", values.getAsLong("begin_offset"));
        }
        // Offsets are computed for the instants themselves, so they include daylight saving,
        // unlike the raw offset used in instance queries.
        ContentValues computedValues = new ContentValues(values);
        if (begin != null && !TextUtils.isEmpty(beginTimezone)) {
            computedValues.put("begin_offset", Integer.valueOf(TimeZone.getTimeZone(beginTimezone).getOffset(begin.longValue())));
        }
        if (end != null && !TextUtils.isEmpty(endTimezone)) {
            computedValues.put("end_offset", Integer.valueOf(TimeZone.getTimeZone(endTimezone).getOffset(end.longValue())));
        }
        String parentBeginDayValue;
        String parentTimezone;
        Long parentBegin;
        // recurring_parent_begin is computed only when a parent begin day is sent; the timezone
        // and minute fall back to the stored row.
        if (computedValues.containsKey("recurring_parent_begin_day")
                && !TextUtils.isEmpty(parentBeginDayValue = computedValues.getAsString("recurring_parent_begin_day"))) {
            Integer parentBeginDay;
            try {
                parentBeginDay = Integer.parseInt(parentBeginDayValue);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid value: event.recurring_parent_begin_day");
            }
            parentTimezone = AppUtils.firstNonNull(computedValues.getAsString("recurring_parent_begin_timezone"),
                    new String[]{event == null ? null : event.recurringParentBeginTimezone});
            if (TextUtils.isEmpty(parentTimezone)) {
                throw new IllegalArgumentException("Require value: event.recurring_parent_begin_timezone");
            }
            parentBegin = TimeUtils2.toMillis(parentTimezone, parentBeginDay,
                    AppUtils.firstNonNull(computedValues.getAsInteger("recurring_parent_begin_minute"),
                            new Integer[]{event == null ? null : event.recurringParentBeginMinute}), false);
            computedValues.put("recurring_parent_begin", parentBegin);
        } else {
            parentBegin = null;
            parentTimezone = null;
        }
        if (parentBegin != null && !TextUtils.isEmpty(parentTimezone)) {
            computedValues.put("recurring_parent_begin_offset",
                    Integer.valueOf(TimeZone.getTimeZone(parentTimezone).getOffset(parentBegin.longValue())));
        }
        // A non-empty rule needs a begin; an invalid rule removes the recurrence key from the
        // values.
        if (values.containsKey("recurrence")) {
            String recurrence = values.getAsString("recurrence");
            if (!TextUtils.isEmpty(recurrence) && begin == null) {
                throw new IllegalArgumentException("Repeating event require begin field");
            }
            RecurrenceSet recurrenceSet = new RecurrenceSet(computedValues.getAsString("calendar_scale"), recurrence);
            if (recurrenceSet.isValidRecurrence()) {
                try {
                    recurrenceSet.parseRule();
                    String normalized = recurrenceSet.getRuleString();
                    if (!recurrence.equals(recurrenceSet)) {
                        computedValues.put("recurrence", normalized);
                    }
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Invalid value event.recurrence");
                }
            } else {
                values.remove("recurrence");
            }
        }
        // Adds recurrence_end for bounded rules.
        ContentValues filledValues = fillRecurrenceEnd(computedValues);
        if (filledValues == null) {
            throw new RuntimeException("Could not insert event.");
        }
        // _sync_recurring_parent_id cannot change once set on a row. When only the sync id is
        // known, the row id is looked up in the same calendar; when only the row id is known, its
        // sync id is filled in.
        if (filledValues.containsKey("_sync_recurring_parent_id")) {
            String syncParentId = filledValues.getAsString("_sync_recurring_parent_id");
            if (!isNew && !com.google.common.base.Objects.equal(event.syncRecurringParentId, syncParentId)) {
                throw new IllegalArgumentException("Unmodifiable value: _sync_recurring_parent_id");
            }
            if (filledValues.getAsLong("recurring_parent_id") == null && !TextUtils.isEmpty(syncParentId)) {
                filledValues.put("recurring_parent_id",
                        findEventIdBySyncId(filledValues.getAsString("_sync_recurring_parent_id"), filledValues.getAsString("calendar_id")));
            }
        } else if (!filledValues.containsKey("_sync_recurring_parent_id") && filledValues.containsKey("recurring_parent_id")
                && !TextUtils.isEmpty(filledValues.getAsString("recurring_parent_id"))) {
            String syncParentId = getEventSyncId(filledValues.getAsLong("recurring_parent_id").longValue());
            if (!TextUtils.isEmpty(syncParentId)) {
                filledValues.put("_sync_recurring_parent_id", syncParentId);
            }
        }
        // The rule is parsed and replaced by its normalised string when that differs; a parse
        // error is rejected.
        if (filledValues.containsKey("recurrence")) {
            String recurrence = filledValues.getAsString("recurrence");
            if (!TextUtils.isEmpty(recurrence)) {
                try {
                    String calendarScale = values.getAsString("calendar_scale");
                    if (TextUtils.isEmpty(calendarScale)) {
                        if (event == null) {
                            calendarScale = null;
                        } else {
                            calendarScale = event.calendarScale;
                        }
                    }
                    RecurrenceSet recurrenceSet = new RecurrenceSet(calendarScale, recurrence);
                    recurrenceSet.parseRule();
                    String normalized = recurrenceSet.getRuleString();
                    if (!recurrence.equals(normalized)) {
                        filledValues.put("recurrence", normalized);
                    }
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Invalid recurrence: " + recurrence, e);
                }
            }
        }
        // A deco_color_id of "title_color" is stored as null; anything else must look like
        // title_color_<digits>, so "title_color_3" passes and "red" fails.
        if (filledValues.containsKey("deco_color_id")) {
            String colorId = filledValues.getAsString("deco_color_id");
            if (!TextUtils.isEmpty(colorId)) {
                if ("title_color".equals(colorId)) {
                    filledValues.putNull("deco_color_id");
                } else if (!colorId.matches("^title_color_[0-9]+$")) {
                    throw new IllegalArgumentException("Invalid color id: " + colorId);
                }
            }
        }
        // All computed values go back into the caller's values.
        values.putAll(filledValues);
    }

    /**
     * Checks a content write against the stored row, or a new entity for inserts. content_id,
     * type, event_id and sequence are required on new rows and fixed afterwards, and the JSON
     * value must carry the fields its type needs.
     */
    private void validateEventContentValues(QuatefenContract.EventContent content, ContentValues values) {
        final boolean isNew = content == null || content.rowId == null;

        if (values.containsKey("content_id")) {
            String contentId = values.getAsString("content_id");
            if (TextUtils.isEmpty(contentId)) {
                throw new IllegalArgumentException("Require value: content_id");
            }
            // content_id may be resent only with its stored value.
            if (!isNew && !com.google.common.base.Objects.equal(contentId, content.contentId)) {
                throw new IllegalArgumentException("Unmodifiable value: content_id");
            }
        } else if (isNew) {
            throw new IllegalArgumentException("Require value: content_id");
        }
        String type;
        if (values.containsKey("type")) {
            type = values.getAsString("type");
            if (TextUtils.isEmpty(type)) {
                throw new IllegalArgumentException("Require value: type");
            }
            if (!isNew && !type.equals(content.type)) {
                throw new IllegalArgumentException("Unmodifiable value: type");
            }
        } else {
            if (isNew) {
                throw new IllegalArgumentException("Require value: type");
            }
            // Without a type in the values, the stored type decides how the value is checked.
            type = content.type;
        }
        if (values.containsKey("value")) {
            String value = values.getAsString("value");
            // Text items need non-empty text; weblinks need a url, appearance text, a known text
            // style and a preview.
            if (ContentItems.TextItem.TYPE.equals(type)) {
                if (TextUtils.isEmpty(value)) {
                    throw new IllegalArgumentException("Require value: value");
                }
                try {
                    if (TextUtils.isEmpty(jsonMapper.get().readValue(value, ContentItems.TextItem.class).text)) {
                        throw new IllegalArgumentException("Require value: value > text");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid format: value", e);
                }
            } else if (ContentItems.WeblinkItem.TYPE.equals(type)) {
                if (TextUtils.isEmpty(value)) {
                    throw new IllegalArgumentException("Require value: value");
                }
                try {
                    ContentItems.WeblinkItem item = jsonMapper.get().readValue(value, ContentItems.WeblinkItem.class);
                    if (TextUtils.isEmpty(item.url)) {
                        throw new IllegalArgumentException("Require value: value > url");
                    }
                    if (item.appearance == null) {
                        throw new IllegalArgumentException("Require value: value > appearance");
                    }
                    ContentItems.WeblinkItem.WeblinkAppearance appearance = item.appearance;
                    if (TextUtils.isEmpty(appearance.text)) {
                        throw new IllegalArgumentException("Require value: value > appearance > text");
                    }
                    if (TextUtils.isEmpty(appearance.textStyle)) {
                        throw new IllegalArgumentException("Require value: value > appearance > textStyle");
                    }
                    if (LinkStyle.valueOfSelf(appearance.textStyle) == null) {
                        throw new IllegalArgumentException("Invalid value: value > appearance > textStyle["
                                + appearance.textStyle + "]");
                    }
                    if (appearance.preview == null) {
                        throw new IllegalArgumentException("Require value: value > appearance > preview");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid format: value", e);
                }
            } else {
                boolean isAttachment = ContentItems.BreakItem.TYPE.equals(type);
                String localValue = null;
                if (isAttachment) {
                    if (!TextUtils.isEmpty(value)) {
                        if (content != null) {
                            content.value = null;
                        }
                        if (AppBuildConfig.debugEnabled) {
                            Log.d(TAG, "Cleared event content value for the " + type);
                        }
                    }
                } else if (ContentItems.PhotoItem2.TYPE.equals(type)) {
                    if (TextUtils.isEmpty(value)) {
                        throw new IllegalArgumentException("Require value: value");
                    }
                    try {
                        // Photo items of this type need a mime type and a uri.
                        ContentItems.PhotoItem2 item = jsonMapper.get().readValue(value, ContentItems.PhotoItem2.class);
                        if (TextUtils.isEmpty(item.mimeType)) {
                            throw new IllegalArgumentException("Require value: value > mimeType");
                        }
                        if (TextUtils.isEmpty(item.uri)) {
                            throw new IllegalArgumentException("Require value: value > uri");
                        }
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Invalid format: value");
                    }
                } else if (ContentItems.QuatefenPhotoItem.TYPE.equals(type)) {
                    if (TextUtils.isEmpty(value)) {
                        throw new IllegalArgumentException("Require value: value");
                    }
                    try {
                        // The local value from the values, or else the stored one, can stand in
                        // for a missing remote uri.
                        if (values.containsKey("local_value")) {
                            localValue = values.getAsString("local_value");
                        } else if (content != null) {
                            localValue = content.localValue;
                        }
                        ContentItems.QuatefenPhotoItem item = jsonMapper.get().readValue(value, ContentItems.QuatefenPhotoItem.class);
                        if (TextUtils.isEmpty(item.mimeType)) {
                            throw new IllegalArgumentException("Require value: value > mimeType");
                        }
                        // Either a remote uri or a local value is enough, and the appearance needs
                        // a size and a frame.
                        if (TextUtils.isEmpty(item.uri) && TextUtils.isEmpty(localValue)) {
                            throw new IllegalArgumentException("Require value: value > uri or local_value");
                        }
                        if (item.appearance == null) {
                            throw new IllegalArgumentException("Require value: value > appearance");
                        }
                        ContentItems.QuatefenPhotoItem.QuatefenPhotoAppearance appearance = item.appearance;
                        if (TextUtils.isEmpty(appearance.size)) {
                            throw new IllegalArgumentException("Require value: value > appearance > size");
                        }
                        if (appearance.frame == null) {
                            throw new IllegalArgumentException("Require value: value > appearance > frame");
                        }
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Invalid format: value");
                    }
                }
            }
        } else if (isNew) {
            // A new content of a photo, text or weblink type must carry a value; other types may
            // omit it.
            ContentType contentType = ContentType.valueOfSelf(type);
            switch (contentType) {
                case QUATEFEN_PHOTO:
                case PHOTO:
                case TEXT:
                case WEBLINK:
                    throw new IllegalArgumentException("Require value: value");
                default:
                    break;
            }
        }
        // event_id must be non-null and stays fixed once set.
        if (values.containsKey("event_id")) {
            Long eventId = values.getAsLong("event_id");
            if (eventId == null) {
                throw new IllegalArgumentException("Require not null value: event_id");
            }
            if (!isNew && !com.google.common.base.Objects.equal(eventId, content.eventId)) {
                throw new IllegalArgumentException("Unmodifiable value: event_id");
            }
        } else if (isNew) {
            throw new IllegalArgumentException("Require value: event_id");
        }
        // sequence must be non-null when sent and is required on new rows.
        if (values.containsKey("sequence")) {
            if (values.getAsInteger("sequence") == null) {
                throw new IllegalArgumentException("Require not null value: sequence");
            }
        } else if (isNew) {
            throw new IllegalArgumentException("Require value: sequence");
        }
        // A sent _sync_account may not be empty.
        if (values.containsKey("_sync_account") && TextUtils.isEmpty(values.getAsString("_sync_account"))) {
            throw new IllegalArgumentException("Require not null value: _sync_account");
        }
    }

    /**
     * Checks a local cancelled-event write and computes recurring_begin and its offset from day,
     * minute and timezone merged with the stored row. It copies the parent event's sync account
     * into the values and fails if that event is missing.
     */
    private void validateCancelledEventValues(QuatefenContract.CancelledEvent event, ContentValues values) {
        final boolean isNew = event == null || event.rowId == null;

        Integer beginMinute = null;
        Long eventId;
        if (values.containsKey("event_id")) {
            String value = values.getAsString("event_id");
            // event_id is required for new rows and must parse as a number; it cannot change on
            // existing rows.
            if (TextUtils.isEmpty(value) && isNew) {
                throw new IllegalArgumentException("Require value: event_id");
            }
            try {
                eventId = Long.valueOf(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid value: event_id");
            }
            if (!isNew && event.eventId.longValue() != eventId.longValue()) {
                throw new IllegalArgumentException("Unmodifiable value: event_id");
            }
        } else {
            eventId = isNew ? null : event.eventId;
        }
        String timezone;
        Integer beginDay;
        Integer previousBeginMinute;
        if (!isNew) {
            timezone = event.recurringTimezone;
            beginDay = event.recurringBeginDay;
            previousBeginMinute = event.recurringBeginMinute;
        } else {
            previousBeginMinute = null;
            timezone = null;
            beginDay = null;
        }
        if (values.containsKey("recurring_begin_day")) {
            String value = values.getAsString("recurring_begin_day");
            if (TextUtils.isEmpty(value)) {
                beginDay = null;
            } else {
                try {
                    beginDay = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: event.recurring_begin_day");
                }
            }
        }
        // An empty recurring_begin_minute sent in the values leaves the minute null; only an
        // absent key falls back to the stored minute.
        if (values.containsKey("recurring_begin_minute")) {
            String value = values.getAsString("recurring_begin_minute");
            if (!TextUtils.isEmpty(value)) {
                try {
                    beginMinute = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: recurring_begin_minute");
                }
                if (beginMinute.intValue() < 0 || beginMinute.intValue() >= 2160) {
                    throw new IllegalArgumentException("Out of range[0~2159]: recurring_begin_minute");
                }
            }
        } else {
            beginMinute = previousBeginMinute;
        }
        TimeZoneManager timeZoneManager = TimeZoneManager.getInstance();
        if (values.containsKey("recurring_timezone")) {
            timezone = values.getAsString("recurring_timezone");
            if (TextUtils.isEmpty(timezone) && beginDay != null) {
                throw new IllegalArgumentException("Require value: recurring_timezone");
            }
            if (!TextUtils.isEmpty(timezone) && !timeZoneManager.getAvailableIds().contains(timezone)) {
                throw new IllegalArgumentException("Invalid value event.recurring_timezone");
            }
        }
        // The offset is taken for that instant, so it includes daylight saving.
        long recurringBegin = TimeUtils2.toMillis(new CalendarTime(timezone), beginDay, beginMinute, false);
        int offset = TimeZone.getTimeZone(timezone).getOffset(recurringBegin);
        values.put("recurring_begin", Long.valueOf(recurringBegin));
        values.put("recurring_begin_offset", Integer.valueOf(offset));
        // The event named by event_id must exist, and its account is copied.
        QuatefenContract.Event parent = getDao(QuatefenContract.Event.class).findById(database, eventId.longValue());
        if (parent == null) {
            throw new IllegalStateException("Event not found: " + eventId);
        }
        values.put("_sync_account", parent.syncAccount);
    }

    /**
     * True when the stored timezone type is "home"; instances then keep the stored zone instead of
     * following the device.
     */
    private boolean isHomeTimezone() {
        return "home".equals(timezoneSettings.readTimezoneType());
    }

    /**
     * Throws on the first name that is not in allowedUriParams.
     */
    private void validateUriParameters(Set<String> queryParameterNames) {
        for (String parameter : queryParameterNames) {
            if (!allowedUriParams.contains(parameter)) {
                throw new IllegalArgumentException("Invalid URI parameter: " + parameter);
            }
        }
    }

    /**
     * For every operation, rejects writes to instance and countdown instance URIs, and requires
     * _sync_account on sync-adapter writes.
     */
    private void checkOperationAllowed(
            final int operation, final Uri uri, final ContentValues values, final boolean fromSyncAdapter,
            final int match, String selection, String[] selectionArgs) {
        if (operation == OPERATION_NONE) return;

        if (operation == OPERATION_UPDATE || operation == OPERATION_DELETE) {
            TextUtils.isEmpty(selection);
        }

        switch (operation) {
        case OPERATION_INSERT:
            switch (match) {
                case 31:
                case 32:
                case URI_MATCH_EVENT_INSTANCE_QUERY:
                case URI_MATCH_EVENT_INSTANCE_QUERY_BY_DAY:
                    throw new UnsupportedOperationException("Inserting into instances not supported");
                case 33:
                case 34:
                case URI_MATCH_COUNTDOWN_EVENT_INSTANCE_QUERY:
                    throw new UnsupportedOperationException("Inserting into countdown_event_instances not supported");
                default:
                    validateValues(values, match);
                    // Sync adapters need the account parameter on inserts and updates, as on
                    // deletes.
                    if (fromSyncAdapter) requireSyncAccount(uri, selection, selectionArgs);
                    else checkInstanceValues(values, match);
                    return;
            }
        case OPERATION_UPDATE:
            switch (match) {
                case 31:
                case 32:
                case URI_MATCH_EVENT_INSTANCE_QUERY:
                case URI_MATCH_EVENT_INSTANCE_QUERY_BY_DAY:
                    throw new UnsupportedOperationException("Updating instances not supported");
                case 33:
                case 34:
                case URI_MATCH_COUNTDOWN_EVENT_INSTANCE_QUERY:
                    throw new UnsupportedOperationException("Updating countdown_event_instances not supported");
                default:
                    validateValues(values, match);
                    if (fromSyncAdapter) requireSyncAccount(uri, selection, selectionArgs);
                    else checkInstanceValues(values, match);
                    return;
            }
        case OPERATION_DELETE:
            switch (match) {
                case 31:
                case 32:
                case URI_MATCH_EVENT_INSTANCE_QUERY:
                case URI_MATCH_EVENT_INSTANCE_QUERY_BY_DAY:
                    throw new UnsupportedOperationException("Deleting instances not supported");
                case 33:
                case 34:
                case URI_MATCH_COUNTDOWN_EVENT_INSTANCE_QUERY:
                    throw new UnsupportedOperationException("Deleting cancelled_event_instances not supported");
                default:
                    if (fromSyncAdapter) requireSyncAccount(uri, selection, selectionArgs);
                    return;
            }
        default:
            return;
        }
    }

    /**
     * Only the parameter's presence is tested; an empty value passes and getSyncAccount later maps
     * it to null.
     */
    private void requireSyncAccount(Uri uri, String selection, String[] selectionArgs) {
        if (!uri.getQueryParameterNames().contains("_sync_account")) {
            throw new IllegalArgumentException("Sync adapters must specify an account" +
                    " and account type: " + uri);
        }
    }

    private void validateValues(ContentValues values, int match) {
        if (values != null && values.size() != 0) {
            return;
        }
    }

    /**
     * A sync write clears the failure counter and status recorded through the failure URIs.
     */
    private void resetSyncState(ContentValues values) {
        values.put("_sync_failure", Integer.valueOf(0));
        values.putNull("_sync_last_status");
    }

    /**
     * Static accessor for the last provider the constructor registered; null before any has been
     * built.
     */
    public static QuatefenContentProvider getInstance() {
        return instance;
    }

    private void startStartupThread() {
        StartupThread thread = new StartupThread();
        thread.start();
    }

    /**
     * Creates the scheduler lazily with double-checked locking on this provider.
     */
    public SyncScheduler getScheduler() {
        if (scheduler == null) {
            synchronized (this) {
                if (scheduler == null) {
                    scheduler = new SyncScheduler(getContext());
                }
            }
        }
        return scheduler;
    }

    /**
     * Each call starts a new background thread that runs updateTimezoneFields.
     */
    private void startTimezoneUpdate() {
        TimezoneUpdateThread thread = new TimezoneUpdateThread();
        thread.start();
    }

    /**
     * Does nothing for the home type. If the stored timezone database version matches the device's
     * and the stored instance zone equals the device default, only the next alarm is scheduled;
     * otherwise offsets and instances are rebuilt for the default zone.
     */
    private void updateTimezoneFields() {
        try {
            String timezoneType = timezoneSettings.readTimezoneType();
            if (timezoneType != null && timezoneType.equals("home")) {
                return;
            }
            if (isTimezoneDatabaseCurrent() && isDefaultTimezone()) {
                scheduler.scheduleNextAlarm();
            } else {
                updateTimezone(CalendarTime.getDefaultZoneId(), TimeUtils.getTimeZoneDatabaseVersion());
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "doUpdateTimezoneDependentFields() failed", e);
            }
            try {
                // Clear the instance range so that we don't start querying from a
                // bogus starting point.
                instanceRangeStore.clearInstanceRange();
            } catch (Exception e2) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "clearInstanceRange() also failed: " + e2);
                }
            }
        }
    }

    private void startClearInstances() {
        ClearInstancesThread thread = new ClearInstancesThread();
        thread.start();
    }

    /**
     * Rebuilds offsets and instances for the device zone whatever the timezone type is, and clears
     * the stored range if that fails.
     */
    private void clearEventInstanceFields() {
        try {
            updateTimezone(CalendarTime.getDefaultZoneId(), TimeUtils.getTimeZoneDatabaseVersion());
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "doClearEventInstanceDependentFields() failed", e);
            }
            try {
                // Clear the instance range so that we don't start querying from a
                // bogus starting point.
                instanceRangeStore.clearInstanceRange();
            } catch (Exception e2) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "clearInstanceRange() also failed: " + e2);
                }
            }
        }
    }

    /**
     * Recomputes event begin/end and offsets, stores the timezone database version and the
     * instance zone, then expands the initial range, all in one transaction.
     */
    private void updateTimezone(String localTimezone, String localTimezoneDatabaseVersion) {
        database.beginTransaction();
        try {
            updateEventTimezones();
            updateTimezoneDatabaseVersion(localTimezoneDatabaseVersion);
            // The instance zone is written before expansion, so expandInitialRange reads the new
            // zone.
            timezoneSettings.writeTimezoneInstances(localTimezone);
            expandInitialRange();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Recomputes millis and offsets for every event that has a begin_day.
     */
    private void updateEventTimezones() {
        EventDao eventDao = (EventDao) getDao(QuatefenContract.Event.class);
        EntityCursor<QuatefenContract.Event> cursor = eventDao.query(database, "begin_day IS NOT NULL", null, null, null, null);
        final CalendarTime calendarTime = new CalendarTime();
        try {
            QuatefenContract.Event event = new QuatefenContract.Event();
            while (cursor.moveToNext()) {
                cursor.writeEntity(event);
                updateEventOffsets(eventDao, event, calendarTime);
            }
        } finally {
            cursor.close();
        }
    }

    private void updateEventOffsets(final EventDao eventDao, final QuatefenContract.Event event, final CalendarTime calendarTime) {
        final ContentValues values = new ContentValues();
        if (event.beginDay != null) {
            // begin_day and begin_minute in begin_timezone, as validateEventValues computes them
            final long begin = TimeUtils2.toMillis(event.beginTimezone, event.beginDay, event.beginMinute, false);
            final long offset = TimeZone.getTimeZone(event.beginTimezone).getOffset(begin);
            values.put("begin", Long.valueOf(begin));
            values.put("begin_offset", Long.valueOf(offset));
        }
        if (event.endDay != null) {
            // end_day and end_minute in end_timezone; a day without minute ends at 23:59:59
            final long end = TimeUtils2.toMillis(event.endTimezone, event.endDay, event.endMinute, true);
            final long offset = TimeZone.getTimeZone(event.endTimezone).getOffset(end);
            values.put("end", Long.valueOf(end));
            values.put("end_offset", Long.valueOf(offset));
        }
        // Writes only the recomputed columns.
        eventDao.update(database, values, "_id=?", SqlUtils.valuesToStringArray(event.rowId));
    }

    /**
     * A failed write is logged in debug builds and otherwise ignored.
     */
    private void updateTimezoneDatabaseVersion(String version) {
        try {
            timezoneSettings.writeTimezoneDatabaseVersion(version);
        } catch (TimezoneSettings.TimezoneDatabaseException e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Failed to update timezone database version");
            }
        }
    }

    /**
     * Expands instances from the first day of the current month.
     */
    private void expandInitialRange() {
        // The start is day 1 at 00:00:00 of the current month in the instance zone.
        long now = System.currentTimeMillis();
        String instancesTimezone = timezoneSettings.readTimezoneInstances();
        CalendarTime time = new CalendarTime(instancesTimezone);
        time.setMillis(now);
        time.day = 1;
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        long begin = time.toMillis(true);
        // Covers 62 days from that start, the same width as the minimum window.
        long end = begin + 5356800000L;
        // forceExpansion true wipes and rebuilds the instances; the cursor is opened only to drive
        // that and is closed at once.
        Cursor cursor = queryInstances(new SQLiteQueryBuilder(), begin, end, new String[]{"_id"}, null, null, null,
                false, true, instancesTimezone, isHomeTimezone());
        if (cursor != null) {
            cursor.close();
        }
        // The alarm is scheduled after the instances exist.
        scheduler.scheduleNextAlarm();
    }

    /**
     * No stored version counts as out of date, which forces a rebuild.
     */
    protected boolean isTimezoneDatabaseCurrent() {
        String version = timezoneSettings.readTimezoneDatabaseVersion();
        if (version == null) {
            return false;
        }
        return TextUtils.equals(version, TimeUtils.getTimeZoneDatabaseVersion());
    }

    /**
     * Compares the stored instance zone with the JVM default zone id.
     */
    private boolean isDefaultTimezone() {
        String defaultTimezone = TimeZone.getDefault().getID();
        return TextUtils.equals(timezoneSettings.readTimezoneInstances(), defaultTimezone);
    }

    /**
     * Strips every sync column a local caller might send; callers that need _sync_dirty put it
     * back afterwards.
     */
    private void removeSyncFields(ContentValues values) {
        values.remove("_sync_account");
        values.remove("_sync_id");
        values.remove("_sync_created");
        values.remove("_sync_creator_account");
        values.remove("_sync_creator_name");
        values.remove("_sync_creator_avatar");
        values.remove("_sync_last_modified");
        values.remove("_sync_last_modifier_account");
        values.remove("_sync_last_modifier_name");
        values.remove("_sync_last_modifier_avatar");
        values.remove("_sync_dirty");
        values.remove("_sync_failure");
        values.remove("_sync_last_status");
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // A fresh map of pending actions for this thread's batch; the finally clears it, so a
        // failed batch leaves nothing for the next call on the thread.
        pendingContentActions.set(new HashMap<String, PendingAction>());
        try {
            return super.applyBatch(operations);
        } finally {
            pendingContentActions.set(null);
        }
    }

    @Override
    protected void onTransactionCommit() {
        super.onTransactionCommit();
        // Inside a batch, every registered action runs against the database after the commit.
        if (isInBatch()) {
            removePendingContents(getBatchToken());
        }
    }

    /**
     * Runs each pending action once per commit; the map itself is not cleared here.
     */
    private void removePendingContents(final String batchToken) {
        Map<String, PendingAction> map = pendingContentActions.get();
        if (map != null && map.size() > 0) {
            for (PendingAction action : map.values()) {
                action.execute(database);
            }
            if (AppBuildConfig.debugEnabled) Log.d(TAG, String.format("Remove old event contents"));
        }
    }

    /**
     * Keeps the first action for a key; only valid while applyBatch has set the map on this
     * thread.
     */
    private void addPendingContent(final String key, final PendingAction action) {
        if (!pendingContentActions.get().containsKey(key)) {
            pendingContentActions.get().put(key, action);
        }
    }

    private void checkInstanceValues(ContentValues values, int match) {
    }

    protected boolean isSyncing() {
        return false;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
    }

    /**
     * Registered once per event id when contents change inside a batch; holds the event id and
     * whether the change came from a sync adapter.
     */
    private class PendingContentAction implements PendingAction {

        private final Long eventId;
        private final boolean fromSync;

        public PendingContentAction(final Long eventId, final boolean fromSync) {
            this.eventId = eventId;
            this.fromSync = fromSync;
        }

        @Override
        public int execute(final SQLiteDatabase database) {
            return 0;
        }
    }

    /**
     * Deferred work run against the database after a batch commit.
     */
    private interface PendingAction {
        int execute(SQLiteDatabase database);
    }

    /**
     * Background thread for EVENTINSTANCE_CLEAR, run at background priority.
     */
    private class ClearInstancesThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            clearEventInstanceFields();
        }
    }

    /**
     * Background thread for TIMEZONE_CHANGED and for startup, run at background priority.
     */
    private class TimezoneUpdateThread extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            updateTimezoneFields();
        }
    }

    /**
     * Launches the timezone update and swallows any error, so onCreate is not affected.
     */
    private class StartupThread extends Thread {
        @Override
        public void run() {
            try {
                startTimezoneUpdate();
            } catch (Throwable ignore) {
                // ignored.
            }
        }
    }
}
