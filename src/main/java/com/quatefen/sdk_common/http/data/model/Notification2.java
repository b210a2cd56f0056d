/*
 * JSON model carrying a permission, a message and a label as plain strings; unknown properties are
 * ignored and nulls are omitted on write.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Notification2 extends BaseResource {
    public String permission;

    public String message;

    public String label;
}
