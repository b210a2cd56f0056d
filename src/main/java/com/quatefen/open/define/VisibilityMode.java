/*
 * Maps auto, show and hide modes to codes 0 to 2 and back, with null for any unmatched code.
 */
package com.quatefen.open.define;

/**
 * 表示・非表示モード
 */
public enum VisibilityMode {
    /** 自動 */
    AUTO(0),
    /** 表示 */
    SHOW(1),
    /** 非表示 */
    HIDE(2),
    ;
    private final Integer code;

    private VisibilityMode(Integer mode) {
        this.code = mode;
    }

    public static VisibilityMode valueOfSelf(Integer mode) {
        for (VisibilityMode val : values()) {
            if (val.code.equals(mode)) {
                return val;
            }
        }
        return null;
    }

    /**
     * Unparsable text, null included, returns null, while "2" resolves to HIDE.
     */
    public static VisibilityMode valueOfSelf(String mode) {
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
