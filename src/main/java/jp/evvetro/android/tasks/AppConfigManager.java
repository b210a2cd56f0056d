/*
 * Keeps the SDK's remote configuration in the pp_app_config preferences and the stores it feeds.
 * requestConfig downloads config.json, and applyConfig writes the flags and log URL it carries.
 * applyConfig also replaces the stored geo areas, beacons and Wi-Fi entries, each with the list
 * the answer holds, and ends by stamping the fetch time. isUpdateNeeded and scheduleAlarm read a
 * stored alarm time through AppConfigPrefs to decide whether a fetch happened and when the next
 * one is due. Separately, commit and isSuspended keep a per-day count of entered areas and compare
 * it with the configured limit.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.cache.BeaconCache;
import jp.evvetro.android.obfuscated.cache.LocalStore;
import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.database.DatabaseProvider;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.model.BeaconSpot;
import jp.evvetro.android.obfuscated.model.BeaconTagEntity;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaTagData;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.model.WifiTag;
import jp.evvetro.android.obfuscated.network.NetworkManager;
import jp.evvetro.android.obfuscated.network.S3RequestSigner;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.settings.AppConfigPrefs;
import jp.evvetro.android.obfuscated.settings.CommonDataStore;
import jp.evvetro.android.obfuscated.settings.PrefsUtil;

/**
 * The SDK's configuration (file pp_app_config): fetched once a day with the geo areas, beacons
 * and Wi-Fi access points to watch, and the daily detection limit it sets.
 */
public final class AppConfigManager {
    /**
     * Action set on the intent that scheduleAlarm sends to PPScheduleReceiver, so the receiver
     * gets the alarm's broadcast with this action.
     */
    public static final String ACTION_CONFIG_ALARM = "app_config_request_alarm";

    /**
     * Preference file for every key this class reads or writes through PrefsUtil.
     */
    private static final String PREF_NAME = "pp_app_config";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Created lazily by getInstance, which is synchronized so that two threads cannot each build
     * one.
     */
    private static AppConfigManager instance;
    private final Context context;

    private AppConfigManager(Context context) {
        // The application context lives as long as the process, so the singleton holds no Activity
        // or Service context.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized AppConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigManager(context);
        }
        return instance;
    }

    /**
     * The day as a yyyy/MM/dd string; the stored day is compared with it by string equality to
     * tell whether the count belongs to today.
     */
    private String today() {
        return DateUtils2.formatNow("yyyy/MM/dd");
    }

    /**
     * The count is used only when it was stored on the same day. For example, a stored count of 5
     * from yesterday gives 0, so a new day starts fresh without any reset step.
     */
    private int detectedToday() {
        if (!today().equals(PrefsUtil.getString(context, PREF_NAME, "pp_geoarea_detected_day"))) {
            return 0;
        }
        return PrefsUtil.getInt(context, PREF_NAME, "pp_geoarea_detected_count", 0);
    }

    /** True once the day's entered areas reach the configured limit (when the limit is on). */
    public boolean isSuspended() {
        // With the limit on and a limit of 3, the third commit of the day makes this true. With
        // the limit off, it is false whatever the count.
        return AppConfigPrefs.isDetectLimitEnabled(context) && detectedToday() >= AppConfigPrefs.getDetectCount(context);
    }

    /** Counts one more entered area for today. */
    public synchronized void commit() {
        // Builds on detectedToday, so the first commit of a new day stores 1 rather than
        // yesterday's count plus 1. The day is written along with the count so the two stay
        // paired, and synchronized keeps two commits on this instance from reading the same count.
        int count = detectedToday() + 1;
        PrefsUtil.putString(context, PREF_NAME, "pp_geoarea_detected_day", today());
        PrefsUtil.putInt(context, PREF_NAME, "pp_geoarea_detected_count", count);
    }

    /** True until a configuration has been fetched once. */
    public boolean isUpdateNeeded() {
        // Zero means no time has been recorded yet.
        return AppConfigPrefs.getAlarmDateTime(context) == 0L;
    }

    public String getLogUrl() {
        return PrefsUtil.getString(context, PREF_NAME, "pp_log_url");
    }

    /** Arms the next fetch one day after the last one (or a day from now). */
    public void scheduleAlarm() {
        // Without the alarm service there is nothing to arm, and the method returns quietly.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Example: a last fetch at time T with the clock now at T + 1 h gives T + 24 h. A last
        // fetch two days ago gives now + 1 min, so an overdue fetch is never set in the past.
        long last = AppConfigPrefs.getAlarmDateTime(context);
        long at = Math.max(last + DAY, System.currentTimeMillis() + 60 * 1000L);
        // With no fetch recorded, last + DAY would be a day after the epoch and the max would pick
        // one minute from now; this branch waits a full day instead.
        if (last == 0L) {
            at = System.currentTimeMillis() + DAY;
        }
        // The same component, action and request code 1 give an equal PendingIntent each time.
        // With FLAG_UPDATE_CURRENT, calling again replaces the pending alarm rather than adding a
        // second one. An RTC alarm does not wake the device, and FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction(ACTION_CONFIG_ALARM);
        alarmManager.set(AlarmManager.RTC, at, PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** Fetches the configuration; an answer that is not a configuration leaves the old one. */
    public void requestConfig() {
        // The URL is built from the device language, the file name and the stored UUID.
        String url = S3RequestSigner.getUrl(Locale.getDefault().getLanguage(), null, "config.json",
                CommonDataStore.getUuid(context));
        ArrayList<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<>("Date", DateUtils2.getHttpDate()));
        headers.add(new Pair<>("Accept-Encoding", "gzip"));
        String body;
        // Any failure of the request is reported and ends the fetch, leaving the stored
        // configuration and the fetch time as they were.
        try {
            body = NetworkManager.getInstance(context).request(headers, null, url);
        } catch (Exception e) {
            ErrorReporter.report(context, e.toString());
            return;
        }
        // A null or empty answer also leaves the previous configuration in place.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        try {
            JSONObject config = new JSONObject(body);
            // An object carrying status_code is an error answer rather than a configuration, so it
            // is dropped without being stored.
            if (config.has("status_code")) {
                return;
            }
            applyConfig(config);
        } catch (JSONException e) {
            ErrorReporter.report(context, e.toString());
        }
    }

    /** Stores a fetched configuration and the lists it carries. */
    public void applyConfig(JSONObject config) throws JSONException {
        // Each setting is overwritten only when its key is present, so an answer without it keeps
        // the earlier value. A value of the wrong type throws JSONException out of the method.
        if (config.has("geoarea_polygon_enable")) {
            PrefsUtil.putBoolean(context, PREF_NAME, "pp_geoarea_polygon_enable", config.getBoolean("geoarea_polygon_enable"));
        }
        if (config.has("geoarea_detect_limit_enable")) {
            PrefsUtil.putBoolean(context, PREF_NAME, "pp_geoarea_detect_limit_enable", config.getBoolean("geoarea_detect_limit_enable"));
        }
        if (config.has("geoarea_detect_count")) {
            PrefsUtil.putInt(context, PREF_NAME, "pp_geoarea_detect_count", config.getInt("geoarea_detect_count"));
        }
        if (config.has("wifi_scan_mode")) {
            PrefsUtil.putBoolean(context, PREF_NAME, "pp_wifi_scan_mode", config.getBoolean("wifi_scan_mode"));
        }
        if (config.has("log_url")) {
            PrefsUtil.putString(context, PREF_NAME, "pp_log_url", config.getString("log_url"));
        }
        // A present list, even an empty one, replaces all stored areas; an absent list leaves them
        // untouched.
        JSONArray areas = config.optJSONArray("geo_areas");
        if (areas != null) {
            List<GeoArea> list = new ArrayList<>();
            for (int i = 0; i < areas.length(); i++) {
                // id is required, because getInt throws when it is missing; name is optional and
                // becomes "" when absent.
                JSONObject a = areas.getJSONObject(i);
                GeoArea area = new GeoArea();
                area.id = a.getInt("id");
                area.name = a.optString("name");
                area.points = new ArrayList<>();
                JSONArray points = a.optJSONArray("points");
                // The null check in the loop condition turns a missing points array into an empty
                // list.
                for (int j = 0; points != null && j < points.length(); j++) {
                    JSONObject p = points.getJSONObject(j);
                    BeaconSpot spot = new BeaconSpot();
                    // Each point carries its area's id, so it can be matched to its area after
                    // saving.
                    spot.areaId = area.id;
                    spot.latitude = p.getDouble("lat");
                    spot.longitude = p.getDouble("lon");
                    // radius is optional and defaults to 0.
                    spot.radius = p.optInt("radius");
                    area.points.add(spot);
                }
                area.tags = new ArrayList<>();
                JSONArray tags = a.optJSONArray("tags");
                for (int j = 0; tags != null && j < tags.length(); j++) {
                    GeoAreaTagData tag = new GeoAreaTagData();
                    tag.tagId = tags.getJSONObject(j).getInt("id");
                    tag.tagName = tags.getJSONObject(j).optString("name");
                    area.tags.add(tag);
                }
                list.add(area);
            }
            // The store is cleared only after every area has parsed, so a bad element anywhere in
            // the list leaves the old areas intact.
            DatabaseProvider.findProvider(context).clear(context);
            DatabaseProvider.findProvider(context).saveAll(context, list);
        }
        JSONArray beacons = config.optJSONArray("beacons");
        if (beacons != null) {
            List<BeaconData> list = new ArrayList<>();
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject b = beacons.getJSONObject(i);
                BeaconData beacon = new BeaconData();
                // uuid, major and minor are required; lat and lon default to 0 when absent.
                beacon.beaconUuid = b.getString("uuid");
                beacon.major = b.getInt("major");
                beacon.minor = b.getInt("minor");
                beacon.beaconName = b.optString("name");
                beacon.latitude = b.optDouble("lat", 0);
                beacon.longitude = b.optDouble("lon", 0);
                beacon.beaconProperty = b.optString("property");
                // The beacon's id is derived from uuid, major and minor, and each of its tags
                // refers to it.
                beacon.beaconDataId = BeaconData.key(beacon.beaconUuid, beacon.major, beacon.minor);
                beacon.tagDataList = new ArrayList<>();
                JSONArray tags = b.optJSONArray("tags");
                for (int j = 0; tags != null && j < tags.length(); j++) {
                    BeaconTagEntity tag = new BeaconTagEntity();
                    tag.beaconDataId = beacon.beaconDataId;
                    // Beacon tag ids are read as strings, unlike the integer ids of geo area tags.
                    tag.beaconTagId = tags.getJSONObject(j).getString("id");
                    tag.beaconTagName = tags.getJSONObject(j).optString("name");
                    tag.beaconKind = tags.getJSONObject(j).optString("kind");
                    beacon.tagDataList.add(tag);
                }
                list.add(beacon);
            }
            // Same replace-after-parse rule as the geo areas.
            BeaconCache.clearAll(context);
            BeaconCache.saveAll(context, list);
        }
        JSONArray wifis = config.optJSONArray("wifis");
        if (wifis != null) {
            List<WifiData> list = new ArrayList<>();
            for (int i = 0; i < wifis.length(); i++) {
                JSONObject w = wifis.getJSONObject(i);
                WifiData wifi = new WifiData();
                wifi.wifiId = w.getString("wifi_id");
                // BSSIDs are lowercased with Locale.US, so stored values match regardless of the
                // case the server sends and of the device's locale rules for letters such as i.
                wifi.bssid = w.getString("bssid").toLowerCase(Locale.US);
                wifi.ssid = w.optString("ssid");
                wifi.wifiName = w.optString("name");
                // Coordinates are kept as strings here, "" when absent.
                wifi.latitude = w.optString("lat");
                wifi.longitude = w.optString("lon");
                // visibility defaults to "1" when the entry has none.
                wifi.visibility = w.optString("visibility", "1");
                wifi.tags = new ArrayList<>();
                JSONArray tags = w.optJSONArray("tags");
                for (int j = 0; tags != null && j < tags.length(); j++) {
                    WifiTag tag = new WifiTag();
                    tag.wifiId = wifi.wifiId;
                    tag.wifiTagId = tags.getJSONObject(j).getString("id");
                    tag.wifiTagName = tags.getJSONObject(j).optString("name");
                    wifi.tags.add(tag);
                }
                list.add(wifi);
            }
            // The store is wiped and its values reset before the new list is saved.
            LocalStore.clearAll(context);
            LocalStore.resetValues(context);
            LocalStore.saveAll(context, list);
        }
        // Reached only when every present list has parsed and been saved, so a failed apply
        // records no fetch time.
        PrefsUtil.putLong(context, PREF_NAME, "pp_config_alarm_date_time", System.currentTimeMillis());
    }
}
