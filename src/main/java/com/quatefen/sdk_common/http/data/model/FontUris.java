/*
 * JSON model holding one URI string per font file format; each field is independent, null when its
 * property is absent, and then left out on write.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FontUris {
    /**
     * eot形式のURI
     */
    public String eof;

    /**
     * svg形式のURI
     */
    public String svg;

    /**
     * ttf形式のURI
     */
    public String ttf;

    /**
     * woff形式のURI
     */
    public String woff;

    /**
     * otf形式のURI
     */
    public String otf;
}
