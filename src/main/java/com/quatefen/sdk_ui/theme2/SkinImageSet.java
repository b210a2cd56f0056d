/*
 * Skin background with short and large horizontal images, a short vertical image and a tile,
 * loaded from the content model's ResponsiveImages. Images missing from the source or not present
 * are stored as null. A copy constructor duplicates another set, and two checks of different
 * strictness report whether enough images exist.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_ui.theme.FontResource;

import java.io.File;

/**
 * スキン用画像
 */
public class SkinImageSet implements ResponsiveImages {
    private final FontResource xShort;
    private final FontResource xLarge;
    private final FontResource yShort;
    private final FontResource tile;
    /**
     * The parameter type is fully qualified because its simple name clashes with the
     * ResponsiveImages interface this class implements.
     */
    public SkinImageSet(File themePath, com.quatefen.sdk_common.market.content.item.ResponsiveImages images) {
        FontResource xShort = images.xshort == null ? null : new FontResource(themePath, images.xshort, ImageSlot.X_SHORT);
        this.xShort = (xShort == null || !xShort.isPresent())? null: xShort;
        FontResource xLarge = images.xlarge == null ? null : new FontResource(themePath, images.xlarge, ImageSlot.X_LONG);
        this.xLarge = (xLarge == null || !xLarge.isPresent()) ? null : xLarge;
        FontResource yShort = images.yshort == null ? null : new FontResource(themePath, images.yshort, ImageSlot.Y_SHORT);
        this.yShort = (yShort == null || !yShort.isPresent()) ? null : yShort;
        FontResource tile = images.tile == null ? null : new FontResource(themePath, images.tile, ImageSlot.TILE);
        this.tile = (tile == null || !tile.isPresent()) ? null : tile;
    }
    /**
     * Copies the four references, so both sets share the same resource objects. A null source
     * yields a set whose getters all return null.
     */
    public SkinImageSet(SkinImageSet bg) {
        this.xShort = bg == null ? null : bg.getXShort();
        this.xLarge = bg == null ? null : bg.getXLarge();
        this.yShort = bg == null ? null : bg.getYShort();
        this.tile = bg == null ? null : bg.getTile();
    }

    /**
     * True when a tile exists, or when both xShort and xLarge exist. yShort does not matter.
     */
    public boolean hasBasicImages() {
        return (this.tile != null && this.tile.isPresent()) || (this.xShort != null && this.xShort.isPresent() && this.xLarge != null && this.xLarge.isPresent());
    }

    /**
     * Without a tile, all three of xShort, xLarge and yShort are required. For example, xShort
     * plus xLarge alone passes hasBasicImages but fails here.
     */
    public boolean hasFullImages() {
        return (this.tile != null && this.tile.isPresent()) || (this.xShort != null && this.xShort.isPresent() && this.xLarge != null && this.xLarge.isPresent() && this.yShort != null && this.yShort.isPresent());
    }
    @Override
    public FontResource getXShort() {
        return xShort;
    }
    @Override
    public FontResource getXLarge() {
        return xLarge;
    }
    @Override
    public FontResource getYShort() {
        return yShort;
    }
    @Override
    public FontResource getTile() {
        return tile;
    }
}
