package com.quatefen.open.providers;

import android.content.Context;
import android.database.Cursor;

import com.quatefen.open.BuildConfig;
import com.quatefen.open.calendarset.HistoryStore;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.define.FieldKind;
import com.quatefen.sdk_common.AppBuildConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * J20: the internal provider keeps the app's own tables and answers through a ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalProviderTest {
    private Context context;

    @Before
    public void setUp() {
        AppBuildConfig.init(BuildConfig.class);
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InternalProvider.class, AppBuildConfig.providerAuthorityInternal);
    }

    @Test
    public void inputHistoryIsStoredOncePerTextAndReadBack() {
        assertEquals("com.pasonatquila.pasonamypage.internal", InternalContract.AUTHORITY);
        Long first = HistoryStore.saveInputHistory(context, FieldKind.TITLE, "Meeting");
        Long again = HistoryStore.saveInputHistory(context, FieldKind.TITLE, "Meeting");
        HistoryStore.saveInputHistory(context, FieldKind.LOCATION, "Meeting");
        assertNotNull(first);
        assertEquals(first, again);

        assertEquals("Meeting", HistoryStore.findInputHistory(context, FieldKind.TITLE, "Meeting").text);
        assertNull(HistoryStore.findInputHistory(context, FieldKind.TITLE, "Lunch"));

        Cursor c = context.getContentResolver().query(InputHistoryDao.contentUri, null, "text=?", new String[]{"Meeting"}, null);
        try {
            assertEquals(2, c.getCount());
        } finally {
            c.close();
        }
    }
}
