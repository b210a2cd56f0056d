package jp.evvetro.android;

import java.util.List;

/**
 * Hears how tag notifications went.
 */
public interface PPNotificationListener {
    void onFailureNotice(int errorCode);

    void didReceiveExtraDataNotifications(List<PPNotification> notifications);
}
