package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * イベント装飾情報
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EventDecoration {
    /**
     * マーク情報
     */
    public Mark mark;

    /**
     * 写真情報
     */
    public Photo photo;

    /**
     * 色情報
     */
    public Color2 color;

    /**
     * アイコンURI
     */
    public String iconUrl;
}
