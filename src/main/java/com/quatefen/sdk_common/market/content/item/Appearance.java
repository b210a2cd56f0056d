/*
 * Jackson-mapped appearance holding header, body and cover image sets plus a color set string;
 * unknown JSON keys are skipped on read and null fields are omitted on write.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 *<p>背景画像とカラーセットを定義する。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class Appearance {

	public ImageSet	header;

	public ImageSet	body;

	public ImageSet	cover;

	/**
	 *<p>カラーセット。</p>
	 */
	public String	colorSet;
}
