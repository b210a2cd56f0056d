/*
 * Reacts to the download of a theme archive by extracting the zip into the theme directory on a
 * new thread. This happens after a completed download, and also after a not-modified response when
 * the theme had no name. ThemeExtractTask records whether the archive came from the cache, and
 * ThemeRebuildRunnable reads that to decide whether to broadcast a rebuild.
 */
package com.quatefen.sdk_ui.theme;

import android.net.Uri;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.files.FileDownloader;

import java.io.File;

class ThemeDownloadListener extends FileDownloader.DefaultListener {
    final File zipFile;
    final File themeDir;
    /**
     * True when the theme had no name; cached archives are re-extracted only in that case.
     */
    final boolean nameEmpty;
    final ThemeManager2 themeManager;

    class ThemeExtractTask implements Runnable {
        final ThemeDownloadListener downloadListener = ThemeDownloadListener.this;
        final boolean cached;
        public ThemeExtractTask(boolean cached) {
            this.cached = cached;
        }
        @Override
        public void run() {
            // A missing zip ends the task with nothing extracted.
            if(!this.downloadListener.zipFile.exists()) {
                return;
            }
            // run itself stays on the caller's thread; only the extraction moves to the new
            // thread.
            Thread th = new Thread(new ThemeRebuildRunnable(ThemeExtractTask.this));
            AppUtils.attachCrashHandler(th);
            th.start();
        }
    }
    ThemeDownloadListener(ThemeManager2 themeManager, File zipFile, File themeDir, boolean nameEmpty) {
        this.themeManager = themeManager;
        this.zipFile = zipFile;
        this.themeDir = themeDir;
        this.nameEmpty = nameEmpty;
    }
    @Override
    public void onCached(Uri src) {
        if(this.nameEmpty) {
            if(AppBuildConfig.debugEnabled) {
                Log.d(ThemeManager2.TAG, "onDownloadingNotModified : calendar theme extracted.");
            }
            new ThemeExtractTask(true).run();
        }
    }
    @Override
    public void onComplete(Uri src, File dst) {
        new ThemeExtractTask(false).run();
    }
}
