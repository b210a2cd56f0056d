/*
 * Stores app-wide calendar settings in one private SharedPreferences file. The file is opened
 * lazily by getPreferences once init has supplied a context, and is read and written through the
 * get/put helpers inherited from CachedPreferences. The active and primary calendar getters fall
 * back to the repository's main calendar when nothing is stored, and write the result back so
 * later reads come from storage. Per-calendar notification flags and refill settings are kept
 * under keys built from a prefix plus an id or a setting key.
 */
package com.quatefen.open.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.refill.IRefillSetting;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ProviderPreferences;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 全般設定ユーティリティクラス
 */
public class GeneralSettings extends CachedPreferences implements SettingTypes {
	/**
	 * Log tag used only for the debug message printed when no main calendar can be found.
	 */
	private static String TAG = "e";

	/**
	 * シングルトンインスタンスホルダー
	 */
    private static class InstanceHolder {
        /**
         * The JVM initializes InstanceHolder once, on the first getInstance call; the instance has
         * no context until init runs.
         */
        private static final GeneralSettings INSTANCE = new GeneralSettings();
    }
    public static GeneralSettings getInstance() {
        return InstanceHolder.INSTANCE;
    }

	// 設定ID

	/** プリファレンス名 */
	public static final String QUATEFEN_PREFS_NAME = "quatefen_general_setting";
	/** アクティブなカレンダーの ID */
	public static final String ACTIVE_CALENDAR_ID = "active_calendar_id";
	/** アクティブなカレンダーの所属サービス ID */
	public static final String ACTIVE_CALENDAR_SERVICE_ID = "active_calendar_service_id";
	/** アクティブなGoogleカレンダーの ID */
	public static final String ACTIVE_GOOGLE_CALENDAR_ID = "active_google_calendar_id";
	/** プライマリカレンダーの ID */
	public static final String PRIMARY_CALENDAR_ID = "primary_calendar_id";
	/** プライマリカレンダーの所属サービス ID */
	public static final String PRIMARY_CALENDAR_SERVICE_ID = "primary_calendar_service_id";
	/** カレンダーごとの通知設定のプレフィクス */
	public static final String CALENDAR_NOTIFICATION_PREFIX = "calendar_notification_";

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private GeneralSettings() {
	}

	/** アプリケーションコンテキスト */
	private Context context = null;
	/** プリファレンスキャッシュ */
	private final LinkedHashMap<String, SharedPreferences> preferencesCache = new LinkedHashMap<String, SharedPreferences>(8, 0.75f) {
		// Evicts the eldest entry once a ninth is put, capping the cache at eight; the only key
		// ever put is QUATEFEN_PREFS_NAME.
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > 8;
		}
	};

	/**
	 * コンテキストをセットする。アプリケーションコンテキストを推奨する。
	 * @param context アプリケーションコンテキスト
	 */
	public void init(Context context) {
		// Keeps the application context rather than the caller's context, so the singleton holds
		// no Activity.
		this.context = context.getApplicationContext();
	}

	@Override
	protected SharedPreferences getPreferences() {
		// Before init there is no context to open the file with, so callers get null instead of an
		// exception.
		if (context == null) {
			return null;
		}
		SharedPreferences src = preferencesCache.get(QUATEFEN_PREFS_NAME);
		if (src == null) {
			// Double-checked: the second lookup inside the lock stops two threads that both missed
			// from each opening and caching the file. The monitor is ProviderPreferences.class, so
			// this also serializes with any code locking that class.
			synchronized (ProviderPreferences.class) {
				src = preferencesCache.get(QUATEFEN_PREFS_NAME);
				if (src == null) {
					src = context.getSharedPreferences(QUATEFEN_PREFS_NAME, Context.MODE_PRIVATE);
					preferencesCache.put(QUATEFEN_PREFS_NAME, src);
				}
			}
		}
		return src;
	}

	/**
	 * プリファレンスオブジェクトを取得する。
	 * @param scope 保存スコープ(未使用)
	 */
	@Override
	protected SharedPreferences getPreferences(PrefScope scope) {
		// The scope is ignored, so every scope maps to the same general settings file.
		return getPreferences();
	}

	/**
	 * プリファレンスオブジェクトから項目値を取得する。
	 * @param key 項目キー
	 */
	@Deprecated
	public Integer getIntegerSetting(String key) {
		// An absent key gives null, so callers can tell an unset key from a stored value; -1 is
		// only the default handed to getInt after contains reported the key.
		SharedPreferences pref = getPreferences();
		if (!contains(pref, key)) {
			return null;
		} else {
			return getInt(pref, key, -1);
		}
	}

	/**
	 * プリファレンスオブジェクトから項目値を取得する。
	 * @deprecated {@link #getString(String, String)}を使用する。
	 * @param key 項目キー
	 */
	@Deprecated
	public String getStringSetting(String key) {
		// Same pattern as getIntegerSetting: null when absent, otherwise the stored string, with
		// an empty string as getString's default.
		SharedPreferences pref = getPreferences();
		if (!contains(pref, key)) {
			return null;
		} else {
			return getString(pref, key, "");
		}
	}

	/**
	 * アクティブなプライマリカレンダーの識別データを取得する。
	 * @return 識別データ。存在しない場合、または取得に失敗した場合、null を返す。
	 */
	public CalendarId getActiveCalendarId() {
		// A stored pair counts only when the type is non-empty and the id is zero or more, with -1
		// marking a missing id. For example, a type with id -1 goes into the fallback below.
		String type = getString(ACTIVE_CALENDAR_SERVICE_ID, null);
		long calendarId = getLong(ACTIVE_CALENDAR_ID, -1l);
		if (TextUtils.isEmpty(type) || calendarId < 0) {
			// Re-reads under the class lock, so a caller that waited on the lock checks storage
			// again before querying the repository.
			synchronized (GeneralSettings.class) {
				type = getString(ACTIVE_CALENDAR_SERVICE_ID, null);
				calendarId = getLong(ACTIVE_CALENDAR_ID, -1l);
				if (TextUtils.isEmpty(type) || calendarId < 0) {
					// Fallback: the repository's main calendar becomes the active one and is
					// persisted. A null calendar, or one without a row id, returns null and stores
					// nothing.
					QuatefenContract.Calendar calendar = CalendarRepository.findMainCalendar(context);
					if (calendar == null || calendar.rowId == null) {
						if (AppBuildConfig.debugEnabled) {
							Log.d(TAG, "Failed to find main calendar.");
						}
						return null;
					} else {
						type = calendar.type;
						calendarId = calendar.rowId;
						setActiveCalendarId(new CalendarId(calendar));
					}
				}
			}
		}
		return new CalendarId(type, calendarId);
	}
	/**
	 * アクティブなプライマリカレンダーの識別データを保存する。
	 * @param calendarId 識別データ。null を指定した場合、識別データを削除する。
	 */
	public void setActiveCalendarId(CalendarId calendarId) {
		// Null clears both keys together, so the next getActiveCalendarId call repeats the
		// repository fallback.
		if (calendarId == null) {
			remove(ACTIVE_CALENDAR_SERVICE_ID);
			remove(ACTIVE_CALENDAR_ID);
		} else {
			putString(ACTIVE_CALENDAR_SERVICE_ID, calendarId.type.value());
			putLong(ACTIVE_CALENDAR_ID, calendarId.calendarValue);
		}
	}

	/**
	 * アクティブなGoogleカレンダーの識別データを取得する。
	 * @return 識別データ。存在しない場合、または取得に失敗した場合、null を返す。
	 */
	public CalendarId getActiveGoogleCalendarId() {
		// No fallback lookup here; the type is always GOOGLE_CALENDARS and only the id is stored.
		String type = CalendarType.GOOGLE_CALENDARS.value();
		long calendarId = getLong(ACTIVE_GOOGLE_CALENDAR_ID, -1l);
		// Requires an id above zero, so both a stored 0 and the -1 default give null, whereas
		// getActiveCalendarId accepts 0.
		return (calendarId > 0) ? new CalendarId(type, calendarId) : null;
	}
	/**
	 * アクティブなGoogleカレンダーの識別データを保存する。
	 * @param calendarId 識別データ。null を指定した場合、識別データを削除する。
	 */
	public void setActiveGoogleCalendarId(Long calendarId) {
		if (calendarId == null) {
			remove(ACTIVE_GOOGLE_CALENDAR_ID);
		} else {
			putLong(ACTIVE_GOOGLE_CALENDAR_ID, calendarId);
		}
	}

	/**
	 * プライマリカレンダーの識別データを取得する。
	 * @return 識別データ。存在しない場合、または取得に失敗した場合、null を返す。
	 */
	public CalendarId getPrimaryCalendarId() {
		String type = getString(PRIMARY_CALENDAR_SERVICE_ID, null);
		long calendarId = getLong(PRIMARY_CALENDAR_ID, -1l);
		// Same fallback as getActiveCalendarId, but the result is persisted under the primary
		// keys, so the two settings are resolved and stored independently.
		if (TextUtils.isEmpty(type) || calendarId < 0) {
			synchronized (GeneralSettings.class) {
				type = getString(PRIMARY_CALENDAR_SERVICE_ID, null);
				calendarId = getLong(PRIMARY_CALENDAR_ID, -1l);
				if (TextUtils.isEmpty(type) || calendarId < 0) {
					QuatefenContract.Calendar calendar = CalendarRepository.findMainCalendar(context);
					if (calendar == null || calendar.rowId == null) {
						if (AppBuildConfig.debugEnabled) {
							Log.d(TAG, "Failed to find main calendar.");
						}
						return null;
					} else {
						type = calendar.type;
						calendarId = calendar.rowId;
						setPrimaryCalendarId(new CalendarId(calendar));
					}
				}
			}
		}
		return new CalendarId(type, calendarId);
	}
	/**
	 * プライマリカレンダーの識別データを保存する。
	 * @param calendarId 識別データ。null を指定した場合、識別データを削除する。
	 */
	public void setPrimaryCalendarId(CalendarId calendarId) {
		if (calendarId == null) {
			remove(PRIMARY_CALENDAR_SERVICE_ID);
			remove(PRIMARY_CALENDAR_ID);
		} else {
			putString(PRIMARY_CALENDAR_SERVICE_ID, calendarId.type.value());
			putLong(PRIMARY_CALENDAR_ID, calendarId.calendarValue);
		}
	}

	/**
	 * カレンダーでの通知を許可しているかの設定値を取得する。
	 * @param calendarId カレンダーID
	 * @return {@code true}の場合、通知許可
	 */
	public boolean isCalendarNotificationEnabled(long calendarId) {
		// The key is the prefix plus the decimal id, e.g. id 42 reads calendar_notification_42; a
		// calendar never configured defaults to enabled.
		return getBoolean(CALENDAR_NOTIFICATION_PREFIX + Long.toString(calendarId), true);
	}
	/**
	 * カレンダーでの通知を許可しているかの設定値を保存する。
	 * @param calendarId カレンダーID
	 * @param enable {@code true}の場合、通知許可
	 */
	public void setCalendarNotificationEnabled(long calendarId, boolean enable) {
		// Writes under the same key format that isCalendarNotificationEnabled reads.
		putBoolean(CALENDAR_NOTIFICATION_PREFIX + Long.toString(calendarId), enable);
	}

	public IRefillSetting loadRefillSetting(IRefillSetting refillSetting) {
		// The key is refill_setting_ plus the setting's own key; when nothing is stored,
		// importSaveValue receives null.
		String pref = getString("refill_setting_" + refillSetting.getSettingKey(), null);
		refillSetting.importSaveValue(pref);
		// Returns the same object it was given, now filled from storage.
		return refillSetting;
	}

	public void saveRefillSetting(IRefillSetting refillSetting) {
		// Uses loadRefillSetting's key format, so the string from toSaveValue is what
		// importSaveValue later receives.
		putString("refill_setting_" + refillSetting.getSettingKey(), refillSetting.toSaveValue());
	}
}
