/*
 * Saves, deletes and cancels calendar events kept in the QuatefenContract content provider, and
 * writes each change as a BatchBuilder batch. save hands off to saveInternal, which reads the
 * event's stored child rows and decides whether tags and reminders changed. It then writes the
 * batch, copies photo files into the event's resource directory and points the content rows at
 * those copies. After the inner step, save and delete remove the local files of the contents it
 * returns, then remove any parent directory left empty. The cancel methods record a CancelledEvent
 * for one occurrence, and findLatestEvent reads the newest dated diary entry.
 */
package com.quatefen.open.calendarset;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.Sets;
import com.quatefen.open.util.ContentHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.EventTagDao;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.BatchResult;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 標準予定
 *
 */
public class EventRepository {
    /** logging tag */
    private static final String TAG = "";

    /**
     * Holds only static methods, so the private constructor keeps the class from being
     * instantiated.
     */
    private EventRepository() {}

    /**
     * 標準予定を保存します
     */
    public static Long save(Context context,
                            Long eventId,
                            QuatefenContract.Event event,
                            List<QuatefenContract.EventTag> tags,
                            List<QuatefenContract.EventContent> eventContents,
                            List<QuatefenContract.EventReminder> reminders) throws RemoteException, IOException {
        // Any failure from saveInternal is logged in debug builds and rethrown unchanged, so
        // callers still get the RemoteException or IOException.
        try {
            Pair<Long, List<QuatefenContract.EventContent>> result = saveInternal(context, eventId, event, tags, eventContents, reminders);
            // The second element lists contents that were stored for the event but are absent from
            // the new content list, and their local files are removed here after the database
            // write. A null result means the save failed, and nothing is deleted.
            if(result != null && result.second != null) {
                Set<String> parentPaths = new HashSet<>();
                for(QuatefenContract.EventContent c: result.second) {
                    try {
                        // An empty localValue gives no file, and the exists check skips any path
                        // that is not on disk, so only real files are deleted.
                        Uri location = TextUtils.isEmpty(c.localValue) ? null : Uri.parse(c.localValue);
                        File file = location == null ? null : new File(location.getPath());
                        if(file != null && file.exists()) {
                            file.delete();
                            // The image cache entry for the deleted file is dropped too, and its
                            // parent directory is collected once per path in the set.
                            ImageLoader.getInstance().remove(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(file));
                            parentPaths.add(file.getParentFile().getAbsolutePath());
                        }
                    } catch (Throwable t) {
                        // A failure on one file is only logged in debug builds and the loop moves
                        // on, so one bad path doesn't stop the rest.
                        if (AppBuildConfig.DEBUG) {
                            Log.d(TAG, String.format("Failed to resource delete. (%s)", c.localValue), t);
                        }
                    }
                }

                // Runs after all files are gone, so a directory whose last file was just deleted
                // is seen as empty. A null listing also counts as empty, and a directory with any
                // remaining entry is kept.
                for(String parent: parentPaths) {
                    try {
                        File dir = new File(parent);
                        if (dir.exists() && dir.isDirectory()) {
                            String[] sub = dir.list();
                            if(sub == null || sub.length <= 0) {
                                dir.delete();
                            }
                        }
                    } catch (Throwable t) {
                        if (AppBuildConfig.DEBUG) {
                            Log.d(TAG, String.format("Failed to resource directory delete. (%s)", parent), t);
                        }
                    }
                }
            }
            // Returns the event row id, or null when the batch produced no usable result.
            return result == null ? null : result.first;
        } catch (Throwable e) {
            if(AppBuildConfig.DEBUG) {
                Log.d(TAG, "Failed to save.", e);
            }
            throw e;
        }
    }

    /**
     * Returns the saved event id with the contents that were stored but are no longer listed, or
     * null on failure. The order matters: rows are written in one batch, then files are copied
     * using the resulting id, then a second batch updates the file locations.
     */
    private static Pair<Long, List<QuatefenContract.EventContent>> saveInternal(
            Context context,
            Long eventId,
            QuatefenContract.Event event,
            List<QuatefenContract.EventTag> tags,
            List<QuatefenContract.EventContent> eventContents,
            List<QuatefenContract.EventReminder> reminders) throws RemoteException, IOException {
        // Read up front and used with the resulting event id to build each copied file's
        // destination path.
        final Long srcRowId = event.calendarRowId;

        // Fix event resource directory name
        final String dir_scheme = Uri.fromFile(ContentHelper.getExternalResDir(context)).toString();

        // Starts as the caller's id and is replaced below by the id taken from the batch result.
        Long newEventId = eventId;

        // contentRowIds tells which contents already have rows. sourceContents starts with all
        // stored contents and loses each one found in the new list, so what remains are the
        // dropped contents. destContents holds photos to copy, keyed by content id, and
        // movedContentUris collects their new file URIs.
        Map<String, Long> contentRowIds = new HashMap<>();
        Map<String, QuatefenContract.EventContent> sourceContents = new HashMap<>();
        Map<String, QuatefenContract.EventContent> destContents = new HashMap<>();
        List<QuatefenContract.EventTag> existingTags = new ArrayList<>();
        List<QuatefenContract.EventReminder> existingReminders = new ArrayList<>();
        Map<String, String> movedContentUris = new HashMap<>();

        // Stored rows are read only for an update. For a new event the maps stay empty, so every
        // given tag, reminder and content is written as new.
        if(eventId != null) {
            EntityCursor<QuatefenContract.EventContent> cursor = null;
            EntityCursor<QuatefenContract.EventTag> tCursor = null;
            EntityCursor<QuatefenContract.EventReminder> rCursor = null;
            try {
                EventContentDao dao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
                // Tags are read in sequence order so they can be compared position by position
                // with the new list.
                cursor = dao.query(context, dao.getContentUri(), "event_id=?", SqlUtils.valuesToStringArray(eventId), "sequence");
                while (cursor != null && cursor.moveToNext()) {
                    QuatefenContract.EventContent content = cursor.getEntity();
                    contentRowIds.put(content.contentId, content.rowId);
                    sourceContents.put(content.contentId, content);
                }

                EventTagDao tDao = (EventTagDao) DaoManager.getDao(QuatefenContract.EventTag.class);
                tCursor = tDao.query(context, tDao.getContentUri(), "event_id=?", new String[]{String.valueOf(eventId)}, "sequence");
                while (tCursor != null && tCursor.moveToNext()) {
                    QuatefenContract.EventTag tag = tCursor.getEntity();
                    existingTags.add(tag);
                }

                EventReminderDao rDao = (EventReminderDao) DaoManager.getDao(QuatefenContract.EventReminder.class);
                rCursor = rDao.query(context, rDao.getContentUri(), "event_id=?", new String[]{String.valueOf(eventId)}, "method,minutes");
                while (rCursor != null && rCursor.moveToNext()) {
                    QuatefenContract.EventReminder reminder = rCursor.getEntity();
                    existingReminders.add(reminder);
                }

            } finally {
                // All three cursors are closed here even if one of the queries throws.
                if (cursor != null) {
                    cursor.close();
                }
                if (tCursor != null) {
                    tCursor.close();
                }
                if (rCursor != null) {
                    rCursor.close();
                }
            }
        }

        // The event operation is added first, so its outcome is at index 0 of the batch result.
        BatchBuilder batch = DaoManager.newBatch();
        // A null id inserts the event; otherwise the event is written against the given row id.
        if(eventId == null) {
            batch.addEntity(event);
        } else {
            batch.addById(event, eventId);
        }

        // One ContentValues is reused and cleared before each child insert for a new event, so
        // only the event_id entry is passed.
        ContentValues values = new ContentValues();

        // タグを除去してから再作成
        boolean shouldProcessTag = false;
        // A null list counts as empty, and nothing is rewritten when both lists are empty.
        final int tagSize = tags == null ? 0 : tags.size();
        final int existingTagSize = existingTags == null ? 0 : existingTags.size();
        if(tagSize != 0 || existingTagSize != 0) {
            // With equal sizes the tags are compared by position, so the same tags in another
            // order count as a change. For example, new [a, b] against stored [b, a] differs at
            // index 0, and all tags are rewritten. Different sizes always force a rewrite.
            if(tagSize == existingTagSize) {
                for(int i=0; i<tagSize; i++) {
                    QuatefenContract.EventTag c = tags.get(i);
                    QuatefenContract.EventTag d = existingTags.get(i);

                    // tagが一つでも異なる場合、タグは再作成
                    if(!c.tag.equals(d.tag)) {
                        shouldProcessTag = true;
                        break;
                    }
                }
            } else {
                shouldProcessTag = true;
            }
        }

        if(shouldProcessTag) {
            // For an update, every stored tag row of the event is deleted in the batch before the
            // new ones are added. A new event has none to delete.
            if(eventId != null) {
                batch.addClassWhere(QuatefenContract.EventTag.class, "event_id=?", SqlUtils.valuesToStringArray(eventId));
            }

            int tcount = 0;
            for (int i = 0; i < tagSize; i++) {
                QuatefenContract.EventTag tag = tags.get(i);
                // The row id is cleared so each tag is inserted as a new row, and sequence is
                // renumbered 1, 2, 3… in list order. The caller's tag objects are changed in
                // place.
                tag.rowId = null;
                // For a new event the row id is not known until the batch runs, so event_id is
                // passed as 0 through the values instead of being set on the tag.
                if(eventId == null) {
                    values.clear();
                    values.put("event_id", 0);
                    tag.sequence = ++tcount;
                    batch.addEntityValues(tag, values);
                } else {
                    tag.eventId = eventId;
                    tag.sequence = ++tcount;
                    batch.addEntity(tag);
                }
            }
        } else {
            if (AppBuildConfig.DEBUG) {
                Log.d(TAG, "tags not modified. Skip tags save");
            }
        }

        boolean shouldProcessReminders = false;
        final int remindersSize = reminders == null ? 0 : reminders.size();
        final int existingReminderSize = existingReminders == null ? 0 : existingReminders.size();
        if(remindersSize != 0 || existingReminderSize != 0) {
            // With equal sizes the reminders are compared as sets of keys built from eventId,
            // method and minutes, so order doesn't matter. Each stored reminder's key must occur
            // among the new ones; otherwise all reminders are rewritten.
            if(remindersSize == existingReminderSize) {
                // リマインダーが一つでも異なる場合、リマインダーは再作成
                Set<Object> reminderKeySet = new HashSet<>();
                for (QuatefenContract.EventReminder reminder : reminders) {
                    // make key
                    Object key = reminder.eventId + reminder.method + reminder.minutes;
                    reminderKeySet.add(key);
                }
                for (QuatefenContract.EventReminder reminder : existingReminders) {
                    // make key
                    Object key = reminder.eventId + reminder.method + reminder.minutes;
                    if (!reminderKeySet.contains(key)) {
                        shouldProcessReminders = true;
                        break;
                    }
                }
            } else {
                shouldProcessReminders = true;
            }
        }
        if (shouldProcessReminders) {
            // Same delete-then-insert rule as tags: stored reminders are removed only for an
            // update, and each new reminder gets a cleared row id but no sequence.
            if (eventId != null) {
                batch.addClassWhere(QuatefenContract.EventReminder.class, "event_id=?", SqlUtils.valuesToStringArray(eventId));
            }

            for (int i = 0; i < remindersSize; i++) {
                QuatefenContract.EventReminder reminder = reminders.get(i);
                reminder.rowId = null;
                // New events again pass event_id 0 through the values, while updates set the real
                // id on the reminder.
                if (eventId == null) {
                    values.clear();
                    values.put("event_id", 0);
                    batch.addEntityValues(reminder, values);
                } else {
                    reminder.eventId = eventId;
                    batch.addEntity(reminder);
                }
            }
        } else {
            if (AppBuildConfig.DEBUG) {
                Log.d(TAG, "reminders not modified. Skip reminders save");
            }
        }

        // eventContents must not be null, since it is iterated directly. Sequence numbers run 1..n
        // in list order and are written to both the copy and the caller's object.
        int seq = 0;
        for(QuatefenContract.EventContent content: eventContents) {
            // The batch gets a copy, while the caller's object goes into destContents. Removing
            // the id from sourceContents marks the content as still present.
            QuatefenContract.EventContent dc = content.copyFields();
            sourceContents.remove(dc.contentId);
            // A photo whose localValue does not start with the resource directory URI must be
            // copied into that directory after the save. A photo already inside it stays where it
            // is.
            if(ContentHelper.isPhotoContent(dc) && !TextUtils.isEmpty(dc.localValue) && !dc.localValue.startsWith(dir_scheme)) {
                // 差し替えが必要なファイル
                destContents.put(dc.contentId, content);
            }
            if(eventId == null) {
                values.clear();
                values.put("event_id", 0);
                dc.sequence = content.sequence = ++seq;
                batch.addEntityValues(dc, values);
            } else {
                // Contents not stored before are inserted. Stored ones update only sequence, type,
                // value and search_text, matched by event and content id, so the stored row's
                // local file columns stay as they are.
                if(!contentRowIds.containsKey(dc.contentId)) {
                    dc.eventId = eventId;
                    content.eventId = eventId;
                    dc.sequence = content.sequence = ++seq;
                    batch.addEntity(dc);
                } else {
                    dc.eventId = eventId;
                    content.eventId = eventId;
                    dc.sequence = content.sequence = ++seq;
                    batch.addEntityColumnsWhere(dc, Sets.newHashSet(new String[]{"sequence", "type", "value", "search_text"}),
                            "event_id=? AND content_id=?", SqlUtils.valuesToStringArray(eventId, dc.contentId));
                }
            }
        }

        // 消し残り（既に存在しない）データを追加
        for(QuatefenContract.EventContent content: sourceContents.values()) {
            // Each content that was stored but is missing from the new list is passed to addSave.
            // The same contents are returned so save can remove their local files.
            batch.addSave(content);
        }

        // Event, tag, reminder and content operations are all applied in this one call.
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);

        // For an insert, the new id is parsed from the URI of the first result; a missing URI
        // leaves -1, which becomes null. For an update, the given id is kept only when the first
        // result is non-null.
        if(eventId == null) {
            Long rowId = -1L;
            Uri dest = result == null ? null : result.getResultUri(0);
            if(dest != null) {
                rowId = ContentUris.parseId(dest);
            }
            newEventId = rowId < 0 ? null : rowId;
        } else {
            Object dest = result == null ? null : result.getResult(0);
            newEventId = dest == null ? null : eventId;
        }

        // When the batch fails, no files are copied and null is returned, so save deletes nothing.
        if(newEventId == null) {
            // 失敗
            return null;
        }

        // Files are copied only after the rows exist, because the destination path needs
        // newEventId.
        try {
            // 成功したら、必要に応じてリソース類を移動
            for(Iterator<String> i = destContents.keySet().iterator(); i.hasNext();) {
                String syncId = i.next();
                QuatefenContract.EventContent content = destContents.get(syncId);
                if(!TextUtils.isEmpty(content.localValue) && !content.localValue.startsWith(dir_scheme)) {
                    File src = new File(Uri.parse(content.localValue).getPath());
                    // The destination depends on the calendar row id, event id and content id, so
                    // each content maps to its own file. Missing parent directories are created
                    // first, and the source file is copied, not deleted.
                    File dest = ContentHelper.getExternalEventFile(context, srcRowId, newEventId, syncId);
                    if (!dest.getParentFile().exists()) {
                        dest.getParentFile().mkdirs();
                    }
                    // A failed copy ends the loop with an IOException, and copies made before it
                    // stay on disk.
                    if (!FileUtil.copyFile(src, dest)) {
                        // 失敗
                        throw new IOException(String.format("Failed to copy image resources. '%s' to '%s'", src.getAbsolutePath(), dest.getAbsolutePath()));
                    }
                    if (AppBuildConfig.DEBUG) {
                        Log.d(TAG, String.format("Moved image resources. '%s' to '%s'", src.getAbsolutePath(), dest.getAbsolutePath()));
                    }
                    // The new file URI is recorded for the location update, and any cached image
                    // for the destination path is evicted.
                    movedContentUris.put(syncId, Uri.fromFile(dest).toString());
                    ImageLoader.getInstance().remove(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(dest));
                }
            }
        } catch (Throwable t) {
            // Any error while copying is rethrown. For a new event the inserted event row is
            // deleted first. An update is not rolled back, so its rows keep their old file
            // locations.
            if(eventId == null) {
                // 新規作成の場合、失敗時はロールバック
                BatchBuilder rollbackBatch = DaoManager.newBatch();
                rollbackBatch.addClassWhere(QuatefenContract.Event.class, "_id=?", SqlUtils.valuesToStringArray(newEventId));
                rollbackBatch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
            }
            throw t;
        }

        // 該当ファイルを指すようにメタ情報を更新
        if(movedContentUris.size() > 0) {
            // Only copied contents are touched. Each gets its new local_value, local_dirty set to
            // true and a fresh random local_verifier, matched by event id and content id.
            BatchBuilder locationBatch = DaoManager.newBatch();
            for (Map.Entry<String, String> uri : movedContentUris.entrySet()) {
                QuatefenContract.EventContent content = new QuatefenContract.EventContent();
                content.localValue = uri.getValue();
                content.localDirty = true;
                content.localVerifier = AppUtils.randomString();
                locationBatch.addEntityColumnsWhere(content, Sets.newHashSet(new String[]{"local_value", "local_dirty", "local_verifier"}),
                        "event_id=? AND content_id=?", SqlUtils.valuesToStringArray(newEventId, uri.getKey()));
            }
            locationBatch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
        }

        // For a new event the returned list is always empty, because no stored contents were read.
        return new Pair<>(newEventId, new ArrayList<>(sourceContents.values()));
    }

    /**
     * 標準予定を削除します
     */
    public static void delete(Context context, long eventId) throws RemoteException, IOException {
        // The row delete happens before any file is removed, so if it throws the files stay in
        // place. File cleanup errors are only logged.
        try {
            Pair<Boolean, List<QuatefenContract.EventContent>> result = removeEventContents(context, eventId);
            // The list holds the event's photo contents read before the delete. Their files and
            // any emptied parent directories are removed the same way as in save.
            if(result != null && result.second != null) {
                Set<String> parentPaths = new HashSet<>();
                for(QuatefenContract.EventContent c: result.second) {
                    try {
                        Uri location = TextUtils.isEmpty(c.localValue) ? null : Uri.parse(c.localValue);
                        File file = location == null ? null : new File(location.getPath());
                        if(file != null && file.exists()) {
                            file.delete();
                            ImageLoader.getInstance().remove(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(file));
                            parentPaths.add(file.getParentFile().getAbsolutePath());
                        }
                    } catch (Throwable t) {
                        if (AppBuildConfig.DEBUG) {
                            Log.d(TAG, String.format("Failed to resource delete. (%s)", c.localValue), t);
                        }
                    }
                }

                for(String parent: parentPaths) {
                    try {
                        File dir = new File(parent);
                        if (dir.exists() && dir.isDirectory()) {
                            String[] sub = dir.list();
                            if(sub == null || sub.length <= 0) {
                                dir.delete();
                            }
                        }
                    } catch (Throwable t) {
                        if (AppBuildConfig.DEBUG) {
                            Log.d(TAG, String.format("Failed to resource directory delete. (%s)", parent), t);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if(AppBuildConfig.DEBUG) {
                Log.d(TAG, "Failed to delete.", e);
            }
            throw e;
        }
    }

    /**
     * 予定内コンテントを削除します
     */
    private static Pair<Boolean, List<QuatefenContract.EventContent>> removeEventContents(Context context, long eventId) {
        // Only photo contents are collected, keyed by content id, so a repeated id keeps the last
        // row read.
        Map<String, QuatefenContract.EventContent> contentImageById = new HashMap<>();
        {
            EntityCursor<QuatefenContract.EventContent> cursor = null;
            try {
                EventContentDao dao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
                cursor = dao.query(context, dao.getContentUri(), "event_id=?", SqlUtils.valuesToStringArray(eventId), "sequence");
                while (cursor != null && cursor.moveToNext()) {
                    QuatefenContract.EventContent content = cursor.getEntity();
                    if(ContentHelper.isPhotoContent(content)) {
                        contentImageById.put(content.contentId, content);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        BatchBuilder batch = DaoManager.newBatch();
        // Only the event row is deleted by _id. The Boolean reports whether applyBatch returned a
        // result.
        batch.addClassWhere(QuatefenContract.Event.class, "_id=?", SqlUtils.valuesToStringArray(eventId));
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
        return new Pair<>(result != null, new ArrayList<>(contentImageById.values()));
    }

    /**
     * 繰り返し予定の対象インスタンスをキャンセルします
     */
    public static long cancelRecurringInstance(Context context, long targetMillisecond) {
        // The event is looked up by _id using targetMillisecond. It must exist and carry
        // recurringParentBegin, otherwise IllegalStateException is thrown.
        QuatefenContract.Event targetEvent = DaoManager.getDao(QuatefenContract.Event.class).findFirst(context, "_id=?", SqlUtils.valuesToStringArray(targetMillisecond), null);
        if(targetEvent == null) {
            throw new IllegalStateException(String.format("Expect recurring event not found: %d", targetMillisecond));
        }
        if(targetEvent.recurringParentBegin == null) {
            throw new IllegalStateException(String.format("Event was not expect recurring event: %d", targetMillisecond));
        }
        // The instance's own begin timezone and offset are used when both are set; otherwise the
        // recurring parent's are used.
        if(targetEvent.beginTimezone == null || targetEvent.beginOffset == null) {
            TimeZoneManager.getInstance().createTimeZone(targetEvent.recurringParentBeginTimezone, targetEvent.recurringParentBeginOffset);
        } else {
            TimeZoneManager.getInstance().createTimeZone(targetEvent.beginTimezone, targetEvent.beginOffset);
        }
        QuatefenContract.CancelledEvent cancel = new QuatefenContract.CancelledEvent();
        // The cancellation points at the recurring parent rather than the instance row, and
        // records the parent's begin timezone.
        cancel.eventId = targetEvent.recurringParentId;
        cancel.calendarId = targetEvent.calendarRowId;
        cancel.recurringTimezone = targetEvent.recurringParentBeginTimezone;

        CalendarTime time = new CalendarTime(targetEvent.recurringParentBeginTimezone);
        time.setMillis(targetEvent.recurringParentBegin);
        // The Julian day of the parent's begin is taken with that timezone's GMT offset at that
        // moment. A parent begin minute of 1440 or more counts against the previous day: minute
        // 1500 gives jed - 1, while null or 600 keeps jed.
        int jed = CalendarTime.julianDayWithOffset(targetEvent.recurringParentBegin, time.gmtOffset);
        cancel.recurringBeginDay = targetEvent.recurringParentBeginMinute == null || targetEvent.recurringParentBeginMinute < 1440
            ? jed : (jed - 1);
        cancel.recurringBeginMinute = targetEvent.beginMinute;

        BatchBuilder batch = DaoManager.newBatch();
        // Deleting the instance row is operation 0 and inserting the cancellation is operation 1,
        // so the new id is read from result 1. -1 means no URI came back.
        batch.addClassWhere(QuatefenContract.Event.class, "_id=?", SqlUtils.valuesToStringArray(targetMillisecond));
        batch.addEntity(cancel);
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
        Uri uri = result.getResultUri(1);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * 予定の対象インスタンスをキャンセルします
     */
    public static long cancelEventInstance(Context context, Long eventId, long targetMillisecond) {
        // eventId must name an existing event, since the result is used without a null check.
        QuatefenContract.Event targetEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);

        QuatefenContract.CancelledEvent cancel = new QuatefenContract.CancelledEvent();
        cancel.eventId = eventId;
        cancel.calendarId = targetEvent.calendarRowId;
        cancel.recurringTimezone = targetEvent.beginTimezone;

        // The day comes from targetMillisecond in the event's begin timezone, with the same
        // 1440-minute rule applied to the event's own beginMinute.
        CalendarTime time = new CalendarTime(targetEvent.beginTimezone);
        time.setMillis(targetMillisecond);
        int jed = CalendarTime.julianDayWithOffset(targetMillisecond, time.gmtOffset);
        cancel.recurringBeginDay = targetEvent.beginMinute == null || targetEvent.beginMinute < 1440
            ? jed : (jed - 1);
        cancel.recurringBeginMinute = targetEvent.beginMinute;
        // The event's sync event id and sync calendar id are copied onto the cancellation.
        cancel.syncEventId = targetEvent.syncId;
        cancel.syncCalendarId = targetEvent.syncCalendarId;

        // Only the cancellation is inserted, at index 0, and the event row is kept. -1 is returned
        // when no URI comes back.
        BatchBuilder batch = DaoManager.newBatch();
        batch.addEntity(cancel);
        BatchResult result = batch.applyBatch(context.getContentResolver(), QuatefenContract.AUTHORITY);
        Uri uri = result.getResultUri(0);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * 最終の予定を取得します
     */
    public static QuatefenContract.Event findLatestEvent(Context context) {
        EventDao dao = (EventDao) DaoManager.getDao(QuatefenContract.Event.class);
        EntityCursor<QuatefenContract.Event> cursor = null;
        try {
            // Only diary entries with a begin are considered, newest begin first, with
            // begin_minute breaking ties. The first row is returned, or null when none match.
            cursor = dao.query(context, "begin IS NOT NULL AND kind=?",
                    SqlUtils.valuesToStringArray(com.quatefen.sdk_common.types.EntryKind.DIARY.value()), "begin DESC, begin_minute DESC");
            while (cursor != null && cursor.moveToNext()) {
                return cursor.getEntity();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
