/*
 * Carries calendar display options read from JSON as boxed wrapper types, so a key absent from the
 * input stays null, unlike false or zero, and is omitted again when written. Fonts are nested
 * FontSetting objects and fixedPreferences is a plain string list.
 */
package com.quatefen.sdk_common.market.content.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 *<p>カレンダー表示のスタイル属性のコンテナ。</p>
 */
@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )

public class CalendarStyle {


	/**
	 * Each transparency field here is a nullable Float, so an absent value stays null instead of
	 * defaulting to 0.0.
	 */
	public Float			lineTransparency;

	public Float			sectionTransparency;

	public Float			buttonTransparency;

	public Boolean			storeBgPlain;

	public Integer			iconSizeLevel;

	/**
	 *<p>カレンダーの枠線の有無。</p>
	 */
	public Boolean			calendarBorderLine;

	/**
	 *<p>カレンダーの余白の有無。</p>
	 */
	public Boolean			calendarMargin;

	/**
	 * The cell flags are nullable Booleans; null means the key was absent, not false.
	 */
	public Boolean			cellRound;

	public Boolean			cellSplit;

	public Boolean			cellSplitBorderLine;

	public Boolean			cellNoEventTrans;

	public Integer			barItem;

	public Boolean			barReverse;

	/**
	 *<p>年月を英語表記で表示するか。</p>
	 */
	public Boolean			dispEngInKanjiYM;

	/**
	 *<p>曜日を英語表記で表示するか。</p>
	 */
	public Boolean			dispEngInKanjiW;
	
	/**
	 *<p>表示月の月間に限定するか</p>
	 */
	public Boolean			displayPresentMonthOnly;

	/**
	 *<p>開始曜日。</p>
	 */
	public Integer			startWeek;

	/**
	 *<p>カレンダーの透明度。</p>
	 */
	public Float		calendarTransparency;

	public Float		titleTextSizeRatio;

	/**
	 *<p>システムアイコンの種類。</p>
	 */
	public String sysiconType;

	/**
	 *<p>曜日タイトルの透明度。</p>
	 */
	public Float weekTitleTransparency;

	/**
	 *<p>固定される設定項目。</p>
	 */
	public List<String> fixedPreferences;

	/**
	 *<p>文字用のフォント設定。</p>
	 */
	public FontSetting textFont;

	/**
	 *<p>ターゲットのピクセル数。</p>
	 */
	public Integer targetPixels;

	/**
	 *<p>数字用のフォント設定。</p>
	 */
	public FontSetting numberFont;
}
