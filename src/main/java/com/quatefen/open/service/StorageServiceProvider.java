package com.quatefen.open.service;

/**
 * ストレージサービス({@link IStorageService})を取得するインタフェース
 *
 */
public interface StorageServiceProvider {

    /**
     * ストレージサービスを取得する
     * @return ストレージサービス
     */
    IStorageService getStorageService();
}
