/*
 * Pairs a Uri with an optional credential that DownloaderFactory uses directly as the access token
 * when it is non-empty. It can be passed through a Parcel, and equality, hashing and ordering look
 * only at the Uri.
 */
package com.quatefen.sdk_common.download;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class UriWithAuth implements Parcelable, Comparable<UriWithAuth> {
	public final Uri uri;
	/**
	 * Mutable and nullable; a null or empty value makes the factory look the token up in the
	 * credential store.
	 */
	public String credential;

	@Override
	public int compareTo(UriWithAuth another) {
		return compareUri(another);
	}

	/**
	 * リモートアクセス情報付きURLを生成
	 * @param uri		ファイル位置
	 */
	public UriWithAuth(Uri uri) {
		this(uri, null);
	}

	/**
	 * リモートアクセス情報付きURLを生成
	 * @param uri			ファイル位置
	 * @param credential	認証情報または認証済みアクセストークン
	 */
	public UriWithAuth(Uri uri, String credential) {
		super();
		this.uri = uri;
		this.credential = credential;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order the Parcel constructor reads them: uri, then credential.
		com.quatefen.sdk_common.ParcelUtil.writeNullableParcelable(dest, this.uri);
		com.quatefen.sdk_common.ParcelUtil.writeNullableString(dest, this.credential);
	}

	private UriWithAuth(Parcel in) {
		this.uri = com.quatefen.sdk_common.ParcelUtil.readNullableParcelable(in, Uri.class.getClassLoader());
		this.credential = com.quatefen.sdk_common.ParcelUtil.readNullableString(in);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UriWithAuth) {
			UriWithAuth uriWithAuth = (UriWithAuth) o;
			// Instances with equal Uris are equal whatever their credentials; other objects fall
			// back to identity.
			if (0 == this.compareUri(uriWithAuth)) {
				return true;
			}
		} else {
			return super.equals(o);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Hashes the Uri alone, matching equals, so two instances differing only in credential
		// count as one entry in a HashSet.
		return uri != null ? uri.hashCode() : 0;
	}

	public int compareUri(UriWithAuth another) {
		return this.uri.compareTo(another.uri);
	}

	@Override
	public String toString() {
		return uri.toString();
	}

	public String getAuthority() {
		return uri.getAuthority();
	}

	public String getPath() {
		return uri.getPath();
	}

	public static final Parcelable.Creator<UriWithAuth> CREATOR = new Creator<UriWithAuth>() {
		@Override
		public UriWithAuth createFromParcel(Parcel source) {
			return new UriWithAuth(source);
		}

		@Override
		public UriWithAuth[] newArray(int size) {
			return new UriWithAuth[size];
		}
	};
}
