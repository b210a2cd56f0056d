/*
 * Reads and writes the user's history rows for share members, typed input, icons and marks, each
 * through its DAO from DaoManager against the InternalContract.AUTHORITY provider. Every save
 * first calls the matching find method with the same key values, then runs a one-operation batch.
 * The batch inserts a new row when nothing matched, or updates the found row by its ID, and always
 * stamps referenceTime with the current time. The icon and mark saves, after an insert, list all
 * rows newest first by reference_time and delete every row past the six newest. The find methods
 * return the first matching row or null, and close their cursor in a finally block.
 */
package com.quatefen.open.calendarset;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.IconHistory;
import com.quatefen.open.db.InternalContract.InputHistory;
import com.quatefen.open.db.InternalContract.MarkHistory;
import com.quatefen.open.db.InternalContract.ShareMemberHistory;
import com.quatefen.open.db.dao.IconHistoryDao;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.db.dao.MarkHistoryDao;
import com.quatefen.open.db.dao.ShareMemberHistoryDao;
import com.quatefen.open.define.ContentSource;
import com.quatefen.open.define.FieldKind;
import com.quatefen.sdk_common.types.MarkerShape;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.BatchResult;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.model.EventMark.ColorArgb;
import com.quatefen.sdk_ui.model.EventMark.ColorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * ユーザの入力履歴を管理するストアクラス。
 */
public class HistoryStore {

    /**
     * The class has only static methods, and the private constructor stops it from being
     * instantiated.
     */
    private HistoryStore() {
    }

    /**
     * 共有先メンバーの履歴を取得する。
     */
    public static ShareMemberHistory findShareMemberHistory(Context context, String memberId) {
        // Declared before the try so the finally block can close it even when the query throws.
        EntityCursor<ShareMemberHistory> cursor = null;
        try {
            ShareMemberHistoryDao dao = (ShareMemberHistoryDao) DaoManager.getDao(ShareMemberHistory.class);
            // Matches on the account column only; no sort order is given, so if several rows share
            // an account, whichever the cursor yields first is returned.
            cursor = dao.query(context, dao.getContentUri(),
                    "account=?", new String[] {
                            memberId
                    }, null);
            // A null cursor and a cursor with no rows both lead to null.
            if (cursor != null && cursor.moveToNext()) {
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
     * 共有先メンバーの履歴を保存する。
     * @return 保存成功時は保存したレコードID、その他の場合はnull
     */
    public static Long saveShareMemberHistory(Context context, String memberId, String name, String email, String calendarId) {
        // Looking up first makes a repeated save for the same member ID update that row instead of
        // inserting a second one.
        ShareMemberHistory history = findShareMemberHistory(context, memberId);
        Long id = history == null ? null : history.rowId;

        BatchBuilder builder = DaoManager.newBatch();
        // A new entity is built instead of editing the found one, so every column written comes
        // from this call's arguments.
        history = new ShareMemberHistory();
        history.account   = memberId;
        history.name      = name;
        history.iconUrl   = email;
        history.authnId   = calendarId;
        // Every save, insert or update, refreshes this time, which is what lets reference_time
        // order rows by last use.
        history.referenceTime = System.currentTimeMillis();
        if (id == null) {
            builder.addEntity(history);
        } else {
            builder.addById(history, id);
        }

        // The batch holds exactly one operation, so index 0 of the result is that insert or
        // update.
        BatchResult results = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if (id == null) {
            // For an insert, the new row ID is parsed from the result URI; a null batch result or
            // URI becomes -1, and any negative ID is returned as null.
            Uri uri = results == null ? null : results.getResultUri(0);
            id = uri == null ? -1 : ContentUris.parseId(uri);
            return id < 0 ? null : id;
        } else {
            // For an update the ID is already known, so it is returned unchanged unless the result
            // at index 0 is missing, which is reported as null.
            ContentProviderResult result = results == null ? null : results.getResult(0);
            return result == null ? null : id;
        }
    }

    /**
     * 入力履歴を取得する。
     */
    public static InputHistory findInputHistory(Context context, FieldKind type, String text) {
        EntityCursor<InputHistory> cursor = null;
        try {
            InputHistoryDao dao = (InputHistoryDao) DaoManager.getDao(InputHistory.class);
            // The key is the field kind, bound as its numeric value in string form, plus the exact
            // text, so the same text under two kinds makes two rows.
            cursor = dao.query(context, dao.getContentUri(),
                    "type=? AND text=?", new String[] {
                            String.valueOf(type.value()), text
                    }, null);
            if (cursor != null && cursor.moveToNext()) {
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
     * 入力履歴を保存する。
     * @return 保存成功時は保存したレコードID、その他の場合はnull
     */
    public static Long saveInputHistory(Context context, FieldKind type, String text) {
        // Same find-then-insert-or-update flow as saveShareMemberHistory, keyed on kind and text.
        InputHistory history = findInputHistory(context, type, text);
        Long id = history == null ? null : history.rowId;

        BatchBuilder builder = DaoManager.newBatch();
        history = new InputHistory();
        history.type = type.value();
        history.text = text;
        history.referenceTime = System.currentTimeMillis();
        if (id == null) {
            builder.addEntity(history);
        } else {
            builder.addById(history, id);
        }

        BatchResult results = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if (id == null) {
            Uri uri = results == null ? null : results.getResultUri(0);
            id = uri == null ? -1 : ContentUris.parseId(uri);
            return id < 0 ? null : id;
        } else {
            ContentProviderResult result = results == null ? null : results.getResult(0);
            return result == null ? null : id;
        }
    }

    /**
     * アイコン履歴を取得する。
     * @param packId  パックID
     * @param iconId  アイコンID
     */
    public static IconHistory findIconHistory(Context context, ContentSource type, String packId, String iconId) {
        EntityCursor<IconHistory> cursor = null;
        try {
            // Icon type and icon ID are always part of the key.
            String where = "icon_type=? AND icon_id=?";
            List<String> binds = new ArrayList<String>();
            binds.add(type.value());
            binds.add(iconId);
            // Pack ID is added to the key only when it is non-empty, so a null or empty pack ID
            // matches a row of that type and icon ID whatever its pack.
            if(!TextUtils.isEmpty(packId)) {
                where += " AND pack_id=?";
                binds.add(packId);
            }
            IconHistoryDao dao = (IconHistoryDao) DaoManager.getDao(IconHistory.class);
            cursor = dao.query(context, dao.getContentUri(),
                    where, binds.toArray(new String[binds.size()]), null);
            if (cursor != null && cursor.moveToNext()) {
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
     * アイコン履歴の新しい順リストを取得する。
     */
    public static List<IconHistory> listRecentIconHistory(Context context) {
        // The list is built here, so the method returns an empty list rather than null when the
        // cursor is null.
        List<IconHistory> results = new ArrayList<IconHistory>();
        EntityCursor<IconHistory> cursor = null;
        try {
            IconHistoryDao dao = (IconHistoryDao) DaoManager.getDao(IconHistory.class);
            cursor = dao.query(context, dao.getContentUri(),
                    null, null, "reference_time DESC");
            if (cursor != null) {
                results.addAll(cursor.getEntities());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * アイコン履歴を保存する。
     * <p>
     * 古いiconHistoryは自動的に削除する。
     * </p>
     * @param packId  パックID
     * @param iconId  アイコンID
     * @return 保存成功時は保存したレコードID、その他の場合はnull
     */
    public static Long saveIconHistory(Context context, ContentSource type, String packId, String iconId) {
        // Because the lookup ignores an empty pack ID, saving with an empty pack ID can update a
        // row stored under another pack and overwrite its pack_id.
        IconHistory history = findIconHistory(context, type, packId, iconId);
        Long id = history == null ? null : history.rowId;

        BatchBuilder builder = DaoManager.newBatch();
        history = new IconHistory();
        history.iconType = type.value();
        history.packId = packId;
        history.iconId = iconId;
        history.referenceTime = System.currentTimeMillis();
        if (id == null) {
            builder.addEntity(history);
        } else {
            builder.addById(history, id);
        }

        BatchResult results = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if (id == null) {
            Uri uri = results == null ? null : results.getResultUri(0);
            id = uri == null ? -1 : ContentUris.parseId(uri);
            // The inserted ID is turned into null on any negative value before trimming starts,
            // and trimming runs whether or not an ID was obtained.
            id = id < 0 ? null : id;

            // 古い履歴を消す
            final int LIMIT = 6;
            // Trimming happens only after an insert, since an update leaves the row count
            // unchanged.
            List<IconHistory> recentList = listRecentIconHistory(context);
            // Example: with 8 rows, subList(6, 8) holds the two oldest, giving two row-ID binds
            // and the placeholder text "?,?,".
            if (recentList != null && recentList.size() > LIMIT) {
                StringBuilder whereBuilder = new StringBuilder();
                List<String> binds = new ArrayList<String>();
                for (IconHistory oldHistory : recentList.subList(LIMIT, recentList.size())) {
                    binds.add(oldHistory.rowId.toString());
                    whereBuilder.append("?,");
                }
                // Size is above LIMIT here, so at least one "?," was appended and there is always
                // a trailing comma to remove.
                whereBuilder.deleteCharAt(whereBuilder.length() - 1);

                // The deletion is a second, separate batch applied after the save batch, so the
                // two are not applied together.
                BatchBuilder deleteBuilder = DaoManager.newBatch();
                deleteBuilder.addEntityWhere(DaoManager.getDao(IconHistory.class),
                        "" + whereBuilder.toString() + ")",
                        binds.toArray(new String[binds.size()]));
                // Its result is not checked; the returned ID depends only on the save.
                deleteBuilder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
            }
        } else {
            ContentProviderResult result = results == null ? null : results.getResult(0);
            // For an update, the known ID is kept unless result 0 is missing, in which case null
            // is returned.
            id = result == null ? null : id;
        }
        return id;
    }

    /**
     * マーク履歴を取得する。
     */
    public static MarkHistory findMarkHistory(Context context, String markId, MarkerShape title, ColorCode category, ColorArgb color) {
        EntityCursor<MarkHistory> cursor = null;
        try {
            // Each key column gets exactly one condition: an equality with a bind when a value is
            // given, or IS NULL when it is absent, because in SQL a plain "=" with NULL never
            // matches.
            List<String> conditions = new ArrayList<String>();
            List<String> binds = new ArrayList<String>();

            // An empty mark ID is treated like null, matching saveMarkHistory, which stores null
            // for an empty ID.
            if (TextUtils.isEmpty(markId)) {
                conditions.add("text IS NULL");
            } else {
                conditions.add("text=?");
                binds.add(markId);
            }
            if (title == null) {
                conditions.add("shape IS NULL");
            } else {
                conditions.add("shape=?");
                binds.add(title.value());
            }
            // A null category constrains both color_id and color_fill; the fill check accepts
            // either NULL or 0.
            if (category == null) {
                conditions.add("color_id IS NULL");
                conditions.add("(color_fill IS NULL OR color_fill=0)");
            } else {
                if (TextUtils.isEmpty(category.code)) {
                    conditions.add("color_id IS NULL");
                } else {
                    conditions.add("color_id=?");
                    binds.add(category.code);
                }
                // A null enabled flag matches rows whose fill is NULL or 0, while a given flag
                // must equal exactly; for example, false binds "0".
                if (category.enabled == null) {
                    conditions.add("(color_fill IS NULL OR color_fill=0)");
                } else {
                    conditions.add("color_fill=?");
                    binds.add(category.enabled ? "1" : "0");
                }
            }
            // A null color requires all three ARGB columns to be NULL.
            if (color == null) {
                conditions.add("color_argb_frame IS NULL");
                conditions.add("color_argb_background IS NULL");
                conditions.add("color_argb_foreground IS NULL");
            } else {
                if (color.alpha == null) {
                    conditions.add("color_argb_frame IS NULL");
                } else {
                    conditions.add("color_argb_frame=?");
                    // Values are bound as lowercase hex without leading zeros, the same form
                    // saveMarkHistory stores; for example, 255 becomes "ff" and -1 becomes
                    // "ffffffff".
                    binds.add(Integer.toHexString(color.alpha));
                }
                if (color.red == null) {
                    conditions.add("color_argb_background IS NULL");
                } else {
                    conditions.add("color_argb_background=?");
                    binds.add(Integer.toHexString(color.red));
                }
                if (color.green == null) {
                    conditions.add("color_argb_foreground IS NULL");
                } else {
                    conditions.add("color_argb_foreground=?");
                    binds.add(Integer.toHexString(color.green));
                }
            }

            MarkHistoryDao dao = (MarkHistoryDao) DaoManager.getDao(MarkHistory.class);
            cursor = dao.query(context, dao.getContentUri(),
                    TextUtils.join(" AND ", conditions), binds.toArray(new String[binds.size()]), null);
            if (cursor != null && cursor.moveToNext()) {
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
     * マーク履歴の新しい順リストを取得する。
     */
    public static List<MarkHistory> listRecentMarkHistory(Context context) {
        // Returns an empty list rather than null when the cursor is null.
        List<MarkHistory> results = new ArrayList<MarkHistory>();
        EntityCursor<MarkHistory> cursor = null;
        try {
            MarkHistoryDao dao = (MarkHistoryDao) DaoManager.getDao(MarkHistory.class);
            cursor = dao.query(context, dao.getContentUri(),
                    null, null, "reference_time DESC");
            if (cursor != null) {
                results.addAll(cursor.getEntities());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * マーク履歴を保存する。
     * <p>
     * 古いhistoryは自動的に削除する。
     * </p>
     * @return 保存成功時は保存したレコードID、その他の場合はnull
     */
    public static Long saveMarkHistory(Context context, String markId, MarkerShape title, ColorCode category, ColorArgb color) {
        // The lookup applies the same null and empty rules as the values stored below, so saving
        // an identical combination again updates its row.
        MarkHistory history = findMarkHistory(context, markId, title, category, color);
        Long id = history == null ? null : history.rowId;

        BatchBuilder builder = DaoManager.newBatch();
        history = new MarkHistory();
        // An empty mark ID is stored as null, so the lookup's IS NULL branch finds it next time.
        history.text = TextUtils.isEmpty(markId) ? null : markId;
        history.shape = title == null ? null : title.value();
        history.colorId = category == null ? null : category.code;
        // The fill flag is stored as given and may be null; the lookup treats a null flag as
        // matching NULL or 0.
        history.colorFill = category == null ? null : category.enabled;
        // Each color channel is stored as a hex string through Integer.toHexString, the same
        // conversion findMarkHistory binds.
        history.colorArgbFrame = color == null || color.alpha == null ? null : Integer.toHexString(color.alpha);
        history.colorArgbBackground = color == null || color.red == null ? null : Integer.toHexString(color.red);
        history.colorArgbForeground = color == null || color.green == null ? null : Integer.toHexString(color.green);
        history.referenceTime = System.currentTimeMillis();
        if (id == null) {
            builder.addEntity(history);
        } else {
            builder.addById(history, id);
        }

        BatchResult results = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if (id == null) {
            Uri uri = results == null ? null : results.getResultUri(0);
            id = uri == null ? -1 : ContentUris.parseId(uri);
            id = id < 0 ? null : id;

            // 古い履歴を消す
            final int LIMIT = 6;
            // Only runs after an insert; rows past the six newest by reference_time are deleted.
            List<MarkHistory> recentList = listRecentMarkHistory(context);
            if (recentList != null && recentList.size() > LIMIT) {
                StringBuilder whereBuilder = new StringBuilder();
                List<String> binds = new ArrayList<String>();
                // Example: with 7 rows, only the oldest one (index 6) is collected, leaving the
                // single placeholder "?" once the trailing comma is removed.
                for (MarkHistory oldHistory : recentList.subList(LIMIT, recentList.size())) {
                    binds.add(oldHistory.rowId.toString());
                    whereBuilder.append("?,");
                }
                whereBuilder.deleteCharAt(whereBuilder.length() - 1);

                BatchBuilder deleteBuilder = DaoManager.newBatch();
                deleteBuilder.addEntityWhere(DaoManager.getDao(MarkHistory.class),
                        "" + whereBuilder.toString() + ")",
                        binds.toArray(new String[binds.size()]));
                // Its result is not checked; the returned ID comes only from the save.
                deleteBuilder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
            }
        } else {
            ContentProviderResult result = results == null ? null : results.getResult(0);
            // An update returns the existing ID unless result 0 is missing, in which case it
            // returns null.
            id = result == null ? null : id;
        }
        return id;
    }
}
