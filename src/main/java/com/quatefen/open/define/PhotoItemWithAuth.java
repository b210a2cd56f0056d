/*
 * Extends PhotoItem with an auth token and parcels all five strings. writeToParcel writes the
 * inherited four in PhotoItem's order and then the token, and the private Parcel constructor reads
 * them back in the same sequence, so the first four slots have the same layout as a plain
 * PhotoItem.
 */
package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;

/**
 * 認証キー付き画像アイテム
 */
public class PhotoItemWithAuth extends PhotoItem {
    /** 認証キー */
    public String authToken;
    /**
     * コンストラクタ
     */
    public PhotoItemWithAuth() {
        // Leaves every field null, including the token.
        super();
    }
    /**
     * コンストラクタ
     * @param uri
     * @param previewUri
     * @param title
     * @param copyright
     * @param authToken
     */
    public PhotoItemWithAuth(String uri, String previewUri, String title, String copyright, String authToken) {
        super(uri, previewUri, title, copyright);
        this.authToken = authToken;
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
        // The parent's four writes are restated here instead of calling super.writeToParcel, so a
        // change to PhotoItem's layout must be copied into this method and the constructor below.
        ParcelUtil.writeNullableString(dest, uri);
        ParcelUtil.writeNullableString(dest, previewUri);
        ParcelUtil.writeNullableString(dest, title);
        ParcelUtil.writeNullableString(dest, copyright);
        ParcelUtil.writeNullableString(dest, authToken);
    }

    /**
     * Parcel -&gt; PhotoItemWithAuth へ変換します。
     *
     * @param in
     */
    private PhotoItemWithAuth(Parcel in) {
        // The implicit super() call runs the no-argument PhotoItem constructor first, so all
        // fields start null before being filled from the Parcel.
        this.uri = ParcelUtil.readNullableString(in);
        this.previewUri = ParcelUtil.readNullableString(in);
        this.title = ParcelUtil.readNullableString(in);
        this.copyright = ParcelUtil.readNullableString(in);
        this.authToken = ParcelUtil.readNullableString(in);
    }

    /**
     * インスタンスのジェネレータ
     */
    public static final Parcelable.Creator<PhotoItemWithAuth> CREATOR =
            new Parcelable.Creator<PhotoItemWithAuth>() {
                @Override
                public PhotoItemWithAuth[] newArray(int size) {
                    return new PhotoItemWithAuth[size];
                }
                @Override
                public PhotoItemWithAuth createFromParcel(Parcel in) {
                    // Returns the subclass, so the token comes through the round trip.
                    return new PhotoItemWithAuth(in);
                }
            };
}
