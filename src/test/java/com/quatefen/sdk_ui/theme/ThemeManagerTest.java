package com.quatefen.sdk_ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatefen.sdk_common.model.BackgroundType;
import com.quatefen.sdk_db.QuatefenContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The theme state behind every screen: the built-in colour sets, a downloaded theme package read
 * from its files, and the rules that pick the colour set and fixed settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
    private Application app;
    private ThemeManager tm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tm = ThemeManager.getInstance();
        // As the application starts it: colour sets and fonts are loaded too.
        tm.init(app, true);
        reset();
    }

    @After
    public void reset() {
        tm.resetThemeProvider();
        tm.resetTheme();
        tm.clearColorSet();
        tm.clearFont();
    }

    @Test
    public void builtInColorSetsLoadFromTheListAndTheirFiles() {
        ColorSetManager csm = ColorSetManager.getInstance();
        assertEquals(7, csm.getColorsets().size());
        ColorSetSource def = csm.getDefaultColorset();
        assertEquals("pasonacolor", def.id);
        assertEquals("Black", csm.getLocalizedName("black"));

        ColorSetSource black = csm.findColorset(BackgroundType.PRESET, "black");
        CalendarColorSet colors = black.loadColors(app);
        assertNotNull("colour set file of the preset", colors);
        assertEquals(0xFF1E1E1E, (int) colors.back_color);
        assertTrue(black.matchesColorSet(colors));
        assertFalse(def.matchesColorSet(colors));
        assertSame(black, csm.findColorsetById(black.toUniqueKey()));

        // The chosen colour set is what the screens draw with.
        tm.setColorSet(colors);
        assertEquals(0xFF1E1E1E, (int) tm.getColorSet().back_color);
        assertEquals(0xFF1E1E1E, tm.getColorSetHolder().getBackColor());
    }

    @Test
    public void downloadedThemeIsReadFromItsPackageAndRanksBelowAChosenColorSet() throws IOException {
        ThemeSource2 source = themePackage("night");

        // Without a theme the built-in default colours are used.
        assertFalse(tm.hasTheme());
        int plainBack = tm.getColorSet().back_color;

        tm.setThemeFromSource(source, new LightThemeFactory(), dirOf("night"));
        assertTrue(tm.hasTheme());
        ThemeSource ts = tm.getThemeSource();
        assertEquals(0xFF102030, (int) tm.getColorSet().back_color);
        assertEquals(0xFFF0F0F0, (int) tm.getColorSet().title_color);
        assertTrue(ts.isColorSetFromTheme());
        // The package fixes the colour set but not the font.
        assertTrue(ts.isHighlighted());
        assertFalse(ts.isOutlined());
        // Background transparency 20% of the body image is the calendar alpha (51 of 255).
        assertEquals(Integer.valueOf(51), ts.getColorId());
        assertEquals(51, tm.getColorSetHolder().getAlpha());

        // A colour set the user chose ranks above the overlay theme ...
        CalendarColorSet mine = new CalendarColorSet(app);
        mine.back_color = 0xFF00FF00;
        tm.setColorSet(mine);
        assertEquals(0xFF00FF00, (int) tm.getColorSet().back_color);
        assertFalse(ts.isColorSetFromTheme());

        // ... but a bound theme ranks above it, until it is unbound.
        tm.setThemeProvider(new ThemeManager2(app, themePackage("bound"), dirOf("bound")));
        assertEquals(0xFF405060, (int) tm.getColorSet().back_color);
        tm.resetThemeProvider();
        assertEquals(0xFF00FF00, (int) tm.getColorSet().back_color);

        tm.clearColorSet();
        assertEquals(0xFF102030, (int) tm.getColorSet().back_color);
        tm.resetTheme();
        assertFalse(tm.hasTheme());
        assertEquals(plainBack, (int) tm.getColorSet().back_color);
    }

    @Test
    public void calendarStyleThemeReadsItsPresetColorSet() {
        QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
        calendar.type = com.quatefen.sdk_common.model.SourceType.QUATEFEN_CALENDARS.value();
        calendar.extension = "{\"style\":{\"colorSet\":{\"type\":\"" + BackgroundType.PRESET.value() + "\",\"id\":\"aqua\"}}}";
        FontLoadListener theme = new LightThemeFactory().createLightStyle(app, calendar, dirOf("calendar"));
        assertNotNull(theme);
        assertTrue(theme.hasColorSet());
        assertEquals(0xFFEFFAFC, (int) theme.getColorSetEntry(null, null, null, null).back_color);

        // A calendar without a style makes no theme.
        calendar.extension = "{}";
        assertEquals(null, new LightThemeFactory().createLightStyle(app, calendar, dirOf("calendar")));
    }

    @Test
    public void calendarStyleThemeReadsItsCustomColorSetOnceDownloaded() throws IOException {
        QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
        calendar.type = com.quatefen.sdk_common.model.SourceType.QUATEFEN_CALENDARS.value();
        calendar.extension = "{\"style\":{\"colorSet\":{\"type\":\"" + BackgroundType.CUSTOM.value() + "\",\"id\":\"http://127.0.0.1:1/colors.json\"}}}";
        CalendarBackgroundProvider theme = (CalendarBackgroundProvider) new LightThemeFactory().createLightStyle(app, calendar, dirOf("custom"));
        File file = theme.getCacheFile("http://127.0.0.1:1/colors.json");
        file.delete();
        // Before the download ends the defaults are shown ...
        assertEquals(new CalendarColorSet(app).back_color, theme.getColorSetEntry(null, null, null, null).back_color);
        // ... and the downloaded colours once the file is there.
        write(file, "{\"back_color\":\"102030\"}");
        assertEquals(0xFF102030, (int) theme.getColorSetEntry(null, null, null, null).back_color);
    }

    /** A theme package as the download leaves it: package.json, a colour set file and an image. */
    private ThemeSource2 themePackage(final String name) throws IOException {
        File root = dirOf(name).getCacheDir();
        String back = "night".equals(name) ? "102030" : "405060";
        write(new File(root, "package.json"), "{\"properties\":{\"fixedPreferences\":[\"colorSet\"]},"
                + "\"calImages\":{\"free\":[{\"colorSet\":\"" + name + ".json\",\"body\":{"
                + "\"x\":{\"path\":\"bg.png\",\"transparency\":20},\"y\":{\"path\":\"bg.png\",\"transparency\":20}}}]}}");
        write(new File(root, "colorsets/" + name + ".json"), "{\"back_color\":\"" + back + "\",\"title_color\":\"F0F0F0\"}");
        write(new File(root, "theme_res/images/bg.png"), "png");
        return new ThemeSource2() {
            @Override
            public String getThemeId() {
                return name;
            }

            @Override
            public String getThemeName() {
                return name;
            }

            @Override
            public String getThemeUrl() {
                // Already downloaded: nothing to fetch.
                return null;
            }

            @Override
            public QuatefenContract.Calendar getCalendar() {
                return null;
            }
        };
    }

    private CacheDirProvider dirOf(String name) {
        final File dir = new File(app.getCacheDir(), "themes/" + name);
        return new CacheDirProvider() {
            @Override
            public File getCacheDir() {
                return dir;
            }
        };
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
