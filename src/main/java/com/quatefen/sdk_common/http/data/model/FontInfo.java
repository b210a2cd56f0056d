package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FontInfo extends BaseResource {

    public String id;

    public String type;

    public String name;

    public Integer order;

    public String copyright;

    public FontUris uris;

    public String sample;

    /**
     * Nested FontInfo of the same shape, so the structure recurses as deep as the JSON does.
     */
    public FontInfo number;
}
