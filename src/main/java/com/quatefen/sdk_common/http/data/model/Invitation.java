/*
 * JSON model of a calendar invitation: the Calendar2 it concerns, the hosting Person, permission,
 * acceptance, message and token strings, and a deleted flag.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Invitation extends BaseResource {
    public String id;

    public Calendar2 calendar;

    public String permission;

    public Person host;

    public String acceptance;

    public String message;

    public String token;

    public Boolean deleted;
}
