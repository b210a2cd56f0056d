/*
 * Base class for product setup tasks: it holds one product and provides helpers to read that
 * product's details from the server and to download its saved content. Subclasses implement
 * install and uninstall, and ContentBilling picks the subclass by content type and calls one of
 * them. The fetchContent override of ContentDownloader skips the download while the last download
 * time is still within the cache lifetime, unless the content is being fetched for an install.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.api.PagedListApi;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppConstants;
import com.quatefen.sdk_common.download.Downloader;
import com.quatefen.sdk_common.download.DownloaderFactory;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.data.market.ProductDetail;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;
import com.quatefen.sdk_common.image.FixedCacheStorage;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

/**
 * プロダクトコンテンツの保存設定などを行う
 */
public abstract class ProductContentTask extends ContentDownloader {
    /** 対象のプロダクト */
    private final ProductDto product;

    /**
     * コンストラクタ
     * @param product 対象のプロダクト
     */
    public ProductContentTask(final ProductDto product) {
        this.product = product;
    }

    /**
     * 対象のプロダクト取得
     * @return 対象のプロダクト
     */
    public ProductDto getProduct() {
        return product;
    }

    /**
     * 保存ボタンアイコン取得（事前処理用）
     * @param context Context
     * @return 保存ボタンアイコン一覧
     */
    public List<String> getSaveIconList(final Context context) {
        // プロダクト詳細取得
        ProductValue detail = fetchProductValue(context);
        // 保存ボタンアイコン返却
        return (detail == null ? null : detail.productSaveIcon);
    }

    /**
     * プロダクト詳細取得
     * @param context Context
     * @return プロダクト詳細
     */
    public ProductValue fetchProductValue(final Context context) {
        // Builds a new account-aware HTTP context on every call and requests the product with
        // false as the second argument. A null response or an IOException gives null, while other
        // exceptions propagate.
        final String productId = product.productId;
        PagedListApi api = null;
        try {
            // プロダクト取得
            AccountContext accountContext = new AccountContext(context, new AccountHttpTransport(context, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper()));
            api = new PagedListApi(accountContext);
            ProductDetail detail = api.getProduct(productId, false);
            return (detail == null ? null : detail.productDetail);
        } catch (IOException e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(getClass().getSimpleName(), String.format("Failed to get content metadata. [%s]", productId), e);
            }
            return null;
        } finally {
            if (api != null) {
                try {
                    // api is null only when building the context or the API threw, so close runs
                    // only when an API was made; a failure in close is ignored.
                    api.close();
                } catch (IOException ignore) {}
            }
        }
    }

    /**
     * コンテンツを取得する
     * @param context コンテキスト
     * @param forInstall キャッシュの有効期間に関わらず取得する場合はtrue
     * @return コンテンツ
     * @throws DownloadException コンテンツ処理に関する例外
     * @throws IOException 通信の失敗時
     */
    @Override
    protected FileSource fetchContent(Context context, boolean forInstall) throws DownloadException, IOException, URISyntaxException {
        String url = product.saveInfo;
        String linkUrl = product.contentUrl;
        Long updated = product.downloadTime;

        long currentTime = System.currentTimeMillis();
        // Returns null without downloading only when not installing, and the last download lies in
        // the past and is younger than AppConstants.CACHE_EXPIRATION. A missing downloadTime, or
        // one later than now, always leads to a download, as does forInstall set to true.
        if (!forInstall && updated != null && updated < currentTime
                && (currentTime - updated) < AppConstants.CACHE_EXPIRATION) {
            // キャッシュ期限切れの場合のみ取得
            if (AppBuildConfig.debugEnabled) {
                Log.v(getClass().getSimpleName(), String.format("Access in the expiration date of the cache. [before=%d, current=%d, url=%s]", updated, currentTime, url));
            }
            return null;
        }
        // 取得
        Downloader downloader = DownloaderFactory.create(context, new AccountHttpTransport(context, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper()), url);
        try {
            File temp = File.createTempFile("product_contents_download_", null, context.getCacheDir());
            return downloader.download(context, url, new FixedCacheStorage(linkUrl, updated, temp));
        } finally {
            // Closed in finally so the downloader is released even when createTempFile or download
            // throws.
            downloader.close();
        }
    }

    /**
     * プロダクトのセットアップを行う
     * @param context コンテキスト
     * @throws DownloadException セットアップに関する例外
     * @throws IOException 通信の失敗時
     */
    protected abstract void install(final Context context) throws DownloadException, IOException, URISyntaxException;

    /**
     * プロダクトのアンインストールを行う
     * @param context コンテキスト
     * @throws DownloadException セットアップに関する例外
     * @throws IOException 通信の失敗時
     */
    protected abstract void uninstall(final Context context) throws DownloadException, IOException;
}
