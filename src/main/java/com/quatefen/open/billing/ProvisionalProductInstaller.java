/*
 * Downloads, applies and removes the content of a provisionally purchased product described by one
 * ProvisionalProductDto, building on ContentDownloader. setupProduct fetches metadata through
 * ContentClient, fills the DTO's title, content type and extra JSON, forces a download, and then
 * registers the purchase in ProvisionalProductStore. performDownload fetches content into a
 * temporary file, copies it into the product cache directory, records icon URLs for icon sets, and
 * always deletes the temporary file. cleanupProduct reverses this in steps that keep going after a
 * failure, rethrowing the first error at the end. setupProduct and cleanupProduct lock on the
 * class, so they never run at the same time across instances.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.ContentClient;
import com.quatefen.open.calendarset.ProvisionalProductStore;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ContentSource;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.util.ProductPackageFiles;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_ui.theme.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 仮購入商品のコンテンツの導入・解除を行う
 */
public class ProvisionalProductInstaller extends ContentDownloader {
    /**
     * The DTO is changed in place by setupProduct and performDownload (extra, display,
     * contentType, content location, timestamps), so the caller's object shows these changes.
     */
    private final ProvisionalProductDto productDto;

    /**
     * コンストラクタ
     * @param productDto
     */
    public ProvisionalProductInstaller(ProvisionalProductDto productDto) {
        this.productDto = productDto;
    }

    @Override
    protected File resolveTargetFile(Context context) throws DownloadException {
        // The target is the cache directory of ProductPackageFiles for the product id. A missing
        // DTO or an empty id is rejected before any path is built.
        final ProvisionalProductDto product = getProductDto();
        if(product == null) {
            throw new DownloadException("Do not exist product informations.");
        } else if(TextUtils.isEmpty(product.productId)) {
            throw new DownloadException("Missing product id.");
        }
        // 商品アセットファイルの取得
        return new ProductPackageFiles(context, product.productId).getCacheDir();
    }

    /**
     * 商品の有効化を試みる
     * @param context
     * @throws DownloadException
     * @throws IOException
     * @throws URISyntaxException
     */
    protected void setupProduct(Context context) throws DownloadException, IOException, URISyntaxException {
        // ProvisionalProductManager creates a new installer for each call, so the lock is on the
        // class rather than on the instance to serialize all setups and cleanups.
        synchronized (ProvisionalProductInstaller.class) {
            final ProvisionalProductDto product = getProductDto();
            if(product == null) {
                throw new DownloadException("Do not exist product informations.");
            }
            // メタデータの取得
            JsonNode metaJson = fetchMetadata(context);
            // fetchMetadata returns null when the request throws IOException. Setup stops there,
            // before the product is changed or the download runs.
            if(metaJson == null) {
                throw new DownloadException("Failed to get content metadata.");
            }
            // The complete metadata document is stored on the DTO as JSON text.
            product.extra = JsonUtils.toJson(metaJson);
            if(product.display == null) {
                product.display = new ProvisionalProductDto.Display();
            }
            // A localized name is preferred. For example, with a default locale language of "ja"
            // the field "name-ja" is read, and "name" is used when that value is missing or empty.
            product.display.title = JsonUtils.getStringField(metaJson, "name-" + Locale.getDefault().getLanguage());
            if(TextUtils.isEmpty(product.display.title)) {
                product.display.title = JsonUtils.getStringField(metaJson, "name");
            }
            // The content type read here decides which branch performDownload takes after the
            // copy.
            product.contentType = ProductContentType.valueOfSelf(JsonUtils.getStringField(metaJson, "contentType"));

            // ダウンロードの実行
            isDownloaded(context);
            // The download is forced, and registration below runs only if it finished without
            // throwing, so a failed download never registers the product.
            performDownload(context, true);
            // 商品を有効化する
            if(ProvisionalProductStore.saveProvisionalPurchaseProduct(context, product) == null) {
                // A null result from the store means registration failed, and setup reports it as
                // a download error.
                throw new DownloadException("Failed to register product.");
            }
        }
    }

    @Override
    public void performDownload(Context context, boolean forceDownload) throws DownloadException, IOException, URISyntaxException {
        final ProvisionalProductDto product = getProductDto();
        if(product == null) {
            throw new DownloadException("Do not exist product informations.");
        }
        // A null result ends the call without changing the DTO or saving anything.
        FileSource presentContent = fetchContent(context, forceDownload);
        if(presentContent == null) {
            if(presentContent != null && presentContent.file != null && presentContent.file.exists()) {
                presentContent.file.delete();
            }
            return;
        }
        try {
            // A local result means a file was downloaded and must be applied. Otherwise only the
            // DTO's fetch time is refreshed before saving.
            if(presentContent.local) {
                // ダウンロード結果がローカルファイルの場合
                if(presentContent.file == null || !presentContent.file.exists()) {
                    // A local result without a file on disk is treated as an error.
                    throw new DownloadException("Do not exist content files.");
                }
                // ダウンロード結果のロケーション、取得日時を更新
                product.setContent(presentContent.file, presentContent.relativePath, System.currentTimeMillis());
                // ファイルを反映
                if(presentContent.local) {
                    // After the copy, THEME needs no further step. ICONSET also reads items.json,
                    // and any other content type, including null, throws, so the DTO is not saved.
                    copyTo(context, presentContent.file);
                    if(ProductContentType.THEME.equals(product.contentType)) {
                    } else if(ProductContentType.ICONSET.equals(product.contentType)) {
                        List<String> iconLocations = new ArrayList<String>();
                        // items.json is read from the product cache directory that copyTo has just
                        // filled. Null, JSON-null and empty entries in the iconUrls array are
                        // skipped.
                        JsonNode itemsJson = FileUtil.readJson(
                                new File(resolveTargetFile(context), "items.json"), JsonNode.class);
                        if(itemsJson != null) {
                            JsonNode icons = itemsJson.get("iconUrls");
                            if(icons != null && icons.isArray()) {
                                Iterator<JsonNode> iconItr = icons.iterator();
                                while(iconItr != null && iconItr.hasNext()) {
                                    JsonNode iconJson = iconItr.next();
                                    if(iconJson != null && !iconJson.isNull()) {
                                        String icon = iconJson.asText();
                                        if(!TextUtils.isEmpty(icon)) {
                                            iconLocations.add(icon);
                                        }
                                    }
                                }
                            }
                        }
                        // An icon set needs at least one URL. Otherwise the call throws before
                        // updateProductCacheFromDto, so the content location set above is not
                        // saved.
                        if(!iconLocations.isEmpty()) {
                            ProvisionalProductStore.syncProvisionalProducts(context, product.productId, iconLocations);
                        } else {
                            throw new DownloadException("Download file is invalid icon content.");
                        }
                    } else {
                        throw new DownloadException("Download file is unknown content.");
                    }
                }
            } else {
                // ダウンロード結果取得日を更新
                product.touch();
            }
            // 商品情報を保存する
            ProvisionalProductStore.updateProductCacheFromDto(context, product);
        } finally {
            // The temporary download file is removed on success and on failure. The copy placed in
            // the cache directory is kept.
            if(presentContent != null && presentContent.file != null && presentContent.file.exists()) {
                presentContent.file.delete();
            }
        }
    }

    /**
     * 商品の有効化解除を試みる
     * @param context
     * @throws DownloadException
     * @throws IOException
     */
    protected void cleanupProduct(Context context) throws DownloadException, IOException {
        // The same class lock as setupProduct, so cleanup never overlaps a setup of any product.
        synchronized (ProvisionalProductInstaller.class) {
            final ProvisionalProductDto product = getProductDto();
            if(product == null) {
                throw new DownloadException("Do not exist product informations.");
            }
            // Only the first failure is kept. Later failures are dropped, but every step is still
            // attempted, so one broken step does not stop the others.
            DownloadException exception = null;
            // カレンダーIDを取得
            CalendarId prev = GeneralSettings.getInstance().getActiveCalendarId();
            // 適用テーマのIDを取得
            String currentThemeId = ThemePreferences.getInstance().currentThemeId();

            // ファイルのクリーンアップ
            try {
                // Removes the product's whole cache directory, which is the same path
                // resolveTargetFile gives during download.
                FileUtil.deleteRecursively(resolveTargetFile(context));
            } catch(Throwable e) {
                exception = new DownloadException("Failed to content delete.", e);
            }
            // テーマ削除
            try {
                // Removes the product's design setting even when the directory deletion failed.
                ThemePreferences.getInstance().deleteThemeProduct(product.productId);
            } catch(Throwable e) {
                if(exception == null) {
                    exception = new DownloadException("Failed to delete design setting.", e);
                }
            }
            // 当該商品の適用テーマがリセット対象かチェック
            boolean resetTheme = false;
            try {
                // The active calendar id and theme id were read before anything was deleted. If
                // this product's theme is the active one, the previous calendar is applied again
                // and a full refresh is scheduled.
                if(!TextUtils.isEmpty(currentThemeId) && currentThemeId.equals(product.productId)) {
                    QuatefenApplication.getInstance().applyCalendar(prev);
                    resetTheme = true;
                }
            } catch(Throwable e) {
                if(exception == null) {
                    exception = new DownloadException("Failed to reset design.", e);
                }
            }
            // アイコン、アイコン履歴を削除
            try {
                // Both deletions go in one batch: ProductIcon rows for this product id, and
                // IconHistory rows whose icon_type is the PRODUCT content source and whose pack_id
                // is this product id.
                BatchBuilder batch = DaoManager.newBatch();
                batch.addClassWhere(
                        InternalContract.ProductIcon.class,
                        "product_id=?",
                        new String[]{product.productId}
                        );
                batch.addClassWhere(
                        InternalContract.IconHistory.class,
                        "icon_type =? AND pack_id =?",
                        new String[] { ContentSource.PRODUCT.value(), product.productId});
                batch.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
            } catch(Throwable e) {
                if(exception == null) {
                    exception = new DownloadException("Failed to delete Icon and IconHistory.", e);
                }
            }
            // 課金状態を更新
            try {
                // Free products are removed from the provisional store. Paid products stay stored
                // with autoRenew set and a fresh timestamp.
                if(PaymentType.FREE.equals(product.billingType)) {
                    // 無料商品の場合は商品登録から削除
                    ProvisionalProductStore.deleteProvisionalPurchaseProduct(context, product.productId);
                } else {
                    // 有料商品の場合はDTOを更新して保存する
                    product.autoRenew = true;
                    product.touch();
                    ProvisionalProductStore.updateProductCacheFromDto(context, product);
                }
            } catch(Throwable e) {
                if(exception == null) {
                    exception = new DownloadException("Failed to delete purchase information.", e);
                }
            }
            // 当該商品の適用テーマがリセット対象の場合はカレンダーの完全リフレッシュ
            if(resetTheme) {
                // The refresh broadcast depends only on the theme reset, so it is sent even when a
                // later step failed.
                QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            }
            // 例外を再送出
            if(exception != null) {
                // Rethrows the first recorded failure after all steps have run.
                throw exception;
            }
        }
    }

    /**
     * 商品DTOを返す
     * @return
     */
    public ProvisionalProductDto getProductDto() {
        return productDto;
    }

    /**
     * 商品のメタデータを取得する
     * @param context
     * @return
     */
    public JsonNode fetchMetadata(Context context) {
        // The provisional prefix is removed because the server is queried with the plain product
        // id. The screen's short and long sides go with the request.
        String productId = ProvisionalProductStore.stripProvisionalPrefix(productDto.productId);
        ContentClient client = null;
        try {
            client = new ContentClient(context);
            // The screen's short and long sides are sent with the request.
            return client.fetchMetadata(productId, ThemeManager.getInstance().getScreenShortSide(), ThemeManager.getInstance().getScreenLongSide());
        } catch (IOException e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(getClass().getSimpleName(), String.format("Failed to get content metadata. [%s]", productId), e);
            }
            // Only IOException is turned into null. Other exceptions from the client reach the
            // caller.
            return null;
        } finally {
            if(client != null) {
                try{
                    // Errors while closing are ignored so that they do not replace the fetched
                    // result or the null return.
                    client.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected FileSource fetchContent(Context context, boolean forceDownload) throws DownloadException, IOException, URISyntaxException {
        // The id is stripped of its provisional prefix, as in fetchMetadata.
        String productId = ProvisionalProductStore.stripProvisionalPrefix(productDto.productId);
        // ダウンロードを実施
        ContentClient client = null;
        File targetFile = null;
        FileSource result = null;
        try {
            client = new ContentClient(context);
            // The temporary file is created in the app cache directory. With a null suffix,
            // File.createTempFile uses ".tmp".
            targetFile = File.createTempFile("provisional_product_contents_download_", null, context.getCacheDir());
            result = client.getPresentContent(
                    productId,
                    ThemeManager.getInstance().getScreenShortSide(),
                    ThemeManager.getInstance().getScreenLongSide(),
                    targetFile
            );
            return result;
        } finally {
            // The temporary file is deleted here only when no result was produced, whether from a
            // null return or an exception. After a successful fetch, performDownload deletes it in
            // its own finally block.
            if(result == null && targetFile != null && targetFile.exists()) {
                targetFile.delete();
            }
            if(client != null) {
                try{
                    client.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
