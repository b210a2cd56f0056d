/*
 * Gives each gender a fixed Integer code (MALE 0, FEMALE 1, BOTH 2) and maps codes back to
 * constants.
 */
package com.quatefen.sdk_common.market;

/**
 * 性別情報。
 */
public enum Gender {
    /** 男 */
    MALE(0),
    /** 女 */
    FEMALE(1),
    /** 両方 */
    BOTH(2),
    ;
    private final Integer value;

    Gender(final Integer value) {
        this.value = value;
    }

    /**
     * Compares each constant with equals, so an unknown or null code returns null.
     */
    public static Gender valueOfSelf(final Integer value) {
        for (Gender gender : Gender.values()) {
            if (gender.value.equals(value)) {
                return gender;
            }
        }
        return null;
    }

    public Integer value() {
        return value;
    }
}
