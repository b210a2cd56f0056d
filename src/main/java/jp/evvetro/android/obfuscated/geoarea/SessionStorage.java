/*
 * Keeps the device's current stays in geo areas as JSON arrays written through PrefsUtil, one
 * array for circle areas and one for polygon areas. saveSession builds an entry with entry(), and
 * put() replaces any entry for the same area id. The find methods look entries up by area id,
 * removeSession refreshes an entry's last_update, and the delete methods drop an entry by session
 * id. Polygon entries also carry their GeoArea as JSON, which toSession rebuilds with fromJson.
 * Each change reloads, edits and rewrites a whole array, and the synchronized static methods run
 * those steps under the class lock.
 */
package jp.evvetro.android.obfuscated.geoarea;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconSpot;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaTagData;
import jp.evvetro.android.obfuscated.settings.PrefsUtil;
import jp.evvetro.android.obfuscated.util.DateUtils;

/**
 * The stays in geo areas, as JSON lists in the file pp_geo_data: circle stays under
 * pp_circle_geo_list, polygon stays (with their area) under pp_polygon_geo_list.
 */
public final class SessionStorage {
    private static final String PREF_NAME = "pp_geo_data";
    private static final String CIRCLE_KEY = "pp_circle_geo_list";
    private static final String POLYGON_KEY = "pp_polygon_geo_list";
    private static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

    private SessionStorage() {
    }

    /**
     * A missing key, or text that fails to parse, yields an empty array, so callers see no stays
     * instead of an error; the bad text is replaced on the next store.
     */
    private static synchronized JSONArray load(Context context, String key) {
        String json = PrefsUtil.getString(context, PREF_NAME, key);
        if (json == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The whole array is written back as one string, so each change rewrites every entry under
     * that key.
     */
    private static synchronized void store(Context context, String key, JSONArray list) {
        PrefsUtil.putString(context, PREF_NAME, key, list.toString());
    }

    /**
     * Returns the first object whose field equals value; a null value, a missing field and
     * non-object elements never match.
     */
    private static JSONObject find(JSONArray list, String field, String value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && value != null && value.equals(o.optString(field, null))) {
                return o;
            }
        }
        return null;
    }

    /**
     * Rebuilds the array without the entries of that session id; non-object elements are dropped
     * too, and the array is rewritten even when nothing matched.
     */
    private static synchronized void delete(Context context, String key, String sessionId) {
        JSONArray list = load(context, key);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && !o.optString("session_id").equals(sessionId)) {
                kept.put(o);
            }
        }
        store(context, key, kept);
    }

    private static JSONObject entry(String areaId, String sessionId, Date start) throws JSONException {
        // When start is null, start_time falls back to this same instant, so the new entry's
        // start_time and last_update are equal.
        String now = DateUtils.format(new Date(), TIME_FORMAT);
        JSONObject o = new JSONObject();
        o.put("area_id", areaId);
        o.put("session_id", sessionId);
        o.put("start_time", start == null ? now : DateUtils.format(start, TIME_FORMAT));
        o.put("last_update", now);
        return o;
    }

    /**
     * Keeps at most one entry per area id: with [A, B] stored, putting a new A leaves [B, A'], so
     * the replaced entry moves to the end.
     */
    private static synchronized void put(Context context, String key, JSONObject o) {
        JSONArray list = load(context, key);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject old = list.optJSONObject(i);
            if (old != null && !old.optString("area_id").equals(o.optString("area_id"))) {
                kept.put(old);
            }
        }
        kept.put(o);
        store(context, key, kept);
    }

    /** The stay in a circle area, or null. */
    public static StoredSession findStoredSession(Context context, String areaId) {
        JSONObject o = find(load(context, CIRCLE_KEY), "area_id", areaId);
        return o == null ? null : new StoredSession(areaId, o.optString("session_id"), o.optString("start_time"));
    }

    /** Starts the stay in a circle area (replacing any for that area). */
    public static void saveSession(Context context, String areaId, String sessionId, Date start) {
        // If building the entry throws JSONException, nothing is stored and the caller is not
        // told.
        try {
            put(context, CIRCLE_KEY, entry(areaId, sessionId, start));
        } catch (JSONException e) {
            // not stored
        }
    }

    /** Starts the stay in a polygon area, keeping the area with it. */
    public static void saveSession(Context context, String areaId, String sessionId, Date start, GeoArea area) {
        try {
            JSONObject o = entry(areaId, sessionId, start);
            // Only this overload adds the area, which findSession and findAllSessions turn back
            // into a GeoArea.
            o.put("area", toJson(area));
            put(context, POLYGON_KEY, o);
        } catch (JSONException e) {
            // not stored
        }
    }

    /**
     * The device is still inside: the stay goes on, so it stays stored and only its last-seen
     * time moves on.
     */
    public static synchronized void removeSession(Context context, StoredSession session) {
        if (session == null) {
            return;
        }
        // The session's class chooses the array: GeoAreaSession entries live in the polygon list
        // and every other session in the circle list.
        String key = session instanceof GeoAreaSession ? POLYGON_KEY : CIRCLE_KEY;
        JSONArray list = load(context, key);
        // The entry is found by session id, not area id; an unknown id leaves storage untouched.
        JSONObject o = find(list, "session_id", session.getSessionId());
        if (o == null) {
            return;
        }
        try {
            // o is the element inside list, so changing it here changes the array that is stored
            // below.
            o.put("last_update", DateUtils.format(new Date(), TIME_FORMAT));
        } catch (JSONException e) {
            return;
        }
        store(context, key, list);
    }

    /** Ends a circle stay. */
    public static void deleteSession(Context context, String sessionId) {
        delete(context, CIRCLE_KEY, sessionId);
    }

    /** Ends a polygon stay. */
    public static void deleteSessionEntry(Context context, String sessionId) {
        delete(context, POLYGON_KEY, sessionId);
    }

    /** The stay in a polygon area, or null. */
    public static GeoAreaSession findSession(Context context, String areaId) {
        JSONObject o = find(load(context, POLYGON_KEY), "area_id", areaId);
        return o == null ? null : toSession(o);
    }

    /**
     * Every object entry becomes a session, in stored order, so areas replaced by put come last.
     */
    public static List<GeoAreaSession> findAllSessions(Context context) {
        JSONArray list = load(context, POLYGON_KEY);
        List<GeoAreaSession> sessions = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null) {
                sessions.add(toSession(o));
            }
        }
        return sessions;
    }

    public static void clearAll(Context context) {
        PrefsUtil.remove(context, PREF_NAME, CIRCLE_KEY);
        PrefsUtil.remove(context, PREF_NAME, POLYGON_KEY);
    }

    /**
     * A missing "area" object, or one without an id, gives a session whose GeoArea is null.
     */
    private static GeoAreaSession toSession(JSONObject o) {
        return new GeoAreaSession(o.optString("area_id"), o.optString("session_id"),
                o.optString("start_time"), fromJson(o.optJSONObject("area")));
    }

    private static JSONObject toJson(GeoArea area) throws JSONException {
        JSONObject o = new JSONObject();
        // A null area is written as an empty object, which fromJson later reads back as null.
        if (area == null) {
            return o;
        }
        o.put("id", area.id);
        o.put("name", area.name);
        JSONArray tags = new JSONArray();
        if (area.tags != null) {
            for (GeoAreaTagData t : area.tags) {
                tags.put(new JSONObject().put("id", t.tagId).put("name", t.tagName));
            }
        }
        o.put("tags", tags);
        JSONArray points = new JSONArray();
        if (area.points != null) {
            for (BeaconSpot p : area.points) {
                points.put(new JSONObject().put("lat", p.latitude).put("lon", p.longitude).put("radius", p.radius));
            }
        }
        o.put("points", points);
        return o;
    }

    private static GeoArea fromJson(JSONObject o) {
        // Without an id the area counts as absent; through the opt getters, missing numbers read
        // as 0 and missing coordinates as NaN.
        if (o == null || !o.has("id")) {
            return null;
        }
        GeoArea area = new GeoArea();
        area.id = o.optInt("id");
        area.name = o.optString("name", null);
        area.tags = new ArrayList<>();
        JSONArray tags = o.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject t = tags.optJSONObject(i);
            GeoAreaTagData tag = new GeoAreaTagData();
            tag.tagId = t.optInt("id");
            tag.tagName = t.optString("name", null);
            area.tags.add(tag);
        }
        area.points = new ArrayList<>();
        JSONArray points = o.optJSONArray("points");
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject p = points.optJSONObject(i);
            BeaconSpot spot = new BeaconSpot();
            // Points are stored without their area id, so the area's id is copied into each point
            // here.
            spot.areaId = area.id;
            spot.latitude = p.optDouble("lat");
            spot.longitude = p.optDouble("lon");
            spot.radius = p.optInt("radius");
            area.points.add(spot);
        }
        return area;
    }
}
