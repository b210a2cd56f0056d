/*
 * Maps the stored integer codes 0 to 5 to purchase states. valueOfSelf compares with equals, so
 * any Integer with the same value matches, and null or an unlisted code gives null.
 */
package com.quatefen.open.billing.quatefen;

public enum PurchaseStatus {
    PENDING(0), PURCHASED(1), ERROR(2), CANCELING(3), CANCELED(4), REFUNDED(5);

    final private Integer code;

    PurchaseStatus(Integer code) {
        this.code = code;
    }

    public static PurchaseStatus valueOfSelf(Integer code) {
        for (PurchaseStatus s : PurchaseStatus.values()) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        return null;
    }

    public Integer value() {
        return this.code;
    }
}
