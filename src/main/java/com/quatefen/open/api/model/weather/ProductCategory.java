package com.quatefen.open.api.model.weather;

import com.fasterxml.jackson.a.m;
import com.fasterxml.jackson.a.n;
import com.fasterxml.jackson.a.p;
import com.quatefen.sdk_common.http.data.BaseResource;

import java.io.Serializable;

/**
 * 商品カテゴリオブジェクト
 *
 */
@n(b = true)
@p(a = p.a_2.NON_NULL)
public class ProductCategory extends BaseResource implements Serializable {
    /**
     * Keep this value fixed so stored instances stay readable across builds.
     */
    @m
    private static final long serialVersionUID = 4903467538735977042L;
    /** プロダクトカテゴリID */
    public String pcid;
    /** プロダクトカテゴリ名 */
    public String name;

}
