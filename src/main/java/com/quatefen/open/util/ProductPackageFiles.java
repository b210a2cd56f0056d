/*
 * Builds directory paths for product package files: a process-wide root under app-specific
 * storage, computed once and cached in a static field, and a per-key cache directory below it.
 * Unlike PresetPackageFiles, this class falls back to internal storage when external storage is
 * unavailable, and it caches that fallback too.
 */
package com.quatefen.open.util;

import android.content.Context;

import com.quatefen.sdk_ui.SdkUiConfig;
import com.quatefen.sdk_ui.theme.CacheDirProvider;

import java.io.File;
import java.lang.ref.WeakReference;

/** プロダクトパッケージ内の各種ファイルのディレクトリ構造を提供 */
public class ProductPackageFiles implements CacheDirProvider {

    private static final String TAG = "t";

    /** パッケージキャッシュルートディレクトリ */
    private static File productResourceDir;

    private static File cacheDirectory;

    private final WeakReference<Context> contextRef;
    private final String resourceKey;
    public ProductPackageFiles(Context context, String resourceKey) {
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.resourceKey = resourceKey;
    }

    protected Context getContext() {
        return contextRef.get();
    }

    /**
     * リソースルートディレクトリ<br/>
     *  ${resourceDir}
     * @return
     */
    public File getResourceDir() {
        if (productResourceDir == null) {
            // Shares its lock object with PresetPackageFiles.
            synchronized(ContentHelper.class) {
                if (productResourceDir == null) {
                    Context context = getContext();
                    File filesDir = null;
                    if (SdkUiConfig.useExternalStorage) {
                        filesDir = context.getExternalFilesDir(null);
                    }
                    // Covers both external storage turned off and external storage unavailable.
                    // The internal path is then cached, so later calls keep it.
                    if (filesDir == null) {
                        filesDir = context.getFilesDir();
                    }
                    productResourceDir = new File(filesDir, "quatefen/product/res");
                }
            }
        }
        return productResourceDir;
    }

    /**
     * パッケージファイルキャッシュルートディレクトリ
     *  ${resourceDir}/${key}/package
     * @return
     */
    @Override
    public File getCacheDir() {
        // The key is used without encoding, e.g. "k1" gives <root>/k1/package.
        return new File(getResourceDir(), "/" + resourceKey + "/package");
    }
}
