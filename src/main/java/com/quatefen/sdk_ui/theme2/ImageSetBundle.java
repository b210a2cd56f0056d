/*
 * Builds a page background from a PageStyle by wrapping its header, footer and body entries
 * against the theme directory. Each part is kept only if it passes its own completeness check and
 * is null otherwise, so callers must null-check every getter result.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_common.market.content.item.PageStyle;

import java.io.File;

/**
 * 背景
 */
public class ImageSetBundle implements MarkerImages {
    private final ShortLongImageSet header;
    private final ShortLongImageSet footer;
    private final TripleImageSet body;
    public ImageSetBundle(File themePath, PageStyle bg) {
        ShortLongImageSet header = bg.header == null ? null : new ShortLongImageSet(themePath, bg.header);
        this.header = (header == null || !header.hasBasicSet()) ? null: header;

        ShortLongImageSet footer = bg.footer == null ? null : new ShortLongImageSet(themePath, bg.footer);
        // The footer uses the stricter hasFullSet check, so without a tile it also needs yShort,
        // unlike the header above.
        this.footer = (footer == null || !footer.hasFullSet()) ? null: footer;

        TripleImageSet body = bg.body == null ? null : new TripleImageSet(themePath, bg.body);
        this.body = (body == null || !body.isValid()) ? null : body;
    }
    public ShortLongImageSet getHeader() {
        return header;
    }
    public ShortLongImageSet getFooter() {
        return footer;
    }
    public TripleImageSet getBody() {
        return body;
    }
    /**
     * Validity lives in the individual parts, which are already null when incomplete.
     */
    public boolean isValid() {
        // 常に有効
        return true;
    }
}
