/*
 * Installs a calendar's theme content. It reads a theme URL from the calendar's extension JSON,
 * downloads it into a temporary file under the app cache, and mirrors it into the calendar's own
 * cache directory, which ContentDownloader also uses to judge whether content is downloaded.
 * performDownload drives the flow through fetchContent, copyTo and a theme-change broadcast
 * carrying the calendar row id; with no URL it deletes that directory instead. The downloaded work
 * file is deleted in a finally block after use.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.util.CalendarAccessor;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.files.FileDownloader;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_db.QuatefenContract;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * テーマコンテンツファイルのダウンロードを行う
 */
public class CalendarThemeDownloader extends ContentDownloader {

    /**
     * インストール対象カレンダー情報
     */
    private final QuatefenContract.Calendar calendar;

    /**
     * カレンダーテーマダウンローダを構築する
     *
     * @param calendar インストール対象カレンダー情報
     */
    public CalendarThemeDownloader(QuatefenContract.Calendar calendar) {
        this.calendar = calendar;
    }

    public QuatefenContract.Calendar getCalendar() {
        return this.calendar;
    }

    /**
     * The calendar's extension holds ThemeSettings JSON. A null calendar, an empty extension, or a
     * missing style or theme gives null.
     */
    protected String getThemeUrl() {
        ThemeSettings themeSettings = null;
        if(getCalendar() != null && !TextUtils.isEmpty(getCalendar().extension)) {
            themeSettings = JsonUtils.fromJson(getCalendar().extension, ThemeSettings.class);
        }
        ThemeSettings.Style style = themeSettings == null ? null : themeSettings.style;
        ThemeSettings.Style.Theme theme = style == null ? null : style.theme;
        return theme == null ? null : theme.url;
    }

    @Override
    protected File resolveTargetFile(Context context) throws DownloadException {
        QuatefenContract.Calendar calendar = getCalendar();
        if(calendar == null) {
            throw new DownloadException("Do not exist calendar informations.");
        }
        if(calendar.rowId == null) {
            throw new DownloadException("Missing local calendar id.");
        }
        // The target directory depends only on the local row id, so downloaders for the same
        // calendar share it.
        return new CalendarAccessor(context, calendar.rowId).getCacheDir();
    }

    @Override
    protected FileSource fetchContent(Context context, boolean force) throws DownloadException, IOException, URISyntaxException {
        // 配置場所URL
        String themeUrl = getThemeUrl();

        // ファイルダウンロード
        if(TextUtils.isEmpty(themeUrl)) {
            throw new DownloadException("Do not exist content download url.");
        }
        // A null suffix makes createTempFile use ".tmp"; the file is created in the context cache
        // directory.
        File target = File.createTempFile("calendar_contents_download_", null, context.getCacheDir());
        FileDownloader.DownloadResult result = null;
        try {
            result = FileDownloader.getInstance().downloadSync(Uri.parse(themeUrl), target, force);
        } finally {
            // The temporary file survives only a result marked cached. When downloadSync throws,
            // result is still null and the file is deleted before the exception propagates.
            if (result == null || !result.cached) {
                target.delete();
            }
        }
        // A cached result becomes a local source carrying its etag and file. Anything else is
        // returned as a remote source, which performDownload treats as nothing to install.
        if (result != null && result.cached) {
            return FileSource.createLocal(themeUrl, result.etag, result.file);
        }
        // ダウンロードが不要だった場合
        return FileSource.createRemote(themeUrl);
    }

    @Override
    public void performDownload(Context context, boolean downloadOnly) throws DownloadException, IOException, URISyntaxException {
        QuatefenContract.Calendar calendar = getCalendar();
        if(calendar == null) {
            throw new DownloadException("Do not exist calendar informations.");
        }

        String themeUrl = getThemeUrl();
        if(TextUtils.isEmpty(themeUrl)) {
            // ダウンロード先が無い場合は、ダウンロード状態を削除してreturn
            FileUtil.deleteRecursively(resolveTargetFile(context));
            return;
        }

        // 強制更新フラグ
        boolean force = downloadOnly;

        // Declared outside the try so the finally block can delete the work file even when copying
        // or broadcasting fails.
        FileSource fs = null;
        try {
            // コンテンツダウンロード
            fs = fetchContent(context, force);
            // ダウンロードが不要な場合は終了
            if(fs != null && !fs.local) {
                return;
            }
            // ダウンロードを行うがファイルが無かった場合エラー
            if(fs == null || fs.file == null || !fs.file.exists()) {
                throw new DownloadException("Do not exist content files.");
            }

            // Always true at this point, because a non-local source has already returned and a
            // null one has thrown. copyTo mirrors into the directory from resolveTargetFile.
            if(fs.local) {
                // ファイルのコピー
                copyTo(context, fs.file);

                // ブロードキャストの実行
                Intent intent = new Intent("com.quatefen.open.action.CALENDAR_THEME_CHANGE");
                // Receivers identify the changed calendar by its local row id.
                intent.putExtra("com.quatefen.open.extra.ITEM_ID", calendar.rowId);
                QuatefenApplication.getInstance().broadcast(intent);
            }

        } finally {
            // ダウンロード作業ファイルの削除
            if(fs != null && fs.file != null && fs.file.exists()) {
                fs.file.delete();
            }
        }
    }
}
