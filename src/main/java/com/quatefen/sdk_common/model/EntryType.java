/*
 * Maps entry types (calendar, task, diary) to lower-case codes and back.
 */
package com.quatefen.sdk_common.model;

/**
 * エントリーのエントリータイプ
 */
public enum EntryType {
    /**
     * カレンダー
     */
    CALENDAR("calendar"),

    /**
     * タスク
     */
    TASK("task"),

    /**
     * 日記
     */
    DIARY("diary");

    private final String code;

    private EntryType(String code) {
        this.code = code;
    }

    /**
     * Case-insensitive lookup that returns null for an unknown or null code.
     */
    public static EntryType valueOfSelf(String code) {
        for (EntryType value : EntryType.values()) {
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
