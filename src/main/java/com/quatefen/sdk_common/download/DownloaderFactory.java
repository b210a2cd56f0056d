/*
 * Chooses a Downloader by the URL's host: the storage API host gets an AuthDownloader with a token
 * taken from the credential store, the content API host gets a FallbackDownloader that can try
 * each stored credential, and any other host gets a plain HttpDownloader. The storage host cannot
 * be reached without a credential store and fails with an IOException. Only the AuthDownloader
 * receives the listener.
 */
package com.quatefen.sdk_common.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.http.ServiceRuntimeException;

import java.io.IOException;

public class DownloaderFactory {
	/**
	 * 通信方式に合わせたダウンローダーを生成する
	 * @param appContext		コンテキスト
	 * @param credentialStore	アクセス情報
	 * @param listener			完了通知イベントリスナ
	 * @param url				ダウンロードするURL
	 * @return	／{@link AuthDownloader}／{@link FallbackDownloader}／{@link HttpDownloader}
	 */
	public static Downloader create(Context appContext, CredentialStore credentialStore, DownloadListener listener, String url) throws IOException {
		// Without a credential store every URL goes to the two-argument create, which rejects the
		// storage host.
		if (credentialStore != null) {
			Uri uri = Uri.parse(url);
			String host = uri.getAuthority();
			if (AppBuildConfig.quatefenStorageApiHost.equals(host)) {
				String access = null;
				// For a thumbnails URL the token is looked up under the parent resource: for path
				// "/files/abc/thumbnails" lastIndexOf gives 11, so substring(0, 10) yields
				// "/files/abc", and the rebuilt URL carries no query.
				if ("thumbnails".equals(uri.getLastPathSegment())) {
					// サムネイルの場合は親リソースのURLで認証情報を取得する
					String resource = credentialStore.getPassword(new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath().substring(0, uri.getPath().lastIndexOf("thumbnails") - 1)).build().toString());
					access = resource;
				} else {
					access = credentialStore.getPassword(url);
				}
				return createAuth(appContext, credentialStore, listener, url, access);
			} else if (AppBuildConfig.quatefenContentApiHost.equals(host)) {
				return createFallback(appContext, credentialStore, url);
			}
		}
		return create(appContext, url);
	}

	public static Downloader create(Context appContext, CredentialStore credentialStore, String url) throws IOException {
		return create(appContext, credentialStore, null, url);
	}

	/**
	 * 通信方式に合わせたダウンローダーを生成する
	 * @param appContext		コンテキスト
	 * @param credentialStore	アクセス情報
	 * @param listener			完了通知イベントリスナ
	 * @param url				ダウンロードするURL
	 * @return	／{@link AuthDownloader}／{@link FallbackDownloader}／{@link HttpDownloader}
	 */
	public static Downloader create(Context appContext, CredentialStore credentialStore, DownloadListener listener, UriWithAuth url) throws IOException {
		// Same choice as the String form, but a non-empty credential carried by the UriWithAuth is
		// used directly as the token and skips the store lookup; an empty one falls back to that
		// lookup.
		if (credentialStore != null) {
			String host = url.getAuthority();
			if (AppBuildConfig.quatefenStorageApiHost.equals(host)) {
				if (!TextUtils.isEmpty(url.credential)) {
					return createAuth(appContext, credentialStore, listener, url.toString(), url.credential);
				} else {
					return create(appContext, credentialStore, listener, url.toString());
				}
			} else if (AppBuildConfig.quatefenContentApiHost.equals(host)) {
				return createFallback(appContext, credentialStore, url.toString());
			}
		}
		return create(appContext, url.toString());
	}

	/**
	 * 通信方式に合わせたダウンローダーを生成する
	 * @param appContext		コンテキスト
	 * @param url				ダウンロードするURL
	 * @return	／{@link FallbackDownloader}／{@link HttpDownloader}
	 */
	public static Downloader create(Context appContext, String url) throws IOException {
		String host = Uri.parse(url).getAuthority();
		if (AppBuildConfig.quatefenStorageApiHost.equals(host)) {
			throw new IOException("Quatefen storage is required credential.");
		} else if (AppBuildConfig.quatefenContentApiHost.equals(host)) {
			return createFallback(appContext, null, url);
		}
		return createHttp(appContext, url);
	}

	private static Downloader createAuth(Context appContext, CredentialStore credentialStore, DownloadListener listener, String url, String access) throws IOException {
		try {
			AuthDownloader down = new AuthDownloader(appContext, credentialStore, access);
			down.setListener(listener);
			return down;
		} catch (ServiceRuntimeException e) {
			// Setup errors of the authenticated transport are rethrown as IOException, the one
			// exception type the create methods declare.
			throw new IOException("Quatefen storage authentication error.", e);
		}
	}

	private static Downloader createFallback(Context appContext, CredentialStore credentialStore, String url) throws IOException {
		// 利用可能ミラーが複数ある場合は、アクセス可能なミラーを探しダウンロードする
		return new FallbackDownloader(appContext, credentialStore);
	}

	private static Downloader createHttp(Context appContext, String url) throws IOException {
		return new HttpDownloader(appContext.getApplicationContext());
	}
}
