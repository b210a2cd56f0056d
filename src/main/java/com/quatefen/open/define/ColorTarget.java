/*
 * Maps the three colour targets to integer codes 0 to 2 and back; lookups return null for any code
 * not listed.
 */
package com.quatefen.open.define;

/**
 * 色適用対象
 */
public enum ColorTarget {
    /** テキスト */
    TEXT_COLOR(0),
    /** カラーバー */
    COLOR_BAR(1),
    /** カラーボックス */
    COLOR_BOX(2),
    ;
    private final Integer code;

    private ColorTarget(Integer mode) {
        this.code = mode;
    }

    public static ColorTarget valueOfSelf(Integer mode) {
        for (ColorTarget val : values()) {
            if (val.code.equals(mode)) {
                return val;
            }
        }
        return null;
    }

    /**
     * Text that does not parse as an integer, null included, gives null; "x" gives null and "1"
     * gives COLOR_BAR.
     */
    public static ColorTarget valueOfSelf(String mode) {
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
