/*
 * Reads and writes display settings stored as visible and color values on calendar set, sub set
 * and sub set tag rows. The find methods run single-row lookups keyed by set id, service id,
 * calendar id and tag. The update methods call them first to get row ids, then choose insert or
 * update for each row and apply every change as one batch through the content resolver. The pasona
 * id never reaches those tables: its visible flag and color live in the private SharedPreferences
 * file PASONA_CALENDAR_SET_PREFS, which loadVisibilityMap reads back. loadVisibilityMap otherwise
 * turns provider rows into a map from calendar key to a set of (string, integer) pairs.
 */
package com.quatefen.open.calendarset;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatefen.open.define.CalendarId;
import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.PairFactory;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetTagDao;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_provider.AlertRecordDao;
import com.quatefen.sdk_provider.alarm.AlertRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarSetUtil {
    /**
     * Log tag for the missing-set warnings, which are written only when
     * AppBuildConfig.debugEnabled is set.
     */
    private static final String TAG = "d";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private CalendarSetUtil() {}

    /**
     * Binds serviceId and calendarId as selection arguments for "service_id=? AND calendar_id=?".
     * It returns the entity of the first cursor row, or null when the cursor is null or empty. No
     * sort order is passed, so which row comes first among duplicates is not fixed here. The
     * finally block closes the cursor on both the return path and the exception path.
     */
    public static QuatefenContract.CalendarSet findCalendarSet(Context context, String serviceId, long calendarId) {
        EntityCursor<QuatefenContract.CalendarSet> cursor = null;
        try {
            CalendarSetDao dao = (CalendarSetDao) DaoManager.getDao(QuatefenContract.CalendarSet.class);
            StringBuilder selects = new StringBuilder();
            List<String> selected = new ArrayList<String>();
            selects.append("service_id=?");
            selected.add(serviceId);
            selects.append(" AND calendar_id=?");
            selected.add(String.valueOf(calendarId));

            cursor = dao.query(context, dao.getContentUri(), selects.toString(), selected.toArray(new String[selected.size()]), null);
            if(cursor != null && cursor.moveToNext()) {
                return cursor.getEntity();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null without querying when the id, its type or its calendarValue is null; otherwise
     * type.value() is used as the service id.
     */
    public static QuatefenContract.CalendarSet findCalendarSetFor(Context context, CalendarId id) {
        if(id == null || id.type == null || id.calendarValue == null) {
            return null;
        }
        return findCalendarSet(context, id.type.value(), id.calendarValue.longValue());
    }

    /**
     * Same single-row lookup as findCalendarSet, with calendar_set_id added to the key so that a
     * calendar is matched within one set only.
     */
    public static QuatefenContract.CalendarSubSet findCalendarSubSet(Context context, long calendarSetId, String serviceId, long calendarId) {
        EntityCursor<QuatefenContract.CalendarSubSet> cursor = null;
        try {
            CalendarSubSetDao dao = (CalendarSubSetDao) DaoManager.getDao(QuatefenContract.CalendarSubSet.class);
            StringBuilder selects = new StringBuilder();
            List<String> selected = new ArrayList<String>();
            selects.append("calendar_set_id=?");
            selected.add(String.valueOf(calendarSetId));
            selects.append(" AND service_id=?");
            selected.add(serviceId);
            selects.append(" AND calendar_id=?");
            selected.add(String.valueOf(calendarId));

            cursor = dao.query(context, dao.getContentUri(), selects.toString(), selected.toArray(new String[selected.size()]), null);
            if(cursor != null && cursor.moveToNext()) {
                return cursor.getEntity();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same null guard as findCalendarSetFor, returning null before any query.
     */
    public static QuatefenContract.CalendarSubSet findCalendarSubSetFor(Context context, long calendarSetId, CalendarId id) {
        if(id == null || id.type == null || id.calendarValue == null) {
            return null;
        }
        return findCalendarSubSet(context, calendarSetId, id.type.value(), id.calendarValue.longValue());
    }

    /**
     * Adds the tag column to the sub set key. The tag argument is bound as the tag value.
     */
    public static QuatefenContract.CalendarSubSetTag findCalendarSubSetTag(Context context, long calendarSetId, String serviceId, long calendarId, String tag) {
        // The key does not include calendar_sub_set_id, so tag rows are matched by set, service,
        // calendar and tag alone. This includes rows written with calendar_sub_set_id 0 by the
        // update methods.
        EntityCursor<QuatefenContract.CalendarSubSetTag> cursor = null;
        try {
            CalendarSubSetTagDao dao = (CalendarSubSetTagDao) DaoManager.getDao(QuatefenContract.CalendarSubSetTag.class);
            StringBuilder selects = new StringBuilder();
            List<String> selected = new ArrayList<String>();
            selects.append("calendar_set_id=?");
            selected.add(String.valueOf(calendarSetId));
            selects.append(" AND service_id=?");
            selected.add(serviceId);
            selects.append(" AND calendar_id=?");
            selected.add(String.valueOf(calendarId));
            selects.append(" AND tag=?");
            selected.add(tag);

            cursor = dao.query(context, dao.getContentUri(), selects.toString(), selected.toArray(new String[selected.size()]), null);
            if(cursor != null && cursor.moveToNext()) {
                return cursor.getEntity();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null for an incomplete id; the tag itself is passed on unchecked.
     */
    public static QuatefenContract.CalendarSubSetTag findCalendarSubSetTagFor(Context context, long calendarSetId, CalendarId id, String tag) {
        if(id == null || id.type == null || id.calendarValue == null) {
            return null;
        }
        return findCalendarSubSetTag(context, calendarSetId, id.type.value(), id.calendarValue.longValue(), tag);
    }

    /**
     * カレンダーセットの表示/非表示を更新します。
     * @param visible 表示フラグ
     */
    public static void setVisibility(Context context, CalendarId calendarId, boolean visible) {
        // Identity comparison with the pasona constant. That calendar's flag goes only to
        // SharedPreferences; commit writes synchronously and its boolean result is ignored.
        if(calendarId == CalendarId.pasona) {
            SharedPreferences prefs = context.getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PASONA_VISIBLE", visible);
            editor.commit();

        } else {
            // This null check runs after the pasona branch; a null id returns with nothing
            // written.
            if(calendarId == null) {
                return;
            }
            QuatefenContract.CalendarSet calendarSet = findCalendarSetFor(context, calendarId);
            Long rowId = calendarSet == null ? null : calendarSet.rowId;
            // A missing set row is never created here; the call only logs in debug builds and
            // returns.
            if(rowId == null) {
                if (AppBuildConfig.debugEnabled) {
                    Log.w(TAG, String.format("Missing calendar set. [sid=%s, cid=%s]", calendarId == null ? null : calendarId.type, calendarId == null ? null : calendarId.calendarValue));
                }
                return;
            }

            // Both operations go into one batch applied by a single applyBatch call, so hiding the
            // other sets and updating the target happen together.
            BatchBuilder batch = DaoManager.newBatch();
            // deactive calendar sets except target
            QuatefenContract.CalendarSet deactive = new QuatefenContract.CalendarSet();
            deactive.visible = false;
            // Hides every other set whose visible is not 0. In SQL a NULL visible never satisfies
            // <>, so those rows are left as they are. Example: sets 3 and 5 visible, target 7 with
            // visible=true leaves only 7 visible; with visible=false none of the three is visible.
            batch.addEntityFlagWhere(deactive, true, "_id<>? AND visible<>?", new String[]{String.valueOf(rowId), String.valueOf(0)});
            // update calendar set
            QuatefenContract.CalendarSet updates = new QuatefenContract.CalendarSet();
            updates.visible = visible;
            batch.addEntityFlagById(updates, true, rowId.longValue());

            batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
        }
    }

    /**
     * カレンダーセットまたはカレンダーの表示/非表示を更新します。
     * @param tagKey タグ
     * @param visible 表示フラグ
     */
    public static void updateVisibility(Context context, CalendarId calendarSetId, CalendarId calendarId, String tagKey, boolean visible) {
        // Same pasona handling as setVisibility, so both methods write the same PASONA_VISIBLE
        // key.
        if(calendarSetId == CalendarId.pasona) {
            SharedPreferences prefs = context.getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PASONA_VISIBLE", visible);
            editor.commit();

        } else if (calendarSetId == CalendarId.pec) {
            // The pec id keeps its per-tag visibility in CalendarEventCache rather than in the
            // tables; calendarId is not used on this path, and tagKey may be null.
            CalendarEventCache.setVisible(tagKey, visible);

        } else {
            // Every other id needs an existing set row; when it is missing the method returns
            // without creating it.
            QuatefenContract.CalendarSet calendarSet = findCalendarSetFor(context, calendarSetId);
            Long setId = calendarSet == null ? null : calendarSet.rowId;
            if(setId == null) {
                if (AppBuildConfig.debugEnabled) {
                    Log.w(TAG, String.format("Missing calendar set. [sid=%s, cid=%s]", calendarSetId.type, calendarSetId.calendarValue));
                }
                return;
            }

            // A null tagKey toggles the whole calendar. A non-null tagKey toggles one tag of that
            // calendar.
            if(tagKey == null) {
                // calendarId must be non-null with a non-null type, because type.value() and
                // calendarValue are read here without a check and a null would throw.
                BatchBuilder batch = DaoManager.newBatch();
                // create or update calendar sub sets
                QuatefenContract.CalendarSubSet subSet = findCalendarSubSetFor(context, setId.longValue(), calendarId);
                Long subSetId = subSet == null ? null : subSet.rowId;
                QuatefenContract.CalendarSubSet updates = new QuatefenContract.CalendarSubSet();
                updates.calendarSetId = setId;
                updates.serviceId = calendarId.type.value();
                updates.calendarId = calendarId.calendarValue;
                updates.visible = visible;
                if(subSetId == null) {
                    // The new object's color is always null here, so a new sub set starts at
                    // order 0. The update path leaves the field null.
                    if(updates.color == null) {
                        updates.color = 0;
                    }
                    batch.addEntity(updates);
                } else {
                    batch.addEntityFlagById(updates, true, subSetId.longValue());
                }
                // invalidate calendar sub set tags in the target
                QuatefenContract.CalendarSubSetTag deactive = new QuatefenContract.CalendarSubSetTag();
                deactive.visible = false;
                // Turning the whole calendar on or off clears visible on all of its tags in this
                // set. Whole-calendar and per-tag choices therefore do not stay set together.
                batch.addEntityFlagWhere(deactive, true, "calendar_set_id=? AND service_id=? AND calendar_id=?", new String[] {String.valueOf(setId), calendarId.type.value(), String.valueOf(calendarId.calendarValue)});

                batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);

            } else {
                // Both lookups run before the batch, and together they decide the inserts and
                // updates below.
                QuatefenContract.CalendarSubSet subSet = findCalendarSubSetFor(context, setId.longValue(), calendarId);
                Long subSetId = subSet == null ? null : subSet.rowId;
                QuatefenContract.CalendarSubSetTag tag = findCalendarSubSetTagFor(context, setId.longValue(), calendarId, tagKey);
                Long tagId = tag == null ? null : tag.rowId;

                BatchBuilder batch = DaoManager.newBatch();

                // update calendar sub sets
                QuatefenContract.CalendarSubSet updates = new QuatefenContract.CalendarSubSet();
                updates.calendarSetId = setId;
                updates.serviceId = calendarId.type.value();
                updates.calendarId = calendarId.calendarValue;
                // Toggling one tag always clears the whole-calendar visible flag on the sub set.
                // This mirrors the tag reset in the null-tag branch. Example: with the calendar
                // shown as a whole, turning tag "x" on leaves the sub set visible=false and only
                // that tag visible.
                updates.visible = false;
                // A missing sub set is inserted in the same batch with color 0.
                if(subSetId == null) {
                    if(updates.color == null) {
                        updates.color = 0;
                    }
                    batch.addEntity(updates);
                } else {
                    batch.addEntityFlagById(updates, true, subSetId.longValue());
                }

                // update favorite flag
                QuatefenContract.CalendarSubSetTag favorite = new QuatefenContract.CalendarSubSetTag();
                favorite.calendarSetId = setId;
                // This is null when the sub set is being created in this batch, since its row id
                // is not known yet.
                favorite.calendarSubSetId = subSetId;
                favorite.serviceId = calendarId.type.value();
                favorite.calendarId = calendarId.calendarValue;
                favorite.tag = tagKey;
                favorite.visible = visible;
                if(subSetId == null) {
                    // With a new sub set, the tag is always inserted, even when tagId was found.
                    // calendar_sub_set_id is given as 0 through the extra ContentValues passed to
                    // addEntityValues.
                    ContentValues values = new ContentValues();
                    values.put("calendar_sub_set_id", Integer.valueOf(0));
                    if(favorite.color == null) {
                        favorite.color = 0;
                    }
                    batch.addEntityValues(favorite, values);
                } else {
                    // For an existing sub set, a tag with no matching row is inserted with color
                    // 0; otherwise its row is updated by id.
                    if(tagId == null) {
                        if(favorite.color == null) {
                            favorite.color = 0;
                        }
                        batch.addEntity(favorite);
                    } else {
                        // An existing tag keeps its color, because only a new tag gets the
                        // default of 0.
                        batch.addEntityFlagById(favorite, true, tagId);
                    }
                }

                batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
            }
        }
    }

    /**
     * カレンダーセットまたはカレンダーの色を更新します。
     * @param tagKey タグ
     * @param color 色
     */
    public static void updateColor(Context context, CalendarId calendarSetId, CalendarId calendarId, String tagKey, int color) {
        // Only the pasona id takes the SharedPreferences path here. Unlike updateVisibility, pec
        // has no branch of its own and goes through the set lookup below.
        if(calendarSetId == CalendarId.pasona) {
            SharedPreferences prefs = context.getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PASONA_COLOR", color);
            editor.commit();

        } else {
            // 既存のセットを取得
            QuatefenContract.CalendarSet calendarSet = findCalendarSetFor(context, calendarSetId);
            Long setId = calendarSet == null ? null : calendarSet.rowId;
            if(setId == null) {
                if (AppBuildConfig.debugEnabled) {
                    Log.w(TAG, String.format("Missing calendar set. [sid=%s, cid=%s]", calendarSetId.type, calendarSetId.calendarValue));
                }
                return;
            }

            // As in updateVisibility, a null tagKey targets the calendar's sub set and a non-null
            // tagKey a single tag. Here no visible flag on any other row is changed.
            if(tagKey == null) {
                BatchBuilder batch = DaoManager.newBatch();

                // 既存カレンダ一覧サブセットを取得
                QuatefenContract.CalendarSubSet subSet = findCalendarSubSetFor(context, setId.longValue(), calendarId);
                Long subSetId = subSet == null ? null : subSet.rowId;

                // カレンダ一覧サブセットを更新
                QuatefenContract.CalendarSubSet updates = new QuatefenContract.CalendarSubSet();
                updates.calendarSetId = setId;
                updates.serviceId = calendarId.type.value();
                updates.calendarId = calendarId.calendarValue;
                // The colour is written into the color column. loadVisibilityMap returns that
                // column as the Integer of each pair.
                updates.color = Integer.valueOf(color);
                if(subSetId == null) {
                    // A new sub set gets the chosen color and starts hidden; on the update path
                    // the object carries no visible value.
                    if(updates.visible == null) {
                        updates.visible = false;
                    }
                    batch.addEntity(updates);
                } else {
                    batch.addEntityFlagById(updates, true, subSetId.longValue());
                }

                batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);

            } else {
                // 既存カレンダ一覧サブセットを取得
                QuatefenContract.CalendarSubSet subSet = findCalendarSubSetFor(context, setId.longValue(), calendarId);
                Long subSetId = subSet == null ? null : subSet.rowId;

                // 既存お気に入りタグを取得
                QuatefenContract.CalendarSubSetTag tag = findCalendarSubSetTagFor(context, setId.longValue(), calendarId, tagKey);
                Long tagId = tag == null ? null : tag.rowId;

                BatchBuilder batch = DaoManager.newBatch();

                // カレンダ一覧サブセットを新規ダミーデータを作成
                if(subSetId == null) {
                    QuatefenContract.CalendarSubSet created = new QuatefenContract.CalendarSubSet();
                    created.calendarSetId = setId;
                    created.serviceId = calendarId.type.value();
                    created.calendarId = calendarId.calendarValue;
                    created.visible = false;
                    created.color = 0;
                    batch.addEntity(created);
                }

                // お気に入りタグを更新
                QuatefenContract.CalendarSubSetTag favorite = new QuatefenContract.CalendarSubSetTag();
                favorite.calendarSetId = setId;
                favorite.calendarSubSetId = subSetId;
                favorite.serviceId = calendarId.type.value();
                favorite.calendarId = calendarId.calendarValue;
                favorite.tag = tagKey;
                // As for sub sets, the tag's colour is stored in its color column.
                favorite.color = Integer.valueOf(color);
                // Same insert-or-update choice as the tag branch of updateVisibility, except that
                // inserts default visible to false instead of color.
                if(subSetId == null) {
                    ContentValues values = new ContentValues();
                    values.put("calendar_sub_set_id", Integer.valueOf(0));
                    if(favorite.visible == null) {
                        favorite.visible = false;
                    }
                    batch.addEntityValues(favorite, values);
                } else {
                    if(tagId == null) {
                        if(favorite.visible == null) {
                            favorite.visible = false;
                        }
                        batch.addEntity(favorite);
                    } else {
                        batch.addEntityFlagById(favorite, true, tagId);
                    }
                }

                batch.applyBatch(context.getContentResolver(), QuatefenContract.authority);
            }
        }
    }

    /**
     * カレンダーの表示/非表示フラグを取得します。
     * @param serviceId カレンダタイプ値
     * @param calendarId カレンダID
     * @return カレンダの表示/非表示フラグの一覧
     */
    public static Map<StringLongPair, Set<StringIntegerPair>> loadVisibilityMap(Context context, String serviceId, long calendarId) {
        // LinkedHashMap and the LinkedHashSet values keep insertion order, so entries follow the
        // order in which the sorted rows arrive.
        Map<StringLongPair, Set<StringIntegerPair>> visibilities = new LinkedHashMap<StringLongPair, Set<StringIntegerPair>>();

        // The pasona key is compared by pair equality, not identity. Its entry holds one pair: "t"
        // or "f" from PASONA_VISIBLE (default true) and the stored color (default 0). Example:
        // with no prefs written, the result is {pasona: {("t", 0)}}.
        if(new StringLongPair(serviceId, calendarId).equals(CalendarId.pasona.toPair())) {
            SharedPreferences prefs = context.getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
            boolean fav = prefs.getBoolean("PASONA_VISIBLE", true);
            int priority = prefs.getInt("PASONA_COLOR", 0);
            Set<StringIntegerPair> favorites = new LinkedHashSet<StringIntegerPair>();
            favorites.add(PairFactory.newStringIntegerPair(fav ? "t" : "f", Integer.valueOf(priority)));
            visibilities.put(CalendarId.pasona.toPair(), favorites);

        } else {
            EntityCursor<AlertRecord> cursor = null;
            try {
                // One AlertRecord is filled again by writeEntity for every row; the values needed
                // are put into new pairs before the next row is read.
                AlertRecord alert = new AlertRecord();
                AlertRecordDao dao = (AlertRecordDao) DaoManager.getDao(AlertRecord.class);

                // Sorts by service and calendar. Rows with a non-null sub set visible come before
                // null ones, and among those true comes before false, so each calendar's rows are
                // grouped with visible ones first.
                String orderBy = "calendar_sub_sets.service_id,calendar_sub_sets.calendar_id,calendar_sub_sets.visible IS NULL ASC,calendar_sub_sets.visible DESC";

                // No selection or arguments are passed; the rows returned depend only on the
                // content uri built from serviceId and calendarId.
                cursor = dao.query(context, dao.contentUriFor(serviceId, calendarId), null, null, orderBy);
                while(cursor != null && cursor.moveToNext()) {
                    cursor.writeEntity(alert);

                    // The key is built from alert.location and alert.endTime through CalendarId,
                    // so rows for the same calendar add to one shared set.
                    StringLongPair pair = new CalendarId(alert.location, alert.endTime).toPair();
                    CalendarType type = CalendarType.valueOfSelf(alert.location);
                    Set<StringIntegerPair> favorites = visibilities.get(pair);

                    // visible calendar sub set
                    if(alert.allDay != null && alert.allDay.booleanValue()) {
                        // A row whose allDay is true adds a pair with an empty string and
                        // alarmTime. A map entry is created only on a row's first addition, so a
                        // calendar whose rows add nothing has no key.
                        if(favorites == null) {
                            favorites = new LinkedHashSet<StringIntegerPair>();
                            visibilities.put(pair, favorites);
                        }
                        favorites.add(PairFactory.newStringIntegerPair("", alert.alarmTime));
                    }
                    // visible tag of a displayable calendar type
                    if(!CalendarType.NATIONAL_HOLIDAY.equals(type) && !CalendarType.ROKUYO.equals(type)
                            && !CalendarType.OLDCAL.equals(type) && !CalendarType.ISLAMICCAL.equals(type) && !CalendarType.WEEKNUM.equals(type) && !CalendarType.MOONAGE.equals(type)
                            && ValueUtils.compareNullable(type, CalendarType.DISPLAYABLE)) {
                        // Rows of the six listed types never add a tag pair, and every other type
                        // also needs ValueUtils.compareNullable(type, DISPLAYABLE) to hold; then
                        // dismissed true adds (description, alarmTime). Example: a qualifying row
                        // with allDay and dismissed both true puts ("", alarmTime) and
                        // (description, alarmTime) in the same set.
                        if(alert.dismissed != null && alert.dismissed.booleanValue()) {
                            if(favorites == null) {
                                favorites = new LinkedHashSet<StringIntegerPair>();
                                visibilities.put(pair, favorites);
                            }
                            favorites.add(PairFactory.newStringIntegerPair(alert.description, alert.alarmTime));
                        }
                    }
                }

            } finally {
                // The cursor is closed even if reading a row throws.
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        // The result is empty, never null, when no row qualifies; null is returned only by
        // loadVisibilityMapFor.
        return visibilities;
    }

    /**
     * カレンダーの表示/非表示フラグを取得します。
     * @param calendarId カレンダーID
     * @return カレンダの表示/非表示フラグの一覧
     */
    public static Map<StringLongPair, Set<StringIntegerPair>> loadVisibilityMapFor(Context context, CalendarId calendarId) {
        // Returns null rather than an empty map for an incomplete id, so callers must handle both
        // results.
        if(calendarId == null || calendarId.type == null || calendarId.calendarValue == null) {
            return null;
        }
        return loadVisibilityMap(context, calendarId.type.value(), calendarId.calendarValue.longValue());
    }
}
