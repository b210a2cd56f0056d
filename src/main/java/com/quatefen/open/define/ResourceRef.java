/*
 * Holds a content source together with a timestamp and a URL; all three fields are public, mutable
 * and may be null.
 */
package com.quatefen.open.define;

/**
 * リソース関連付け情報
 */
public class ResourceRef {
    public ContentSource source;
    public Long timestamp;
    public String url;

    /**
     * コンストラクタ
     *
     * @param source
     * @param timestamp
     * @param url
     */
    public ResourceRef(ContentSource source, Long timestamp, String url) {
        super();
        this.source = source;
        this.timestamp = timestamp;
        this.url = url;
    }
}
