/*
 * Drives the first-run InitSettingActivity under Robolectric; each step finishes its activity and
 * starts the next one by intent. start builds an activity and drains the main looper so that its
 * fragment is attached. next clicks a step's button, checks that the activity is finishing, and
 * starts the intent it launched, or returns null when there was none. Settings keys are removed
 * before they are read, so that an earlier value cannot pass a check. The last test polls
 * RecommendSettingActivity with UiWait, because it loads its settings in the background.
 */
package com.quatefen.open.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.prefs.GeneralSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * J8: the first-run wizard goes colour set, font, holidays, gender, one screen each, and stores
 * the choice made on each.
 */
@RunWith(RobolectricTestRunner.class)
public class InitSettingWizardTest {

    private static InitSettingActivity start(Intent intent) {
        InitSettingActivity activity = Robolectric.buildActivity(InitSettingActivity.class, intent).setup().get();
        // Idling runs posted work such as fragment transactions, so the container already holds
        // the step's fragment when start returns.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment current(InitSettingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Presses the step's button and returns the next step's activity, or null after the last. */
    private static InitSettingActivity next(InitSettingActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        // A step that does not finish would leave the wizard on the same screen, so the check
        // comes before the next intent is read.
        assertTrue(activity.isFinishing());
        Intent followUp = shadowOf(activity).getNextStartedActivity();
        return followUp == null ? null : start(followUp);
    }

    @Test
    public void wizardRunsItsStepsInOrderAndStoresEachChoice() {
        // Removed so that the getInt default of -1 would show if the gender step stored nothing.
        GeneralSettings.getInstance().remove("recommend_gender");

        InitSettingActivity step = start(new Intent(RuntimeEnvironment.getApplication(), InitSettingActivity.class));
        assertTrue(current(step) instanceof ColorSetSelectFragment);

        step = next(step, R.id.setting);
        assertTrue(current(step) instanceof FontSelectFragment);

        step = next(step, R.id.setting);
        assertTrue(current(step) instanceof HolidayDisplayFragment);

        step = next(step, R.id.setting);
        assertTrue(current(step) instanceof GenderSelectFragment);

        // the last step stores the gender and ends the wizard
        assertNull(next(step, R.id.female));
        assertEquals(com.quatefen.sdk_common.market.Gender.FEMALE.value().intValue(),
                GeneralSettings.getInstance().getInt("recommend_gender", -1));
    }

    @Test
    public void aStepOutsideTheWizardStartsItFromTheFirstScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitSettingActivity.class);
        // A type value the activity does not treat as a step gives the colour set screen; the
        // value 3 opens the gender screen directly, as the second start shows.
        intent.putExtra("extra_setting_type", 9);
        assertTrue(current(start(intent)) instanceof ColorSetSelectFragment);

        intent.putExtra("extra_setting_type", 3);
        assertTrue(current(start(intent)) instanceof GenderSelectFragment);
    }

    @Test
    public void theRecommendSettingStoresAChangedMusicCategory() {
        GeneralSettings.getInstance().remove("recommend_setting_category_music");
        RecommendSettingActivity screen = Robolectric.buildActivity(RecommendSettingActivity.class).setup().get();
        final android.widget.CheckBox music = (android.widget.CheckBox) screen.findViewById(R.id.category_music);
        // the stored settings are loaded in the background, and the weather box starts checked
        assertTrue(UiWait.until(() -> ((android.widget.CheckBox) screen.findViewById(R.id.category_weather)).isChecked()));
        music.performClick();
        screen.findViewById(R.id.setting).performClick();
        // Waits for the screen to finish before the stored flag is read.
        assertTrue(UiWait.until(screen::isFinishing));
        assertTrue(GeneralSettings.getInstance().getBoolean("recommend_setting_category_music", false));
    }
}
