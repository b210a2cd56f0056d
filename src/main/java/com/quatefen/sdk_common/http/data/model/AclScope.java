/*
 * JSON model of an AclRule's scope: a type string plus its parameter value, both passed through as
 * plain text.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AclScope {
    /**
     * アクセス種別
     */
    public String type;

    /**
     * パラメータ
     */
    public String value;
}
