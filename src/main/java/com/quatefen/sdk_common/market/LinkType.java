/*
 * Ties each market link target kind to a lowercase string code and reads codes back into
 * constants.
 */
package com.quatefen.sdk_common.market;

/**
 * マーケットのリンク先種別。
 */
public enum LinkType {
    /** 外部URLトップのURL */
    URL("url"),
    /** 　カレンダーのID */
    CALENDAR("calendar"),
    /** 　まとめ商品のID */
    GROUP("group"),
    /** 　コンテンツ商品のID(プレミア詳細ページ) */
    CONTENT("content");

    private final String value;

    LinkType(final String value) {
        this.value = value;
    }

    /**
     * The match ignores case, so "Url" gives URL, while a code that matches no constant, or null,
     * returns null.
     */
    public static LinkType valueOfSelf(final String value) {
        for (LinkType linkType : LinkType.values()) {
            if (linkType.value.equalsIgnoreCase(value)) {
                return linkType;
            }
        }
        return null;
    }

    public String value() {
        return value;
    }
}
