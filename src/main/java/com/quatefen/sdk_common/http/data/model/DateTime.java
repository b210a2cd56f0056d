package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * イベント日時
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DateTime {
    /**
     * 日付
     */
    public String date;

    /**
     * 日時
     */
    public String datetime;

    /**
     * タイムゾーン
     */
    public String timezone;
}
