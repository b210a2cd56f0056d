/*
 * Maps display-count limits to integer codes, where 0 is NONE and -1 is ALL, and resolves codes
 * back to constants.
 */
package com.quatefen.open.define;

/**
 * 表示件数制限
 */
public enum DisplayCountLimit {
    /** 表示しない */
    NONE(0),
    /** 全て表示 */
    ALL(-1),
    /** わずかに */
    LITTLE(3),
    /** 適度に */
    MEDIUM(5),
    /** たくさん */
    MANY(10);

    private final Integer code;

    private DisplayCountLimit(Integer mode) {
        this.code = mode;
    }

    public static DisplayCountLimit valueOfSelf(Integer mode) {
        for (DisplayCountLimit val : values()) {
            if (val.code.equals(mode)) {
                return val;
            }
        }
        // Unknown codes fall back to ALL rather than null; 7 gives ALL, and so does a null
        // Integer.
        return ALL;
    }

    public static DisplayCountLimit valueOfSelf(String mode) {
        try {
            Integer zoom = Integer.valueOf(mode);
            return valueOfSelf(zoom);
        } catch (NumberFormatException e) {
            // Unparsable text, null included, also yields ALL.
            return ALL;
        }
    }

    public Integer value() {
        return code;
    }
}
