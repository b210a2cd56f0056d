package com.quatefen.open.base;

import android.app.Activity;
import android.content.Intent;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.lock.LockManager;
import com.quatefen.open.lock.StartupLockActivity;
import com.quatefen.sdk_ui.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base activity binds the theme for the screen and, with the start-up lock on and no session,
 * puts the lock screen in front; cancelling the lock closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivitiesTest {

    @Test
    public void screenWithoutLockBindsTheThemeAndStaysOpen() {
        LockManager.getInstance().disableStartupLock();
        ScreenHostActivity screen = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        // The theme is ready for the screen's views to read.
        assertNotNull(ThemeManager.getInstance().getThemeSource().getPaletteHolder());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void lockedStartShowsTheLockScreenAndCancelClosesTheScreen() {
        LockManager lock = LockManager.getInstance();
        lock.enableStartupLock();
        lock.startSession();
        ActivityController<ScreenHostActivity> controller = Robolectric.buildActivity(ScreenHostActivity.class).setup();
        ScreenHostActivity screen = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the lock screen is asked for", request);
        assertEquals(StartupLockActivity.class.getName(), request.intent.getComponent().getClassName());

        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(screen.isFinishing());
        // Leaving the task root ends the cancelled start, so the next start asks again.
        controller.pause().stop().destroy();
        lock.disableStartupLock();
    }
}
