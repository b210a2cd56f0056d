/*
 * Maps calendar sharing scope, private or public, to string codes.
 */
package com.quatefen.sdk_common.model;

/**
 * カレンダーの共有範囲の設定値
 */
public enum Visibility {
    /**
     * 非公開
     */
    PRIVATE("private"),
    /**
     * 公開
     */
    PUBLIC("public");

    private final String code;

    private Visibility(String code) {
        this.code = code;
    }

    /**
     * Case-insensitive; any other or null code gives null.
     */
    public static Visibility valueOfSelf(String code) {
        for (Visibility value : Visibility.values()) {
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
