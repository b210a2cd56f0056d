/*
 * Gathers control designs: button, check and radio are lists of StateImage entries, each pairing
 * an image with an integer state, while toolbar and section use the four-variant ResponsiveImages.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 *<p>ボタン、チェック等のコントロールのデザインセット。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class ControlStyles {
	/**
	 * ボタンのデザインセット。
	 */
	public List<StateImage>		button;

	/**
	 * チェックのデザインセット。
	 */
	public List<StateImage>		check;

	public List<StateImage>		radio;

	/**
	 * ツールバーのデザインセット。
	 */
	public ResponsiveImages		toolbar;

	/**
	 * セクションのデザインセット。
	 */
	public ResponsiveImages		section;
}
