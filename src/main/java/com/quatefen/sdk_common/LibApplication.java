/*
 * Each constructed instance overwrites a static reference, which getInstance returns and which
 * stays null until the first instance is constructed.
 */
package com.quatefen.sdk_common;

import android.app.Application;

/**
 * Application
 * getInstance()でContextを取得
 */
public class LibApplication extends android.app.Application {
	private static LibApplication instance = null;
	
	public LibApplication() {
		instance = this;
	}

	public static Application getInstance() {
		return instance;
	}
}
