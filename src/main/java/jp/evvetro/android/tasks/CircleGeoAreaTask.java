/*
 * Reports entry into and exit from a circular geo area identified by a numeric id string.
 * enterArea and leaveArea each look up the stored session for the area. They then build a result
 * holding a session id, start time, current time, elapsed time and a circle assembled from the
 * area's database record, tags and points. On entry with no stored session, the entry is notified
 * and logged, a new session is saved and the configuration is committed. On exit, the code
 * notifies and logs when the circle resolves, then deletes any stored session.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.database.DatabaseProvider;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.geoarea.SessionStorage;
import jp.evvetro.android.obfuscated.geoarea.StoredSession;
import jp.evvetro.android.obfuscated.logging.SdkLogger;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.notification.GeoAreaNotifier;
import jp.evvetro.android.obfuscated.provider.BeaconProvider;
import jp.evvetro.android.obfuscated.provider.LocationProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaTagProvider;
import jp.evvetro.android.obfuscated.util.DateUtils;

public final class CircleGeoAreaTask extends GeoAreaTaskBase {
    /**
     * With no stored session, the result starts a new session: a random UUID, the current time as
     * start and zero elapsed time. Otherwise it reuses the stored id and parses the stored start
     * string with the pattern yyyy/MM/dd HH:mm:ss.SSS. If parsing throws, the error is logged and
     * startDate stays null when passed to diffMillis. The status is AT, and the circle may be
     * null.
     */
    private static PPGeoAreaResult buildEnterResult(Context context, String geoAreaId, StoredSession storedSession) {
        Date now = new Date();
        long elapsedMillis;
        Date startDate;
        String sessionId;
        if (storedSession == null) {
            startDate = new Date();
            sessionId = UUID.randomUUID().toString();
            elapsedMillis = 0L;
        } else {
            startDate = null;
            try {
                startDate = DateUtils.parse(storedSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                SdkLogger.logError(context, ExceptionFormatter.format(e));
            }
            elapsedMillis = DateUtils.diffMillis(now, startDate);
            sessionId = storedSession.getSessionId();
        }
        return new PPGeoAreaResult(sessionId, startDate, now, elapsedMillis, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT, buildCircle(context, geoAreaId));
    }

    /**
     * Returns true only after a new session has been started and notified. It returns false when
     * suspended, when no circle can be built, or when a session for the area already exists.
     */
    public static boolean enterArea(Context context, String geoAreaId) {
        // While suspended, no session lookup, notification or storage change happens.
        if (AppConfigManager.getInstance(context).isSuspended()) {
            return false;
        }
        StoredSession storedSession = SessionStorage.findStoredSession(context, geoAreaId);
        PPGeoAreaResult enterResult = buildEnterResult(context, geoAreaId, storedSession);
        // A null circle covers an empty or non-numeric id, a missing provider and an area absent
        // from the database.
        if (enterResult == null || enterResult.getPpGeoArea() == null) {
            return false;
        }
        // An existing session means this entry is not reported again; the stored session is handed
        // to removeSession and nothing is notified.
        if (storedSession != null) {
            SessionStorage.removeSession(context, storedSession);
            return false;
        }
        // Notification and logging come before saving, and the saved session id and start time are
        // taken from the same result, so a later leaveArea finds and reports that session.
        GeoAreaNotifier.notifyEnter(context, enterResult);
        logEnter(context, geoAreaId, enterResult);
        SessionStorage.saveSession(context, geoAreaId, enterResult.getGeoAreaSessionID(), enterResult.getStartTime());
        AppConfigManager.getInstance(context).commit();
        return true;
    }

    /**
     * Mirrors buildEnterResult but with LEFT status; an exit with no stored session gets a fresh
     * random id and zero elapsed time.
     */
    private static PPGeoAreaResult buildLeftResult(Context context, String geoAreaId, StoredSession storedSession) {
        Date now = new Date();
        long elapsedMillis;
        Date startDate;
        String sessionId;
        if (storedSession == null) {
            startDate = new Date();
            sessionId = UUID.randomUUID().toString();
            elapsedMillis = 0L;
        } else {
            startDate = null;
            try {
                startDate = DateUtils.parse(storedSession.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
            } catch (Exception e) {
                SdkLogger.logError(context, ExceptionFormatter.format(e));
            }
            elapsedMillis = DateUtils.diffMillis(now, startDate);
            sessionId = storedSession.getSessionId();
        }
        return new PPGeoAreaResult(sessionId, startDate, now, elapsedMillis, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT, buildCircle(context, geoAreaId));
    }

    /**
     * Unlike enterArea, there is no suspension check here. Notification and logging depend on the
     * circle resolving, but the stored session is deleted by its id either way.
     */
    public static void leaveArea(Context context, String geoAreaId) {
        StoredSession storedSession = SessionStorage.findStoredSession(context, geoAreaId);
        PPGeoAreaResult leftResult = buildLeftResult(context, geoAreaId, storedSession);
        if (leftResult.getPpGeoArea() != null) {
            GeoAreaNotifier.notifyLeave(context, leftResult);
            logLeave(context, geoAreaId, leftResult);
        }
        if (storedSession != null) {
            SessionStorage.deleteSession(context, storedSession.getSessionId());
        }
    }

    /**
     * Returns null for an empty id, a null context, an id that Integer.valueOf rejects (for
     * example "12a", which is logged), or when any provider or the area record is missing. The id
     * "12" is looked up as area 12.
     */
    private static PPGeoAreaCircle buildCircle(Context context, String geoAreaId) {
        if (TextUtils.isEmpty(geoAreaId) || context == null) {
            return null;
        }
        int areaNumber;
        try {
            areaNumber = Integer.valueOf(geoAreaId);
        } catch (NumberFormatException e) {
            SdkLogger.logError(context, ExceptionFormatter.format(e));
            return null;
        }
        GeoArea geoArea = null;
        // Tags and points are written onto the fetched GeoArea. A missing tag provider or point
        // provider discards the area, so no partial circle is returned.
        LocationProvider areaProvider = DatabaseProvider.findProvider(context);
        if (areaProvider != null) {
            geoArea = areaProvider.findById(context, areaNumber);
            if (geoArea != null) {
                GeoAreaTagProvider tagProvider = DatabaseProvider.getTagProvider(context);
                if (tagProvider != null) {
                    geoArea.tags = tagProvider.findTags(context, areaNumber);
                    BeaconProvider pointProvider = DatabaseProvider.getProvider(context);
                    if (pointProvider != null) {
                        geoArea.points = pointProvider.findByGroup(context, areaNumber);
                    } else {
                        geoArea = null;
                    }
                } else {
                    geoArea = null;
                }
            }
        }
        if (geoArea == null) {
            return null;
        }
        String geoAreaName = geoArea.name;
        // buildLocations never returns null. Only the first point supplies the centre and the
        // radius; with no points, the circle gets a null location and radius 0.
        List<Location> locations = buildLocations(geoAreaId, geoArea.points);
        Location location = null;
        int radius = 0;
        if (locations != null && locations.size() > 0) {
            location = locations.get(0);
            radius = geoArea.points.get(0).radius;
        }
        return new PPGeoAreaCircle(geoAreaId, geoAreaName, buildTags(geoArea.tags), location, radius);
    }
}
