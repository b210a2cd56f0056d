/*
 * Maps cover-change kinds to lower-case codes and back for the preset, custom and none cases.
 */
package com.quatefen.sdk_common.model;

/**
 * カバーチェンジ時の変化タイプ
 * プリセット、カスタム、なし
 */
public enum CoverType {
    /**
     * プリセット
     */
    PRESET("preset"),
    /**
     * カスタム（画像、色）
     */
    CUSTOM("custom"),
    /**
     * なし
     */
    NULL("null");

    private final String code;

    private CoverType(String code) {
        this.code = code;
    }

    /**
     * "null" text in any case gives NULL; an unknown code or a Java null gives null.
     */
    public static CoverType valueOfSelf(String code) {
        for (CoverType value : CoverType.values()) {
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
