/*
 * JSON model of one reminder: a minute offset as a nullable Integer and a notification method
 * string.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Reminder {
    /**
     * 基準分からの分数
     */
    public Integer minutes;

    /**
     * 通知方法
     */
    public String method;
}
