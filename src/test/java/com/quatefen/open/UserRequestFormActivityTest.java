/*
 * Drives UserRequestFormActivity against the replacement server started before each test. A typed
 * message that is submitted must arrive as exactly one inquiry, with type "request" and the typed
 * body. The form must then show a JAlertDialogFragment whose message is the completion string.
 * Submitting with nothing typed must post nothing. UiWait.until keeps the main looper running
 * while the post and the dialog complete.
 */
package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J18: a support request typed on the request form is posted to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRequestFormActivityTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started before any activity is built, and its recorded inquiries are what
        // both tests check.
        server = TestServer.start();
    }

    @Test
    public void theRequestIsPostedToTheServer() {
        // the support screen opens the form with mode 1 (a request)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserRequestFormActivity.class);
        intent.putExtra("mode", 1);
        UserRequestFormActivity form = Robolectric.buildActivity(UserRequestFormActivity.class, intent).setup().get();

        ((EditText) form.findViewById(R.id.message)).setText("Please add a weekly view.");
        form.findViewById(R.id.submit).performClick();

        // Waits for exactly one inquiry; a second post would keep this false and fail the test at
        // the timeout.
        assertTrue(UiWait.until(() -> server.data().inquiries().size() == 1));
        // Each posted form maps a field name to its list of values, so only the first value of
        // each field is compared.
        List<Map<String, List<String>>> posted = server.data().inquiries();
        assertEquals("request", posted.get(0).get("type").get(0));
        assertEquals("Please add a weekly view.", posted.get(0).get("body").get(0));

        // the form ends with the request's completion message
        String tag = JAlertDialogFragment.class.getName();
        // The completion dialog is looked up by its class name as the fragment tag, and waiting
        // covers a dialog shown after the server answers.
        assertTrue(UiWait.until(() -> form.getSupportFragmentManager().findFragmentByTag(tag) != null));
        DialogFragment done = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag(tag);
        // the app's dialog layout sits in the framework's custom frame, beside the framework's own message
        TextView message = (TextView) done.getDialog().findViewById(android.R.id.custom).findViewById(android.R.id.message);
        // The text is compared with the resource string, so the check still holds when the string
        // is translated.
        assertEquals(form.getString(R.string.feature_request_completed), message.getText().toString());
    }

    @Test
    public void anEmptyRequestIsNotSent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserRequestFormActivity.class);
        intent.putExtra("mode", 1);
        UserRequestFormActivity form = Robolectric.buildActivity(UserRequestFormActivity.class, intent).setup().get();

        form.findViewById(R.id.submit).performClick();

        // The condition only turns true after one second, so the main looper keeps running that
        // long and any post the click started has time to reach the server.
        long end = System.currentTimeMillis() + 1000;
        UiWait.until(() -> System.currentTimeMillis() > end);
        // An empty list proves the empty request never left the form.
        assertTrue(server.data().inquiries().isEmpty());
    }
}
