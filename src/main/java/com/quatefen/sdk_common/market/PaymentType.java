/*
 * Gives each payment type a fixed Integer code (INAPP 1, FREE 2, SUBS 3) and maps codes back to
 * constants.
 */
package com.quatefen.sdk_common.market;

/**
 * 課金種別。
 */
public enum PaymentType {
    /** 事前課金ショップ */
    INAPP(1),
    /** 無料ショップ */
    FREE(2),
    /** 定期課金ショップ */
    SUBS(3),
    ;
    private final Integer value;

    PaymentType(final Integer value) {
        this.value = value;
    }

    /**
     * Compares each constant with equals, so 0, any other unlisted code, or null returns null.
     */
    public static PaymentType valueOfSelf(final Integer value) {
        for (PaymentType paymentType : PaymentType.values()) {
            if (paymentType.value.equals(value)) {
                return paymentType;
            }
        }
        return null;
    }

    public Integer value() {
        return value;
    }
}
