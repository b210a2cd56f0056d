/*
 * Reads a calendar's style JSON once, at construction, into image paths, an alpha, and color-set
 * and font selectors, then queues downloads for the files they reference. Later getter calls turn
 * those files into theme objects. getColorSetEntry and getFontEntry either look up a preset by id
 * or read the downloaded file, and keep results in two caches of at most ten entries keyed by
 * absolute path. getBackgroundImage and getCoverImage build an image object once and reuse it. A
 * getter may run before its queued download has finished, so it can return a default or null; the
 * size and mode arguments are ignored.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.sdk_common.files.FileDownloader;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_common.model.BackgroundType;
import com.quatefen.sdk_common.model.CoverType;
import com.quatefen.sdk_common.model.Direction;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.theme2.LinkList;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.theme2.ResponsiveImages;
import com.quatefen.sdk_ui.theme2.ShortLongImageSet;
import com.quatefen.sdk_ui.theme2.StateImageMap;
import com.quatefen.sdk_ui.theme2.TransparentImage;
import com.quatefen.sdk_ui.theme2.TripleImageSet;
import com.quatefen.sdk_common.JsonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * QuatefenContractのデータに基づいたCalendarストア
 */
public class CalendarBackgroundProvider extends AbstractThemeFileStore implements FontLoadListener {
	private final QuatefenContract.Calendar calendar;
	private final String iconPath;
	private final String coverImagePath;
	private final Direction monthHeaderPosition;
	private final String backgroundImagePath;
	/**
	 * Opacity for the background image, passed on as a Float; null leaves the alpha unset.
	 */
	private final Integer backgroundAlpha;
	private final ViewMode refill;
	/**
	 * PRESET selects a color set from ColorSetManager by colorSetId, CUSTOM reads a downloaded
	 * JSON file, and any other value yields no color set.
	 */
	private final BackgroundType colorSetType;
	/**
	 * Either a preset identifier or, for non-preset types, a URI that loadResources downloads.
	 */
	private final String colorSetId;
	/**
	 * Chooses the font the same way colorSetType chooses colors: PRESET goes to FontManager,
	 * CUSTOM to the file downloaded from fontId.
	 */
	private final CoverType fontType;
	private final String fontId;
	/**
	 * Keyed by the downloaded file's absolute path. The map keeps insertion order, so eviction
	 * drops the entry stored first, not the one used least recently.
	 */
	private final LinkedHashMap<String, CalendarColorSet> colorSetCache = new LinkedHashMap<String, CalendarColorSet>(){
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, CalendarColorSet> eldest) {
			// The check runs after each put: the 11th insertion removes the oldest entry, which
			// caps the map at ten.
			return size() > 10;
		}
	};
	/**
	 * Same 10-entry bound as colorSetCache. Nothing is stored for font files that are absent,
	 * so a path that was looked up too early is checked again on the next call.
	 */
	private final LinkedHashMap<String, FontSpec> fontCache = new LinkedHashMap<String, FontSpec>(){
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, FontSpec> eldest) {
			return size() > 10;
		}
	};
	/**
	 * Built lazily under the instance lock in getCoverImage and reused afterwards;
	 * getBackgroundImage does the same for the next field.
	 */
	private TransparentImage coverImageDrawable = null;
	private TransparentImage backgroundImageDrawable = null;
	/**
	 * Set only by enablePreview; nothing clears it.
	 */
	private boolean previewMode = false;
	public CalendarBackgroundProvider(final Context context, final CacheDirProvider cacheDirProvider, final QuatefenContract.Calendar calendar) {
		super(context, cacheDirProvider);
		this.calendar = calendar;
		final JsonNode styleNode = findStyleNode(calendar);
		this.iconPath = JsonUtils.getStringField(styleNode, "icon");
		this.coverImagePath = JsonUtils.getStringField(styleNode, "coverImage");
		this.monthHeaderPosition = Direction.valueOfSelf(JsonUtils.getStringField(styleNode, "monthHeaderPosition"));
		this.backgroundImagePath = JsonUtils.getStringField(styleNode, "backgroundImage");
		this.backgroundAlpha = JsonUtils.getIntegerField(styleNode, "backgroundAlpha");
		this.refill = ViewMode.valueOfSelf(JsonUtils.getStringField(styleNode, "refill"));
		// Without a style both nodes are null and are handed to JsonUtils as they are, so the type
		// and id lookups below run either way.
		final JsonNode colorSetNode = styleNode == null ? null : styleNode.get("colorSet");
		final JsonNode fontNode = styleNode == null ? null : styleNode.get("font");
		this.colorSetType = BackgroundType.valueOfSelf(JsonUtils.getStringField(colorSetNode, "type"));
		this.colorSetId = JsonUtils.getStringField(colorSetNode, "id");
		this.fontType = CoverType.valueOfSelf(JsonUtils.getStringField(fontNode, "type"));
		this.fontId = JsonUtils.getStringField(fontNode, "id");

		// Runs last so that every path and id above is set before the downloads are queued.
		loadResources();
	}

	public CalendarBackgroundProvider enablePreview() {
		previewMode = true;
		// Returns this so that the call can be chained onto the constructor.
		return this;
	}

	@Override
	public boolean isPreviewMode() {
		return previewMode;
	}

	@Override
	public boolean isEnabled() {
		// Always true, so the isEnabled guards in the getters below never return early here.
		return true;
	}

	@Override
	public boolean isDarkMode() {
		return false;
	}

	@Override
	public boolean isTransparent() {
		return false;
	}

	/**
	 * A style is read only for QUATEFEN_CALENDARS owners with a non-empty extension. Every other case
	 * yields null.
	 */
	private static JsonNode findStyleNode(final QuatefenContract.Calendar calendar) {
		JsonNode ownerNode = null;
		if (calendar != null && SourceType.QUATEFEN_CALENDARS.equals(SourceType.valueOfSelf(calendar.type)) && !TextUtils.isEmpty(calendar.extension)) {
			ownerNode = JsonUtils.parseTree(calendar.extension);
		}
		JsonNode node =  ownerNode == null ? null : ownerNode.get("style");
		// A JSON null "style" value is treated the same as a missing one.
		return node == null || node.isNull() ? null : node;
	}

	/**
	 * Queues up to four downloads, one for each configured colorset, cover, background and font
	 * source, each into a location given by a different inherited helper. It does not wait for
	 * them and always returns true.
	 */
	public boolean loadResources() {
		// The listeners hold only a weak reference, so a pending download does not keep the
		// Context reachable; once it has been collected, completion skips the refresh.
		final WeakReference<Context> contextRef = new WeakReference<>(getContext());
		// Any non-PRESET type downloads here, including an unrecognized one, while
		// getColorSetEntry reads the file only for CUSTOM.
		if (!BackgroundType.PRESET.equals(colorSetType) && !TextUtils.isEmpty(colorSetId)) {
			final File file = getCacheFile(colorSetId);
			// No listener: the color file is read lazily by the next getColorSetEntry call.
			FileDownloader.getInstance().enqueueDefault(Uri.parse(colorSetId), file, null);
		}
		if (!TextUtils.isEmpty(coverImagePath)) {
			final File file = getDirFile(coverImagePath);
			FileDownloader.getInstance().enqueueDefault(Uri.parse(coverImagePath), file, new FileDownloader.DefaultListener(){
				@Override
				public void onComplete(Uri src, File dest) {
					final Context context = contextRef.get();
					if (context == null) {
						return;
					}
					// Refreshes ImageLoader's entry for the local file so that views drawing the
					// cover pick up the newly downloaded image.
					ImageLoader.getInstance().refresh(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(Uri.fromFile(file)));
				}
			});
		}
		if (!TextUtils.isEmpty(backgroundImagePath)) {
			final File file = getFileInDir(backgroundImagePath);
			FileDownloader.getInstance().enqueueDefault(Uri.parse(backgroundImagePath), file, new FileDownloader.DefaultListener(){
				@Override
				public void onComplete(Uri src, File dest) {
					final Context context = contextRef.get();
					if (context == null) {
						return;
					}
					ImageLoader.getInstance().refresh(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(Uri.fromFile(file)));
				}
			});
		}
		if (!CoverType.PRESET.equals(fontType) && !TextUtils.isEmpty(fontId)) {
			final File file = getCacheDirFile(fontId);
			// No listener, like the color set; getFontEntry checks for the file on each call until
			// it exists.
			FileDownloader.getInstance().enqueueDefault(Uri.parse(fontId), file, null);
		}
		return true;
	}

	@Override
	public String getCalendarTitle() {
		// The title is the calendar's name, or null without a calendar.
		return calendar == null ? null : calendar.name;
	}

	@Override
	public String localizeName(final Locale locale, final String name) {
		return null;
	}

	/**
	 * Fonts by key, layout image sets, links and button images are not provided by this class;
	 * each of these getters returns null.
	 */
	@Override
	public FontFile findFontFile(final String key) {
		return null;
	}

	@Override
	public TripleImageSet getTripleImageSet(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi, final Integer flag) {
		return null;
	}

	@Override
	public ShortLongImageSet getFooterImages(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi, final Integer flag) {
		return null;
	}

	@Override
	public ShortLongImageSet getHeaderImages(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi, final Integer flag) {
		return null;
	}

	@Override
	public LinkList getLinkSource() {
		return null;
	}

	@Override
	public StateImageMap getToolbarButtonImages(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi) {
		return null;
	}

	@Override
	public StateImageMap getTabImages(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi) {
		return null;
	}

	@Override
	public StateImageMap getButtonImages(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi) {
		return null;
	}

	@Override
	public LongImages getLongImages(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi) {
		return null;
	}

	@Override
	public ResponsiveImages getResponsiveImages(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi) {
		return null;
	}

	/**
	 * The size and mode parameters are ignored. The result comes from the preset registry, from
	 * the path cache, or from a freshly read file; any other type gives null.
	 */
	@Override
	public CalendarColorSet getColorSetEntry(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi) {
		if (!isEnabled()) {
			return null;
		}
		CalendarColorSet colorSet = null;
		if (BackgroundType.PRESET.equals(colorSetType)) {
			final ColorSetSource source = ColorSetManager.getInstance().findColorset(BackgroundType.PRESET, colorSetId);
			colorSet = source == null ? null : source.loadColors(getContext());
		} else if (BackgroundType.CUSTOM.equals(colorSetType)) {
			final File file = getCacheFile(colorSetId);
			if (file != null) {
				// A hit returns the same instance each time, so the JSON is parsed once per path
				// while it stays in the cache.
				if (colorSetCache.containsKey(file.getAbsolutePath())) {
					colorSet = colorSetCache.get(file.getAbsolutePath());
				} else {
					// A missing or unreadable file still yields a default color set. It is not cached,
					// so a later download is read on the next call.
					colorSet = new CalendarColorSet(getContext());
					final ColorSet set = FileUtil.readJson(file, ColorSet.class);
					if (set != null) {
						colorSet.applyColorSet(getContext(), set);
						colorSetCache.put(file.getAbsolutePath(), colorSet);
					}
				}
			}
		}
		return colorSet;
	}

	@Override
	public boolean hasColorSet() {
		// Passes nulls because the arguments are unused. For CUSTOM with a non-null cache file
		// this is true even before the download, since a default set is returned.
		return getColorSetEntry(null, null, null, null) != null;
	}

	@Override
	public TransparentImage getBackgroundImage(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi) {
		if (!isEnabled()) {
			return null;
		}
		if (TextUtils.isEmpty(backgroundImagePath)) {
			if (getProvider() instanceof ImageFileSource) {
				final File backgroundImageFile = ((ImageFileSource)getProvider()).getCachedFile();
				// Wraps the existing file's directory and name with no alpha.
				return backgroundImageFile != null && backgroundImageFile.exists() ? new TransparentImage(backgroundImageFile.getParentFile(), null, backgroundImageFile.getName()) : null;
			} else {
				return null;
			}
		}

		// Double-checked creation: the image is built at most once under the lock. An alpha of
		// 128, for example, becomes 128.0f, and a null alpha stays null.
		if (backgroundImageDrawable == null) {
			synchronized (this) {
				if (backgroundImageDrawable == null) {
					backgroundImageDrawable = new TransparentImage(getImagesDir(), backgroundAlpha != null ? Float.valueOf(backgroundAlpha.floatValue()) : null, getKey(backgroundImagePath));
				}
			}
		}
		return backgroundImageDrawable;
	}

	@Override
	public TransparentImage getCoverImage(final ViewMode viewMode, final Integer width, final Integer height, final Integer dpi) {
		if (!isEnabled()) {
			return null;
		}
		if (TextUtils.isEmpty(coverImagePath)) {
			if (getProvider() instanceof ImageFileSource) {
				final File coverImageFile = ((ImageFileSource)getProvider()).getDownloadedFile();
				return coverImageFile != null && coverImageFile.exists() ? new TransparentImage(coverImageFile.getParentFile(), null, coverImageFile.getName()) : null;
			}
			return null;
		}

		if (coverImageDrawable == null) {
			synchronized (this) {
				if (coverImageDrawable == null) {
					coverImageDrawable = new TransparentImage(getImagesDir(), null, getName(coverImagePath));
				}
			}
		}
		return coverImageDrawable;
	}

	@Override
	public FontSpec getFontEntry() {
		if (!isEnabled()) {
			return null;
		}
		if (CoverType.PRESET.equals(fontType)) {
			return FontManager.getInstance().findFont(CoverType.PRESET, fontId);
		} else if (CoverType.CUSTOM.equals(fontType)) {
			final File file = getCacheDirFile(fontId);
			if (file != null) {
				if (fontCache.containsKey(file.getAbsolutePath())) {
					return fontCache.get(file.getAbsolutePath());
				} else {
					FontSpec font = null;
					if (file.exists()) {
						// Both font sources point at the same file.
						font = FontSpec.createCustom(file.getAbsolutePath(), getCalendarTitle(), new FontSpec.FontSource(file), new FontSpec.FontSource(file), true, false);
					}
					if (font != null) {
						// Only a font that was actually built is cached, so a null result leads to
						// a fresh existence check next time.
						fontCache.put(file.getAbsolutePath(), font);
					}
					return font;
				}
			}
		}
		return null;
	}

	@Override
	public boolean hasFont() {
		// Through getFontEntry this can build and cache a custom font on first call.
		return getFontEntry() != null;
	}

	@Override
	public Typeface getTypeface() {
		if (!isEnabled()) {
			return null;
		}
		final FontSpec font = getFontEntry();
		// Uses getFontEntry, so a custom font's cached FontSpec is reused and only its getTypeface
		// is called again.
		return font != null ? font.getTypeface(getContext()) : null;
	}
}
