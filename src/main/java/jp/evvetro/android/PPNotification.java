/*
 * A serializable holder of one notification's id, title, message, URL and extra data, in the form
 * handed to PPNotificationListener.didReceiveExtraDataNotifications; all five are plain strings.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * A notification the SDK received for the app, with its extra data.
 */
public class PPNotification implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String notificationId;
    private final String title;
    private final String message;
    private final String url;
    private final String extraData;

    /**
     * No field is checked or given a default, so any of them may be null.
     */
    public PPNotification(String notificationId, String title, String message, String url, String extraData) {
        this.notificationId = notificationId;
        this.title = title;
        this.message = message;
        this.url = url;
        this.extraData = extraData;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public String getExtraData() {
        return extraData;
    }
}
