/*
 * Holds four ImageStyle variants for a responsive background, the same shape as ResponsiveImages;
 * each null variant is dropped from written JSON.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>レスポンシブな画像セット。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class BackgroundSizes {
	public ImageStyle	tile;
	public ImageStyle	xshort;
	public ImageStyle	yshort;
	public ImageStyle	xlarge;
}
