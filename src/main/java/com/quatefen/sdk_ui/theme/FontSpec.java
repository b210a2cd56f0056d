/*
 * Describes one font choice as an immutable value: its kind (preset, custom or unset), key,
 * display name, asset path, rendering tweaks, and up to two FontSource objects, regular and bold.
 * Static factories fix the kind and the synthesizeBold flag. A single constructor then copies the
 * fields and pushes the fromAssets flag into each FontSource. Identity checks treat any preset
 * with an empty or "system" key as the system default. getTypeface and getBoldTypeface have the
 * sources load lazily, with bold falling back to regular and regular falling back to the platform
 * default.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.model.CoverType;

import java.io.File;

/**
 * フォント情報を保持するエントリクラス
 *
 */
public class FontSpec {
    /** フォントタイプ */
    public final CoverType type;
    /** フォント識別キー */
    public final String key;
    /** パス */
    public final String assetPath;
    /** アセットか */
    public final boolean fromAssets;
    /** 表示名 */
    public final String displayName;
    /** 標準フォント */
    public final FontSource primarySource;
    /** ボールドフォント */
    public final FontSource boldSource;
    /** Xオフセット */
    public final Float offsetX;
    /** Yオフセット */
    public final Float offsetY;
    /** 色指定 */
    public final Integer color;
    /** 影の半径 */
    public final Float shadowRadius;
    /** 文字の倍率 (未指定の場合は1) */
    public final Float textScale;
    /** ボールド調整 */
    public final boolean synthesizeBold;
    /** ボールド指定 (プリセットの bold 属性) */
    public final boolean bold;

    /**
     * プリセットフォント情報
     */
    public static FontSpec createPreset(String key, String displayName, FontSource primarySource, FontSource boldSource, String assetPath, boolean fromAssets, boolean bold, Float offsetX, Float offsetY, Float shadowRadius, Float textScale, Integer color) {
        // Preset without synthesized bold; only createBoldPreset sets synthesizeBold to true.
        return new FontSpec(CoverType.PRESET, key, displayName, primarySource, boldSource, assetPath, fromAssets, false, bold, offsetX, offsetY, shadowRadius, textScale, color);
    }

    /**
     * ボールドプリセットフォント情報
     */
    public static FontSpec createBoldPreset(String key, String displayName, FontSource primarySource, FontSource boldSource, String assetPath, boolean fromAssets, boolean bold, Float offsetX, Float offsetY, Float shadowRadius, Float textScale, Integer color) {
        return new FontSpec(CoverType.PRESET, key, displayName, primarySource, boldSource, assetPath, fromAssets, true, bold, offsetX, offsetY, shadowRadius, textScale, color);
    }

    /**
     * カスタムフォント情報
     */
    @Deprecated
    public static FontSpec createCustom(String key, String displayName, FontSource primarySource, FontSource boldSource, boolean synthesizeBold, boolean bold) {
        // Custom fonts never come from assets and carry no asset path, offsets, shadow or color;
        // the constructor still sets textScale to 1.
        return new FontSpec(CoverType.CUSTOM, key, displayName, primarySource, boldSource, null, false, synthesizeBold, bold, null, null, null, null, null);
    }

    /**
     * 未設定を示すフォント情報
     */
    public static FontSpec createNone(String displayName) {
        // NULL kind with a null key, so isSystemDefault is false and isSameFontAs can never match
        // it by key.
        return new FontSpec(CoverType.NULL, null, displayName, null, null, null, false, false, false, null, null, null, null, null);
    }

    /**
     * デフォルトフォント情報
     */
    public static FontSpec createDefault() {
        // Preset with a null key, which isSystemFont treats as the system default.
        return new FontSpec(CoverType.PRESET, null, "", null, null, null, false, false, false, null, null, null, null, null);
    }

    private FontSpec() {
        // Unlike the factories, this constructor sets both offsets to 0 rather than null.
        this(CoverType.NULL, null, "", null, null, null, false, false, false, 0.0f, 0.0f, null, null, null);
    }

    private FontSpec(CoverType type, String key, String displayName, FontSource primarySource, FontSource boldSource, String assetPath, boolean fromAssets, boolean synthesizeBold, boolean bold, Float offsetX, Float offsetY, Float shadowRadius, Float textScale, Integer color) {
        this.type = type;
        this.key = key;
        this.displayName = displayName;
        // setFromAssets changes and returns the same FontSource, so a source shared by two specs
        // keeps the fromAssets flag of whichever spec was built last.
        this.primarySource = primarySource == null ? null : primarySource.setFromAssets(fromAssets);
        this.boldSource = boldSource == null ? null : boldSource.setFromAssets(fromAssets);
        this.assetPath = assetPath;
        this.fromAssets = fromAssets;
        this.synthesizeBold = synthesizeBold;
        this.bold = bold;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.shadowRadius = shadowRadius;
        // A null scale becomes 1, so textScale is never null, while the other Float fields stay
        // null when unspecified.
        this.textScale = textScale == null ? 1f : textScale;
        this.color = color;
    }

    /**
     * システムデフォルトのフォント識別キーかどうかを判定する。
     *
     * @return  システムデフォルトのフォントの場合、true
     */
    public boolean isSystemDefault() {
        return isSystemFont(type, key);
    }

    public static boolean isSystemFont(CoverType type, String key) {
        // Example: (PRESET, null), (PRESET, "") and (PRESET, "system") are system fonts; (CUSTOM,
        // "system") and (PRESET, "serif") are not.
        return CoverType.PRESET.equals(type) && (TextUtils.isEmpty(key) || "system".equals(key));
    }

    public boolean isPreset() {
        return CoverType.PRESET.equals(type);
    }

    /**
     * システムのデフォルトタイプフェイスを取得する。
     *
     * @return  システムのデフォルトタイプフェイス
     */
    public static Typeface getSystemTypeface() {
        return Typeface.defaultFromStyle(Typeface.NORMAL);
    }

    /**
     * 同じフォントかどうかを判定する。
     *
     * @param other 別のフォント
     * @return  同じ場合にtrue
     */
    public boolean isSameFontAs(FontSpec other) {
        if (other == null) {
            return false;
        }
        // Two system defaults match even when one key is null and the other is "system". Otherwise
        // the kind and a non-empty key must both be equal, so two specs with null keys never
        // match.
        if (isSystemDefault() && other.isSystemDefault()) {
            return true;
        }
        return type != null && type.equals(other.type)
                && !TextUtils.isEmpty(key) && key.equals(other.key);
    }

    /**
     * 同じフォントかどうかを判定する。
     *
     * @param other 別のフォント
     * @param type カバータイプ
     * @param key キー
     * @return  同じ場合にtrue
     */
    public static boolean isSameFont(FontSpec other, CoverType type, String key) {
        if (other == null) {
            return false;
        }
        // Same rule as isSameFontAs, with the first side given as a bare kind and key.
        if (isSystemFont(type, key) && other.isSystemDefault()) {
            return true;
        }
        return type != null && type.equals(other.type)
                && !TextUtils.isEmpty(key) && key.equals(other.key);
    }

    public Typeface getTypeface(Context context) {
        // A missing source, a failed load and a missing file all end at the platform's normal
        // default typeface, so this never returns null.
        Typeface typeface = primarySource != null ? primarySource.loadTypeface(context) : null;
        if (typeface == null) {
            typeface = getSystemTypeface();
        }
        return typeface;
    }

    public Typeface getBoldTypeface(Context context) {
        Typeface typeface = boldSource != null ? boldSource.loadTypeface(context) : null;
        // Falls back to the regular typeface, which in turn falls back to the system default.
        return typeface != null ? typeface : getTypeface(context);
    }

    /**
     * フォント識別キーを取得する。
     * @return フォント識別キー
     */
    public String getKey() {
        // A null key is appended as the text "null", and a null type throws here.
        return type.value() + "_" + key;
    }

    /**
     * Loads and caches one typeface from a path, read through the AssetManager or from the file
     * system according to the flag that FontSpec sets.
     */
    public static class FontSource {
        /** パス */
        public final String path;
        /** Typeface */
        private Typeface typeface;
        /** アセットを使う */
        private boolean fromAssets;

        public FontSource(File file) {
            this.path = file.getAbsolutePath();
        }

        public FontSource(String path) {
            this.path = path;
        }

        public Typeface loadTypeface(Context context) {
            // Only a successful load is cached; after a failure typeface stays null, so every
            // later call tries again.
            if (typeface == null && !TextUtils.isEmpty(path)) {
                if (fromAssets) {
                    AssetManager am = context.getAssets();
                    try {
                        typeface = Typeface.createFromAsset(am, path);
                    } catch (Exception e) {
                        // Asset load failures are swallowed and leave typeface null; the stack
                        // trace is printed only in debug builds.
                        if (AppBuildConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                } else if (new File(path).exists()) {
                    typeface = Typeface.createFromFile(path);
                }
            }
            return typeface;
        }

        public boolean isLoaded() {
            return typeface != null;
        }

        /**
         * Private and returns this, so the FontSpec constructor can set the flag inline while
         * assigning its field.
         */
        private FontSource setFromAssets(boolean fromAssets) {
            this.fromAssets = fromAssets;
            return this;
        }
    }
}
