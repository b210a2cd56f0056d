/*
 * JSON model of three color strings for foreground, background and frame, held by MarkColor; each
 * is kept as text without parsing.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColorScheme {
    /**
     * 前景色
     */
    public String foreground;

    /**
     * 背景色
     */
    public String background;

    /**
     * 外枠色
     */
    public String frame;
}
