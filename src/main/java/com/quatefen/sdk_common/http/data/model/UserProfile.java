/*
 * JSON model of a user's profile: account, authentication ID, quatefenId, nickname and icon URI,
 * all plain strings omitted on write when null.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * ユーザープロフィール情報
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfile {
    /**
     * ユーザーアカウント
     */
    public String account;

    /**
     * 認証ID
     */
    public String authnId;

    /**
     * ジョルテID
     */
    public String quatefenId;

    public String nickname;

    /**
     * アイコンURI
     */
    public String icon;
}
