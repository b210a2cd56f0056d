/*
 * Maps client platforms to lowercase names such as "ios" and back.
 */
package com.quatefen.open.define;

/**
 * プラットフォーム
 */
public enum Platform {
    /** Android */
    ANDROID("android"),
    /** iOS */
    IOS("ios"),
    /** Windows */
    WINDOWS("windows"),
    /** Webブラウザ */
    WEB("web"),
    ;
    private final String text;

    private Platform(String type){
        this.text = type;
    }

    public static Platform valueOfSelf(String type) {
        for (Platform val : values()) {
            // Comparison ignores case, so "IOS" or "Web" still match; null or other text yields
            // null.
            if (val.text.equalsIgnoreCase(type)) {
                return val;
            }
        }
        return null;
    }

    public String value() {
        return text;
    }
}
