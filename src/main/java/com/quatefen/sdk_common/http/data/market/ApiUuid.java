/*
 * Jackson-bound response body that carries one device ID nested under a response object; unknown
 * JSON properties are skipped on read, and null fields are left out on write.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ApiUuid extends BaseResource implements Serializable {
    private static final long serialVersionUID = 8813790990333351623L;
    /** レスポンス情報 */
    public Value response;

    public static class Value implements Serializable {
        /** ID */
        public String deviceId;
    }
}
