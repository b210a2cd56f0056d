// Stand-in for the Marketing Cloud SDK: PushMessageManager (no push service: no token).
package com.salesforce.marketingcloud.messages.push;

public class PushMessageManager {
    public String getPushToken() {
        return null;
    }
}
