/*
 * Holds a theme's color set name and its header, body and cover decorations, each built from
 * Appearance against the theme directory. A decoration is kept only when LongImageSet.isValid
 * accepts it and is null otherwise, so getters can return null.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_common.market.content.item.Appearance;

import java.io.File;

/**
 * テーマ装飾
 */
public class ThemeStyle {
    private final String colorSet;
    private final LongImageSet header;
    private final LongImageSet body;
    private final LongImageSet cover;
    public ThemeStyle(File themePath, Appearance appearance) {
        // The color set string is stored unchecked and may be null.
        this.colorSet = appearance.colorSet;

        LongImageSet header = appearance.header == null ? null : new LongImageSet(themePath, appearance.header);
        this.header = (header == null || !header.isValid()) ? null: header;

        LongImageSet body = appearance.body == null ? null : new LongImageSet(themePath, appearance.body);
        this.body = (body == null || !body.isValid()) ? null: body;

        LongImageSet cover = appearance.cover == null ? null : new LongImageSet(themePath, appearance.cover);
        this.cover = (cover == null || !cover.isValid()) ? null: cover;
    }
    public String getColorSet() {
        return colorSet;
    }
    public LongImageSet getHeader() {
        return header;
    }
    public LongImageSet getBody() {
        return body;
    }
    public LongImageSet getCover() {
        return cover;
    }
    /**
     * The constructor keeps body only when it is valid, so this is true exactly when a valid body
     * was supplied.
     */
    public boolean hasBody() {
        return this.body != null && this.body.isValid();
    }
}
