/*
 * Keeps one shared registry of ProductHandler instances and sends install, uninstall and expiry
 * requests for purchased products to the first registered handler whose accepts returns true.
 * install and uninstall both go through applyChange into applyChangeWithHandler. That method runs
 * under a static lock and compares the request with the set of active product ids from
 * PurchaseProductHelper. It also turns an install of a product whose expiration time has passed
 * into an expiry. When nothing changed and force is false, PremiumBilling is the only handler
 * called, and only for premium products. Stored purchase rows are also converted into ProductDto
 * lists here.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.util.Log;

import com.quatefen.open.api.model.billing.ServicePrice;
import com.quatefen.open.billing.quatefen.BillingProvider;
import com.quatefen.open.calendarset.PurchaseProductHelper;
import com.quatefen.sdk_common.AppBuildConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 購入商品のファイル配置・解除を担う
 */
public class ProductManager {
    /**
     * Registration order is priority order, because dispatch stops at the first handler that
     * accepts. The list is guarded by synchronizing on the list itself, and dispatch iterates over
     * a copy.
     */
    private final List<ProductHandler> handlers = new ArrayList<ProductHandler>();

    // ロックオブジェクト
    private static final Object lock = new Object();

    // ログ出力タグ
    private static final String logTag = "p";

    @Deprecated
    public static boolean testMode;

    /** InstanceHolder */
    private static class InstanceHolder {
        /**
         * The holder class is initialized on the first getInstance call, so the single instance is
         * created lazily and exactly once by the JVM's class initialization.
         */
        private static final ProductManager instance = new ProductManager();
    }

    /**
     * インスタンス取得
     * @return
     */
    public static ProductManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * コンストラクタ
     */
    private ProductManager() {
    }

    /**
     * ハンドラを登録する。同じクラスの既存ハンドラは置き換える
     *
     * @param handler ハンドラ
     *
     * @return 常に true
     */
    public boolean toggleHandler(ProductHandler handler) {
        // Replacement removes every handler of the same concrete class and then appends the new
        // one, so a replaced handler moves to the end. For example, [A1, B] plus a new A2 gives
        // [B, A2], and A2 is now tried after B.
        synchronized (handlers){
            Iterator<ProductHandler> iterator = handlers.iterator();
            while(iterator.hasNext()) {
                ProductHandler current = iterator.next();
                if(current.getClass().equals(handler.getClass())) {
                    // 同じクラスのハンドラを削除して先頭から探し直す
                    handlers.remove(current);
                    // The list was changed directly rather than through the iterator, so the old
                    // iterator would throw ConcurrentModificationException on next(). The scan
                    // restarts from the start of the list.
                    iterator = handlers.iterator();
                }
            }
            // 登録
            handlers.add(handler);
        }
        // No failure path exists, so callers cannot use the result to tell a new registration from
        // a replacement.
        return true;
    }

    /**
     * 商品の有効化を試みる
     * @param context
     * @param productId
     * @param product
     * @param force
     * @throws ProductOperationException
     */
    public void install(
            Context context,
            String productId,
            ProductDto product,
            boolean force)
            throws ProductOperationException {
        // Passes a null BillingObserver, so handlers reached through this path receive null as the
        // observer.
        applyChange(context, productId, product, force, false);
    }

    /**
     * 商品の無効化を試みる
     * @param context
     * @param productId
     * @param product
     * @param force
     * @throws ProductOperationException
     */
    public void uninstall(
            Context context,
            String productId,
            ProductDto product,
            boolean force)
            throws ProductOperationException {
        applyChange(context, productId, product, force, true);
    }

    /**
     * 購入済商品一覧を返す
     * @param context
     * @return
     */
    public List<ProductDto> getPurchasedProducts(Context context) {
        // Builds one ProductDto for each row returned by getAllPurchaseProducts, in the order the
        // helper returns them.
        List<ProductDto> products = new ArrayList<ProductDto>();
        for(com.quatefen.open.db.InternalContract.PurchaseProduct entry : PurchaseProductHelper.getAllPurchaseProducts(context)) {
            products.add(ProductDto.fromPurchase(entry));
        }
        return products;
    }

    /**
     * アーカイブ商品一覧を返す
     * @param context
     * @return
     */
    public List<ProductDto> getArchivedProducts(Context context) {
        // The rows come from getPremiumPurchaseProducts, so this list only holds what that helper
        // selects.
        List<ProductDto> products = new ArrayList<ProductDto>();
        for(com.quatefen.open.db.InternalContract.PurchaseProduct entry : PurchaseProductHelper.getPremiumPurchaseProducts(context)) {
            products.add(ProductDto.fromPurchase(entry));
        }
        return products;
    }

    /**
     * 課金処理時に指定ハンドラのみを適用して商品の有効化・無効化を実行する
     * @param context
     * @param productId
     * @param productDto
     * @param billingObserver
     * @param force
     * @param uninstall
     * @throws ProductOperationException
     */
    private void applyChangeWithHandler(
            Context context,
            String productId,
            ProductDto productDto,
            BillingObserver billingObserver,
            boolean force,
            boolean uninstall)
            throws ProductOperationException {
        // The static lock serializes every install, uninstall and expiry through this manager. A
        // handler callback that calls back into this manager on another thread and waits for it
        // would block.
        synchronized (lock) {
            // 対象商品が既存のものかチェック
            boolean changed = true;
            boolean expired = false;

            // Only installs are checked for expiry. A DTO whose expirationDate is before the
            // current time is handled as an expired uninstall. For example, expirationDate 1000 at
            // time 2000 sets uninstall and expired, so the accepting handler gets onExpire instead
            // of onInstall.
            if(!uninstall && productDto != null && productDto.expirationDate != null && productDto.expirationDate < System.currentTimeMillis()) {
                // DtoがexpirationDateを持っている場合、期限切れ処理を行う
                if (AppBuildConfig.debugEnabled) {
                    Log.d(logTag, "content was expired: " + productId);
                }
                uninstall = true;
                expired = true;
            }

            // Decides whether the request changes anything. An uninstall always counts as a
            // change. An install counts as a change only when the id is not already in the active
            // set.
            Set<String> purchasedProducts = PurchaseProductHelper.getActiveProductIds(context);
            if(uninstall) {
                purchasedProducts.remove(productId);
            } else if(!purchasedProducts.contains(productId)) {
                purchasedProducts.add(productId);
            } else {
                changed = false;
            }
            if(changed || force) {
                // 最初に受け付けたハンドラで処理する
                List<ProductHandler> handlers = null;
                // The handler list is copied so that callbacks run without holding the list's
                // monitor and a concurrent toggleHandler cannot disturb the loop.
                synchronized (this.handlers){
                    handlers = new ArrayList<ProductHandler>(this.handlers);
                }
                for(ProductHandler handler : handlers) {
                    if(handler.accepts(context, productId, productDto)) {
                        // Only the first accepting handler is called; break stops the loop. If no
                        // handler accepts, the request ends quietly with no exception.
                        if (uninstall && expired) {
                            handler.onExpire(context, productId, productDto, billingObserver);
                        } else if (uninstall) {
                            handler.onUninstall(context, productId, productDto, billingObserver);
                        } else {
                            handler.onInstall(context, productId, productDto, billingObserver);
                        }
                        break;
                    }
                }
            } else {
                // Reached only for a non-forced install of an id that is already active.
                // PremiumBilling is then called directly, without its accepts check, whenever it
                // reports the DTO as a premium product.
                if(PremiumBilling.getInstance().isPremiumProduct(context, productDto)) {
                    ProductHandler handler = PremiumBilling.getInstance();
                    if (uninstall && expired) {
                        handler.onExpire(context, productId, productDto, billingObserver);
                    } else if (uninstall) {
                        handler.onUninstall(context, productId, productDto, billingObserver);
                    } else {
                        handler.onInstall(context, productId, productDto, billingObserver);
                    }
                }
            }
        }
    }

    /**
     * 商品の有効化・無効化を実行する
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
            ProductDto productDto,
            boolean force,
            boolean uninstall)
            throws ProductOperationException {
        // The observer is always null from this entry point.
        applyChangeWithHandler(context, productId, productDto, null, force, uninstall);
    }

    /**
     * 開発用のテスト商品
     *
     * @return
     */
    @Deprecated
    public static ServicePrice createTestProduct(){
        // Fills a ServicePrice with fixed values for the Google Play service, using Google Play
        // billing's static test product id.
        com.quatefen.open.api.model.billing.ServicePrice servicePrice = new com.quatefen.open.api.model.billing.ServicePrice();
        servicePrice.serviceId = BillingProvider.GOOGLE_PLAY.value();
        servicePrice.serviceProductId = "android.test.purchased";
        servicePrice.paymentType = 0;
        servicePrice.pricePaymentType = 0;
        servicePrice.sellingType = 0;
        servicePrice.price = "月額 ¥300";
        servicePrice.serviceName = "GooglePlay";
        servicePrice.serviceLogo = "http://developer.android.com/images/brand/en_app_rgb_wo_60.png";

        return servicePrice;
    }

}
