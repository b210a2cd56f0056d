/*
 * Ties each market category to a string code; MARKET_TOP uses "top" rather than its own name.
 */
package com.quatefen.sdk_common.market;

/**
 * マーケットのカテゴリ。
 */
public enum MarketCategory {
    /** マーケットトップ */
    MARKET_TOP("top"),
    /** カレンダートップ */
    CALENDAR("calendar"),
    /** デザイントップ */
    DESIGN("design");

    private final String value;

    MarketCategory(final String value) {
        this.value = value;
    }

    /**
     * The match ignores case, so "TOP" gives MARKET_TOP, while an unmatched or null code returns
     * null.
     */
    public static MarketCategory valueOfSelf(final String value) {
        for (MarketCategory marketCategory : MarketCategory.values()) {
            if (marketCategory.value.equalsIgnoreCase(value)) {
                return marketCategory;
            }
        }
        return null;
    }

    public String value() {
        return value;
    }
}
