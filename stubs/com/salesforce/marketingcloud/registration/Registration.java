// Stand-in for the Marketing Cloud SDK: Registration (the device's push registration).
package com.salesforce.marketingcloud.registration;

import java.util.Collections;
import java.util.Set;

public class Registration {
    private final String contactKey;

    Registration(String contactKey) {
        this.contactKey = contactKey;
    }

    public String deviceId() {
        return null;
    }

    public String systemToken() {
        return null;
    }

    public String contactKey() {
        return contactKey;
    }

    public Set<String> tags() {
        return Collections.emptySet();
    }

    public String locale() {
        return java.util.Locale.getDefault().toString();
    }
}
