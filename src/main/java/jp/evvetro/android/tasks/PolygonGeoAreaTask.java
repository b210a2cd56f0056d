/*
 * Tracks polygon geo areas from a geofencing event when polygon support is enabled. A first pass
 * re-tests each stored session's area against the triggering location: sessions still inside go to
 * removeSession, and those outside go through a leave. A second pass loads the nearby areas with
 * their tags and points and tests each closed polygon. Inside with no session starts a new session
 * and returns true; inside with a session goes to removeSession; outside with a session processes
 * a leave.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.settings.AppConfigPrefs;
import jp.evvetro.android.obfuscated.database.DatabaseProvider;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaChecker;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaSession;
import jp.evvetro.android.obfuscated.geoarea.SessionStorage;
import jp.evvetro.android.obfuscated.geoarea.StoredSession;
import jp.evvetro.android.obfuscated.logging.SdkLogger;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.BeaconSpot;
import jp.evvetro.android.obfuscated.notification.GeoAreaNotifier;
import jp.evvetro.android.obfuscated.provider.BeaconProvider;
import jp.evvetro.android.obfuscated.provider.LocationProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaTagProvider;
import jp.evvetro.android.obfuscated.util.DateUtils;

public final class PolygonGeoAreaTask extends GeoAreaTaskBase {
    /**
     * Returns null for an empty id, a null context or a null area; vertices become Locations in
     * the stored order.
     */
    private static PPGeoAreaPolygon buildPolygon(Context context, String geoAreaId, GeoArea geoArea) {
        if (TextUtils.isEmpty(geoAreaId) || context == null || geoArea == null) {
            return null;
        }
        return new PPGeoAreaPolygon(geoAreaId, geoArea.name, buildTags(geoArea.tags), buildLocations(geoAreaId, geoArea.points));
    }

    /**
     * Builds an exit result: with no stored session, it uses a random id and zero elapsed time;
     * otherwise it uses the stored id and the elapsed time since the parsed start.
     */
    private static PPGeoAreaResult buildLeftResult(Context context, String geoAreaId, GeoArea geoArea, StoredSession storedSession) {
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
        return new PPGeoAreaResult(sessionId, startDate, now, elapsedMillis, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT, buildPolygon(context, geoAreaId, geoArea));
    }

    /**
     * The stored session entry is deleted by id even when no polygon could be built and no
     * notification was sent.
     */
    private static void processLeave(Context context, GeoArea geoArea, StoredSession storedSession) {
        PPGeoAreaResult leftResult = buildLeftResult(context, storedSession.getAreaId(), geoArea, storedSession);
        if (leftResult.getPpGeoArea() != null) {
            GeoAreaNotifier.notifyLeave(context, leftResult);
            logLeave(context, storedSession.getAreaId(), leftResult);
        }
        SessionStorage.deleteSessionEntry(context, storedSession.getSessionId());
    }

    /**
     * Returns true only when a new entry is found, even if suspension suppressed the notification.
     * The second loop returns at the first such area, so areas after it are not checked in this
     * call.
     */
    public static boolean checkLocationUpdate(Context context, com.google.android.gms.location.GeofencingEvent locationEvent) {
        if (!AppConfigPrefs.isGeoareaPolygonEnabled(context)) {
            return false;
        }
        Location location = locationEvent.getTriggeringLocation();
        List<GeoAreaSession> sessions = SessionStorage.findAllSessions(context);
        if (context != null && sessions != null) {
            for (GeoAreaSession geoAreaSession : sessions) {
                GeoArea geoArea = geoAreaSession.getGeoArea();
                if (geoArea != null) {
                    // The session is looked up again by the area's numeric id as a string, rather
                    // than taken from the loop item.
                    GeoAreaSession session = SessionStorage.findSession(context, String.valueOf(geoArea.id));
                    if (GeoAreaChecker.contains(geoArea.points, location)) {
                        SessionStorage.removeSession(context, session);
                    } else {
                        processLeave(context, geoArea, session);
                    }
                }
            }
        }
        List<GeoArea> list = null;
        // Nearby areas are used only when both the tag and point providers exist; otherwise list
        // stays null and the method returns false.
        LocationProvider areaProvider = DatabaseProvider.findProvider(context);
        if (areaProvider != null) {
            List<GeoArea> nearbyAreas = areaProvider.findByLocation(context, location);
            if (nearbyAreas != null && nearbyAreas.size() != 0) {
                GeoAreaTagProvider tagProvider = DatabaseProvider.getTagProvider(context);
                BeaconProvider pointProvider = DatabaseProvider.getProvider(context);
                if (tagProvider != null && pointProvider != null) {
                    for (GeoArea geoArea : nearbyAreas) {
                        geoArea.tags = tagProvider.findTags(context, geoArea.id);
                        geoArea.points = pointProvider.findByGroup(context, geoArea.id);
                    }
                    list = nearbyAreas;
                }
            }
        }
        if (list != null && list.size() > 0) {
            for (GeoArea geoArea : list) {
                if (geoArea.points != null && geoArea.points.size() != 0) {
                    GeoAreaSession session = SessionStorage.findSession(context, String.valueOf(geoArea.id));
                    List<BeaconSpot> points = geoArea.points;
                    // Close the polygon by repeating the first vertex.
                    points.add(points.get(0));
                    if (GeoAreaChecker.contains(points, location)) {
                        if (session != null) {
                            SessionStorage.removeSession(context, session);
                        } else {
                            // While suspended, no session is created, but the method still returns
                            // true.
                            if (!AppConfigManager.getInstance(context).isSuspended()) {
                                String geoAreaId = String.valueOf(geoArea.id);
                                Date date = new Date();
                                // A new entry gets a random id, identical start and current times,
                                // zero elapsed time and AT status.
                                PPGeoAreaResult enterResult = new PPGeoAreaResult(UUID.randomUUID().toString(), date, date, 0L, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT, buildPolygon(context, geoAreaId, geoArea));
                                if (enterResult != null && enterResult.getPpGeoArea() != null) {
                                    GeoAreaNotifier.notifyEnter(context, enterResult);
                                    logEnter(context, geoAreaId, enterResult);
                                    // The GeoArea is saved with the session so that the first pass
                                    // of later events can re-test it.
                                    SessionStorage.saveSession(context, geoAreaId, enterResult.getGeoAreaSessionID(), enterResult.getStartTime(), geoArea);
                                    AppConfigManager.getInstance(context).commit();
                                }
                            }
                            return true;
                        }
                    } else if (session != null) {
                        processLeave(context, geoArea, session);
                    }
                }
            }
            return false;
        }
        return false;
    }
}
