/*
 * Holds a list of ServicePrice items as a serializable JSON resource; unknown JSON properties are
 * ignored when read and null fields are left out when written.
 */
package com.quatefen.open.api.model.billing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.io.Serializable;
import java.util.List;

/**
 * 注文リスト
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderList extends BaseResource implements Serializable {
    private static final long serialVersionUID = 6239182610654032761L;

    public List<ServicePrice> items;
}
