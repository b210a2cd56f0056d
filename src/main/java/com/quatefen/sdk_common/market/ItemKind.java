/*
 * Ties each item kind to a lowercase string code and maps codes back to constants.
 */
package com.quatefen.sdk_common.market;

/**
 * 商品の種別。
 */
public enum ItemKind {
    /** 商品 */
    ITEM("item"),
    /** まとめ商品 */
    GROUP("group"),
    /** CP（限定商品） */
    CP("cp");

    private final String value;

    ItemKind(final String value) {
        this.value = value;
    }

    /**
     * The match ignores case, so "GROUP" gives GROUP, while an unknown or null string returns
     * null.
     */
    public static ItemKind valueOfSelf(final String value) {
        for (ItemKind itemKind : ItemKind.values()) {
            if (itemKind.value.equalsIgnoreCase(value)) {
                return itemKind;
            }
        }
        return null;
    }

    public String value() {
        return value;
    }
}
