/*
 * Community post model read from JSON by Jackson, with unknown fields ignored.
 */
package com.quatefen.open.pasona.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PasonaCommunity {
    public String communityTitle; // コミュニティ名
    public String title; // タイトル
    /**
     * Jackson skips this field, so it stays null until it is set from openOn.
     */
    @JsonIgnore
    public Date date; // 受信日時(カレンダー日付)
    public String openOn; // 受信日時(文字列)
    public String url;
}
