/*
 * A checked exception thrown when enabling or disabling a product fails. It carries the product id
 * and a flag recording whether the failure happened while removing the product.
 */
package com.quatefen.open.billing;

/**
 * 商品操作例外
 */
public class ProductOperationException extends Exception {
    private static final long serialVersionUID = -9184036643305668501L;

    private final String productId;
    private final boolean cleanupFailure;

    /**
     * Exception
     * @param productId
     * @param cleanupFailure
     * @param message
     * @param cause
     */
    public ProductOperationException(String productId, boolean cleanupFailure, String message, Throwable cause) {
        super(message, cause);
        this.productId = productId;
        // ProvisionalProductManager sets this flag to true for cleanup failures and to false for
        // setup failures.
        this.cleanupFailure = cleanupFailure;
    }

    /**
     * productIdを取得する
     * @return productId
     */
    public String getProductId() {
        return productId;
    }
}
