/*
 * JSON model of display switches: four nullable Boolean toggles plus a target list typed as
 * Object, so Jackson fills it with whatever JSON values arrive, such as maps, strings or numbers.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CalendarSelection {
    /**
     * 旧暦
     */
    public Boolean lunar;

    /**
     * 六曜
     */
    public Boolean rokuyo;

    /**
     * 週数
     */
    public Boolean weekOfYear;

    /**
     * 国民の祝日
     */
    public Boolean nationalHoliday;

    /**
     * カレンダ表示対象
     */
    public List<Object> calendars;
}
