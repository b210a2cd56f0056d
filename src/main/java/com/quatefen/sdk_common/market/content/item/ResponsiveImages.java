/*
 * Four ImageStyle variants, tile, xshort, yshort and xlarge; ControlStyles uses this type for its
 * toolbar and section designs.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>レスポンシブを考慮した画像セット。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class ResponsiveImages {
	public ImageStyle	tile;
	public ImageStyle	xshort;
	public ImageStyle	yshort;
	public ImageStyle	xlarge;
}
