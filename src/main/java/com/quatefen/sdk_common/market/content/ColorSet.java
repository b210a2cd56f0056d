/*
 * Holds the colors of a market content item as nullable Integer fields, one per named UI element,
 * each packed as ARGB the way Android's Color class packs it, and converts each one to and from a
 * JSON hex string. On reading, Jackson passes each property's token to ColorDeserializer. It turns
 * six- or eight-digit hex into an int through Color.parseColor and returns null for empty text or
 * text of any other length. On writing, HexColorSerializer prints the int as eight lowercase hex
 * digits. Unknown JSON properties are ignored and null fields are left out of the output, so a
 * missing color stays null across a round trip. Every field carries the same pair of annotations,
 * and a new field needs both to keep the hex format.
 */
package com.quatefen.sdk_common.market.content;

import android.graphics.Color;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;

/**
 * Color settings of market contents, read and written as hex strings
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColorSet {

	/**
	 * 壁紙
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer back_color;
	/**
	 * タイトル
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color;
	/**
	 * The numbered title colors are independent optional fields; nothing in this class ties them
	 * to title_color or to each other, so any of them may be null while others are set.
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_01;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_02;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_03;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_04;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_05;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_06;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_07;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_08;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_09;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer title_color_10;

	/** 完了テキスト */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer complete_text_color;

	/**
	 * 基本
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer day_number_color_base;
	/**
	 * A six-digit value such as "0000ff" is read as opaque 0xFF0000FF, since Color.parseColor
	 * fills in full alpha when only RRGGBB is given; this holds for every field here.
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer day_number_color_blue;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer day_number_color_red;
	/**
	 * Values always fit the Integer: eight hex digits are exactly 32 bits, so "ffffffff" is stored
	 * as -1 and is written back as "ffffffff".
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer week_header_back_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer week_header_back_color_blue;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer week_header_back_color_red;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer week_header_text_color_base;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer week_header_text_color_blue;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer week_header_text_color_red;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer oldcal_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer rokuyo_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer holiday_title_color;

	/**
	 * トグル
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer cell_back_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer cell_back_color_blue;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer cell_back_color_red;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer cell_back_color_selected;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer week_number_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer header_back_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer header_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer calendar_header_back_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer calendar_header_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer link_color;

	//region 月表示/週表示
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer section_text_color;
	/**
	 * Fields between the region comments are ordinary nullable colors like the others; the region
	 * lines group them but change nothing in how they are parsed or written.
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer section_week_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer section_back_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer section_border_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer calendar_border_color;
	//endregion

	/**
	 * 予定バー
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer bar_event_fill_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer bar_event_border_color;

	/**
	 * 線
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer line_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer line_event_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer list_line_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer datalist_line_color;

	/**
	 * その他
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer important_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer count_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer error_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer datalist_back_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer datalist_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer diary_mark_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer today_mark_color;

	/**
	 * ダイアログ
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer footer_back_color;

	/**
	 * ボタン
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_back_color;
	/**
	 * Button colors come in back, border and text families, each with a plain value and action,
	 * cancel and ok variants, and the back and text families also have press forms; all are
	 * separate nullable fields, with no fallback between them in this class.
	 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_back_color_action;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_back_color_cancel;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_back_color_ok;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_back_color_press;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_back_color_press_action;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_back_color_press_cancel;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_back_color_press_ok;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_border_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_border_color_action;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_border_color_cancel;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_border_color_ok;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_text_color;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_text_color_action;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_text_color_cancel;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_text_color_ok;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_text_color_press;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_text_color_press_action;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_text_color_press_cancel;
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer button_text_color_press_ok;

	/** ツールバー背景 */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer toolbar_back_color;
	/** ツールバーテキスト */
	@JsonSerialize(using = HexColorSerializer.class)
	@JsonDeserialize(using = ColorDeserializer.class)
	public Integer toolbar_text_color;


	private static class ColorDeserializer extends JsonDeserializer<Integer> {

		@Override
		public Integer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			// getText returns the token's textual form, so a JSON number such as 123456 is handled
			// as the digits "123456", while a JSON null is normally mapped to null by Jackson
			// without reaching this method.
			String hexText = jp.getText();
			// TextUtils.isEmpty is true for both null and a zero-length string, so an empty JSON
			// string leaves the field null instead of reaching parseColor.
			if (TextUtils.isEmpty(hexText)) {
				return null;
			}
			// only RRGGBB or AARRGGBB is accepted
			if (hexText.length() == 6 || hexText.length() == 8) {
				// valid
			} else {
				// Any other length, such as "fff" or "#ff0000" with its own hash sign (seven
				// characters), gives null, so the field stays unset and the rest of the object
				// still parses.
				return null;
			}
			// parseColor reads hex digits only after a leading '#' and otherwise looks up a color
			// name, so the '#' is prepended here; "80ff0000" becomes 0x80FF0000, half-transparent
			// red. Text of an accepted length with non-hex characters makes parseColor throw
			// IllegalArgumentException, which is not caught here and leaves this method.
			return Color.parseColor('#' + hexText);
		}
	}

	/**
	 * Writes each color field as a JSON string. Because of the class-level NON_NULL inclusion,
	 * null fields are dropped before they reach this serializer, and the null check below writes
	 * nothing if one does arrive.
	 */
	private static class HexColorSerializer extends JsonSerializer<Integer> {

		/**
		 * Output always has eight digits, even when the input had six: "FF0000" is read as
		 * 0xFFFF0000 and written back as "ffff0000", in lower case with the alpha digits added.
		 */
		@Override
		public void serialize(Integer value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
			if (value != null) {
				// "%08x" prints all 32 bits as unsigned hex padded to eight digits, so opaque red
				// 0xFFFF0000 is written as "ffff0000", eight digits that ColorDeserializer accepts.
				jgen.writeString(String.format("%08x", value));
			}
		}
	}

}
