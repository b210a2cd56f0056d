/*
 * Price data for one service product as a serializable JSON object; unlike the other models here
 * it does not extend BaseResource. Unknown properties are ignored when read and null fields are
 * dropped when written.
 */
package com.quatefen.open.api.model.billing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * サービス価格アイテム
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServicePrice implements Serializable {
    private static final long serialVersionUID = -340411186385227747L;

    /** サービスID */
    public String serviceId;
    /** サービス名 */
    public String serviceName;
    /** サービスロゴ */
    public String serviceLogo;
    /** サービスプロダクトID */
    public String serviceProductId;
    /** 販売方式 */
    public Integer sellingType;
    /** 決済方式 */
    public Integer paymentType;
    /** 価格決済方式 */
    public Integer pricePaymentType;
    /** 価格 */
    public String price;
}
