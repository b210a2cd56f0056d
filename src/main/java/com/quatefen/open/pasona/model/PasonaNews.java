/*
 * News item model bound by Jackson. Extra JSON fields are dropped, and important stays false when
 * it is absent.
 */
package com.quatefen.open.pasona.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PasonaNews {
    public String CasesafeID;
    public String title; // 件名
    public String content; // 詳細
    public String url;
    public String urlName;
    public boolean isDeleted; // 個別削除フラグ
    public boolean important = false; // 重要フラグ

    /**
     * Not read from JSON, so it stays null until assigned; noticeOn keeps the raw string.
     */
    @JsonIgnore
    public Date date; // 受信日時
    public String noticeOn; // ＜受信日時＞
}
