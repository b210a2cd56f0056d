/*
 * Downloads through a token-authenticated transport and, after each fetch that wrote a local file,
 * hands the result to an optional listener. The fetch and cache logic comes from BaseDownloader;
 * this class supplies the client and the post-download hook, and close shuts the client down.
 */
package com.quatefen.sdk_common.download;

import android.content.Context;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CloudHttpTransport;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.TokenAuthHttpRequest;
import com.quatefen.sdk_common.image.CacheStorage;

import java.io.File;
import java.io.IOException;

public class AuthDownloader extends BaseDownloader implements Downloader {
	private static final String TAG = "e";

	private CloudHttpTransport client = null;
	private DownloadListener listener = null;

	public AuthDownloader(Context activityContext, CredentialStore credentialStore, String accessToken) throws IOException, ServiceRuntimeException {
		AccountContext context = new AccountContext(activityContext.getApplicationContext(), credentialStore);
		this.client = new TokenAuthHttpRequest(context, accessToken);
	}

	/**
	 * ダウンロード完了時のイベントコールバックリスナーをセットする
	 */
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public FileSource downloadOrRefresh(Context context, String url, CacheStorage cache, boolean forceRefresh) throws IOException {
		FileSource source = fetchWithCache(context, client, url, cache, forceRefresh);
		// Only a 200 reply writes a file and yields a local source; a 304, or a fetch skipped
		// inside the cache timeout, gives a remote source and the listener is not called.
		if (source.local) {
			// 受信後の処理を起動する
			DownloadListener l = listener;
			// The listener was read once into a local, so this null check and the call below use
			// the same listener even if setListener runs in between.
			if (l != null) {
				try {
					// A failing listener must not fail the download, so any exception is swallowed
					// and only logged in debug builds.
					l.onDownloaded(context, url, source);
				} catch (Exception e) {
					// ignore
					if (AppBuildConfig.debugEnabled) {
						Log.d(TAG, "Failed to execute interrupt processing.", e);
					}
				}
			}
		}
		return source;
	}

	@Override
	public FileSource downloadToFile(Context context, String url, File file) throws IOException {
		FileSource source = fetchToFile(context, client, url, file);
		if (source.local) {
			// 受信後の処理を起動する
			DownloadListener l = listener;
			if (l != null) {
				try {
					l.onDownloaded(context, url, source);
				} catch (Exception e) {
					// ignore
					if (AppBuildConfig.debugEnabled) {
						Log.d(TAG, "Failed to execute interrupt processing.", e);
					}
				}
			}
		}
		return source;
	}

	@Override
	public void close() throws IOException {
		if (client != null) {
			client.shutdown();
		}
	}
}
