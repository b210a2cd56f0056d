/*
 * Jackson-bound wrapper that carries older theme settings as one raw JSON string; unknown keys are
 * skipped on read and nulls left out on write.
 */
package com.quatefen.sdk_common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * レガシーテーマ設定時のJSONフォーマット
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LegacyConfig {

    /**
     * レガシー設定をJSON生データ化したもの
     */
    @JsonIgnore
    public static final String PROP_LEGACY = "legacy";

    /**
     * Its name is the JSON key PROP_LEGACY names; left out of output when null.
     */
    public String legacy;

    /**
     * 互換のテーマ設定JSON
     */
    public LegacyConfig() {

    }
}
