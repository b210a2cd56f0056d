/*
 * Checks that SharedPreferences served through the preferences content provider persist per store
 * name with their value types, and that change listeners hear writes made through another
 * instance. setUp must run before each test: it initialises AppBuildConfig and then registers the
 * provider under the authority read from it. After that, every ProviderPreferences that open()
 * builds reaches that same Robolectric-hosted provider. Each test writes with commit and then
 * opens a fresh instance to read, so every check spans two or more instances of the same store.
 */
package com.quatefen.sdk_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quatefen.open.BuildConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PreferencesProviderTest {

    private Context context;

    @Before
    public void setUp() {
        // Runs before the provider is set up, because the authority passed on the next line is
        // read from AppBuildConfig.
        AppBuildConfig.init(BuildConfig.class);
        context = RuntimeEnvironment.getApplication();
        // Registers the provider with Robolectric under that authority, so provider calls made
        // from the application context resolve inside the test.
        Robolectric.setupContentProvider(PreferencesProvider.class, AppBuildConfig.providerAuthorityPreferences);
    }

    /**
     * Each call builds a new ProviderPreferences for the named store, so anything one call sees
     * from another has to come through the provider.
     */
    private SharedPreferences open(String name) {
        return new ProviderPreferences(context, new PreferenceBatch(name));
    }

    @Test
    public void valuesAreKeptInTheProviderPerNameWithTheirTypes() {
        // commit returns true only once the whole batch of five typed puts into the general store
        // has been applied.
        assertTrue(open("general").edit()
                .putInt("start_day_of_week", 1)
                .putLong("synced", 1234567890123L)
                .putBoolean("show", true)
                .putString("name", "x")
                .putStringSet("tags", new HashSet<>(Arrays.asList("a", "b")))
                .commit());
        SharedPreferences again = open("general");
        assertEquals(1, again.getInt("start_day_of_week", 0));
        assertEquals(1234567890123L, again.getLong("synced", 0));
        assertTrue(again.getBoolean("show", false));
        // The set comes back equal as a set, so the order of a and b does not matter.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), again.getStringSet("tags", null));
        // A different name is a separate store, so theme does not see the keys written to general.
        assertFalse(open("theme").contains("name"));

        // an update replaces the value; remove drops the key
        again.edit().putString("name", "y").remove("show").commit();
        // A third instance reads after the update, so the replacement and the removal are checked
        // as the provider holds them.
        SharedPreferences third = open("general");
        assertEquals("y", third.getString("name", null));
        assertFalse(third.contains("show"));
    }

    @Test
    public void listenersHearChangesMadeThroughAnotherInstance() {
        // Reads before the listener is registered; count is absent here, so the default 0 comes
        // back.
        SharedPreferences watched = open("theme");
        assertEquals(0, watched.getInt("count", 0));
        final List<String> keys = new ArrayList<>();
        // Records every key the listener is told about, so one key can appear more than once.
        SharedPreferences.OnSharedPreferenceChangeListener l = (p, key) -> keys.add(key);
        watched.registerOnSharedPreferenceChangeListener(l);
        // Writes through a separate instance of the same store, so the notification has to cross
        // instances to reach the watched one.
        open("theme").edit().putInt("count", 3).commit();
        // Drains tasks queued on the main looper, so any notification posted there has run before
        // keys is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // (the app's own background writes may be heard too)
        assertEquals(1, java.util.Collections.frequency(keys, "count"));
        assertEquals(3, watched.getInt("count", 0));
        // Unregisters so the listener does not outlive this test.
        watched.unregisterOnSharedPreferenceChangeListener(l);
    }
}
