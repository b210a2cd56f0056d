package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;

/**
 * 画像アイテム
 */
public class PhotoItem implements Parcelable {
    /** 画像URI */
    public String uri;
    /** サムネイル画像URI */
    public String previewUri;
    /** タイトル */
    public String title;
    /** 権利情報 */
    public String copyright;
    /**
     * コンストラクタ
     */
    public PhotoItem() {
        super();
    }
    /**
     * コンストラクタ
     * @param uri
     * @param previewUri
     * @param title
     * @param copyright
     */
    public PhotoItem(String uri, String previewUri, String title, String copyright) {
        this.uri = uri;
        this.previewUri = previewUri;
        this.title = title;
        this.copyright = copyright;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reordering these writes without changing the reads below swaps fields on the receiving
        // side; moving title first, for example, would make it arrive as uri.
        ParcelUtil.writeNullableString(dest, uri);
        ParcelUtil.writeNullableString(dest, previewUri);
        ParcelUtil.writeNullableString(dest, title);
        ParcelUtil.writeNullableString(dest, copyright);
    }

    /**
     * Parcel -&gt; PhotoItem へ変換します。
     *
     * @param in
     */
    private PhotoItem(Parcel in) {
        this.uri = ParcelUtil.readNullableString(in);
        this.previewUri = ParcelUtil.readNullableString(in);
        this.title = ParcelUtil.readNullableString(in);
        this.copyright = ParcelUtil.readNullableString(in);
    }

    /**
     * インスタンスのジェネレータ
     */
    public static final Parcelable.Creator<PhotoItem> CREATOR =
            new Parcelable.Creator<PhotoItem>() {
                @Override
                public PhotoItem[] newArray(int size) {
                    return new PhotoItem[size];
                }
                @Override
                public PhotoItem createFromParcel(Parcel in) {
                    // This CREATOR always builds a plain PhotoItem; the subclass declares its own.
                    return new PhotoItem(in);
                }
            };
}
