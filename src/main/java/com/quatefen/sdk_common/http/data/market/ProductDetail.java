/*
 * Jackson-bound response for one product: a single ProductValue plus a list of category name
 * strings. This class is not the ProductDetail interface that the detail value classes implement,
 * so imports must be chosen with care.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProductDetail extends BaseResource implements Serializable {
    private static final long serialVersionUID = -5040397629037031551L;
    /** 商品詳細情報 */
    public ProductValue productDetail;
    /** カテゴリ名 */
    public List<String> categoryName;
}
