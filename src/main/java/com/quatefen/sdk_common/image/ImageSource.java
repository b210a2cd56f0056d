/*
 * Lists three image origins, each with a lowercase label; value returns the label, and valueOfSelf
 * matches it ignoring case, returning null for unknown or null input.
 */
package com.quatefen.sdk_common.image;

public enum ImageSource {
    APP_RES("app_res")
    , LOCAL("local")
    , ONLINE("online")
    ;

    private final String label;

    private ImageSource(String label) {
        this.label = label;
    }

    public static ImageSource valueOfSelf(String value) {
        for (ImageSource i : values()) {
            if (i.label.equalsIgnoreCase(value)) {
                return i;
            }
        }
        return null;
    }

    public String value() {
        return this.label;
    }
}
