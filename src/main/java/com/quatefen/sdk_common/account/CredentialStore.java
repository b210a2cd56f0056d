package com.quatefen.sdk_common.account;

import java.io.IOException;
import java.util.List;

/**
 * 認証情報ストア
 * <p>サービス定義の認証情報を取り扱う。</p>
 */
public interface CredentialStore {

    /**
     * 新しい認証情報を保存する。
     * @param accountName アカウント名
     * @param carrier 構成要素
     * @param accountType アカウントタイプ
     * @param credential 認証情報
     * @return true:保存成功
     */
    boolean saveCredential(String accountName, Carrier carrier, String accountType, Credential credential) throws IOException;

    /**
     * アカウント名からパスワードを取得する
     * @param accountName アカウント名
     * @return パスワード
     */
    String getPassword(String accountName);

    /**
     * アカウント名からアカウント情報を取得する
     * @param accountName アカウント名
     * @return アカウント情報
     */
    AccountInfo getAccount(String accountName);

    /**
     * 認証情報を取得する
     * @param accountName アカウント名
     * @return 認証情報
     */
    @Deprecated
    Credential getCredential(String accountName);

    /**
     * 認証情報を取得する
     * @param carrier 構成要素
     * @param accountType アカウントタイプ
     * @return 認証情報
     */
    Credential findCredential(Carrier carrier, String accountType);

    /**
     * 利用可能な認証情報リストを取得する。
     * @return 認証情報リスト
     */
    List<Credential> listAllCredentials();

    /**
     * 利用可能な認証情報リストを取得する。
     * @param acceptUnknown 不明な認証情報タイプを許可するか否か
     * @return 認証情報リスト
     */
    List<Credential> listCredentials(boolean acceptUnknown);
}
