/*
 * Robolectric tests of the app's start-up paths and main screen, each launched from a launcher
 * intent. setUp leaves the app with consent given, the current terms agreed and no lock, so a
 * launch goes straight to MainFragment; each test changes that state before launching. Helpers
 * advance the main looper while drawing, so drawer animations and background list loads complete.
 * They also collect the texts a view shows and the event titles the event manager returns.
 */
package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.init.InitSettingActivity;
import com.quatefen.open.lock.LockManager;
import com.quatefen.open.lock.StartupLockActivity;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.open.share.InvitationListActivity;
import com.quatefen.open.view.JToolbar;
import com.quatefen.open.view.sidemenu.SideMenuPosition;
import com.quatefen.open.view.sidemenu.SidemenuView;
import com.quatefen.open.walkthrough.TutorialFragment;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_ui.view.CalendarView2;
import com.quatefen.sdk_ui.view.SimpleRefillView;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J1: the launcher starts the app as a user would: the walkthrough (with the terms) on the first
 * run, the terms again when they changed, the lock screen when a passcode is set, and otherwise
 * the main calendar with the month and its events, whose toolbar switches views and opens the
 * side menus.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application for the current test.
     */
    private Application app;

    /**
     * Default state for every test: fresh providers, consent and agreement on the current version,
     * and the start-up lock off.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ProviderStartup.fresh(app);
        AppProviders.install();
        GeneralSettings.getInstance().putBoolean("consent_of_user", true);
        PrefsUtil.putInt(app, "com.quatefen.open.agreement_version", MainActivity.AGREEMENT_VERSION);
        LockManager.getInstance().disableStartupLock();
    }

    /**
     * setup runs the activity through create, start and resume.
     */
    private static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The fragment in R.id.container is the screen the activity is showing.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void theFirstRunShowsTheWalkthroughThenTheCalendarAndTheSetUpWizard() {
        // Undoes setUp's consent and agreement version so that the launch is a first run.
        GeneralSettings.getInstance().putBoolean("consent_of_user", false);
        PrefsUtil.putInt(app, "com.quatefen.open.agreement_version", 0);

        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof TutorialFragment);
        // its first page holds the terms of use, which must be ticked to go on
        assertNotNull(activity.findViewById(R.id.terms_text));

        // the walkthrough's last page reports the end to its activity
        activity.isShowHint();
        // Commits the pending fragment transaction now, so the swap to the calendar is visible to
        // the next assertion.
        activity.getSupportFragmentManager().executePendingTransactions();

        assertTrue(shown(activity) instanceof MainFragment);
        // the walkthrough's pages went with it
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // Finishing the walkthrough stores consent and the current agreement version.
        assertTrue(GeneralSettings.getInstance().getBoolean("consent_of_user", false));
        assertEquals(MainActivity.AGREEMENT_VERSION, PrefsUtil.getInt2(app, "com.quatefen.open.agreement_version", 0));
        // The set-up wizard is the activity started after the walkthrough.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InitSettingActivity.class.getName(), next.getComponent().getClassName());

        // and the next start goes straight to the calendar
        assertTrue(shown(launch()) instanceof MainFragment);
    }

    @Test
    public void changedTermsAreAskedForAgainAndDecliningClosesTheApp() {
        // One version behind the current agreement, so the terms are asked for again.
        PrefsUtil.putInt(app, "com.quatefen.open.agreement_version", MainActivity.AGREEMENT_VERSION - 1);

        MainActivity declined = launch();
        Intent terms = shadowOf(declined).getNextStartedActivityForResult().intent;
        assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen is started with extra_startup set to true.
        assertTrue(terms.getBooleanExtra("extra_startup", false));
        // Result code 3 makes the launcher finish.
        shadowOf(declined).receiveResult(terms, 3, null);
        assertTrue(declined.isFinishing());

        MainActivity agreed = launch();
        Intent again = shadowOf(agreed).getNextStartedActivityForResult().intent;
        // Result code 2 keeps the activity open, stores the current version and shows the
        // calendar.
        shadowOf(agreed).receiveResult(again, 2, null);
        assertFalse(agreed.isFinishing());
        assertEquals(MainActivity.AGREEMENT_VERSION, PrefsUtil.getInt2(app, "com.quatefen.open.agreement_version", 0));
        assertTrue(shown(agreed) instanceof MainFragment);
    }

    @Test
    public void aPasscodeShowsTheLockScreenBeforeTheCalendar() {
        LockManager lock = LockManager.getInstance();
        // The passcode is stored in the form encryptPassword returns, and the lock is switched on.
        lock.setPassword(lock.encryptPassword("2580"));
        lock.enableStartupLock();

        MainActivity opened = launch();
        Intent asked = shadowOf(opened).getNextStartedActivityForResult().intent;
        assertEquals(StartupLockActivity.class.getName(), asked.getComponent().getClassName());
        // A RESULT_OK answer from the lock screen lets the calendar show.
        shadowOf(opened).receiveResult(asked, Activity.RESULT_OK, null);
        assertFalse(opened.isFinishing());
        assertTrue(shown(opened) instanceof MainFragment);
    }

    /**
     * Runs on a 411 × 891 dp screen per the qualifiers.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void theMainCalendarShowsTheEventsOfTheDatabaseInTheMonthAndTheList() {
        // the event goes into the calendar the month shows
        long calendarId = TestProviders.insertCalendar(app, "Home");
        // The active calendar is the inserted one, identified by the type's value and its id, so
        // the month shows its events.
        GeneralSettings.getInstance().setActiveCalendarId(
                new com.quatefen.open.define.CalendarId(CalendarType.QUATEFEN_CALENDARS.value(), calendarId));
        TestProviders.insertEventToday(app, calendarId, "Lunch with Ana", EntryKind.SCHEDULE);
        TestProviders.insertEventToday(app, calendarId, "Buy milk", EntryKind.TASK);

        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof MainFragment);
        ViewGroup refills = (ViewGroup) activity.findViewById(R.id.refill_container);
        // The month view is the refill shown at first.
        assertTrue(refills.getChildAt(0) instanceof CalendarView2);

        CalendarTime now = new CalendarTime();
        now.setNow();
        int today = now.toDayNumber();
        // Events load in the background, so the test polls until today's event reaches the event
        // manager.
        assertTrue(UiWait.until(() -> titles(EventManager.getDefault().getRefillManager().getEventsInRange(today, 0))
                .contains("Lunch with Ana")));

        // the list draws its days, a blank "+" row on those without events; TODO goes to the
        // tasks, and a task added meanwhile is drawn on the app's refresh, the rows around it
        // (a phone's screen, so today's and the task rows show together) moving by one
        ((JToolbar) activity.findViewById(R.id.toolbar)).findButton(MenuItem2.LIST).performClick();
        View list = activity.findViewById(R.id.list_timeview);
        assertTrue(drawnUntil(activity, () -> texts(list).contains("+")));
        activity.findViewById(R.id.menu_todo).performClick();
        assertTrue(drawnUntil(activity, () -> texts(list).contains("Buy milk")));
        TestProviders.insertEventToday(app, calendarId, "Call Bo", EntryKind.TASK);
        // The refresh broadcast makes the app reload, so the task inserted after launch can
        // appear.
        QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.REFRESH"));
        assertTrue(drawnUntil(activity, () -> texts(list).containsAll(java.util.Arrays.asList("Call Bo", "Task", "+"))));
    }

    @Test
    public void theToolbarSwitchesBetweenMonthAndListAndOpensTheSideMenus() {
        MainActivity activity = launch();
        // The cast holds because setUp's state opens MainFragment directly.
        MainFragment main = (MainFragment) shown(activity);
        JToolbar toolbar = (JToolbar) activity.findViewById(R.id.toolbar);
        ViewGroup refills = (ViewGroup) activity.findViewById(R.id.refill_container);
        assertTrue(refills.getChildAt(0) instanceof CalendarView2);

        SidemenuView sidemenu = (SidemenuView) activity.findViewById(R.id.sidemenu);
        // Waits until the side menu reports it is created before its button is pressed.
        assertTrue(UiWait.until(sidemenu::isCreated));
        toolbar.findButton(MenuItem2.PREFERENCES).performClick();
        // Lets the drawer's opening animation finish before its state is checked.
        settle(activity);
        assertTrue(main.isSidemenuOpen());
        assertTrue(sidemenu.isDrawerOpen(Gravity.LEFT));

        // its buttons below switch it to the calendars, then back to the main menu
        activity.findViewById(R.id.left_menu_check).performClick();
        settle(activity);
        assertTrue(sidemenu.isDrawerOpen(Gravity.LEFT));
        // last_used_sidemenu_type records which menu the left drawer shows.
        assertEquals(SideMenuPosition.CALENDAR.value(), GeneralSettings.getInstance().getIntegerSetting("last_used_sidemenu_type"));
        activity.findViewById(R.id.left_menu_calendar).performClick();
        settle(activity);
        assertTrue(sidemenu.isDrawerOpen(Gravity.LEFT));
        assertEquals(SideMenuPosition.MAIN.value(), GeneralSettings.getInstance().getIntegerSetting("last_used_sidemenu_type"));

        // back closes it
        assertTrue(main.closeSidemenuIfOpen());
        settle(activity);
        assertFalse(main.isSidemenuOpen());

        toolbar.findButton(MenuItem2.LIST).performClick();
        // The list button swaps the refill to SimpleRefillView and saves TIMEVIEW as the last used
        // kind; the month button swaps it back.
        assertTrue(refills.getChildAt(0) instanceof SimpleRefillView);
        assertEquals(ViewMode.TIMEVIEW.value(), GeneralSettings.getInstance().getStringSetting("last_used_refill_kind"));

        toolbar.findButton(MenuItem2.MONTHLY).performClick();
        assertTrue(refills.getChildAt(0) instanceof CalendarView2);
        assertEquals(ViewMode.MONTHLY.value(), GeneralSettings.getInstance().getStringSetting("last_used_refill_kind"));
    }

    @Test
    public void theLeftMenusFooterShowsAndSwitchesItsCalendarAndSettingTabs() {
        MainActivity activity = launch();
        JToolbar toolbar = (JToolbar) activity.findViewById(R.id.toolbar);
        SidemenuView sidemenu = (SidemenuView) activity.findViewById(R.id.sidemenu);
        assertTrue(UiWait.until(sidemenu::isCreated));
        toolbar.findButton(MenuItem2.PREFERENCES).performClick();
        settle(activity);
        assertTrue(sidemenu.isDrawerOpen(Gravity.LEFT));

        // the settings open with their tab marked; the calendar tab switches the menu over
        JToolbar footer = (JToolbar) ((ViewGroup) activity.findViewById(R.id.left_menu_footer)).getChildAt(0);
        assertTrue(footer.findButton(MenuItem2.PREFERENCES).isSelected());
        footer.findButton(MenuItem2.HAMBURGER).performClick();
        settle(activity);
        assertTrue(sidemenu.isDrawerOpen(Gravity.LEFT));
        assertEquals(SideMenuPosition.CALENDAR.value(), GeneralSettings.getInstance().getIntegerSetting("last_used_sidemenu_type"));
        assertTrue(footer.findButton(MenuItem2.HAMBURGER).isSelected());
        assertFalse(footer.findButton(MenuItem2.PREFERENCES).isSelected());
    }

    @Test
    public void theSyncServicesNoticesOpenTheirScreens() {
        // Built with a plain intent; newIntent then delivers each action to the running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Intent invitation = new Intent(app, MainActivity.class);
        invitation.setAction("com.quatefen.open.action.CALENDAR_INVITATION");
        controller.newIntent(invitation);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(InvitationListActivity.class.getName(), next.getComponent().getClassName());

        // a cancelled lock screen brings the launcher back with the finish request
        Intent finish = new Intent(app, MainActivity.class);
        // A launch carrying extras_request_finish makes the activity finish.
        finish.putExtra("extras_request_finish", true);
        controller.newIntent(finish);
        assertTrue(controller.get().isFinishing());
    }

    /** Lets the drawers' slide animations run: time passes and the screen is drawn. */
    private static void settle(Activity activity) {
        // Advances the main looper 30 times by 50 ms, 1.5 s in all, and draws after each step.
        // Math.max keeps the bitmap at least 1 × 1, since createBitmap rejects a zero width or
        // height before layout.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(bitmap));
        }
    }

    /** Draws the screen until the condition holds (the list's loads run in the background). */
    private static boolean drawnUntil(Activity activity, java.util.concurrent.Callable<Boolean> condition) {
        // Each poll settles the screen first, so the condition sees what has been drawn.
        return UiWait.until(() -> {
            settle(activity);
            return condition.call();
        });
    }

    /** The texts a view shows, its children's included. */
    private static List<String> texts(View view) {
        // Depth-first collection; TextView subclasses such as buttons count, and any other leaf
        // view adds nothing.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The titles of the events among the items. */
    static List<String> titles(Iterable<SortableItem> items) {
        List<String> titles = new ArrayList<>();
        for (SortableItem item : items) {
            // Only event items that carry an event are counted.
            if (item instanceof EventItem && ((EventItem) item).event != null) {
                titles.add(((EventItem) item).event.title);
            }
        }
        return titles;
    }
}
