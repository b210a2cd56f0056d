/*
 * Factory whose getInstance returns null for any context.
 */
package com.quatefen.open.billing2;

import android.content.Context;

/**
 * 課金処理オペレータ生成
 */
public class BillingManagerFactory {
	
	public static BillingManager getInstance(Context context) {
		return null;
	}
}
