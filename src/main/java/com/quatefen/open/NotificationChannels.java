/*
 * Creates the app's notification channels and puts notification sending behind a small interface.
 * Each create method returns its fixed channel ID on every API level but registers a channel only
 * on Android O and above, where channels exist, so callers can always pass the ID to newBuilder.
 * CompatNotifier forwards cancelAll and notify to NotificationManagerCompat, passing on the
 * Notification held by NotificationWrapper. NotificationData only carries values for one
 * notification and builds nothing itself.
 */
package com.quatefen.open;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.pasonatquila.pasonamypage.R;

/**
 * 通知チャンネル作成ロジッククラス
 */
public class NotificationChannels {
    /**
     * リマインダー関連の通知チャネルを作成する
     *
     * @param context コンテキスト
     * @return 通知チャンネルID 
     */
    public static String createReminderChannel(Context context) {
        String channelId = "calendar.reminders";
        // Below O the ID is returned without registering anything; NotificationCompat ignores the
        // channel ID on those levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notification_channel_calendar_reminder_name);
            // Default importance lets reminder notifications make sound, while the sync and other
            // channels use low importance, which shows them silently.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);

            registerChannel(context, channel);
        }
        return channelId;
    }

    /**
     * 同期関連の通知チャネルを作成する
     *
     * @param context コンテキスト
     * @return 通知チャンネルID
     */
    public static String createSyncChannel(Context context) {
        String channelId = "calendar.sync";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notification_channel_calendar_sync_name);
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);

            registerChannel(context, channel);
        }
        return channelId;
    }
    /**
     * Same pattern with the ID "other" and low importance; the ID is returned even when no channel
     * is created.
     */
    public static String createOtherChannel(Context context) {
        String channelId = "other";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notification_channel_other_name);
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);

            registerChannel(context, channel);
        }
        return channelId;
    }

    /**
     * MarketingCloudの通知チャンネルを作成する
     *
     * @param context コンテキスト
     * @return 通知チャンネルID
     */
    public static String createMarketingChannel(Context context) {
        String channelId = "marketingcloud";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notification_channel_marketing_cloud_name);
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            registerChannel(context, channel);
        }
        return channelId;
    }

    /**
     * チャンネル情報をOSに登録する
     *
     * @param context コンテキスト
     * @param channel チャンンル
     */
    private static void registerChannel(Context context,
                                        NotificationChannel channel) {
        NotificationManager mgr = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists does not add a second one, so the create
        // methods can run on every start.
        mgr.createNotificationChannel(channel);
    }

    /**
     * NotificationManagerのラッパーインターフェース
     */
    public interface Notifier {
        void cancelAll();
        void notify(int id, NotificationWrapper notification);
    }

    /**
     * 通知と通知Builderを提供する
     */
    public static class NotificationWrapper {
        /**
         * Adds nothing beyond the constructor that takes a channel ID.
         */
        public static class NotificationBuilderCompat8 extends NotificationCompat.Builder {
            public NotificationBuilderCompat8(Context context, String channelId) {
                super(context, channelId);
            }
        }

        /**
         * @param context コンテキスト
         * @param channelId チャンネルID
         * @return 通知Builderを返す
         */
        public static NotificationCompat.Builder newBuilder(Context context, String channelId) {
            return new NotificationBuilderCompat8(context, channelId);
        }

        public Notification notification;
        public NotificationWrapper(Notification notification) {
            this.notification = notification;
        }
    }

    public static class CompatNotifier implements Notifier {
        private NotificationManagerCompat delegate;
        public CompatNotifier(NotificationManagerCompat delegate) {
            this.delegate = delegate;
        }

        @Override
        public void cancelAll() {
            delegate.cancelAll();
        }

        @Override
        public void notify(int id, NotificationWrapper notification) {
            // Only the wrapped Notification goes to the system; a later notify with the same id
            // replaces it.
            delegate.notify(id, notification.notification);
        }
    }


    public static class NotificationData {
        public String channelId;
        public String title;
        public String description;
        public String tag;
        public String groupId;
        public long delay;
        public boolean silent;
        public boolean ongoing;
        /**
         * badgeCount and timestamp are boxed so they can be left null, unlike the primitive delay.
         */
        public Long badgeCount;
        public Long timestamp;
        /**
         * Parameter order differs from field order: groupId comes before badgeCount and tag, and
         * ongoing before silent, so positional callers must follow this list.
         */
        public NotificationData(String channelId
                , String title
                , String description
                , String groupId
                , Long badgeCount
                , String tag
                , Long timestamp
                , long delay
                , boolean ongoing
                , boolean silent){
            this.channelId = channelId;
            this.title = title;
            this.description = description;
            this.groupId = groupId;
            this.badgeCount = badgeCount;
            this.tag = tag;
            this.timestamp = timestamp;

            this.delay = delay;
            this.silent = silent;
            this.ongoing = ongoing;
        }
    }
}
