package com.quatefen.sdk_common.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * JSON からの変換用設定. LegacyのTheme指定だけ表現.
 * 
 * DO NOT CHANGING FIELD NAME !!!!
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class LegacyConfig {
	/** JSON名：デザイン種別 */
	public String  legacy;

	/** JSON名：デザイン種別 */
	@JsonIgnore
	public static final String PROP_LEGACY = "legacy";

}
