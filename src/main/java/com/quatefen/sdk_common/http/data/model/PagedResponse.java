package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * ページング付きListレスポンスの基本構造
 */
public interface PagedResponse {

    /**
     * 次のページトークンを返す
     * @return  ページトークン
     */
    String getPageToken();

    /**
     * 同期用シンクトークンを返す
     * @return  シンクトークン
     */
    String getSyncToken();

    /**
     * 結果配列を返す
     * @return  結果配列
     */
    ArrayNode getItems();
}
