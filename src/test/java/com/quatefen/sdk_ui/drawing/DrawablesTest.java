/*
 * Draws drawables in software onto a RasterCanvas and checks pixel colours, so no native graphics
 * are needed. Button cells and day marks are judged by the centre pixel under a given state set,
 * and moon drawables by counting near-white pixels. The photo placeholder is drawn twice and must
 * match. ThemeManager is initialised before each test because the factories take its theme source.
 */
package com.quatefen.sdk_ui.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.widget.ImageView;

import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.view.content.PhotoContentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The drawables draw their states: a button cell follows press, the moon follows its phase.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawablesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().init(app, false);
    }

    @Test
    public void buttonCellFillsWithThePressColorWhilePressed() {
        CalendarColorSet colors = new CalendarColorSet(app);
        colors.button_back_color_press = 0xFF0000FF;
        colors.cell_back_color_selected = 0xFFFF0000;
        Drawable button = DrawableFactory.createCheckableDrawable(app, ThemeManager.getInstance().getThemeSource(),
                colors, null, null, null, false, false, false, false, false, false, false, false);

        // centerOf sets the state before drawing, so each call shows that state alone.
        int normal = centerOf(button, new int[]{android.R.attr.state_enabled});
        int pressed = centerOf(button, new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        assertEquals(0xFF0000FF, pressed);
        assertNotEquals(pressed, normal);
        // Back to normal after the press.
        assertEquals(normal, centerOf(button, new int[]{android.R.attr.state_enabled}));
        // Without a button press colour the selected cell colour is used.
        colors.button_back_color_press = null;
        assertEquals(0xFFFF0000, centerOf(button, new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}));
    }

    @Test
    public void flatButtonWithoutItsBackColorDrawsWhenSelected() {
        // A theme colour set may leave the cancel button's back colour out.
        CalendarColorSet colors = new CalendarColorSet(app);
        colors.button_back_color_cancel = null;
        colors.button_border_color_cancel = 0xFF0000FF;
        Drawable button = DrawableFactory.createCheckableDrawable(app, ThemeManager.getInstance().getThemeSource(),
                colors, null, null, null, false, false, false, true, false, false, true, false);
        // The flat look fills with the border colour at alpha 24.
        assertEquals(0x180000FF, centerOf(button, new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}));
    }

    @Test
    public void squareMarkIsFilledWithTheCellColor() {
        CalendarColorSet colors = new CalendarColorSet(app);
        colors.cell_back_color = 0xFF00FF00;
        Drawable mark = DrawableFactory.createRoundDrawable(app, ThemeManager.getInstance().getThemeSource(),
                colors, DayMarkDrawable.SHAPE_SQUARE, DayMarkDrawable.MARK_NONE, false, true);
        // An unchecked enabled shape is filled at alpha 160.
        assertEquals(Color.argb(160, 0, 255, 0), centerOf(mark, new int[]{android.R.attr.state_enabled}));
    }

    @Test
    public void moonIsLitAtFullMoonAndDarkAtNewMoon() {
        // Months are zero-based as in android.text.format.Time, so month 0 is January; the three
        // days are a week apart.
        int newMoon = litPixels(new MoonPhaseDrawable(julianDay(2024, 0, 11)));
        int firstQuarter = litPixels(new MoonPhaseDrawable(julianDay(2024, 0, 18)));
        int fullMoon = litPixels(new MoonPhaseDrawable(julianDay(2024, 0, 25)));
        assertTrue("new " + newMoon + " < quarter " + firstQuarter, newMoon < firstQuarter);
        assertTrue("quarter " + firstQuarter + " < full " + fullMoon, firstQuarter < fullMoon);
        // Roughly half of the disc is lit at the first quarter.
        assertTrue(firstQuarter > fullMoon / 4 && firstQuarter < fullMoon * 3 / 4);
    }

    @Test
    public void photoPlaceholderIsFilledAgainWhenRedrawn() {
        PhotoContentView photo = PhotoContentView.create(app, true, null, "image/jpeg", null);
        photo.updateContent();
        Drawable placeholder = ((ImageView) photo.findViewWithTag(ResourceIds.ViewIds.content_image_view)).getDrawable();
        // A 40 by 20 draw is read at its middle pixel; non-zero means something was painted over
        // the empty canvas.
        int filled = draw(placeholder, 40, 20).pixel(20, 10);
        assertNotEquals(0, filled);
        assertEquals(filled, draw(placeholder, 40, 20).pixel(20, 10));
    }

    /**
     * Sets the date in UTC, normalises it to epoch millis and converts with offset 0, so the day
     * does not depend on the default zone.
     */
    private static int julianDay(int year, int month, int day) {
        Time t = new Time("UTC");
        t.set(day, month, year);
        return Time.getJulianDay(t.normalize(true), 0);
    }

    private static int centerOf(Drawable d, int[] state) {
        d.setState(state);
        RasterCanvas canvas = draw(d, 100, 60);
        return canvas.pixel(50, 30);
    }

    private static int litPixels(Drawable d) {
        RasterCanvas canvas = draw(d, 64, 64);
        int n = 0;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int c = canvas.pixel(x, y);
                // Only nearly opaque, nearly white pixels count; a fresh canvas holds 0, so
                // untouched pixels never count.
                if (Color.alpha(c) > 200 && Color.red(c) > 230 && Color.green(c) > 230 && Color.blue(c) > 230) {
                    n++;
                }
            }
        }
        return n;
    }

    private static RasterCanvas draw(Drawable d, int w, int h) {
        // A new canvas per draw starts every pixel at 0, so nothing carries over between draws.
        RasterCanvas canvas = new RasterCanvas(w, h);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return canvas;
    }
}
