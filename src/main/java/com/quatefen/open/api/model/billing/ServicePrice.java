package com.quatefen.open.api.model.billing;

import com.fasterxml.jackson.a.n;
import com.fasterxml.jackson.a.p;

import java.io.Serializable;

/**
 * サービス価格アイテム
 *
 */
@n(b = true)
@p(a = p.a_2.NON_NULL)
public class ServicePrice implements Serializable {
    /**
     * Unlike the other models, this does not extend BaseResource. Keep the UID fixed for
     * serialization.
     */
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
