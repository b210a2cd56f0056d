/*
 * Receives broadcasts and routes each one by its action string in onReceiveActionExe to one or
 * more handlers. Most handlers wrap their work in a Runnable and post it to a TaskExecutor queue
 * (main, geo-area, beacon or notification), so the broadcast callback returns before that work
 * runs. updateWiFiDetect, wifiDetectionAction and updateStartPermissions instead run on the
 * receiving thread. Queued jobs that touch schedules or beacons hold a wake lock keyed by a class
 * while they run, release it in a finally block, and report any Exception or NoClassDefFoundError
 * through ErrorReporter. The receiver has no fields, so each handler reads its settings afresh
 * through ConnectivityChecker and AppConfigPrefs.
 */
package jp.evvetro.android.tasks;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;

import java.util.Date;

import jp.evvetro.android.obfuscated.beacon.BeaconDetector;
import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.common.WakeLockHelper;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaManager;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.report.LogSender;
import jp.evvetro.android.obfuscated.settings.AppConfigPrefs;
import jp.evvetro.android.obfuscated.settings.ConnectivityChecker;
import jp.evvetro.android.obfuscated.task.BeaconTask;
import jp.evvetro.android.obfuscated.task.ScheduleTask;
import jp.evvetro.android.obfuscated.task.WifiDetectTask;
import jp.evvetro.android.obfuscated.wifiscan.WifiScanTask;
import jp.evvetro.android.wifi.service.PPWifiScanService;

/**
 * Maps system broadcasts and this app's own alarm actions to work. Most of the work is handed to
 * TaskExecutor queues, and the Wi-Fi handlers run inline.
 */
public final class PPScheduleReceiver extends BroadcastReceiver {
    /**
     * Reached only when the new Bluetooth state is STATE_ON, because the dispatcher drops every
     * other state, so Bluetooth turning off does not reach beacon setup from here.
     */
    private void bluetoothStateChanged(final Context context) {
        setUpBeaconDetection(context);
    }

    /**
     * Both steps are only posted to the main TaskExecutor queue, so this method returns at once
     * without waiting for the batch run or the alarm.
     */
    private void bootCompletedRun(Context context) {
        executeBatchScheduler(context);
        resetAppConfigAlarm(context);
    }

    /**
     * Shared by boot, time and locale changes, the schedule update action and any unmatched
     * action. The Runnable captures the Context, and the batch run happens later on the main
     * queue.
     */
    private void executeBatchScheduler(final Context context) {
        TaskExecutor.getInstance().postMain(new Runnable() {
            @Override
            public void run() {
                AlarmScheduler.getBatchScheduler(context).runBatch();
            }
        });
    }

    /**
     * When location is enabled, the schedule task is fully reset; otherwise only
     * onProvidersChanged is called. The body matches rePasteGeoArea except for that else branch.
     */
    private void locationProviderChanged(final Context context) {
        TaskExecutor.getInstance().postGeoArea(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    // The lock is acquired inside the try, so the finally release still runs if
                    // acquisition throws, in which case wakeLock is still null.
                    wakeLock = WakeLockHelper.acquire(context, ScheduleTask.class);

                    if (ConnectivityChecker.isLocationEnabled(context)) {
                        ScheduleTask.getInstance().reset(context);
                    } else {
                        ScheduleTask.getInstance().onProvidersChanged(context);
                    }
                } catch (NoClassDefFoundError e) {
                    // NoClassDefFoundError is an Error, not an Exception, so the catch below would
                    // not see it and it needs its own catch to be reported.
                    e.getMessage();
                    Logger2.debug();
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } finally {
                    WakeLockHelper.release(ScheduleTask.class, wakeLock);
                }
            }
        });
    }

    private void onDateBatchTaskCompletedAction(final Context context) {
        resetGCMRegistrationID(context);
    }

    /**
     * Compares the action against each known string in turn, and the first match wins. A null
     * action equals none of the constants, so it falls through to otherAction, as does any action
     * not listed.
     */
    private void onReceiveActionExe(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            bootCompletedRun(context);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            timeSetAndLocaleChangedActionRun(context);
        } else if ("android.intent.action.PACKAGE_REPLACED".equals(action) && intent.getDataString().matches(".*" + context.getPackageName() + ".*")) {
            replacedPackageActionRun(context);
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            locationProviderChanged(context);
        } else if ("jp.pp.android.schedulemanager.update.time".equals(action)) {
            updateScheduleManagerRun(context);
        } else if ("jp.evvetro.android.DATE_BATCH_TASK_COMPLETE_ACTION".equals(action)) {
            onDateBatchTaskCompletedAction(context);
        } else if ("jp.evvetro.android.THREE_HOUR_BATCH_TASK_COMPLETED_ACTION".equals(action)) {
            onThreeHourBatchTaskCompletedAction(context);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // -1 is the default when the extra is absent. It, and every state other than STATE_ON,
            // does nothing and does not fall through to otherAction.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON) {
                bluetoothStateChanged(context);
            }
        } else if ("beacon_detect_alarm".equals(action)) {
            startBeaconDetectionRun(context);
        } else if ("beacon_interval_alarm".equals(action)) {
            startBeaconDetectIntervalRun(context);
        } else if ("jp.evvetro.android.wifi.receiver.ALARM_ACTION".equals(action)) {
            wifiDetectionAction(context);
        } else if ("app_config_request_alarm".equals(action)) {
            reAccessAppConfigAction(context);
        } else if ("send_log_alarm".equals(action)) {
            // The log type comes from an extra and is null when the extra is absent. It is handed
            // to LogSender unchanged.
            sendLogAdjustmentAlarm(context, intent.getStringExtra("intent_key_send_log_type"));
        } else {
            otherAction(context);
        }
    }

    /**
     * Completion of the three-hour batch leads to a geo-area refresh on the geo-area queue.
     */
    private void onThreeHourBatchTaskCompletedAction(final Context context) {
        rePasteGeoArea(context);
    }

    private void otherAction(Context context) {
        executeBatchScheduler(context);
    }

    /**
     * Requests the app config again and reacts to what changed. The polygon flag is read before
     * and after requestConfig so that a change can be seen, and isUpdateNeeded is read before the
     * request. A needed update restarts the whole schedule task and takes precedence. Otherwise a
     * flip of the polygon flag, for example false before and true after, calls refresh(true) on
     * GeoAreaManager. If neither holds, nothing more happens.
     */
    private void reAccessAppConfigAction(final Context context) {
        TaskExecutor.getInstance().postMain(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    wakeLock = WakeLockHelper.acquire(context, AppConfigManager.class);

                    boolean isPolygonBefore = AppConfigPrefs.isGeoareaPolygonEnabled(context);
                    boolean needSchedulerRefresh = AppConfigManager.getInstance(context).isUpdateNeeded();
                    AppConfigManager.getInstance(context).requestConfig();
                    boolean isPolygonAfter = AppConfigPrefs.isGeoareaPolygonEnabled(context);
                    if (needSchedulerRefresh) {
                        ScheduleTask.getInstance().restart(context);
                    } else if (isPolygonBefore != isPolygonAfter) {
                        GeoAreaManager.getInstance(context).refresh(isPolygonAfter);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger2.debug();
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } finally {
                    WakeLockHelper.release(AppConfigManager.class, wakeLock);
                }
            }
        });
    }

    /**
     * Works like locationProviderChanged, but the location-off branch calls onGeoAreaRefresh. It
     * runs on the geo-area queue under the ScheduleTask wake lock.
     */
    private void rePasteGeoArea(final Context context) {
        TaskExecutor.getInstance().postGeoArea(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    wakeLock = WakeLockHelper.acquire(context, ScheduleTask.class);

                    if (ConnectivityChecker.isLocationEnabled(context)) {
                        ScheduleTask.getInstance().reset(context);
                    } else {
                        ScheduleTask.getInstance().onGeoAreaRefresh(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger2.debug();
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } finally {
                    WakeLockHelper.release(ScheduleTask.class, wakeLock);
                }
            }
        });
    }

    /**
     * Runs after this app is replaced. updateStartPermissions runs synchronously first, and the
     * alarm, registration and app-config steps are then only queued.
     */
    private void replacedPackageActionRun(Context context) {
        updateStartPermissions(context);
        updateBatchAlarm(context);
        resetGCMRegistrationID(context);
        resetAppConfigAlarm(context);
    }

    /**
     * Fetches AppConfigManager through getInstance(context) each time and reschedules its alarm on
     * the main queue.
     */
    private void resetAppConfigAlarm(final Context context) {
        TaskExecutor.getInstance().postMain(new Runnable() {
            @Override
            public void run() {
                AppConfigManager.getInstance(context).scheduleAlarm();
            }
        });
    }

    /**
     * Posts to the notification queue rather than the main queue that the alarm handlers use.
     */
    private void resetGCMRegistrationID(final Context context) {
        TaskExecutor.getInstance().postNotification(new Runnable() {
            public void run() {
                GcmRegistrar.resetRegistration(context);
            }
        });
    }

    private void sendLogAdjustmentAlarm(final Context context, final String type) {
        TaskExecutor.getInstance().postMain(new Runnable() {
            @Override
            public void run() {
                LogSender.getInstance(context).send(type);
            }
        });
    }

    /**
     * Starts or stops BeaconTask based only on isBeaconEnabled. Unlike the two alarm handlers
     * below, it does not check the Wi-Fi or beacon allow flags before starting.
     */
    private void setUpBeaconDetection(final Context context) {
        TaskExecutor.getInstance().postBeacon(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    wakeLock = WakeLockHelper.acquire(context, BeaconDetector.class);

                    if (ConnectivityChecker.isBeaconEnabled(context)) {
                        BeaconTask.getInstance().start(context);
                    } else {
                        BeaconTask.getInstance().stop(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger2.debug();
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } finally {
                    WakeLockHelper.release(BeaconDetector.class, wakeLock);
                }
            }
        });
    }

    /**
     * Checks three gates in order: Wi-Fi allowed, beacon enabled, beacon allowed. The first gate
     * that fails stops BeaconTask and returns, and the finally block still releases the wake lock.
     * Only when all three pass is a new BeaconDetector created and detect called.
     */
    private void startBeaconDetectIntervalRun(final Context context) {
        TaskExecutor.getInstance().postBeacon(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    wakeLock = WakeLockHelper.acquire(context, BeaconDetector.class);

                    if (!ConnectivityChecker.isWifiAllowed(context)) {
                        BeaconTask.getInstance().stop(context);
                        return;
                    } else if (!ConnectivityChecker.isBeaconEnabled(context)) {
                        BeaconTask.getInstance().stop(context);
                        return;
                    } else if (!ConnectivityChecker.isBeaconAllowed(context)) {
                        BeaconTask.getInstance().stop(context);
                        return;
                    }

                    BeaconDetector beacon = new BeaconDetector();

                    // A failure inside detect is reported here and does not reach the outer catch,
                    // so the outer handlers only see failures from the gates or from construction.
                    try {
                        beacon.detect(context);
                    } catch (Exception e) {
                        ErrorReporter.report(context, ExceptionFormatter.format(e));
                    }
                    WakeLockHelper.release(BeaconDetector.class, null);
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger2.debug();
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } finally {
                    WakeLockHelper.release(BeaconDetector.class, wakeLock);
                }
            }
        });
    }

    /**
     * Uses the same three gates as the interval handler but calls start on a fresh BeaconDetector
     * instead of detect.
     */
    private void startBeaconDetectionRun(final Context context) {
        TaskExecutor.getInstance().postBeacon(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = null;
                try {
                    wakeLock = WakeLockHelper.acquire(context, BeaconDetector.class);

                    if (!ConnectivityChecker.isWifiAllowed(context)) {
                        BeaconTask.getInstance().stop(context);
                        return;
                    } else if (!ConnectivityChecker.isBeaconEnabled(context)) {
                        BeaconTask.getInstance().stop(context);
                        return;
                    } else if (!ConnectivityChecker.isBeaconAllowed(context)) {
                        BeaconTask.getInstance().stop(context);
                        return;
                    }

                    BeaconDetector beacon = new BeaconDetector();

                    try {
                        beacon.start(context);
                    } catch (Exception e) {
                        ErrorReporter.report(context, ExceptionFormatter.format(e));
                    }
                    WakeLockHelper.release(BeaconDetector.class, null);
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger2.debug();
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } catch (Exception e) {
                    ErrorReporter.report(context, ExceptionFormatter.format(e));
                } finally {
                    WakeLockHelper.release(BeaconDetector.class, wakeLock);
                }
            }
        });
    }

    /**
     * A time or locale change re-derives all time-based work. The first three calls only post
     * work, while updateWiFiDetect runs to completion before this method returns.
     */
    private void timeSetAndLocaleChangedActionRun(Context context) {
        executeBatchScheduler(context);
        updateBatchAlarm(context);
        setUpBeaconDetection(context);
        updateWiFiDetect(context);
    }

    private void updateBatchAlarm(final Context context) {
        TaskExecutor.getInstance().postMain(new Runnable() {
            @Override
            public void run() {
                // new Date() is evaluated when the queued job runs, not when the broadcast
                // arrived.
                AlarmScheduler.setAlarm(context, new Date());
            }
        });
    }

    private void updateScheduleManagerRun(Context context) {
        executeBatchScheduler(context);
    }

    /**
     * For each of the four flags, a flag that already reads true is written back as true, and a
     * flag that reads false is left untouched.
     */
    private void updateStartPermissions(Context context) {
        if (ConnectivityChecker.isBeaconAllowed(context)) {
            ConnectivityChecker.setBeaconAllowed(context, true);
        }
        if (ConnectivityChecker.isWifiAllowed(context)) {
            ConnectivityChecker.setWifiAllowed(context, true);
        }
        if (ConnectivityChecker.isGeoAreaAllowed(context)) {
            ConnectivityChecker.setGeoAreaAllowed(context, true);
        }
        if (ConnectivityChecker.isWifiDetectAllowed(context)) {
            ConnectivityChecker.setWifiDetectAllowed(context, true);
        }
    }

    /**
     * Runs on the receiving thread and does nothing unless Wi-Fi detection is enabled. If
     * detection is not allowed, runDetection is called. If it is allowed and not in scan mode,
     * WifiScanTask starts. If it is allowed and in scan mode, runDetection is called. Only
     * Exception is caught here, so an Error propagates to the caller after the finally release.
     */
    private void updateWiFiDetect(final Context context) {
        PowerManager.WakeLock wakeLock = null;
        try {
            wakeLock = WakeLockHelper.acquire(context, PPWifiScanService.class);

            if (ConnectivityChecker.isWifiDetectEnabled(context)) {
                if (!ConnectivityChecker.isWifiDetectAllowed(context)) {
                    WifiDetectTask.getInstance().runDetection(context);
                } else if (!ConnectivityChecker.isWifiScanMode(context)) {
                    WifiScanTask.getInstance().start(context);
                } else {
                    WifiDetectTask.getInstance().runDetection(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        } finally {
            WakeLockHelper.release(PPWifiScanService.class, wakeLock);
        }
    }

    /**
     * Handles the Wi-Fi alarm inside the receiver callback. In scan mode it runs detection;
     * otherwise it asks WifiScanTask for a scan. The wake lock is held only for the length of this
     * call.
     */
    private void wifiDetectionAction(final Context context) {
        PowerManager.WakeLock wakeLock = null;
        try {
            wakeLock = WakeLockHelper.acquire(context, PPWifiScanService.class);

            if (ConnectivityChecker.isWifiScanMode(context)) {
                WifiDetectTask.getInstance().runDetection(context);
            } else {
                WifiScanTask.getInstance().scan(context);
            }
        } catch (NoClassDefFoundError e) {
            e.getMessage();
            Logger2.debug();
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        } catch (Exception e) {
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        } finally {
            WakeLockHelper.release(PPWifiScanService.class, wakeLock);
        }
    }

    /**
     * Returns as soon as dispatch finishes. Handlers that post to TaskExecutor complete later,
     * outside this callback.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        onReceiveActionExe(context, intent);
    }
}
