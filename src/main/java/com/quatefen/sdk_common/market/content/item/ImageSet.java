/*
 * Same three ImageStyle slots as BackgroundSet; Appearance uses it for its header, body and cover
 * images.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>背景種類の画像セット。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class ImageSet {
	public ImageStyle	tile;
	public ImageStyle	x;
	public ImageStyle	y;
}
