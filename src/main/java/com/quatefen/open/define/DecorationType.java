/*
 * Converts the decoration kinds MARK and TEXT to integer codes 0 and 1 and back, giving null for
 * unknown codes.
 */
package com.quatefen.open.define;

/**
 * デコレーション種別
 */
public enum DecorationType {
    /** マーク */
    MARK(0),
    /** テキスト */
    TEXT(1),
    ;
    private final Integer code;

    private DecorationType(Integer mode) {
        this.code = mode;
    }

    public static DecorationType valueOfSelf(Integer mode) {
        for (DecorationType val : values()) {
            if (val.code.equals(mode)) {
                return val;
            }
        }
        return null;
    }

    /**
     * Unparsable or null text returns null instead of throwing, while "1" resolves to TEXT.
     */
    public static DecorationType valueOfSelf(String mode) {
        try {
            Integer zoom = Integer.valueOf(mode);
            return valueOfSelf(zoom);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer value() {
        return code;
    }
}
