// Stand-in for the Salesforce Mobile SDK: UserAccount (the signed-in portal user and its tokens).
package com.salesforce.androidsdk.accounts;

public class UserAccount {
    private final String authToken;
    private final String refreshToken;

    public UserAccount(String authToken, String refreshToken) {
        this.authToken = authToken;
        this.refreshToken = refreshToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
