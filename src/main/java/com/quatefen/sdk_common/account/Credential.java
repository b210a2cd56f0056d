package com.quatefen.sdk_common.account;

import com.fasterxml.jackson.a.m;

/**
 * サービス定義の認証情報
 */
public abstract class Credential {

    /**
     * アクセストークン
     */
    @m
    public String accessToken;

    /**
     * リフレッシュトークン
     */
    @m
    public String refreshToken;

    /**
     * ユーザー名
     */
    @m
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
    @m
    public abstract boolean isSameAs(Credential credential);

    /**
     * 有効な認証情報か否か
     * @return true:有効
     */
    @m
    public abstract boolean isValid();

}
