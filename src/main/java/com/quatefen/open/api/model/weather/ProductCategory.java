/*
 * A product category with an id and a name, read from JSON whose extra properties are ignored;
 * null fields are omitted when written.
 */
package com.quatefen.open.api.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.io.Serializable;

/**
 * 商品カテゴリオブジェクト
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductCategory extends BaseResource implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 4903467538735977042L;
    /** プロダクトカテゴリID */
    public String pcid;
    /** プロダクトカテゴリ名 */
    public String name;

}
