/*
 * Holds the HTTP fetch logic shared by the downloaders: fetchWithCache revalidates or reuses a
 * copy recorded in a CacheStorage, and fetchToFile always fetches into a given file. Subclasses
 * supply the CloudHttpTransport and call these from their Downloader methods. Both write the body
 * through a locked copy and disconnect the response on every path where one was received.
 */
package com.quatefen.sdk_common.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppConstants;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.http.CloudHttpTransport;
import com.quatefen.sdk_common.image.CacheStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseDownloader implements Downloader {
	/**
	 * Returns FileSource.createRemote(url) with nothing written when the copy is inside the
	 * timeout or the server answers 304, and a local source pointing at the freshly written cache
	 * file on a 200; any other status is thrown.
	 */
	protected FileSource fetchWithCache(Context context, CloudHttpTransport client, String url, CacheStorage cache, boolean forceRefresh) throws IOException {
		String etag = cache.getTag(url);
		String mimeType = cache.getMimeType(url);
		Long timestamp = cache.getLength(url);
		long currentTime = System.currentTimeMillis();
		// The fetch is skipped only when not forced, a time is stored, no ETag is stored, and the
		// stored time lies in the past by less than TIMEOUT_MS; a stored time at or after now
		// never counts. The value from getLength is used as that time.
		if (!forceRefresh && timestamp != null && TextUtils.isEmpty(etag) && timestamp < currentTime && currentTime - timestamp < AppConstants.TIMEOUT_MS) {
			if (AppBuildConfig.debugEnabled) {
				Log.v(getClass().getSimpleName(), String.format("Access within the hesitation time of the cache. [before=%d, current=%d, url=%s]", timestamp, currentTime, url));
			}
			return FileSource.createRemote(url);
		}

		HttpRequest request = client.createRequestFactory().buildGetRequest(new GenericUrl(url));
		// Conditional headers go out only on a forced refresh; the value stored under getMimeType
		// is sent as If-Modified-Since.
		if (!TextUtils.isEmpty(etag) && forceRefresh) {
			request.getHeaders().setIfNoneMatch(etag);
		}
		if (!TextUtils.isEmpty(mimeType) && forceRefresh) {
			request.getHeaders().setIfModifiedSince(mimeType);
		}

		HttpResponse res = null;
		try {
			res = request.execute();
			if (res.getStatusCode() != 200) {
				throw new HttpResponseException(res);
			}

			etag = res.getHeaders().getETag();
			mimeType = res.getHeaders().getLastModified();
			InputStream in = res.getContent();
			File cacheFile = cache.resolveFile(context, url);
			if (!cacheFile.getParentFile().exists()) {
				cacheFile.getParentFile().mkdirs();
			}
			writeToFile(in, cacheFile);
			// The new ETag and Last-Modified are saved with the current time; a failure here is
			// swallowed, so the file just written is still returned as local.
			try {
				cache.store(url, cacheFile, etag, mimeType, System.currentTimeMillis());
			} catch (Exception e) {
				// ignore
				if (AppBuildConfig.debugEnabled) {
					Log.d(getClass().getSimpleName(), "Failed to update cache info.", e);
				}
			}
			return FileSource.createLocal(url, etag, cacheFile);
		} catch (HttpResponseException e) {
			// A 304 only records the current time through setTimestamp and writes no file.
			if (e.getStatusCode() == 304) {
				try {
					cache.setTimestamp(url, System.currentTimeMillis());
				} catch (Exception ex) {
					// ignore
					if (AppBuildConfig.debugEnabled) {
						Log.d(getClass().getSimpleName(), "Failed to update cache info.", ex);
					}
				}
				if (AppBuildConfig.debugEnabled) {
					Log.d(getClass().getSimpleName(), String.format("%s is not modified.", url));
				}
				return FileSource.createRemote(url);
			}
			throw e;
		} finally {
			if (res != null) {
				res.disconnect();
			}
		}
	}

	@Override
	public FileSource download(Context context, String url, CacheStorage cache) throws IOException {
		// Always forced, so download never takes the timeout shortcut and always sends any stored
		// validators.
		return downloadOrRefresh(context, url, cache, true);
	}

	public FileSource fetchToFile(Context context, CloudHttpTransport client, String url, File file) throws IOException {
		HttpRequest request = client.createRequestFactory().buildGetRequest(new GenericUrl(url));
		HttpResponse res = null;
		try {
			res = request.execute();
			if (res.getStatusCode() != 200) {
				throw new HttpResponseException(res);
			}

			String etag = res.getHeaders().getETag();
			InputStream in = res.getContent();
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			writeToFile(in, file);
			return FileSource.createLocal(url, etag, file);
		} finally {
			if (res != null) {
				res.disconnect();
			}
		}
	}

	/**
	 * ファイルを保存する
	 */
	private boolean writeToFile(InputStream in, File file) throws IOException {
		// A false result from copyStreamLocked becomes an IOException, so this method either
		// returns true or throws.
		if (!FileUtil.copyStreamLocked(in, file, getMaxAge(), getRetryDelay())) {
			throw new IOException("Failed to lock file: " + file);
		}
		return true;
	}

	/**
	 * Passed to copyStreamLocked as 3 * 60 * 1000 = 180000 ms; subclasses may override it and
	 * getRetryDelay (100 ms).
	 */
	protected long getMaxAge() {
		return 3 * 60 * 1000L;
	}

	protected long getRetryDelay() {
		return 100L;
	}
}
