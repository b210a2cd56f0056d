package com.quatefen.sdk_common.a;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatefen.sdk_common.account.AccountAuthority;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.model.EntryType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** canViewItem, canEditItem and canExport answer by the target: an event's checker, a calendar's policy. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPermissionsTest {

    /** Signed in as "me". */
    private static final AccountAuthority ME = new AccountAuthority() {
        @Override public boolean isReady() { return true; }
        @Override public boolean isSupported(Carrier carrier) { return true; }
        @Override public List<String> getScopes() { return Collections.singletonList("me"); }
    };

    private static CalendarPermissions.Builder owner(Boolean createEvents, Boolean modify) {
        return new CalendarPermissions.Builder().withIdProvider(ME)
                .withAccess(AccessLevel.OWNER, "me", createEvents, modify, null, null, null);
    }

    @Test
    public void itemAndExportAnswersFollowTheTarget() {
        // an event: exported when the calendar lets events be created or modified; items of my account
        PermissionChecker event = owner(true, false).withEventId("me").build();
        assertTrue(event.canExport());
        assertTrue(event.canViewItem("me"));
        assertTrue(event.canEditItem("me"));
        assertFalse(event.canViewItem("bob"));
        assertFalse(event.canEditItem("bob"));
        assertFalse(owner(false, false).withEventId("me").build().canExport());

        // a calendar: never exported; an owner edits other accounts' items too
        PermissionChecker calendar = owner(true, true).build();
        assertFalse(calendar.canExport());
        assertTrue(calendar.canViewItem("me"));
        assertFalse(calendar.canViewItem("bob"));
        assertTrue(calendar.canEditItem("bob"));
        // a calendar of kind CALENDAR refuses items
        assertFalse(owner(true, true).withItemType(EntryType.CALENDAR).build().canEditItem("me"));
    }
}
