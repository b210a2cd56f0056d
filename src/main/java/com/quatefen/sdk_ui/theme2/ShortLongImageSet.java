/*
 * Loads short and large horizontal images, a short vertical image and a tile from BackgroundSizes,
 * resolved against the theme directory. Any image missing from the source or not present is stored
 * as null. Two completeness checks of different strictness let ImageSetBundle accept a header with
 * fewer images than a footer.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_common.market.content.item.BackgroundSizes;
import com.quatefen.sdk_ui.theme.FontResource;

import java.io.File;

/**
 * 短長画像セット
 */
public class ShortLongImageSet implements QuadrantImages {
    private final FontResource xShort;
    private final FontResource xLarge;
    private final FontResource yShort;
    private final FontResource tile;
    public ShortLongImageSet(File themePath, BackgroundSizes images) {
        FontResource xShort = images.xshort == null ? null : new FontResource(themePath, images.xshort, ImageSlot.X_SHORT);
        // A null or non-present image becomes null, so getters return either null or a present
        // resource.
        this.xShort = (xShort == null || !xShort.isPresent()) ? null: xShort;
        // xlarge is loaded into the X_LONG slot, because there is no separate large slot.
        FontResource xLarge = images.xlarge == null ? null : new FontResource(themePath, images.xlarge, ImageSlot.X_LONG);
        this.xLarge = (xLarge == null || !xLarge.isPresent()) ? null: xLarge;
        FontResource yShort = images.yshort == null ? null : new FontResource(themePath, images.yshort, ImageSlot.Y_SHORT);
        this.yShort = (yShort == null || !yShort.isPresent()) ? null: yShort;
        FontResource tile = images.tile == null ? null : new FontResource(themePath, images.tile, ImageSlot.TILE);
        this.tile = (tile == null || !tile.isPresent())? null: tile;
    }
    /**
     * True when a tile exists, or when both xShort and xLarge exist. yShort is ignored here.
     */
    public boolean hasBasicSet() {
        return (this.tile != null && this.tile.isPresent()) || (this.xShort != null && this.xShort.isPresent() && this.xLarge != null && this.xLarge.isPresent());
    }
    /**
     * Stricter than hasBasicSet. Without a tile, xShort, xLarge and yShort must all exist. For
     * example, a set with only xShort and xLarge passes hasBasicSet but fails here.
     */
    public boolean hasFullSet() {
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
