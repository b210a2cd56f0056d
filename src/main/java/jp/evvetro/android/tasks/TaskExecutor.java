/*
 * Runs Runnables on named background HandlerThreads, one each for main, beacon, wifi,
 * notification, geo area and log work. Each thread is created and started on first use and kept in
 * a static field. Later posts to the same method therefore queue in order on one thread. The
 * singleton holds no state of its own.
 */
package jp.evvetro.android.tasks;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class TaskExecutor {
    /**
     * Each thread field stays null until its first post.
     */
    private static HandlerThread mainThread = null;
    private static HandlerThread beaconThread = null;
    private static HandlerThread wifiThread = null;
    private static HandlerThread notificationThread = null;
    private static HandlerThread geoAreaThread = null;
    private static HandlerThread logThread = null;
    private static TaskExecutor instance = null;

    private TaskExecutor() {
    }

    public static synchronized TaskExecutor getInstance() {
        synchronized (TaskExecutor.class) {
            if (instance == null) {
                instance = new TaskExecutor();
            }
            return instance;
        }
    }

    private static HandlerThread getWifiThread() {
        if (wifiThread == null) {
            wifiThread = new HandlerThread("ppsdk_wifi_thread");
            wifiThread.start();
        }
        return wifiThread;
    }

    private static HandlerThread getNotificationThread() {
        if (notificationThread == null) {
          notificationThread = new HandlerThread("pp_notification");
            notificationThread.start();
        }
        return notificationThread;
    }

    private static HandlerThread getLogThread() {
        if (logThread == null) {
            logThread = new HandlerThread("pp_log_create_thread");
            logThread.start();
        }
        return logThread;
    }

    /**
     * A null runnable is dropped without any signal. getLooper waits until the started thread has
     * prepared its looper.
     */
    public final void postMain(Runnable r) {
        if (mainThread == null) {
            mainThread = new HandlerThread("ppsdk_main_thread");
            mainThread.start();
        }
        Looper looper = mainThread.getLooper();
        if (!(r == null) && looper != null) {
            final Handler handler = new Handler(looper);
            handler.post(r);
        }
    }

    /**
     * Returns the result of postDelayed, which is false if the looper is quitting. The delay is in
     * milliseconds.
     */
    public final boolean postLogDelayed(Runnable r, int delayMillis) {
        Looper looper = getLogThread().getLooper();

        // If r or looper is null, exit and return false
        if ((r == null) || (looper == null)) {
            return false;
        }
        final Handler handler = new Handler(looper);

        // The task runs after the requested delay.
        return handler.postDelayed(r, delayMillis);
    }

    public final void postBeacon(Runnable r) {
        if (beaconThread == null) {
            beaconThread = new HandlerThread("ppsdk_beacon_thread");
            beaconThread.start();
        }
        Looper looper = beaconThread.getLooper();
        if (!(r == null) && looper != null) {
            final Handler handler = new Handler(looper);
            handler.post(r);
        }
    }

    public final void postWifi(Runnable r) {
        Looper looper = getWifiThread().getLooper();
        if (!(r == null) && looper != null) {
            // getWifiThread returns the same already-started thread, so the handler uses the
            // looper checked above.
            final Handler handler = new Handler(getWifiThread().getLooper());
            handler.post(r);
        }
    }

    public final void postNotification(Runnable r) {
        Looper looper = getNotificationThread().getLooper();
        if (!(r == null) && looper != null) {
            final Handler handler = new Handler(getNotificationThread().getLooper());
            handler.post(r);
        }
    }

    public final void postGeoArea(Runnable r) {
        if (geoAreaThread == null) {
            geoAreaThread = new HandlerThread("pp_geo_area_thread");
            geoAreaThread.start();
        }
        Looper looper = geoAreaThread.getLooper();
        if (!(r == null) && looper != null) {
            final Handler handler = new Handler(looper);
            handler.post(r);
        }
    }

    /**
     * Returns false for a null runnable or a failed post. It shares the log thread with
     * postLogDelayed, so tasks from both run one at a time on that thread.
     */
    public final boolean postLog(Runnable r) {
        Looper looper = getLogThread().getLooper();
        if (!(r == null) && looper != null) {
            final Handler handler = new Handler(looper);
            return handler.post(r);
        }
        return false;
    }
}
