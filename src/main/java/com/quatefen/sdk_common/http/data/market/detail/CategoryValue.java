/*
 * Jackson-bound category record with a name, an ID, a count and a date string; the count is a
 * boxed Integer that stays null when absent, and releaseDate is kept as raw text.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CategoryValue implements Serializable {
    private static final long serialVersionUID = 1459877004744321164L;
    /** カテゴリ名 */
    public String categoryName;
    /** カテゴリID */
    public String categoryId;
    /** カウンタ */
    public Integer count;
    /** 放映日 */
    public String releaseDate;
}
