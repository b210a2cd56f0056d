/*
 * Maps icon styles to string codes; DEFAULT uses the code "regular", not "default".
 */
package com.quatefen.sdk_common.model;

/**
 * アイコンスタイル
 */
public enum IconStyle {
    /**
     * 指定なし。設定項目通り。
     */
    DEFAULT("regular"),

    /**
     * テーマイコン
     */
    ICON("icon"),
    /**
     * テーマイコンなし
     */
    DISAPPEAR("disappear");

    private final String code;

    private IconStyle(String code) {
        this.code = code;
    }

    /**
     * Never returns null: an unknown or null code falls back to DEFAULT, so "default" itself also
     * gives DEFAULT.
     */
    public static IconStyle valueOfSelf(String code) {
        for (IconStyle value : IconStyle.values()) {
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
