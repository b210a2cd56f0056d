/*
 * Maintains the calendar SQLite schema on top of the base helper and seeds its first rows.
 * onCreate runs every schema step that onUpgrade applies one version at a time, so a fresh
 * database ends up with the same tables, indexes and columns as an upgraded one. It then builds
 * the event color view and inserts the default calendar, its visibility set rows, a partner
 * calendar and three time zone properties. The public static helpers keep calendar_sets,
 * calendar_sub_sets, calendar_sub_set_tags and calendar_extended_properties in step with a
 * calendar row, and they can be called with any open database.
 */
package com.quatefen.sdk_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_common.model.LegacyConfig;
import com.quatefen.sdk_db.dao.CalendarPropertyDao;
import com.quatefen.sdk_db.sql.SqlUtils;

/**
 * スキーマと初期データのメンテナンスを行います。
 */
public class CalendarDatabaseHelper2 extends CalendarDatabaseHelper {
	/** DBバージョン */
	public static int databaseVersion = 5;
	/** calendar_extended_properties.key of the legacy entry type (calendar, task, diary) of a calendar. */
	public static final String LEGACY_EXTENSION_KEY = "info:quatefen/calendars#extension/legacy";
	/** インスタンス */
	private static CalendarDatabaseHelper2 instance;
	/** コンテキストオブジェクト */
	private final Context context;

	/**
	 * インスタンスを取得します。
	 * @param context コンテキストオブジェクト
	 * @return インスタンス
	 */
	public static SQLiteOpenHelper getInstance(Context context) {
		// Double-checked creation under the class lock, so only one helper is ever built; the
		// context passed on later calls is ignored.
		if (instance == null) {
			synchronized (CalendarDatabaseHelper2.class) {
				if (instance == null) {
					instance = new CalendarDatabaseHelper2(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Inserts the set row first because the sub-set row needs its rowId as calendar_set_id; both
	 * rows carry the calendar's type as service_id and its rowId as calendar_id.
	 */
	public static void insertCalendarSets(SQLiteDatabase db, QuatefenContract.Calendar calendar, boolean setVisible, boolean subVisible) {
		// set
		QuatefenContract.CalendarSet set = new QuatefenContract.CalendarSet();
		set.visible = setVisible;
		set.serviceId = calendar.type;
		set.calendarId = calendar.rowId;
		set.rowId = DaoManager.getDao(QuatefenContract.CalendarSet.class).replace(db, set);
		// sub
		QuatefenContract.CalendarSubSet subSet = new QuatefenContract.CalendarSubSet();
		subSet.visible = subVisible;
		subSet.calendarSetId = set.rowId;
		subSet.serviceId = calendar.type;
		subSet.calendarId = calendar.rowId;
		// A sub-set color of 0 is what event_colors_view also yields when the sub set is hidden.
		subSet.color = 0;
		subSet.rowId = DaoManager.getDao(QuatefenContract.CalendarSubSet.class).replace(db, subSet);
	}

	/**
	 * Removes the rows in child-to-parent order (tags, then sub sets, then sets) for one calendar
	 * and service. calendar_id is concatenated into the clause while service_id is bound as an
	 * argument.
	 */
	public static void deleteCalendarSubData(SQLiteDatabase db, long calendar_id, String service_id) {
		int ret = DaoManager.getDao(QuatefenContract.CalendarSubSetTag.class).delete(db, "calendar_id=" + calendar_id + " AND service_id=?", SqlUtils.valuesToStringArray(service_id));
		// Each delete's row count is logged only in debug builds; the deletes themselves run
		// regardless.
		if (AppBuildConfig.debugEnabled) {
			Log.d("DBHelper", String.format("%d %s(s) deleted.", ret, "calendar_sub_set_tags"));
		}
		ret = DaoManager.getDao(QuatefenContract.CalendarSubSet.class).delete(db, "calendar_id=" + calendar_id + " AND service_id=?", SqlUtils.valuesToStringArray(service_id));
		if (AppBuildConfig.debugEnabled) {
			Log.d("DBHelper", String.format("%d %s(s) deleted.", ret, "calendar_sub_sets"));
		}
		ret = DaoManager.getDao(QuatefenContract.CalendarSet.class).delete(db, "calendar_id=" + calendar_id + " AND service_id=?", SqlUtils.valuesToStringArray(service_id));
		if (AppBuildConfig.debugEnabled) {
			Log.d("DBHelper", String.format("%d %s(s) deleted.", ret, "calendar_sets"));
		}
	}

	/**
	 * Stores the legacy entry type read from the calendar's extension JSON under
	 * LEGACY_EXTENSION_KEY. Other source types, an empty extension, JSON that parses to null, or a
	 * legacy value that EntryType does not resolve insert nothing.
	 */
	public static void insertCalendarExtendedProperty(SQLiteDatabase db, QuatefenContract.Calendar entity) {
		SourceType sourceType = SourceType.valueOfSelf(entity.type);
		if (!TextUtils.isEmpty(entity.extension)) {
			// Own calendars keep the legacy value in ThemeSettings, holiday calendars in
			// LegacyConfig, so the same JSON field is read through different types.
			if (SourceType.QUATEFEN_CALENDARS.equals(sourceType)) {
				ThemeSettings themeSettings = JsonUtils.fromJson(entity.extension, ThemeSettings.class);
				EntryType entryType = (themeSettings != null)? EntryType.valueOfSelf(themeSettings.legacy): null;
				if (entryType != null) {
					QuatefenContract.CalendarExtendedProperty property = new QuatefenContract.CalendarExtendedProperty();
					property.calendarId = entity.rowId;
					property.key = LEGACY_EXTENSION_KEY;
					property.value = entryType.value();
					// A plain insert rather than replace: callers are expected to invoke this once
					// per new calendar, or after the old row has been removed as in
					// updateCalendarExtendedProperty.
					property.rowId = DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class).insert(db, property);
				}
			} else if (SourceType.QUATEFEN_HOLIDAY.equals(sourceType)) {
				LegacyConfig legacyConfig = JsonUtils.fromJson(entity.extension, LegacyConfig.class);
				EntryType entryType = (legacyConfig != null)? EntryType.valueOfSelf(legacyConfig.legacy): null;
				if (entryType != null) {
					QuatefenContract.CalendarExtendedProperty property = new QuatefenContract.CalendarExtendedProperty();
					property.calendarId = entity.rowId;
					property.key = LEGACY_EXTENSION_KEY;
					property.value = entryType.value();
					property.rowId = DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class).insert(db, property);
				}
			}
		}
	}

	/**
	 * Acts only when the update touches "extension" and the calendar is an own or holiday
	 * calendar. The old legacy row is always deleted first, so clearing the extension or setting
	 * one without a resolvable legacy value leaves the calendar with no such property.
	 */
	public static void updateCalendarExtendedProperty(SQLiteDatabase db, QuatefenContract.Calendar entity, ContentValues values) {
		SourceType sourceType = SourceType.valueOfSelf(entity.type);
		if (values.containsKey("extension")) {
			if (SourceType.QUATEFEN_CALENDARS.equals(sourceType) || SourceType.QUATEFEN_HOLIDAY.equals(sourceType)) {
				DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class).delete(db, "calendar_id=? AND key=?", SqlUtils.valuesToStringArray(entity.rowId, LEGACY_EXTENSION_KEY));
				// Reads the new extension from the update values, not from entity.extension,
				// because entity may still hold the previous value.
				String ownerMark = (String) values.get("extension");
				if (!TextUtils.isEmpty(ownerMark)) {
					if (SourceType.QUATEFEN_CALENDARS.equals(sourceType)) {
						ThemeSettings themeSettings = JsonUtils.fromJson(ownerMark, ThemeSettings.class);
						EntryType entryType = (themeSettings != null)? EntryType.valueOfSelf(themeSettings.legacy): null;
						if (entryType != null) {
							QuatefenContract.CalendarExtendedProperty property = new QuatefenContract.CalendarExtendedProperty();
							property.calendarId = entity.rowId;
							property.key = LEGACY_EXTENSION_KEY;
							property.value = entryType.value();
							property.rowId = DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class).insert(db, property);
						}
					} else if (SourceType.QUATEFEN_HOLIDAY.equals(sourceType)) {
						LegacyConfig legacyConfig = JsonUtils.fromJson(ownerMark, LegacyConfig.class);
						EntryType entryType = (legacyConfig != null)? EntryType.valueOfSelf(legacyConfig.legacy): null;
						if (entryType != null) {
							QuatefenContract.CalendarExtendedProperty property = new QuatefenContract.CalendarExtendedProperty();
							property.calendarId = entity.rowId;
							property.key = LEGACY_EXTENSION_KEY;
							property.value = entryType.value();
							property.rowId = DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class).insert(db, property);
						}
					}
				}
			}
		}
	}

	/**
	 * Private so instances come only from getInstance; databaseVersion (5) is the version the base
	 * helper compares against the stored one.
	 */
	private CalendarDatabaseHelper2(Context context) {
		super(context, databaseVersion);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Base tables come first because every later step alters or indexes tables that already
		// exist.
		super.onCreate(db);

		// Same order as the upgrade steps 2 to 5; any failure is rethrown unchecked so creation
		// does not go on with a partial schema.
		try {
            upgradeTimezoneProperties(db);
			createExtendedPropertyTables(db);
			createCooperationIndexes(db);
			addThirdpartyColumns(db);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// The view and default rows come after the step that adds the third-party columns, so the
		// calendar is inserted into the final table shape.
		createEventColorsView(db);
		insertDefaultCalendars(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when the stored version is below its target and the new version reaches
        // it. For example, upgrading from 2 to 5 skips the time zone step and runs the extended
        // property tables, the cooperation indexes and the third-party columns in that order.
        if (oldVersion <= 1) {
            if (newVersion >= 2) {
                try {
                    upgradeTimezoneProperties(db);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }

        if (oldVersion <= 2) {
            if (newVersion >= 3) {
                try {
                    createExtendedPropertyTables(db);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }

        if (oldVersion <= 3) {
            if (newVersion >= 4) {
                try {
                    createCooperationIndexes(db);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }

        if (oldVersion <= 4) {
            if (newVersion >= 5) {
                try {
                    addThirdpartyColumns(db);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	private void insertDefaultCalendars(SQLiteDatabase db) {
		// The manager is initialised with this helper's context before the default zone is read,
		// and that zone id is used for both the calendar and the properties below.
		TimeZoneManager.getInstance().init(this.context);
		String tzId = TimeZoneManager.getInstance().getDefaultZoneId();
		// マイカレンダーの初期登録
		QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
		calendar.name = context.getString(ResourceIds.StringIds.quatefen_res_my_calendar);
		calendar.eventsTimezone  = tzId;
		calendar.eventsCalendarScale = CalendarSystem.GREGORIAN.value();
		calendar.main = true;
		calendar.mine = true;
		calendar.shared = false;
		calendar.type = SourceType.QUATEFEN_CALENDARS.value();
		calendar.referred = System.currentTimeMillis();
		calendar.permission = AccessLevel.OWNER.value();
		// The returned rowId is needed before the set rows and extended property are written,
		// because both reference it as calendar_id.
		calendar.rowId = DaoManager.getDao(QuatefenContract.Calendar.class).insert(db, calendar);
		// 初期カレンダーのデフォルト表示制御
		insertCalendarSets(db, calendar, true, true);
		// 初期カレンダーのアイコン(かアイコン表現に影響する拡張プロパティ)
		insertCalendarExtendedProperty(db, calendar);
		// 提携サービスの初期カレンダー
		QuatefenContract.PasonaCalendar pasona = new QuatefenContract.PasonaCalendar();
		pasona.name = context.getString(ResourceIds.StringIds.PASONA_calendar_name);
		pasona.type = SourceType.PASONA.value();
		pasona.rowId = DaoManager.getDao(QuatefenContract.PasonaCalendar.class).insert(db, pasona);
		// マイカレンダー用タイムゾーン設定
		CalendarPropertyDao propertyDao = (CalendarPropertyDao) DaoManager.getDao(QuatefenContract.CalendarProperty.class);
		QuatefenContract.CalendarProperty property = new QuatefenContract.CalendarProperty();
		property.key = "timezoneType";
		property.value = "auto";
		// The key's hashCode serves as a fixed row id, so replace overwrites the same row on a
		// second run instead of adding one; the unique index on key also allows one row per key.
		property.rowId = (long) property.key.hashCode();
		// The property object is reused; each replace runs before its fields are overwritten for
		// the next key.
		propertyDao.replace(db, property);
		property.key = "timezoneInstances";
		property.value = tzId;
		property.rowId = (long) property.key.hashCode();
		propertyDao.replace(db, property);
		property.key = "timezoneCountdownInstances";
		property.value = tzId;
		property.rowId = (long) property.key.hashCode();
		propertyDao.replace(db, property);

	}

	/**
	 * イベントカラービューを作成します。
	 * @param db DBインスタンス
	 */
	private void createEventColorsView(SQLiteDatabase db) {
		createColorsViewSql(db);
	}

	private void createColorsViewSql(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS event_colors_view");
		// Per event and tag, yields the tag's sequence and its sub-set-tag color, but only for
		// tags that are visible and whose set is visible.
		String innerSql = "SELECT e._id, t.sequence, sst.color FROM events AS e INNER JOIN calendars AS c ON c._id=e.calendar_id INNER JOIN event_tags AS t ON t.event_id=e._id INNER JOIN (SELECT * FROM calendar_sub_set_tags WHERE calendar_set_id IN (SELECT _id FROM calendar_sets WHERE visible)) AS sst ON sst.service_id=c.type AND sst.calendar_id=c._id AND sst.tag=t.tag AND sst.visible";
		// Keeps, for each event, the tag rows with no other row of a smaller sequence: the
		// unqualified sequence inside the subquery resolves to y. With tags of sequence 1 and 3,
		// the row with 3 is dropped because 3>1, and the color of sequence 1 is kept.
		String sql = new StringBuilder()
				.append("SELECT * FROM (")
				.append(innerSql)
				.append(") x WHERE NOT EXISTS (SELECT null FROM (")
				.append(innerSql)
				.append(") y WHERE x._id=y._id AND x.").append("sequence").append(">").append("sequence")
				.append(")")
				.toString();

		// Gives every event a color: the chosen tag color when there is one, otherwise the sub-set
		// color if that sub set is visible, otherwise 0. Both joins are LEFT, so an event with no
		// matching tag or visible sub set still appears, with color 0.
		db.execSQL("CREATE VIEW event_colors_view"
				+ " AS SELECT " + TextUtils.join(", ", new String[] {
						"e._id",
						"e.calendar_id",
						"c.type AS calendar_type",
						"ifnull(x.color, CASE WHEN ss.visible THEN ss.color ELSE 0 END) AS color"
				})
				+ " FROM events AS e INNER JOIN calendars AS c ON c._id=e.calendar_id"
				+ " LEFT JOIN (" + sql + ") AS x ON x._id=e._id"
				+ " LEFT JOIN (SELECT * FROM calendar_sub_sets WHERE calendar_set_id IN (SELECT _id FROM calendar_sets WHERE visible)) AS ss"
				+ " ON ss.service_id=c.type AND ss.calendar_id=c._id");
	}

	/**
	 * カレンダータイムゾーン設定定義を更新します。
	 * @param db DBインスタンス
	 * @throws SQLiteException SQLエラーが発生した場合
	 */
	private void upgradeTimezoneProperties(SQLiteDatabase db) throws SQLiteException {
		// These are the keys that insertDefaultCalendars writes.
		String[] keys = {
				"timezoneType",
				"timezoneInstances",
				"timezoneCountdownInstances"
		};

		CalendarPropertyDao dao = (CalendarPropertyDao)DaoManager.getDao(QuatefenContract.CalendarProperty.class);
        // For each key, the highest _id survives and the other rows go, so the unique index below
        // can be built. With no rows the query yields -1, which matches no _id, so nothing is
        // deleted.
        for (String key : keys) {
		    // keep the newest row of each key; the unique index below allows one
		    long keep = android.database.DatabaseUtils.longForQuery(db,
		            "SELECT ifnull(max(_id), -1) FROM calendar_properties WHERE key=?", new String[]{key});
		    dao.delete(db, "key=? AND _id<>?", SqlUtils.valuesToStringArray(key, keep));
        }

		// unique 追加
		db.execSQL("CREATE UNIQUE INDEX calendar_properties_uk1 ON calendar_properties (key)");
	}

	/**
	 * 拡張プロパティテーブルを作成します。
	 * @param db DBインスタンス
	 * @throws SQLiteException SQLエラーが発生した場合
	 */
	private void createExtendedPropertyTables(SQLiteDatabase db) throws SQLiteException {
		// 予定用拡張プロパティ
		db.execSQL("CREATE TABLE event_extended_properties (\n"
				+ "_id INTEGER PRIMARY KEY,\n"
				+ "event_id INTEGER NOT NULL,\n"
				+ "key TEXT NOT NULL,\n"
				+ "value TEXT NOT NULL\n"
				+ ")");
		// Allows one value per event and key.
		db.execSQL("CREATE UNIQUE INDEX event_extended_properties_uk1 ON event_extended_properties (\n"
				+ "event_id, \n"
				+ "key\n"
				+ ")");
		// 予定コンテンツ用拡張プロパティ
		db.execSQL("CREATE TABLE event_content_extended_properties (\n"
				+ "_id INTEGER PRIMARY KEY,\n"
				+ "event_id INTEGER NOT NULL,\n"
				+ "content_id TEXT NOT NULL,\n"
				+ "key TEXT NOT NULL,\n"
				+ "value TEXT NOT NULL\n"
				+ ")");
		// Allows one value per event, content and key.
		db.execSQL("CREATE UNIQUE INDEX event_content_extended_properties_uk1 ON event_content_extended_properties (\n"
				+ "event_id, \n"
				+ "content_id, \n"
				+ "key\n"
				+ ")");
		// Serves lookups by event and key across all contents, which the unique index cannot serve
		// because content_id comes second in it.
		db.execSQL("CREATE INDEX event_content_extended_properties_idx1 ON event_content_extended_properties (\n"
				+ "event_id, \n"
				+ "key\n"
				+ ")");
	}

	/**
	 * コラボ用インデックスを追加します。
	 * @param db DBインスタンス
	 * @throws SQLiteException SQLエラーが発生した場合
	 */
	private void createCooperationIndexes(SQLiteDatabase db) throws SQLiteException {
        // Dropping first lets the step run even if indexes of these names already exist.
        db.execSQL("DROP INDEX IF EXISTS cooperation_services_uk1");
        db.execSQL("DROP INDEX IF EXISTS cooperation_services_idx1");
        // Creation fails if cooperation_services already holds two rows with the same account,
        // type and authn_id.
        db.execSQL("CREATE UNIQUE INDEX cooperation_services_uk1 ON cooperation_services (\n"
                + "account, \n"
                + "type, \n"
                + "authn_id\n"
                + ")");
        db.execSQL("CREATE INDEX cooperation_services_idx1 ON cooperation_services (\n"
                + "type, \n"
                + "authn_id\n"
                + ")");
	}

	/**
	 * サードパーティー用カラムを追加します。
	 * @param db DBインスタンス
	 * @throws SQLiteException SQLエラーが発生した場合
	 */
	private void addThirdpartyColumns(SQLiteDatabase db) throws SQLiteException {
		// ADD COLUMN fails for a column that already exists, so this must run once per database;
		// existing rows get NULL in each new column.
		db.execSQL("ALTER TABLE calendars ADD COLUMN thirdparty_service_id TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN thirdparty_user_id TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_etag TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_last_modified TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data1 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data2 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data3 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data4 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data5 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data6 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data7 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data8 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data9 TEXT");
		db.execSQL("ALTER TABLE calendars ADD COLUMN _thirdparty_sync_data10 TEXT");

		// Events get a smaller set: ids, a sync id and raw data, with no etag or numbered data
		// columns.
		db.execSQL("ALTER TABLE events ADD COLUMN thirdparty_service_id TEXT");
		db.execSQL("ALTER TABLE events ADD COLUMN thirdparty_user_id TEXT");
		db.execSQL("ALTER TABLE events ADD COLUMN _thirdparty_sync_id TEXT");
		db.execSQL("ALTER TABLE events ADD COLUMN _thirdparty_raw_data TEXT");
	}

}
