package com.quatefen.sdk_common.account;

import java.util.List;

/**
 * 認証機能を有するOS構成要素のインターフェース
 */
public interface AccountAuthority {
    /**
     * アカウントサービスが利用可能か否か
     * @return true:利用可能
     */
    boolean isReady();

    /**
     * 指定のキャリアがサポートされているか否か
     * @param carrier キャリア
     * @return true:利用可能
     */
    boolean isSupported(Carrier carrier);

    /**
     * スコープを取得する
     * @return スコープのリスト
     */
    List<String> getScopes();
}
