package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.util.List;

/**
 * イベントの投稿エントリ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Comment extends BaseResource {
    /**
     * 投稿ID
     */
    public String id;

    /**
     * 投稿日時
     */
    public DateTime date;

    /**
     * 投稿者情報
     */
    public Person user;

    /**
     * コンテンツ
     */
    public List<ContentItem> contents;

    /**
     * 評価
     */
    public Integer rating;

    /**
     * 編集可否
     */
    public Boolean canModify;

    /**
     * 削除可否
     */
    public Boolean canDelete;
}
