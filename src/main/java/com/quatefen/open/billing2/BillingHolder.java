/*
 * Holds process-wide billing objects that do nothing. Every getter returns the same two instances
 * whatever context or session is passed, and setManager has an empty body. The manager reports
 * itself unavailable and inactive and returns 0 or -1 from its operations. The session calls each
 * listener back at once and reports state 0.
 */
package com.quatefen.open.billing2;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.quatefen.open.define.CalendarId;

/**
 * 課金関連オペレータ保持クラス
 */
public final class BillingHolder {
	/**
	 * Static final, so it is created once per process. A session that BaseDcpApplication releases
	 * and fetches again is the same object.
	 */
	private static final BillingSession session = new NoopBillingSession();
	private static final BillingManager manager = new NoopBillingManager();

	/**
	 * BillingManager を取得する。
	 */
	public static BillingManager getManager(Context context) {
		return manager;
	}

	/**
	 * BillingSession を取得する。
	 */
	public static BillingSession getSession(Context context) {
		return session;
	}

	/**
	 * BillingManager を取得する。
	 */
	public static BillingManager getManager(Context context, BillingSession session) {
		return manager;
	}

	public static void setManager(BillingManager manager, boolean release, boolean disconnect) {
	}

	private static class NoopBillingManager implements BillingManager {

		@Override
		public boolean isAvailable(Context context) {
			return false;
		}

		@Override
		public boolean isActive(Context context) {
			return false;
		}

		@Override
		public void connect(Context context) {
		}

		@Override
		public void disconnect(Context context) {
		}

		@Override
		public int handleResult(Activity activity, int requestCode) {
			// Returns -1 for every request code.
			return -1;
		}

		@Override
		public int purchase(Context context, Pair<Integer, Integer> upgradeLevels, CalendarId calendarId, Long... timeMills) {
			return 0;
		}

		@Override
		public int subscribe(Context context, CalendarId calendarId, Long... timeMills) {
			return 0;
		}

		@Override
		public int unsubscribe(Context context, CalendarId calendarId, Long... timeMills) {
			return 0;
		}

		@Override
		public void register(Context context, String email) {
		}

		@Override
		public void unregister(Context context, String email) {
		}

		@Override
		public void reset(Context context) {
		}
	}

	private static class NoopBillingSession implements BillingSession {

		@Override
		public void addListener(SessionListener listener) {
			if(listener != null) {
				// Calls back synchronously on the caller's thread; a null listener is ignored.
				listener.onSessionChanged(this);
			}
		}

		@Override
		public void release() {
		}

		@Override
		public int getState() {
			return 0;
		}
	}
}
