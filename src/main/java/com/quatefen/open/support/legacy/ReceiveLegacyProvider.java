/*
 * Shares the legacy status table with other packages through a single content URI, forwarding
 * reads, inserts and updates to the app's own status content URI. Query, insert, update and delete
 * each run checkCaller first. checkCaller maps the calling UID to its package names and throws
 * SecurityException unless one of them is in allowedPackages. On creation it makes sure a status
 * row exists by inserting defaults: status 0 and all three request flags set. Any URI other than
 * the status path, and every delete, ends in IllegalArgumentException.
 */
package com.quatefen.open.support.legacy;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.ReceiveLegacyStatusDao;
import com.quatefen.sdk_db.DaoManager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * ステータスの共有用プロバイダ。
 * 許可されたパッケージからの呼び出しのみ受け付けます。
 */
public class ReceiveLegacyProvider extends ContentProvider implements DebugLoggable {
    /**
     * With NO_MATCH, unregistered paths return -1, which falls to the default branch and the
     * exception.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Holds package names compared exactly against the names the package manager reports for the
     * caller's UID.
     */
    private static final Set<String> allowedPackages = new TreeSet<String>();
    static {
        // the status shared with the older app
        uriMatcher.addURI("com.pasonatquila.pasonamypage.receivelegacy", "status", 1);
        // A single entry; any package added here gains query, insert and update access.
        allowedPackages.addAll(Arrays.asList(
                "com.pasonatquila.pasonamypage"
        ));
    }

    @Override
    public boolean onCreate() {
        // ステータスの読み込み
        if (!initStatus()) {
            return false;
        }

        // 正常起動
        return true;
    }

    /**
     * ステータスを初期化します。
     * @return 初期化が成功すれば true
     */
    private boolean initStatus() {
        ReceiveLegacyStatusDao dao = (ReceiveLegacyStatusDao) DaoManager.getDao(InternalContract.ReceiveLegacyStatus.class);
        // Queries the status table with no filter; a null cursor or an empty result means no row
        // exists yet.
        Cursor cursor = dao.queryCursor(getContext(), null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // 何もしない
            } else {
                // デフォルトの値を登録
                insertDefaultStatus();
            }
        } finally {
            if (cursor != null) {
                // Closed in finally, so the cursor is released even if the default insert throws.
                cursor.close();
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkCaller(Binder.getCallingPid());

        switch (ReceiveLegacyProvider.uriMatcher.match(uri)) {
            case 1:
                // uri変更
                return getContext().getContentResolver().query(ReceiveLegacyStatusDao.contentUri, projection, selection, selectionArgs, sortOrder);
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkCaller(Binder.getCallingPid());

        switch (ReceiveLegacyProvider.uriMatcher.match(uri)) {
            case 1:
                // uri変更
                return getContext().getContentResolver().insert(ReceiveLegacyStatusDao.contentUri, values);
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkCaller(Binder.getCallingPid());

        switch (ReceiveLegacyProvider.uriMatcher.match(uri)) {
            case 1:
                // uri変更
                return getContext().getContentResolver().update(ReceiveLegacyStatusDao.contentUri, values, selection, selectionArgs);
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkCaller(Binder.getCallingPid());

        // No path is registered for delete, so every delete that passes the caller check still
        // throws.
        switch (ReceiveLegacyProvider.uriMatcher.match(uri)) {
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    /**
     * デフォルトのステータスを挿入します。
     */
    private void insertDefaultStatus() {
        InternalContract.ReceiveLegacyStatus status = new InternalContract.ReceiveLegacyStatus();
        // Status 0 means not started; this is the value that enables the choices in the config
        // screen and that ExportFlow promotes to 1.
        status.status = 0;
        status.requestSchedules = true;
        status.requestTasks = true;
        status.requestDiaries = true;
        status.func = 0;
        ((ReceiveLegacyStatusDao) DaoManager.getDao(InternalContract.ReceiveLegacyStatus.class)).insert(getContext(), status);
    }

    /**
     * 呼び出し元のUIDから許可されたパッケージかを確認します。
     * @param pid 呼び出し元PID
     * @throws SecurityException 許可されたパッケージでなければ例外
     */
    private void checkCaller(int pid) {
        // A UID can map to several packages, and one allowed name is enough; a null array falls
        // through to the exception.
        String[] packageNames = getContext().getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packageNames != null) {
            for (String packageName : packageNames) {
                if (allowedPackages.contains(packageName)) {
                    return;
                }
            }
        }
        throw new SecurityException();
    }

    /**
     * 指定のPIDからプロセス名を取得します。
     * @param pid PID
     * @return プロセス名
     */
    private String findProcessName(int pid) {
        ActivityManager activityManager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName.replaceAll(":.*$", "");
            }
        }
        return null;
    }
}
