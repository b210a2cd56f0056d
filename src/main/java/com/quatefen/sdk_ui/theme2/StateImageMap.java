/*
 * Maps integer state codes to images loaded from StateImage items. Only present images are stored.
 * Maps can be copied or merged, and each getter looks up one fixed code.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_common.market.content.item.StateImage;
import com.quatefen.sdk_ui.theme.FontResource;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 状態画像定義
 */
public class StateImageMap implements StateImages {
    /**
     * The getters read code 0 for fixed, 1 for focused, 2 for pressed, 4 for selected, 5 for
     * checked and 6 for disabled. A missing code yields null.
     */
    private final Map<Integer, FontResource> states = new HashMap<Integer, FontResource>();
    public StateImageMap(File themePath, List<StateImage> items) {
        for(StateImage item : items) {
            FontResource image = new FontResource(themePath, item.image, ImageSlot.FIX);
            if(image.isPresent()) {
                // A later item with the same state code replaces an earlier one.
                states.put(item.states, image);
            }
        }
    }
    /**
     * A null source leaves the map empty.
     */
    public StateImageMap(StateImageMap bg) {
        if(bg == null) {
            return;
        }
        this.states.putAll(bg.states);
    }
    /**
     * Entries from bg overwrite this map's entries that share a code. Codes present only in this
     * map are kept.
     */
    public void merge(StateImageMap bg) {
        if(bg == null) {
            return;
        }
        this.states.putAll(bg.states);
    }
    /**
     * False when no item had a present image.
     */
    public boolean hasStates() {
        return this.states.size() > 0;
    }
    @Override
    public FontResource getFixed() {
        return this.states.get(0);
    }
    @Override
    public FontResource getPressed() {
        return this.states.get(2);
    }
    @Override
    public FontResource getFocused() {
        return this.states.get(1);
    }
    @Override
    public FontResource getSelected() {
        return this.states.get(4);
    }
    @Override
    public FontResource getChecked() {
        return this.states.get(5);
    }
    @Override
    public FontResource getDisabled() {
        return this.states.get(6);
    }
}
