package com.quatefen.sdk_common.model;

/**
 * 週の始まりの曜日。value() is 0 for Sunday to 6 for Saturday, so value() + 1 is the
 * java.util.Calendar day-of-week constant.
 */
public enum StartDayOfWeek {
    SUNDAY(0),
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6);

    private final Integer code;

    StartDayOfWeek(int code) {
        this.code = code;
    }

    /** The constant for a stored value; null for null or an unknown value. */
    public static StartDayOfWeek valueOfSelf(Integer code) {
        if (code == null) {
            return null;
        }
        for (StartDayOfWeek value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public Integer value() {
        return code;
    }
}
