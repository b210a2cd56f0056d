/*
 * Checks the calendar colour rules under Robolectric, with the test application as context. One
 * test merges a partial ColorSet into a CalendarColorSet and reads colours back by field, by name
 * and by weekday. Another wraps a hand-filled set in ThemeColors, after ThemeManager is
 * initialised, and checks which colour each getter falls back to. The last checks the static
 * colour arithmetic on plain ARGB ints, with no context needed.
 */
package com.quatefen.sdk_ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the colour sets: merging a colour set over the defaults, the fallbacks the views
 * draw with, and the colour arithmetic.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    @Test
    public void colourSetMergesOverTheDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // Built untouched, so its title_color is the default that the merged set must keep.
        CalendarColorSet defaults = new CalendarColorSet(app);
        ColorSet partial = new ColorSet();
        partial.back_color = 0xFF000000;
        partial.title_color_03 = 0xFF00AA00;
        CalendarColorSet merged = new CalendarColorSet(app);
        merged.applyColorSet(app, partial);

        assertEquals(0xFF000000, (int) merged.back_color);
        // A field the set leaves out keeps its default; the border colour is cleared instead.
        assertEquals(defaults.title_color, merged.title_color);
        assertEquals(null, merged.calendar_border_color);
        // getColorByName looks a colour up by its field name, and a name that matches no field
        // gives null rather than throwing.
        assertEquals(Integer.valueOf(0xFF00AA00), merged.getColorByName("title_color_03"));
        assertEquals(null, merged.getColorByName("no_such_color"));
        // Sunday and Saturday get their own colours.
        merged.buildDayColorArrays(app);
        // Indexes run from 0 for Sunday: 0 gives day_number_color_red, 6 gives
        // day_number_color_blue, and a midweek index such as 3 gives day_number_color_base; the
        // arrays exist only once buildDayColorArrays has run.
        assertEquals((int) merged.day_number_color_red, merged.getDayNumberColor(0));
        assertEquals((int) merged.day_number_color_blue, merged.getDayNumberColor(6));
        assertEquals((int) merged.day_number_color_base, merged.getDayNumberColor(3));
    }

    @Test
    public void viewsFallBackToTheNearestColour() {
        Application app = RuntimeEnvironment.getApplication();
        // ThemeColors takes its theme source from the ThemeManager singleton, so the manager is
        // initialised before that source is read.
        ThemeManager.getInstance().init(app, false);
        CalendarColorSet set = new CalendarColorSet(app);
        set.back_color = 0xFF101010;
        set.title_color = 0xFFEEEEEE;
        set.header_back_color = 0xFF224466;
        // Both section colours are null, so the getters must fall back: the section back takes
        // header_back_color, the section border takes line_color, and hasSectionBorderColor
        // reports that no border colour of its own was set.
        set.section_back_color = null;
        set.section_border_color = null;
        set.line_color = 0xFF555555;
        set.title_color_03 = 0xFF00AA00;
        ThemeColors colors = new ThemeColors(ThemeManager.getInstance().getThemeSource(), set);

        assertEquals(0xFF224466, colors.getSectionBackColor());
        assertFalse(colors.hasSectionBorderColor());
        assertEquals(0xFF555555, colors.getSectionBorderColor());
        // Palette index 0 reads title_color and index 3 reads title_color_03; index 11 is expected
        // to come back as title_color as well.
        assertEquals(Integer.valueOf(0xFFEEEEEE), colors.getPaletteColor(0));
        assertEquals(Integer.valueOf(0xFF00AA00), colors.getPaletteColor(3));
        assertEquals(Integer.valueOf(0xFFEEEEEE), colors.getPaletteColor(11));
        assertEquals((int) set.week_header_text_color_red, colors.getSectionWeekTextColor(0));
        // 0xFF101010 counts as dark and 0xFFEEEEEE as light.
        assertTrue(colors.isDark(set.back_color));
        assertFalse(colors.isDark(set.title_color));
        assertTrue(colors.isTitleTinted());
        // No theme asks for transparency, so backgrounds are opaque.
        assertEquals(255, colors.getAlpha());
    }

    @Test
    public void colourArithmetic() {
        // withAlpha replaces only the top byte, so 0x12 becomes 0x80 and the RGB 0x345678 is kept.
        assertEquals(0x80345678, ThemeColors.withAlpha(0x12345678, 0x80));
        // The expected values fit a per-channel weighted average that rounds down, alpha included.
        // Black at weight 8 and white at weight 2 gives 255 × 2 / 10 = 51 = 0x33. Even weights
        // give 255 / 2 = 127 = 0x7F. Opaque and transparent red at 1:1 give alpha 0x7F while red
        // stays 0xFF.
        assertEquals(0xFF333333, ThemeColors.blend(0xFF000000, 0xFFFFFFFF, 8, 2));
        assertEquals(0xFF7F7F7F, ThemeColors.blendEvenly(0xFF000000, 0xFFFFFFFF));
        assertEquals(0x7FFF0000, ThemeColors.blend(0xFFFF0000, 0x00FF0000, 1, 1));
    }
}
