/*
 * Downloads content by trying one transport per stored credential until one does not answer 404,
 * then keeps that transport as the active one for later calls. Without a credential store, or with
 * no credentials, it uses a single unauthenticated transport instead. Both download methods follow
 * the same order: reuse the active client, on a 404 discard it, then walk the credential list from
 * the start.
 */
package com.quatefen.sdk_common.download;

import android.content.Context;

import com.google.api.client.http.HttpResponseException;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.AppContext;
import com.quatefen.sdk_common.http.CloudHttpTransport;
import com.quatefen.sdk_common.http.TokenAuthHttpRequest;
import com.quatefen.sdk_common.image.CacheStorage;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FallbackDownloader extends BaseDownloader implements Downloader {
	private static final String TAG = "d";

	// アクセス情報
	private final AccountContext clientConfig;
	// トランスポートの選択肢を格納する
	private final List<Credential> mirrors;
	// アクティブなコネクション
	private CloudHttpTransport activeClient = null;

	/**
	 * @param appContext	コンテキスト
	 * @param credentialStore	アクセス情報
	 */
	public FallbackDownloader(Context appContext, CredentialStore credentialStore) throws IOException {
		// Both stay null without a credential store, which selects the unauthenticated path below.
		this.clientConfig =  credentialStore == null ? null : new AccountContext(appContext.getApplicationContext(), credentialStore);
		this.mirrors = credentialStore != null ? credentialStore.listAllCredentials() : null;
	}

	@Override
	public FileSource downloadOrRefresh(Context context, String url, CacheStorage cache, boolean forceRefresh) throws IOException {
		// Plain mode: the transport is created lazily from the caller's context and reused; a 404
		// here is thrown, not retried.
		if (this.clientConfig == null || this.mirrors == null || this.mirrors.isEmpty()) {
			// Normal
			if (activeClient == null) {
				activeClient = new CloudHttpTransport(new AppContext(context));
			}
			return fetchWithCache(context, activeClient, url, cache, forceRefresh);
		}

		// First use a existed client.
		if (activeClient != null) {
			// Only a 404 moves on to the credential search; any other error propagates and leaves
			// the active client in place.
			try {
				return fetchWithCache(context, activeClient, url, cache, forceRefresh);
			} catch (HttpResponseException e) {
				// 404の場合は他のミラーを試す
				if (e.getStatusCode() != 404) {
					throw e;
				}
			}
		}

		// Search a possible client and use it.
		if (activeClient != null) {
			activeClient.shutdown();
		}
		activeClient = null;
		// Each credential gets a fresh transport; with three credentials where the first answers
		// 404 and the second 200, the first is shut down and the second becomes active.
		for (Credential mirror : mirrors) {
			CloudHttpTransport transport = null;
			try {
				transport = new TokenAuthHttpRequest(clientConfig, mirror.accessToken);
				FileSource res = fetchWithCache(context, transport, url, cache, forceRefresh);
				this.activeClient = transport;
				return res;
			} catch (HttpResponseException e) {
				if (e.getStatusCode() != 404) {
					throw e;
				}
			} finally {
				// Shuts down every transport that did not become active, including one that threw
				// a non-404 error, since activeClient is still null then.
				if (transport != null && !transport.equals(this.activeClient)) {
					transport.shutdown();
				}
			}
		}
		// Reached when every credential answered 404.
		throw new IOException(String.format("Failed to download. (%s)", url));
	}

	@Override
	public FileSource downloadToFile(Context context, String url, File file) throws IOException {
		if (this.clientConfig == null || this.mirrors == null || this.mirrors.isEmpty()) {
			// Normal
			if (activeClient == null) {
				activeClient = new CloudHttpTransport(new AppContext(context));
			}
			return fetchToFile(context, activeClient, url, file);
		}

		// First use a existed client.
		if (activeClient != null) {
			try {
				return fetchToFile(context, activeClient, url, file);
			} catch (HttpResponseException e) {
				// 404の場合は他のミラーを試す
				if (e.getStatusCode() != 404) {
					throw e;
				}
			}
		}

		// Search a possible client and use it.
		if (activeClient != null) {
			activeClient.shutdown();
		}
		activeClient = null;
		for (Credential mirror : mirrors) {
			CloudHttpTransport transport = null;
			try {
				transport = new TokenAuthHttpRequest(clientConfig, mirror.accessToken);
				FileSource src = fetchToFile(context, transport, url, file);
				this.activeClient = transport;
				return src;
			} catch (HttpResponseException e) {
				if (e.getStatusCode() != 404) {
					throw e;
				}
			} finally {
				if (transport != null && !transport.equals(this.activeClient)) {
					transport.shutdown();
				}
			}
		}
		throw new IOException(String.format("Failed to download. (%s)", url));
	}

	@Override
	public void close() throws IOException {
		if (activeClient != null) {
			activeClient.shutdown();
		}
	}
}
