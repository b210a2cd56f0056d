/*
 * JSON model pointing from an event to its recurring parent by ID and that parent's begin
 * DateTime.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecurringParent {
    /**
     * 繰り返しイベントID
     */
    public String id;

    /**
     * 繰り返しイベント開始日時
     */
    public DateTime begin;
}
