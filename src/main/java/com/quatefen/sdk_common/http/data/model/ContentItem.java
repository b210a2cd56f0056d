/*
 * JSON model of one content entry: an ID, a type string, and a value held as a raw Jackson node,
 * so any JSON shape is accepted and reading it is left to the caller.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentItem {
    /**
     * コンテンツID
     */
    public String id;

    /**
     * コンテンツ種別
     */
    public String type;

    /**
     * コンテンツデータ
     */
    public JsonNode value;
}
