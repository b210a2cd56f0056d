/*
 * Jackson-bound home response that holds a list of banners and a list of groups, each element
 * mapped to its detail value class; unknown JSON keys are ignored when reading, and null lists are
 * omitted when writing.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.GroupValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class MarketHome extends BaseResource implements Serializable {
    private static final long serialVersionUID = -4419781897659583372L;
    /** バナー情報 */
    public List<BannerValue> banners;
    /** グループ情報 */
    public List<GroupValue> groups;
}
