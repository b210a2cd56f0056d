/*
 * Jackson-bound banner: an image URL plus an optional action made of a type string and a value
 * string.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BannerValue implements Serializable {
    private static final long serialVersionUID = -3400388519895742071L;
    /** Url */
    public String bannerImage;
    /** アクション */
    public Action action;

    /**
     * Same shape as the nested Action classes of GroupValue, NotificationValue and RecommendValue,
     * but each of these is a separate type, and one cannot be assigned to another.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Action implements Serializable {
        private static final long serialVersionUID = 2420916699189360986L;
        /** タイプ */
        public String type;
        /** 値 */
        public String value;
    }
}
