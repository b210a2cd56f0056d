package com.quatefen.sdk_common.download;

import android.content.Context;

import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.image.CacheStorage;

import java.io.File;
import java.io.IOException;

/**
 * Common contract for the downloaders built by DownloaderFactory. Each holds a transport that
 * close releases.
 */
public interface Downloader {
	/**
	 * ファイル情報をダウンロードまたはキャッシュストレージから取得する（必要に応じて更新とタイムアウト判定を行う）<br>
	 * 失敗した場合は例外を吐く
	 *
	 * @param context		コンテンツコンテキスト
	 * @param url			ファイルが存在するURL
	 * @param cache			事前に設定されたキャッシュを使う場合に指定する。キャッシュの更新も行う
	 */
	public FileSource download(Context context, String url, CacheStorage cache) throws IOException;

	/**
	 * ファイル情報をダウンロードまたはキャッシュストレージから取得する（必要に応じて更新とタイムアウト判定を行う）<br>
	 * 失敗した場合は例外を吐く
	 *
	 * @param context			コンテンツコンテキスト
	 * @param url				ファイルが存在するURL
	 * @param cache				事前に設定されたキャッシュを使う場合に指定する。キャッシュの更新も行う
	 * @param forceDownload		強制的にダウンロードする場合はtrueを指定する
	 */
	public FileSource downloadOrRefresh(Context context, String url, CacheStorage cache, boolean forceDownload) throws IOException;

	/**
	 * 指定したパスにファイルをダウンロードする<br>
	 * 失敗した場合は例外を吐く
	 *
	 * @param context		コンテンツコンテキスト
	 * @param url			ファイルが存在するURL
	 * @param localFile		ダウンロード先ファイル
	 */
	public FileSource downloadToFile(Context context, String url, File localFile) throws IOException;

	/**
	 * リソースを開放する
	 */
	public void close() throws IOException;
}
