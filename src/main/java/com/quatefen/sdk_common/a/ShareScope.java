/*
 * Share scopes, each tied to a lowercase label; valueOfSelf finds one ignoring case and returns
 * null for unknown or null input, and value returns the label.
 */
package com.quatefen.sdk_common.a;

public enum ShareScope {

    PUBLIC("public"),
    ACCOUNT("account"),
    QUICKSHARE("quickshare"),
    PURCHASER("purchaser"),

    ;
    private final String label;
    private ShareScope(String label) {
        this.label = label;
    }

    public static ShareScope valueOfSelf(String value) {
        for (ShareScope val : ShareScope.values()) {
            if (val.label.equalsIgnoreCase(value)) {
                return val;
            }
        }
        return null;
    }
    public String value() {
        return this.label;
    }

}
