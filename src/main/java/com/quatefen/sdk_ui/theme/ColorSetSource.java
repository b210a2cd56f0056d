/*
 * Describes one selectable colour set, either a preset backed by JSON or the none entry, and loads
 * its CalendarColorSet lazily. loadColors reads the JSON from app assets or the file system,
 * overlays it on the default palette and caches the result. It tags the result with this source's
 * id and path so matchesColorSet can recognise it later. matchesSource and toUniqueKey identify
 * sources by type, id and path.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.market.content.ColorSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * ColorSetプリセットソース
 */
public class ColorSetSource {
    public final com.quatefen.sdk_common.model.BackgroundType type;
    public final String id;
    public final String title;
    public final String category;
    public final String note;
    public final String path;
    public final boolean fromAssets;
    private final boolean custom;
    public final boolean hidden;

    private boolean resolved;
    private String summary;
    private String label;
    private Integer sortOrder;

    /**
     * Cached result of loadColors. Only a non-null load is kept, so a source whose asset or file
     * could not be read is tried again on each call.
     */
    private CalendarColorSet loadedColors;

    public boolean isResolved() {
        return resolved;
    }

    public String getSummary() {
        return summary;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getLabel() {
        return label;
    }

    public static ColorSetSource createPresetSource(String key, String id, String category, String title, String note, boolean custom, boolean fromAssets) {
        return new ColorSetSource(com.quatefen.sdk_common.model.BackgroundType.PRESET, key, id, category, title, note, fromAssets, custom, false, null);
    }

    /**
     * The none source has an empty path, so loadColors never reads anything and returns null for
     * it, and matchesColorSet is false for it.
     */
    public static ColorSetSource createNoneSource(String key) {
        return new ColorSetSource(com.quatefen.sdk_common.model.BackgroundType.NULL, key, "", "", "", "", false, false, false, null);
    }

    private ColorSetSource(com.quatefen.sdk_common.model.BackgroundType type, String id, String title, String category, String note, String path, boolean fromAssets, boolean isCustom, boolean hidden, CalendarColorSet loadedColors) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.category = category;
        this.note = note;
        this.path = path;
        this.fromAssets = fromAssets;
        this.custom = isCustom;
        this.hidden = hidden;
        this.loadedColors = loadedColors;
    }

    /**
     * For assets, any exception from opening, parsing or closing is printed in debug builds and
     * swallowed, which leaves the cache null. A file that fails to parse still yields a non-null
     * set holding the defaults. The loaders build the default palette before parsing and skip only
     * the overlay on failure.
     */
    public CalendarColorSet loadColors(Context context) {
        if (loadedColors == null && !TextUtils.isEmpty(path)) {
            if (fromAssets) {
                AssetManager assetManager = context.getAssets();
                InputStream stream = null;
                try {
                    try {
                        stream = assetManager.open(path);
                        this.loadedColors = loadFromStream(context, stream);
                    } finally {
                        // Closed in finally so the asset stream is released even when loading
                        // throws.
                        if (stream != null) {
                            stream.close();
                        }
                    }
                } catch (Exception e) {
                    if (AppBuildConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            } else {
                File file = new File(path);
                // A missing file leaves the cache null without raising an exception.
                if (file.exists()) {
                    this.loadedColors = loadFromFile(context, file);
                }
            }

            // Tagging happens only on a fresh load; these two values are what matchesColorSet
            // compares.
            if (this.loadedColors != null) {
                this.loadedColors.presetId = this.id;
                this.loadedColors.sourcePath = this.path;
            }
        }
        return loadedColors;
    }

    /**
     * Deserializes into the base ColorSet. Every parse or I/O failure is reported only in debug
     * builds and becomes null.
     */
    private ColorSet parseStream(InputStream stream) {
        try {
            return new ObjectMapper().readValue(stream, ColorSet.class);
        } catch (JsonMappingException e) {
            if (AppBuildConfig.debugEnabled) {
                e.printStackTrace();
            }
        } catch (JsonParseException e1) {
            if (AppBuildConfig.debugEnabled) {
                e1.printStackTrace();
            }
        } catch (IOException e1) {
            if (AppBuildConfig.debugEnabled) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    private ColorSet parseFile(File file) {
        try {
            return new ObjectMapper().readValue(file, ColorSet.class);
        } catch (JsonMappingException e) {
            if (AppBuildConfig.debugEnabled) {
                e.printStackTrace();
            }
        } catch (JsonParseException e1) {
            if (AppBuildConfig.debugEnabled) {
                e1.printStackTrace();
            }
        } catch (IOException e1) {
            if (AppBuildConfig.debugEnabled) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * For a non-null stream this never returns null; on a parse failure it returns the defaults
     * alone.
     */
    private CalendarColorSet loadFromStream(Context context, InputStream stream) {
        if (stream != null) {
            CalendarColorSet colorSet = new CalendarColorSet(context);
            ColorSet colorSetJson = parseStream(stream);
            if (colorSetJson != null) {
                colorSet.applyColorSet(context, colorSetJson);
            }
            return colorSet;
        }
        return null;
    }

    private CalendarColorSet loadFromFile(Context context, File file) {
        if (file != null) {
            CalendarColorSet colorSet = new CalendarColorSet(context);
            ColorSet colorSetJson = parseFile(file);
            if (colorSetJson != null) {
                colorSet.applyColorSet(context, colorSetJson);
            }
            return colorSet;
        }
        return null;
    }

    public boolean isPreset() {
        return com.quatefen.sdk_common.model.BackgroundType.PRESET.equals(this.type);
    }

    public boolean isCustom() {
        return this.custom;
    }

    public boolean isNone() {
        return com.quatefen.sdk_common.model.BackgroundType.NULL.equals(this.type);
    }

    /**
     * Requires a non-null source, a non-null equal type and a non-empty equal id; the path is not
     * compared.
     */
    public static boolean matchesSource(ColorSetSource source, com.quatefen.sdk_common.model.BackgroundType type, String id) {
        if (source == null) return false;
        return type != null && type.equals(source.type)
                && !TextUtils.isEmpty(id) && id.equals(source.id);
    }

    /**
     * Both id and path must be non-empty and equal to the set's presetId and sourcePath, which
     * only loadColors sets. A set built directly has null tags and never matches.
     */
    public boolean matchesColorSet(CalendarColorSet colorSet) {
        if (colorSet == null) return false;
        return !TextUtils.isEmpty(id) && id.equals(colorSet.presetId)
                && !TextUtils.isEmpty(path) && path.equals(colorSet.sourcePath);
    }

    /**
     * Joins the result of type.value(), id and path with underscores. For example, id a and path
     * p.json give that value followed by _a_p.json. A null id or path appears as the text null.
     */
    public String toUniqueKey() {
        return type.value() + "_" + id + "_" + path;
    }
}
