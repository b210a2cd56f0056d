/*
 * Maps calendar sharing states (none, sharing, refused) to lower-case codes and back.
 */
package com.quatefen.sdk_common.model;

public enum SharingState {
    /**
     * 未共有
     */
    NONE("none"),

    /**
     * 共有済
     */
    SHARING("sharing"),

    /**
     * 共有拒否
     */
    REFUSED("refused");

    private final String code;

    private SharingState(String code) {
        this.code = code;
    }

    /**
     * Case-insensitive; an unknown or null code gives null.
     */
    public static SharingState valueOfSelf(String code) {
        for (SharingState value : SharingState.values()) {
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
