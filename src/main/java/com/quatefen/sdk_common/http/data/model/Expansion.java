/*
 * JSON model linking an expanded occurrence to the ID it was expanded from and the DateRange of
 * dates it covers.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Expansion {
    /**
     * 繰り返し元のID
     */
    public String originalId;

    /**
     * イベント日範囲
     */
    public DateRange dates;
}
