/*
 * Installs, restores and uninstalls a general downloadable product identified by productId, whose
 * files live in its ProductPackageFiles cache directory. install optionally restores saved
 * content, then records the purchase. performDownload fetches the content; for a local fetch it
 * copies the files into place, registers icons and updates the cached purchase state, then deletes
 * the fetched file. uninstall removes files, theme settings, icons and purchase data step by step,
 * keeping the first error and throwing it at the end. install and uninstall share the
 * ProductContentTask.class lock with CalendarBilling.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendarset.PurchaseProductHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ContentSource;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ProductPackageFiles;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BatchBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

/**
 * 一般ファイルの購入処理
 */
public class ProductBilling extends ProductContentTask {

    private static final String TAG = "d";

    public ProductBilling(ProductDto product) {
        super(product);
    }
    /**
     * Converts a stored purchase record with ProductDto.fromPurchase before handing it to the base
     * class.
     */
    public ProductBilling(InternalContract.PurchaseProduct record) {
        super(ProductDto.fromPurchase(record));
    }

    @Override
    protected File resolveTargetFile(Context context) throws ContentDownloader.DownloadException {
        ProductDto product = getProduct();
        if(product == null) {
            throw new ContentDownloader.DownloadException("Do not exist product informations.");
        }
        if(TextUtils.isEmpty(product.productId)) {
            throw new ContentDownloader.DownloadException("Missing product id.");
        }

        // Each product gets its own directory keyed by productId; uninstall deletes this whole
        // directory recursively.
        ProductPackageFiles localFiles = new ProductPackageFiles(context, product.productId);
        return localFiles.getCacheDir();
    }

    @Override
    protected void install(Context context) throws ContentDownloader.DownloadException, IOException, URISyntaxException {
        synchronized (ProductContentTask.class) {
            ProductDto product = getProduct();
            if(product == null) {
                throw new ContentDownloader.DownloadException("Do not exist product informations.");
            }
            // A non-empty saveInfo marks content saved earlier: old files are cleared first, then
            // restored from the local archive (local = true). Unlike CalendarBilling, no calendar
            // subscription follows.
            if(!TextUtils.isEmpty(product.saveInfo)) {
                //前回コンテンツの削除
                clearContent(context);

                //アーカイブからの復元
                performDownload(context, true);
            }

            //購入情報のDB登録
            Long record = PurchaseProductHelper.savePurchaseProduct(context, product);
            // The record is saved last, so a failed restore above leaves no new purchase record.
            if(record == null) {
                throw new ContentDownloader.DownloadException("Failed to register product.");
            }
        }
    }

    @Override
    public void performDownload(Context context, boolean local) throws ContentDownloader.DownloadException, IOException, URISyntaxException {
        ProductDto product = getProduct();
        if(product == null) {
            throw new ContentDownloader.DownloadException("Do not exist product informations.");
        }
        // With an empty saveInfo there is nothing to fetch, and the method returns without
        // changes.
        if(!TextUtils.isEmpty(product.saveInfo)) {
            FileSource fileSource = fetchContent(context, local);
            if(fileSource == null) {
                if(fileSource != null && fileSource.file != null && fileSource.file.exists()) {
                    fileSource.file.delete();
                }
                return;
            }

            try {
                // A non-local source only refreshes the cached purchase state; the finally block
                // still deletes its file.
                if(!fileSource.local) {
                    //ローカルでない場合は購入情報のキャッシュのみ更新
                    product.touch();
                    PurchaseProductHelper.updateCacheState(context, product);
                    return;
                }

                // A local source must have an existing file before it is recorded on the product
                // with its relative path and the current time in milliseconds.
                if(fileSource.file == null || !fileSource.file.exists()) {
                    throw new ContentDownloader.DownloadException("Do not exist content files.");
                }
                product.setContent(fileSource.file, fileSource.relativePath, System.currentTimeMillis());
                if (fileSource.local) {
                    //ファイルをそれぞれの設置場所にコピーし、アイコンを登録
                    copyTo(context, fileSource.file);

                    // copyTo runs before the icon list is read and saved under productId.
                    List<String> iconList = getSaveIconList(context);

                    PurchaseProductHelper.saveProductIcons(context, product.productId, iconList);
                }
                //キャッシュに反映
                PurchaseProductHelper.updateCacheState(context, product);
            } finally {
                // The fetched file is treated as temporary and removed on every path, including
                // the early return and any exception.
                if(fileSource != null && fileSource.file != null && fileSource.file.exists()) {
                    fileSource.file.delete();
                }
            }
        }
    }

    @Override
    protected void uninstall(Context context) throws ContentDownloader.DownloadException, IOException {
        synchronized (ProductContentTask.class) {
            ProductDto product = getProduct();
            if(product == null) {
                throw new ContentDownloader.DownloadException("Do not exist product informations.");
            }

            //最初に発生したエラーを保持し、最後に送出する
            ContentDownloader.DownloadException exception = null;

            //全体設定情報の退避
            CalendarId activeCalendarId = GeneralSettings.getInstance().getActiveCalendarId();
            //現在のテーマ設定
            String themeId = ThemePreferences.getInstance().currentThemeId();

            //DL済みの本体の削除
            try {
                // The first step assigns its error directly because nothing can have been recorded
                // yet; later steps keep only the first error.
                FileUtil.deleteRecursively(resolveTargetFile(context));
            } catch (Throwable t) {
                exception = new ContentDownloader.DownloadException("Failed to content delete.", t);
            }

            //このプロダクトに対するテーマ設定を削除
            try {
                // themeId was read before this deletion, so the reset check below can still see
                // whether this product was the current theme.
                ThemePreferences.getInstance().deleteThemeProduct(product.productId);
            } catch (Throwable t) {
                if(exception == null) {
                    exception = new ContentDownloader.DownloadException("Failed to delete design setting.", t);
                }
            }

            //現在のテーマ設定を戻す
            boolean resetting = false;
            try {
                // When the current theme is this product, the saved active calendar is applied
                // again. CalendarBilling instead drops the active calendar by passing null.
                if(!TextUtils.isEmpty(themeId) && themeId.equals(product.productId)) {
                    //設定を戻す
                    QuatefenApplication.getInstance().applyCalendar(activeCalendarId);
                    resetting = true;
                }
            } catch (Throwable t) {
                if(exception == null) {
                    exception = new ContentDownloader.DownloadException("Failed to reset design.", t);
                }
            }

            //アイコンの削除
            try {
                // One batch removes both the product's icons and its icon history entries, matched
                // by the PRODUCT source type and productId.
                BatchBuilder merge = DaoManager.newBatch();
                merge.addClassWhere(InternalContract.ProductIcon.class, "product_id=?", new String[]{product.productId});
                merge.addClassWhere(InternalContract.IconHistory.class, "icon_type =? AND pack_id =?", new String[]{ContentSource.PRODUCT.value(), product.productId});
                merge.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
            } catch (Throwable t) {
                if(exception == null) {
                    exception = new ContentDownloader.DownloadException("Failed to delete Icon and IconHistory.", t);
                }
            }

            //購入情報の削除
            try {
                // Free products lose their record; paid ones keep it, with autoRenew set to true
                // and touched before the cache state is written.
                if (PaymentType.FREE.equals(product.billingType)) {
                    //無料の場合は、購入情報を削除
                    PurchaseProductHelper.deleteProduct(context, product.productId);
                } else {
                    //無料以外はアンインストール済みとして購入情報を更新
                    product.autoRenew = true;
                    product.touch();
                    PurchaseProductHelper.updateCacheState(context, product);
                }
            } catch (Throwable t) {
                if(exception == null) {
                    exception = new ContentDownloader.DownloadException("Failed to delete purchase information.", t);
                }
            }

            //テーマ再設定の反映
            if(resetting) {
                // Broadcast only when the theme was reset, after all cleanup steps and before the
                // first recorded error, if any, is thrown.
                QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            }

            if(exception != null) {
                throw exception;
            }
        }
    }
}
