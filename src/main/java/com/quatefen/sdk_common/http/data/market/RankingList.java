/*
 * Jackson-bound page of ranking entries with accompanying banners. Paging follows the other list
 * responses: nextPage flags whether another page exists and nextPageParm carries the next-page
 * parameter. As boxed and String types, both stay null when their keys are absent.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.RankingValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RankingList extends BaseResource implements Serializable {
    private static final long serialVersionUID = 7998802813365279141L;
    /** ランキング情報 */
    public List<RankingValue> rank;
    /** バナー情報 */
    public List<BannerValue> banners;
    /** 次ページ有無 (true:有、false:無) */
    public Boolean nextPage;
    /** 次ページパラメータ */
    public String nextPageParm;
}
