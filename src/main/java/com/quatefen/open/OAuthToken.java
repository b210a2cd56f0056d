/*
 * Token response from the auth server, mapped by Jackson from its snake_case JSON fields, with any
 * other properties ignored. Two tokens are equal when all five fields match under
 * ValueUtils.equalsIgnoringEmpty. hashCode maps empty strings to null before hashing, so an empty
 * field and a null field hash the same. attach always supplies "Bearer " followed by accessToken2.
 */
package com.quatefen.open;

import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.ResultCallback;

/**
 * サインイン成功時の返却レスポンスオブジェクト
 */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthToken extends Credential {

    @com.fasterxml.jackson.annotation.JsonProperty("access_token")
    public String accessToken2;
    @com.fasterxml.jackson.annotation.JsonProperty("token_type")
    public String tokenType;
    @com.fasterxml.jackson.annotation.JsonProperty("expires_in")
    public String expiresIn;
    @com.fasterxml.jackson.annotation.JsonProperty("refresh_token")
    public String refreshToken2;
    @com.fasterxml.jackson.annotation.JsonProperty("scope")
    public String scope;

    @Override
    public boolean isSameAs(Credential credential) {
        if(credential instanceof OAuthToken) {
            OAuthToken token = (OAuthToken)credential;
            return  ValueUtils.equalsIgnoringEmpty(accessToken2, token.accessToken2)
                    && ValueUtils.equalsIgnoringEmpty(tokenType, token.tokenType)
                    && ValueUtils.equalsIgnoringEmpty(expiresIn, token.expiresIn)
                    && ValueUtils.equalsIgnoringEmpty(refreshToken2, token.refreshToken2)
                    && ValueUtils.equalsIgnoringEmpty(scope, token.scope)
                    ;
        }
        return false;
    }

    @Override
    public boolean equals(Object credential) {
        if(credential instanceof Credential) {
            return isSameAs((Credential)credential);
        }
        return super.equals(credential);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {emptyToNull(accessToken2), emptyToNull(tokenType),
                emptyToNull(expiresIn), emptyToNull(refreshToken2), emptyToNull(scope)});
    }

    private static String emptyToNull(String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }

    @Override
    public void attach(ResultCallback callback) {
        callback.onResult(String.format("Bearer %s", accessToken2));
    }

    /**
     * Always true. JsonIgnore keeps this method out of JSON serialisation.
     */
    @Override @com.fasterxml.jackson.annotation.JsonIgnore
    public boolean isValid() {
        return true;
    }
}
