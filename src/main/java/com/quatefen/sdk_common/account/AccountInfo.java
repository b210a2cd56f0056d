/*
 * Plain holder for one account, tying the account and display names, the carrier, a primary flag
 * and a description to its credential.
 */
package com.quatefen.sdk_common.account;

public class AccountInfo {

    /**
     * アカウント名
     */
    public String accountName;

    /**
     * サービス
     */
    public Carrier carrier;

    /**
     * 表示名
     */
    public String displayName;

    /**
     * プライマリアカウントか否か
     */
    public Boolean primary;

    /**
     * 説明
     */
    public String description;

    /**
     * 資格情報
     */
    public Credential credential;

}
