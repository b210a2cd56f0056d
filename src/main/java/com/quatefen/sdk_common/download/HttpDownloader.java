/*
 * Downloads over one unauthenticated transport created at construction and reused for every call
 * until close shuts it down; all fetch and cache handling comes from BaseDownloader.
 */
package com.quatefen.sdk_common.download;

import android.content.Context;

import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.http.AppContext;
import com.quatefen.sdk_common.http.CloudHttpTransport;
import com.quatefen.sdk_common.image.CacheStorage;

import java.io.File;
import java.io.IOException;

public class HttpDownloader extends BaseDownloader implements Downloader {
	private CloudHttpTransport transport = null;

	public HttpDownloader(Context appContext) throws IOException {
		transport = new CloudHttpTransport(new AppContext(appContext));
	}

	@Override
	public FileSource downloadOrRefresh(Context context, String url, CacheStorage cache, boolean forceRefresh) throws IOException {
		// No retries or credentials: errors from fetchWithCache reach the caller unchanged.
		return fetchWithCache(context, transport, url, cache, forceRefresh);
	}

	@Override
	public FileSource downloadToFile(Context context, String url, File file) throws IOException {
		return fetchToFile(context, transport, url, file);
	}

	@Override
	public void close() throws IOException {
		if (transport != null) {
			transport.shutdown();
		}
	}
}
