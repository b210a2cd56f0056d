package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * カウンタイベント情報
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EventCounter {
    /**
     * イベント開始前日数
     */
    public Long downSinceAgo;

    /**
     * 色ID
     */
    public String colorId;
}
