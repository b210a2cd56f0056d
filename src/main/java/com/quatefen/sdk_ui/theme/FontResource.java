package com.quatefen.sdk_ui.theme;

import com.quatefen.sdk_common.market.content.item.FileRef;
import com.quatefen.sdk_common.market.content.item.ImageStyle;
import com.quatefen.sdk_ui.theme2.ImageSlot;

import java.io.File;

/**
 * フォント画像情報
 */
public class FontResource {
	private final File file;
	private final Float transparency;
	private final ImageSlot mode;
	private final Integer align;

	/**
	 * コンストラクタ
	 *
	 * @param dir 配置ベースディレクトリ
	 * @param iconFile フォント画像情報
	 */
	public FontResource(File dir, FileRef iconFile, ImageSlot mode) {
		// Transparency and align stay unset, so getAlpha returns 127 and isAlignUnset returns
		// true.
		this.file = new File(dir, iconFile.path);
		this.transparency = null;
		this.align = null;
		this.mode = mode;
	}

	/**
	 * コンストラクタ
	 *
	 * @param dir 配置ベースディレクトリ
	 * @param iconStyle フォント画像情報
	 */
	public FontResource(File dir, ImageStyle iconStyle, ImageSlot mode) {
		this.file = new File(dir, iconStyle.path);
		this.transparency = iconStyle.transparency;
		this.align = iconStyle.align;
		this.mode = mode;
	}

	/**
	 * ファイルが存在するか否かを返す
	 *
	 * @return ファイルが存在する場合に true
	 */
	public boolean isPresent() {
		return file.exists();
	}

	/**
	 * ファイルを返す
	 *
	 * @return ファイル
	 */
	public File getFile() {
		return file;
	}

	/**
	 * 透過設定を返す
	 *
	 * @return 透過設定
	 */
	public Float getTransparency() {
		return transparency;
	}

	/**
	 * タイルモードか否かを返す
	 *
	 * @return タイル配置の場合にtrue
	 */
	public boolean isTile() {
		return ImageSlot.TILE.equals(mode);
	}

	/**
	 * 透過率が指定されているか否かを返す
	 *
	 * @return 透過率が指定されている場合に true
	 */
	public boolean hasTransparency() {
		return transparency != null;
	}

	/**
	 * アルファ値を返す
	 *
	 * @return アルファ値
	 */
	public int getAlpha() {
		if (transparency == null) {
			return 127;
		}
		// Transparency is read as a percentage of 255, e.g. 50 gives round(127.5) = 128 and 100
		// gives 255. The modulo wraps larger values, e.g. 101 gives 258 % 256 = 2.
		return Math.round(transparency*255f/100f) % 256;
	}

	/**
	 * 左寄せ配置の指定があるか否かを返す
	 *
	 * @return 左寄せ配置の指定がある場合にtrue
	 */
	public boolean isAlignLeft() {
		// align is a bit set: 1 left, 2 top, 4 right, 8 bottom.
		return align != null && (align & 1) == 1;
	}

	/**
	 * 上寄せ配置の指定があるか否かを返す
	 *
	 * @return 上寄せ配置の指定がある場合にtrue
	 */
	public boolean isAlignTop() {
		return align != null && (align & 2) == 2;
	}

	/**
	 * 右寄せ配置の指定があるか否かを返す
	 *
	 * @return 右寄せ配置の指定がある場合にtrue
	 */
	public boolean isAlignRight() {
		return align != null && (align & 4) == 4;
	}

	/**
	 * 下寄せ配置の指定があるか否かを返す
	 *
	 * @return 下寄せ配置の指定がある場合にtrue
	 */
	public boolean isAlignBottom() {
		return align != null && (align & 8) == 8;
	}

	/**
	 * センター配置の指定があるか否かを返す
	 *
	 * @return センター配置の指定がある場合にtrue
	 */
	public boolean isAlignCenter() {
		// Centre requires both bits 16 and 32. Either bit alone does not count.
		return align != null && (align & (16|32)) == (16|32);
	}

	/**
	 * 配置の指定があるか否かを返す
	 *
	 * @return 配置の指定があるか否か
	 */
	public boolean isAlignUnset() {
		// Bits above 32 are ignored, so an align of 64 counts as unset.
		return align == null || (align & (1|2|4|8|16|32)) == 0;
	}

}
