package com.quatefen.sdk_common.model;

/**
 * 招待の受諾状態 (the "acceptance" column; "none" until answered).
 */
public enum AcceptanceStatus {
    NONE("none"),
    ACCEPTED("accepted"),
    DECLINED("declined");

    private final String code;

    AcceptanceStatus(String code) {
        this.code = code;
    }

    /** Case-insensitive; null for null or an unknown value. */
    public static AcceptanceStatus valueOfSelf(String code) {
        for (AcceptanceStatus value : values()) {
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
