/*
 * Lazily reads the theme's package.json under the root into a MarketContent and builds cached
 * lookups from it: calendar images per month and a shared "free" list, window image bundles and
 * control skins per colour set, system icons and links. Every cache uses double-checked locking on
 * this and is built in a local variable before its volatile field is assigned, so other threads
 * only see complete collections. None of these caches is reset in this class. The find methods
 * first pick a ThemeStyle for a view mode, date and position. Its colour-set name then keys the
 * window bundles, control skins and colour-set files, each paired with a "free" fallback.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.market.content.ContentInfo;
import com.quatefen.sdk_common.market.content.MarketContent;
import com.quatefen.sdk_common.market.content.item.Appearance;
import com.quatefen.sdk_common.market.content.item.ControlStyles;
import com.quatefen.sdk_common.market.content.item.FileRef;
import com.quatefen.sdk_common.market.content.item.PageStyle;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_common.market.content.kind.ControlType;
import com.quatefen.sdk_common.market.content.kind.ImageMonth;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_ui.theme2.ImageSetBundle;
import com.quatefen.sdk_ui.theme2.LinkList;
import com.quatefen.sdk_ui.theme2.SingleIcon;
import com.quatefen.sdk_ui.theme2.SkinImageSet;
import com.quatefen.sdk_ui.theme2.StateImageMap;
import com.quatefen.sdk_ui.theme2.ThemeStyle;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 表示情報
 */
public abstract class ThemeCache extends ThemeBase implements Terminable {
    private volatile File packageJson = null;
    private File resDir = null;
    /**
     * Tri-state: null means package.json has not been read yet, and true means the read returned
     * null. After true, getContent returns null without locking or reading again.
     */
    private volatile Boolean broken = null;
    private volatile MarketContent content = null;
    private ContentInfo contentInfo = null;
    private volatile Map<String, File> colorsetFiles = null;
    private volatile Map<String, File> stringFiles = null;
    private volatile List<ThemeStyle> freeImages = null;
    private volatile Map<ImageMonth, List<ThemeStyle>> monthImages = null;
    private volatile List<ImageSetBundle> freeWinImages = null;
    private volatile Map<String, List<ImageSetBundle>> winImages = null;
    /**
     * Holds only the controls from the "free" uiSets entry; controls of named colour sets live in
     * uiSetsBySet.
     */
    private volatile Map<ControlType, FontCallback> uiSets = null;
    private volatile Map<String, Map<ControlType, FontCallback>> uiSetsBySet = null;
    private volatile Map<MenuItem2, SingleIcon> systemIcons = null;
    private volatile LinkList links = null;

    public ThemeCache(Context context, CacheDirProvider provider) {
        super(context, provider);
    }

    protected File getPackageJson() {
        if(packageJson == null) {
            synchronized (this) {
                if(packageJson == null) {
                    packageJson = new File(getRoot(), "package.json");
                }
            }
        }
        return packageJson;
    }

    protected MarketContent getContent() {
        // The broken flag is checked before the lock so that a failed parse is never retried.
        if(broken != null && broken) {
            return null;
        }
        if(content == null) {
            synchronized (this) {
                if(content == null) {
                    content = FileUtil.readJson(getPackageJson(), MarketContent.class);
                    // The flag is set in the same locked block as content, so a null result is
                    // remembered rather than re-read on every call.
                    broken = content == null;
                    if(AppBuildConfig.debugEnabled) {
                        if(broken) {
                            Log.e(getClass().getSimpleName(), String.format("[%s] is broken.", getCalendarTitle()));
                        } else {
                            Log.d(getClass().getSimpleName(), String.format("[%s] defines { %s }.", getCalendarTitle(), JsonUtils.toJson(content)));
                        }
                    }
                }
            }
        }
        return content;
    }

    protected Map<String, File> getColorsetFiles() {
        if(colorsetFiles == null) {
            synchronized (this) {
                if(colorsetFiles == null) {
                    // A missing directory or a failed listing leaves this map empty rather than
                    // null.
                    Map<String, File> files = new HashMap<String, File>();
                    File colorsets = getColorsetsDir();
                    if (colorsets.exists()) {
                        File[] colorFiles = colorsets.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.endsWith(".json");
                            }
                        });
                        if (colorFiles != null) {
                            for (File file : colorFiles) {
                                // Keys are full file names including ".json", so any lookup into
                                // this map must use the name with its extension.
                                files.put(file.getName(), file);
                            }
                        }
                    }
                    // Assigned only after the map is filled, so readers never see a partial map.
                    colorsetFiles = files;
                }
            }
        }
        return colorsetFiles;
    }

    /**
     * Same scan as getColorsetFiles, but over the strings directory.
     */
    protected Map<String, File> getStringFiles() {
        if(stringFiles == null) {
            synchronized (this) {
                if(stringFiles == null) {
                    Map<String, File> files = new HashMap<String, File>();
                    File strings = getStringsDir();
                    if (strings.exists()) {
                        File[] stringFiles = strings.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.endsWith(".json");
                            }
                        });
                        if (stringFiles != null) {
                            for (File file : stringFiles) {
                                files.put(file.getName(), file);
                            }
                        }
                    }
                    stringFiles = files;
                }
            }
        }
        return stringFiles;
    }

    protected String getLocaleFileName(Locale locale) {
        // Language and country are lower-cased and joined by a hyphen: Locale("ja", "JP") gives
        // "ja-jp.json". With an empty country the result ends in "-.json".
        return locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase() + ".json";
    }

    protected String getLanguageFileName(Locale locale) {
        // Language only: Locale("ja", "JP") gives "ja.json".
        return locale.getLanguage().toLowerCase() + ".json";
    }

    protected List<ThemeStyle> getFreeImages() {
        if(freeImages == null) {
            synchronized (this) {
                if(freeImages == null) {
                    List<ThemeStyle> images = new ArrayList<ThemeStyle>();
                    File imagesDir = getImagesDir();
                    MarketContent content = getContent();
                    // Only the calImages list keyed "free" is used here; the month keys are read
                    // by getMonthImages.
                    List<Appearance> refs = content != null && content.calImages != null ? content.calImages.get("free") : null;
                    if(refs != null) {
                        for (Appearance ref : refs) {
                            ThemeStyle image = new ThemeStyle(imagesDir, ref);
                            // Entries whose ThemeStyle has no body are dropped, so indexes count
                            // usable images only.
                            if(image.hasBody()) {
                                images.add(image);
                            }
                        }
                    }
                    this.freeImages = images;
                }
            }
        }
        return freeImages;
    }

    protected Map<ImageMonth, List<ThemeStyle>> getMonthImages() {
        if(monthImages == null) {
            synchronized (this) {
                if(monthImages == null) {
                    Map<ImageMonth, List<ThemeStyle>> images = new HashMap<ImageMonth, List<ThemeStyle>>();
                    File imagesDir = getImagesDir();
                    MarketContent content = getContent();
                    if(content != null && content.calImages != null) {
                        // Every ImageMonth value gets an entry, possibly an empty list, whenever
                        // content and calImages exist. With no content the map stays empty.
                        for (ImageMonth m : ImageMonth.values()) {
                            List<ThemeStyle> monthImages = new ArrayList<ThemeStyle>();
                            List<Appearance> refs = content.calImages.get(m.value());
                            if(refs != null) {
                                for (Appearance ref : refs) {
                                    ThemeStyle image = new ThemeStyle(imagesDir, ref);
                                    if(image.hasBody()) {
                                        monthImages.add(image);
                                    }
                                }
                            }
                            images.put(m, monthImages);
                        }
                    }
                    this.monthImages = images;
                }
            }
        }
        return monthImages;
    }

    protected List<ImageSetBundle> getFreeWinImages() {
        if(freeWinImages == null) {
            synchronized (this) {
                if(freeWinImages == null) {
                    List<ImageSetBundle> images = new ArrayList<ImageSetBundle>();
                    File imagesDir = getImagesDir();
                    MarketContent content = getContent();
                    // The "free" winImages list is shared by all colour sets and serves as the
                    // second half of findWinImages' pair.
                    List<PageStyle> refs = content != null && content.winImages != null ? content.winImages.get("free") : null;
                    if(refs != null) {
                        for (PageStyle ref : refs) {
                            ImageSetBundle image = new ImageSetBundle(imagesDir, ref);
                            // Invalid bundles are skipped, so modulo indexing in findWinImages
                            // only lands on valid ones.
                            if(image.isValid()) {
                                images.add(image);
                            }
                        }
                    }
                    this.freeWinImages = images;
                }
            }
        }
        return freeWinImages;
    }

    protected Map<String, List<ImageSetBundle>> getWinImages() {
        if(winImages == null) {
            synchronized (this) {
                if(winImages == null) {
                    Map<String, List<ImageSetBundle>> images = new HashMap<String, List<ImageSetBundle>>();
                    File imagesDir = getImagesDir();
                    MarketContent content = getContent();
                    if(content != null && content.winImages != null) {
                        for (String colorSet : content.winImages.keySet()) {
                            // "free" is excluded because getFreeWinImages serves it. Every other
                            // key gets a list, even an empty one.
                            if("free".equals(colorSet)) {
                                continue;
                            }

                            List<ImageSetBundle> colorImages = new ArrayList<ImageSetBundle>();
                            List<PageStyle> refs = content.winImages.get(colorSet);
                            if(refs != null) {
                                for (PageStyle ref : refs) {
                                    ImageSetBundle image = new ImageSetBundle(imagesDir, ref);
                                    if(image.isValid()) {
                                        colorImages.add(image);
                                    }
                                }
                            }
                            images.put(colorSet, colorImages);
                        }
                    }
                    this.winImages = images;
                }
            }
        }
        return winImages;
    }

    protected Map<ControlType, FontCallback> getFreeUiSets() {
        if(uiSets == null) {
            synchronized (this) {
                if(uiSets == null) {
                    Map<ControlType, FontCallback> free = new HashMap<>();
                    File imagesDir = getImagesDir();
                    MarketContent content = getContent();
                    List<ControlStyles> freeStyles = content != null && content.uiSets != null ? content.uiSets.get("free") : null;
                    if(freeStyles != null) {
                        // Entries are applied in list order, so a later ControlStyles overwrites
                        // an earlier one for the same control type.
                        for(ControlStyles style : freeStyles) {
                            if(style.button != null) {
                                StateImageMap image = new StateImageMap(imagesDir, style.button);
                                if(image.hasStates()) {
                                    free.put(ControlType.BUTTON, image);
                                }
                            }
                            if(style.check != null) {
                                StateImageMap image = new StateImageMap(imagesDir, style.check);
                                if(image.hasStates()) {
                                    free.put(ControlType.CHECK, image);
                                }
                            }
                            if(style.radio != null) {
                                StateImageMap image = new StateImageMap(imagesDir, style.radio);
                                if(image.hasStates()) {
                                    free.put(ControlType.RADIO, image);
                                }
                            }
                            // Toolbars must pass hasFullImages and sections only hasBasicImages,
                            // while buttons, checks and radios need hasStates.
                            if(style.toolbar != null) {
                                SkinImageSet image = new SkinImageSet(imagesDir, style.toolbar);
                                if(image.hasFullImages()) {
                                    free.put(ControlType.TOOLBAR, image);
                                }
                            }
                            if(style.section != null) {
                                SkinImageSet image = new SkinImageSet(imagesDir, style.section);
                                if(image.hasBasicImages()) {
                                    free.put(ControlType.SECTION, image);
                                }
                            }
                        }
                    }
                    uiSets = free;
                }
            }
        }
        return uiSets;
    }

    /**
     * Same build as getFreeUiSets, repeated for each named colour set.
     */
    protected Map<String, Map<ControlType, FontCallback>> getUiSetsBySet() {
        if(uiSetsBySet == null) {
            synchronized (this) {
                if(uiSetsBySet == null) {
                    Map<String, Map<ControlType, FontCallback>> sets = new HashMap<>();
                    File imagesDir = getImagesDir();
                    MarketContent content = getContent();
                    if(content != null && content.uiSets != null) {
                        for(String colorSet : content.uiSets.keySet()) {
                            // Each non-free set gets a map, possibly empty; findUiSets later turns
                            // an empty map into null.
                            if("free".equals(colorSet)) {
                                continue;
                            }

                            Map<ControlType, FontCallback> setImages = new HashMap<>();
                            List<ControlStyles> refs = content.uiSets.get(colorSet);
                            if(refs != null) {
                                for(ControlStyles style : refs) {
                                    if(style.button != null) {
                                        StateImageMap image = new StateImageMap(imagesDir, style.button);
                                        if(image.hasStates()) {
                                            setImages.put(ControlType.BUTTON, image);
                                        }
                                    }
                                    if(style.check != null) {
                                        StateImageMap image = new StateImageMap(imagesDir, style.check);
                                        if(image.hasStates()) {
                                            setImages.put(ControlType.CHECK, image);
                                        }
                                    }
                                    if(style.radio != null) {
                                        StateImageMap image = new StateImageMap(imagesDir, style.radio);
                                        if(image.hasStates()) {
                                            setImages.put(ControlType.RADIO, image);
                                        }
                                    }
                                    if(style.toolbar != null) {
                                        SkinImageSet image = new SkinImageSet(imagesDir, style.toolbar);
                                        if(image.hasFullImages()) {
                                            setImages.put(ControlType.TOOLBAR, image);
                                        }
                                    }
                                    if(style.section != null) {
                                        SkinImageSet image = new SkinImageSet(imagesDir, style.section);
                                        if(image.hasBasicImages()) {
                                            setImages.put(ControlType.SECTION, image);
                                        }
                                    }
                                }
                            }
                            sets.put(colorSet, setImages);
                        }
                    }
                    uiSetsBySet = sets;
                }
            }
        }
        return uiSetsBySet;
    }

    /**
     * Returns the colour-set name of the ThemeStyle that findImage chooses, or null when none is
     * found. This name keys the window, control and colour-set lookups.
     */
    protected String getImageName(ViewMode mode, Integer year, Integer month, Integer position) {
        ThemeStyle image = findImage(mode, year, month, position);
        return image == null ? null : image.getColorSet();
    }

    protected File getImageFile(ViewMode mode, Integer year, Integer month, Integer position) {
        String colorSet = getImageName(mode, year, month, position);
        Map<String, File> colorsetFiles = getColorsetFiles();
        // A null name, or one without its ".json" extension, matches no key and yields null.
        return colorsetFiles != null && colorsetFiles.containsKey(colorSet) ? colorsetFiles.get(colorSet) : null;
    }

    protected ThemeStyle findImage(ViewMode mode, Integer year, Integer month, Integer position) {
        if(AppBuildConfig.debugEnabled) {
            // The 0–11 range is enforced only in debug builds; release builds go on with whatever
            // month is passed.
            if (month != null && (month < 0 || month >= 12)) {
                throw new IllegalArgumentException("month range is 0 to 11.");
            }
        }
        // The zero-based month is wrapped by the number of ImageMonth values and shifted to
        // one-based, so month 0 looks up number 1. A null month gives a null key.
        ImageMonth m = month == null ? null : ImageMonth.valueOfNo(month % ImageMonth.values().length + 1);
        Map<ImageMonth, List<ThemeStyle>> monthImages = getMonthImages();
        List<ThemeStyle> freeImages = getFreeImages();
        // A null key, or a number valueOfNo does not map, finds no list here and falls through to
        // the loop below.
        List<ThemeStyle> monthColors = monthImages == null ? null : monthImages.get(m);
        if(monthColors == null && monthImages != null && monthImages.size() > 0) {
            // The HashMap is walked in its own order and the first non-null list is taken, even an
            // empty one. An empty list then sends MONTHLY to the free images.
            for(ImageMonth k : monthImages.keySet()) {
                if((monthColors = monthImages.get(k)) != null) {
                    break;
                }
            }
        }

        // A null mode is treated as MONTHLY, so the default branch is only reached by other,
        // unhandled modes.
        switch (mode == null ? ViewMode.MONTHLY : mode) {
            case MONTHLY :
                // Without a year the position alone selects the image
                int monthPosition = position == null ? 0 : position;
                // With a non-zero year, position is ignored and the index becomes year * 12 plus
                // the wrapped month. For example, year 2 and month 3 give 27, which with 5 images
                // selects index 27 % 5 = 2.
                if((year == null ? 0 : year) != 0) {
                    monthPosition = year * 12 + (month == null ? 0 : month % ImageMonth.values().length);
                }
                // Indexes wrap by list size, so any non-negative position selects an image. The
                // month list is preferred, and the free list is used only when it yields nothing.
                ThemeStyle monthImage = monthColors == null || monthColors.size() <= 0 ? null : monthColors.get(monthPosition % monthColors.size());
                if(monthImage == null) {
                    monthImage = freeImages == null || freeImages.size() <= 0 ? null : freeImages.get(monthPosition % freeImages.size());
                }
                return monthImage;
            case YEARLY :
            case YEARLY_LIST :
            case TIMEVIEW :
                // Yearly and time views use only the free images, indexed by year plus position.
                // For example, year 3 and position 1 with 3 free images give index 1.
                int yearPosition = (year == null ? 0 : year) + (position == null ? 0 : position);
                return freeImages == null || freeImages.size() <= 0 ? null : freeImages.get(yearPosition % freeImages.size());
            default :
                throw new IllegalArgumentException(String.format("Unknown refill. [%s]", mode.name()));
        }
    }

    /**
     * The first element comes from the chosen colour set's bundles, the second from the free
     * bundles. Either is null when its list is missing or empty.
     */
    protected Pair<ImageSetBundle, ImageSetBundle> findWinImages(ViewMode mode, Integer year, Integer month, Integer position, Integer offset) {
        String colorset = getImageName(mode, year, month, position);
        Map<String, List<ImageSetBundle>> winImages = getWinImages();
        List<ImageSetBundle> monthColors = winImages == null ? null : winImages.get(colorset);

        List<ImageSetBundle> freeImages = getFreeWinImages();
        // A null offset means the first bundle. The same offset indexes both lists, each wrapped
        // by its own size.
        offset = offset == null ? 0 : offset;
        ImageSetBundle monthImage = monthColors == null || monthColors.size() <= 0 ? null : monthColors.get(offset % monthColors.size());
        ImageSetBundle freeImage = freeImages == null || freeImages.size() <= 0 ? null : freeImages.get(offset % freeImages.size());
        return new Pair<ImageSetBundle, ImageSetBundle>(monthImage, freeImage);
    }

    /**
     * Pairs the controls of the colour set picked by findImage with the free controls.
     */
    protected Pair<Map<ControlType, FontCallback>, Map<ControlType, FontCallback>> findUiSets(ViewMode mode, Integer year, Integer month, Integer position) {
        String colorset = getImageName(mode, year, month, position);
        Map<String, Map<ControlType, FontCallback>> sets = getUiSetsBySet();
        Map<ControlType, FontCallback> monthSets = sets == null ? null : sets.get(colorset);
        Map<ControlType, FontCallback> freeSets = getFreeUiSets();

        // Empty maps are turned into null, so callers only need a null check for "nothing
        // defined".
        Map<ControlType, FontCallback> monthBundle = monthSets == null || monthSets.size() <= 0 ? null : monthSets;
        Map<ControlType, FontCallback> freeBundle = freeSets == null || freeSets.size() <= 0 ? null : freeSets;

        return new Pair<>(monthBundle, freeBundle);
    }

    protected StateImageMap findWidget(ControlType controlType, ViewMode mode, Integer year, Integer month, Integer position) {
        // Only state-image controls are served here; toolbars go through findToolbar, and sections
        // are not served by either method.
        if(!ControlType.BUTTON.equals(controlType) && !ControlType.CHECK.equals(controlType) && !ControlType.RADIO.equals(controlType)) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(getClass().getSimpleName(), "Unsupported uiset kinds. [" + controlType + "]");
            }
            return null;
        }

        Pair<Map<ControlType, FontCallback>, Map<ControlType, FontCallback>> pair = findUiSets(mode, year, month, position);
        FontCallback monthUi = pair.first == null ? null : pair.first.get(controlType);
        FontCallback freeUi = pair.second == null ? null : pair.second.get(controlType);

        StateImageMap image = null;
        // The free map is the base. A new StateImageMap is built from it, so the following merge
        // acts on that new instance and not on the cached entry.
        if(freeUi instanceof StateImageMap) {
            image = new StateImageMap((StateImageMap) freeUi);
        }
        // The set-specific map is merged on top of the free base when both exist; otherwise a new
        // map is built from whichever one is present.
        if(monthUi instanceof StateImageMap) {
            if(image == null) {
                image = new StateImageMap((StateImageMap) monthUi);
            } else {
                image.merge((StateImageMap) monthUi);
            }
        }
        return image;
    }

    protected SkinImageSet findToolbar(ControlType controlType, ViewMode mode, Integer year, Integer month, Integer position) {
        if(!ControlType.TOOLBAR.equals(controlType)) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(getClass().getSimpleName(), "Unsupported uiset kinds. [" + controlType + "]");
            }
            return null;
        }

        Pair<Map<ControlType, FontCallback>, Map<ControlType, FontCallback>> pair = findUiSets(mode, year, month, position);
        FontCallback monthUi = pair.first == null ? null : pair.first.get(controlType);
        FontCallback freeUi = pair.second == null ? null : pair.second.get(controlType);

        SkinImageSet image = null;
        // No merging here: the set-specific toolbar wins outright, and the free one is used only
        // when the set defines none.
        if(monthUi instanceof SkinImageSet) {
            image = new SkinImageSet((SkinImageSet) monthUi);
        } else if(freeUi instanceof SkinImageSet) {
            image = new SkinImageSet((SkinImageSet) freeUi);
        }
        return image;
    }

    protected SingleIcon getSystemIcon(MenuItem2 key) {
        if(systemIcons == null) {
            synchronized (this) {
                if (systemIcons == null) {
                    // The local map shadows the field, so the field is published only once every
                    // icon has been added.
                    Map<MenuItem2, SingleIcon> systemIcons = new HashMap<MenuItem2, SingleIcon>();
                    File imagesDir = getImagesDir();
                    MarketContent content = getContent();
                    if (content != null && content.systemicons != null) {
                        // The icon colour mode comes from properties.sysiconType, and
                        // ColorSetMode.TRUTH is used when properties are missing.
                        ColorSetMode mode = content.properties == null ? ColorSetMode.TRUTH : ColorSetMode.valueOfSelf(content.properties.sysiconType);
                        for (MenuItem2 k : MenuItem2.values()) {
                            FileRef ref = content.systemicons.get(k.value());
                            if (ref != null) {
                                SingleIcon image = new SingleIcon(imagesDir, ref, mode);
                                // Icons that are not valid are left out, so lookups for them
                                // return null.
                                if (image.isValid()) {
                                    systemIcons.put(k, image);
                                }
                            }
                        }
                    }
                    this.systemIcons = systemIcons;
                }
            }
        }
        // Keys without a valid icon, and every key when content is missing, return null.
        return systemIcons.get(key);
    }

    protected LinkList getLinks() {
        if(links == null) {
            synchronized (this) {
                if (links == null) {
                    File imagesDir = getImagesDir();
                    MarketContent content = getContent();
                    // Without links an empty LinkList with TRUTH mode is built, so getLinks never
                    // returns null. The mode is chosen the same way as for system icons.
                    LinkList links = content != null && content.links != null ?
                            new LinkList(imagesDir, content.links, content.properties == null ? ColorSetMode.TRUTH : ColorSetMode.valueOfSelf(content.properties.sysiconType)) :
                            new LinkList(imagesDir, new ArrayList<>(), ColorSetMode.TRUTH);
                    this.links = links;
                }
            }
        }
        return links;
    }

    /**
     * デフォルト配色ファイル名を取得します。
     */
    protected String getDefaultFileName(Locale locale) {
        // The locale is ignored and the same name is returned for every locale; a subclass may
        // override this.
        return "default.json";
    }
}
