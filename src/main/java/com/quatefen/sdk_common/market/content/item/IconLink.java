package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>アイコンによるナビゲーションリンク。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class IconLink {
	/**
	 *<p>アイコンのリソース参照。</p>
	 */
	public FileRef	icon;

	/**
	 *<p>ナビゲートするためのURL。</p>
	 */
	public String	url;

	/**
	 *<p>リンクの文字列。</p>
	 */
	public String	text;
}
