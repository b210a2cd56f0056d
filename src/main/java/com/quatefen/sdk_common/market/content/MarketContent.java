package com.quatefen.sdk_common.market.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.market.content.item.Appearance;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_common.market.content.item.ControlStyles;
import com.quatefen.sdk_common.market.content.item.FileRef;
import com.quatefen.sdk_common.market.content.item.IconLink;
import com.quatefen.sdk_common.market.content.item.PageStyle;

import java.util.List;
import java.util.Map;

/**
 * Base class for contents of market
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MarketContent {

	/**
	 * デフォルトの値の入るキー
	 */
	@JsonIgnore
	public static final String DEFAULT_ITEM_KEY = "free";

	/**
	 * カレンダースタイル
	 */
	public CalendarStyle properties;
	/**
	 * アイコン
	 */
	public Map<String, FileRef> systemicons;
	/**
	 * デザインセット
	 */
	public Map<String, List<ControlStyles>> uiSets;
	/**
	 * 画像セット(月表示)
	 */
	public Map<String, List<Appearance>> calImages;
	/**
	 * 画像セット(週表示、日表示)
	 */
	public Map<String, List<PageStyle>> winImages;
	/**
	 * アイコンリンク
	 */
	public List<IconLink> links;

}
