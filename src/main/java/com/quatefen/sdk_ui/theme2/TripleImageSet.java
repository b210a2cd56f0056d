/*
 * Loads a horizontal long image, a vertical long image and a tile from a BackgroundSet, resolved
 * against the theme directory. Any image missing from the source or not present is stored as null.
 * ImageSetBundle keeps the set as a page body only when isValid accepts it.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_common.market.content.item.BackgroundSet;
import com.quatefen.sdk_ui.theme.FontResource;

import java.io.File;

/**
 * 3象限用画像
 */
public class TripleImageSet implements TripleImages {
    private final FontResource xLong;
    private final FontResource yLong;
    private final FontResource tile;
    public TripleImageSet(File themePath, BackgroundSet images) {
        FontResource xLong = images.x == null ? null : new FontResource(themePath, images.x, ImageSlot.X_LONG);
        // After filtering, every field holds either null or a present resource.
        this.xLong = (xLong == null || !xLong.isPresent()) ? null : xLong;
        FontResource yLong = images.y == null ? null : new FontResource(themePath, images.y, ImageSlot.Y_LONG);
        this.yLong = (yLong == null || !yLong.isPresent()) ? null : yLong;
        FontResource tile = images.tile == null ? null : new FontResource(themePath, images.tile, ImageSlot.TILE);
        this.tile = (tile == null || !tile.isPresent())? null: tile;
    }
    /**
     * Valid when a tile exists, or when both xLong and yLong exist. For example, yLong alone
     * without a tile is invalid.
     */
    public boolean isValid() {
        return (this.tile != null && this.tile.isPresent()) || ((this.xLong != null && this.xLong.isPresent()) && (this.yLong != null && this.yLong.isPresent()));
    }
    @Override
    public FontResource getXLong() {
        return xLong;
    }
    @Override
    public FontResource getYLong() {
        return yLong;
    }
    @Override
    public FontResource getTile() {
        return tile;
    }
}
