/*
 * Maps toolbar placement top, bottom or hidden to codes 0 to 2 and back.
 */
package com.quatefen.open.define;

/**
 * ツールバー位置
 */
public enum ToolbarPosition {
    /** 上部 */
    TOP(0),
    /** 下部 */
    BOTTOM(1),
    /** 非表示 */
    HIDE(2),
    ;
    private final Integer code;

    private ToolbarPosition(Integer position) {
        this.code = position;
    }

    public static ToolbarPosition valueOfSelf(Integer position) {
        for (ToolbarPosition val : values()) {
            if (val.code.equals(position)) {
                return val;
            }
        }
        // Unknown codes fall back to TOP rather than null; 5 gives TOP.
        return TOP;
    }

    public static ToolbarPosition valueOfSelf(String position) {
        try {
            Integer pos = Integer.valueOf(position);
            return valueOfSelf(pos);
        } catch (NumberFormatException e) {
            // Text that is not an integer, null included, also gives TOP.
            return TOP;
        }
    }

    public Integer value() {
        return code;
    }
}
