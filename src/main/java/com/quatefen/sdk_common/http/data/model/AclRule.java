/*
 * JSON model of one access rule: the permission it grants, the AclScope and Person it applies to,
 * and a free message and label; unknown properties are ignored on read.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AclRule {
    /**
     * ID
     */
    public String id;

    /**
     * 権限
     */
    public String permission;

    /**
     * アクセス種別
     */
    public AclScope scope;

    /**
     * メッセージ
     */
    public String message;

    /**
     * 自由ラベル
     */
    public String label;

    /**
     * ユーザー情報
     */
    public Person person;
}
