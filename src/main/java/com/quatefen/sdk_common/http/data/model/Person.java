package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * ユーザー情報
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Person {
    /**
     * ユーザーアカウント
     */
    public String account;

    /**
     * 認証ID
     */
    public String authnId;

    /**
     * 名称
     */
    public String name;

    /**
     * アイコンURI
     */
    public String avatar;
}
