/*
 * Builds on-disk directory paths for preset package files: a process-wide resource root under
 * app-specific storage, and a per-key cache directory beneath it. getResourceDir computes the root
 * lazily and keeps it in a static field shared by all instances. getCacheDir appends the encoded
 * key and a package folder to that root.
 */
package com.quatefen.open.util;

import android.content.Context;
import android.net.Uri;

import com.quatefen.sdk_ui.SdkUiConfig;
import com.quatefen.sdk_ui.theme.CacheDirProvider;

import java.io.File;
import java.lang.ref.WeakReference;

/** プリセットパッケージ内の各種ファイルのディレクトリ構造を提供 */
public class PresetPackageFiles implements CacheDirProvider {

    private static final String TAG = "q";

    /** パッケージキャッシュルートディレクトリ */
    private static File presetResourceDir;

    private static File cacheDirectory;

    private final WeakReference<Context> contextRef;
    private final String resourceKey;
    public PresetPackageFiles(Context context, String resourceKey) {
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
        // Computed once per process and shared by every instance. The external or internal choice
        // made on the first call with external storage available is kept from then on.
        if (presetResourceDir == null) {
            // Locks the same class object as ProductPackageFiles, so the two roots are never
            // computed at the same time.
            synchronized(ContentHelper.class) {
                if (presetResourceDir == null) {
                    Context context = getContext();
                    File filesDir = null;
                    if (SdkUiConfig.useExternalStorage) {
                        filesDir = context.getExternalFilesDir(null);
                        if (filesDir == null) {
                            // Not stored: while external storage is selected but unavailable, each
                            // call builds a fresh internal path.
                            return new File(context.getFilesDir(), "quatefen/preset/res");
                        }
                    } else {
                        filesDir = context.getFilesDir();
                    }
                    presetResourceDir = new File(filesDir, "quatefen/preset/res");
                }
            }
        }
        return presetResourceDir;
    }

    /**
     * パッケージファイルキャッシュルートディレクトリ
     *  ${resourceDir}/${key}/package
     * @return
     */
    @Override
    public File getCacheDir() {
        // Uri.encode escapes the key, so "a/b" becomes the single segment "a%2Fb", giving
        // <root>/a%2Fb/package.
        return new File(getResourceDir(), "/" + Uri.encode(resourceKey) + "/package");
    }
}
