/*
 * Ties each product content type to a numeric code and reads codes back from either an Integer or
 * a numeric string; the codes are sparse, so most numbers match nothing.
 */
package com.quatefen.sdk_common.market;

/**
 * 商品のコンテンツ種別。
 */
public enum ProductContentType {
    /** 背景画像商品 */
    BG(10),
    /** アイコンセット商品 */
    ICONSET(20),
    /** 背景画像デコ商品 */
    BG_ICONSET(30),
    /** 今日のスコア */
    SCORE(40),
    /** 今日のコンテンツ（メッセージ） */
    DAILY(50),
    /** 今日のコンテンツ（てんじん） */
    DAILY_TENJIN(51),
    /** 今日のコンテンツ（URI） */
    DAILY_WITH_URL(52),
    /** フリーカレンダー商品（テーマ） */
    THEME(60),
    /** フリーカレンダー商品（カレンダー） */
    CALENDAR(70),
    /** 無料プレミア商品 */
    PREMIUM_FREE(9000),
    /** プレミア商品 */
    PREMIUM(9010),
    ;
    private final Integer value;

    ProductContentType(final Integer value) {
        this.value = value;
    }

    /**
     * A linear scan with equals, so a code such as 55, or null, returns null.
     */
    public static ProductContentType valueOfSelf(final Integer value) {
        for(ProductContentType contentType : ProductContentType.values()) {
            if (contentType.value.equals(value)) {
                return contentType;
            }
        }
        return null;
    }

    /**
     * Parses the text and then delegates to the Integer lookup, so "52" gives DAILY_WITH_URL; null
     * or non-numeric text throws NumberFormatException, which is caught here and returned as null.
     */
    public static ProductContentType valueOfSelf(final String value) {
        try {
            return valueOfSelf(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer value() {
        return value;
    }
}
