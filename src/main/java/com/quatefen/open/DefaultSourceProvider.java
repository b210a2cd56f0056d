package com.quatefen.open;

import android.content.Context;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.download.DownloadListener;
import com.quatefen.sdk_common.files.FileSource;

/**
 * Default listener of the image downloads: notes each file stored on the device.
 */
public class DefaultSourceProvider implements DownloadListener {
    private static final String TAG = "DefaultSourceProvider";

    @Override
    public void onDownloaded(Context context, String url, FileSource source) {
        if (AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format("downloaded %s -> %s", url, source == null ? null : source.file));
        }
    }
}
