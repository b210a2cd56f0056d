package com.quatefen.open.share;

import com.quatefen.sdk_common.a.PermissionChecker;

/**
 * Callbacks and results of the sharing screens: the invitation dialogs call these on their target
 * fragment (or activity), the share member list implements them.
 */
public final class ShareEventDefine {

    private ShareEventDefine() {
    }

    /** Outcome of sending an invitation. */
    public enum InvitationResult {
        SUCCESS,
        FAILURE,
        /** the given account id does not exist */
        NON_ACCOUNT
    }

    /** Invite by e-mail was chosen in InvitationDialogFragment. */
    public interface InvitationMailListener {
        void onInviteByMail();
    }

    /** Invite by SMS was chosen in InvitationDialogFragment. */
    public interface InvitationSmsListener {
        void onInviteBySms();
    }

    /** Invite by LINE was chosen in InvitationDialogFragment. */
    public interface InvitationLineListener {
        void onInviteByLine();
    }

    /** Invite by account id: chosen in InvitationDialogFragment, then sent by InvitationQuatefenIdFragment. */
    public interface InvitationQuatefenIdListener {
        void onInviteByAccountId();

        /** the invitation message was edited in the dialog */
        void onMessageChanged(String message);

        /** an access rule was created on the server for the invited account */
        void onAclAdded(ViewAcl acl);
    }

    /** Changes made in the share member list rows. */
    public interface ShareMemberListener {
        void onPermissionChanged(ViewAcl acl);

        void onMemberRemoved(ViewAcl acl);
    }

    /** Gives the rows the user's access to the shared calendar. */
    public interface CalendarAccessProvider {
        PermissionChecker getCalendarAccess();
    }

    /** Marker for a helper held by reminder rows. */
    public interface Helper {
    }
}
