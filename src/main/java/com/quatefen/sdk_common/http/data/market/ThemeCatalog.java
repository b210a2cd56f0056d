/*
 * Jackson-bound catalog summary made of banners, recommendation entries and seven per-kind item
 * counts.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ThemeCatalog extends BaseResource implements Serializable {
    private static final long serialVersionUID = -5053347546920549228L;
    /** バナー情報 */
    public List<BannerValue> banners;
    /** おすすめ情報 */
    public List<RecommendValue> recommendations;
    /** テーマ件数 */
    public Integer themeCount;
    /** デザイン件数 */
    public Integer designCount;
    /** カレンダー件数 */
    public Integer calendarCount;
    /** アイコン件数 */
    public Integer iconCount;
    /** 背景件数 */
    public Integer backgroundCount;
    /** フォント件数 */
    public Integer fontCount;
    /** プレミアム件数 */
    public Integer premiumCount;
}
