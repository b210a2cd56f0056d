/*
 * Maps the two displayed field kinds, title and location, to codes 1 and 2.
 */
package com.quatefen.open.define;

/**
 * 表示項目種別
 */
public enum FieldKind {
    /** タイトル */
    TITLE(1),
    /** 場所 */
    LOCATION(2),
    ;
    private final Integer code;

    private FieldKind(Integer type){
        this.code = type;
    }

    public static FieldKind valueOfSelf(Integer type) {
        for (FieldKind val : values()) {
            if (val.code.equals(type)) {
                return val;
            }
        }
        // Any other code, including 0 and null, returns null.
        return null;
    }

    public Integer value() {
        return code;
    }
}
