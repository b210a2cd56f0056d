/*
 * Maps image modes to string codes; DEFAULT uses the code "regular".
 */
package com.quatefen.sdk_common.model;

/**
 * 画像スタイル
 */
public enum ImageMode {
    /**
     * 指定なし。設定項目通り。
     */
    DEFAULT("regular"),

    /**
     * サムネイル
     */
    THUMBNAIL("thumbnail"),
    /**
     * 画像なし
     */
    DISAPPEAR("disappear");

    private final String code;

    private ImageMode(String code) {
        this.code = code;
    }

    /**
     * Falls back to DEFAULT for an unmatched or null code, so callers never get null.
     */
    public static ImageMode valueOfSelf(String code) {
        for (ImageMode value : ImageMode.values()) {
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
