/*
 * Shares one static map between the Bluetooth scan callback and detect(). The map goes from beacon
 * key to the strongest signal heard, and every read or write of it happens under its own lock.
 * Calls must run in order: start() clears the map, starts the scan and arms the interval alarm,
 * and detect() later stops the scan and takes a snapshot of the map. Only beacons found in
 * BeaconCache reach VisitSessions.update, which returns the visits that changed. Each change is
 * then logged through RecordStore and broadcast within the app's package. Without an enabled
 * Bluetooth adapter, start() returns before arming any alarm.
 */
package jp.evvetro.android.obfuscated.beacon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.evvetro.android.PPBeaconListener;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.cache.BeaconCache;
import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.model.BeaconData;
import jp.evvetro.android.obfuscated.model.BeaconTagEntity;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.obfuscated.model.SessionRecord;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.settings.CommonDataStore;
import jp.evvetro.android.obfuscated.settings.PreferenceStore;
import jp.evvetro.android.obfuscated.task.VisitSessions;
import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * Scans for iBeacons: start() listens for the execution time, then the interval alarm's detect()
 * stops listening and turns the registered beacons heard into visits. Each arrival and departure
 * is logged (beacon_arrive, beacon_depart) and told to the app's PPBeaconListener receivers, for
 * the beacon and for each of its tags.
 */
public final class BeaconDetector {
    /**
     * alarm() turns an action into the broadcast for PPScheduleReceiver. Each log type is written
     * both as the JSON type field and as the record's sendLogType.
     */
    public static final String ACTION_DETECT_ALARM = "beacon_detect_alarm";
    public static final String ACTION_INTERVAL_ALARM = "beacon_interval_alarm";
    public static final String LOG_TYPE_ARRIVE = "beacon_arrive";
    public static final String LOG_TYPE_DEPART = "beacon_depart";

    /**
     * Bluetooth company identifier under which the iBeacon payload sits in the advertisement's
     * manufacturer-specific data.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    /** Beacons heard since the scan started: key "UUID:major:minor" to the strongest signal. */
    private static final Map<String, Integer> heard = new HashMap<>();

    /**
     * The same callback instance goes to both startScan and stopScan, and that shared instance is
     * what lets stopScan find the running scan.
     */
    private static final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onHeard(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results take the same path as single results, one at a time.
            for (ScanResult r : results) {
                onHeard(r);
            }
        }
    };

    /**
     * Returns null when the device has no adapter or Bluetooth is off, so start() and stopScan()
     * skip the scanner instead of calling one that cannot run.
     */
    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    /** Starts listening and arms detect() after the execution time. */
    public void start(Context context) {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return;
        }
        // Clearing before the scan starts drops readings from an earlier window, so detect() sees
        // only this window's beacons.
        synchronized (heard) {
            heard.clear();
        }
        scanner.startScan(callback);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The execution time is read in seconds and turned into milliseconds on the
            // elapsed-realtime clock, and the wakeup type lets the alarm fire while the device
            // sleeps. A later start() builds an equal PendingIntent, so it replaces this pending
            // alarm.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + PreferenceStore.getExecutionTime(context) * 1000L,
                    alarm(context, ACTION_INTERVAL_ALARM));
        }
    }

    /**
     * The action is all that tells these intents apart. FLAG_UPDATE_CURRENT reuses a matching
     * PendingIntent, and FLAG_IMMUTABLE stops the receiver from changing it.
     */
    public static PendingIntent alarm(Context context, String action) {
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    /** Reads an iBeacon advertisement: the key of the beacon and its signal. */
    static void onHeard(ScanResult result) {
        // A result with no scan record, or no manufacturer data under the Apple id, is ignored.
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        // Only iBeacon frames pass. The first two bytes must be the iBeacon prefix, and 23 bytes
        // cover the prefix, the 16-byte UUID, major, minor and one trailing byte.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        StringBuilder uuid = new StringBuilder();
        // Bytes 2 to 17 become 32 upper-case hex digits, with a dash before bytes 6, 8, 10 and 12,
        // which gives the 8-4-4-4-12 UUID form.
        for (int i = 2; i < 18; i++) {
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format(Locale.US, "%02X", data[i] & 0xff));
        }
        // Major and minor are big-endian unsigned 16-bit values. The & 0xff undoes Java's signed
        // bytes: bytes 0x01, 0xFF give 256 | 255 = 511, where without the mask the result would be
        // -1.
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        String key = BeaconData.key(uuid.toString(), major, minor);
        // Only the strongest reading per beacon is kept. For example, -80 followed by -65 keeps
        // -65, and a later -90 is ignored.
        synchronized (heard) {
            Integer old = heard.get(key);
            if (old == null || result.getRssi() > old) {
                heard.put(key, result.getRssi());
            }
        }
    }

    /** Stops listening and turns what was heard into visits; returns the visits that changed. */
    public List<VisitSessions.Change> detect(Context context) {
        // The scan is stopped first so it does not keep adding readings after the snapshot.
        stopScan();
        Map<String, Integer> signals;
        // Copy and clear happen under one lock, so a callback's reading lands either in this
        // snapshot or after it, never between the two steps.
        synchronized (heard) {
            signals = new HashMap<>(heard);
            heard.clear();
        }
        int arriveRssi = PreferenceStore.getArriveRssi(context);
        Map<String, BeaconData> beacons = new HashMap<>();
        for (Map.Entry<String, Integer> e : signals.entrySet()) {
            // An arrival threshold (-100 to 0) drops weaker signals; the default 1 keeps all.
            if (arriveRssi <= 0 && e.getValue() < arriveRssi) {
                continue;
            }
            // Only beacons known to the local cache become candidates; beacons that are heard but
            // unknown drop out here.
            BeaconData beacon = BeaconCache.loadBeaconByKey(context, e.getKey());
            if (beacon != null) {
                beacons.put(e.getKey(), beacon);
            }
        }
        // VisitSessions receives the keys of every beacon counted as present now, plus the current
        // time, and returns only the sessions whose state changed.
        List<VisitSessions.Change> changes = VisitSessions.update(context, SessionRecord.TYPE_BEACON,
                beacons.keySet(), System.currentTimeMillis());
        for (VisitSessions.Change change : changes) {
            BeaconData beacon = beacons.get(change.session.typeKey);
            // A departing beacon was not heard in this window, so it is missing from beacons and
            // is loaded again by its session key. If the cache no longer has it, the change gets
            // no log and no broadcast but is still returned.
            if (beacon == null) {
                beacon = BeaconCache.loadBeaconByKey(context, change.session.typeKey);
            }
            if (beacon == null) {
                continue;
            }
            // A beacon not heard in this window, as on departure, reports signal 0.
            Integer rssi = signals.get(change.session.typeKey);
            PPiBeaconVisit visit = new PPiBeaconVisit(beacon.beaconUuid, beacon.major, beacon.minor,
                    beacon.beaconName, change.session.sessionId, change.startTime(), change.lastTime(),
                    rssi == null ? 0 : rssi);
            // Only arrive and depart events are logged; every change is broadcast whatever its
            // event.
            if (change.event == VisitSessions.EVENT_ARRIVE) {
                log(context, LOG_TYPE_ARRIVE, beacon, visit);
            } else if (change.event == VisitSessions.EVENT_DEPART) {
                log(context, LOG_TYPE_DEPART, beacon, visit);
            }
            tell(context, change.event, visit, beacon.tagDataList);
        }
        return changes;
    }

    /**
     * Broadcasts go only to the app's own package. One intent carries the visit, and each tag then
     * gets its own intent pairing that tag with the same visit, so a beacon with two tags sends
     * three broadcasts.
     */
    private static void tell(Context context, int event, PPiBeaconVisit visit, List<BeaconTagEntity> tags) {
        Intent intent = new Intent(PPBeaconListener.ACTION_BEACON);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PPBeaconListener.EXTRA_EVENT, event);
        intent.putExtra(PPBeaconListener.EXTRA_VISIT, visit);
        context.sendBroadcast(intent);
        if (tags == null) {
            return;
        }
        for (BeaconTagEntity tag : tags) {
            Intent tagIntent = new Intent(PPBeaconListener.ACTION_BEACON);
            tagIntent.setPackage(context.getPackageName());
            tagIntent.putExtra(PPBeaconListener.EXTRA_EVENT, event);
            tagIntent.putExtra(PPBeaconListener.EXTRA_TAG_VISIT,
                    new PPiBeaconTagVisit(new PPiBeaconTag(tag.beaconTagId, tag.beaconTagName, tag.beaconKind), visit));
            context.sendBroadcast(tagIntent);
        }
    }

    /**
     * Builds the JSON log and saves it as a Record through RecordStore. A JSONException is
     * reported rather than thrown, so detect() goes on with the remaining changes.
     */
    private static void log(Context context, String type, BeaconData beacon, PPiBeaconVisit visit) {
        try {
            JSONObject log = new JSONObject();
            log.put("type", type);
            log.put("beacon_uuid", beacon.beaconUuid);
            log.put("major", beacon.major);
            log.put("minor", beacon.minor);
            log.put("beacon_name", beacon.beaconName);
            List<String> tagIds = new ArrayList<>();
            if (beacon.tagDataList != null) {
                for (BeaconTagEntity tag : beacon.tagDataList) {
                    tagIds.add(tag.beaconTagId);
                }
            }
            // Tag ids are joined with '|': tags a and b give "a|b", and a beacon without tags
            // gives an empty string.
            log.put("tag_ids", android.text.TextUtils.join("|", tagIds));
            log.put("session_id", visit.getSessionId());
            log.put("rssi", visit.getRssi());
            log.put("dwell_time", visit.getDwellTime());
            // time holds the last-seen moment in epoch milliseconds, or JSON null when the visit
            // has none.
            log.put("time", visit.getLastTime() == null ? JSONObject.NULL : visit.getLastTime().getTime());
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
