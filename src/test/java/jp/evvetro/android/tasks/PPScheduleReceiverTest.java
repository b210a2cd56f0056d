/*
 * Drives the SDK's Wi-Fi and beacon detection end to end through broadcasts to PPScheduleReceiver,
 * the way the SDK's alarms would deliver them. Each test applies a configuration listing one
 * registered access point or beacon, feeds Robolectric's Wi-Fi or Bluetooth LE shadow one matching
 * and one non-matching signal, fires the alarm actions, and reads the stored visit logs back from
 * RecordStore. The beacon test also registers a PPBeaconListener receiver and checks what it
 * hears, and that the scan callback is gone after the interval alarm.
 */
package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.evvetro.android.PPBeaconListener;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.beacon.BeaconDetector;
import jp.evvetro.android.obfuscated.cache.RecordStore;
import jp.evvetro.android.obfuscated.model.Record;
import jp.evvetro.android.obfuscated.task.WifiDetectTask;
import jp.evvetro.android.obfuscated.wifiscan.WifiScanTask;

/**
 * The SDK's alarms reach PPScheduleReceiver; a Wi-Fi scan result and a beacon advertisement go
 * through to their visit logs, and the app's beacon listener hears the visit and its tag.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class) // the SDK alone, without the app's own start of it
public class PPScheduleReceiverTest {

    /**
     * Keeps only beacon and tag arrivals; the sighting and departure callbacks are left empty
     * because the test checks arrivals alone.
     */
    static class BeaconRecorder extends PPBeaconListener {
        final List<PPiBeaconVisit> arrived = new ArrayList<>();
        final List<PPiBeaconTagVisit> tagArrived = new ArrayList<>();

        @Override
        public void onBeaconArrive(Context context, PPiBeaconVisit beaconVisit) {
            arrived.add(beaconVisit);
        }

        @Override
        public void onBeaconSighting(Context context, PPiBeaconVisit beaconVisit) {
        }

        @Override
        public void onBeaconDepart(Context context, PPiBeaconVisit beaconVisit) {
        }

        @Override
        public void onBeaconTagArrive(Context context, PPiBeaconTagVisit beaconTagVisit) {
            tagArrived.add(beaconTagVisit);
        }

        @Override
        public void onBeaconTagSighting(Context context, PPiBeaconTagVisit beaconTagVisit) {
        }

        @Override
        public void onBeaconTagDepart(Context context, PPiBeaconTagVisit beaconTagVisit) {
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = SdkTestSupport.grantPermissions();
        // Set before startSdk() so the SDK already sees LE support and an enabled adapter when it
        // starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SdkTestSupport.startSdk(app);
    }

    /**
     * Sends the action straight to PPScheduleReceiver, idles the main looper so the receiver runs,
     * then drains the SDK threads it posted to; once this returns, the resulting logs are stored.
     */
    private void alarm(String action) throws InterruptedException {
        Intent intent = new Intent(app, PPScheduleReceiver.class);
        intent.setAction(action);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        SdkTestSupport.drain();
    }

    /**
     * Each record keeps its log as JSON text in sendLog.
     */
    private static JSONObject log(Record record) throws Exception {
        return new JSONObject(record.sendLog);
    }

    @Test
    public void wifiScanResult_becomesAnArrivalLogOnlyForARegisteredAccessPoint() throws Exception {
        // One registered access point, whose BSSID is written in upper case.
        AppConfigManager.getInstance(app).applyConfig(new JSONObject("{wifi_scan_mode:true, wifis:["
                + "{wifi_id:'W1', bssid:'AA:BB:CC:DD:EE:01', ssid:'shop', name:'Shop', lat:'35.68', lon:'139.76',"
                + " tags:[{id:'T1', name:'shop'}]}]}"));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The scan holds the registered access point with its BSSID in lower case, plus one
        // unregistered access point; the single W1 arrival below shows the match ignores letter
        // case and skips the unknown one.
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("shop", "aa:bb:cc:dd:ee:01", "", -50, 2412),
                ShadowScanResult.newInstance("other", "aa:bb:cc:dd:ee:99", "", -40, 2412)));

        alarm(WifiScanTask.ACTION_WIFI_ALARM);

        List<Record> arrivals = RecordStore.loadByKey(app, WifiDetectTask.LOG_TYPE_ARRIVE);
        assertEquals(1, arrivals.size());
        JSONObject arrival = log(arrivals.get(0));
        assertEquals("W1", arrival.getString("wifi_id"));
        // The single tag's id comes back as the whole tag_ids string.
        assertEquals("T1", arrival.getString("tag_ids"));

        // Seen again at the next scan: the same visit goes on, no second arrival.
        alarm(WifiScanTask.ACTION_WIFI_ALARM);
        // The second scan sees the same access point, so the visit goes on and the arrival count
        // stays at one.
        assertEquals(1, RecordStore.loadByKey(app, WifiDetectTask.LOG_TYPE_ARRIVE).size());
    }

    @Test
    public void beaconAdvertisement_becomesAVisitHeardByTheListener() throws Exception {
        AppConfigManager.getInstance(app).applyConfig(new JSONObject("{beacons:["
                + "{uuid:'e2c56db5-dffb-48d2-b060-d0f5a71096e0', major:1, minor:2, name:'Entrance',"
                + " tags:[{id:'B1', name:'entrance', kind:'shop'}]}]}"));
        BeaconRecorder recorder = new BeaconRecorder();
        IntentFilter filter = new IntentFilter(PPBeaconListener.ACTION_BEACON);
        // API 33 added the export flags for receivers registered at runtime; NOT_EXPORTED limits
        // this one to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(recorder, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(recorder, filter);
        }

        // The detect alarm starts an LE scan, so exactly one scan callback must then be registered
        // with the shadow scanner.
        alarm(BeaconDetector.ACTION_DETECT_ALARM);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Copied into a list so it can be indexed, and so it stays usable after the scan stops and
        // the shadow's set changes.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        // The registered beacon, and one with another minor that is not registered.
        callbacks.get(0).onScanResult(1, advertisement(2, -60));
        // Minor 3 has the stronger signal but is not in the configuration, so it must not produce
        // an arrival.
        callbacks.get(0).onScanResult(1, advertisement(3, -55));

        // The interval alarm turns the results gathered since the detect alarm into visits; the
        // last assertion checks that the scan was also stopped.
        alarm(BeaconDetector.ACTION_INTERVAL_ALARM);

        List<Record> arrivals = RecordStore.loadByKey(app, BeaconDetector.LOG_TYPE_ARRIVE);
        assertEquals(1, arrivals.size());
        JSONObject arrival = log(arrivals.get(0));
        assertEquals(2, arrival.getInt("minor"));
        assertEquals("B1", arrival.getString("tag_ids"));
        // The arrival keeps the signal strength of the registered beacon's advertisement, -60.
        assertEquals(-60, arrival.getInt("rssi"));
        assertEquals(1, recorder.arrived.size());
        assertEquals(2, recorder.arrived.get(0).getMinor());
        assertEquals(1, recorder.tagArrived.size());
        assertEquals("B1", recorder.tagArrived.get(0).getPPiBeaconTag().getTagId());
        assertEquals("shop", recorder.tagArrived.get(0).getPPiBeaconTag().getTagKind());
        // No scan callback is left after the interval alarm.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** An iBeacon advertisement of UUID e2c56db5-... with major 1. */
    private ScanResult advertisement(int minor, int rssi) throws Exception {
        // Builds the 30 advertisement bytes in order and lets the platform parse them, so the
        // ScanRecord has the same form a real scan would produce.
        byte[] uuid = {(byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
                (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0};
        byte[] bytes = new byte[30];
        int i = 0;
        bytes[i++] = 0x02; bytes[i++] = 0x01; bytes[i++] = 0x06;
        bytes[i++] = 0x1A; bytes[i++] = (byte) 0xFF; bytes[i++] = 0x4C; bytes[i++] = 0x00;
        bytes[i++] = 0x02; bytes[i++] = 0x15;
        for (byte b : uuid) {
            bytes[i++] = b;
        }
        bytes[i++] = 0x00; bytes[i++] = 0x01;
        // Minor, high byte first: minor 2 gives 0x00 then 0x02.
        bytes[i++] = (byte) (minor >> 8); bytes[i++] = (byte) minor;
        // The last byte fills index 29: 9 header bytes, 16 UUID bytes, 2 major and 2 minor bytes
        // bring i to 29.
        bytes[i] = (byte) 0xC5;
        // parseFromBytes is hidden from the public API, so it is reached by reflection.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        // The cast to Object passes the array as the single argument instead of spreading it as
        // varargs.
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) bytes);
        // The same device address and a timestamp of 0 are used for every advertisement; only the
        // minor and signal strength differ.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                record, rssi, 0L);
    }
}
