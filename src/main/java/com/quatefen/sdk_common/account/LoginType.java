/*
 * Maps login kinds to lower-case string codes and back.
 */
package com.quatefen.sdk_common.account;

/**
 * ログイン種別
 */
public enum LoginType {
    /**
     * ログイン
     */
    LOGIN("login"),
    /**
     * 購入
     */
    PURCHASE("purchase");

    private final String code;

    private LoginType(String code) {
        this.code = code;
    }

    /**
     * Matching ignores case, so "LOGIN" and "login" both give LOGIN; an unknown or null code gives
     * null.
     */
    public static LoginType valueOfSelf(String code) {
        for (LoginType value : LoginType.values()) {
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
