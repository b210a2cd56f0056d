/*
 * Runs the sharing screens against a replacement server started for each test. setUp resets the
 * providers and saves alice's account with a token the server issued, then builds the sync
 * service. Server-side state is set up through a CalendarApiClient signed in as the owner of each
 * calendar. The screens load data by scheduling sync jobs; waitRunningJobs runs those one-off jobs
 * on the sync service until the screen's condition holds. Outcomes are checked both in the views
 * and again at the server.
 */
package com.quatefen.open.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;
import android.widget.ListView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.OAuthToken;
import com.quatefen.open.ProviderStartup;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.sync.QuatefenSyncManagerService;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.AclRule;
import com.quatefen.sdk_common.http.data.model.AclScope;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_db.DbTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.List;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J11: the invitations sent to the signed-in account load from the replacement server and one is
 * accepted there; the members of a shared calendar load from the server and a link invitation is
 * sent by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {
    /**
     * Account names on the replacement server: ME is the signed-in account and FRIEND the other
     * party.
     */
    private static final String ME = "alice";
    private static final String FRIEND = "bob";

    private Application app;
    private ReplacementServer server;
    private QuatefenSyncManagerService syncService;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        ProviderStartup.fresh(app);
        // signed in: the account as the app's own store keeps it after a sign-in
        OAuthToken token = new OAuthToken();
        // A token the server issued, so the app's calls as ME are accepted.
        token.accessToken2 = server.data().issueToken(ME);
        token.tokenType = "Bearer";
        token.accessToken = ME;
        token.refreshToken = Carrier.QUATEFEN.value();
        token.userName = ME;
        CloudAccountStore.saveAccount(app, token);
        QuatefenApplication.getInstance().clearCaches();
        syncService = Robolectric.buildService(QuatefenSyncManagerService.class).create().get();
    }

    @Test
    public void anInvitationIsListedAndAccepted() throws Exception {
        // FRIEND owns the calendar and shares it with ME, which leaves an invitation for ME to
        // list.
        String team = server.data().addCalendar(FRIEND, "{\"name\":\"Team\"}");
        share(FRIEND, team, ME);

        InvitationListActivity activity = Robolectric.buildActivity(InvitationListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The list fills only after a sync job runs, so jobs are run while waiting. The count must
        // be exactly 1.
        assertTrue(waitRunningJobs(() -> list.getAdapter().getCount() == 1));
        ViewInvitation invitation = (ViewInvitation) list.getAdapter().getItem(0);
        assertTrue(invitation.buildInvitationMessage(app).contains("Team"));

        // Clicking the first row opens the accept dialog, which is found by its class name used as
        // the fragment tag.
        list.performItemClick(null, 0, 0);
        String tag = InvitationAcceptFragment.class.getName();
        assertTrue(UiWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        InvitationAcceptFragment dialog = (InvitationAcceptFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(R.id.accept).performClick();

        // accepted at the server: the calendar is now one of mine; the list empties
        CalendarApiClient mine = new CalendarApiClient(TestServer.signedIn(app, ME), ME);
        // Waits for the list to empty before asking the server, so the accept has finished.
        assertTrue(waitRunningJobs(() -> list.getAdapter().getCount() == 0));
        assertEquals("Team", mine.getCalendar(team).name);
    }

    @Test
    public void theMembersAreListedAndALinkInvitationIsSentByMail() throws Exception {
        // Here ME owns the calendar, so the member list shows FRIEND.
        String team = server.data().addCalendar(ME, "{\"name\":\"Team\"}");
        share(ME, team, FRIEND);
        // The screen is opened with the local row id, which is tied to the server calendar through
        // its _sync_id.
        long localId = localCalendar("Team", team);

        Intent intent = new Intent(app, ShareMemberListActivity.class);
        intent.putExtra("id", localId);
        ShareMemberListActivity activity = Robolectric.buildActivity(ShareMemberListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The adapter may still be empty or missing while the sync runs; accounts() then returns
        // an empty list and the wait goes on.
        assertTrue(waitRunningJobs(() -> accounts(list).contains(FRIEND)));

        ShareMemberListFragment members = (ShareMemberListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Called on the fragment directly rather than through its menu.
        members.onInviteByMail();
        assertTrue(UiWait.until(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare mailto: leaves the recipient to the user.
        assertEquals("mailto:", mail.getDataString());
        // the text carries the code of the link invitation the server made
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertNotNull(text);
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("code-[0-9a-f]{16}").matcher(text);
        assertTrue(text, code.find());
        // whoever has the code can accept it at the server, and then sees the calendar
        CalendarApiClient friend = new CalendarApiClient(TestServer.signedIn(app, FRIEND), FRIEND);
        // Accepting with the code alone, as FRIEND, is what grants access to the calendar.
        friend.respondToInvitation(code.group(), CalendarApiClient.InvitationResponse.ACCEPT);
        assertEquals("Team", friend.getCalendar(team).name);
    }

    /** The owner shares the calendar with the account (an account rule invites that account). */
    private void share(String owner, String calendarId, String account) throws Exception {
        // An account-scoped reader rule for the account, sent by the owner; this is what creates
        // the invitation at the server.
        AclRule rule = new AclRule();
        rule.scope = new AclScope();
        rule.scope.type = "account";
        rule.scope.value = account;
        rule.permission = "reader";
        new CalendarApiClient(TestServer.signedIn(app, owner), owner).updateAcl(calendarId, rule);
    }

    /** The local copy of a cloud calendar, as a sync leaves it. */
    private long localCalendar(String name, String syncId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", CalendarType.QUATEFEN_CALENDARS.value());
        values.put("events_timezone", CalendarTime.getDefaultZoneId());
        values.put("events_calendar_scale", "gregorian");
        // Inserted through the main provider like a user's own calendar; the sync columns are
        // added afterwards.
        long id = ContentUris.parseId(app.getContentResolver().insert(
                Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/calendar"), values));
        ContentValues synced = new ContentValues();
        synced.put("_sync_id", syncId);
        synced.put("owner_account", ME);
        // _sync_id and owner_account are written straight into the calendars table, not through
        // the provider.
        DbTestSupport.database(app).update("calendars", synced, "_id=?", new String[]{String.valueOf(id)});
        return id;
    }

    private static List<String> accounts(ListView list) {
        List<String> result = new java.util.ArrayList<>();
        // The adapter is checked on every pass because it may not be set yet, in which case the
        // result is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only ACL rows with a scope carry an account; other items are skipped.
            if (item instanceof ViewAcl && ((ViewAcl) item).scope != null) {
                result.add(((ViewAcl) item).scope.value);
            }
        }
        return result;
    }

    /**
     * Waits for the condition while acting as the system's job scheduler: the sync jobs the screens
     * schedule (and wait for) run on the sync service.
     */
    private boolean waitRunningJobs(java.util.concurrent.Callable<Boolean> condition) {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return UiWait.until(() -> {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                // An interval of 0 marks a one-off job; periodic sync jobs are left alone.
                if (QuatefenSyncManagerService.class.getName().equals(job.getService().getClassName())
                        && job.getIntervalMillis() == 0) {
                    // Cancelled before running so the next poll does not run the same job again.
                    scheduler.cancel(job.getId());
                    syncService.onStartJob(params(job.getId(), job.getExtras()));
                }
            }
            // Checked after each pass of jobs, so a condition met by the last job ends the wait.
            return condition.call();
        });
    }

    private static JobParameters params(int jobId, PersistableBundle extras) throws Exception {
        return com.quatefen.open.sync.JobParams.of(jobId, extras);
    }
}
