/*
 * Ties each product target inside a category to a lowercase string code and maps codes back to
 * constants.
 */
package com.quatefen.sdk_common.market;

/**
 * カテゴリ内の商品種別。
 */
public enum ProductTarget {
    /** カレンダー */
    CALENDAR("calendar"),
    /** デザイン */
    DESIGN("design"),
    /** カレンダー＆デザイン */
    ALL("all");

    private final String value;

    ProductTarget(final String value) {
        this.value = value;
    }

    /**
     * Unlike the sibling enums, this match is case-sensitive: "design" gives DESIGN, but "DESIGN"
     * or null returns null.
     */
    public static ProductTarget valueOfSelf(final String value) {
        for (ProductTarget productTarget : ProductTarget.values()) {
            if (productTarget.value.equals(value)) {
                return productTarget;
            }
        }
        return null;
    }

    public String value() {
        return value;
    }
}
