/*
 * Reads the latest Wi-Fi scan results, keeps the BSSIDs found in the local access-point store, and
 * passes their keys to VisitSessions as Wi-Fi sightings. Each arrival or departure it gets back
 * becomes one or two JSON log records in RecordStore, which LogSender later sends; sightings make
 * no log but are still returned. runDetection and the session update are both synchronized, so
 * scans are handled one at a time.
 */
package jp.evvetro.android.obfuscated.task;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.cache.LocalStore;
import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.obfuscated.model.SessionRecord;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.model.WifiTag;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.settings.CommonDataStore;
import jp.evvetro.android.obfuscated.settings.PreferenceStore;

/**
 * Matches the device's Wi-Fi scan results against the registered access points and logs the
 * visits: wifi_arrive when one is first seen, wifi_depart (and wifi_visit for a long enough stay)
 * when it has gone.
 */
public final class WifiDetectTask {
    public static final String LOG_TYPE_ARRIVE = "wifi_arrive";
    public static final String LOG_TYPE_DEPART = "wifi_depart";
    public static final String LOG_TYPE_VISIT = "wifi_visit";

    private static WifiDetectTask instance;

    private WifiDetectTask() {
    }

    public static synchronized WifiDetectTask getInstance() {
        if (instance == null) {
            instance = new WifiDetectTask();
        }
        return instance;
    }

    /** Returns the visits that changed. */
    public synchronized List<VisitSessions.Change> runDetection(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = null;
        try {
            // No WifiManager gives no results; a SecurityException is reported and also treated as
            // an empty scan, which lets stored Wi-Fi visits depart.
            results = wm == null ? null : wm.getScanResults();
        } catch (SecurityException e) {
            ErrorReporter.report(context, e.toString());
        }
        List<String> bssids = new ArrayList<>();
        if (results != null) {
            for (ScanResult r : results) {
                if (!TextUtils.isEmpty(r.BSSID)) {
                    // Lower-cased so that the store is searched with one casing, whatever case the
                    // platform reports.
                    bssids.add(r.BSSID.toLowerCase(Locale.US));
                }
            }
        }
        HashMap<String, WifiData> found = LocalStore.findAllById(context, bssids);
        if (found == null) {
            found = new HashMap<>();
        }
        long now = System.currentTimeMillis();
        // The keys of the found map, not the raw BSSIDs, become session keys, so an access point
        // missing from the store never starts a visit.
        List<VisitSessions.Change> changes = VisitSessions.update(context, SessionRecord.TYPE_WIFI, found.keySet(), now);
        for (VisitSessions.Change change : changes) {
            if (change.event == VisitSessions.EVENT_SIGHTING) {
                continue;
            }
            WifiData wifi = found.get(change.session.typeKey);
            if (wifi == null) {
                // A departed access point was not in this scan, so it is fetched again by its key;
                // if the store no longer has it, wifi stays null and the log lacks bssid, name and
                // tags.
                HashMap<String, WifiData> byId = LocalStore.findAllByKey(context, Collections.singletonList(change.session.typeKey));
                wifi = byId == null ? null : byId.get(change.session.typeKey);
            }
            // Last minus start time; a departure keeps its last sighting time, so a visit started
            // at 10:00 and last seen at 10:20 dwells 1200000 ms. Unparseable times give 0.
            long dwell = change.lastTime() == null || change.startTime() == null ? 0L
                    : change.lastTime().getTime() - change.startTime().getTime();
            if (change.event == VisitSessions.EVENT_ARRIVE) {
                log(context, LOG_TYPE_ARRIVE, change.session, wifi, 0L);
            } else {
                log(context, LOG_TYPE_DEPART, change.session, wifi, dwell);
                // A visit log needs the suppressing setting off and a dwell of at least the visit
                // time in seconds: with 600 s, the 1200000 ms dwell above qualifies.
                if (!PreferenceStore.getWifiNoCreateVisitLog(context)
                        && dwell >= PreferenceStore.getCreateWifiVisit(context) * 1000L) {
                    log(context, LOG_TYPE_VISIT, change.session, wifi, dwell);
                }
            }
        }
        return changes;
    }

    private static void log(Context context, String type, SessionRecord session, WifiData wifi, long dwell) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", type);
            log.put("wifi_id", session.typeKey);
            if (wifi != null) {
                log.put("bssid", wifi.bssid);
                log.put("wifi_name", wifi.wifiName);
                List<String> tagIds = new ArrayList<>();
                if (wifi.tags != null) {
                    for (WifiTag tag : wifi.tags) {
                        if (tag.wifiTagId != null) {
                            tagIds.add(tag.wifiTagId);
                        }
                    }
                }
                // Non-null tag ids joined with a bar: tags a, null, b give a|b.
                log.put("tag_ids", TextUtils.join("|", tagIds));
            }
            log.put("session_id", session.sessionId);
            log.put("start_time", session.startTime);
            log.put("time", session.lastUpdateTime);
            log.put("dwell_time", dwell);
            // String.valueOf writes a null id as the text null instead of leaving the field out.
            log.put("uuid", String.valueOf(CommonDataStore.getUuid(context)));
            Record record = new Record();
            record.sendLog = log.toString();
            record.sendLogType = type;
            RecordStore.save(context, record);
        } catch (JSONException e) {
            ErrorReporter.report(context, e.toString());
        }
    }
}
