/*
 * Maps calendar systems used for drawing to string codes; only the Gregorian one is defined.
 */
package com.quatefen.sdk_common.model;

/**
 * カレンダー描画時のカレンダー方式
 */
public enum CalendarSystem {
    /**
     * グレゴリオ
     */
    GREGORIAN("gregorian");

    private final String code;

    private CalendarSystem(String code) {
        this.code = code;
    }

    /**
     * Case-insensitive lookup; any code other than "gregorian" gives null.
     */
    public static CalendarSystem valueOfSelf(String code) {
        for (CalendarSystem value : CalendarSystem.values()) {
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
