/*
 * Maps the image kinds icon, cover image and background to integer codes 1 to 3.
 */
package com.quatefen.open.define;

/**
 * 画像種類
 */
public enum ItemImageKind {
    /** アイコン */
    ICON(1),
    /** カバー画像 */
    COVER_IMAGE(2),
    /** バックグラウンド */
    BACKGROUND(3),
    ;

    private final Integer code;

    private ItemImageKind(Integer kind) {
        this.code = kind;
    }

    public static ItemImageKind valueOfSelf(Integer kind) {
        for (ItemImageKind val : values()) {
            if (val.code.equals(kind)) {
                return val;
            }
        }
        // Any other code, null included, returns null.
        return null;
    }

    public Integer value() {
        return code;
    }
}
