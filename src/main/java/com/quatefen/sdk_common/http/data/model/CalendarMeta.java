/*
 * JSON model pairing a calendar ID and name with language and country strings; unknown properties
 * are ignored on read and null fields are omitted on write.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CalendarMeta extends BaseResource {

    /**
     * カレンダID
     */
    public String calendarId;

    /**
     * カレンダ名称
     */
    public String calendarName;

    /**
     * 取得元言語
     */
    public String language;

    /**
     * 取得元国コード
     */
    public String country;
}
