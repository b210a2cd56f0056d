package com.quatefen.open.pasona.model;

import com.fasterxml.jackson.a.m;
import com.fasterxml.jackson.a.n;

import java.util.Date;

@n(b = true)
public class PasonaNews {
    /**
     * Compared with the read-id list to show this item as read.
     */
    public String CasesafeID;
    public String title; // 件名
    public String content; // 詳細
    public String url;
    public String urlName;
    public boolean isDeleted; // 個別削除フラグ
    public boolean important = false; // 重要フラグ

    /**
     * Displayed only when noticeOn is non-empty and date is non-null.
     */
    @m
    public Date date; // 受信日時
    public String noticeOn; // ＜受信日時＞
}
