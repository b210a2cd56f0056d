/*
 * JSON model of a calendar's event settings: a calendar scale string and a timezone string, both
 * passed through unchecked.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TimeSettings {
    /**
     * カレンダ暦
     */
    public String calendarScale;

    /**
     * タイムゾーン
     */
    public String timezone;
}
