/*
 * Jackson-bound single user review: an integer score, a nickname, a comment, an account icon URL
 * and an update date string. Unlike the product classes, rating here is an Integer, and this class
 * neither converts nor validates it.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RatingValue implements Serializable {
    private static final long serialVersionUID = 5623002476324871018L;
    /** 評価 */
    public Integer rating;
    /** ニックネーム */
    public String nickname;
    /** コメント */
    public String comment;
    /** アカウントアイコンUrl */
    public String accountIcon;
    /** 更新日*/
    public String updateDate;
}
