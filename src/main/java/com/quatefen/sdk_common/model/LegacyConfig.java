package com.quatefen.sdk_common.model;

import com.fasterxml.jackson.a.m;
import com.fasterxml.jackson.a.n;
import com.fasterxml.jackson.a.p;

/**
 * レガシーテーマ設定時のJSONフォーマット
 */
@n(b=true)
@p(a= p.a_2.NON_NULL)
public class LegacyConfig {

    /**
     * レガシー設定をJSON生データ化したもの
     */
    @m
    public static final String PROP_LEGACY = "legacy";

    /**
     * This field's name matches PROP_LEGACY ("legacy"). Keep the two in step.
     */
    public String legacy;

    /**
     * 互換のテーマ設定JSON
     */
    public LegacyConfig() {

    }
}
