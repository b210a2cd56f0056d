/*
 * JSON model of a mark's color: a fill flag, a standard color ID string, and custom colors held in
 * a ColorScheme.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MarkColor {
    /**
     * 塗りつぶしフラグ
     */
    public Boolean fill;

    /**
     * 標準色ID
     */
    public String id;

    /**
     * カスタム色ARGB
     */
    public ColorScheme argb;
}
