/*
 * Ties each list display category to a lowercase string code and reads codes back into constants.
 */
package com.quatefen.sdk_common.market;

/**
 * 商品一覧画面の表示カテゴリ。
 */
public enum ListCategory {
    /** デフォルト */
    DEFAULT("default"),
    /** おすすめ */
    RECOMMEND("recommend"),
    /** ランキング */
    RANKING("ranking"),
    /** キャンペーン */
    CP("cp"),
    /** グループ */
    GROUP("group");

    private final String value;

    ListCategory(final String value) {
        this.value = value;
    }

    /**
     * The match ignores case, but unlike the other lookups here, an unknown or null string falls
     * back to DEFAULT, so this never returns null.
     */
    public static ListCategory valueOfSelf(final String value) {
        for (ListCategory listCategory : ListCategory.values()) {
            if (listCategory.value.equalsIgnoreCase(value)) {
                return listCategory;
            }
        }
        return DEFAULT;
    }

    public String value() {
        return value;
    }
}
