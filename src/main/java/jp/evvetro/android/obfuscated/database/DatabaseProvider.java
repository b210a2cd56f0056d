/*
 * Keeps geo areas in three tables of the SDK database and serves them through three stateless
 * providers: AreaTable for areas and the location search, PointTable for points, and TagTable for
 * tags. Every provider call opens the writable database through PassportDatabaseHelper, and every
 * query closes its cursor before returning. Multi-row writes run in a transaction, so an exception
 * leaves none of that call's rows applied. Rows belong to an area only through _area_id, and
 * points and tags are read back in _id order.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.model.BeaconSpot;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaTagData;
import jp.evvetro.android.obfuscated.provider.BeaconProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaTagProvider;
import jp.evvetro.android.obfuscated.provider.LocationProvider;

/**
 * The geo-area storage in the SDK database: areas (geo_area), their points (geo_area_point, in
 * order; a circle's one point carries the radius) and their tags (geo_area_tag).
 */
public final class DatabaseProvider {
    /** How far (degrees, about 3 km) around an area a location still finds it. */
    static final double MARGIN_DEGREES = 0.03;

    /**
     * The providers hold no state, so one shared instance of each serves every caller.
     */
    private static final AreaTable AREAS = new AreaTable();
    private static final PointTable POINTS = new PointTable();
    private static final TagTable TAGS = new TagTable();

    private DatabaseProvider() {
    }

    /**
     * The context is only checked for null here; each provider method opens the database with the
     * context it is given.
     */
    public static LocationProvider findProvider(Context context) {
        return context == null ? null : AREAS;
    }

    public static GeoAreaTagProvider getTagProvider(Context context) {
        return context == null ? null : TAGS;
    }

    public static BeaconProvider getProvider(Context context) {
        return context == null ? null : POINTS;
    }

    /**
     * Every provider call goes through this, so all three tables live in the helper's one
     * database.
     */
    private static SQLiteDatabase open(Context context) {
        return PassportDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Created and modified share one local-time stamp with milliseconds, so a replaced row looks
     * newly created. _update_class records this class as the writer.
     */
    private static void stamp(ContentValues values) {
        String now = DateUtils2.formatNow("yyyy/MM/dd HH:mm:ss.SSS");
        values.put("_created", now);
        values.put("_update_class", DatabaseProvider.class.getCanonicalName());
        values.put("_modified", now);
    }

    private static final class AreaTable implements LocationProvider {
        @Override
        public boolean clear(Context context) {
            // All three tables are emptied together. If a delete throws, endTransaction runs
            // without setTransactionSuccessful and rolls back every delete.
            SQLiteDatabase db = open(context);
            db.beginTransaction();
            try {
                db.delete("geo_area", null, null);
                db.delete("geo_area_point", null, null);
                db.delete("geo_area_tag", null, null);
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public int count(Context context) {
            // queryNumEntries returns a long, which is narrowed to int here.
            return (int) DatabaseUtils.queryNumEntries(open(context), "geo_area");
        }

        /** The areas whose points, widened by the margin, surround the location. */
        @Override
        public List<GeoArea> findByLocation(Context context, Location location) {
            List<GeoArea> list = new ArrayList<>();
            if (location == null) {
                return list;
            }
            // The coordinates and margin go in as text and are cast to REAL in SQL, so they
            // compare as numbers, not strings. The argument order m, lat, m, lat, m, lon, m, lon
            // follows the placeholders.
            String lat = String.valueOf(location.getLatitude());
            String lon = String.valueOf(location.getLongitude());
            String m = String.valueOf(MARGIN_DEGREES);
            // Each area's points form a bounding box widened by the margin on every side, and the
            // area matches when the location lies inside it. For example, points at latitude 35.00
            // and 35.01 match 35.035, since 35.00 - 0.03 <= 35.035 and 35.01 + 0.03 >= 35.035.
            // _radius is not read, and an area with no points never matches.
            Cursor c = open(context).rawQuery("SELECT a._id, a._name FROM geo_area a WHERE a._id IN"
                    + " (SELECT _area_id FROM geo_area_point GROUP BY _area_id"
                    + " HAVING MIN(_latitude) - CAST(? AS REAL) <= CAST(? AS REAL)"
                    + " AND MAX(_latitude) + CAST(? AS REAL) >= CAST(? AS REAL)"
                    + " AND MIN(_longitude) - CAST(? AS REAL) <= CAST(? AS REAL)"
                    + " AND MAX(_longitude) + CAST(? AS REAL) >= CAST(? AS REAL)) ORDER BY a._id",
                    new String[]{m, lat, m, lat, m, lon, m, lon});
            try {
                while (c.moveToNext()) {
                    list.add(toArea(c));
                }
            } finally {
                c.close();
            }
            return list;
        }

        @Override
        public GeoArea findById(Context context, int id) {
            Cursor c = open(context).rawQuery("SELECT _id, _name FROM geo_area WHERE _id = ?",
                    new String[]{String.valueOf(id)});
            try {
                // Returns null when no area has this id.
                return c.moveToFirst() ? toArea(c) : null;
            } finally {
                c.close();
            }
        }

        @Override
        public boolean isAvailable(Context context) {
            // Returns false for a null context or an empty geo_area table.
            return context != null && count(context) > 0;
        }

        /** Replaces each area, with its points and tags. */
        @Override
        public boolean saveAll(Context context, List<GeoArea> list) {
            // A null context or list saves nothing and returns false; an empty list returns true
            // and changes nothing.
            if (context == null || list == null) {
                return false;
            }
            SQLiteDatabase db = open(context);
            db.beginTransaction();
            try {
                for (GeoArea area : list) {
                    String[] id = {String.valueOf(area.id)};
                    // Deleting the area's old points and tags first stops a re-save from doubling
                    // them. Areas left out of the list keep their rows.
                    db.delete("geo_area_point", "_area_id = ?", id);
                    db.delete("geo_area_tag", "_area_id = ?", id);
                    ContentValues values = new ContentValues();
                    values.put("_id", area.id);
                    values.put("_name", area.name);
                    stamp(values);
                    // CONFLICT_REPLACE overwrites the row with the same _id, which also gives it a
                    // fresh _created.
                    db.insertWithOnConflict("geo_area", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    if (area.points != null) {
                        for (BeaconSpot p : area.points) {
                            ContentValues pv = new ContentValues();
                            pv.put("_area_id", area.id);
                            pv.put("_latitude", p.latitude);
                            pv.put("_longitude", p.longitude);
                            pv.put("_radius", p.radius);
                            stamp(pv);
                            db.insert("geo_area_point", null, pv);
                        }
                    }
                    if (area.tags != null) {
                        for (GeoAreaTagData t : area.tags) {
                            ContentValues tv = new ContentValues();
                            tv.put("_area_id", area.id);
                            tv.put("_tag_id", t.tagId);
                            tv.put("_tag_name", t.tagName);
                            stamp(tv);
                            db.insert("geo_area_tag", null, tv);
                        }
                    }
                }
                // The transaction is marked successful only after every area is written, so an
                // exception part way through leaves the tables as they were.
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        }

        private static GeoArea toArea(Cursor c) {
            GeoArea area = new GeoArea();
            area.id = c.getInt(0);
            area.name = c.getString(1);
            return area;
        }
    }

    private static final class PointTable implements BeaconProvider {
        @Override
        public boolean clear(Context context) {
            // Only points are removed, outside any transaction. Areas and tags stay, but an area
            // without points no longer matches findByLocation.
            open(context).delete("geo_area_point", null, null);
            return true;
        }

        @Override
        public List<BeaconSpot> findAll(Context context) {
            return query(context, null, null);
        }

        @Override
        public List<BeaconSpot> findByCoordinates(Context context, double latitude, double longitude) {
            // Searches a square of plus or minus the margin around the coordinate; for example,
            // latitude 35.0 searches 34.97 to 35.03. BETWEEN includes both ends.
            return query(context, "_latitude BETWEEN CAST(? AS REAL) AND CAST(? AS REAL)"
                            + " AND _longitude BETWEEN CAST(? AS REAL) AND CAST(? AS REAL)",
                    new String[]{String.valueOf(latitude - MARGIN_DEGREES), String.valueOf(latitude + MARGIN_DEGREES),
                            String.valueOf(longitude - MARGIN_DEGREES), String.valueOf(longitude + MARGIN_DEGREES)});
        }

        /** The points of one area, in the order they were saved. */
        @Override
        public List<BeaconSpot> findByGroup(Context context, int groupId) {
            return query(context, "_area_id = ?", new String[]{String.valueOf(groupId)});
        }

        /** Each row is area id, latitude, longitude and radius (0 for a polygon vertex). */
        @Override
        public boolean save(Context context, List<List<String>> list) {
            if (context == null || list == null) {
                return false;
            }
            // Rows are added without removing existing points, so saving the same rows twice
            // stores them twice.
            SQLiteDatabase db = open(context);
            db.beginTransaction();
            try {
                for (List<String> row : list) {
                    ContentValues pv = new ContentValues();
                    // For example, the row "7", "35.0", "139.0" stores area 7 at that point with
                    // radius 0, since the fourth value is optional.
                    pv.put("_area_id", Integer.parseInt(row.get(0)));
                    pv.put("_latitude", Double.parseDouble(row.get(1)));
                    pv.put("_longitude", Double.parseDouble(row.get(2)));
                    pv.put("_radius", row.size() > 3 ? Integer.parseInt(row.get(3)) : 0);
                    stamp(pv);
                    db.insert("geo_area_point", null, pv);
                }
                db.setTransactionSuccessful();
                return true;
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                return false;
            } finally {
                db.endTransaction();
            }
        }

        private static List<BeaconSpot> query(Context context, String where, String[] args) {
            List<BeaconSpot> list = new ArrayList<>();
            // Ordering by _id returns points in insertion order, and a null where with null args
            // returns every point.
            Cursor c = open(context).query("geo_area_point",
                    new String[]{"_area_id", "_latitude", "_longitude", "_radius"}, where, args, null, null, "_id");
            try {
                while (c.moveToNext()) {
                    BeaconSpot p = new BeaconSpot();
                    p.areaId = c.getInt(0);
                    p.latitude = c.getDouble(1);
                    p.longitude = c.getDouble(2);
                    p.radius = c.getInt(3);
                    list.add(p);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }

    private static final class TagTable implements GeoAreaTagProvider {
        @Override
        public List<GeoAreaTagData> findTags(Context context, int areaId) {
            List<GeoAreaTagData> list = new ArrayList<>();
            // Tags come back in insertion order, and an area without tags gives an empty list
            // rather than null.
            Cursor c = open(context).query("geo_area_tag", new String[]{"_tag_id", "_tag_name"},
                    "_area_id = ?", new String[]{String.valueOf(areaId)}, null, null, "_id");
            try {
                while (c.moveToNext()) {
                    GeoAreaTagData t = new GeoAreaTagData();
                    t.tagId = c.getInt(0);
                    t.tagName = c.getString(1);
                    list.add(t);
                }
            } finally {
                c.close();
            }
            return list;
        }
    }
}
