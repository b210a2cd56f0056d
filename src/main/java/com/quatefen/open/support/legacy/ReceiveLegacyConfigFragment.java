/*
 * Lets the user choose which kinds of legacy data (schedules, tasks, diaries) to request, then
 * starts an ExportFlow with those choices. On each resume it reads the stored status row off the
 * UI thread. The three boxes are enabled only while that status is 0, and the run button is
 * enabled whenever at least one box is checked. As the flow's listener, it shows UpdateAppFragment
 * when the export receiver is missing and pops itself when the export finishes. A response
 * receiver stays registered with the hosting activity from onCreate to onDestroy.
 */
package com.quatefen.open.support.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.ReceiveLegacyStatusDao;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.pasonatquila.pasonamypage.R;

/**
 * 旧データ移行画面の設定エリアを保持します。
 */
public class ReceiveLegacyConfigFragment extends BaseFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, QuatefenConstants, DebugLoggable,
        ExportFlow.Listener
{
	/** 実行ボタン */
	private JButton execButton;
	/** スケジュール */
	private JCheckBox schedulesCheck;
	/** タスク */
	private JCheckBox tasksCheck;
	/** 日記 */
	private JCheckBox diariesCheck;
	/** 閉じる際に完了扱いにするか */
	private JCheckBox removeQuatefenCheck;
	/** エクスポート完了レシーバ */
	private ReceiveLegacyReceiver finishReceiver;

	/**
	 * ファクトリメソッド。
	 * @param context コンテキスト
	 * @return フラグメント
	 */
	static public ReceiveLegacyConfigFragment newInstance(Context context) {
		ReceiveLegacyConfigFragment fragment = new ReceiveLegacyConfigFragment();
		Bundle args = new Bundle();
		args.putString("title", context.getString(R.string.receive_legacy__configure_title));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BroadcastReceiverをActivityに登録
		finishReceiver = new ReceiveLegacyReceiver();
		// Registered on the activity, not the fragment, so onDestroy must unregister it from that
		// same activity.
		getActivity().registerReceiver(finishReceiver, ExportUtils.createResponseFilter());
		if (debug) {
			Log.d("ReceiveLegacy", "Register export finish receiver");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_receive_legacy_configure, container, false);

		execButton = (JButton)view.findViewById(R.id.exec);

		JButton closeButton = (JButton)view.findViewById(R.id.close);
		schedulesCheck = (JCheckBox)view.findViewById(R.id.check1);
		tasksCheck = (JCheckBox)view.findViewById(R.id.check2);
		diariesCheck = (JCheckBox)view.findViewById(R.id.check3);

		removeQuatefenCheck = (JCheckBox)view.findViewById(R.id.check4);

		execButton.setOnClickListener(this);
		// Only onCheckedChanged turns the button on, so it stays off until some box actually
		// changes state.
		execButton.setEnabled(false);

		closeButton.setOnClickListener(this);
		schedulesCheck.setOnCheckedChangeListener(this);
		tasksCheck.setOnCheckedChangeListener(this);
		diariesCheck.setOnCheckedChangeListener(this);

		// The boxes stay disabled until applyStatus has read the stored status, so no choice can
		// be made before the status is known.
		schedulesCheck.setEnabled(false);
		tasksCheck.setEnabled(false);
		diariesCheck.setEnabled(false);
		// Unchecked by default, so closing does not record the migration as done unless the user
		// opts in.
		removeQuatefenCheck.setChecked(false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (finishReceiver != null) {
			// BroadcastReceiverを解除
			getActivity().unregisterReceiver(finishReceiver);
			if (debug) {
				Log.d("ReceiveLegacy", "Unegister export finish receiver");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The database read runs in doInBackground, and onPostExecute applies the result on the UI
		// thread, where views may be touched.
		new AsyncTask<Void, Void, InternalContract.ReceiveLegacyStatus>() {
			@Override
			protected InternalContract.ReceiveLegacyStatus doInBackground(Void... args) {
				return loadLegacyStatus();
			}

			@Override
			protected void onPostExecute(InternalContract.ReceiveLegacyStatus status) {
				// チェックボックスの見た目に反映
				applyStatus(status);
			}
		}.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Code 11 comes from openCloudSettings; any result other than RESULT_OK reopens the
			// settings screen, so the user keeps returning there until it finishes with OK.
			case 11: // JORTEクラウド設定画面の起動
				if (resultCode == Activity.RESULT_OK) {
					// 設定を完了し、画面を閉じる
					closeIfDone();
				} else {
					// 再度クラウド設定画面を開く
					openCloudSettings();
				}
				break;
			// Code 20 starts a fresh flow with the current box states.
			case 20: // エクスポートフロー
				startExport();
				break;
		}

		isVisible();
		isResumed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.close:
			// 画面を閉じる
			closeIfDone();
			break;
		case R.id.exec:
			// JORTEエクスポート準備
			startExport();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		// 設定の項目を見て実行可否を決定
		boolean enabled = schedulesCheck.isChecked() || tasksCheck.isChecked() || diariesCheck.isChecked();
		execButton.setEnabled(enabled);
	}

	/**
	 * JORTEの受信先が見つからないことを受けて、アプリ更新画面を表示します。
	 */
	@Override
	public void onExportStarted(ExportFlow flow) {
		// アプリ更新画面を表示
		if (getActivity() == null) {
			return;
		}
		UpdateAppFragment fragment = UpdateAppFragment.newInstance(getActivity());
		// Added to the back stack, so when UpdateAppFragment pops itself this screen comes back.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack((String) null).commit();
	}

	/**
	 * クラウド設定画面を開きます。
	 */
	private void openCloudSettings() {
		// JORTEクラウド設定画面へ遷移
		Intent intent = new Intent(getActivity(), CloudSettingActivity.class);
		startActivityForResult(intent, 11);
	}

	/**
	 * 移行を完了します。
	 */
	@Override
	public void onExportFinished(ExportFlow flow) {
		if (getActivity() == null) {
			return;
		}
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * 選択された内容からエクスポートを開始します。
	 */
	private void startExport() {
		// A new flow each time; new Handler binds to the calling thread's looper, which is the UI
		// thread for clicks and activity results, so the flow's callbacks come back there.
		ExportFlow export = new ExportFlow(getActivity(), new Handler());
		export.setListener(this);
		export.start(schedulesCheck.isChecked(), tasksCheck.isChecked(), diariesCheck.isChecked());
	}

	private void closeIfDone() {
		// Done is recorded only when the opt-in box is checked; the screen is popped either way.
		if (removeQuatefenCheck.isChecked()) {
			// 完了状態として記録
			ExportUtils.markStateDone(getActivity());
		}
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * 旧移行ステータスを読み込みます。
	 * @return 読み込まれたステータス
	 */
	private InternalContract.ReceiveLegacyStatus loadLegacyStatus() {
		ReceiveLegacyStatusDao dao = (ReceiveLegacyStatusDao) DaoManager.getDao(InternalContract.ReceiveLegacyStatus.class);
		return dao.findFirst(getActivity(), null, null, null);
	}

	/**
	 * ステータスをUIの見た目に反映します。
	 * @param status ステータス
	 */
	private void applyStatus(InternalContract.ReceiveLegacyStatus status) {
		// With no stored row, only the request flags are set here, so all three kinds are
		// requested by default.
		if (status == null) {
			status = new InternalContract.ReceiveLegacyStatus();
			status.requestSchedules = true;
			status.requestDiaries = true;
			status.requestTasks = true;
		}

		boolean enabled = false;
		// Example: status 0 enables the boxes, while 1 (written by ExportFlow on start) or null
		// leaves them disabled, showing the stored choices read-only.
		if (status.status != null && status.status.intValue() == 0) {
			// 移行未開始
			enabled = true;
		}

		schedulesCheck.setEnabled(enabled);
		tasksCheck.setEnabled(enabled);
		diariesCheck.setEnabled(enabled);

		// 設定値を反映
		schedulesCheck.setChecked(status.requestSchedules);
		tasksCheck.setChecked(status.requestTasks);
		diariesCheck.setChecked(status.requestDiaries);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onViewCreated runs after onCreateView, so removeQuatefenCheck is already bound here.
		removeQuatefenCheck.setTextColor(ThemeManager.getInstance().getColorSet().toolbar_text_color.intValue());
	}
}
