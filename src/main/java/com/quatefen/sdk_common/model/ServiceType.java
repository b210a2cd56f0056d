package com.quatefen.sdk_common.model;

/**
 * サービスタイプ
 * 一致するものがない場合、valueOfSelfはnullを返す
 */
public enum ServiceType {
    /**
     * 国民の祝日
     */
    NATIONAL_HOLIDAY		("nationalholiday"),
    /**
     * 天気情報
     */
    WEATHER	                ("weather"),
    PROFILE_PASSPORT	        ("evvetro"),
    RUNNERS	                ("runners"),
    ;

    private final String code;

    private ServiceType(String code) {
        this.code = code;
    }

    /**
     * Codes differ from names, so PROFILE_PASSPORT matches "evvetro". A null code also
     * gives null, because equalsIgnoreCase(null) is false.
     */
    public static ServiceType valueOfSelf(String code) {
        for (ServiceType value : ServiceType.values()) {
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
