/*
 * Callback run by AuthDownloader after a fetch writes a local file.
 */
package com.quatefen.sdk_common.download;

import android.content.Context;

import com.quatefen.sdk_common.files.FileSource;

public interface DownloadListener {
	void onDownloaded(Context context, String url, FileSource source);
}
