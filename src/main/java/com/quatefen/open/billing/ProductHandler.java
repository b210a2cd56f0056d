package com.quatefen.open.billing;

import android.content.Context;

/**
 * 商品を有効化・無効化するためのハンドラ
 */
public interface ProductHandler {

    /**
     * 給付可能かどうかを返す
     * @param context
     * @param productId
     * @param product
     * @return true:このインスタンスで給付する / false:このインスタンスで給付処理しない
     */
    boolean accepts(
                Context context,
                String productId,
                ProductDto product);

    /**
     * 商品の有効化を試みる
     * @param context
     * @param productId
     * @param product
     * @param billingObserver
     * @throws ProductOperationException
     */
    void onInstall(
                Context context,
                String productId,
                ProductDto product,
                BillingObserver billingObserver)
                throws ProductOperationException;

    /**
     * 購入切れになった際に商品を無効化する
     *
     * @param context
     * @param productId
     * @param product
     * @param billingObserver
     * @throws ProductOperationException
     */
    void onExpire(
            Context context,
            String productId,
            ProductDto product,
            BillingObserver billingObserver)
            throws ProductOperationException;

    /**
     * 商品の無効化を試みる
     * @param context
     * @param productId
     * @param product
     * @param billingObserver
     * @throws ProductOperationException
     */
    void onUninstall(
            Context context,
            String productId,
            ProductDto product,
            BillingObserver billingObserver)
            throws ProductOperationException;

}
