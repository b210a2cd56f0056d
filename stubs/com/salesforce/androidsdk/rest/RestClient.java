// Stand-in for the Salesforce Mobile SDK: RestClient (bound to the signed-in user).
package com.salesforce.androidsdk.rest;

import com.salesforce.androidsdk.accounts.UserAccount;

public class RestClient {
    private final UserAccount account;

    public RestClient(UserAccount account) {
        this.account = account;
    }
}
