/*
 * Enables and disables provisionally purchased products as a single instance, with every change
 * serialized by a static lock. applyChange compares the request with the undeleted provisional
 * product ids from ProvisionalProductStore. When something changed or force is set, it creates a
 * new ProvisionalProductInstaller to run setup or cleanup. Any exception from either is wrapped in
 * ProductOperationException, together with the product id and a flag telling cleanup from setup.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.util.Log;

import com.quatefen.open.calendarset.ProvisionalProductStore;
import com.quatefen.sdk_common.AppBuildConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 仮購入商品のファイル配置・解除を担う
 */
public class ProvisionalProductManager {
    private final List<ProductHandler> handlers = new ArrayList<ProductHandler>();

    // ロックオブジェクト
    private static final Object lock = new Object();

    // ログ出力タグ
    private static final String logTag = "n";

    /** InstanceHolder */
    private static class InstanceHolder {
        /**
         * Created lazily and exactly once, on the first getInstance call, through class
         * initialization.
         */
        private static final ProvisionalProductManager instance = new ProvisionalProductManager();
    }

    /**
     * インスタンス取得
     * @return
     */
    public static ProvisionalProductManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * コンストラクタ
     */
    private ProvisionalProductManager() {
    }

    /**
     * 仮購入商品の有効化を試みる
     * @param context
     * @param productId
     * @param product
     * @param force
     * @throws ProductOperationException
     */
    public void install(
            Context context,
            String productId,
            ProvisionalProductDto product,
            boolean force)
            throws ProductOperationException {
        // Delegates to applyChange as an install.
        applyChange(context, productId, product, force, false);
    }

    /**
     * 仮購入商品の無効化を試みる
     * @param context
     * @param productId
     * @param product
     * @param force
     * @throws ProductOperationException
     */
    public void uninstall(
            Context context,
            String productId,
            ProvisionalProductDto product,
            boolean force)
            throws ProductOperationException {
        // Delegates to applyChange as an uninstall.
        applyChange(context, productId, product, force, true);
    }

    /**
     * 仮購入商品一覧を返す
     * @param context
     * @return
     */
    public List<ProvisionalProductDto> loadProducts(Context context) {
        // Builds one DTO for each row returned by listPremiumProducts.
        List<ProvisionalProductDto> products = new ArrayList<ProvisionalProductDto>();
        for(com.quatefen.open.db.InternalContract.ProvisionalPurchaseProduct entry : ProvisionalProductStore.listPremiumProducts(context)) {
            products.add(ProvisionalProductDto.fromProvisionalPurchase(entry));
        }
        return products;
    }

    /**
     * 仮購入商品の有効化・無効化を実行する
     * @param context
     * @param productId
     * @param productDto
     * @param force
     * @param uninstall
     * @throws ProductOperationException
     */
    private void applyChange(
            Context context,
            String productId,
            ProvisionalProductDto productDto,
            boolean force,
            boolean uninstall)
            throws ProductOperationException {
        // Serializes all provisional installs and uninstalls made through this manager.
        synchronized (lock) {
            // 対象商品が既存のものかチェック
            boolean changed = true;
            // An uninstall always counts as a change. An install counts as a change only when the
            // id is not yet among the undeleted ids. For example, an install of an id that is
            // already present does nothing with force false, while force true runs the full setup
            // again, including a forced download.
            Set<String> purchasedProducts = ProvisionalProductStore.listUndeletedProductIds(context);
            if(uninstall) {
                purchasedProducts.remove(productId);
            } else if(!purchasedProducts.contains(productId)) {
                purchasedProducts.add(productId);
            } else {
                changed = false;
            }
            if(changed || force) {
                if (uninstall) {
                    cleanupProduct(context, productId, productDto);
                } else {
                    installProduct(context, productId, productDto);
                }
            }
        }
    }

    /**
     * 仮商品の有効化を試みる
     *
     * @param context
     * @param productId
     * @throws ProductOperationException
     */
    private void installProduct(
            Context context,
            String productId,
            ProvisionalProductDto productDto) throws ProductOperationException {
        // A new installer is made for each call, so the only state carried between calls lives in
        // the DTO and in the store.
        ProvisionalProductInstaller downloader = new ProvisionalProductInstaller(productDto);
        try {
            downloader.setupProduct(context);
        } catch(Exception e) {
            if(AppBuildConfig.debugEnabled) {
                Log.d(logTag, "Failed to setup product.", e);
            }
            // Every exception, including runtime ones, is wrapped with the cleanup flag false.
            throw new ProductOperationException(productId, false, "Failed to setup product.", e);
        }
    }

    /**
     * 仮商品の有効化解除を試みる
     *
     * @param context
     * @param productId
     * @throws ProductOperationException
     */
    private void cleanupProduct(
            Context context,
            String productId,
            ProvisionalProductDto productDto) throws ProductOperationException {
        ProvisionalProductInstaller downloader = new ProvisionalProductInstaller(productDto);
        try {
            downloader.cleanupProduct(context);
        } catch(Exception e) {
            if(AppBuildConfig.debugEnabled) {
                Log.d(logTag, "Failed to cleanup product.", e);
            }
            // Failures here are marked as cleanup failures with the flag true.
            throw new ProductOperationException(productId, true, "Failed to cleanup product.", e);
        }
    }

    /**
     * 期限切れの仮商品のクリーンアップを行う
     *
     * @param context
     * @param productId
     * @throws ProductOperationException
     */
    private void cleanupExpiredProduct(
            Context context,
            String productId,
            ProvisionalProductDto productDto) throws ProductOperationException {
        // Runs the same installer cleanup as cleanupProduct. Only the log and exception message
        // differ.
        ProvisionalProductInstaller downloader = new ProvisionalProductInstaller(productDto);
        try {
            downloader.cleanupProduct(context);
        } catch(Exception e) {
            if(AppBuildConfig.debugEnabled) {
                Log.d(logTag, "Failed to cleanup expired product.", e);
            }
            throw new ProductOperationException(productId, true, "Failed to cleanup expired product.", e);
        }
    }
}
