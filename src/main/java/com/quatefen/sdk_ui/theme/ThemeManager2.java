/*
 * Makes a calendar's theme definition work as a theme. Construction queues the theme archive for
 * download, and ThemeDownloadListener extracts it into the cache root. Each getter resolves its
 * result through lookups such as findImage, findWinImages, findWidget, findToolbar, getImageFile
 * and getContent, and returns null when the theme lacks that part. Color sets parsed from JSON and
 * localized string maps are kept in two insertion-ordered caches of at most ten entries each. Font
 * choice and the lock flags come from the properties of the theme's market content.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.type.TypeReference;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.files.FileDownloader;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_common.market.content.MarketContent;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_common.market.content.item.FontSetting;
import com.quatefen.sdk_common.market.content.kind.ControlType;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_common.market.content.kind.ThemeScope;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.theme2.IconSource;
import com.quatefen.sdk_ui.theme2.LinkList;
import com.quatefen.sdk_ui.theme2.LinkSource;
import com.quatefen.sdk_ui.theme2.LongImageSet;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.theme2.ResponsiveImages;
import com.quatefen.sdk_ui.theme2.ShortLongImageSet;
import com.quatefen.sdk_ui.theme2.SingleIcon;
import com.quatefen.sdk_ui.theme2.StateImageMap;
import com.quatefen.sdk_ui.theme2.ThemeStyle;
import com.quatefen.sdk_ui.theme2.TripleImageSet;
import com.quatefen.sdk_ui.theme2.ImageSetBundle;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * カレンダー定義をテーマとして機能させるクラス.
 */
public class ThemeManager2 extends ThemeCache implements ThemeDescriptor {
    /** Logging tag */
    static final String TAG = "w";

    /**
     * Keyed by a style file's absolute path. When the eleventh entry is added, the eldest inserted
     * entry is dropped, so the cache never holds more than ten.
     */
    private final LinkedHashMap<String, CalendarColorSet> colorSetCache = new LinkedHashMap<String, CalendarColorSet>() {
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CalendarColorSet> eldest) {
            return size() > 10;
        }
    };

    /**
     * Despite its name, this holds localized string maps keyed by string-file name. It is bounded
     * to ten entries in the same way.
     */
    private final LinkedHashMap<String, Map<String, String>> fontMapCache = new LinkedHashMap<String, Map<String, String>>() {
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Map<String, String>> eldest) {
            return size() > 10;
        }
    };

    private final ThemeSource2 calendarSource;
    /**
     * Starts false and is reported by isPreviewMode.
     */
    private boolean customized = false;

    /**
     * テーマを生成
     * @param context コンテキスト
     * @param calendarSource カレンダー定義
     * @param resolver キャッシュディレクトリ
     */
    public ThemeManager2(Context context, ThemeSource2 calendarSource, CacheDirProvider resolver) {
        // The superclass is set up first because loadCalendarTheme below needs getRoot; a download
        // is queued as soon as the object exists.
        super(context, resolver);
        this.calendarSource = calendarSource;
        this.loadCalendarTheme();
    }

    @Override
    public boolean isPreviewMode() {
        return this.customized;
    }

    /**
     * Queues the theme archive for download into the cache root as "<id>.zip". The id is the theme
     * name, or the calendar's syncId when the name is empty. Nothing is queued unless both the
     * URL and the id are non-empty. The result is always true, so it does not report whether a
     * download started.
     */
    public boolean loadCalendarTheme() {
        String url = (calendarSource == null ? null : calendarSource.getThemeUrl());
        String cid = (calendarSource == null ? null : calendarSource.getThemeName());
        // Taken before the syncId fallback, so it records that the theme name was missing even
        // when a fallback id is found. The listener uses it to re-extract on not-modified
        // responses and to broadcast a rebuild.
        boolean force = TextUtils.isEmpty(cid);
        if(TextUtils.isEmpty(cid)) {
            QuatefenContract.Calendar calendar = (calendarSource == null ? null : calendarSource.getCalendar());
            cid = (calendar == null ? null : calendar.syncId);
            if(AppBuildConfig.debugEnabled && TextUtils.isEmpty(cid)) {
                Log.e(TAG, String.format("[%s] is unknown calendar id.", getCalendarTitle()));
            }
        }
        // The archive goes into the cache root itself, and the same directory is handed to the
        // listener as the extraction target.
        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(cid)) {
            File dir = this.getRoot();
            File dst = new File(dir, cid + ".zip");
            FileDownloader.getInstance().enqueueDefault(Uri.parse(url), dst, new ThemeDownloadListener(this, dst, dir, force));
        }
        return true;
    }

    /**
     * カレンダーIDを返す.<br/>
     * カレンダー未指定の場合はnullを返す.
     * @return カレンダーID
     */
    @Override
    public String getCalendarTitle() {
        return (this.calendarSource == null ? null : this.calendarSource.getThemeId());
    }

    /**
     * カラーセットを読み込む.
     * @param type 表示モード
     * @param width 幅
     * @param height 高さ
     * @param density 密度
     * @return カラーセット定義 (エラー時はnull)
     */
    @Override
    public CalendarColorSet getColorSetEntry(ViewMode type, Integer width, Integer height, Integer density) {
        // getImageFile picks the style file for the selectors; when there is none, the result is
        // null.
        File style = getImageFile(type, width, height, density);
        CalendarColorSet colorSet = null;
        if(style == null) {
            return colorSet;
        } else if(this.colorSetCache.containsKey(style.getAbsolutePath())) {
            colorSet = this.colorSetCache.get(style.getAbsolutePath());
        } else {
            // An unreadable or missing JSON still leaves a default set, and that set is cached.
            // For a given path, a later call returns the same instance without reading the file
            // again.
            colorSet = new CalendarColorSet(getContext());
            ColorSet cs = FileUtil.readJson(style, ColorSet.class);
            if(cs != null) {
                colorSet.applyColorSet(getContext(), cs);
            }
            this.colorSetCache.put(style.getAbsolutePath(), colorSet);
        }
        return colorSet;
    }

    /**
     * Looks up the key in the locale file, then the language file, then the default file. The
     * first file that holds the key wins. Returns an empty string, not null, when the theme has no
     * string files or no file holds the key.
     */
    public String getLocalizedString(Locale locale, String key) {
        Map<String, File> strs = this.getStringFiles();
        if(strs == null || strs.size() <= 0) {
            return "";
        }

        String[] files = new String[] {
            getLocaleFileName(locale),
            getLanguageFileName(locale),
            getDefaultFileName(locale) // last resort
        };

        for(String file : files) {
            File str = strs.get(file);
            if(str == null || !str.exists()) {
                continue;
            }
            // Each file is parsed at most once while it stays cached. A file that fails to parse
            // is cached as an empty map, so it is skipped quickly from then on.
            Map<String, String> map = this.fontMapCache.get(file);
            if(map == null) {
                map = FileUtil.readJsonTypeRef(str, new TypeReference<HashMap<String, String>>() {});
                if(map == null) {
                    map = new HashMap<String, String>();
                }
                this.fontMapCache.put(file, map);
            }
            // containsKey is used so that a key mapped to null returns null rather than falling
            // through to the next file.
            if(map.containsKey(key)) {
                return map.get(key);
            }
        }

        return "";
    }

    @Override
    public LongImageSet getBackgroundImage(ViewMode type, Integer width, Integer height, Integer density) {
        // The three getters below share findImage and each take one part of the style: body,
        // header and cover.
        ThemeStyle style = this.findImage(type, width, height, density);
        return (style == null ? null : style.getBody());
    }

    @Override
    public LongImageSet getLongImages(ViewMode type, Integer width, Integer height, Integer density) {
        ThemeStyle style = this.findImage(type, width, height, density);
        return (style == null ? null : style.getHeader());
    }

    @Override
    public LongImages getCoverImage(ViewMode type, Integer width, Integer height, Integer density) {
        ThemeStyle style = this.findImage(type, width, height, density);
        return (style == null ? null : style.getCover());
    }

    @Override
    public TripleImageSet getTripleImageSet(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant) {
        // The first bundle is preferred, and the second is used only when the first lacks the
        // part. For example, if the first bundle has no body but the second has one, the second's
        // body is returned. Header and footer are resolved the same way, each on its own.
        Pair images = this.findWinImages(type, width, height, density, quadrant);
        TripleImageSet resolved = (images.first != null ? ((ImageSetBundle) images.first).getBody() : null);
        resolved = (resolved == null ? (images.second != null ? ((ImageSetBundle) images.second).getBody() : null) : resolved);
        return resolved;
    }

    @Override
    public ShortLongImageSet getHeaderImages(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant) {
        Pair images = this.findWinImages(type, width, height, density, quadrant);
        ShortLongImageSet resolved = (images.first != null ? ((ImageSetBundle) images.first).getHeader() : null);
        resolved = (resolved == null ? (images.second != null ? ((ImageSetBundle) images.second).getHeader() : null) : resolved);
        return resolved;
    }

    @Override
    public ShortLongImageSet getFooterImages(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant) {
        Pair images = this.findWinImages(type, width, height, density, quadrant);
        ShortLongImageSet resolved = (images.first != null ? ((ImageSetBundle) images.first).getFooter() : null);
        resolved = (resolved == null ? (images.second != null ? ((ImageSetBundle) images.second).getFooter() : null) : resolved);
        return resolved;
    }

    @Override
    public ResponsiveImages getResponsiveImages(ViewMode type, Integer width, Integer height, Integer density) {
        // Control types map as follows: toolbars to TOOLBAR, buttons to BUTTON, toolbar buttons to
        // CHECK and tabs to RADIO.
        return findToolbar(ControlType.TOOLBAR, type, width, height, density);
    }

    @Override
    public StateImageMap getButtonImages(ViewMode type, Integer width, Integer height, Integer density) {
        return this.findWidget(ControlType.BUTTON, type, width, height, density);
    }

    @Override
    public StateImageMap getToolbarButtonImages(ViewMode type, Integer width, Integer height, Integer density) {
        return this.findWidget(ControlType.CHECK, type, width, height, density);
    }

    @Override
    public StateImageMap getTabImages(ViewMode type, Integer width, Integer height, Integer density) {
        return this.findWidget(ControlType.RADIO, type, width, height, density);
    }

    public SingleIcon getStyleByType(MenuItem2 type) {
        return this.getSystemIcon(type);
    }

    @Override
    public LinkList getLinkSource() {
        return this.getLinks();
    }

    /**
     * ネーミングに対応したスタイルを返す.<br/>
     * 予約済みの場合はそのアイコンを、それ以外の場合はリンク定義から探したものを返す.
     * @param name ネーミング
     * @return アイコン
     */
    @Override
    public FontFile findFontFile(String name) {
        if(TextUtils.isEmpty(name)) {
            return null;
        }

        // A reserved name resolves to the system icon for that type. Any other name is matched
        // against each link's first name, and the first match's source is returned.
        MenuItem2 type = MenuItem2.valueOfSelf(name);
        if(type != null) {
            IconSource style = this.getStyleByType(type);
            return (style == null ? null : style.getIcon());
        } else {
            LinkSource styles = this.getLinkSource();
            int size = (styles == null ? 0 : styles.size());
            if(size <= 0) {
                return null;
            }
            for(int i = 0; i < size; i++) {
                BackgroundImageSpec style = styles.get(i);
                if(style != null && name.equals(style.getFirstName())) {
                    return style.getSource();
                }
            }
            return null;
        }
    }

    /**
     * IDに対応したリソースのローカライズ文字列を返す.
     * @param locale ロケール
     * @param id ID
     * @return 未定義の場合はnull
     */
    @Override
    public String localizeName(Locale locale, String id) {
        if(TextUtils.isEmpty(id)) {
            return null;
        }

        // Reserved names have no localized name here. For a link, its second name is used as the
        // string key. A matched link whose key is missing therefore yields an empty string from
        // getLocalizedString, not null.
        MenuItem2 type = MenuItem2.valueOfSelf(id);
        if(type != null) {
            return null;
        } else {
            LinkSource styles = this.getLinkSource();
            int size = (styles == null ? 0 : styles.size());
            if(size <= 0) {
                return null;
            }
            for(int i = 0; i < size; i++) {
                BackgroundImageSpec style = styles.get(i);
                if(style != null && id.equals(style.getFirstName())) {
                    return this.getLocalizedString(locale, style.getSecondName());
                }
            }
            return null;
        }
    }

    /**
     * テーマ定義元を取得する.<br/>
     * @return テーマ定義元
     */
    @Override
    public ThemeSource2 getLayout() {
        return this.calendarSource;
    }

    /**
     * 画像の基準サイズを取得する.<br/>
     * @return 画像の基準サイズ (px)
     */
    @Override
    public int getBaseImageSize() {
        MarketContent content = this.getContent();
        Integer pixel = null;
        if(content != null) {
            pixel = (content == null ? null : (content.properties == null ? null : content.properties.targetPixels));
        }
        // Falls back to 1920 when there is no content, no properties or no targetPixels.
        return (pixel == null ? 1920 : pixel);
    }

    /**
     * 画像の基準サイズに対する比率を取得する.<br/>
     * @param size サイズ
     * @return 比率
     */
    @Override
    public float getBaseImageRatio(int size) {
        // The cast keeps this float division: with the default base of 1920, a size of 960 gives
        // 0.5 rather than 0. A targetPixels of 0 gives Infinity, or NaN for size 0, instead of
        // throwing.
        return (float)size / this.getBaseImageSize();
    }

    /**
     * テーマのプロパティを取得する.<br/>
     * @return プロパティ
     */
    @Override
    public CalendarStyle getColorSet() {
        MarketContent content = this.getContent();
        return (content == null ? null : content.properties);
    }

    /**
     * フォント名を取得する.<br/>
     * @return フォント名
     */
    protected String getFontName() {
        MarketContent content = this.getContent();
        CalendarStyle style = (content == null ? null : content.properties);
        FontSetting font = (style == null ? null : style.textFont);
        return (font == null ? null : font.name);
    }

    /**
     * 指定の名称のフォントを探す (予約済みフォントのみ対象)<br/>
     * @return フォント
     */
    @Override
    public FontSpec getFontEntry() {
        // Only preset fonts are considered. The first one whose key equals the theme's font name
        // is returned.
        String fontName = this.getFontName();
        if(TextUtils.isEmpty(fontName)) {
            return null;
        } else {
            if(!TextUtils.isEmpty(fontName)) {
                for(FontSpec spec : FontManager.getInstance().getFonts()) {
                    if(spec.isPreset() && fontName.equals(spec.key)) {
                        return spec;
                    }
                }
            }
            return null;
        }
    }

    /**
     * そのテーマに対応するフォントを返す.<br/>
     * @return フォント
     */
    @Override
    public Typeface getTypeface() {
        FontSpec spec = this.getFontEntry();
        // Null when the theme names no preset font.
        return (spec == null ? null : spec.getTypeface(this.getContext()));
    }

    /**
     * カラーセットの変更ができないフラグが立っているかを返す.<br/>
     * @return 変更できない状態の場合はtrue、それ以外ないしテーマ定義そのものがない場合はfalseを返す
     */
    @Override
    public boolean isTransparent() {
        MarketContent content = this.getContent();
        CalendarStyle style = (content == null ? null : content.properties);
        List<String> fixedPrefs = (style == null ? null : style.fixedPreferences);

        // ALL locks the color set and the font together, so it makes both this and isDarkMode
        // true.
        return (fixedPrefs != null && (fixedPrefs.contains(ThemeScope.ALL.value()) || fixedPrefs.contains(ThemeScope.COLOR_SET.value())));
    }

    /**
     * フォントの変更ができないフラグが立っているかを返す.<br/>
     * @return 変更できない状態の場合はtrue、それ以外ないしテーマ定義そのものがない場合はfalseを返す
     */
    @Override
    public boolean isDarkMode() {
        MarketContent content = this.getContent();
        CalendarStyle style = (content == null ? null : content.properties);
        List<String> fixedPrefs = (style == null ? null : style.fixedPreferences);

        return (fixedPrefs != null && (fixedPrefs.contains(ThemeScope.ALL.value()) || fixedPrefs.contains(ThemeScope.FONT.value())));
    }

    /**
     * そのテーマがカラーセットに対応しているかどうかを調べる.<br/>
     * @return カラーセットに対応している場合はtrue
     */
    @Override
    public boolean hasColorSet() {
        // The null selectors ask getImageFile for its default choice. Since getColorSetEntry
        // returns a default set even for an unreadable file, this is true whenever such a file is
        // found. The lookup also fills the cache.
        CalendarColorSet colorSet = this.getColorSetEntry(null, null, null, null);
        return (colorSet != null);
    }

    /**
     * そのテーマがフォントに対応しているかどうかを調べる.<br/>
     * @return フォントに対応している場合はtrue
     */
    @Override
    public boolean hasFont() {
        FontSpec spec = this.getFontEntry();
        return (spec != null);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
