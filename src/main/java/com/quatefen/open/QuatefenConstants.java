/*
 * Gathers app-wide constants on top of those inherited from AppConstants and
 * EventDisplayExtension, and defines IntentAction, which maps each handled intent action string to
 * an int id. Each id carries a group flag in a high bit: bit 30 marks system broadcast actions and
 * bit 29 marks the app's own actions, with a small serial number in the low bits. The static
 * lookups scan values() in declaration order and fall back to UNKNOWN. isAppId and isSysId test
 * only the flag bits.
 */
package com.quatefen.open;

import android.Manifest;
import android.content.Intent;

import com.quatefen.open.appwidget.QuatefenWidgetService;
import com.quatefen.open.service.QuatefenHeavyService;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppConstants;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.EventDisplayExtension;

/**
 * JORTEオリジナル定数定義インターフェース
 */
public interface QuatefenConstants extends AppConstants, EventDisplayExtension {
	/** 自アプリ識別子 */
	String APP_KEY = Carrier.QUATEFEN.value();
	/** コンテンツプロバイダのAUTHORITY */
	String AUTHORITY = QuatefenContract.authority;

	/** カレンダー系パーミッション */
	String[] CALENDAR_PERMISSIONS = new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };
	/** ストレージ系パーミッション */
	String[] STORAGE_PERMISSIONS = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/** 繰り返し回数の上限と初期値 */
	int MAX_COUNT = 99;
	/**
	 * The lower-case names are aliases holding the same values as the upper-case constants beside
	 * them; like all interface fields they are implicitly public static final.
	 */
	int maxCount = MAX_COUNT;
	Integer DEFAULT_COUNT = 10;
	Integer defaultCount = DEFAULT_COUNT;
	/** 繰り返し間隔(週)の上限 */
	Integer MAX_INTERVAL = 4;
	/** 通知の数の上限と既定の分 */
	Integer MAX_REMINDERS = 5;
	/**
	 * Same value as MAX_REMINDERS, unboxed to int.
	 */
	int MAX_REMINDER_COUNT = MAX_REMINDERS;
	Integer DEFAULT_MINUTES = 10;
	Integer DEFAULT_REMINDER_MINUTES = DEFAULT_MINUTES;
	/** 写真の編集で引き継ぐ画像属性 */
	String[] IMAGE_ATTRIBUTES = EXIF_TAGS;

	/** インテントアクション */
	public static enum IntentAction {
		/** 不明 */
		UNKNOWN(-1, null),
		/** ブート完了 */
		BOOT_COMPLETED(1<<30 | 0x00000001, Intent.ACTION_BOOT_COMPLETED),
		/** ロケール変更 */
		LOCALE_CHANGED(1<<30 | 0x00000003, Intent.ACTION_LOCALE_CHANGED),
		/** プロバイダ変更 */
		PROVIDER_CHANGED(1<<30 | 0x00000004, Intent.ACTION_PROVIDER_CHANGED),
		/** システム時刻変更 */
		TIME_CHANGED(1<<30 | 0x00000005, Intent.ACTION_TIME_CHANGED),
		/** システムタイムゾーン変更 */
		TIMEZONE_CHANGED(1<<30 | 0x00000006, Intent.ACTION_TIMEZONE_CHANGED),
		/** リマインダーの消去 */
		REMINDER_DISMISS(1<<29 | 0x00000001, ""),
		/** リマインダーのトリガ */
		REMINDER_EVENT_REMINDER(1<<29 | 0x00000002, AppBuildConfig.actionEventReminder),
		/** 古くなったリマインダーの削除 */
		REMINDER_DISMISS_OLD_REMINDERS(1<<29 | 0x00000003, "removeOldReminders"),
		// 同期系
		/** クラウド全同期（自動） */
		QUATEFEN_CLOUD_SYNC_ALL_AUTO(1<<29 | 0x00000007, "SYNC_ALL_AUTO"),
		/** クラウド全同期（手動） */
		QUATEFEN_CLOUD_SYNC_ALL_MANUAL(1<<29 | 0x00000008, "SYNC_ALL_MANUAL"),
		/** クラウドへのカレンダー同期 */
		QUATEFEN_CLOUD_UPLOAD_CALENDAR(1<<29 | 0x00000009, "SYNC_CALENDAR"),
		/** クラウドへのイベント同期 */
		QUATEFEN_CLOUD_UPLOAD_EVENT(1<<29 | 0x0000000a, "UPLOAD_EVENT"),
		/** クラウドからのカレンダーダウンロード */
		QUATEFEN_CLOUD_DOWNLOAD_CALENDAR(1<<29 | 0x0000000b, "DOWNLOAD_CALENDAR"),
		/** クラウドからの購読カレンダーダウンロード */
		QUATEFEN_CLOUD_DOWNLOAD_SUBS_CALENDAR(1<<29 | 0x0000000c, "DOWNLOAD_SUBS_CALENDAR"),
		/** クラウドからのstrayカレンダーダウンロード */
		QUATEFEN_CLOUD_DOWNLOAD_STRAY_CALENDAR(1<<29 | 0x0000000d, "DOWNLOAD_STRAY_CALENDAR"),
		/** JORTEクラウドリソースの整理 */
		QUATEFEN_CLOUD_CLEANUP_RESOURCES(1<<29 | 0x0000000e, "CLEAN_UP_RESOURCES"),
		/** クラウドからの招待ダウンロード */
		QUATEFEN_CLOUD_DOWNLOAD_INVITATIONS(1<<29 | 0x0000000f, "DOWNLOAD_INVITATIONS"),
		/** クラウドクォータエラーの発生通知 */
		QUATEFEN_CLOUD_QUOTA_ERROR(1<<29 | 0x00000010, "QUOTA_ERROR_CLICK"),
		/** クラウド認証エラーの発生通知 */
		QUATEFEN_CLOUD_AUTH_TOKEN_ERROR(1<<29 | 0x00000011, "AUTH_ERROR_CLICK"),
		/** カレンダー招待の受信通知 */
		QUATEFEN_CLOUD_CALENDAR_INVITATION(1<<29 | 0x00000012, "CALENDAR_INVITATION"),
		/** マーケット通知 */
		QUATEFEN_CLOUD_MARKET_NOTIFICATION(1<<29 | 0x00000013, "MARKET_NOTIFICATION"),
		// ヘビーサービス系
		/** ダーティキャッシュの後片付け */
		HEAVY_CLEANUP_DIRTY_CACHE(1<<29 | 0x00000016, QuatefenHeavyService.cleanupDirtyCacheAction),
		/** 期限切れキャッシュの後片付け */
		HEAVY_CLEANUP_EXPIRED_CACHE(1<<29 | 0x00000017, QuatefenHeavyService.cleanupExpiredCacheAction),
		// ウィジェット系
		/** 配置済みウィジェット全体の更新 */
		WIDGET_REFRESH_ALL(1<<29 | 0x00000018, QuatefenWidgetService.refreshAllAction),
		/** カレンダー更新時のウィジェット更新 */
		WIDGET_CALENDAR_UPDATE(1<<29 | 0x00000019, ""),
		/** 一覧更新時のウィジェット更新 */
		WIDGET_LIST_UPDATE(1<<29 | 0x0000001a, ""),
		/**
		 * The constant list ends here; ids must stay unique, because fromId returns the first
		 * entry whose id matches.
		 */
		;
		/** id */
		public final int id;
		/** action */
		public final String action;
		private IntentAction(final int id, final String action) {
			this.id = id;
			this.action = action;
		}
		/**
		 * アクション名からインテントアクションを取得。
		 * @param action アクション名
		 * @return アクション
		 */
		public static IntentAction fromAction(final String action) {
			// The first match in declaration order wins, so among entries sharing one action
			// string, such as the three with an empty action, only the earliest can be returned;
			// the others are reachable only through fromId.
			for (IntentAction act : values()) {
				if (ValueUtils.equalsIgnoringEmpty(act.action, action)) {
					return act;
				}
			}
			// An unmatched action yields UNKNOWN, so idFromAction then returns -1.
			return UNKNOWN;
		}
		/**
		 * アクションIDからインテントアクションを取得。
		 * @param id ID
		 * @return アクション
		 */
		public static IntentAction fromId(final int id) {
			for (IntentAction act : values()) {
				if (act.id == id) {
					return act;
				}
			}
			// An unmatched id yields UNKNOWN, so actionFromId then returns null.
			return UNKNOWN;
		}
		/**
		 * アクション名からアクションIDを取得。
		 * @param action アクション名
		 * @return アクションID
		 */
		public static int idFromAction(final String action) {
			return fromAction(action).id;
		}
		/**
		 * アクションIDからアクション名を取得。
		 * @param id ID
		 * @return アクション名
		 */
		public static String actionFromId(final int id) {
			return fromId(id).action;
		}
		/**
		 * アプリ固有アクションか。
		 * @param id ID
		 * @return 判定結果
		 */
		public static boolean isAppId(final int id) {
			// For example, REMINDER_DISMISS is 0x20000001, giving true, and BOOT_COMPLETED is
			// 0x40000001, giving false; UNKNOWN's -1 has every bit set, so it passes both this
			// test and isSysId.
			return (id & (1<<29)) != 0;
		}
		/**
		 * システムアクションか。
		 * @param id ID
		 * @return 判定結果
		 */
		public static boolean isSysId(final int id) {
			// For example, TIME_CHANGED is 0x40000005, which has bit 30 set, giving true.
			return (id & (1<<30)) != 0;
		}
	}
}
