/*
 * Extracts the downloaded theme zip into the theme directory. After a fresh, uncached download of
 * a theme that had no name, it then broadcasts a theme-rebuild intent to the app.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Intent;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.LibApplication;
import com.quatefen.sdk_common.files.FileUtil;

class ThemeRebuildRunnable implements Runnable {
    final ThemeDownloadListener.ThemeExtractTask extractTask;
    ThemeRebuildRunnable(ThemeDownloadListener.ThemeExtractTask extractTask) {
        this.extractTask = extractTask;
    }

    @Override
    public void run() {
        try {
            FileUtil.mirrorDirectory(this.extractTask.downloadListener.zipFile, this.extractTask.downloadListener.themeDir, 3000L, 100L);
            // Cached archives are extracted again but never trigger the broadcast.
            if(this.extractTask.downloadListener.nameEmpty && !this.extractTask.cached) {
                AppUtils.sendPackageBroadcast(LibApplication.getInstance(), new Intent("com.quatefen.open.action.THEME_REBUILD"));
            }
        } catch(Exception e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(ThemeManager2.TAG, "Failed to extract theme zip.", e);
            }
        }
    }
}
