package com.quatefen.sdk_common.account;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * サービス定義の認証情報
 */
public abstract class Credential {

    /**
     * アクセストークン
     */
    @JsonIgnore
    public String accessToken;

    /**
     * リフレッシュトークン
     */
    @JsonIgnore
    public String refreshToken;

    /**
     * ユーザー名
     */
    @JsonIgnore
    public String userName;

    /**
     * 認証情報をコールバックに添付する
     * @param callback コールバック
     */
    public abstract void attach(ResultCallback callback);

    /**
     * 同じ認証情報か否か
     * @param credential 比較対象
     */
    @JsonIgnore
    public abstract boolean isSameAs(Credential credential);

    /**
     * 有効な認証情報か否か
     * @return true:有効
     */
    @JsonIgnore
    public abstract boolean isValid();

}
