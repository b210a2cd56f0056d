package com.quatefen.sdk_common.http.data.market.detail;

import com.quatefen.sdk_common.market.ProductContentType;

/**
 * 商品詳細情報共通I/F
 */
public interface ProductDetail {
    /**
     * 商品IDを返す
     * @return 商品ID
     */
    public String getProductId();

    /**
     * 商品名を返す
     * @return 商品名
     */
    public String getProductName();

    /**
     * 商品のコンテンツタイプを返す
     * @return コンテンツタイプ
     */
    public ProductContentType getProductContentType();

    /**
     * 商品アイコンのURIアドレスを返す
     * @return アイコンURI
     */
    public String getProductIcon();

    /**
     * 商品バナーのURIアドレスを返す
     * @return バナーURI
     */
    public String getProductBanner();

    /**
     * 商品の提供者名を返す
     * @return 提供者名
     */
    public String getProviderName();

    /**
     * 商品の公開日時を返す
     * @return 公開日時（日付のみ）
     */
    public String getProductDate();

    /**
     * カレンダーIDを返す。
     * @return カレンダーID
     */
    public String getCalendarId();

    /**
     * CIDを返す。
     * @return CID
     */
    public String getCID();

    /**
     * 商品の評価結果を返す
     * @return スコア
     */
    public Float getRating();

    /**
     * レビュー件数を返す
     * @return レビュー件数
     */
    public int getCount();

    /**
     * プレミアム商品ならtrueを返す
     * @return プレミアムならtrue
     */
    public boolean isPremium();

    /**
     * カレンダーアイテムならtrueを返す
     * @return アイテムならtrue
     */
    public boolean isItemInfo();

    /**
     * 新規ならtrueを返す
     * @return 新規ならtrue
     */
    public boolean isNew();
}
