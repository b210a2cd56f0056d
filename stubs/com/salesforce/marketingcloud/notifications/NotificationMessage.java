// Stand-in for the Marketing Cloud SDK: NotificationMessage (a received push message).
package com.salesforce.marketingcloud.notifications;

public class NotificationMessage {
}
