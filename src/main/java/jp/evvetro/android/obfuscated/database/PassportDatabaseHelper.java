/*
 * Creates and opens the SDK's SQLite database through one process-wide helper. getInstance builds
 * the helper lazily from the application context. SQLiteOpenHelper runs onCreate once, when the
 * database file does not exist yet, to make all nine tables, and each CREATE statement ends with
 * the shared META columns.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's one database: registered Wi-Fi access points, beacons and geo areas with their tags,
 * the visits in progress and the logs waiting to be sent. Every table carries _created,
 * _update_class and _modified, which AbstractDao fills.
 */
public final class PassportDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "pp_passport.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases that already exist,
     * not onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Appended inside each CREATE statement, so every table ends with the same three metadata
     * columns.
     */
    private static final String META = "_created TEXT, _update_class TEXT, _modified TEXT";

    private static PassportDatabaseHelper instance;

    private PassportDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** Null without a context. */
    public static synchronized PassportDatabaseHelper getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            // The application context is kept, so the helper outlives any activity it was first
            // requested from; contexts passed on later calls are ignored.
            instance = new PassportDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows inserted without _ng_flag get 1, and wifi_tag_data, beacon_data and beacon_tag_data
        // use the same default.
        db.execSQL("CREATE TABLE wifi_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _wifi_id TEXT, _wifi_uuid TEXT,"
                + " _bssid TEXT, _wifi_name TEXT, _latitude REAL, _longitude REAL, _visibility TEXT,"
                + " _ng_flag INTEGER DEFAULT 1, " + META + ")");
        db.execSQL("CREATE TABLE wifi_tag_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _wifi_id TEXT,"
                + " _wifi_tag_id TEXT, _wifi_tag_name TEXT, _ng_flag INTEGER DEFAULT 1, " + META + ")");
        db.execSQL("CREATE TABLE beacon_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _beacon_uuid TEXT,"
                + " _major INTEGER, _minor INTEGER, _beacon_name TEXT, _latitude REAL, _longitude REAL,"
                + " _beacon_property TEXT, _ng_flag INTEGER DEFAULT 1, " + META + ")");
        // _beacon_data_id is text because it holds the beacon's string key, not beacon_data's
        // integer _id.
        db.execSQL("CREATE TABLE beacon_tag_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _beacon_data_id TEXT,"
                + " _beacon_tag_id TEXT, _beacon_tag_name TEXT, _beacon_kind TEXT, _ng_flag INTEGER DEFAULT 1, "
                + META + ")");
        // The UNIQUE clause allows at most one row for each combination of tag flag, type and type
        // key.
        db.execSQL("CREATE TABLE session_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _session_id TEXT,"
                + " _type INTEGER, _type_key TEXT, _tag_flag INTEGER, _start_time TEXT, _last_update_time TEXT,"
                + " _relat_type_key_list TEXT, " + META + ", UNIQUE (_tag_flag, _type, _type_key))");
        db.execSQL("CREATE TABLE send_log_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _send_log TEXT,"
                + " _send_log_type TEXT, _send_log_fault_count INTEGER DEFAULT 0, " + META + ")");
        // Without AUTOINCREMENT, an _id given on insert is stored as is, so a row can carry the
        // area's own id.
        db.execSQL("CREATE TABLE geo_area (_id INTEGER PRIMARY KEY, _name TEXT, " + META + ")");
        db.execSQL("CREATE TABLE geo_area_point (_id INTEGER PRIMARY KEY AUTOINCREMENT, _area_id INTEGER,"
                + " _latitude REAL, _longitude REAL, _radius INTEGER, " + META + ")");
        db.execSQL("CREATE TABLE geo_area_tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, _area_id INTEGER,"
                + " _tag_id INTEGER, _tag_name TEXT, " + META + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
