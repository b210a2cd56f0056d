package com.quatefen.sdk_ui.theme;

import com.quatefen.sdk_common.market.content.item.FileRef;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;

import java.io.File;

/**
 * フォントファイル情報
 */
public class FontFile {
	private final File file;
	private final ColorSetMode source;

	/**
	 * コンストラクタ
	 *
	 * @param dir 配置ベースディレクトリ
	 * @param fileRef フォントファイル情報
	 */
	public FontFile(File dir, FileRef fileRef, ColorSetMode source) {
		// The path is resolved once here. isPresent checks the disk again on every call.
		this.file = new File(dir, fileRef.path);
		this.source = source;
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
	 * ソースを返す
	 *
	 * @return ソース
	 */
	public ColorSetMode getSource() {
		return source;
	}
}
