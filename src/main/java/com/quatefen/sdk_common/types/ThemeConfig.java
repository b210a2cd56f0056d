/*
 * Jackson binding for a theme JSON object holding a legacy design string and an appearance block.
 * Unknown properties are ignored when reading, and null fields are left out when writing.
 */
package com.quatefen.sdk_common.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * JSON からの変換用設定. Themade用
 * 
 * DO NOT CHANGING FIELD NAME !!!!
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class ThemeConfig {
	/** JSON名：デザイン種別 */
	public String  legacy;

	/** JSON名：外観 */
	public Appearance appearance;

	/**
	 * The nested appearance colors follow the same ignore-unknown and skip-null rules.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public static class Appearance {
		/** JSON名：バー色 */
		public String bar;

		/** JSON名：タイトル色 */
		public String title;

	}

	/** JSON名：デザイン種別 */
	@JsonIgnore
	public static final String PROP_LEGACY = "legacy";

}
