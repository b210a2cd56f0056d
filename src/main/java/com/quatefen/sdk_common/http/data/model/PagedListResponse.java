/*
 * JSON model of one page of a list response, read by JsonPageReader: the two continuation tokens
 * and the raw items array, exposed through the PagedResponse getters.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * ページング付きListレスポンスの基本構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PagedListResponse implements PagedResponse {
    /**
     * 次ページ取得用トークン
     */
    @JsonProperty("nextPageToken")
    public String pageToken;

    /**
     * 差分同期用トークン
     */
    @JsonProperty("nextSyncToken")
    public String syncToken;

    /**
     * 結果配列
     */
    public ArrayNode items;

    @Override
    public String getPageToken() {
        // Null when the JSON has no nextPageToken property; JsonProperty maps that wire name onto
        // this field, and syncToken works the same way.
        return pageToken;
    }

    @Override
    public String getSyncToken() {
        return syncToken;
    }

    @Override
    public ArrayNode getItems() {
        return items;
    }

}
