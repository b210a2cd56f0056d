/*
 * Extends FileRef, so each image keeps the inherited path and adds an optional integer align and a
 * Float transparency.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>配置と透明度を持つ画像の参照。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class ImageStyle extends FileRef {

	public Integer			align;

	public Float		transparency;
}
