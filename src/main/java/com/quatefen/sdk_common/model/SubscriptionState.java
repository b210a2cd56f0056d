/*
 * Maps subscription states (preparation, subscribing, interrupted, finished) to lower-case codes
 * and back.
 */
package com.quatefen.sdk_common.model;

/**
 * 購読状態
 */
public enum SubscriptionState {
    /**
     * 準備中
     */
    PREPARATION("preparation"),
    /**
     * 購読中
     */
    SUBSCRIBING("subscribing"),
    /**
     * 中断
     */
    INTERRUPTED("interrupted"),
    /**
     * 終了
     */
    FINISHED("finished");

    private final String code;

    private SubscriptionState(String code) {
        this.code = code;
    }

    /**
     * Case-insensitive lookup; returns null when no state has the code, including for null.
     */
    public static SubscriptionState valueOfSelf(String code) {
        for (SubscriptionState value : SubscriptionState.values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }

    public String value() {
        return code;
    }
}
