/*
 * Reads and writes single values in named private SharedPreferences files. Every setter saves with
 * commit, which writes synchronously and whose success result is dropped. Missing keys fall back
 * to null for strings, 0 for longs, false for booleans and the caller's default for ints.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one key of one private preference file. Without a context, reads give the
 * default and writes do nothing.
 */
public final class PrefsUtil {
    private PrefsUtil() {
    }

    /**
     * Dereferences the context, so each public method checks it for null first.
     */
    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key) {
        return context == null ? null : prefs(context, file).getString(key, null);
    }

    public static void putString(Context context, String file, String key, String value) {
        if (context != null) {
            // commit blocks the calling thread until the file is written; a read made after this
            // returns sees the new value.
            prefs(context, file).edit().putString(key, value).commit();
        }
    }

    public static int getInt(Context context, String file, String key, int defaultValue) {
        return context == null ? defaultValue : prefs(context, file).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        if (context != null) {
            prefs(context, file).edit().putInt(key, value).commit();
        }
    }

    public static long getLong(Context context, String file, String key) {
        return context == null ? 0L : prefs(context, file).getLong(key, 0L);
    }

    public static void putLong(Context context, String file, String key, long value) {
        if (context != null) {
            prefs(context, file).edit().putLong(key, value).commit();
        }
    }

    public static boolean getBoolean(Context context, String file, String key) {
        // Short-circuits: a null context gives false without opening the file.
        return context != null && prefs(context, file).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        if (context != null) {
            prefs(context, file).edit().putBoolean(key, value).commit();
        }
    }

    public static void remove(Context context, String file, String key) {
        if (context != null) {
            prefs(context, file).edit().remove(key).commit();
        }
    }
}
