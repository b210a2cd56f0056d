package com.quatefen.open.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatefen.open.prefs.GeneralSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The passcode encoding and the rule that ending the start-up lock drops the passcode.
 */
@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    @Before
    public void setUp() {
        GeneralSettings.getInstance().init(RuntimeEnvironment.getApplication());
        LockManager.getInstance().init(RuntimeEnvironment.getApplication());
        LockManager.getInstance().clearPassword();
        LockManager.getInstance().disableStartupLock();
    }

    @Test
    public void passcodeIsStoredScrambledPerCharacter() {
        LockManager lock = LockManager.getInstance();
        // each ASCII code c becomes ((c - 33) xor 42) + 33: '1' 49 -> 91 '[', '2' -> '\', '3' -> 'Y', '4' -> 'Z'
        assertEquals("[\\YZ", lock.encryptPassword("1234"));
        assertEquals("Z", lock.encryptPassword("4"));
        // the scramble is its own inverse, so a stored code never equals the typed digits
        assertEquals("1234", lock.encryptPassword(lock.encryptPassword("1234")));
        assertNull(lock.encryptPassword(""));
        assertNull(lock.encryptPassword(null));
    }

    @Test
    public void resettingTheStartupLockAlsoClearsThePasscode() {
        LockManager lock = LockManager.getInstance();
        lock.setPassword(lock.encryptPassword("0000"));
        lock.enableStartupLock();
        assertTrue(lock.isLockEnabled());

        lock.resetStartupLock();

        assertFalse(lock.isStartupLockEnabled());
        assertFalse(lock.hasPassword());
    }
}
