/*
 * Jackson-bound page of search hits as ProductListValue items, alongside banners and category
 * names. Paging uses nextPage and nextPageParm in the same way as the ranking and rating pages.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.ProductListValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SearchResult extends BaseResource implements Serializable {
    private static final long serialVersionUID = 5458319758364710834L;
    /** 商品情報 */
    public List<ProductListValue> search;
    /** バナー情報 */
    public List<BannerValue> banners;
    /** カテゴリ情報 */
    public List<String>  categoryName;
    /** 次ページ有無 (true:有、false:無) */
    public Boolean nextPage;
    /** 次ページパラメータ */
    public String nextPageParm;
}
