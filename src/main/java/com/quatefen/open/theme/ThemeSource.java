/*
 * Describes a theme by its name and the path to its archive. The archive can live in the app's
 * assets or on the file system, and the class implements ThemeSource2 for the shared theme code.
 * Fields are final, and the only public factory, ofAsset, creates asset-backed sources. extractTo
 * copies the archive to a given file, choosing the asset or file route from fromAssets, and
 * reports success as a boolean. The theme id is looked up in PresetThemeRegistry, while the URL
 * and calendar are always null.
 */
package com.quatefen.open.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.quatefen.open.util.PresetThemeRegistry;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.theme.ThemeSource2;

import java.io.File;
import java.io.InputStream;

/**
 * テーマソース
 */
public class ThemeSource implements ThemeSource2 {
    /** テーマ名称 */
    public final String name;
    /** ファイル・アセットパス */
    public final String path;
    /** アセットリソースか否か */
    public final boolean fromAssets;

    /**
     * The path is resolved through the app's AssetManager when the source is extracted, not as a
     * file path.
     */
    public static ThemeSource ofAsset(String name, String path) {
        return new ThemeSource(name, path, true);
    }

    private ThemeSource(String name, String path, boolean fromAssets) {
        this.name = name;
        this.path = path;
        this.fromAssets = fromAssets;
    }

    /**
     * テーマ名称を返す。
     * @return テーマ名称
     * @see ThemeSource2#getThemeName()
     */
    @Override
    public String getThemeName() {
        return this.name;
    }

    /**
     * テーマ ID(プロバイダID) を返す。
     * @return テーマID
     * @see ThemeSource2#getThemeId()
     */
    @Override
    public String getThemeId() {
        return PresetThemeRegistry.getInstance().getThemeName(this);
    }

    /**
     * テーマURLを返す。
     * @return 常にnull
     * @see ThemeSource2#getThemeUrl()
     */
    @Override
    public String getThemeUrl() {
        return null;
    }

    /**
     * 対象テーマのカレンダーを返す。
     * @return 常にnull
     * @see ThemeSource2#getCalendar()
     */
    @Override
    public QuatefenContract.Calendar getCalendar() {
        return null;
    }

    /**
     * テーマファイルを指定先へコピーする。
     * @param context コンテキスト
     * @param target コピー先
     * @return コピー成功時true
     */
    public boolean extractTo(Context context, File target) {
        // A null or empty path returns false without touching the target.
        if (!TextUtils.isEmpty(path)) {
            if (fromAssets) {
                // assetsからコピーでインストール
                AssetManager assets = context.getAssets();
                InputStream in = null;
                try {
                    // The inner try closes the stream whether copying succeeds or throws. The
                    // outer catch turns any failure, including a missing asset, into a false
                    // result, with a stack trace only in debug builds.
                    try {
                        in = assets.open(path);
                        // The parent directories are created first so that copying into a fresh
                        // cache root has somewhere to write.
                        target.getParentFile().mkdirs();
                        // The result of the locked stream copy becomes the return value.
                        return FileUtil.copyStreamLocked(in, target, 180000, 100);
                    } finally {
                        if (in != null) in.close();
                    }
                } catch (Exception ex) {
                    if (AppBuildConfig.debugEnabled)
                        ex.printStackTrace();
                }
            } else {
                // ファイルコピーでインストール
                File source = new File(path);
                // A file path that does not exist falls through to false.
                if (source.exists()) {
                    target.getParentFile().mkdirs();
                    return FileUtil.copyFileLocked(source, target, 180000, 100);
                }
            }
        }
        return false;
    }

    /**
     * テーマ名が一致することをチェック
     * @param theme 対象テーマソース
     * @param name テーマ名
     * @return 一致する場合true
     */
    public static boolean matchesName(ThemeSource theme, String name) {
        // A null theme, or a null or empty name, never matches; otherwise the names are compared
        // exactly, case included.
        if (theme == null)
            return false;

        return !TextUtils.isEmpty(name) && name.equals(theme.name);
    }
}
