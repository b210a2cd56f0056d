/*
 * Maps per-screen view modes (monthly, list, yearly, year list) to lower-case codes.
 */
package com.quatefen.sdk_common.model;

/**
 * 画面毎のViewモード
 */
public enum ViewMode {
    /**
     * 月カレンダー
     */
    MONTHLY("monthly"),

    /**
     * リスト
     */
    TIMEVIEW("timeview"),

    /**
     * 年カレンダー
     */
    YEARLY("yearly"),

    /**
     * 年リスト
     */
    YEARLY_LIST("yearlylist");

    private final String code;

    private ViewMode(String code) {
        this.code = code;
    }

    /**
     * YEARLY_LIST matches "yearlylist" with no underscore; unmatched or null codes give null.
     */
    public static ViewMode valueOfSelf(String code) {
        for (ViewMode value : ViewMode.values()) {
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
