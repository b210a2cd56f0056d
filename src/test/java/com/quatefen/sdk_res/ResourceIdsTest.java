/*
 * Checks that the string ids pinned in ResourceIds resolve through the application's own
 * resources. Two must give the expected English text, and one must equal the app's R constant.
 */
package com.quatefen.sdk_res;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void pinnedIdsResolveThroughTheAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Work records", context.getString(ResourceIds.StringIds.PASONA_calendar_name));
        assertEquals(com.pasonatquila.pasonamypage.R.string.PASONA_calendar_name,
                ResourceIds.StringIds.PASONA_calendar_name);
        assertEquals("My calendar", context.getString(ResourceIds.StringIds.quatefen_res_my_calendar));
        // The sdk_db overflow id must equal the id found by a name lookup in the app package.
        assertEquals(com.quatefen.sdk_db.ResourceIds.StringIds.status_bar_notification_info_overflow,
                context.getResources().getIdentifier("status_bar_notification_info_overflow", "string",
                        context.getPackageName()));
    }
}
