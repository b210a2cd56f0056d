/*
 * Interface for billing operations. These cover availability and activity checks, connecting and
 * disconnecting, purchasing with upgrade levels, and subscribing or unsubscribing per calendar id
 * with optional times. They also include handling a purchase result for a request code and
 * registering or unregistering an email address.
 */
package com.quatefen.open.billing2;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_common.AppBuildConfig;

/**
 * 課金処理オペレータ
 */
public interface BillingManager {
	/**
	 * An interface field, so it is implicitly public static final and takes its value from
	 * AppBuildConfig.debugEnabled.
	 */
	boolean debug = AppBuildConfig.debugEnabled;
	/** 利用可否を判断する */
	boolean isAvailable(Context context);
	
	/** 有効かを判断する */
    boolean isActive(Context context);

    /** 接続をセットアップする */
    void connect(Context context);
	
	/** 接続を解除する */
	void disconnect(Context context);

	/** 購入処理する */
	int purchase(Context context, Pair<Integer, Integer> upgradeLevels, CalendarId calendarId, Long... timeMills);

	/** 購入処理の結果を処理する。 */
	int handleResult(Activity activity, int requestCode);

	/** 定期契約処理する */
	int subscribe(Context context, CalendarId calendarId, Long... timeMills);

	/** 定期契約解除処理する */
	int unsubscribe(Context context, CalendarId calendarId, Long... timeMills);

	/** アドレスを登録する */
	void register(Context context, String email);

	/** アドレスの登録を解除する */
	void unregister(Context context, String email);

	/** 内部状態をリセットする */
	@Deprecated
	void reset(Context context);

}
