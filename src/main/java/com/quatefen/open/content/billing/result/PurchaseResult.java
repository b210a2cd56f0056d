package com.quatefen.open.content.billing.result;

import com.fasterxml.jackson.a.m;
import com.fasterxml.jackson.a.n;
import com.fasterxml.jackson.a.p;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.io.Serializable;

/**
 * 購入結果
 *
 */
@n(b = true)
@p(a = p.a_2.NON_NULL)
public class PurchaseResult extends BaseResource implements Serializable {
    /**
     * Keep this value fixed so previously serialized results still deserialize.
     */
    @m
    private static final long serialVersionUID = 2879643087656606935L;
    /** プロダクトID */
    public String productId;
    /** 販売方式 */
    public Integer sellingType;
    /** 処理結果(URL) */
    public String resultUri;
}
