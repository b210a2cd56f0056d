/*
 * Downloads a URI's content into a caller-given file, either synchronously through downloadSync or
 * on one background worker through enqueue, which reports to a DownloadListener on the main
 * thread. Both paths run downloadInternal. When init received a CacheStorage, it may copy a
 * still-fresh cache file instead of fetching, and otherwise fetches through a Downloader from
 * DownloaderFactory. Without a CacheStorage it fetches into a temporary file first. The singleton
 * keeps the context, handler, cache storage and credential store set by init and setConfig, and
 * init must run before any download.
 */
package com.quatefen.sdk_common.files;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppConstants;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.download.Downloader;
import com.quatefen.sdk_common.download.DownloaderFactory;
import com.quatefen.sdk_common.image.CacheStorage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ファイルダウンローダ.
 * ファイルのダウンロードを提供します。
 * 
 */
public class FileDownloader {
	/** log tag. */
	private static final String TAG = "a";
	
	/** 単一シングルトンを保持するための内部クラス */
	private static class InstanceHolder {
		/** 唯一の実体 */
		private static final FileDownloader INSTANCE = new FileDownloader();
	}

	/**
	 * インスタンス取得
	 * @return 唯一のインスタンス
	 */
	public static FileDownloader getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Application context from init; downloadInternal returns null while it is unset, so every
	 * download fails before init.
	 */
	private Context context = null;
	/**
	 * Main-looper handler from init; each notify method posts its listener callback through it.
	 */
	private Handler handler = null;
	/**
	 * Optional cache storage; whether it is null picks which of the two branches downloadInternal
	 * takes.
	 */
	private CacheStorage cacheManager = null;
	/**
	 * Handed to DownloaderFactory.create on every download as is, including when setConfig was
	 * never called.
	 */
	private CredentialStore config = null;
	/**
	 * One worker thread, so enqueued tasks run one at a time in submission order and a slow
	 * download delays those behind it.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1,
		new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "FileDownloader");
				// Priority 3 is below Thread.NORM_PRIORITY (5), so downloads yield to
				// normal-priority threads such as the UI thread.
				thread.setPriority(3);
				thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						if(AppBuildConfig.debugEnabled) {
							Log.e(TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), e);
						}
					}
				});
				AppUtils.attachCrashHandler(thread);
				return thread;
			}
		}
	);
	
	/**
	 * ファイルダウンローダ.
	 */
	private FileDownloader() {
	}
	
	/**
	 * ハンドラ取得
	 */
	private Handler getHandler() {
		return this.handler;
	}
	
	/**
	 * 初期化
	 * @param context
	 */
	public void init(Context context, CacheStorage cacheManager) {
		// Keeps the application context rather than the given one, so the singleton holds no
		// short-lived Activity.
		this.context = context.getApplicationContext();
		// Callbacks go to the main looper whatever thread calls init.
		this.handler = new Handler(Looper.getMainLooper());
		this.cacheManager = cacheManager;
	}
	
	/**
	 * 設定指定.
	 * 
	 * @param config 設定
	 */
	public void setConfig(CredentialStore config) {
		this.config = config;
	}
	
	/**
	 * エンキュー
	 * @param uri 対象のURI
	 * @param ignoreCache true:キャッシュを無視してダウンロードする、false:キャッシュが有効ならダウンロードをスキップする
	 */
	public void enqueue(Uri uri, File file, boolean ignoreCache, DownloadListener listener) {
		// Returns at once; the task posts onStart, then one of onCached, onComplete or onFailure,
		// to the main thread.
		this.executor.submit(new DownloadTask(uri, file, ignoreCache, listener));
	}
	
	/**
	 * エンキュー(キャッシュ有効)
	 * @param uri
	 */
	public void enqueueDefault(Uri uri, File file, DownloadListener listener) {
		this.enqueue(uri, file, false, listener);
	}
	
	/**
	 * 同期ダウンロード. バックグラウンドスレッドなど、別スレッドから呼び出すこと
	 * @param uri
	 * @param file
	 * @param ignoreCache true:キャッシュを無視してダウンロードする、false:キャッシュが有効ならダウンロードをスキップする
	 */
	public FileDownloader.DownloadResult downloadSync(Uri uri, File file, boolean ignoreCache) {
		// Runs on the calling thread and blocks until done; null means failure, and no listener is
		// involved.
		return this.downloadInternal(uri, file, ignoreCache);
	}

	/**
	 * ダウンロードタスク
	 */
	private static class DownloadTask implements Runnable {
		private final Uri uri;
		private final File file;
		private final boolean ignoreCache;
		private final DownloadListener listener;
		
		public DownloadTask(Uri uri, File file, boolean ignoreCache, DownloadListener listener) {
			this.uri = uri;
			this.file = file;
			this.ignoreCache = ignoreCache;
			this.listener = listener;
		}
		@Override
		public void run() {
			if(AppBuildConfig.debugEnabled) {
				// Debug builds only: running on the main thread fails fast instead of blocking the
				// UI with network I/O.
				if(Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
					throw new IllegalStateException(String.format("%s.run() is must called be background thread.", getClass().getSimpleName()));
				}
			}
			notifyStart(listener, uri);
			DownloadResult result = getInstance().downloadInternal(uri, file, ignoreCache);
			Boolean resultIsCached = result == null ? null : result.cached;
			File resultFile = result == null ? null : result.file;
			// A null result, or a result whose file no longer exists at this check, is reported as
			// failure.
			if(resultIsCached != null && resultFile != null && resultFile.exists()) {
				if(!resultIsCached) {
					// ローカルキャッシュを利用する場合
					notifyCached(listener, uri);
				} else {
					// ダウンロードしたものを利用する場合
					notifyDownloaded(listener, uri, resultFile);
				}
			} else {
				notifyFailure(listener, uri);
			}
		}
	}

	/**
	 * リスナ.
	 */
	public interface DownloadListener {
		/** 開始された時に呼び出される */
		public void onStart(Uri uri);
		/**
		 * ダウンロード完了時に呼び出される。
		 * @param file ダウンロード完了したファイル
		 */
		public void onComplete(Uri uri, File file);
		/** ダウンロード失敗時に呼び出される */
		public void onFailure(Uri uri);
		/** キャッシュが存在している時に呼び出される */
		public void onCached(Uri uri);
	}

	/**
	 * デフォルトリスナ.
	 */
	public abstract static class DefaultListener implements DownloadListener {
		/**
		 * Each callback here does nothing, so subclasses override only the ones they need.
		 */
		@Override
		public void onStart(Uri uri) {}
		@Override
		public void onComplete(Uri uri, File file) {}
		@Override
		public void onFailure(Uri uri) {}
		@Override
		public void onCached(Uri uri) {}
	}

	/**
	 * ダウンロード開始を通知.
	 * @param listener
	 * @param uri
	 */
	private static void notifyStart(final DownloadListener listener, final Uri uri) {
		// With a null listener nothing is posted, but the download itself still runs.
		if(listener == null) {
			return;
		}
		// Only a weak reference reaches the posted Runnable, so the caller must keep the listener
		// strongly reachable until the callback runs, or it is skipped silently.
		final WeakReference<DownloadListener> weakListener = new WeakReference<>(listener);
		FileDownloader.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = weakListener.get();
				if(listener != null) {
					listener.onStart(uri);
				}
			}
		});
	}

	/**
	 * ダウンロード失敗を通知
	 * @param listener
	 * @param uri
	 */
	private static void notifyFailure(final DownloadListener listener, final Uri uri) {
		if(listener == null) {
			return;
		}
		final WeakReference<DownloadListener> weakListener = new WeakReference<>(listener);
		FileDownloader.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = weakListener.get();
				if(listener != null) {
					listener.onFailure(uri);
				}
			}
		});
	}

	/**
	 * キャッシュが存在していることを通知.
	 * @param listener
	 * @param uri
	 */
	private static void notifyCached(final DownloadListener listener, final Uri uri) {
		if(listener == null) {
			return;
		}
		final WeakReference<DownloadListener> weakListener = new WeakReference<>(listener);
		FileDownloader.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = weakListener.get();
				if(listener != null) {
					listener.onCached(uri);
				}
			}
		});
	}

	/**
	 * ダウンロード完了を通知
	 * @param listener
	 * @param uri
	 * @param file
	 */
	private static void notifyDownloaded(final DownloadListener listener, final Uri uri, final File file) {
		if(listener == null) {
			return;
		}
		final WeakReference<DownloadListener> weakListener = new WeakReference<>(listener);
		FileDownloader.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = weakListener.get();
				if(listener != null) {
					listener.onComplete(uri, file);
				}
			}
		});
	}

	/**
	 * ダウンロード処理本体
	 * @param destFile ダウンロード先のファイル
	 */
	DownloadResult downloadInternal(Uri path, File destFile, boolean ignoreCache) {
		if(AppBuildConfig.debugEnabled) {
			if(Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
				throw new IllegalStateException(String.format("downloadFile is must called be background thread."));
			}
		}

		// Reads context and config once, so both stay fixed for this call even if init or
		// setConfig runs meanwhile.
		Context context = this.context;
		CredentialStore config = this.config;
		File tempFile = null;
		if(context == null) {
			return null;
		}
		
		// キャッシュを使わない場合、保存先が既にあればそれを返す
		File existingFile = cacheManager != null ? null : destFile;
		// Only without a cache manager: an existing destFile is returned with cached false and no
		// download, even when ignoreCache is true.
		if(existingFile != null && existingFile.exists()) {
			return DownloadResult.ofFile(existingFile);
		}
		try {
			if(cacheManager != null) {
				long now = System.currentTimeMillis();
				// The value getLength returns for the URI string is treated as the previous fetch
				// time and compared against now in milliseconds.
				Long beforeTimestamp = cacheManager.getLength(path.toString());
				File cacheFile = cacheManager.getFile(path.toString());
				// The cache file is reused only when ignoreCache is false, the timestamp exists
				// and lies before now, the elapsed time is below AppConstants.ZERO_LONG, and the
				// file exists. For example, a null timestamp or one equal to now sends control to
				// the download branch.
				if(!ignoreCache && beforeTimestamp != null && beforeTimestamp < now && (now - beforeTimestamp) < AppConstants.ZERO_LONG && FileUtil.isExistingFile(cacheFile)) {
					if(AppBuildConfig.debugEnabled) {
						Log.v(TAG, String.format("Access in the expiration date of the cache. [before=%d, current=%d, url=%s]", beforeTimestamp, now, path.toString()));
					}
				} else {
					Downloader downloader = DownloaderFactory.create(context, config, path.toString());
					try {
						// The last argument says whether a cache file already exists; local in the
						// returned FileSource then decides what gets copied.
						FileSource fileSource = downloader.downloadOrRefresh(context, path.toString(), cacheManager, FileUtil.isExistingFile(cacheFile));
						// When local is false, cacheFile is copied and the result has cached
						// false. When it is true, fileSource.file is copied and relativePath
						// becomes the etag, with cached true.
						if(!fileSource.local) {
							FileUtil.copyFile(cacheFile, destFile);
							return DownloadResult.ofFile(destFile);
						} else {
							FileUtil.copyFile(fileSource.file, destFile);
							return DownloadResult.ofFileWithEtag(destFile, fileSource.relativePath);
						}
					} finally {
						downloader.close();
					}
				}
				// Reached only from the fresh-cache case, since the download branch always returns
				// or throws.
				FileUtil.copyFile(cacheFile, destFile);
				return DownloadResult.ofFile(destFile);
			} else {
				// Fetches into a unique temporary file in the app cache directory, so destFile is
				// written only after the fetch produced a file.
				tempFile = File.createTempFile("filedownloader_", "_download", context.getCacheDir());
				Downloader downloader = DownloaderFactory.create(context, config, path.toString());
				try {
					FileSource fileSource = downloader.downloadToFile(context, path.toString(), tempFile);
					// A missing temp file becomes an IOException, so it ends in the same null
					// result as other failures.
					if(!tempFile.exists()) {
						throw new IOException(String.format("Failed to download. [%s]", path.toString()));
					}
					FileUtil.copyFile(tempFile, destFile);
					return DownloadResult.ofFileWithEtag(destFile, fileSource.relativePath);
				} finally {
					downloader.close();
				}
			}
		} catch (IOException e) {
			// Only IOException is caught. Any other exception leaves this method and, in an
			// enqueued task, skips every callback after onStart.
			if(AppBuildConfig.debugEnabled) {
				Log.e(TAG, "Failed to download file.", e);
			}
		} finally {
			// Removes the temporary file on every exit path, whether the copy succeeded or failed.
			if(tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
		return null;
	}

	/**
	 * ダウンロード結果
	 */
	public static class DownloadResult {
		/** ダウンロードした場合 true */
		public boolean cached;
		/**
		 * The destination file, or the existing destFile returned without a download.
		 */
		public File file;
		/** Etag. ダウンロードしなかった場合は null */
		public String etag;
		private DownloadResult() {
		}
		/**
		 * 既存のファイルを利用した場合の結果を作成
		 * @param file 利用したファイル
		 */
		public static DownloadResult ofFile(File file) {
			DownloadResult result = new DownloadResult();
			// false is what makes DownloadTask.run report onCached rather than onComplete.
			result.cached = false;
			result.file = file;
			result.etag = null;
			return result;
		}

		/**
		 * ダウンロードした場合の結果を作成
		 * @param file
		 * @param etag
		 */
		public static DownloadResult ofFileWithEtag(File file, String etag) {
			DownloadResult result = new DownloadResult();
			// true makes DownloadTask.run report onComplete with this file.
			result.cached = true;
			result.file = file;
			result.etag = etag;
			return result;
		}
	}
}
