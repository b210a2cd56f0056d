/*
 * Page background layout: header and footer use the four-variant BackgroundSizes, while the body
 * uses the three-slot BackgroundSet.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>ページのスタイル。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class PageStyle {
	public BackgroundSizes		header;
	public BackgroundSet		body;
	public BackgroundSizes		footer;
}
