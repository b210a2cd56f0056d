/*
 * Groups three ImageStyle entries read from JSON; a null entry is omitted when written and unknown
 * keys are skipped when read.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>背景の画像セット。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class BackgroundSet {
	public ImageStyle	tile;
	public ImageStyle	x;
	public ImageStyle	y;
}
