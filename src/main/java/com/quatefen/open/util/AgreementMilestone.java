/*
 * Gates features on a stored agreement version. Each constant's versionSince is compared with the
 * integer stored under com.quatefen.open.agreement_version, which is read with a default of 0, and
 * decrement lowers that stored value by one.
 */
package com.quatefen.open.util;

import android.content.Context;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.PrefsUtil;

import java.util.Locale;

/**
 * 一部機能の使用に必要な同意バージョンを管理する。
 */
public enum AgreementMilestone {
    ;

	/** 同意を得るべきバージョン */
	public int versionSince;

	/**
	 * 同意済みかを判定する。
	 * @return {@code true} 同意不要、または同意済みバージョンが当該バージョン以上の場合、利用を許可する。
	 */
	public boolean available(Context context) {
		// A negative versionSince skips the stored check entirely.
		if (versionSince < 0) {
			// 常に利用許可
			return true;
		}
		int agreedVersion = PrefsUtil.getInt2(context, "com.quatefen.open.agreement_version", 0);
		// With versionSince 2, agreed 1 denies while agreed 2 or 3 allows; with nothing stored,
		// only a versionSince of 0 passes this test.
		boolean available = versionSince <= agreedVersion;
		if (AppBuildConfig.debugEnabled) {
			Log.d("AgreementMilestone", String.format(Locale.US, "%s.available %s(versionSince=%d, agreedVersion=%d)", name(), available, versionSince, agreedVersion));
		}
		return available;
	}

	/**
	 * バージョンをダウングレードする。同意状態を再度要求する状態を作る。
	 * @return ダウングレードが実行されたかの戻り値
	 */
	@Deprecated
	public static boolean decrement(Context context) {
		int agreedVersion = PrefsUtil.getInt2(context, "com.quatefen.open.agreement_version", 0);
		// Never goes below zero: stored 3 becomes 2 and returns true, while stored 0 or an unset
		// value returns false without writing.
		if (agreedVersion <= 0) {
			return false;
		}
		PrefsUtil.putInt(context, "com.quatefen.open.agreement_version", agreedVersion - 1);
		return true;
	}
}
