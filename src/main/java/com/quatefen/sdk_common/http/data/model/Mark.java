package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * マーク情報
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Mark {

    /**
     * 形状種別
     */
    public String shape;

    /**
     * 内容
     */
    public String text;

    /**
     * マーク色
     */
    public MarkColor color;

}
