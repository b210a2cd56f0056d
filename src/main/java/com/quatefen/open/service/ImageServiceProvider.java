package com.quatefen.open.service;

/**
 * 画像サービス({@link IImageService})を取得するインタフェース
 */
public interface ImageServiceProvider {

    /**
     * 画像サービスを取得する
     * @return 画像サービス
     */
    IImageService getImageService();
}
