/*
 * JSON model of one calendar event: begin and end DateTime values, nested Person, Reminder,
 * EventDecoration, Expansion and RecurringParent objects, and a raw Jackson node for extension
 * data. Unknown properties are ignored on read and null fields are dropped on write, except
 * counter, whose ALWAYS rule overrides the class rule so a null counter is written out as an
 * explicit null. Numbers and flags are boxed, so a missing property stays null instead of becoming
 * zero or false.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.io.Serializable;
import java.util.List;

/**
 * イベント
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Event extends BaseResource implements Serializable {
    /**
     * リソース種別
     */
    public String kind;

    /**
     * イベントID
     */
    public String id;

    /**
     * ジョルテイベントURI
     */
    public String alternativeUri;

    /**
     * 開始時刻
     */
    public DateTime begin;

    /**
     * 終了時刻
     */
    public DateTime end;

    /**
     * 拡張パラメータ
     */
    public JsonNode extension;

    /**
     * 基準時刻A
     */
    public Integer beginMinutes;

    /**
     * 基準時刻B
     */
    public Integer endMinutes;

    /**
     * 作成ユーザ
     */
    public Person creator;

    /**
     * オーナーユーザ
     */
    public Person owner;

    /**
     * 作成日時
     */
    public Long created;

    /**
     * 削除フラグ
     */
    public Boolean deleted;

    /**
     * イベント種別
     */
    public String type;

    /**
     * タイトル
     */
    public String title;

    public String summary;

    /**
     * イベントコンテンツ
     */
    public List<ContentItem> contents;

    /**
     * イベントリマインダ設定
     */
    public List<Reminder> reminders;

    /**
     * 場所
     */
    public String location;

    /**
     * 繰り返しオプション
     */
    public String recurrence;

    public String calendarScale;

    /**
     * Geolocation has no ignoreUnknown rule, so with default mapper settings an unexpected
     * property inside this object fails the whole Event read.
     */
    public Geolocation geolocation;

    /**
     * Plain list of tag strings, separate from hashTags below; null when the property is absent.
     */
    public List<String> tags;

    /**
     * タグ
     */
    public List<String> hashTags;

    /**
     * 祝日
     */
    public Boolean holiday;

    /**
     * 繰り返し終了日時
     */
    public DateTime recurrenceEnd;

    /**
     * 完了フラグ
     */
    public Boolean completed;

    /**
     * 評価
     */
    public Integer rating;

    /**
     * 重要フラグ
     */
    public Boolean important;

    /**
     * イベント装飾情報
     */
    public EventDecoration decoration;

    /**
     * 繰り返し展開情報
     */
    public Expansion expansion;

    /**
     * 繰り返し親情報
     */
    public RecurringParent recurringParent;

    /**
     * カウンタイベント情報
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public EventCounter counter;

    /**
     * 最終変更ユーザ
     */
    public Person lastModifier;

    /**
     * 最終変更日時
     */
    public Long lastModified;

    /**
     * 編集可否
     */
    public Boolean canModify;

    /**
     * 削除可否
     */
    public Boolean canDelete;

    /**
     * コメント投稿可否
     */
    public Boolean canCreateComments;

}
