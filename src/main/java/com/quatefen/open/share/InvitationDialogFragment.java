/*
 * Shows a dialog offering ways to invite someone (mail, sms, line, id) and forwards the chosen one
 * to a listener. Each button is visible only when the activity or target fragment implements the
 * matching ShareEventDefine listener; the line button is also hidden when AclUtils.isLineEnabled
 * fails, and the sms button is always hidden. On a tap the target fragment is tried before the
 * activity, an IllegalStateException is thrown if neither listens, and otherwise the dialog
 * dismisses.
 */
package com.quatefen.open.share;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * 招待フラグメント.
 *
 */
public class InvitationDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Button references are looked up in onCreateView; onClick tells them apart by view id, not by
	 * these fields.
	 */
	private JButton mailButton;
	private JButton smsButton;
	private JButton lineButton;
	private JButton quatefenIdButton;
	private JButton cancelButton;

	/**
	 * The target fragment becomes the first place onClick looks for an invitation listener.
	 * Visibility in onCreateView also accepts it as well as the activity.
	 */
	public static InvitationDialogFragment newInstance(Fragment target) {
		Bundle args = new Bundle();
		args.putInt("title", R.string.invitations__title);
		InvitationDialogFragment fragment = new InvitationDialogFragment();
		fragment.setTargetFragment(target, 0);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// 招待方法選択フラグメント
		final View invitation = inflater.inflate(R.layout.fragment_invitation, container, false);
		// UI
		this.mailButton = (JButton) invitation.findViewById(R.id.mail);
		this.smsButton = (JButton) invitation.findViewById(R.id.sms);
		this.lineButton = (JButton) invitation.findViewById(R.id.line);
		this.quatefenIdButton = (JButton) invitation.findViewById(R.id.quatefen_id);
		this.cancelButton = (JButton) invitation.findViewById(R.id.cancel);

		// メール
		mailButton.setOnClickListener(this);
		// Sms
		smsButton.setOnClickListener(this);
		// Line
		lineButton.setOnClickListener(this);
		// ID
		quatefenIdButton.setOnClickListener(this);
		// キャンセル
		cancelButton.setOnClickListener(this);

		// 招待方法
		final FragmentActivity activity = getActivity();
		// Visibility accepts either the activity or the target, while onClick prefers the target.
		// When both implement a listener, only the target's method is called.
		final Fragment target = getTargetFragment();
		// メール
		if(activity instanceof ShareEventDefine.InvitationMailListener || target instanceof ShareEventDefine.InvitationMailListener) {
			mailButton.setVisibility(View.VISIBLE);
		} else {
			mailButton.setVisibility(View.GONE);
		}
		// Sms
		if(activity instanceof ShareEventDefine.InvitationSmsListener || target instanceof ShareEventDefine.InvitationSmsListener) {
			smsButton.setVisibility(View.VISIBLE);
		} else {
			smsButton.setVisibility(View.GONE);
		}
		// Line
		if(activity instanceof ShareEventDefine.InvitationLineListener || target instanceof ShareEventDefine.InvitationLineListener) {
			lineButton.setVisibility(View.VISIBLE);
		} else {
			lineButton.setVisibility(View.GONE);
		}
		// ID
		if(activity instanceof ShareEventDefine.InvitationQuatefenIdListener || target instanceof ShareEventDefine.InvitationQuatefenIdListener) {
			quatefenIdButton.setVisibility(View.VISIBLE);
		} else {
			quatefenIdButton.setVisibility(View.GONE);
		}
		// LINEが無効の場合はボタンを非表示にする
		if (!AclUtils.isLineEnabled(this)) {
			// These overrides come after the listener checks so they win: a line button made
			// visible above is hidden again when AclUtils denies it, and the sms button ends
			// hidden whatever the listeners are.
			lineButton.setVisibility(View.GONE);
		}
		// SMS招待は常に非表示
		smsButton.setVisibility(View.GONE);
		return invitation;
	}

	@Override
	public void onClick(final View view) {
		// A null view maps to -1 and is ignored by the default branch.
		switch (view == null ? -1 : view.getId()) {
			case R.id.mail:
				// メール
				{
					final FragmentActivity activity = getActivity();
					final Fragment target = getTargetFragment();
					// The target fragment is checked first and the activity second. Exactly one of
					// them receives the callback.
					if(target instanceof ShareEventDefine.InvitationMailListener) {
						((ShareEventDefine.InvitationMailListener) target).onInviteByMail();
					} else if (activity instanceof ShareEventDefine.InvitationMailListener) {
						((ShareEventDefine.InvitationMailListener) activity).onInviteByMail();
					} else {
						// The exception is thrown before the dismiss call, so the dialog is left
						// open.
						throw new IllegalStateException("ShareEventDefine.InvitationMailListener is not implemented in fragment or activity.");
					}
					// ダイアログを閉じる
					this.onDismiss(getDialog());
				}
				break;
			case R.id.sms:
				// Sms
				{
					final FragmentActivity activity = getActivity();
					final Fragment target = getTargetFragment();
					if(target instanceof ShareEventDefine.InvitationSmsListener) {
						((ShareEventDefine.InvitationSmsListener) target).onInviteBySms();
					} else if (activity instanceof ShareEventDefine.InvitationSmsListener) {
						((ShareEventDefine.InvitationSmsListener) activity).onInviteBySms();
					} else {
						throw new IllegalStateException("ShareEventDefine.InvitationSmsListener is not implemented in fragment or activity.");
					}
					// ダイアログを閉じる
					this.onDismiss(getDialog());
				}
				break;
			case R.id.line:
				{
					// Line
					final FragmentActivity activity = getActivity();
					final Fragment target = getTargetFragment();
					if(target instanceof ShareEventDefine.InvitationLineListener) {
						((ShareEventDefine.InvitationLineListener) target).onInviteByLine();
					} else if (activity instanceof ShareEventDefine.InvitationLineListener) {
						((ShareEventDefine.InvitationLineListener) activity).onInviteByLine();
					} else {
						throw new IllegalStateException("ShareEventDefine.InvitationLineListener is not implemented in fragment or activity.");
					}
					// ダイアログを閉じる
					this.onDismiss(getDialog());
				}
				break;
			case R.id.quatefen_id:
				// ID
				{
					final FragmentActivity activity = getActivity();
					final Fragment target = getTargetFragment();
					if(target instanceof ShareEventDefine.InvitationQuatefenIdListener) {
						((ShareEventDefine.InvitationQuatefenIdListener) target).onInviteByAccountId();
					} else if (activity instanceof ShareEventDefine.InvitationQuatefenIdListener) {
						((ShareEventDefine.InvitationQuatefenIdListener) activity).onInviteByAccountId();
					} else {
						throw new IllegalStateException("ShareEventDefine.InvitationQuatefenIdListener is not implemented in fragment or activity.");
					}
					// ダイアログを閉じる
					this.onDismiss(getDialog());
				}
				break;
			// Cancel closes the dialog without calling any invitation listener.
			case R.id.cancel:
				// キャンセル
				this.onDismiss(getDialog());
				break;
			default:
				break;
		}
	}
}
