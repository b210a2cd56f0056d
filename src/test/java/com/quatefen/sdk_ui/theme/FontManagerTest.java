/*
 * Sets up a user font on disk under the app's files directory: a directory named by the font key,
 * a json holding its display name for the default language, and a ttf copied from the test assets.
 * It then initialises the FontManager singleton and checks lookup by name and by key, the display
 * names, and that getTypeface loads the primary source of both a preset font and the user font.
 */
package com.quatefen.sdk_ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quatefen.sdk_common.model.CoverType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fonts load by name: the preset list with its font files, and a font the user added.
 */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    @Test
    public void presetAndUserFontsLoadByName() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // A font the user added: its directory name is the key, the json gives its name.
        File dir = new File(app.getFilesDir(), "quatefen/font/res/myfont");
        dir.mkdirs();
        // The name carries the default language code, so under "en" it is myfont.en.json.
        write(new File(dir, "myfont." + Locale.getDefault().getLanguage() + ".json"), "{\"name\":\"My Font\"}");
        // Copies a real font from the test assets so that loading the typeface can succeed.
        copyAsset(app, "fonts/NotoSerif.ttf", new File(dir, "myfont.ttf"));

        FontManager fm = FontManager.getInstance();
        // Runs after the files are written; the test expects the user font in the list from then
        // on.
        fm.init(app, null);

        // The system font comes first and is the default.
        assertTrue(fm.getDefaultFont().isSystemDefault());
        // The empty id names the system font.
        assertEquals("System font", fm.getFontName(""));

        FontSpec serif = fm.findFont(CoverType.PRESET, "NotoSerif");
        assertNotNull(serif);
        assertEquals("NotoSerif", fm.getDisplayName(serif));
        assertEquals("Azuki", fm.getFontName("azuki"));
        // An unknown name gives an empty string here, while findFont gives null for it.
        assertEquals("", fm.getFontName("nosuchfont"));
        assertEquals(serif, fm.findFontById(serif.getKey()));
        // Loading happens on getTypeface; isLoaded is checked only after it.
        serif.getTypeface(app);
        assertTrue("preset font file loaded", serif.primarySource.isLoaded());

        FontSpec mine = fm.findFont(CoverType.PRESET, "myfont");
        assertNotNull(mine);
        assertEquals("My Font", fm.getDisplayName(mine));
        mine.getTypeface(app);
        assertTrue("user font file loaded", mine.primarySource.isLoaded());

        // A name the list does not have is no font.
        assertNull(fm.findFont(CoverType.PRESET, "nosuchfont"));
        assertFalse(FontSpec.createNone("none").isSameFontAs(serif));
    }

    private static void copyAsset(Application app, String path, File to) throws IOException {
        try (InputStream in = app.getAssets().open(path); FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, so the loop stops there; each pass writes only the
            // n bytes read.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
