/*
 * Maps each billing method to a fixed integer code (0, 1, 2) and back. Lookups by Integer or by
 * numeric String return null when no constant matches.
 */
package com.quatefen.open.billing;

/**
 * 購入方法
 */
public enum BillingType {
    /**
     * 非消費財
     */
    NON_CONSUMABLE(0),
    /**
     * サブスクリプション
     */
    SUBSCRIPTION(1),
    /**
     * 消費財
     */
    CONSUMABLE(2);

    private final Integer code;
    BillingType(Integer code) {
        this.code = code;
    }
    public static BillingType valueOfSelf(Integer state) {
        for(BillingType v : values()) {
            if(v.code.equals(state)) {
                return v;
            }
        }
        return null;
    }
    /**
     * "1" gives SUBSCRIPTION; null, "x" or " 1" make parseInt throw NumberFormatException, which
     * becomes null.
     */
    public static BillingType valueOfSelf(String state) {
        try {
            return valueOfSelf(Integer.parseInt(state));
        } catch (NumberFormatException e) {
            return null;
        }
    }
    public Integer value() {
        return code;
    }
}
