/*
 * Stores the library's settings in one private SharedPreferences file, as static getter and setter
 * pairs keyed by the name() of private enum constants. Most setters return without writing when
 * the context is null or the value is out of range, so bad input is dropped without an error. Most
 * getters return a fixed default when the context is null or the key was never written. Every
 * method reopens the file through getSharedPreferences, so a read sees the last committed write.
 * The custom id is also copied into PPLogger user data, which keeps the logger in step with the
 * stored value.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;

import jp.evvetro.android.logger.PPLogger;

/**
 * Has no instance state, so the preference file is the only state that calls share; the order of
 * calls matters only in that a getter returns its default until the matching setter has committed.
 */
public final class PreferenceStore {
    /**
     * Every setting lives in this one file, opened in private mode. Each write uses commit(),
     * which writes synchronously on the calling thread, and its boolean result is never checked.
     */
    private static final String PREF_NAME = "pp_settings_data";

    /**
     * A null context and an absent key both give true, so the result cannot tell "never set" apart
     * from "no context".
     */
    public static boolean getActiveNotification(Context context) {
        if (context == null) {
            return true;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(NotificationKey.PP_ACTIVE_NOTIFICATION.name(), true);
    }

    /**
     * Stores the flag as given; there is no range to check for a boolean.
     */
    public static void setActiveNotification(Context context, boolean value) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(NotificationKey.PP_ACTIVE_NOTIFICATION.name(), value)
                .commit();
    }

    /**
     * Stores any int, including 0 and negatives; this setter checks no range.
     */
    public static void setNotificationSmallIcon(Context context, int value) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(NotificationKey.PP_NOTIFICATION_SMALL_ICON.name(), value)
                .commit();
    }

    /**
     * Returns 0 until a value is stored.
     */
    public static int getNotificationSmallIcon(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(NotificationKey.PP_NOTIFICATION_SMALL_ICON.name(), 0);
    }

    public static void setNotificationLargeIcon(Context context, int value) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(NotificationKey.PP_NOTIFICATION_LARGE_ICON.name(), value)
                .commit();
    }

    public static int getNotificationLargeIcon(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(NotificationKey.PP_NOTIFICATION_LARGE_ICON.name(), 0);
    }


    /**
     * Reads the stored id first and writes only on a change, so PPLogger hears only real changes.
     * For example, with "abc" stored, setting "abc" again neither writes nor touches the logger;
     * setting "xyz" stores it and sets "exid" to "xyz"; setting null removes the key and clears
     * "exid". Setting null when nothing is stored does nothing.
     */
    public static void setCustomId(Context context, String value) {
        String oldValue = getCustomId(context);
        // Removes the key rather than storing null, so getCustomId falls back to its null default
        // afterwards.
        if(value == null && oldValue != null) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(NotificationKey.PP_CUSTOM_ID.name())
                    .commit();
            // Clears the logger's copy only after the commit, so both end up empty together.
            PPLogger.getLogger(context).setUserData("exid", null);
        }else if(value != null && !value.equals(oldValue)) {

            // The equals check above makes a repeated identical value a no-op.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(NotificationKey.PP_CUSTOM_ID.name(), value)
                    .commit();
            PPLogger.getLogger(context).setUserData("exid", value);
        }
    }

    /**
     * Returns null when unset; setCustomId relies on this null to decide whether a null argument
     * has anything to remove.
     */
    public static String getCustomId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(NotificationKey.PP_CUSTOM_ID.name(), null);
    }

    /**
     * Writes without a comparison or a logger call, unlike setCustomId; by the SharedPreferences
     * contract, passing null removes the key.
     */
    public static void setAppValue(Context context, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
               .edit()
                .putString(NotificationKey.PP_APP_VALUE.name(), value)
                .commit();
    }

    public static String getAppValue(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(NotificationKey.PP_APP_VALUE.name(), null);
    }

    /**
     * Stores the flag that getDetailLocValue reads back.
     */
    public static void setDetailLocValue(Context context, boolean value) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(NotificationKey.PP_DETAIL_LOC_VALUE.name(), value)
                .commit();
    }

    /**
     * Defaults to true when the key is absent.
     */
    public static boolean getDetailLocValue(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(NotificationKey.PP_DETAIL_LOC_VALUE.name(), true);
    }

    /**
     * Delegates to storeBoundedInt, so only 0 to 86400 inclusive is stored; for example, 90000 is
     * dropped and the old value stays.
     */
    public static void setSendIntervalWifiStart(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_WIFISTART.name(), value);
    }

    /**
     * A null context and an absent key both give 86400, the same as the upper bound that
     * storeBoundedInt accepts.
     */
    public static int getSendIntervalWifiStart(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_WIFISTART.name(), 86400);
    }

    /**
     * Same 0 to 86400 bound as the other interval setters, applied through storeBoundedInt.
     */
    public static void setSendIntervalWifiArrive(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_WIFI_ARRIVE.name(), value);
    }

    public static int getSendIntervalWifiArrive(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_WIFI_ARRIVE.name(), 86400);
    }

    public static void setSendIntervalWifiDepart(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_WIFI_DEPART.name(), value);
    }

    public static int getSendIntervalWifiDepart(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_WIFI_DEPART.name(), 86400);
    }

    /**
     * Bounded through storeBoundedInt like the other Wi-Fi interval setters.
     */
    public static void setSendIntervalWifiVisit(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_WIFI_VISIT.name(), value);
    }

    public static int getSendIntervalWifiVisit(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_WIFI_VISIT.name(), 86400);
    }

    /**
     * The key behind this pair is PP_SEND_BEACONSTART, so the method name and the key name differ;
     * renaming either side alone would split reads from writes.
     */
    public static void setSendIntervalPpsync(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_BEACONSTART.name(), value);
    }

    /**
     * Reads the same PP_SEND_BEACONSTART key that setSendIntervalPpsync writes, with a default of
     * 86400.
     */
    public static int getSendIntervalPpsync(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_BEACONSTART.name(), 86400);
    }

    public static void setSendIntervalArrive(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_ARRIVE.name(), value);
    }

    public static int getSendIntervalArrive(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_ARRIVE.name(), 86400);
    }

    public static void setSendIntervalVisit(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_VISIT.name(), value);
    }

    public static int getSendIntervalVisit(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_VISIT.name(), 86400);
    }

    public static void setSendIntervalDepart(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_DEPART.name(), value);
    }

    public static int getSendIntervalDepart(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_DEPART.name(), 86400);
    }

    /**
     * Same 0 to 86400 bound as the other interval setters.
     */
    public static void setSendIntervalImp(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_IMP.name(), value);
    }

    /**
     * Defaults to 0, unlike most interval getters, which default to 86400.
     */
    public static int getSendIntervalImp(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_IMP.name(), 0);
    }

    public static void setSendIntervalClick(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_CLICK.name(), value);
    }

    /**
     * Also defaults to 0 for a null context or an absent key.
     */
    public static int getSendIntervalClick(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_CLICK.name(), 0);
    }

    /**
     * Writes the PP_SEND_GEOAREASTART key through the shared bounded helper.
     */
    public static void setSendIntervalGeoaerastart(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_GEOAREASTART.name(), value);
    }

    public static int getSendIntervalGeoaerastart(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_GEOAREASTART.name(), 86400);
    }

    public static void setSendIntervalGeoAt(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_GEO_AT.name(), value);
    }

    public static int getSendIntervalGeoAt(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_GEO_AT.name(), 86400);
    }

    public static void setSendIntervalGeoLeft(Context context, int value) {
        storeBoundedInt(context, SendKey.PP_SEND_GEO_LEFT.name(), value);
    }

    public static int getSendIntervalGeoLeft(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_GEO_LEFT.name(), 86400);
    }

    /**
     * Has its own wider upper bound, 2592000, instead of storeBoundedInt's 86400; 100000 is stored
     * here but would be dropped by the other interval setters.
     */
    public static void setSendIntervalError(Context context, int value) {
        if (context == null) {
            return;
        }
        if (0 > value) {
            return;
        }
        if (2592000 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(SendKey.PP_SEND_ERROR.name(), value)
                .commit();
    }

    /**
     * The default, 86400, lies well inside the setter's wider range.
     */
    public static int getSendIntervalError(Context context) {
        if (context == null) {
            return 86400;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_SEND_ERROR.name(), 86400);
    }


    /**
     * Stores any int without a bound check, unlike the send interval setters.
     */
    public static void setWifiLowScanInterval(Context context, int value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), value)
                .commit();
    }

    /**
     * Defaults to 600 when unset.
     */
    public static int getWifiLowScanInterval(Context context) {
        if (context == null) {
            return 600;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), 600);
    }

    public static void setWifiHighScanInterval(Context context, int value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), value)
                .commit();
    }

    /**
     * Defaults to 60 when unset, one tenth of the low-scan default.
     */
    public static int getWifiHighScanInterval(Context context) {
        if (context == null) {
            return 60;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), 60);
    }

    /**
     * Stores the boolean with no further checks.
     */
    public static void setWifiNoCreateVisitLog(Context context, boolean value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(WifiScanKey.PP_WIFI_NO_CREATE_VISIT_LOG.name(), value)
                .commit();
    }

    /**
     * Defaults to false for a null context or an absent key.
     */
    public static boolean getWifiNoCreateVisitLog(Context context) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(WifiScanKey.PP_WIFI_NO_CREATE_VISIT_LOG.name(), false);
    }

    public static void setWifiCreateSendDetectLog(Context context, boolean value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(WifiScanKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name(), value)
                .commit();
    }

    /**
     * Returns false until a value is stored.
     */
    public static boolean getWifiCreateSendDetectLog(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(WifiScanKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name(), false);
    }

    /**
     * Accepts 0 to 86400 inclusive, like storeBoundedInt, but writes the key directly.
     */
    public static void setCreateWifiVisit(Context context, int value) {
        if (context == null) {
            return;
        }
        if (0 > value) {
            return;
        }
        if (86400 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(SendKey.PP_CREATE_WIFI_VISIT.name(), value)
                .commit();
    }

    /**
     * Defaults to 10 when the context is null or the key is absent.
     */
    public static int getCreateWifiVisit(Context context) {
        if (context == null) {
            return 10;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_CREATE_WIFI_VISIT.name(), 10);
    }
    /**
     * Same 0 to 86400 bound as setCreateWifiVisit, under the separate PP_CREATE_VISIT key.
     */
    public static void setCreateVisit(Context context, int value) {
        if (context == null) {
            return;
        }
        if (0 > value) {
            return;
        }
        if (86400 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(SendKey.PP_CREATE_VISIT.name(), value)
                .commit();
    }

    public static int getCreateVisit(Context context) {
        if (context == null) {
            return 10;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SendKey.PP_CREATE_VISIT.name(), 10);
    }

    /**
     * Rejects 0 as well as negatives, so the stored range is 1 to 600; 0 is dropped and 600 is
     * kept.
     */
    public static void setExecutionTime(Context context, int value) {
        if (context == null) {
            return;
        }
        if (0 >= value) {
            return;
        }
        if (600 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(RssiTimingKey.PP_EXECUTION_TIME.name(), value)
                .commit();
    }

    /**
     * Defaults to 5, which lies inside the setter's 1 to 600 range.
     */
    public static int getExecutionTime(Context context) {
        if (context == null) {
            return 5;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(RssiTimingKey.PP_EXECUTION_TIME.name(), 5);
    }

    /**
     * Unlike setExecutionTime, allows 0; the range is 0 to 86400.
     */
    public static void setIntervalTime(Context context, int value) {
        if (context == null) {
            return;
        }
        if (0 > value) {
            return;
        }
        if (86400 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(RssiTimingKey.PP_INTERVAL_TIME.name(), value)
                .commit();
    }

    public static int getIntervalTime(Context context) {
        if (context == null) {
            return 5;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(RssiTimingKey.PP_INTERVAL_TIME.name(), 5);
    }

    /**
     * Accepts 60 to 1800 inclusive; 59 and 1801 are both dropped without a write.
     */
    public static void setDecisionTime(Context context, int value) {
        if (context == null) {
            return;
        }
        if (60 > value) {
            return;
        }
        if (1800 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(RssiTimingKey.PP_DECISION_TIME.name(), value)
                .commit();
    }

    public static int getDecisionTime(Context context) {
        if (context == null) {
            return 60;
        }
        int decision_time = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(RssiTimingKey.PP_DECISION_TIME.name(), 60);
        // A stored value below the lower limit is reset to the limit.
        if (60 > decision_time) {
            // Goes through setDecisionTime so that the write passes the same 60 to 1800 check; the
            // repaired value makes later reads skip this branch.
            setDecisionTime(context, 60);
            return 60;
        }
        return decision_time;
    }

    /**
     * Keeps values from -100 to 0 inclusive; -101 and 1 are both dropped.
     */
    public static void setArriveRssi(Context context, int value) {
        if (context == null) {
            return;
        }
        if (- 100 > value) {
            return;
        }
        if (0 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(RssiTimingKey.PP_ARRIVE_RSSI.name(), value)
                .commit();
    }

    /**
     * Returns 1 when unset, a value the setter's -100 to 0 range never stores.
     */
    public static int getArriveRssi(Context context) {
        if (context == null) {
            return 1;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(RssiTimingKey.PP_ARRIVE_RSSI.name(), 1);
    }

    /**
     * Same -100 to 0 range as setArriveRssi.
     */
    public static void setDepartRssi(Context context, int value) {
        if (context == null) {
            return;
        }
        if (-100 > value) {
            return;
        }
        if (0 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(RssiTimingKey.PP_DEPART_RSSI.name(), value)
                .commit();
    }

    /**
     * Also defaults to 1, outside the range that setDepartRssi writes.
     */
    public static int getDepartRssi(Context context) {
        if (context == null) {
            return 1;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(RssiTimingKey.PP_DEPART_RSSI.name(), 1);
    }

    /**
     * Only a lower bound applies here, so any value of 0 or more is stored.
     */
    public static void setErrorLimitCount(Context context, int value) {
        if (context == null) {
            return;
        }
        if (0 > value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(ErrorKey.PP_ERROR_LIMIT_COUNT.name(), value)
                .commit();
    }

    /**
     * Bounded from 0 to 86400 inclusive, the same as the send interval setters.
     */
    public static void setErrorIntervalTime(Context context, int value) {
        if (context == null) {
            return;
        }
        if (0 > value) {
            return;
        }
        if (86400 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(ErrorKey.PP_ERROR_INTERVAL_TIME.name(), value)
                .commit();
    }

    /**
     * Does the null and range checks for the send interval setters, then writes the given key; a
     * value outside 0 to 86400 inclusive leaves any earlier value in place.
     */
    private static void storeBoundedInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        if (0 > value) {
            return;
        }
        if (86400 < value) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(key, value)
                .commit();
    }

    /**
     * The name() of each constant is the stored key, so renaming a constant makes the stored value
     * unreachable under the new name.
     */
    private enum NotificationKey {
        PP_ACTIVE_NOTIFICATION,
        PP_NOTIFICATION_SMALL_ICON,
        PP_NOTIFICATION_LARGE_ICON,
        PP_CUSTOM_ID,
        PP_APP_VALUE,
        PP_DETAIL_LOC_VALUE
    }

    /**
     * Besides the send intervals, holds the PP_CREATE_VISIT and PP_CREATE_WIFI_VISIT keys, which
     * setCreateVisit and setCreateWifiVisit write directly.
     */
    private enum SendKey {
        PP_CREATE_VISIT,
        PP_SEND_BEACONSTART,
        PP_SEND_ARRIVE,
        PP_SEND_VISIT,
        PP_SEND_DEPART,
        PP_SEND_IMP,
        PP_SEND_CLICK,
        PP_SEND_GEOAREASTART,
        PP_SEND_GEO_AT,
        PP_SEND_GEO_LEFT,
        PP_CREATE_WIFI_VISIT,
        PP_SEND_WIFISTART,
        PP_SEND_WIFI_ARRIVE,
        PP_SEND_WIFI_VISIT,
        PP_SEND_WIFI_DEPART,
        PP_SEND_ERROR
    }

    /**
     * These keys share the one preference file with the other enums, so constant names have to
     * stay unique across all of them.
     */
    private enum WifiScanKey {
        PP_WIFI_LOW_SCAN_INTERVAL,
        PP_WIFI_HIGH_SCAN_INTERVAL,
        PP_WIFI_NO_CREATE_VISIT_LOG,
        PP_WIFI_CREATE_SEND_DETECT_LOG
    }

    /**
     * Holds both the RSSI thresholds and the execution, interval and decision timings.
     */
    private enum RssiTimingKey {
        PP_ARRIVE_RSSI,
        PP_DEPART_RSSI,
        PP_EXECUTION_TIME,
        PP_INTERVAL_TIME,
        PP_DECISION_TIME
    }

    /**
     * Written by setErrorLimitCount and setErrorIntervalTime.
     */
    private enum ErrorKey {
        PP_ERROR_LIMIT_COUNT,
        PP_ERROR_INTERVAL_TIME
    }
}
