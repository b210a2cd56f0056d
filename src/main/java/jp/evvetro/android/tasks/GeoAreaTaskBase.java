/*
 * Provides shared helpers for the circle and polygon geo area tasks. They convert stored points
 * into android Location objects and tag records into PPGeoAreaTag values, and they write enter and
 * leave log entries. The log helpers join tag ids with "|" and skip logging when the joined ids,
 * the area name or the session id is null.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPGeoArea;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.obfuscated.logging.SdkLogger;
import jp.evvetro.android.obfuscated.model.BeaconSpot;
import jp.evvetro.android.obfuscated.model.GeoAreaTagData;

public class GeoAreaTaskBase {
    /**
     * Each point becomes a Location with the given provider string and only latitude and longitude
     * set. Null or empty input yields an empty list, not null.
     */
    protected static List<Location> buildLocations(String provider, List<BeaconSpot> list) {
        ArrayList<Location> locations = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (BeaconSpot point : list) {
                Location location = new Location(provider);
                location.setLatitude(point.latitude);
                location.setLongitude(point.longitude);
                locations.add(location);
            }
        }
        return locations;
    }

    /**
     * Numeric tag ids become strings through String.valueOf; null or empty input yields an empty
     * list.
     */
    protected static List<PPGeoAreaTag> buildTags(List<GeoAreaTagData> list) {
        ArrayList<PPGeoAreaTag> tags = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (GeoAreaTagData tagData : list) {
                tags.add(new PPGeoAreaTag(String.valueOf(tagData.tagId), tagData.tagName));
            }
        }
        return tags;
    }

    /**
     * Nothing is logged when the result has no area, when the area has no tags (joinTagIds returns
     * null), when the name is null, or when the session id is null.
     */
    protected static void logEnter(Context context, String geoAreaId, PPGeoAreaResult result) {
        PPGeoArea ppGeoArea = result.getPpGeoArea();
        if (ppGeoArea == null) {
            return;
        }
        String joinTagIds = joinTagIds(ppGeoArea.getTags());
        String dwellTime = String.valueOf(result.getDwellTime());
        if (joinTagIds == null || ppGeoArea.getGeoAreaName() == null) {
            return;
        }
        if (result.getGeoAreaSessionID() != null) {
            SdkLogger.logGeoAreaEnter(context, geoAreaId, ppGeoArea.getGeoAreaName(), joinTagIds, dwellTime, result.getGeoAreaSessionID());
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it joins the non-empty ids, so "3", "" and
     * "7" give "3|7"; a list whose ids are all empty gives "" rather than null, which still lets
     * logging proceed.
     */
    private static String joinTagIds(List<PPGeoAreaTag> list) {
        if (list != null && list.size() != 0) {
            StringBuilder sb = new StringBuilder("");
            for (PPGeoAreaTag tag : list) {
                if (!TextUtils.isEmpty(tag.getGeoAreaTagID())) {
                    // The separator is added only after something has been written, so skipped ids
                    // never leave a leading or doubled "|".
                    if (!TextUtils.isEmpty(sb.toString())) {
                        sb.append("|");
                    }
                    sb.append(tag.getGeoAreaTagID());
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Substitutes an empty name and an empty tag list when the result has no area. The empty list
     * makes joinTagIds return null, so such a result is still not logged.
     */
    protected static void logLeave(Context context, String geoAreaId, PPGeoAreaResult result) {
        List<PPGeoAreaTag> tags;
        String geoAreaName;
        List<PPGeoAreaTag> emptyTags = new ArrayList<>();
        PPGeoArea ppGeoArea = result.getPpGeoArea();
        if (ppGeoArea == null) {
            geoAreaName = "";
            tags = emptyTags;
        } else {
            tags = ppGeoArea.getTags();
            geoAreaName = ppGeoArea.getGeoAreaName();
        }
        String joinTagIds = joinTagIds(tags);
        String dwellTime = String.valueOf(result.getDwellTime());
        if (joinTagIds == null || geoAreaName == null) {
            return;
        }
        if (result.getGeoAreaSessionID() != null) {
            SdkLogger.logGeoAreaLeave(context, geoAreaId, geoAreaName, joinTagIds, dwellTime, result.getGeoAreaSessionID());
        }
    }
}
