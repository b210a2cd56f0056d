/*
 * Keeps one process-wide list of font specs. The list is rebuilt from a bundled XML raw resource
 * of preset fonts, followed by fonts the user placed under the app's files directories. init
 * stores the application context and locale and then rebuilds the list. reload and getFonts
 * rebuild it again from the stored context, so init must run first. The lookups read whatever list
 * the last load produced, with presets always ahead of user fonts.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.io.PatternFilenameFilter;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.model.CoverType;
import com.quatefen.sdk_common.http.data.model.FontInfo;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_ui.R;
import com.quatefen.sdk_ui.SdkUiConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * フォントを管理する
 */
public class FontManager {
	/**
	 * Log tag; messages are written only when AppBuildConfig.debugEnabled is set.
	 */
	private static final String TAG = FontManager.class.getSimpleName();

	/** デバッグ出力有無 */
	private static boolean DEBUG = AppBuildConfig.debugEnabled & false;

	/** コンテキスト */
	private Context context = null;

	/** ユーザリソース格納ディレクトリ */
	private File dir = null;

	/** 初期化済みか否か */
	private boolean initialized = false;

	/** 言語、地域 */
	private Locale locale = null;

	/** フォント一覧 */
	private final List<FontSpec> fonts = new ArrayList<>();

	private Float fallbackScale = null;

	/**
	 * インスタンスホルダ
	 */
	private static class InstanceHolder {
		/**
		 * Holder idiom: the singleton is built on first access to InstanceHolder, which class
		 * initialisation makes happen once.
		 */
		private static final FontManager instance = new FontManager();
	}

	/**
	 * インスタンス取得
	 *
	 * @return インスタンス
	 */
	public static FontManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * コンストラクタ
	 */
	private FontManager() {
	}

	/**
	 * 初期化する
	 *
	 * @param context コンテキスト
	 * @param dir ユーザが保有しているリソース格納ディレクトリ
	 */
	public void init(Context context, File dir) {
		// Fields are re-set on first call or after a locale change; the check is repeated inside
		// the lock so that two racing callers both see the updated state.
		Locale locale = Locale.getDefault();
		if (!initialized || !locale.equals(this.locale)) {
			synchronized (FontManager.class) {
				if (!initialized || !locale.equals(this.locale)) {
					this.context = context.getApplicationContext();
					this.dir = dir;
					this.initialized = true;
					this.locale = locale;
				}
			}
		}
		// Runs on every call, even when the fields were not touched, so each init re-reads presets
		// and user fonts.
		loadFonts(context.getApplicationContext(), dir, DEBUG);
	}

	/**
	 * リロードする
	 */
	public void reload() {
		// Before any init, context is null and init fails with a NullPointerException on
		// getApplicationContext.
		init(context, dir);
	}

	/**
	 * フォント定義をロードする
	 *
	 * @param context コンテキスト
	 * @param dir ユーザが保有しているリソース格納ディレクトリ
	 * @param debug デバッグ出力有無
	 */
	private synchronized void loadFonts(Context context, File dir, boolean debug) {
		InputStream input = null;
		try {
			// フォントロード
			fonts.clear();

			// Any failure from here on, such as a missing resource or bad XML, is caught below and
			// leaves only the fonts added so far.
			input = context.getResources().openRawResource(R.raw.quatefen_fonts);
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
			Element element = document.getDocumentElement();
			// Collects every "font" element in the document, in document order, whatever its
			// nesting depth.
			NodeList fontNodes = element.getElementsByTagName("font");
			if (fontNodes != null) {
				for (int i = 0; i < fontNodes.getLength(); i++) {
					Node node = fontNodes.item(i);
					// getNamedItem returns null for an absent attribute; id, name, text-font,
					// number-font and readme are dereferenced without checks, so a font element
					// missing one of them throws and stops parsing of the remaining elements.
					Node attr_id = node.getAttributes().getNamedItem("id");
					Node attr_name = node.getAttributes().getNamedItem("name");
					Node attr_textFont = node.getAttributes().getNamedItem("text-font");
					Node attr_numberFont = node.getAttributes().getNamedItem("number-font");
					Node attr_readme = node.getAttributes().getNamedItem("readme");
					Node attr_bold = node.getAttributes().getNamedItem("bold");
					Node attr_dayNumberTopMargin = node.getAttributes().getNamedItem("dayNumberTopMargin");
					Node attr_markTextTopMargin = node.getAttributes().getNamedItem("markTextTopMargin");
					Node attr_verticalMarginRatio = node.getAttributes().getNamedItem("verticalMarginRatio");
					Node attr_lineSpacingMultiplier = node.getAttributes().getNamedItem("lineSpacingMultiplier");
					Node attr_titleAlpha = node.getAttributes().getNamedItem("titleAlpha");
					String id = attr_id.getNodeValue();
					String name = attr_name.getNodeValue();
					FontSpec.FontSource textFont = null;
					FontSpec.FontSource numberFont = null;
					{
						String file = attr_textFont.getNodeValue();
						// An empty file attribute leaves the source null rather than creating a
						// FontSource.
						if (!TextUtils.isEmpty(file)) {
							textFont = new FontSpec.FontSource(file);
						}
					}
					{
						String file = attr_numberFont.getNodeValue();
						if (!TextUtils.isEmpty(file)) {
							numberFont = new FontSpec.FontSource(file);
						}
					}
					String readme = attr_readme.getNodeValue();
					boolean isBold = false;
					if (attr_bold != null) {
						String bold = attr_bold.getNodeValue();
						// Only "true" in any letter case turns bold on; any other value, or no
						// attribute, keeps it false.
						if (bold != null && bold.toLowerCase().equals("true")) {
							isBold = true;
						}
					}
					Float dayNumberTopMargin = null;
					if (attr_dayNumberTopMargin != null) {
						try {
							String value = attr_dayNumberTopMargin.getNodeValue();
							// An unparsable number is swallowed and the value stays null, as for
							// the next three attributes.
							dayNumberTopMargin = value == null ? null : Float.parseFloat(value);
						} catch (NumberFormatException e) {
						}
					}
					Float markTextTopMargin = null;
					if (attr_markTextTopMargin != null) {
						try {
							String value = attr_markTextTopMargin.getNodeValue();
							markTextTopMargin = value == null ? null : Float.parseFloat(value);
						} catch (NumberFormatException e) {
						}
					}
					Float lineSpacingMultiplier = null;
					if (attr_lineSpacingMultiplier != null) {
						try {
							String value = attr_lineSpacingMultiplier.getNodeValue();
							lineSpacingMultiplier = value == null ? null : Float.parseFloat(value);
						} catch (NumberFormatException e) {
						}
					}
					Float verticalMarginRatio = null;
					if (attr_verticalMarginRatio != null) {
						try {
							String value = attr_verticalMarginRatio.getNodeValue();
							verticalMarginRatio = value == null ? null : Float.parseFloat(value);
						} catch (NumberFormatException e) {
						}
					}
					Integer titleAlpha = null;
					if (attr_titleAlpha != null) {
						try {
							String value = attr_titleAlpha.getNodeValue();
							// Values above 255 are capped, e.g. "300" becomes 255; lower values,
							// including negatives, pass through unchanged.
							titleAlpha = value == null ? null : Math.min(Integer.parseInt(value), 255);
						} catch (NumberFormatException e) {
						}
					}
					// An empty id is stored as a null key.
					fonts.add(FontSpec.createPreset(TextUtils.isEmpty(id) ? null : id, name, textFont, numberFont, readme, true, isBold, dayNumberTopMargin, markTextTopMargin, lineSpacingMultiplier, verticalMarginRatio, titleAlpha));
				}
			}
		} catch (Exception e) {
			// Errors are logged only in debug builds and otherwise dropped.
			if (AppBuildConfig.debugEnabled) {
				Log.e(TAG, "Failed to initialize fonts.", e);
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// nop
				}
			}
		}

		// Runs even after a preset parse failure, and after the presets so that their keys are
		// already in the list for the duplicate check.
		loadUserFonts(context);
	}

	/**
	 * ユーザーが追加したフォントをロードする
	 * 内部・外部ファイル領域の `quatefen/font/res/` 直下にある字体ディレクトリを読み込む
	 *
	 * @param context コンテキスト
	 */
	private synchronized void loadUserFonts(Context context) {
		// External storage is used only when SdkUiConfig.useExternalStorage is set; with a null
		// parent, new File(parent, child) is the same as new File(child).
		File baseDir = SdkUiConfig.useExternalStorage ? context.getExternalFilesDir(null) : null;
		File dataDir = context.getFilesDir();

		File userFontDirEx = new File(baseDir, "quatefen/font/res/");
		File userFontDir = new File(dataDir, "quatefen/font/res/");


		// 字体ディレクトリを走査:

		// 登録済みのフォントはスキップ
		// 各字体ディレクトリから 名前.言語.json を読み出す
		// 字体ディレクトリから TTF/OTF ファイルを探して読み込み
		// name とフォントパスからフォントオブジェクトを生成して `fonts` リストに追加

		List<File> fontDirs = new ArrayList<>();
		if (userFontDir != null) {
			// listFiles returns null when the directory is missing or unreadable. The internal
			// directory is scanned first, so it wins over an external directory of the same name.
			File[] dirs = userFontDir.listFiles();
			if (dirs != null) {
				fontDirs.addAll(Arrays.asList(dirs));
			}
		}
		if (userFontDirEx != null) {
			File[] dirs = userFontDirEx.listFiles();
			if (dirs != null) {
				fontDirs.addAll(Arrays.asList(dirs));
			}
		}

		for (File fontDir : fontDirs) {
			// The directory name acts as the font key. It is compared against presets and against
			// user fonts added earlier in this loop, so a second directory with an already-used
			// name is skipped.
			String fontKey = fontDir.getName();	// ディレクトリ名
			boolean fontKeyMatch = false;
			for (FontSpec fontSpec : fonts) {
				// An empty name never matches, so such a directory is not treated as a duplicate.
				if (!TextUtils.isEmpty(fontKey)
						&& fontKey.equals(fontSpec.key)) {
					fontKeyMatch = true;
					break;
				}
			}
			if (!fontKeyMatch) {
				// ディレクトリ名が未登録の場合のみ追加する
				File[] nameFiles = fontDir.listFiles(new PatternFilenameFilter(".+\\." + java.util.Locale.getDefault().getLanguage() + "\\.json"));
				// Needs a description file for the current default language, e.g. language "ja"
				// matches "font.ja.json". Only the first match is used, and listFiles gives no
				// guaranteed order.
				if (nameFiles != null && nameFiles.length > 0 && nameFiles[0] != null) {
					// 説明ファイル読み出し
					FontInfo description = FileUtil.readJson(nameFiles[0], FontInfo.class);
					String fontName = description.name;
					// Only the exact lowercase or uppercase extensions match; e.g. "Font.Ttf" is
					// ignored. A directory without a font file is skipped.
					File[] fontFiles = fontDir.listFiles(new PatternFilenameFilter(".+\\.(ttf|TTF|otf|OTF)"));
					if (fontFiles != null && fontFiles.length > 0 && fontFiles[0] != null) {
						// 字体ファイル読み出し
						FontSpec.FontSource textFont = null;
						FontSpec.FontSource numberFont = null;
						String path = fontFiles[0].getAbsolutePath();
						if (!TextUtils.isEmpty(path)) {
							textFont = new FontSpec.FontSource(path);
							// A number font is set up only when the description has a number
							// entry. The first font in the "number" subdirectory is used, and the
							// text font is reused when that subdirectory has none.
							if (description.number != null) {
								// 数字字体がある場合: サブディレクトリを走査
								File fontNumberDir = new File(fontDir, "number");
								File[] numberFiles = fontNumberDir.listFiles(new PatternFilenameFilter(".+\\.(ttf|TTF|otf|OTF)"));
								if (numberFiles != null && numberFiles.length > 0 && numberFiles[0] != null) {
									// サブディレクトリ内にある字体ファイルのパスを設定
									path = numberFiles[0].getAbsolutePath();
									if (!TextUtils.isEmpty(path)) {
										numberFont = new FontSpec.FontSource(path);
									}
								} else {
									numberFont = textFont;
								}
							}
						}
						// 字体を一覧に追加
						File kindSetDir = nameFiles[0];
						// The readme of a user font is the absolute path of its language
						// description file.
						String readme = kindSetDir.getAbsolutePath();
						// An empty directory name is stored as a null key, matching the preset
						// rule.
						fonts.add(FontSpec.createBoldPreset(TextUtils.isEmpty(fontKey) ? null : fontKey, fontName, textFont, numberFont, readme, false, true, 0f, 0f, null, null, null));
					}
				}
			}
		}
	}


	/**
	 * フォントリストを返す
	 *
	 * @return フォントリスト
	 */
	public List<FontSpec> getFonts() {
		// Every call re-parses the XML and rescans the directories, so avoid calling it in tight
		// loops.
		reload();
		return fonts;
	}

	/**
	 * デフォルトフォントを返す
	 *
	 * @return デフォルトフォント
	 */
	public FontSpec getDefaultFont() {
		try {
			if (context != null && LocaleHelper.isJapanese(context)) {
				return fonts.isEmpty() ? null : fonts.get(0);
			}
		} catch (Exception e) {
			// ignore
		}
		// Returns the first loaded entry, which is the first preset when the XML loaded, or null
		// when the list is empty.
		return fonts.isEmpty() ? null : fonts.get(0);
	}

	/**
	 * 名称を取得
     */
	public String getFontName(String fontId) {
		// An empty id means the system font. Any other id is looked up as a string resource, e.g.
		// "abc" as quatefen_res_font_name_abc. An empty string is returned when no such resource
		// exists.
		if (TextUtils.isEmpty(fontId)) {
			// Needs context, so init must have run.
			return context.getString(R.string.quatefen_res_font_name_system);
		}

		// getIdentifier returns 0 when no such resource exists, so that case falls through to the
		// empty string.
		int resId = context.getResources().getIdentifier("quatefen_res_font_name_" + fontId, "string", context.getPackageName());
		if (resId > 0) {
			return context.getString(resId);
		}
		return "";
	}

	/**
	 * 表示用名称を取得
	 *
	 * @param font フォント
	 * @return 表示用名称
	 */
	public String getDisplayName(FontSpec font) {
		if (font == null) {
			return "";
		}
		// A preset with a null or empty key shows the system font name; when its resource lookup
		// yields an empty string, displayName is used instead.
		if (font.isPreset()) {
			String name = getFontName(font.key);
			return TextUtils.isEmpty(name) ? font.displayName : name;
		}
		return font.displayName;
	}

	/**
	 * フォント定義を取得する
	 *
	 * @param coverType カバー画像種別
	 * @param fileName  フォントのファイルパス名
	 * @return フォント
	 */
	public synchronized FontSpec findFont(CoverType coverType, String fileName) {
		// Returns the first match in list order, so a preset wins over a user font that
		// FontSpec.isSameFont treats as the same.
		for (FontSpec font : fonts) {
			if (FontSpec.isSameFont(font, coverType, fileName)) {
				return font;
			}
		}
		return null;
	}

	/**
	 * フォント定義を取得する
	 *
	 * @param id フォントID (key)
	 * @return フォント
	 */
	public FontSpec findFontById(String id) {
		// A null or empty id returns null without scanning; unlike findFont, this method is not
		// synchronized.
		if (!TextUtils.isEmpty(id)) {
			for (FontSpec font : fonts) {
				if (id.equals(font.getKey())) {
					return font;
				}
			}
		}

		return null;
	}
}
