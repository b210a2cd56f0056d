/*
 * Thin helpers over the default SharedPreferences, always opened from the application context.
 * Writes use commit, so they are finished when the method returns. Integers are stored as strings
 * and objects as JSON strings, so they are read back through getInt2 and getObject.
 */
package com.quatefen.sdk_common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefsUtil {
	private static final String TAG = "m";
	
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	public static String getString(Context context, String key) {
		return getStringOrDefault(context, key, "");
	}
	
	public static String getStringOrDefault(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}
	
	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static int getInt2(Context context, String key, int def) {
		try {
            // Reads the string form written by putInt: 7 is stored as "7" and parsed back to 7,
            // and unparsable text returns def. If the key holds a real int, getString throws
            // ClassCastException and getInt is used instead.
            return Integer.parseInt(getPrefs(context).getString(key, String.valueOf(def)));
        } catch (ClassCastException e) {
            // fallback
            return getPrefs(context).getInt(key, def);
        } catch (NumberFormatException e) {
			return def;
		}
	}
	
	public static void putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(key, String.valueOf(value));
		editor.commit();
	}
	
	public static void remove(Context context, String key){
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.remove(key);
		editor.commit();
	}
	
	public static void putObject(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(key, JsonUtils.toJson(value));
		editor.commit();
	}
	
	public static <T> T getObject(Context context, String key, Class<T> valueType) {
		String json = getString(context, key);
		// A missing key gives "" from getString, so both a missing and an empty value return null
		// without parsing.
		return TextUtils.isEmpty(json) ? null : JsonUtils.fromJson(json, valueType);
	}
	
}
