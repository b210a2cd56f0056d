/*
 * Runs an export request to an external app as a small integer state machine on an AsyncTask
 * background thread. start stores the three choices, sets state 4 and launches runStateMachine.
 * That loop calls one step method per state; each step returns the next state, and 999 ends the
 * loop. From 4 the flow goes to 5 when no receiver for the export-start broadcast exists, and 5
 * posts onExportStarted to the listener. Otherwise it goes to 6, which marks the stored status row
 * as started with the choices and sends the broadcast. Listener callbacks and screen launches are
 * posted through the Handler given at construction.
 */
package com.quatefen.open.support.legacy;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.ReceiveLegacyStatusDao;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.sql.SqlUtils;

/**
 * JORTEへのエクスポート要求のフローを状態遷移で実行します。
 * - 開始中ステータスへの更新とエクスポート指示
 * - 受信先が無い場合のリスナーへの通知
 */
public class ExportFlow implements DebugLoggable {
	private final FragmentActivity context;
	private final Handler handler;
	private Listener listener;
	/**
	 * Read and overwritten only by runStateMachine on the background thread; start sets it before
	 * each run.
	 */
	private int state;
	private boolean exportSchedules;
	private boolean exportTasks;
	private boolean exportDiaries;
	private String pendingText;

	/**
	 * The handler decides the thread that listener callbacks and activity launches run on; the
	 * config fragment passes one created on the UI thread.
	 */
	public ExportFlow(FragmentActivity context, Handler handler) {
		this.context = context;
		this.handler = handler;
		listener = null;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * フローを開始します。
	 * @param exportSchedules スケジュールをエクスポートするならtrue
	 * @param exportTasks タスクをエクスポートするならtrue
	 * @param exportDiaries 日記をエクスポートするならtrue
	 */
	public void start(boolean exportSchedules, boolean exportTasks, boolean exportDiaries) {
		// State 4 is the entry point, which checks for the export receiver; a previous run's state
		// is overwritten, so the same object can be started again.
		state = 4;
		this.exportSchedules = exportSchedules;
		this.exportTasks = exportTasks;
		this.exportDiaries = exportDiaries;
		runFlowAsync();
	}

	/**
	 * フローの状態遷移をバックグラウンドで開始します。
	 */
	private void runFlowAsync() {
		// doInBackground runs off the UI thread, so the package query and the database update in
		// the steps do not block the screen.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg) {
				runStateMachine();
				return null;
			}
		}.execute();
	}

	/**
	 * フローの操作用インターフェース
	 */
	static public interface Listener {
		/**
		 * JORTEの受信先が見つからないことを通知します。
		 * @param flow フロー
		 */
		void onExportStarted(ExportFlow flow);

		/**
		 * エクスポート完了を通知します。
		 * @param flow フロー
		 */
		void onExportFinished(ExportFlow flow);
	}

	/**
	 * 状態遷移のロジック。
	 * 状態毎に所定の動作を行い、次の状態へ遷移します。
	 * 状態999で終了します。
	 */
	private void runStateMachine() {
		// Every step must return a state that has a case below, since an unmatched value leaves
		// state unchanged and the loop never reaches 999.
		while (true) {
			if (debug) {
				Log.d("ReceiveLegacy", ">>> EXPORT FLOW LOOP: " + state);
			}
			switch (state) {
			case 4:
				// JORTEの受信先の確認
				state = checkQuatefenInstalled();
				break;
			case 5:
				// リスナーに通知
				state = notifyListenerReady();
				break;
			case 6:
				// ステータス更新
				state = updateStatusAndBroadcast();
				break;
			case 3:
				// クラウド設定画面を表示
				state = openCloudSettings();
				break;
			case 8:
				// リスナーにエクスポート終了を通知
				state = notifyListenerFinished();
				break;
			case 1:
				state = checkState();
				break;
			case 2:
				state = finishState();
				break;
			case 7:
				// クラウド設定画面を表示
				state = openCloudSettings();
				break;
			case 999:
				// ステートマシン終了
				return;
			}
		}
	}

	/**
	 * エクスポートの状態を確認します。
	 * 状態:
	 * - エクスポート開始済み：クラウド設定画面の表示へ
	 * - 未完了かつJORTEインストール済み：終了確認へ
	 * - それ以外：終了へ
	 * @return 次の状態
	 */
	private int checkState() {
		// エクスポート開始済み
		if (ExportUtils.isStateStarted(context)) {
			// クラウド設定画面の表示へ遷移
			return 3;
		}

		// 未完了かつJORTEインストール済みかを確認
		boolean isStateFinished = ExportUtils.isStateFinished(context);
		boolean isStateDone = ExportUtils.isStateDone(context);
		boolean isQuatefenInstalled = ExportUtils.isQuatefenInstalled(context);
		// Example: not finished, package installed and not done gives 2, which finishState turns
		// straight into 999.
		if (!isStateFinished && isQuatefenInstalled && !isStateDone) {
			// 終了確認へ遷移
			return 2;
		}

		// 完了
		return 999;
	}

	/**
	 * JORTEにエクスポート開始要求の受信先があるかを確認します。
	 * 状態:
	 *  - 無し：リスナーへの通知へ
	 *  - 有り：ステータス更新とエクスポート指示へ
	 * @return 次の状態
	 */
	private int checkQuatefenInstalled() {
		// JORTEの受信先があるか確認する
		if (ExportUtils.isQuatefenReceiverMissing(context)) {
			// リスナーへの通知へ遷移
			return 5;
		} else {
			// ステータス更新とエクスポート指示へ遷移
			return 6;
		}
	}

	/**
	 * UIスレッドでリスナーに通知します。
	 * リスナーが設定されていなければ例外をスローします。
	 * @return 終了へ遷移
	 */
	private int notifyListenerReady() {
		// This throw happens on the background thread, so it surfaces from the AsyncTask rather
		// than from the caller of start.
		if (listener == null) {
			throw new IllegalStateException("Require listener");
		}

		// UIスレッドでリスナーに通知
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onExportStarted(ExportFlow.this);
			}
		});

		// 終了へ遷移
		return 999;
	}

	/**
	 * ステータスを開始済みに更新し、JORTEにエクスポート開始を指示します。
	 * ステータスが未開始でなければ更新せずに指示だけ行います。
	 * @return 終了へ遷移
	 */
	private int updateStatusAndBroadcast() {
		// findFirst with null arguments reads the first status row; with no row nothing is
		// updated, but the broadcast is still sent.
		ReceiveLegacyStatusDao dao = (ReceiveLegacyStatusDao) DaoManager.getDao(InternalContract.ReceiveLegacyStatus.class);
		InternalContract.ReceiveLegacyStatus status = dao.findFirst(context, null, null, null);
		// Only status 0 is promoted to 1 together with the request flags; a null status or any
		// other value keeps the stored row unchanged.
		if (status != null && status.status != null && status.status.intValue() == 0) {
			// ステータスを開始済みにし、選択内容を反映
			ContentValues values = new ContentValues();
			values.put("status", Integer.valueOf(1));
			values.put("request_schedules", Integer.valueOf(SqlUtils.booleanToInt(exportSchedules)));
			values.put("request_tasks", Integer.valueOf(SqlUtils.booleanToInt(exportTasks)));
			values.put("request_diaries", Integer.valueOf(SqlUtils.booleanToInt(exportDiaries)));
			Uri uri = ReceiveLegacyStatusDao.contentUri;
			// The update has no selection and applies to the whole table, so exactly one changed
			// row is expected; any other count ends the flow without broadcasting.
			if (context.getContentResolver().update(uri, values, null, null) != 1) {
				if (AppBuildConfig.debugEnabled) {
					Log.e("ReceiveLegacy", "Failed update status: " + uri);
				}
				return 999;
			}
		}

		// エクスポート指示
		Intent intent = ExportUtils.createExportStartIntent();
		context.sendBroadcast(intent);
		// フロー終了
		return 999;
	}

	/**
	 * UIスレッドでクラウド設定画面を開きます。
	 * @return 終了へ遷移
	 */
	private int openCloudSettings() {
		final String text = pendingText;

		// UIスレッドで実行
		handler.post(new Runnable() {
			@Override
			public void run() {
				// クラウド設定画面を開く
				Intent intent = new Intent(context, CloudSettingActivity.class);
				context.startActivity(intent);
			}
		});

		// 終了へ
		return 999;
	}

	/**
	 * エクスポートの完了を通知します。
	 * @return 終了へ遷移
	 */
	private int notifyListenerFinished() {
		// UIスレッドで実行
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onExportFinished(ExportFlow.this);
			}
		});

		// 終了へ
		return 999;
	}

	/**
	 * 何もせずに終了へ遷移します。
	 * @return 終了へ遷移
	 */
	private int finishState() {
		// 終了
		return 999;
	}
}
