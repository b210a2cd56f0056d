/*
 * JSON model of one calendar: identity and naming strings, nested TimeSettings and
 * CalendarSelection, Person records for owner, creator and last modifier, and per-user permission
 * flags. Flags are Boolean and times are Long, so an absent property stays null rather than false
 * or zero, and the class-level NON_NULL rule drops those nulls when the object is written. Unknown
 * properties are ignored on read, so fields added by the server do not break parsing.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.util.List;

/**
 * カレンダ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Calendar2 extends BaseResource {

    /**
     * カレンダID
     */
    public String id;

    /**
     * カレンダ名称
     */
    public String name;

    /**
     * カレンダ説明
     */
    public String summary;

    /**
     * カレンダ種別
     */
    public String type;

    /**
     * カレンダ固有名称
     */
    public String cid;

    /**
     * イベント関連設定
     */
    public TimeSettings events;

    /**
     * カレンダ表示設定
     */
    public CalendarSelection selection;

    /**
     * イベントタグ一覧
     */
    public List<String> eventTags;

    /**
     * 購読中フラグ
     */
    public Boolean subscribing;

    /**
     * メインカレンダフラグ
     */
    public Boolean isMain;

    /**
     * 削除フラグ
     */
    public Boolean deleted;

    /**
     * カレンダオープンフラグ
     */
    public Boolean isOpen;

    /**
     * 共有カレンダフラグ
     */
    public Boolean isShared;

    /**
     * カレンダ所有ユーザフラグ
     */
    public Boolean isMine;

    /**
     * カレンダ招待フラグ
     */
    public Boolean invited;

    /**
     * ユーザ権限
     */
    public String permission;

    /**
     * プロダクトID
     */
    public String productId;

    /**
     * カレンダオーナーユーザ情報
     */
    public Person owner;

    /**
     * カレンダ作成者ユーザ情報
     */
    public Person creator;

    /**
     * カレンダ作成日時
     */
    public Long created;

    /**
     * カレンダ更新者ユーザ情報
     */
    public Person lastModifier;

    /**
     * カレンダ更新日時
     */
    public Long lastModified;

    /**
     * カレンダ参照日時
     */
    public Long referred;

    /**
     * スタイル変更制限フラグ
     */
    public Boolean protectStyle;

    /**
     * 現在ユーザがカレンダ変更権限を持つ
     */
    public Boolean canModify;

    /**
     * 現在ユーザがカレンダ削除権限を持つ
     */
    public Boolean canDelete;

    /**
     * 現在ユーザがイベント作成権限を持つ
     */
    public Boolean canCreateEvents;

    /**
     * 現在ユーザがカレンダACL管理権限を持つ
     */
    public Boolean canManageAcl;

    /**
     * Free-form JSON subtree kept as an unparsed Jackson node, so whatever structure arrives here
     * is accepted as is and can be written back unchanged without a dedicated class.
     */
    public JsonNode extension;
}
