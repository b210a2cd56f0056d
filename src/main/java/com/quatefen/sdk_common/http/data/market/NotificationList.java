/*
 * Jackson-bound page of notifications; unlike the sibling list responses it does not extend
 * BaseResource. nextPage flags whether another page exists, and nextPageParm holds the next-page
 * parameter; both are null when the JSON omits them.
 */
package com.quatefen.sdk_common.http.data.market;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class NotificationList implements Serializable {
    private static final long serialVersionUID = -3688700068959265626L;
    /** お知らせ情報 */
    public List<NotificationValue> notification;
    /** 次ページ有無 (true:有、false:無) */
    public Boolean nextPage;
    /** 次ページパラメータ */
    public String nextPageParm;
}
