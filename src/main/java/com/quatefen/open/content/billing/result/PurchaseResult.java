/*
 * Result of a purchase as a JSON resource: the product id, its selling type and a result URI.
 * Unknown properties are ignored and null fields are not written.
 */
package com.quatefen.open.content.billing.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.io.Serializable;

/**
 * 購入結果
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PurchaseResult extends BaseResource implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 2879643087656606935L;
    /** プロダクトID */
    public String productId;
    /** 販売方式 */
    public Integer sellingType;
    /** 処理結果(URL) */
    public String resultUri;
}
