package com.quatefen.sdk_provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarPropertyDao;
import com.quatefen.sdk_db.sql.SqlUtils;

/**
 * The provider's time zone settings, kept as key/value rows of calendar_properties (one row per
 * key, _id = key.hashCode(), as CalendarDatabaseHelper2 writes them): whether instances follow
 * the device ("auto") or a fixed home zone ("home"), the zone the instances were expanded in and
 * the previous one, the zone and last access time of the countdown instances, and the version of
 * the time zone database the instances were computed with.
 */
public class TimezoneSettings {
    static final String KEY_TIMEZONE_TYPE = "timezoneType";
    static final String KEY_TIMEZONE_INSTANCES = "timezoneInstances";
    static final String KEY_TIMEZONE_INSTANCES_PREVIOUS = "timezoneInstancesPrevious";
    static final String KEY_COUNTDOWN_TIMEZONE_INSTANCES = "timezoneCountdownInstances";
    static final String KEY_COUNTDOWN_ACCESS_TIME = "countdownAccessTime";
    static final String KEY_TIMEZONE_DATABASE_VERSION = "timezoneDatabaseVersion";

    /** Thrown when the time zone database version can't be stored. */
    public static class TimezoneDatabaseException extends Exception {
        public TimezoneDatabaseException(String message) {
            super(message);
        }
    }

    private final SQLiteOpenHelper dbHelper;

    public TimezoneSettings(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** "auto" (follow the device) or "home"; "auto" when unset. */
    public String readTimezoneType() {
        String type = read(KEY_TIMEZONE_TYPE);
        return type == null ? "auto" : type;
    }

    public void writeTimezoneType(String type) {
        write(KEY_TIMEZONE_TYPE, type);
    }

    public String readTimezoneInstances() {
        return read(KEY_TIMEZONE_INSTANCES);
    }

    public void writeTimezoneInstances(String timezone) {
        write(KEY_TIMEZONE_INSTANCES, timezone);
    }

    public String readTimezoneInstancesPrevious() {
        return read(KEY_TIMEZONE_INSTANCES_PREVIOUS);
    }

    public void writeTimezoneInstancesPrevious(String timezone) {
        write(KEY_TIMEZONE_INSTANCES_PREVIOUS, timezone);
    }

    public String readCountdownTimezoneInstances() {
        return read(KEY_COUNTDOWN_TIMEZONE_INSTANCES);
    }

    public void writeCountdownTimezoneInstances(String timezone) {
        write(KEY_COUNTDOWN_TIMEZONE_INSTANCES, timezone);
    }

    public Long readCountdownAccessTime() {
        String value = read(KEY_COUNTDOWN_ACCESS_TIME);
        try {
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void writeCountdownAccessTime(long accessTime) {
        write(KEY_COUNTDOWN_ACCESS_TIME, String.valueOf(accessTime));
    }

    public String readTimezoneDatabaseVersion() {
        return read(KEY_TIMEZONE_DATABASE_VERSION);
    }

    public void writeTimezoneDatabaseVersion(String version) throws TimezoneDatabaseException {
        if (version == null) {
            throw new TimezoneDatabaseException("Time zone database version is null");
        }
        write(KEY_TIMEZONE_DATABASE_VERSION, version);
    }

    private String read(String key) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        QuatefenContract.CalendarProperty property = DaoManager.getDao(QuatefenContract.CalendarProperty.class)
                .findFirst(db, "key=?", SqlUtils.valuesToStringArray(key), null, null, null);
        return property == null ? null : property.value;
    }

    private void write(String key, String value) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        CalendarPropertyDao dao = (CalendarPropertyDao) DaoManager.getDao(QuatefenContract.CalendarProperty.class);
        if (value == null) {
            dao.delete(db, "key=?", SqlUtils.valuesToStringArray(key));
            return;
        }
        QuatefenContract.CalendarProperty property = new QuatefenContract.CalendarProperty();
        property.rowId = (long) key.hashCode();
        property.key = key;
        property.value = value;
        dao.replace(db, property);
    }
}
