/*
 * Exercises EvveTroManager and the ad screens. The first test clears the manager singleton's
 * fields by reflection, calls init and polls until both the manager and SdkStatus report started,
 * then checks the app id and the UUID. The second opens AdContainerActivity on page args and feeds
 * a custom-scheme link with a server calendar id to the WebView's client. It then opens the detail
 * screen from the intent that was started, adds the calendar, and checks that no calendar's
 * subscribing count changed and that no alert dialog is shown. The third recreates the ad screen
 * and checks the page URL and client survive.
 */
package com.quatefen.open.ads.evvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.UiWait;
import com.quatefen.open.ads.AdContainerActivity;
import com.quatefen.open.ads.AdDetailActivity;
import com.quatefen.open.ads.AdService;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.dialog.ProgressDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.util.SdkStatus;
import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * The app starts the SDK through EvveTroManager, with the app id written in the code; an ad's page
 * links to the detail screen of its calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class EvveTroManagerTest {

    @Test
    public void init_startsTheSdkWithTheAppsId() throws Exception {
        // QuatefenApplication starts the manager too: let its start task run out, then forget it
        SdkTestSupport.reset();
        // Boolean fields are set to false and all others to null, so the following init runs as
        // the manager's first call.
        for (String name : new String[]{"context", "started", "consent"}) {
            java.lang.reflect.Field field = EvveTroManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(EvveTroManager.getInstance(), field.getType() == boolean.class ? Boolean.FALSE : null);
        }
        Application app = SdkTestSupport.grantPermissions();
        GeneralSettings.getInstance().init(app);

        EvveTroManager manager = EvveTroManager.getInstance();
        manager.init(app);
        // The start task runs on the manager's own thread, then the SDK's start on the SDK's.
        long end = System.currentTimeMillis() + 10000L;
        // The loop ends when both report started or after 10 seconds; the assertions below
        // re-check, so a timeout fails the test.
        while (!(manager.isStarted() && SdkStatus.isStarted(app)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            SdkTestSupport.drain();
        }

        assertTrue(manager.isStarted());
        assertTrue(SdkStatus.isStarted(app));
        // The expected id is the literal written in the app's code, compared character for
        // character.
        assertEquals("YOUR_PROFILE_PASSPORT_APP_ID", SdkStatus.getAppId(app));
        assertNotNull(PPSDKManager.getPPUUID(app));
    }

    @Test
    public void anAdsLinkOpensTheDetailOfItsCalendar() throws Exception {
        ReplacementServer server = TestServer.start();
        // The returned id is carried in the link below, which is how the detail screen finds this
        // calendar.
        String calendarId = server.data().addPortalCalendar("{\"name\":\"Career fair\"}");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), AdContainerActivity.class);
        push.putExtra("ad_service", AdService.PROFILE_PASSPORT.value());
        EvveTroManager.PageArgs page = new EvveTroManager.PageArgs();
        page.url = "http://127.0.0.1/ad";
        // writePageArgs stores the page's URL in the intent's extras, which the ad screen reads
        // when it is built.
        EvveTroManager.writePageArgs(push, page);
        // the ad's page, as the push screen shows it
        AdContainerActivity ad = Robolectric.buildActivity(AdContainerActivity.class, push).setup().get();

        // the user follows the page's link to the calendar's detail
        WebView web = (WebView) ad.findViewById(R.id.webview);
        // True means the client handles the link itself instead of letting the WebView load it;
        // the started activity it leaves behind is read next.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "com.example.portalapp://deliverEventDetail?id=" + calendarId));
        Intent detail = shadowOf(ad).getNextStartedActivity();
        // The detail screen is built only from the captured intent, so the calendar id can reach
        // it only through that link.
        AdDetailActivity shown = Robolectric.buildActivity(AdDetailActivity.class, detail).setup().get();

        assertFalse(shown.isFinishing());
        TextView title = (TextView) shown.findViewById(R.id.title);
        assertTrue(UiWait.until(() -> "Career fair".equals(title.getText().toString())));

        // the user adds it: it waits for the sync, and no calendar of the user's is set to sync
        Application app = RuntimeEnvironment.getApplication();
        // The subscribing count from before the click is the baseline that must not change.
        final int syncingBefore = syncing(app);
        shown.findViewById(R.id.append).performClick();
        // The wait ends early if the count moves, which then fails below, or once the stray
        // calendar row exists and the progress dialog has closed.
        assertTrue(UiWait.until(() -> syncing(app) != syncingBefore || (CalendarRepository.findStrayCalendarRowId(
                app, ServiceType.PROFILE_PASSPORT, calendarId) != null && !shows(shown, ProgressDialogFragment.class))));
        // The same count proves adding the ad's calendar set none of the user's calendars to
        // subscribing.
        assertEquals(syncingBefore, syncing(app));
        // and the screen does not report a failure
        assertFalse(shows(shown, JAlertDialogFragment.class));
    }

    private static int syncing(Application app) {
        // Counts Calendar rows stored with subscribing = 1.
        return DaoManager.getDao(QuatefenContract.Calendar.class)
                .query(app, "subscribing=?", new String[]{"1"}, null).getEntities(true).size();
    }

    private static boolean shows(AdDetailActivity activity, Class<?> kind) {
        // Any fragment that is an instance of kind counts, subclasses included.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theAdsPageIsShownAgainAfterTheScreenTurns() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), AdContainerActivity.class);
        push.putExtra("ad_service", AdService.PROFILE_PASSPORT.value());
        EvveTroManager.PageArgs page = new EvveTroManager.PageArgs();
        page.url = "http://127.0.0.1/ad";
        EvveTroManager.writePageArgs(push, page);
        org.robolectric.android.controller.ActivityController<AdContainerActivity> ad =
                Robolectric.buildActivity(AdContainerActivity.class, push).setup();

        // The controller rebuilds the activity with the same intent, so the page must come back
        // from the intent or saved state.
        ad.recreate();      // as on a rotation

        WebView web = (WebView) ad.get().findViewById(R.id.webview);
        // The reloaded WebView must point at the URL from the page args, and it must still have
        // its client, without which links would not be routed to the app.
        assertEquals("http://127.0.0.1/ad", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getWebViewClient());
    }
}
