/*
 * Maps layout sizes to codes 0 to 2 and derives from each a scale factor and a minimum height in
 * pixels; unknown input resolves to MEDIUM throughout.
 */
package com.quatefen.open.define;

import com.quatefen.sdk_ui.util.DimensionConverter;

/**
 * レイアウトサイズ
 */
public enum LayoutSize {
    /** 小 */
    SMALL(0),
    /** 中 */
    MEDIUM(1),
    /** 大 */
    LARGE(2);
    private final Integer code;

    private LayoutSize(Integer size) {
        this.code = size;
    }

    public static LayoutSize valueOfSelf(Integer mode) {
        for (LayoutSize val : values()) {
            if (val.code.equals(mode)) {
                return val;
            }
        }
        // Unmatched codes default to MEDIUM; 9 gives MEDIUM.
        return MEDIUM;
    }

    public static LayoutSize valueOfSelf(String mode) {
        try {
            Integer zoom = Integer.valueOf(mode);
            return valueOfSelf(zoom);
        } catch (NumberFormatException e) {
            return MEDIUM;
        }
    }

    /**
     * SMALL gives 0.8 and LARGE gives 1.3, while MEDIUM and the default branch give 1.0.
     */
    public float getScale() {
        switch (this) {
            case SMALL:
                return 0.8f;
            case MEDIUM:
                return 1.0f;
            case LARGE:
                return 1.3f;
            default:
                return 1.0f;
        }
    }

    /**
     * Heights are 36, 44 and 50 dp, converted by the given converter and then truncated toward
     * zero by the int cast.
     */
    public int getMinHeight(DimensionConverter dimension) {
        switch (this) {
            case SMALL:
                return (int)dimension.dpToPx(36f);
            case MEDIUM:
                return (int)dimension.dpToPx(44f);
            case LARGE:
                return (int)dimension.dpToPx(50f);
            default:
                return (int)dimension.dpToPx(44f);
        }
    }

    /**
     * The int is boxed for the lookup, so getScale(2) gives 1.3f and an unlisted size such as 7
     * gives MEDIUM's 1.0f.
     */
    public static float getScale(int size) {
        return valueOfSelf(size).getScale();
    }

    public Integer value() {
        return code;
    }
}
