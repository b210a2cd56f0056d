/*
 * Keeps calendar events in static state, keyed first by calendar id and then by Julian day.
 * initialize builds the search URL, registers the course-event calendar and fetches the calendar
 * list. A good response is parsed and stored in preferences, while a failure re-parses the last
 * stored copy. Parsing loads each calendar's subscribe and visible flags, sets loaded once every
 * entry has been counted, and notifies waiting listeners. It then pages through an event search
 * for the subscribed calendars and active tags, storing the results under the course-event id.
 * addPasonaEvents turns portal leave, event and health arrays into the same event shape under a
 * separate id. The readers return events only after loading completes.
 */
package com.quatefen.open.pasona.calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.pasona.model.PasonaArrayType;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_db.event.EventListener;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventCache implements EventListener {

    private static final String logTag = "b";

    /** Icons of the portal's own items (leave, event application, health check). */
    private static final String LEAVE_ICON = "https://mypage.example/resource/icon_leave.png";
    private static final String EVENT_ICON = "https://mypage.example/resource/icon_event.png";
    private static final String HEALTH_ICON = "https://mypage.example/resource/icon_health.png";

    /**
     * Kind of a searched event, from its extension "type". The first two open their page as is;
     * the others go through the portal sign-on.
     */
    enum EventType {
        /**
         * The ordinal, from 0 to 2, is stored as an event's "type". Portal items use -1, -2 and -3
         * instead, so the two ranges never collide.
         */
        EVENT, SEMINAR, OTHER;

        /**
         * Matching ignores case, and a null or unknown string gives OTHER because
         * equalsIgnoreCase(null) is false.
         */
        static EventType fromString(String type) {
            for (EventType value : values()) {
                if (value.name().equalsIgnoreCase(type)) {
                    return value;
                }
            }
            return OTHER;
        }
    }

    private static String baseUrl;

    /**
     * This ends in "?", so the query parameters are appended directly after it.
     */
    private static String searchPath = "/v1/search/events?";
    private static Context appContext;
    private static String calendarQuery;
    private static String tagQuery;
    /**
     * Raw items from every page of the current search, written to the cache after the last page
     * and then set to null.
     */
    private static JSONArray pendingItems;

    /**
     * calendarCount is set from each parsed list, and loadedCount grows by one per entry. loaded
     * becomes true when the two are equal.
     */
    private static int calendarCount;
    private static int loadedCount;

    private static boolean loaded;

    /**
     * dateFormat parses leaveDate, dateTimeFormat parses eventDate, dateOnlyFormat parses visitOn,
     * and dateTimeMinuteFormat parses visitOn plus visitAt.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat dateTimeMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Holds the title+milliseconds keys of portal items already added, so that repeated
     * addPasonaEvents calls skip duplicates.
     */
    private static List<String> addedEventKeys = new ArrayList<>();
    private static String applicationUrl;
    /**
     * calendarNames maps an id to its name as given by the calendar list, and the adapter reads it
     * directly. calendarLabels holds labels only for the fixed ids set in code.
     */
    private static LinkedHashMap<String, String> calendarNames = new LinkedHashMap<>();
    private static LinkedHashMap<String, String> calendarLabels = new LinkedHashMap<>();
    private static HashMap<String, SharedPreferences> prefsCache = new HashMap<>();
    /**
     * Maps a calendar id to a SparseArray from Julian day to a JSONArray of event objects.
     */
    private static LinkedHashMap<String, SparseArray<JSONArray>> eventsByCalendar = new LinkedHashMap<>();
    /**
     * These two sets mirror the per-calendar SUBSCRIBED and VISIBLE preferences. Readers show a
     * calendar only when its id is in both.
     */
    private static HashSet<String> subscribedIds = new HashSet<>();
    private static HashSet<String> visibleIds = new HashSet<>();
    private static HashSet<BannerCallback> pendingRefreshers = new HashSet<>();
    private static ArrayList<String> stringPool = new ArrayList<>();

    static void fallbackToCachedCalendars() {
        loadCachedCalendarList();
    }

    static void onCalendarListResponse(String body) {
        parseCalendarList(body);
    }
    private static final DateFormat createIsoDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Collects events across the pages of one search. It is replaced with a new array after
     * storing, and when the cache is reloaded.
     */
    private static SparseArray<JSONArray> eventsByDay = new SparseArray<>();

    // Returns a stable index for the string, adding it to the pool first if needed
    public static long internString(final String string) {
        if(!stringPool.contains(string)) {
            stringPool.add(string);
        }
        return stringPool.indexOf(string);
    }

    /**
     * The index must be one that internString returned, or get throws.
     */
    public static String lookupString(long index) {
        return stringPool.get((int) index);
    }

    /**
     * A queued listener stays in the set after being notified.
     */
    public static void registerRefresher(BannerCallback refreshable) {
        if (loaded) {
            refreshable.onComplete();
        } else {
            pendingRefreshers.add(refreshable);
        }


    }

    /**
     * This must run before any fetch, because getCalendarPrefs reads appContext.
     */
    public static void initialize(Context context) {
        CalendarEventCache.appContext = context;
        CalendarEventCache.baseUrl = AppBuildConfig.searchApiScheme + "://" + AppBuildConfig.searchApiHost + AppBuildConfig.searchApiPathPrefix + searchPath;
        applicationUrl = AppBuildConfig.pasonaEventCalendarUrl;

        if (calendarLabels != null && !calendarLabels.containsKey("COURSE_EVENT")) {

            calendarLabels.put("COURSE_EVENT", "講座・イベント");
        }
        // The course-event calendar is subscribed by default unless a stored flag says otherwise.
        initCalendarState("COURSE_EVENT", true);
        fetchCalendarList();

    }

    private static void refreshPendingListeners() {
        for (BannerCallback refreshable : pendingRefreshers) {
            refreshable.onComplete();

        }
    }

    private static void fetchCalendarList() {

        // The request runs asynchronously, so both callbacks, and every parse and listener
        // notification they trigger, run on an OkHttp background thread.
        new OkHttpClient().newCall(
                new Request.Builder()
                        .url(applicationUrl)
                        .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                fallbackToCachedCalendars();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A non-success status is treated like a network failure, and the last stored list
                // is used.
                if (!response.isSuccessful()) {
                    response.close();
                    fallbackToCachedCalendars();

                } else {
                    String json = response.body().string();
                    onCalendarListResponse(json);

                    // The raw body is stored so that a later failure can fall back to it.
                    getCalendarPrefs("PEC_CACHE").edit().putString("PEC_CALENDAR_LIST_CACHE", json).apply();
                }
            }
        });
    }

    private static void loadCachedCalendarList() {
        String calendarList = getCalendarPrefs("PEC_CACHE").getString("PEC_CALENDAR_LIST_CACHE", null);

        // With no stored list nothing is parsed, so loaded stays false and listeners keep waiting.
        if (calendarList != null) {
            parseCalendarList(calendarList);
        }
    }

    /**
     * Expects {"calendars":[{"calendarId","name"},...]}. If that shape is missing, it returns
     * without touching loaded.
     */
    private static void parseCalendarList(String json) {
        JSONObject obj;
        JSONArray items;
        JSONObject object;
        String id, name;

        try {
            obj = new JSONObject(json);
            items = obj.getJSONArray("calendars");

        } catch (JSONException e) {
            return;
        }

        calendarCount = items.length();
        // With zero entries onCalendarLoaded is never called, so loaded has to be set here.
        if (calendarCount == 0) {
            loaded = true;
            refreshPendingListeners();
        }
        for (int i = 0; i < calendarCount; i++) {
            try {
                object = items.getJSONObject(i);

            } catch (JSONException e) {
                // An unreadable entry is still counted, so loadedCount can reach calendarCount.
                onCalendarLoaded();
                continue;
            }

            // optString returns "" rather than null when a key is missing, so every readable entry
            // passes the check below and gets counted.
            id = object.optString("calendarId");
            name = object.optString("name");

            if (id != null && name != null) {

                calendarNames.put(id, name);
                onCalendarLoaded();
                // A listed calendar defaults to unsubscribed and visible.
                initCalendarState(id);
            }
        }

        fetchSubscribedEvents();

    }

    private static void fetchSubscribedEvents() {

        String url;
        String query;
        String tags;

        // Clears earlier course events first, so that a new fetch does not add duplicates.
        removeCalendarEvents(appContext, "COURSE_EVENT");

        // With no subscriptions no request is made, and the course events stay cleared.
        if (subscribedIds.size() == 0) {
            return;
        }

        query = "";

        for (String id : subscribedIds) {
            if (TextUtils.isEmpty(id) || id.equals("SALESFORCE") || id.equals("COURSE_EVENT")) {
                continue;
            }
            // For subscribed ids {a, b} this builds "calendarIds=a&calendarIds=b&", in the
            // HashSet's iteration order.
            query += "calendarIds=" + id + "&";
        }

        if (TextUtils.isEmpty(query)) {
            return;
        }

        tags = buildTagQuery();

        // Drop the trailing "&" when no tag parameters follow
        calendarQuery = TextUtils.isEmpty(tags) ? query.substring(0, query.length() - 1) : query;
        tagQuery = tags;

        // calendarQuery and tagQuery are kept in static fields so that parseEventPage can rebuild
        // this URL for the next page.
        url = baseUrl + calendarQuery + tagQuery;

        requestEventPage(url, null);
    }

    /**
     * Both preferences are space-separated lists. Tags are kept in COURSE_EVENT_ALL order, and
     * only those that also appear in COURSE_EVENT_ACTIVE. For example, ALL "x y z" with ACTIVE "z
     * x" gives "tags=x&tags=z".
     */
    private static String buildTagQuery() {
        String tagQuery;

        tagQuery = "";

        SharedPreferences prefs = appContext.getSharedPreferences("COURSE_EVENT_SEARCH_PREFS", Context.MODE_PRIVATE);

        List<String> tags = Arrays.asList(prefs.getString("COURSE_EVENT_ALL", "").split(" "));
        List<String> activeTags = Arrays.asList(prefs.getString("COURSE_EVENT_ACTIVE", "").split(" "));

        for (String tag : tags) {
            if (TextUtils.isEmpty(tag) || !activeTags.contains(tag)) {
                continue;
            }

            tagQuery += "tags=" + tag + "&";
        }

        if (!TextUtils.isEmpty(tagQuery)) {
            tagQuery = tagQuery.substring(0, tagQuery.length() - 1);
        }
        return tagQuery;
    }

    /**
     * Discards any partly loaded pages and rebuilds the events from the stored items. The stored
     * JSON has no nextPageToken, so it is stored in one pass.
     */
    private static void loadCachedCourseEvents() {
        String eventList = getCalendarPrefs("PEC_CACHE").getString("PEC_CALENDAR_EVENT_LIST_CACHE_COURSE_EVENT", null);

        pendingItems = null;
        eventsByDay = new SparseArray<>();

        if (eventList != null) {
            parseEventPage(eventList, "COURSE_EVENT");
        }
    }

    /**
     * Saves the merged items as {"items":[...]}, the same shape that parseEventPage reads.
     */
    private static void saveCourseEventsCache() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("items", pendingItems);

            getCalendarPrefs("PEC_CACHE").edit().putString("PEC_CALENDAR_EVENT_LIST_CACHE_COURSE_EVENT", obj.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        pendingItems = null;

    }
    /**
     * Turns one search page into flat event objects tagged with calendarIndex and groups them by
     * the Julian day of "begin". The whole page is skipped if "items" cannot be read. An item
     * whose begin cannot be parsed stays in pendingItems but is left out of the day map.
     */
    private static void parseEventPage(String json, final String calendarIndex) {
        JSONObject obj;
        JSONObject beginObject;
        Exception lastException;
        JSONArray contents;
        JSONObject content;
        JSONObject value;
        String url;
        JSONArray items;
        String nextPageToken;


        String datetimeString;
        try {
            obj = new JSONObject(json);
            items = obj.getJSONArray("items");

            // A null token counts as the last page, just like a missing one.
            if (obj.has("nextPageToken") && !obj.isNull("nextPageToken")) {
                nextPageToken = obj.getString("nextPageToken");

            } else {
                nextPageToken = null;
            }


            // Raw items are kept before conversion, so the cache holds every item, even those
            // later dropped for a bad date.
            appendPendingItems(items);

            for (int i = 0; i < items.length(); i++) {
                JSONObject item;

                try {
                    item = items.getJSONObject(i);

                } catch (JSONException e) {
                    continue;
                }

                JSONObject eventObject = new JSONObject();

                // Each field is put separately, so a missing part drops only that field. The
                // NullPointerException catches cover a missing nested object.
                try {
                    eventObject.put("title", item.optString("title"));

                } catch (JSONException jsonException) {
                }

                try {
                    eventObject.put("datetime", item.optJSONObject("begin").optString("datetime"));

                } catch (JSONException | NullPointerException jsonException) {
                }

                try {
                    eventObject.put("location", item.optString("location"));

                } catch (JSONException jsonException) {
                }

                try {
                    eventObject.put("status", item.optJSONObject("extension").optString("status"));

                } catch (JSONException | NullPointerException jsonException) {
                }

                try {
                    eventObject.put("icon", item.optJSONObject("decoration").optString("iconUrl"));

                } catch (JSONException | NullPointerException jsonException) {
                }

                try {
                    eventObject.put("type", EventType.fromString(item.optJSONObject("extension").optString("type")).ordinal());

                } catch (JSONException | NullPointerException jsonException) {
                }

                // The url comes from the first content's value.url and falls back to
                // alternativeUri. Because optString gives "" rather than null, the fallback is
                // used only when contents, its first object or its value is absent.
                try {
                    contents = item.optJSONArray("contents");

                    url = null;

                    if (contents != null) {
                        content = contents.optJSONObject(0);

                        if (content != null) {
                            value = content.optJSONObject("value");

                            if (value != null) {
                                url = value.optString("url");

                            }
                        }
                    }

                    if (url != null) {
                        eventObject.put("url", url);

                    } else {
                        eventObject.put("url", item.optString("alternativeUri"));

                    }

                } catch (JSONException jsonException) {
                }

                try {
                    eventObject.put("calendar_index", calendarIndex);

                } catch (JSONException jsonException) {
                }

                try {
                    beginObject = item.getJSONObject("begin");
                    datetimeString = beginObject.getString("datetime");

                    // A new format is built on each call. The pattern has no zone, so the time is
                    // read in the device's default zone.
                    Date date = createIsoDateTimeFormat().parse(datetimeString);

                    eventObject.put("milliseconds", date.getTime());
                    addEventToDay(eventsByDay, eventObject, new CalendarTime(date.getTime()).getJulianDay());
                } catch (JSONException e) {
                    lastException = e;

                } catch (ParseException e) {
                    lastException = e;
                }
            }

        } catch (JSONException e) {
            return;
        }

        // On the last page the collected days are merged into eventsByCalendar, the raw items are
        // saved, and the accumulator is replaced, because storeCalendarEvents may keep that
        // instance. Otherwise the same query is requested again with the next token.
        if (TextUtils.isEmpty(nextPageToken)) {
            storeCalendarEvents(eventsByDay, calendarIndex);
            saveCourseEventsCache();
            eventsByDay = new SparseArray<>();

        } else {
            requestEventPage(baseUrl + calendarQuery + tagQuery, nextPageToken);

        }

    }

    /**
     * SparseArray.get returns null for an absent day, so a new array is created and stored.
     */
    private static void addEventToDay(SparseArray<JSONArray> eventsByDayPrimary, JSONObject json, int julianDay) {
        JSONArray dayArray = eventsByDayPrimary.get(julianDay);
        if(dayArray == null) {
            dayArray = new JSONArray();
        }
        dayArray.put(json);
        eventsByDayPrimary.put(julianDay, dayArray);
    }

    /**
     * Appends each day's events to the stored day arrays, and is synchronized with the readers.
     * When the id has no entry yet, the given SparseArray itself is stored, so callers must not
     * reuse it.
     */
    private static synchronized void storeCalendarEvents(SparseArray<JSONArray> eventsByDay, String index) {
        SparseArray<JSONArray> eventsByDaySecondary = eventsByCalendar.get(index);

        if (eventsByDaySecondary != null) {
            for (int i = 0; i < eventsByDay.size(); i++) {
                int dayCode = eventsByDay.keyAt(i);
                JSONArray targetDayArray = eventsByDaySecondary.get(dayCode, new JSONArray());

                for (int j = 0; j < eventsByDay.get(dayCode).length(); j++) {
                    targetDayArray.put(eventsByDay.get(dayCode).optJSONObject(j));
                }
                eventsByDaySecondary.put(dayCode, targetDayArray);
            }
            eventsByCalendar.put(index, eventsByDaySecondary);

        } else {
            eventsByCalendar.put(index, eventsByDay);

        }
    }

    /**
     * The first page's array is kept as is, and the objects of later pages are copied into it.
     */
    private static void appendPendingItems(JSONArray items) {
        if (pendingItems == null) {
            pendingItems = new JSONArray();
            pendingItems = items;

        } else {
            for (int i = 0; i < items.length(); i++) {
                try {
                    pendingItems.put(items.getJSONObject(i));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void requestEventPage(String url, String pageToken) {

        OkHttpClient client = new OkHttpClient();

        // The token is added as one more query parameter after the search URL.
        if (!TextUtils.isEmpty(pageToken)) {
            url += "&nextPageToken=" + pageToken;
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        if (AppBuildConfig.debugEnabled) {
            Log.e(logTag, "loadEvents:" + request.url().toString());
        }

        client.newCall(
                request
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                // A failure in the middle of paging drops the pages already read and falls back to
                // the cache.
                loadCachedCourseEvents();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    response.close();
                    loadCachedCourseEvents();

                } else {
                    parseEventPage(response.body().string(), "COURSE_EVENT");
                }

                // The broadcast is sent on both paths, after parsing or after the fallback.
                QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.CALENDAR_CHANGED"));

            }
        });

    }

    /**
     * Each entry of a portal array becomes an event under the portal calendar id, with a negative
     * type per kind and status -1. An entry that throws while being read is skipped. Entries are
     * de-duplicated by title plus milliseconds, across calls as well.
     */
    public static void addPasonaEvents(Context context, JSONArray array, PasonaArrayType type) {

        JSONObject object;
        SparseArray<JSONArray> eventsByDay = new SparseArray<>();

        if (context != null && appContext == null) {
            appContext = context;
        }

        calendarLabels.put("SALESFORCE", "サンプルの予定");

        for (int i = 0; i < array.length(); i++) {
            try {
                object = new JSONObject();

                Date eventDate = null;
                String identifier;
                int dayCode;

                switch (type) {
                    case LEAVE:
                        object.put("title", context.getResources().getString(R.string.PASONA_mypage_vacation_word));
                        object.put("icon", LEAVE_ICON);
                        object.put("type", -1);
                        object.put("calendar_index", "SALESFORCE");
                        object.put("url", PasonaSessionHelper.getInstance().getMypageDomain(context) + context.getResources().getString(R.string.PASONA_mypage_vacation_link));

                        // A date-only value, so the time is midnight in the local zone.
                        eventDate = dateFormat.parse(array.getJSONObject(i).getString("leaveDate"));
                        object.put("milliseconds", eventDate.getTime());
                        object.put("status", -1);
                        break;

                    case EVENT:
                        String status = array.getJSONObject(i).getString("attendance");
                        boolean just_date = array.getJSONObject(i).getBoolean("canceled");
                        boolean cancelled = array.getJSONObject(i).getBoolean("eventCanceled");

                        // For an attended entry with either cancel flag set, object stays empty.
                        // getString("title") below then throws a JSONException, which skips the
                        // entry.
                        if (TextUtils.isEmpty(status) || status.equals("出席")) {
                            if (!just_date && !cancelled) {
                                object.put("title", array.getJSONObject(i).getString("title"));
                                object.put("location", array.getJSONObject(i).getString("place"));
                                object.put("icon", EVENT_ICON);
                                object.put("type", -2);
                                object.put("calendar_index", "SALESFORCE");
                                object.put("url", array.getJSONObject(i).optString("url"));

                                eventDate = dateTimeFormat.parse(array.getJSONObject(i).getString("eventDate"));
                                object.put("milliseconds", eventDate.getTime());
                                object.put("status", -1);
                            }
                        } else {
                            continue;
                        }
                        break;

                    case HEALTH:

                        status = array.getJSONObject(i).getString("status");

                        // An entry is skipped when its status equals this cancellation value.
                        if (!TextUtils.isEmpty(status) && status.equals("キャンセル")) {
                            continue;
                        }

                        String summary = array.getJSONObject(i).getString("type");
                        String date = array.getJSONObject(i).getString("visitOn");

                        // An empty visitOn, or the literal "null", skips the entry.
                        if (!TextUtils.isEmpty(date) && !date.equals("null")) {
                            eventDate = dateOnlyFormat.parse(date);

                            try {
                                if (array.getJSONObject(i).has("visitAt") && !TextUtils.isEmpty(array.getJSONObject(i).getString("visitAt"))) {

                                    String time = "";
                                    String visitAt = array.getJSONObject(i).getString("visitAt");
                                    visitAt = PasonaSessionHelper.getInstance().toAsciiDigits(visitAt);

                                    // Keeps at most the first five characters of visitAt after
                                    // digit conversion, so "09:30-10:00" becomes "09:30". If the
                                    // combined parse fails, the date-only value stays and
                                    // time_visible is not set.
                                    if (visitAt.length() >= 5) {
                                        time = visitAt.substring(0, 5);
                                    } else if (visitAt.length() < 5) {
                                        time = visitAt.substring(0, visitAt.length());
                                    }

                                    eventDate = dateTimeMinuteFormat.parse(date + " " + time);
                                    object.put("time_visible", true);
                                }
                            } catch (ParseException e) {}

                            String adress = array.getJSONObject(i).getString("address");
                            String location = array.getJSONObject(i).getString("clinic");

                            object.put("title", summary);
                            object.put("location", location);
                            object.put("address", adress);
                            object.put("icon", HEALTH_ICON);
                            object.put("type", -3);
                            object.put("calendar_index", "SALESFORCE");
                            object.put("milliseconds", eventDate.getTime());
                            object.put("status", -1);

                        } else {
                            continue;
                        }
                        break;
                }

                // For example, title "A" with milliseconds 1000 gives the key "A1000".
                identifier = object.getString("title") + object.getLong("milliseconds");

                if(addedEventKeys == null) {
                    addedEventKeys = new ArrayList<>();
                }

                if(addedEventKeys.contains(identifier)) {
                    continue;
                }

                addedEventKeys.add(identifier);

                // eventDate is set on every path that reaches here, because the skipped and empty
                // cases have already left through continue or an exception.
                dayCode = new CalendarTime(eventDate.getTime()).getJulianDay();

                addEventToDay(eventsByDay, object, dayCode);

            } catch (JSONException | ParseException jsonException) {

            }

        }

        // The portal calendar is subscribed by default.
        initCalendarState("SALESFORCE", true);
        storeCalendarEvents(eventsByDay, "SALESFORCE");

    }

    /**
     * Takes events out of the day arrays stored under index, and only those whose calendar_index
     * equals index. Day arrays can be left empty. The name, and for the portal id the duplicate
     * keys, are reset only when index has stored events.
     */
    public static synchronized void removeCalendarEvents(Context context, String index) {

        if (context != null && appContext == null) {
            appContext = context;
        }

        if(eventsByCalendar.containsKey(index)) {
            SparseArray<JSONArray> entry = eventsByCalendar.get(index);
            JSONArray dayArray;
            JSONObject eventObject;

            for(int i=0; entry != null && i<entry.size(); i++) {
                dayArray = entry.get(entry.keyAt(i));
                for(int j=0; j<dayArray.length(); j++) {
                    eventObject = dayArray.optJSONObject(j);
                    if(eventObject != null && eventObject.optString("calendar_index").equals(index)) {
                        dayArray.remove(j);
                        // Removing shifts later elements down, so j steps back to check the
                        // element that moved into slot j.
                        j--;
                    }
                }
            }
            calendarNames.remove(index);
            if(index.equals("SALESFORCE")) {
                addedEventKeys = new ArrayList<>();

            }
        }
    }

    /**
     * Notifies listeners only when this increment makes loadedCount equal to calendarCount.
     */
    private static void onCalendarLoaded() {
        loadedCount++;

        if (loadedCount == calendarCount) {
            loaded = true;

            refreshPendingListeners();
        }


    }

    /**
     * day is a Julian day, matching the keys used when events are stored. Nothing is returned
     * until loaded, and only calendars that are both subscribed and visible are read.
     */
    public static synchronized Collection<EventLink> getEventsForDay(int day) {

        ArrayList<EventLink> output = new ArrayList<>();
        JSONArray dayArray;
        EventLink link;

        Set<String> targetIds;

        if (loaded) {

            targetIds = new HashSet<>(subscribedIds);
            targetIds.retainAll(visibleIds);

            for (String id : targetIds) {
                SparseArray<JSONArray> dailyEvents = eventsByCalendar.get(id);
                if (dailyEvents == null) {
                    continue;
                }

                // An empty default avoids a null for days that have no events.
                dayArray = dailyEvents.get(day, new JSONArray());

                for (int i = 0; i < dayArray.length(); i++) {
                    try {
                        link = new EventLink(dayArray.getJSONObject(i));
                        output.add(link);

                    } catch (JSONException e) {
                    }
                }
            }
        }

        return output;


    }

    /**
     * Reads one calendar regardless of its subscribe and visible flags. The day array is copied
     * before the EventLinks are built from it.
     */
    public static synchronized Collection<EventLink> getEventsForCalendarDay(String index, int day) {
        ArrayList<EventLink> output = new ArrayList<>();
        SparseArray<JSONArray> dailyEvents;
        JSONArray dayArray;
        JSONArray dayArrayCopy;
        EventLink link;


        if (loaded) {

            dailyEvents = eventsByCalendar.get(index);

            if (dailyEvents == null) {
                return output;
            }

            dayArray = dailyEvents.get(day, new JSONArray());
            dayArrayCopy = new JSONArray();

            for (int i = 0; i < dayArray.length(); i++) {
                dayArrayCopy.put(dayArray.optJSONObject(i));
            }

            for (int i = 0; i < dayArrayCopy.length(); i++) {
                try {
                    link = new EventLink(dayArrayCopy.getJSONObject(i));
                    output.add(link);

                } catch (JSONException e) {
                }
            }
        }

        return output;


    }

    /**
     * Each id gets its own preferences file, named by the prefix plus the id, and "PEC_CACHE" uses
     * the same scheme for the response caches.
     */
    private static SharedPreferences getCalendarPrefs(String index) {
        SharedPreferences item = prefsCache.get(index);

        if (item == null) {
            item = appContext.getSharedPreferences("PEC_SHARED_PREFERENCES_" + index, Context.MODE_PRIVATE);
            prefsCache.put(index, item);
        }

        return item;

    }

    /**
     * Returns the live map, not a copy.
     */
    public static LinkedHashMap<String, String> getCalendarNames() {
        return calendarNames;
    }

    /**
     * These are the ids that have a fixed label: the course-event calendar, plus the portal
     * calendar after addPasonaEvents has run.
     */
    public static ArrayList<String> getCalendarIds() {
        return new ArrayList<>(calendarLabels.keySet());
    }

    /**
     * Joins the names of subscribed ids that have a non-empty name, in HashSet order. Returns ""
     * when there are none.
     */
    public static synchronized String getSubscribedCalendarNames() {

        String titles = "";
        List<String> titleList;
        LinkedHashMap<String, String> mapping = getCalendarNames();

        titleList = new ArrayList<>();

        for (String item : subscribedIds) {
            if (TextUtils.isEmpty((CharSequence) mapping.get(item))) {
                continue;
            }

            titleList.add(mapping.get(item));
        }

        if (titleList.size() != 0) {
            titles = PasonaSessionHelper.getInstance().join(titleList);
        }


        return titles;


    }

    private static void initCalendarState(String id) {

        initCalendarState(id, false);

    }

    /**
     * A stored flag takes precedence over the defaults, and the setters write both flags back.
     */
    private static void initCalendarState(String id, boolean defaultSubscribed) {

        SharedPreferences prefs = getCalendarPrefs(id);
        setSubscribed(id, prefs.getBoolean("SUBSCRIBED", defaultSubscribed));

        setVisible(id, prefs.getBoolean("VISIBLE", true));

    }

    public static String getCalendarLabel(String index) {
        return calendarLabels.get(index);
    }

    /**
     * Updates the in-memory set at once and persists the flag through the asynchronous apply.
     */
    public static synchronized void setVisible(String id, boolean visible) {

        if (visible) {
            visibleIds.add(id);
        } else {
            visibleIds.remove(id);
        }

        getCalendarPrefs(id).edit().putBoolean("VISIBLE", visible).apply();

    }

    public static boolean isVisible(String id) {
        return visibleIds.contains(id);
    }

    public static synchronized void setSubscribed(String id, boolean subscribed) {

        if (subscribed) {
            subscribedIds.add(id);
        } else {
            subscribedIds.remove(id);
        }

        getCalendarPrefs(id).edit().putBoolean("SUBSCRIBED", subscribed).apply();

    }

    public static boolean isSubscribed(String id) {
        return subscribedIds.contains(id);
    }

    /**
     * The adapter's check boxes read isSubscribed on every bind, so a toggle shows after the next
     * redraw.
     */
    public static void toggleSubscribed(String id) {
        setSubscribed(id, !isSubscribed(id));


    }


}
