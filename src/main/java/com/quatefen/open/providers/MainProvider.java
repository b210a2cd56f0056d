/*
 * Extends the shared content provider with a photo-file route. For URI code 301, updateRows finds
 * the EventContent rows matched by the selection. For each row it copies a working photo file into
 * the external event-content location and records the copy's file URI on the row. It can also
 * delete the working file and set the event's decoration photo. On that route getType first runs
 * checkAccess, which resolves a name from the calling pid and throws SecurityException for callers
 * not in the static allowedPackages list; other URIs go to the superclass.
 */
package com.quatefen.open.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.Sets;
import com.quatefen.open.util.ContentHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract.Event;
import com.quatefen.sdk_db.QuatefenContract.EventContent;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_provider.QuatefenContentProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * メインプロバイダ。
 */
public class MainProvider extends QuatefenContentProvider {

    /** Uriアクセス権を持つパッケージ */
    private static final List<String> allowedPackages = new ArrayList<>();

    @Override
    public boolean onCreate() {
        try {
            if (!super.onCreate()) {
                return false;
            }
            // Runs only after the superclass has set up; an exception in either step turns into a
            // false return.
            initialize();
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e("MainProvider", "Failed to ");
            }
            return false;
        }
        return true;
    }

    private void initialize() {
        // The list is static, so this adds to the one list shared by every instance.
        allowedPackages.addAll(Arrays.asList(
                "com.pasonatquila.pasonamypage"
        ));
        // Adds deleteSuccessful to the base class's allowedUriParams collection of query
        // parameters.
        this.allowedUriParams.add("deleteSuccessful");
    }

    @Override
    protected void addUris(UriMatcher uriMatcher) {
        final String auth = getAuthority();
        // Base patterns go in first; the photo-file path is then added with code 301, the only
        // code that the update and access checks below treat specially.
        super.addUris(uriMatcher);

        /* 写真ファイル用パス */
        uriMatcher.addURI(auth, "file/quatefen-photo/", 301);
    }

    @Override
    public String getType(Uri uri) {
        if (matchUri(uri) == 301) {
            // Access is checked only for the photo-file URI, using the calling process id; a
            // caller that is not allowed gets a SecurityException and no type.
            checkAccess(uri, Binder.getCallingPid());
        }
        return super.getType(uri);
    }

    @Override
    protected int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean synchronize) {
        if (matchUri(uri) != 301) {
            return super.updateRows(uri, values, selection, selectionArgs, synchronize);
        }

        // Rows are selected from EventContent by the caller's selection and args, and the finally
        // block closes the cursor even when a copy or update throws partway through.
        EntityCursor<EventContent> cursor = DaoManager.getDao(EventContent.class).query(getContext(), selection, selectionArgs, null);
        try {
            return copyPhotoFiles(uri, cursor, values, selection, selectionArgs);
        } finally {
            cursor.close();
        }
    }

    private int copyPhotoFiles(Uri uri, EntityCursor<EventContent> cursor, ContentValues values, String selection, String[] selectionArgs) {
        // URIパラメータ: 更新に成功したら作業ファイルを削除する
        boolean deleteSuccessful = hasBooleanParam(uri, "deleteSuccessful");

        // URIパラメータ: 飾り枠の写真も更新する
        boolean updateDecoPhoto = hasBooleanParam(uri, "updateDecoPhoto");

        // One entity instance is reused as the read buffer for every row.
        EventContent template = new EventContent();
        int count = 0;
        while(cursor.moveToNext()) {
            // 現在行を読み込む。
            cursor.writeEntity(template);

            // データを検証する。
            ContentValues validated = new ContentValues(values);
            // Validation runs on a copy of values, so the caller's ContentValues is left as it
            // was. A missing calendar_id, event_id, content_id or path, an empty path, or a path
            // with no file throws IllegalArgumentException before any file is touched for that
            // row.
            validateEventContentValues(template, validated);

            // ファイルのコピーをする
            final String path = values.getAsString("path");
            File src = new File(path);
            // calendar_id, event_id and content_id together choose the destination through
            // ContentHelper.getExternalEventFile.
            long calendarId = values.getAsLong("calendar_id");
            long eventId = values.getAsLong("event_id");
            String contentId = values.getAsString("content_id");
            final File dest = ContentHelper.getExternalEventFile(getContext(), calendarId, eventId, contentId);
            final File dir = dest.getParentFile();
            // A missing parent directory is created; if mkdirs fails the error is only logged and
            // the copy is still attempted.
            if (!dir.exists()) {
                if (AppBuildConfig.debugEnabled) {
                    Log.d("MainProvider", "content dir not found. create: " + dest.getPath());
                }
                if (!dir.mkdirs()) {
                    Log.e("MainProvider", new FileNotFoundException("Failed to create dir: " + dest.getPath()).getMessage());
                }
            }
            // After the copy, the destination's file URI is written to the matching event-content
            // row; that helper throws unless exactly one row changes, so result is 1 whenever
            // execution continues.
            FileUtil.copyFile(src, dest);

            // 新しいURIを保存する。
            int result = updateEventContentPath(eventId, contentId, Uri.fromFile(dest).toString());

            // 作業フォルダのファイルを削除する
            if (result == 1 && deleteSuccessful) {
                // The working file is removed only when the row update returned 1 and
                // deleteSuccessful was set; a failed delete is only logged, and only in debug
                // builds.
                if (AppBuildConfig.debugEnabled) {
                    Log.d("MainProvider", "Deleting working file: " + path);
                }
                if (src.delete()) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.d("MainProvider", ">>> successful: " + path);
                    }
                } else {
                    if (AppBuildConfig.debugEnabled) {
                        Log.d("MainProvider", ">>> failed: " + path);
                    }
                }
            }

            // 写真を更新する
            if (updateDecoPhoto) {
                // Sets events.deco_photo_uri to the same destination URI; if the event is missing
                // (0) or the count is anything other than 1, IllegalStateException is thrown after
                // the copy and row update have already run.
                ContentValues eventValues = new ContentValues();
                eventValues.put("deco_photo_uri", Uri.fromFile(dest).toString());
                int updated = updateEvent(eventId, eventValues);
                if (updated != 1) {
                    throw new IllegalStateException("Failed to update events#deco_photo_uri: " + eventId);
                }
            }

            // 更新件数
            count += result;
        }
        // Each counted result is 1, so the total equals the number of rows processed; a selection
        // matching three rows returns 3.
        return count;
    }

    private void validateEventContentValues(EventContent eventContent, ContentValues values) {
        // 日程ID
        if (!values.containsKey("calendar_id")) {
            throw new IllegalArgumentException("Require value: calendar_id");
        }
        // 事象ID
        if (!values.containsKey("event_id")) {
            throw new IllegalArgumentException("Require value: event_id");
        }
        // コンテンツID
        if (!values.containsKey("content_id")) {
            throw new IllegalArgumentException("Require value: content_id");
        }
        // パス
        if (!values.containsKey("path")) {
            // KEY無しもエラー
            throw new IllegalArgumentException("Require value: path");
        }
        // A key that is present with a null or empty value is rejected the same way as an absent
        // key.
        String path = values.getAsString("path");
        if (TextUtils.isEmpty(path)) {
            // VALUE無しもエラー
            throw new IllegalArgumentException("Require value: path");
        }

        // ファイルの存在可否
        if (!new File(path).exists()) {
            // The missing file's path goes into the FileNotFoundException attached as the cause.
            throw new IllegalArgumentException("File not found", new FileNotFoundException(path));
        }
    }

    private int updateEventContentPath(long eventId, String contentId, String srcPath) {
        // アクセスする。
        String[] eventContentArgs = SqlUtils.valuesToStringArray(eventId, contentId);
        EventContentDao dao = DaoManager.getDao(EventContent.class);
        // Looks up the row identified by the event_id and content_id pair; local_value receives
        // the new URI and local_dirty is set to true.
        EventContent eventContent = dao.findFirst(getContext(), "event_id=? AND content_id=?", eventContentArgs, null);
        eventContent.localValue = srcPath;
        eventContent.localDirty = true;
        // Only the two changed columns are written, limited to the same event_id and content_id
        // pair.
        int updated = dao.update(getContext(), eventContent,
                Sets.newHashSet(
                        new String[] {"local_value", "local_dirty"}
                ), "event_id=? AND content_id=?", eventContentArgs);
        if (updated != 1) {
            throw new IllegalStateException("Failed to update eventcontent: " + eventId + "-" + contentId + "[" + srcPath + "]");
        }
        return updated;
    }

    private int updateEvent(long eventId, ContentValues values) {
        EventDao dao = DaoManager.getDao(Event.class);
        // A missing event returns 0 rather than throwing; the caller turns that into an exception.
        Event event = dao.findById(getContext(), eventId);
        if (event == null) {
            return 0;
        }

        // Copies the given values onto the loaded entity before it is written back by _id.
        dao.applyValues(event, values);
        return dao.update(getContext(), event, "_id=?", SqlUtils.valuesToStringArray(eventId));
    }

    @Override
    protected void checkAccess(Uri uri, int pid) {
        int uriType = matchUri(uri);
        // Resolves the match code once and passes it to onAccessChecked.
        onAccessChecked(uri, pid, uriType);
    }

    @Override
    protected void onAccessChecked(Uri uri, int pid, int uriType) {
        // Only code 301 is restricted; every other URI type passes without a check.
        if (uriType == 301) {
            // The calling pid is turned into a process name through AppUtils and compared with the
            // entries in allowedPackages.
            String packageName = packageForUid(pid);
            if (!allowedPackages.contains(packageName)) {
                throw new SecurityException(uri.toString());
            }
        }
    }

    private String packageForUid(int uid) {
        return AppUtils.getProcessName(getContext(), uid);
    }

    /**
     * 指定のパラメータを指定して取得する。
     * @param uri 　指定URI
     * @param key キー
     * @return 値
     */
    private boolean hasBooleanParam(Uri uri, String key) {
        // Android returns false when the parameter is absent or equals "false" or "0" in any case,
        // and true otherwise, so ?deleteSuccessful=1 gives true.
        return uri.getBooleanQueryParameter(key, false);
    }
}
