/*
 * Builds a JSON log for entering or leaving a geo area and queues it through RecordStore as a
 * Record tagged with the log type. Errors are handed to ErrorReporter. The two public geo methods
 * differ only in the type they pass to log.
 */
package jp.evvetro.android.obfuscated.logging;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.settings.CommonDataStore;

/**
 * Queues the geo-area logs (entered: geo_at, left: geo_left) and the SDK's errors.
 */
public final class SdkLogger {
    public static final String LOG_TYPE_GEO_AT = "geo_at";
    public static final String LOG_TYPE_GEO_LEFT = "geo_left";

    private SdkLogger() {
    }

    public static void logGeoAreaEnter(Context context, String geoAreaId, String name, String tagIds, String dwellTime, String sessionId) {
        log(context, LOG_TYPE_GEO_AT, geoAreaId, name, tagIds, dwellTime, sessionId);
    }

    public static void logGeoAreaLeave(Context context, String geoAreaId, String name, String tagIds, String dwellTime, String sessionId) {
        log(context, LOG_TYPE_GEO_LEFT, geoAreaId, name, tagIds, dwellTime, sessionId);
    }

    public static void logError(Context context, String message) {
        ErrorReporter.report(context, message);
    }

    /**
     * A null name, tag ids, dwell time or session id leaves that key out of the JSON, because
     * JSONObject.put with null removes the mapping; a JSONException is reported as an error and
     * nothing is queued.
     */
    private static void log(Context context, String type, String geoAreaId, String name, String tagIds, String dwellTime, String sessionId) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", type);
            log.put("geo_area_id", geoAreaId);
            log.put("geo_area_name", name);
            log.put("tag_ids", tagIds);
            log.put("dwell_time", dwellTime);
            log.put("session_id", sessionId);
            // String.valueOf keeps the uuid key present, so a null uuid becomes the text null.
            log.put("uuid", String.valueOf(CommonDataStore.getUuid(context)));
            log.put("time", DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
            Record record = new Record();
            record.sendLog = log.toString();
            // Storing the type apart from the JSON lets the queue be counted per type, as
            // ErrorReporter's countByKey call does.
            record.sendLogType = type;
            RecordStore.save(context, record);
        } catch (JSONException e) {
            ErrorReporter.report(context, e.toString());
        }
    }
}
