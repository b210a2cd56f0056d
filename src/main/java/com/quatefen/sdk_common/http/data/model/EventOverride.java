package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

/**
 * オーバーライドイベント情報
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EventOverride extends BaseResource {
    /*
    propertyName	value	description	notes
    id	string	イベントID	イベントの一意なID
    recurringEventId	string	繰り返しイベントID	繰り返しイベントの場合の親となるイベントID
    begin	calendar.datetime Resource		日時指定
    deleted	boolean	イベント削除状態	true: 削除済
    created	long	イベント作成日時	unixtime (ms)
    creator	calendar.person Resource		イベント作成ユーザ
    lastModified	long	イベント更新日時	unixtime (ms)
    lastModifier	calendar.person Resource		イベント更新ユーザ
    */

    /**
     * イベントID
     */
    public String id;

    /**
     * 繰り返しイベントID
     */
    public String recurringEventId;

    /**
     * イベント日時
     */
    public DateTime begin;

    /**
     * 削除フラグ
     */
    public Boolean deleted;

    /**
     * イベント作成日時
     */
    public Long created;

    /**
     * イベント作成ユーザ
     */
    public Person creator;

    /**
     * イベント更新日時
     */
    public Long lastModified;

    /**
     * イベント更新ユーザ
     */
    public Person lastModifier;
}
