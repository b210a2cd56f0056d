package com.quatefen.open.billing;

import android.content.Context;

import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.files.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * カレンダーコンテンツファイルのダウンロードを行う
 */
public abstract class ContentDownloader {

    /**
     * ダウンロードを実行する
     *
     * @param context 実行コンテキスト
     */
    public void download(Context context) throws DownloadException, IOException, URISyntaxException {
        // Same as performDownload with downloadOnly false, so a fresh fetch is not forced.
        performDownload(context, false);
    }

    /**
     * ダウンロードを実行する
     *
     * @param context       実行コンテキスト
     * @param downloadOnly  {@link #fetchContent(Context, boolean)} の force として渡される
     * @throws DownloadException
     * @throws IOException
     * @throws URISyntaxException
     */
    public abstract void performDownload(Context context, boolean downloadOnly) throws DownloadException, IOException, URISyntaxException;

    /**
     * ダウンロード済み状態か
     *
     * @param context 実行コンテキスト
     * @return 対象ファイルが存在すればtrue
     */
    protected boolean isDownloaded(Context context) {
        // A target that cannot be resolved counts as not downloaded rather than as an error.
        try {
            return resolveTargetFile(context).exists();
        } catch (DownloadException e) {
            return false;
        }
    }

    /**
     * コンテンツを取得し、ファイルソースとして返す
     *
     * @param context   実行コンテキスト
     * @param force     強制取得フラグ
     * @return コンテンツファイルソース
     * @throws DownloadException
     */
    protected abstract FileSource fetchContent(Context context, boolean force) throws DownloadException, IOException, URISyntaxException;

    /**
     * ダウンロード済みコンテンツのベースディレクトリを返す<br/>
     * ダウンロード状態はこのディレクトリの存在可否で判断される。
     *
     * @param context 実行コンテキスト
     * @return ベースディレクトリ
     * @throws DownloadException インストール対象の情報と照合して特定できない場合にthrow
     */
    protected abstract File resolveTargetFile(Context context) throws DownloadException;

    /**
     * 取得済みコンテンツを削除する
     *
     * @param context 実行コンテキスト
     * @throws DownloadException 対象を特定できない場合
     */
    protected void clearContent(Context context) throws DownloadException {
        File target = resolveTargetFile(context);
        if (target.exists()) {
            FileUtil.deleteRecursively(target);
        }
    }

    /**
     * 指定のディレクトリ内容を取得済みコンテンツとしてコピーする
     *
     * @param context   実行コンテキスト
     * @param directory コピー元ディレクトリ
     * @throws IOException
     */
    protected void copyTo(Context context, File directory) throws DownloadException, IOException {
        // The target is resolved first, so a DownloadException is thrown before anything is
        // copied.
        File target = resolveTargetFile(context);
        FileUtil.mirrorDirectory(directory, target, 3000L, 100L);
    }

    /**
     * ダウンロードエラー
     */
    public static class DownloadException extends Exception {
        private static final long serialVersionUID = 5178285940510874828L;

        public DownloadException() {
            super();
        }

        public DownloadException(String detailMessage) {
            super(detailMessage);
        }

        public DownloadException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

}
