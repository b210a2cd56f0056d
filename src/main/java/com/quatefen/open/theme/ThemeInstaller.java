/*
 * Installs a theme described by a ThemeSource. It copies the theme archive into the cache root as
 * an encoded-name .zip, then mirrors that archive into the root on a background thread.
 * Construction runs loadCalendarTheme at once. A process-wide set records the names whose
 * extraction finished. A rebuild broadcast goes out only when neither the zip existed nor the name
 * was recorded beforehand.
 */
package com.quatefen.open.theme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.LibApplication;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_ui.theme.CacheDirProvider;
import com.quatefen.sdk_ui.theme.ThemeManager2;
import com.quatefen.sdk_ui.theme.ThemeSource2;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * テーマのアーカイブを展開してインストールする
 */
public class ThemeInstaller extends ThemeManager2 implements ThemeProvider {
    private static final String TAG = "b";

    /**
     * The set is shared by all instances and written from worker threads, hence synchronized. A
     * name is added only after mirroring succeeds.
     */
    private static final Set<String> installedThemes = Collections.synchronizedSet(new HashSet<String>());

    private final ThemeSource theme;

    public ThemeInstaller(Context context, ThemeSource theme, ThemeSource2 source, CacheDirProvider provider) {
        super(context, source, provider);
        this.theme = theme;
        // The install starts on construction. It relies on getRoot and getContext from
        // ThemeManager2, which super has already set up by this point.
        loadCalendarTheme();
    }

    @Override
    public boolean loadCalendarTheme() {
        final String themeName = theme == null ? null : theme.getThemeName();
        final File root = getRoot();
        final File archive = new File(root, Uri.encode(themeName) + ".zip");
        // This is computed before extractTo writes the archive, so it reflects the state before
        // this call. For example, on a first install there is no zip and the set is empty, so
        // shouldNotify is true; a later instance finds the zip and stays silent.
        final boolean shouldNotify = !archive.exists() && !installedThemes.contains(themeName);

        if (!TextUtils.isEmpty(themeName)) {
            // 圧縮ファイルを展開してインストール
            if (theme.extractTo(getContext(), archive)) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If mirroring throws, the name is never recorded and the error is logged
                        // only in debug builds, so a later load treats the theme as not yet
                        // installed.
                        try {
                            // アーカイブを展開
                            FileUtil.mirrorDirectory(archive, root, 3000, 100);
                            installedThemes.add(themeName);
                            if (shouldNotify) {
                                // 再描画通知
                                AppUtils.sendPackageBroadcast(LibApplication.getInstance(), new Intent("com.quatefen.open.action.THEME_REBUILD"));
                            }
                        } catch (Exception ex) {
                            if (AppBuildConfig.debugEnabled) Log.e(TAG, "Failed to extract theme zip.", ex);
                        }
                    }
                });
                AppUtils.attachCrashHandler(thread);
                thread.start();
            }
        }
        // The result is true whatever happened, even when nothing was extracted or the worker
        // thread is still running.
        return true;
    }

    @Override
    public ThemeSource getTheme() {
        return theme;
    }
}
