/*
 * Maps title positions to string codes; DEFAULT uses the code "regular".
 */
package com.quatefen.sdk_common.model;

/**
 * タイトル位置
 */
public enum TitlePosition {
    /**
     * 指定なし。設定項目通り。
     */
    DEFAULT("regular"),
    /**
     * 中央
     */
    CENTER("center"),
    /**
     * Code "centerone" has no underscore, unlike the constant name.
     */
    CENTER_ONE("centerone"),
    /**
     * タイトルなし
     */
    DISAPPEAR("disappear");

    private final String code;

    private TitlePosition(String code) {
        this.code = code;
    }

    /**
     * Falls back to DEFAULT for an unknown or null code, so the result is never null.
     */
    public static TitlePosition valueOfSelf(String code) {
        for (TitlePosition value : TitlePosition.values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return DEFAULT;
    }

    public String value() {
        return code;
    }
}
