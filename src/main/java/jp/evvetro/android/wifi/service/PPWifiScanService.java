/*
 * A started service that runs one Wi-Fi detection per request. onCreate registers for scan-result
 * broadcasts, and onStartCommand asks WifiManager for a scan. When results arrive, or the scan
 * could not be started, detectAndStop posts WifiDetectTask.runDetection to the Wi-Fi thread and
 * then stops the service for the latest start id. onDestroy unregisters the receiver that onCreate
 * registered.
 */
package jp.evvetro.android.wifi.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.task.WifiDetectTask;
import jp.evvetro.android.tasks.TaskExecutor;

/**
 * Runs one Wi-Fi scan: asks for it, waits for the results, hands them to WifiDetectTask on the
 * SDK's Wi-Fi thread and stops. When the system refuses the scan, the results it already has are
 * used.
 */
public class PPWifiScanService extends Service {
    /**
     * Fires on any scan-results broadcast while the service is alive, including those for scans
     * other apps requested.
     */
    private final BroadcastReceiver resultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            detectAndStop();
        }
    };

    /**
     * The most recent start id; stopSelf with it stops the service only if no newer start has
     * arrived in the meantime.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(resultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean started = false;
        try {
            // startScan returns false when the system refuses or throttles the scan, and throws
            // SecurityException without permission. Both cases fall through to detection on the
            // results the system already holds.
            started = wm != null && wm.startScan();
        } catch (SecurityException e) {
            ErrorReporter.report(this, e.toString());
        }
        if (!started) {
            detectAndStop();
        }
        // Not restarted after the process is killed; the next scan needs a new start.
        return START_NOT_STICKY;
    }

    private void detectAndStop() {
        final Context context = getApplicationContext();
        // Captured now, so the posted task stops the start that triggered it even if lastStartId
        // changes before it runs.
        final int startId = lastStartId;
        TaskExecutor.getInstance().postWifi(new Runnable() {
            @Override
            public void run() {
                try {
                    WifiDetectTask.getInstance().runDetection(context);
                } catch (Exception e) {
                    ErrorReporter.report(context, e.toString());
                }
                // Runs even when detection threw, so the service does not stay alive after a
                // failed run.
                stopSelf(startId);
            }
        });
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(resultsReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; it cannot be bound.
        return null;
    }
}
