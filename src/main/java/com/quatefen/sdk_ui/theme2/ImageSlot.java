/*
 * Image placement slots, each with an integer code that valueOfSelf maps back to its constant.
 */
package com.quatefen.sdk_ui.theme2;

/**
 * 画像スロット
 */
public enum ImageSlot {
    /** 独自 */FIX(0),
    /** 幅広(短) */X_SHORT(1),
    /** 幅広 */X_LONG(2),
    /** 縦長(短) */Y_SHORT(3),
    /** 縦長 */Y_LONG(4),
    /** タイル */TILE(5);

    private final Integer code;
    private ImageSlot(Integer code) {
        this.code = code;
    }

    /**
     * Linear scan over values(). An unknown or null code gives null; for example, 3 gives Y_SHORT
     * and 9 gives null.
     */
    public static ImageSlot valueOfSelf(Integer code) {
        for(ImageSlot value : values()) {
            if(value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public Integer value() {
        return code;
    }
}
