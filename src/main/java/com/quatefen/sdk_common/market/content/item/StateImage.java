package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>状態ごとの画像。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class StateImage {
	/**
	 *<p>画像のリソース参照。</p>
	 */
	public FileRef	image;

	/**
	 *<p>画像に対応する状態。</p>
	 */
	public Integer	states;
}
