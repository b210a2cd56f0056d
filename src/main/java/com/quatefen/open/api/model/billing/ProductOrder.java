/*
 * Describes one purchased product order as a JSON resource, with product, order, pricing, status,
 * cancellation and seller fields. Reading skips unknown properties and writing omits nulls, so any
 * field may be null.
 */
package com.quatefen.open.api.model.billing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductOrder extends BaseResource implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 5734287932568065941L;

    /** プロダクトID */
    public String productId;
    /** プロダクト名 */
    public String productName;
    /** プロダクトアイコンURL */
    public String productIcon;
    /** プロダクトコンテンツ種別 */
    public Integer productContentType;
    /** 購入タイムスタンプ */
    public Long purchaseDatetime;
    /** 適用終了タイムスタンプ */
    public Long validUntilDatetime;
    /** 注文ID */
    public String orderId;
    /** 販売方式 */
    public Integer sellingType;
    /** 決済方法 */
    public Integer paymentType;
    /** 価格 */
    public String price;
    /** 価格決済方式 */
    public Integer pricePaymentType;
    /** ステータス */
    public Integer status;
    /** 解約可能日時 */
    public Long cancellationDatetime;
    /** 解約エンドポイント */
    public String cancellationEndpoint;
    /** 販売事業者ID */
    public String providerId;
    /** 販売事業者名 */
    public String providerName;
    /** サービスID */
    public String serviceId;
    /** サービスプロダクトID */
    public String serviceProductId;
}
