/*
 * Access levels, each paired with a lowercase label; valueOfSelf matches a label ignoring case and
 * returns null when nothing matches, including null input, and value returns the label.
 */
package com.quatefen.sdk_common.a;

public enum AccessLevel {

    NONE("none"),
    READER("reader"),
    WRITER("writer"),
    MANAGER("manager"),
    OWNER("owner"),

    ;
    private final String label;
    private AccessLevel(String label) {
        this.label = label;
    }

    public static AccessLevel valueOfSelf(String value) {
        for (AccessLevel val : AccessLevel.values()) {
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
