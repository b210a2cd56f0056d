/*
 * Turns IconLink records into link entries. Each entry pairs the url and text with an icon
 * resolved against the theme directory in the given color mode.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_common.market.content.item.IconLink;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_ui.theme.BackgroundImageSpec;
import com.quatefen.sdk_ui.theme.FontFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * リンク定義
 */
public class LinkList implements LinkSource {
    private final List<BackgroundImageSpec> items = new ArrayList<BackgroundImageSpec>();
    public LinkList(File themePath, List<IconLink> links, ColorSetMode colorSetMode) {
        for(IconLink link : links) {
            BackgroundImageSpec spec = new BackgroundImageSpec(link.url, link.text, new FontFile(themePath, link.icon, colorSetMode));
            // Entries that fail BackgroundImageSpec validation are dropped. Positions therefore
            // index the kept entries, not the input list.
            if(spec.isValid()) {
                this.items.add(spec);
            }
        }
    }
    @Override
    public int size() {
        return this.items.size();
    }
    @Override
    public BackgroundImageSpec get(int position) {
        // An out-of-range position returns null instead of throwing.
        if(position < 0 || position >= this.items.size()) {
            return null;
        }
        return this.items.get(position);
    }
}
