/*
 * Opacity levels in five-percent steps, 21 constants from 100 down to 0, each mapped to its
 * percent value.
 */
package com.quatefen.sdk_common.model;

/**
 * 不透明度(パーセント)
 */
public enum Opacity {
    /**
     * 不透明
     */
    OPAQUE(100),
    _95(95),
    _90(90),
    _85(85),
    _80(80),
    _75(75),
    _70(70),
    _65(65),
    _60(60),
    _55(55),
    _50(50),
    _45(45),
    _40(40),
    _35(35),
    _30(30),
    _25(25),
    _20(20),
    _15(15),
    _10(10),
    _5(5),
    /**
     * 透明
     */
    TRANSPARENT(0)
    ;

    /**
     * Boxed Integer, so valueOfSelf compares by value with equals rather than by identity.
     */
    private final Integer percent;

    private Opacity(Integer code) {
        this.percent = code;
    }

    /**
     * Only exact step values match: 50 gives _50, but 42 or a null argument gives null.
     */
    public static Opacity valueOfSelf(Integer code) {
        for (Opacity value : Opacity.values()) {
            if (value.percent.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public Integer value() {
        return percent;
    }
}
