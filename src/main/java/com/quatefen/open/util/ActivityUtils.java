/*
 * Static helpers for activities and processes: detecting the main thread and which of the app's
 * processes is running, building CalendarPermissions checkers from either calendar model
 * (QuatefenContract.Calendar or ViewCalendar, optionally with an event), querying installed
 * packages and versions, reading raw text resources, assembling an error report from stack-trace
 * files, comparing dotted version strings, launching URIs, and small activity checks used on
 * create and before network work. The methods share no mutable state; each takes the Context or
 * Activity it needs. Most of them return a neutral value (false, null, an empty string or
 * NO_PERMISSION) instead of throwing when that argument is null. Every permission builder except
 * calendarPermissionsFor(Context, ViewCalendar) checks in the same order: a non-writable source
 * type wins over everything, then missing arguments, then the calendar's own access values.
 */
package com.quatefen.open.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.LocalAccountAuthority;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.a.CalendarPermissions;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.pasonatquila.pasonamypage.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityUtils extends AppUtils {

    /**
     * メインスレッド判定
     * {@code Thread.currentThread() == Looper.getMainLooper().getThread()}
     * @return returns {@code true} if the current thread is the main thread.
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * カレントのプロセス名を返却する。
     */
    public static String getCurrentProcessName(Context context) {
        // Walks the running-process list and returns the name whose pid equals this process's pid.
        // A null context or no matching entry gives null. isMainProcess and isWidgetProcess both
        // build on this lookup.
        if(context!=null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for(ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if(info.pid == android.os.Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    private static final String TAG = "c";

    /**
     * メインプロセスの判定
     */
    public static boolean isMainProcess(Context context) {
        // Any exception thrown while looking up the process name is swallowed, so a failed lookup
        // reads as not being the main process. The main process is the one whose name matches the
        // package name under ValueUtils.equalsIgnoringEmpty.
        try {
            if(context!=null) {
                String myPnm = ActivityUtils.getCurrentProcessName(context);
                String mainPnm = context.getPackageName();
                if(AppBuildConfig.debugEnabled) {
                    Log.d(TAG, String.format("myPnm=%s, mainPnm=%s", myPnm, mainPnm));
                }
                if(ValueUtils.equalsIgnoringEmpty(myPnm, mainPnm)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // DO NOTHING.
        }
        return false;
    }

    /**
     * ウィジェットプロセスの判定
     */
    public static boolean isWidgetProcess(Context context) {
        try {
            if(context!=null) {
                String myPnm = ActivityUtils.getCurrentProcessName(context);
                // The current process name is tested against two names built from the package
                // name, one with the ':widget' suffix and one with ':widget_data'. As in
                // isMainProcess, an exception or a null context gives false.
                String targetPnm1 = context.getPackageName() + ":widget";
                String targetPnm2 = context.getPackageName() + ":widget_data";
                if(AppBuildConfig.debugEnabled) {
                    Log.d(TAG, String.format("myPnm=%s, targetPnm1=%s, targetPnm2=%s", myPnm, targetPnm1, targetPnm2));
                }
                return ValueUtils.containsAny(myPnm, new String[] { targetPnm1, targetPnm2 });
            }
        } catch (Exception e) {
            // DO NOTHING.
        }
        return false;
    }

    /**
     * カレンダーの閲覧権限を選択
     * 編集可能に制限される場合があります
     * @param context {@link Context}
     * @param cal     value object
     * @return {@link PermissionChecker}
     */
    public static PermissionChecker permissionsFor(Context context, QuatefenContract.Calendar cal) {
        // Checks run in a fixed order. A calendar whose source type is not WRITABLE gets
        // NO_PERMISSION even when context is null, and only after that is a null context rejected.
        if (cal != null && !ValueUtils.compareNullable(SourceType.valueOfSelf(cal.type), SourceType.WRITABLE)) {
            // カレンダーが「書き込み可能」以外の場合は強制的にアクセス禁止
            return CalendarPermissions.NO_PERMISSION;
        } else if (context == null) {
            return CalendarPermissions.NO_PERMISSION;
        } else if (cal == null) {
            // With a context but no calendar, the checker still gets the local account as its
            // identity provider, but all seven access values are null and no item type is set.
            return new CalendarPermissions.Builder()
                    .withIdProvider(new LocalAccountAuthority(context))
                    .withAccess(null, null, null, null, null, null, null)
                    .build();
        } else {
            // The builder receives the calendar row's access level, owner account and capability
            // flags, plus the item type that CalendarHelper.kindOf derives from the same calendar.
            return new CalendarPermissions.Builder()
                    .withIdProvider(new LocalAccountAuthority(context))
                    .withAccess(
                            AccessLevel.valueOfSelf(cal.permission),
                            cal.ownerAccount,
                            cal.canCreateEvents,
                            cal.canModify,
                            cal.canDelete,
                            cal.canManageAcl,
                            cal.canManageAcl
                    )
                    .withItemType(CalendarHelper.kindOf(cal))
                    .build();
        }
    }

    /**
     * カレンダーの閲覧権限を選択
     * 編集可能に制限される場合があります
     * @param context  {@link Context}
     * @param calendar value object
     * @return {@link PermissionChecker}
     */
    public static PermissionChecker permissionsFor(Context context, ViewCalendar calendar) {
        // Same order of checks as the QuatefenContract.Calendar overload: source type first, then
        // context, then a null calendar.
        if (calendar != null && !ValueUtils.compareNullable(SourceType.valueOfSelf(calendar.sourceType), SourceType.WRITABLE)) {
            // カレンダーが「書き込み可能」以外の場合は強制的にアクセス禁止
            return CalendarPermissions.NO_PERMISSION;
        } else if (context == null) {
            return CalendarPermissions.NO_PERMISSION;
        } else if (calendar == null) {
            // As in the other overload, a missing calendar with a valid context yields a checker
            // with the local identity and all seven access values null.
            return new CalendarPermissions.Builder()
                    .withIdProvider(new LocalAccountAuthority(context))
                    .withAccess(null, null, null, null, null, null, null)
                    .build();
        } else {
            // Here the seven access slots map one to one onto the ViewCalendar fields accessLevel,
            // ownerAccount and the five permit flags.
            return new CalendarPermissions.Builder()
                    .withIdProvider(new LocalAccountAuthority(context))
                    .withAccess(
                            AccessLevel.valueOfSelf(calendar.accessLevel),
                            calendar.ownerAccount,
                            calendar.permitCreate,
                            calendar.permitUpdate,
                            calendar.permitDelete,
                            calendar.permitShare,
                            calendar.permitManage
                    )
                    .withItemType(CalendarHelper.kindOf(calendar))
                    .build();
        }
    }

    /**
     * カレンダーのイベント閲覧用の権限を選択
     * 編集可能に制限される場合があります
     * @param context {@link Context}
     * @return {@link PermissionChecker}
     */
    public static PermissionChecker eventPermissionsFor(Context context, ViewCalendar calendar, ViewEvent event) {
        // Unlike permissionsFor, a missing calendar or event also yields NO_PERMISSION here rather
        // than an all-null access checker.
        if (calendar != null && !ValueUtils.compareNullable(SourceType.valueOfSelf(calendar.sourceType), SourceType.WRITABLE)) {
            // カレンダーが「書き込み可能」以外の場合は強制的にアクセス禁止
            return CalendarPermissions.NO_PERMISSION;
        } else if (context == null || calendar == null || event == null) {
            return CalendarPermissions.NO_PERMISSION;
        } else {
            // The value passed to withEventId is the event's ownerAccount, not a numeric event ID.
            // The access values themselves still come only from the calendar.
            return new CalendarPermissions.Builder()
                    .withIdProvider(new LocalAccountAuthority(context))
                    .withAccess(
                            AccessLevel.valueOfSelf(calendar.accessLevel),
                            calendar.ownerAccount,
                            calendar.permitCreate,
                            calendar.permitUpdate,
                            calendar.permitDelete,
                            calendar.permitShare,
                            calendar.permitManage
                    )
                    .withEventId(event.ownerAccount)
                    .withItemType(CalendarHelper.kindOf(calendar))
                    .build();
        }
    }

    /**
     * カレンダーのイベント閲覧用の権限を選択
     * 編集可能に制限される場合があります
     * @param context {@link Context}
     * @return {@link PermissionChecker}
     */
    public static PermissionChecker eventPermissionsFor(Context context, QuatefenContract.Calendar calendar, EventData event) {
        // These are the same checks as the ViewCalendar/ViewEvent overload, reading the type and
        // permission columns of QuatefenContract.Calendar and the ownerAccount of EventData.
        if (calendar != null && !ValueUtils.compareNullable(SourceType.valueOfSelf(calendar.type), SourceType.WRITABLE)) {
            // カレンダーが「書き込み可能」以外の場合は強制的にアクセス禁止
            return CalendarPermissions.NO_PERMISSION;
        } else if (context == null || calendar == null || event == null) {
            return CalendarPermissions.NO_PERMISSION;
        } else {
            return new CalendarPermissions.Builder()
                    .withIdProvider(new LocalAccountAuthority(context))
                    .withAccess(
                            AccessLevel.valueOfSelf(calendar.permission),
                            calendar.ownerAccount,
                            calendar.canCreateEvents,
                            calendar.canModify,
                            calendar.canDelete,
                            calendar.canManageAcl,
                            calendar.canManageAcl
                    )
                    .withEventId(event.ownerAccount)
                    .withItemType(CalendarHelper.kindOf(calendar))
                    .build();
        }
    }

    /**
     * カレンダーの権限を選択
     * 編集可能に制限される場合があります
     * @param context {@link Context}
     * @return {@link PermissionChecker}
     */
    public static PermissionChecker calendarPermissionsFor(Context context, QuatefenContract.Calendar calendar) {
        // Unlike permissionsFor, a null calendar gives NO_PERMISSION. No event is attached:
        // withEventId receives an explicit null, and the cast selects the String parameter type
        // for it.
        if (calendar != null && !ValueUtils.compareNullable(SourceType.valueOfSelf(calendar.type), SourceType.WRITABLE)) {
            // カレンダーが「書き込み可能」以外の場合は強制的にアクセス禁止
            return CalendarPermissions.NO_PERMISSION;
        } else if (context == null || calendar == null) {
            return CalendarPermissions.NO_PERMISSION;
        } else {
            return new CalendarPermissions.Builder()
                    .withIdProvider(new LocalAccountAuthority(context))
                    .withAccess(
                            AccessLevel.valueOfSelf(calendar.permission),
                            calendar.ownerAccount,
                            calendar.canCreateEvents,
                            calendar.canModify,
                            calendar.canDelete,
                            calendar.canManageAcl,
                            calendar.canManageAcl
                    )
                    .withEventId((String)null)
                    .withItemType(CalendarHelper.kindOf(calendar))
                    .build();
        }
    }

    /**
     * カレンダーの権限を選択
     * @param context {@link Context}
     * @return {@link PermissionChecker}
     */
    public static PermissionChecker calendarPermissionsFor(Context context, ViewCalendar calendar) {
        // This overload has no source-type check, so a ViewCalendar whose source is not writable
        // still gets its stored access values. Only a null context or a null calendar gives
        // NO_PERMISSION.
        if (context == null || calendar == null) {
            return CalendarPermissions.NO_PERMISSION;
        } else {
            return new CalendarPermissions.Builder()
                    .withIdProvider(new LocalAccountAuthority(context))
                    .withAccess(
                            AccessLevel.valueOfSelf(calendar.accessLevel),
                            calendar.ownerAccount,
                            calendar.permitCreate,
                            calendar.permitUpdate,
                            calendar.permitDelete,
                            calendar.permitShare,
                            calendar.permitManage
                    )
                    .withEventId((String)null)
                    .withItemType(CalendarHelper.kindOf(calendar))
                    .build();
        }
    }


    /**
     * アプリがインストールされているか判定
     */
    public static boolean isAppInstalled(Context context, String pkgNm) {
        // Returns true when the package manager knows the package. An unknown name throws
        // NameNotFoundException, which is logged when AppBuildConfig.debugEnabled is set and then
        // turned into false.
        if(context==null) {
            return false;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgNm, 0);
            return appInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            if(AppBuildConfig.debugEnabled) Log.d(TAG, String.format("Failed to check install. (%s)", pkgNm), e);
        }
        return false;
    }

    /**
     * rawリソースを読み込んで文字列として返す。
     * @param context context
     * @param resId resource id.
     */
    public static String readRawText(Context context, int resId) {
        // The result starts as an empty string. A null context or a missing resource therefore
        // returns an empty string, and a read error returns whatever lines were collected before
        // it.
        String text = "";
        if(context==null) {
            return text;
        }

        InputStream is = null;
        BufferedReader reader = null;
        InputStreamReader isr = null;
        try {
            is = context.getResources().openRawResource(resId);
            // The resource is decoded as UTF-8 and rebuilt line by line. readLine drops line
            // terminators, so each line, including the last, gets '\n' back. For example, "a\r\nb"
            // becomes "a\nb\n".
            isr = new InputStreamReader(is, "UTF-8");
            reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                text += line + "\n";
            }
        } catch (Exception e) {
            if(AppBuildConfig.debugEnabled) { Log.d(TAG, "Failed to read raw text."); }
        } finally {
            // Closes the reader first, then the wrappers beneath it. Closing an already closed
            // stream has no effect, and each close error is ignored so the remaining closes still
            // run.
            if(reader!=null) try { reader.close(); } catch (IOException ignored) { }
            if(isr!=null) try { isr.close(); } catch (IOException ignored) { }
            if(is!=null) try { is.close(); } catch (IOException ignored) { }
        }
        return text;
    }

    /**
     * buildErrorReport copies only trace files with exactly this name. A file with any other name
     * is deleted unread.
     */
    private static final String TRACE_FILE_NAME_UI = "stacktrace.txt";

    /**
     * Concatenates the known trace files into one UTF-8 text, each after a section header, then
     * appends the OS release, the device model and the app's version name. Files that do not exist
     * are skipped. Copied files are deleted after reading, and unknown ones are deleted without
     * being read, so a report consumes its inputs.
     */
    public static String buildErrorReport(Context context ,List<File> traceFiles) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(512);
        PrintWriter printer = null;
        try {
            // Auto-flush is on, so the println calls at the end flush the whole writer chain into
            // os before os is turned into a string. append alone would leave text in the writer's
            // buffer.
            printer = new PrintWriter(new OutputStreamWriter(os, Charset.forName("UTF-8")), true);

            // エラーログを追記
            int cnt = 0;
            // cnt counts the sections actually copied. Its only use is to put a newline before
            // every section after the first.
            for (File f : traceFiles) {
                // ファイルがないならばスキップ
                if (!f.exists()) {
                    continue;
                }
                final String sectionHeader;
                final String name = f.getName();
                // Only "stacktrace.txt" gets a section header. Any other name leaves sectionHeader null,
                // and that file is deleted without being written.
                if (TRACE_FILE_NAME_UI.equals(name)) {
                    sectionHeader = "-- UI ----------";
                } else {
                    sectionHeader = null;
                    if(AppBuildConfig.debugEnabled) Log.d("Util", "Unknown error file name: " + name);
                }

                if (TextUtils.isEmpty(sectionHeader)) {
                    // 出力対象外のファイルが含まれた場合は削除
                    if(f.delete()) {
                        if(AppBuildConfig.debugEnabled) Log.d("Util", "deleted the trace file which skipped the output: " + f.getAbsolutePath());
                    } else {
                        if(AppBuildConfig.debugEnabled) Log.d("Util", "failed to delete the trace file which skipped the output: " + f.getAbsolutePath());
                    }
                    continue;
                }

                try {
                    if (cnt > 0) {
                        printer.append('\n');
                    }
                    printer.append(sectionHeader);
                    printer.append('\n');
                    // If the file vanished after the exists check, the FileInputStream constructor
                    // throws. The IOException handler then skips the file without counting or
                    // deleting it, but the header already appended stays in the report.
                    FileInputStream fis = new FileInputStream(f);
                    InputStreamReader ir = new InputStreamReader(fis, Charset.forName("UTF-8"));
                    BufferedReader reader = new BufferedReader(ir);
                    try {
                        FileUtil.copyChars(reader, printer);
                    } finally {
                        // Closing the outer reader also closes fis. The delete runs in finally, so
                        // a file is removed even when copying it failed part way.
                        ir.close();
                        // ログの送信バッファに書き出しした後は削除しておく
                        if (f.delete()) {
                            if(AppBuildConfig.debugEnabled) Log.d("Util", "deleted the trace file which outputted: " + f.getAbsolutePath());
                        } else {
                            if(AppBuildConfig.debugEnabled) Log.d("Util", "failed to remove after outputting the trace file: " + f.getAbsolutePath());
                        }
                    }
                    cnt++;
                } catch (IOException e) {
                    // DO NOTHING.
                }
            }

            // バージョン番号・端末情報の出力
            String version = "";
            // Without a context, or when the package lookup throws, the 'quatefen:' line ends with
            // an empty version.
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                try {
                    //パッケージ名からパッケージの情報を取得
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                    if (packageInfo == null) {
                        version = "";
                    } else {
                        version = packageInfo.versionName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // DO NOTHING.
                }
            }
            // 'version:' carries the Android OS release, while the app's own versionName goes
            // under 'quatefen:'.
            printer.println("version:" + android.os.Build.VERSION.RELEASE);
            printer.println("model:" + android.os.Build.MODEL);
            printer.println("quatefen:" + version);

            // 文字列として返却
            return os.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // DO NOTHING.
        } finally {
            // Closing the printer also closes os. The return expression has already been
            // evaluated, so the report string is unaffected.
            if (printer != null) {
                printer.close();
            }
        }
        // Reached only when os.toString reports UTF-8 as unsupported. Other runtime exceptions
        // propagate to the caller.
        return "";
    }

    /**
     * パッケージのインストール済みチェック
     *
     * @param context context
     * @param packageName target package name.
     * @return true is installed, false otherwise.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Unlike isAppInstalled, nothing is logged and GET_META_DATA is requested. Only whether
        // the lookup throws decides the result.
        if(context == null) {
            // NO ACTION
            return false;
        }

        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * バージョンを取得します。
     *
     * @param context 有効なコンテキスト
     * @param packageName 対象パッケージ名（nullの場合は自身のパッケージ）
     * @return バージョン
     */
    public static String getVersionName(final Context context, final String packageName) {
        if (context == null) {
            return null;
        }
        // A null packageName means this app's own package. A context is needed both for that
        // default and for the lookup itself.
        final String pName = (packageName == null ? context.getPackageName() : packageName);

        String versionName = null;
        try {
            // An unknown package leaves versionName null, the same value returned for a null
            // context.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NO ACTION
        }
        return versionName;
    }

    /**
     * <p>Compare two version strings.</p>
     * <p>Please handle the following versions</p>
     * <pre>
     * 1.01
     * 1.0.99.999
     * 1.0.99.100
     * 1.0.99.16
     * 1.0.99.1
     * 1.0.9.9
     * 1.0.0.0
     * 0.01
     * 0.0.3.5
     * null
     * </pre>
     *
     * @param version1 first version.
     * @param version2 second version.
     * @return 1 is first version is bigger in value, -1 is second version is bigger, 0 is equal.
     */
    public static int compareVersions(String version1, String version2) {
        // An empty or null version sorts below any non-empty one. Both empty gives 0, only the
        // first empty gives -1, and only the second empty gives 1.
        if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
            return 0;
        }

        if (TextUtils.isEmpty(version1)) {
            return -1;
        }

        if (TextUtils.isEmpty(version2)) {
            return 1;
        }

        String tV1 = version1;
        String tV2 = version2;

        if (tV1.matches("[0-9]\\.([0-9][0-9]|[0-9])\\.([0-9][0-9][0-9][0-9]|[0-9][0-9][0-9]|[0-9][0-9]|[0-9])$")) {
            // x.xx.xxxx => add ".0"
            tV1 += ".0";
        }

        if (tV2.matches("[0-9]\\.([0-9][0-9]|[0-9])\\.([0-9][0-9][0-9][0-9]|[0-9][0-9][0-9]|[0-9][0-9]|[0-9])$")) {
            // x.xx.xxxx => add ".0"
            tV2 += ".0";
        }

        if (tV1.matches("[0-9]\\.([0-9][0-9]|[0-9])$")) {
            // x.xx => add ".0.0"
            tV1 += ".0.0";
        }

        if (tV2.matches("[0-9]\\.([0-9][0-9]|[0-9])$")) {
            // x.xx => add ".0.0"
            tV2 += ".0.0";
        }

        // Splits the string at its first three dots into four parts and parses each as an int, so
        // leading zeros vanish. For example, "1.01" and "1.1" both become 1,1,0,0 and compare as
        // equal. A string with fewer than three dots after padding leaves all four parts at 0, and
        // a non-numeric part makes Integer.parseInt throw NumberFormatException out of this
        // method.
        Pattern pat = Pattern.compile("(.*?)\\.(.*?)\\.(.*?)\\.(.*?)$", Pattern.CASE_INSENSITIVE);
        int major1, minor1, macro1, micro1;
        major1 = minor1 = macro1 = micro1 = 0;
        Matcher m = pat.matcher(tV1);
        if (m.find()) {
            major1 = Integer.parseInt(m.group(1));
            minor1 = Integer.parseInt(m.group(2));
            macro1 = Integer.parseInt(m.group(3));
            micro1 = Integer.parseInt(m.group(4));
        }

        int major2, minor2, macro2, micro2;
        major2 = minor2 = macro2 = micro2 = 0;
        Pattern pat2 = Pattern.compile("(.*?)\\.(.*?)\\.(.*?)\\.(.*?)$", Pattern.CASE_INSENSITIVE);
        m = pat2.matcher(tV2);
        if (m.find()) {
            major2 = Integer.parseInt(m.group(1));
            minor2 = Integer.parseInt(m.group(2));
            macro2 = Integer.parseInt(m.group(3));
            micro2 = Integer.parseInt(m.group(4));
        }

        if (major1 > major2) {
            return 1;
        } else if (major1 < major2) {
            return -1;
        } else if (minor1 > minor2) {
            return 1;
        } else if (minor1 < minor2) {
            return -1;
        } else if (macro1 > macro2) {
            return 1;
        } else if (macro1 < macro2) {
            return -1;
        } else if (micro1 > micro2) {
            return 1;
        } else if (micro1 < micro2) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * 外部URIを呼び出し
     * @param activity Activity
     * @param uri 指定URI例: "market://myapp_id"
     * @return true if succeeded. false otherwise.
     */
    public static final boolean launchUri(final Activity activity, final String uri) {
        try {
            // Any failure ends in the catch and returns false: a malformed URI, a null activity,
            // or no activity accepting the intent.
            final Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The component and selector parsed from the URI are cleared, so the intent can
            // resolve only through intent filters and never to a component named in the string.
            // setSelector exists from API 15 on, hence the version check.
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }

            // A requestCode of -1 asks for no result. A false return is turned into an exception
            // so that it takes the same failure path as the other errors.
            if (!activity.startActivityIfNeeded(intent, -1)) {
                throw new RuntimeException();
            }
            return true;
        } catch (Throwable e) {
            if(AppBuildConfig.debugEnabled) Log.d(TAG, "Failed to launch uri. (" + uri +")");
        }
        return false;
    }

    /**
     * ネットワーク利用可能かをチェックします。
     *
     * @param activity 開始元Activity
     * @return 利用できない場合は、ダイアログを表示します。
     */
    public static boolean checkNetworkOrPrompt(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }

        // When the inherited isNetworkConnected reports no connection, an error dialog with a
        // single OK button is shown through the sdk_ui helper. The method then returns false so
        // the caller can stop.
        boolean connected = isNetworkConnected(activity);
        if (connected) {
            return true;
        }
        // ネットワークが未接続状態の場合はメッセージを表示
        com.quatefen.sdk_ui.util.ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(
                null,
                -1,
                new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.error)
                        .setMessageId(R.string.error_network_not_connected)
                        .setPositiveButton(R.string.ok)
        ));
        return false;
    }

    /**
     * Called by the base activity on create: binds the theme manager to the app and loads its
     * color sets and fonts (repeat calls load nothing new).
     */
    public static void setupActivity(Activity activity) {
        com.quatefen.sdk_ui.theme.ThemeManager.getInstance().init(activity, true);
    }

    /**
     * Called by the base fragments on create, with their host activity (null once detached).
     */
    public static void prepareActivity(FragmentActivity activity) {
        // A null activity is skipped, so a fragment that is no longer attached never reaches
        // setupActivity or ThemeManager.
        if (activity != null) {
            setupActivity(activity);
        }
    }

    /**
     * Whether the activity can still show screens and dialogs: present and not finishing.
     */
    public static boolean checkActivity(FragmentActivity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Whether in-app billing can be used: an app on the device serves the billing service.
     */
    public static boolean isBillingEnabled(Context context) {
        // Queries for services that handle the billing bind action, restricted to the package set
        // below; any match counts as enabled. context must not be null, because it is dereferenced
        // without a check.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<android.content.pm.ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        return services != null && !services.isEmpty();
    }

    /**
     * Whether the premium state should be checked again: once a day, when online.
     */
    public static boolean canRestorePremium(Context context) {
        long now = System.currentTimeMillis();
        // Today's day number is computed in local time: the default time zone's offset for now,
        // including daylight saving, is converted from milliseconds to seconds before being
        // passed. The result is true only when connected and the stored day, which defaults to -1
        // when absent, differs from today.
        int today = com.quatefen.sdk_common.CalendarTime.julianDayWithOffset(now, java.util.TimeZone.getDefault().getOffset(now) / 1000);
        return isNetworkConnected(context)
                && com.quatefen.sdk_common.PrefsUtil.getInt2(context, "com.quatefen.open.premium_restore_day", -1) != today;
    }
}
