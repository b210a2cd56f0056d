/*
 * Permission queries: plain methods cover the configured target, Item variants one given id;
 * TargetType picks the target kind.
 */
package com.quatefen.sdk_common.a;

public interface PermissionChecker {

    boolean canView();
    boolean canViewItem(String calendarId);

    boolean canEdit();
    boolean canEditItem(String calendarId);

    boolean canCreate();

    boolean canDelete();

    boolean canShare();

    boolean canInvite();

    boolean canExport();

    enum TargetType {
        CALENDAR,
        EVENT
    }

}
