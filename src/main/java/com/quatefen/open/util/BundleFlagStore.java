package com.quatefen.open.util;

import android.os.Bundle;

/**
 * Bundle型のフラグ管理
 */
public class BundleFlagStore {

	/**
	 * ストアするBundle
	 */
	private final Bundle bundle = new Bundle();

	/**
	 * キーが存在するかどうかを返却します。
	 * @param key キー文字列
	 * @return true=存在する
	 */
	public synchronized boolean hasKey(String key) {
		return this.bundle.containsKey(key);
	}

	/**
	 * 値を参照して削除します。
	 * @param key キー文字列
	 * @return 削除対象の値
	 */
	public synchronized Object consume(String key) {
		Object v = this.bundle.get(key);
		this.bundle.remove(key);
		return v;
	}

	/**
	 * （ブール値）フラグを設定します。
	 * @param key キー
	 * @param val 設定値
	 */
	public synchronized void setFlag(String key, boolean val) {
		this.bundle.putBoolean(key, val);
	}

	/**
	 * （整数値）値を設定します。
	 * @param key キー
	 * @param val 設定値
	 */
	public synchronized void setInt(String key, int val) {
		this.bundle.putInt(key, val);
	}

	/**
	 * （ブール値）フラグを取得します。
	 * @param key キー
	 * @return 設定値
	 */
	public synchronized boolean getFlag(String key) {
		return this.bundle.getBoolean(key);
	}

	/**
	 * （整数値）値を取得します。
	 * @param key キー
	 * @return 設定値
	 */
	public synchronized int getInt(String key) {
		return this.bundle.getInt(key);
	}
}
