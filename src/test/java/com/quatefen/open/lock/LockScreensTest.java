package com.quatefen.open.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * J7: a passcode is set on the lock settings screen, asked for at start-up, refused when wrong,
 * and (billing being unpaid, so the premium lock has expired) cleared when right.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    private static final int[] KEYS = {R.id.key_zero, R.id.key_one, R.id.key_two, R.id.key_three, R.id.key_four,
            R.id.key_five, R.id.key_six, R.id.key_seven, R.id.key_eight, R.id.key_nine};

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the passcode screen the settings screen asked for and hands its result back. */
    private static void answer(FragmentActivity settings, String digits, int expectedMode) {
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(expectedMode, request.intent.getIntExtra("arg_mode", -1));
        LockPasswordActivity passcode = Robolectric.buildActivity(LockPasswordActivity.class, request.intent).setup().get();
        type(passcode, digits);
        assertTrue(passcode.isFinishing());
        shadowOf(settings).receiveResult(request.intent, shadowOf(passcode).getResultCode(), shadowOf(passcode).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void passcodeIsSetThenAskedAtStartupRefusedWhenWrongAndCleared() {
        LockManager lock = LockManager.getInstance();
        lock.clearPassword();
        assertFalse(lock.hasPassword());

        // set: code, then the same code again
        FragmentActivity settings = Robolectric.buildActivity(LockSettingsActivity.class, new Intent()).setup().get();
        settings.findViewById(R.id.password).performClick();
        answer(settings, "2580", 1);
        answer(settings, "2580", 2);
        assertEquals(lock.encryptPassword("2580"), lock.getPassword());

        // asked at start-up: the next app screen that comes up asks for the passcode first
        lock.enableStartupLock();
        FragmentActivity next = Robolectric.buildActivity(LockSettingsActivity.class, new Intent()).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(next).getNextStartedActivityForResult();
        assertNotNull(ask);
        assertEquals(StartupLockActivity.class.getName(), ask.intent.getComponent().getClassName());
        StartupLockActivity screen = Robolectric.buildActivity(StartupLockActivity.class, ask.intent).setup().get();

        // a wrong code is refused: the screen stays and the lock is kept
        type(screen, "1111");
        assertFalse(screen.isFinishing());
        assertTrue(lock.isStartupLockEnabled());
        assertTrue(lock.hasPassword());

        // the right code opens it; premium is not active, so the lock and passcode are cleared
        screen.findViewById(R.id.clear).performClick();
        type(screen, "2580");
        assertFalse(lock.isStartupLockEnabled());
        assertFalse(lock.hasPassword());
    }
}
