/*
 * Shows a list of command buttons and returns the chosen command id to the hosting activity as its
 * result. The inputs arrive in the "extras" bundle of the arguments. onViewCreated copies them
 * into fields, and onSaveInstanceState writes them back, so a recreated view rebuilds from saved
 * state rather than from the arguments. The remaining extras are sent back unchanged in the result
 * intent, with "select_command_id" added. The activity finishes when the lists are unusable, when
 * an id is preset, or when a button is tapped.
 */
package com.quatefen.open;

import com.quatefen.open.util.ToolbarBinder;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

/**
 *
 * コマンド選択UIFragment
 */
public class CommandSelectFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * ログタグ
	 */
	private static final String TAG = "e";

	/* 状態保存用シリアライズパラメータ群 */
	/** 追加情報 */
	private Bundle extras = null;
	/** コマンドID一覧 */
	private String[] commandIds = null;
	/** コマンド名一覧 */
	private String[] commands = null;
	/** コマンドサマリー一覧 */
	private String[] summaries = null;
	/** ボタンタイプ一覧 */
	private String[] buttonTypes = null;
	/** フッターを表示するか？ */
	private Boolean showFooter = null;
	/** 選択されたコマンドID */
	private Integer selectCommandId = null;

	/**
	 * フラグメント生成
	 * @param title タイトル
	 * @param args 追加情報
	 * @return フラグメントインスタンス
	 */
	public static CommandSelectFragment newInstance(String title, Bundle args) {
		// The caller's bundle is nested under "extras", and onViewCreated reads the command lists
		// from there, so keys such as "command_ids" and "commands" belong inside args, not at the
		// top level.
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
        bundle.putBundle("extras", args);

		CommandSelectFragment fragment = new CommandSelectFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** コマンドボタンを並べるコンテナ */
	private LinearLayout container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_command_select, container, false);
		// Kept in a field because onViewCreated adds one inflated row per command to this layout.
		this.container = (LinearLayout)view.findViewById(R.id.container);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Bundle args = getArguments();
		// Saved state takes priority over the arguments: after recreation the fields come from
		// onSaveInstanceState under the same keys, and any absent key leaves its field null.
		if (savedInstanceState != null) {
			// View再生成時の情報復元
			extras = !savedInstanceState.containsKey("extras") ? null : savedInstanceState.getBundle("extras");
			commandIds = !savedInstanceState.containsKey("command_ids") ? null : savedInstanceState.getStringArray("command_ids");
			commands = !savedInstanceState.containsKey("commands") ? null : savedInstanceState.getStringArray("commands");
			summaries = !savedInstanceState.containsKey("summaries") ? null : savedInstanceState.getStringArray("summaries");
			buttonTypes = !savedInstanceState.containsKey("button_types") ? null : savedInstanceState.getStringArray("button_types");
			showFooter = !savedInstanceState.containsKey("show_footer") ? null : savedInstanceState.getBoolean("show_footer");
			selectCommandId = !savedInstanceState.containsKey("select_command_id") ? null : savedInstanceState.getInt("select_command_id");

		} else if (args != null) {
			// 起動時の情報復元
			final Bundle extras = !args.containsKey("extras") ? null : args.getBundle("extras");
			if (extras != null) {
				// extrasから必要パラメータを抽出する
				this.extras = (Bundle)extras.clone();
				this.extras.remove("command_ids");
				this.extras.remove("commands");
				this.extras.remove("summaries");
				this.extras.remove("button_types");
				this.extras.remove("show_footer");
				this.extras.remove("select_command_id");
				commandIds = !extras.containsKey("command_ids") ? null : extras.getStringArray("command_ids");
				commands = !extras.containsKey("commands") ? null : extras.getStringArray("commands");
				summaries = !extras.containsKey("summaries") ? null : extras.getStringArray("summaries");
				buttonTypes = !extras.containsKey("button_types") ? null : extras.getStringArray("button_types");
				showFooter = !extras.containsKey("show_footer") ? null : extras.getBoolean("show_footer");
				selectCommandId = !extras.containsKey("select_command_id") ? null : extras.getInt("select_command_id");
			}
		}

		// Ids and names must both be non-empty and of equal length, because index ii pairs
		// commands[ii] with commandIds[ii]; for example, 3 names with 2 ids finishes the activity
		// without setting a result here.
		if (commandIds == null || commandIds.length <= 0
		||  commands == null || commands.length <= 0
		|| commandIds.length != commands.length ) {
			// パラメータ情報が未設定の場合は即終了
			getActivity().finish();
			return;
		}
		// A preset selection skips the UI and returns RESULT_OK with that id at once, in the same
		// intent shape as a button tap.
		if (selectCommandId != null) {
			// 選択コマンドIDが設定済なら即終了
			final Intent data = new Intent();
			if (extras != null) {
				data.putExtras(extras);
			}
			data.putExtra("select_command_id", selectCommandId);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
			return;
		}

		// キャンセルボタン
		view.findViewById(R.id.cancel).setOnClickListener(this);
		// フッターを表示する場合（Footerは非表示がデフォルト）
		view.findViewById(R.id.footer).setVisibility(showFooter == null || !showFooter ? View.GONE : View.VISIBLE);

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Summaries and button types are optional and may be shorter than commands; rows past
		// their end get no summary and keep the default button type.
		for (int ii=0; ii<commands.length; ii++) {
			final View item = inflater.inflate(R.layout.item_command_select, this.container, false);
			final JButton command = (JButton)item.findViewById(R.id.command);
			command.setText(commands[ii]);
			// The id string rides on the button tag and is parsed with Integer.valueOf on click,
			// so each commandIds entry must be a decimal integer string.
			command.setTag(R.id.vtag_item, commandIds[ii]);
			command.setOnClickListener(this);
			if (buttonTypes != null && ii<buttonTypes.length) {
				// Each buttonTypes entry must exactly match a JButton.ButtonType constant name,
				// because valueOf throws on any other string.
				command.setButtonType(JButton.ButtonType.valueOf(buttonTypes[ii]));
			}

			// 各ボタンのサマリー
			final JTextView summary = (JTextView)item.findViewById(R.id.summary);
			final String t = (summaries != null && ii<summaries.length) ? summaries[ii] : null;
			summary.setText(t);
			summary.setVisibility(TextUtils.isEmpty(t) ? View.GONE : View.VISIBLE);

			// 明細要素を追加
			this.container.addView(item);
		}

		// 明細要素の最後の下線を非表示
		if (this.container.getChildCount() > 0) {
			((LinearLayout)this.container.getChildAt(this.container.getChildCount() - 1)).findViewById(R.id.dummy).setVisibility(View.GONE);
		}

		// Reached only when the list has been built, since both early-finish branches return
		// before this point.
		ToolbarBinder.bindDefault(view);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 各種情報を状態保存
		if (extras != null) {
			// Each field is stored only when non-null, so the containsKey checks in onViewCreated
			// restore missing values as null rather than as false or 0.
			outState.putBundle("extras", extras);
		}
		if (commandIds != null) {
			outState.putStringArray("command_ids", commandIds);
		}
		if (commands != null) {
			outState.putStringArray("commands", commands);
		}
		if (summaries != null) {
			outState.putStringArray("summaries", summaries);
		}
		if (buttonTypes != null) {
			outState.putStringArray("button_types", buttonTypes);
		}
		if (showFooter != null) {
			outState.putBoolean("show_footer", showFooter);
		}
		if (selectCommandId != null) {
			outState.putInt("select_command_id", selectCommandId);
		}
    }

	@Override
	public void onClick(final View v) {
		// A null view maps to -1, which matches neither case, so the click is ignored.
		switch (v == null ? -1 : v.getId()) {
		case R.id.cancel: {
			// キャンセルボタン押下
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			break;
		}
		case R.id.command: {
			// コマンドボタン押下
			final Object tag = v.getTag(R.id.vtag_item);
			// A row without a String tag is ignored and the activity stays open.
			if (tag != null && tag instanceof String) {
				final Intent data = new Intent();
				if (extras != null) {
					data.putExtras(extras);
				}
				// For example, tag "7" yields select_command_id 7 with RESULT_OK, alongside the
				// leftover extras.
				data.putExtra("select_command_id", Integer.valueOf((String)tag));
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
			break;
		}
		}
	}
}
