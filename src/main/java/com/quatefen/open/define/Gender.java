/*
 * Maps genders to short text codes and converts from the market Gender enum.
 */
package com.quatefen.open.define;

/**
 * 性別
 */
public enum Gender {
    /** 男 */
    MALE("m0"),
    /** 女 */
    FEMALE("f0"),
    /** 不明 */
    UNKNOWN("na"),
    ;

    private final String text;

    private Gender(String type) {
        this.text = type;
    }

    public static Gender valueOfSelf(String type) {
        for (Gender val : values()) {
            // Case is ignored, so "M0" matches MALE; unknown or null text gives null.
            if (val.text.equalsIgnoreCase(type)) {
                return val;
            }
        }
        return null;
    }

    public static Gender valueOfSelf(com.quatefen.sdk_common.market.Gender gender) {
        if (gender == null) {
            return null;
        }
        switch (gender) {
            case MALE:
                return MALE;
            case FEMALE:
                return FEMALE;
            // The market enum's BOTH becomes UNKNOWN; any constant not listed here gives null, as
            // does a null argument above.
            case BOTH:
                return UNKNOWN;
            default:
                return null;
        }
    }

    public String value() {
        return text;
    }
}
