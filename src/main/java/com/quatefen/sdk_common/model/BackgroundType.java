/*
 * Maps the background kinds used when creating a schedule to lower-case codes and back.
 */
package com.quatefen.sdk_common.model;

/**
 * 予定作成時の背景タイプ
 */
public enum BackgroundType {
    /**
     * プリセット
     */
    PRESET("preset"),
    /**
     * カスタム（画像, 色）
     */
    CUSTOM("custom"),
    /**
     * ファンクション
     */
    FUNCTION("function"),
    /**
     * なにも指定していない
     */
    NULL("null");

    private final String code;

    private BackgroundType(String code) {
        this.code = code;
    }

    /**
     * The NULL constant matches the text "null" in any case, but a Java null argument matches
     * nothing and returns null.
     */
    public static BackgroundType valueOfSelf(String code) {
        for (BackgroundType value : BackgroundType.values()) {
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
