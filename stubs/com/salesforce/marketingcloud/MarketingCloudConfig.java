// Stand-in for the Marketing Cloud SDK: MarketingCloudConfig and its builder.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public class MarketingCloudConfig {
    final String applicationId;
    final String accessToken;
    final String senderId;
    final NotificationCustomizationOptions notificationOptions;

    private MarketingCloudConfig(Builder b) {
        this.applicationId = b.applicationId;
        this.accessToken = b.accessToken;
        this.senderId = b.senderId;
        this.notificationOptions = b.notificationOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String applicationId;
        private String accessToken;
        private String senderId;
        private NotificationCustomizationOptions notificationOptions;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) {
            this.notificationOptions = options;
            return this;
        }

        /**
         * The context is ignored and nothing is checked; the SDK's builder rejects a config
         * without an application id or access token.
         */
        public MarketingCloudConfig build(Context context) {
            return new MarketingCloudConfig(this);
        }
    }
}
