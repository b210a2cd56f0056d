package com.quatefen.open.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.quatefen.open.BuildConfig;
import com.quatefen.sdk_common.a.ShareScope;

import java.util.List;

/**
 * Helpers of the sharing screens: the access rules already present and sending an invitation
 * link by mail, SMS or LINE.
 */
public final class AclUtils {

    /** package of the LINE app */
    static final String LINE_PACKAGE = "jp.naver.line.android";

    private AclUtils() {
    }

    /** How an invitation link is sent. */
    public enum InvitationMethod {
        MAIL,
        SMS,
        LINE
    }

    /**
     * @return true when an access rule of the list is for the given account, by its scope value
     * or its person
     */
    public static boolean containsAccount(List<ViewAcl> acls, String account) {
        if (acls == null || TextUtils.isEmpty(account)) {
            return false;
        }
        for (ViewAcl acl : acls) {
            if (acl == null) {
                continue;
            }
            if (acl.scope != null && ShareScope.ACCOUNT.value().equals(acl.scope.type) && account.equals(acl.scope.value)) {
                return true;
            }
            if (acl.person != null && account.equals(acl.person.account)) {
                return true;
            }
        }
        return false;
    }

    /** @return true when the LINE app is installed, so an invitation can be sent with it */
    public static boolean isLineEnabled(Fragment fragment) {
        Context context = fragment == null ? null : fragment.getActivity();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(LINE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** @return the link that opens the invitation, or null without an invitation id */
    public static String buildInvitationUrl(String invitationId) {
        return TextUtils.isEmpty(invitationId) ? null : BuildConfig.INVITATION_URL_PUBLIC + Uri.encode(invitationId);
    }

    /** @return the text of an invitation: who invites, to which calendar, and the link */
    public static String buildInvitationText(Context context, String personName, String calendarName, String invitationId) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(personName)) {
            sb.append(context.getString(com.pasonatquila.pasonamypage.R.string.invitations__message_host, personName)).append('\n');
        }
        if (!TextUtils.isEmpty(calendarName)) {
            sb.append(context.getString(com.pasonatquila.pasonamypage.R.string.invitations__message_object, calendarName)).append('\n');
        }
        String url = buildInvitationUrl(invitationId);
        if (url != null) {
            sb.append(url);
        }
        return sb.toString().trim();
    }

    /**
     * Opens the mail, SMS or LINE app with the invitation text filled in.
     * @return false when no app can take it
     */
    public static boolean sendInvitation(Fragment fragment, InvitationMethod method, String subject,
                                         String personName, String calendarName, String invitationId) {
        Context context = fragment == null ? null : fragment.getActivity();
        if (context == null || method == null) {
            return false;
        }
        String text = buildInvitationText(context, personName, calendarName, invitationId);
        Intent intent;
        switch (method) {
            case MAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            case SMS:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", text);
                break;
            case LINE:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(LINE_PACKAGE);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            default:
                return false;
        }
        try {
            fragment.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
