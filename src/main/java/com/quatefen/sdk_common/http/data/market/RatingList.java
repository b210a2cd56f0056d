/*
 * Jackson-bound page of user ratings, each a plain RatingValue record with score, nickname and
 * comment. nextPage and nextPageParm drive paging; as boxed types they are null, not false or
 * empty, when missing from the JSON.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.market.detail.RatingValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RatingList extends BaseResource implements Serializable {
    private static final long serialVersionUID = -3204693032844791907L;
    /** 評価情報 */
    public List<RatingValue> ratings;
    /** 次ページ有無 (true:有、false:無) */
    public Boolean nextPage;
    /** 次ページパラメータ */
    public String nextPageParm;
}
