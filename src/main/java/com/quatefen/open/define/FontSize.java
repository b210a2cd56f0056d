/*
 * Maps font sizes small, medium and large to codes 0 to 2 and back.
 */
package com.quatefen.open.define;

/**
 * フォントサイズ
 */
public enum FontSize {
    /** 小 */
    SMALL(0),
    /** 中 */
    MEDIUM(1),
    /** 大 */
    LARGE(2);

    private final Integer code;

    private FontSize(Integer size) {
        this.code = size;
    }

    public static FontSize valueOfSelf(Integer mode) {
        for (FontSize val : values()) {
            if (val.code.equals(mode)) {
                return val;
            }
        }
        // Unlisted codes fall back to SMALL instead of null; 5 gives SMALL.
        return SMALL;
    }

    public static FontSize valueOfSelf(String mode) {
        try {
            Integer zoom = Integer.valueOf(mode);
            return valueOfSelf(zoom);
        } catch (NumberFormatException e) {
            // Unparsable or null text also falls back to SMALL.
            return SMALL;
        }
    }

    public Integer value() {
        return code;
    }
}
