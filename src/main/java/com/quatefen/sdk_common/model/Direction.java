/*
 * Maps left and right display directions to their string codes.
 */
package com.quatefen.sdk_common.model;

/**
 * 表示方向
 */
public enum Direction {
    /**
     * 左
     */
    LEFT("left"),
    /**
     * 右
     */
    RIGHT("right");

    private final String code;

    private Direction(String code) {
        this.code = code;
    }

    /**
     * Case-insensitive; anything but "left" or "right" gives null.
     */
    public static Direction valueOfSelf(String code) {
        for (Direction value : Direction.values()) {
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
