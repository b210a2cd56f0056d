/*
 * Maps each content source to a lowercase text value and back.
 */
package com.quatefen.open.define;

/**
 * リソース関連付け先種別
 */
public enum ContentSource {
    /** 事前インストール */
    PRESET("preset"),
    /** プロダクト（マーケット公開済み） */
    PRODUCT("product"),
    /** カレンダー(作成中) */
    CALENDAR("calendar"),
    ;
    private final String text;

    private ContentSource(String type){
        this.text = type;
    }

    public static ContentSource valueOfSelf(String type) {
        for (ContentSource val : values()) {
            // Matching ignores case, so "Product" gives PRODUCT; null or unknown text gives null.
            if (val.text.equalsIgnoreCase(type)) {
                return val;
            }
        }
        return null;
    }

    public String value() {
        return text;
    }
}
