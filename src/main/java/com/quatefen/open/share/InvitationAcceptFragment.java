/*
 * Shows a dialog that asks the user to accept or refuse one calendar invitation, then sends the
 * answer to the server on a background task. The invitation is read from saved state when the
 * fragment is re-created, otherwise from the arguments built by newInstance, and it is written
 * back in onSaveInstanceState under the same key. A button tap starts respondToInvitation and,
 * without waiting for it, asks the activity to dismiss if it implements OnAcceptDismissListener.
 * The task calls the invitation API, triggers invitation and (on accept) calendar downloads plus a
 * sync, then reports success to a result listener or shows an error dialog.
 */
package com.quatefen.open.share;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeoutException;

/**
 * 招待許諾フラグメント.
 *
 */
public class InvitationAcceptFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Log tag shared by the debug-gated error logs in the background task and the onCancel log.
	 */
	private static final String TAG = "a";

	private UniversalImageView iconView;
	private JTextView invitationText;
	private JTextView messageView;
	private JButton acceptButton;
	private JButton refuseButton;

	/**
	 * Set in onCreateView and stays null when neither saved state nor arguments carry
	 * "arg_invitation"; onViewCreated then closes the dialog, and the click handler skips the
	 * server call.
	 */
	private ViewInvitation invitation;

	/**
	 * The target fragment is kept so the background task can report the result to it, and the
	 * invitation goes into the arguments under "arg_invitation", the same key onSaveInstanceState
	 * uses.
	 */
	public static InvitationAcceptFragment newInstance(Fragment target, ViewInvitation invitation) {
		Bundle args = new Bundle();
		args.putInt("title", R.string.invitations__calendar_invitation);
		args.putParcelable("arg_invitation", invitation);
		InvitationAcceptFragment fragment = new InvitationAcceptFragment();
		fragment.setTargetFragment(target, 0);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// 招待許諾フラグメント
		final View accountRole = inflater.inflate(R.layout.fragment_invitation_accept, container, false);
		// Arguments
		final Bundle args = getArguments();
		// UI
		this.iconView = (UniversalImageView) accountRole.findViewById(R.id.invitation_icon);
		this.invitationText = (JTextView) accountRole.findViewById(R.id.invitation_text);
		this.messageView = (JTextView) accountRole.findViewById(R.id.invitation_message);
		this.acceptButton = (JButton) accountRole.findViewById(R.id.accept);
		this.refuseButton = (JButton) accountRole.findViewById(R.id.refuse);

		// 招待情報
		invitation = null;
		// Saved state takes priority over the arguments. If saved state exists but lacks the key,
		// the arguments are not consulted and invitation stays null.
		if (savedInstanceState != null) {
			// 保存データあり
			if(savedInstanceState.containsKey("arg_invitation")) {
				invitation = savedInstanceState.getParcelable("arg_invitation");
			}
		} else if(args != null) {
			// 起動パラメータあり
			if (args.containsKey("arg_invitation")) {
				invitation = args.getParcelable("arg_invitation");
			}
		}

		// 許諾ボタン
		acceptButton.setOnClickListener(this);
		// 拒否ボタン
		refuseButton.setOnClickListener(this);

		// invitation設定
		if(invitation != null) {
			// HOSTアバター
			if(invitation.host != null && !TextUtils.isEmpty(invitation.host.avatar)) {
				// The avatar shows only when there is a host with a non-empty avatar string;
				// otherwise the image is cleared and the view removed from layout.
				iconView.setImageURI(Uri.parse(invitation.host.avatar));
				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.clearImage();
				iconView.setVisibility(View.GONE);
			}
			// メッセージ
			invitationText.setText(invitation.buildInvitationMessage(accountRole.getContext()));
			// An absent or empty personal message hides the message view instead of leaving a
			// blank line under the generated invitation text.
			if(!TextUtils.isEmpty(invitation.message)) {
				messageView.setText(invitation.message);
			} else {
				messageView.setVisibility(View.GONE);
			}
		}

		// DismissListener
		final FragmentActivity activity = getActivity();
		// Only an activity implementing DismissListener is registered here; with any other
		// activity no dismiss listener is set by this method.
		if(activity instanceof DismissListener) {
			setDismissListener((DismissListener) activity);
		}
		return accountRole;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 情報なし
		if(invitation == null) {
			// With no invitation to show, the dialog closes right after its view is created.
			onDismiss(getDialog());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null invitation is not saved, so restoring gives null again and the dialog closes on
		// the next onViewCreated.
		if(invitation != null) {
			outState.putParcelable("arg_invitation", invitation);
		}
	}

	@Override
	public void onClick(final View view) {
		// A null view maps to -1, which falls through to the default branch and does nothing.
		switch (view == null ? -1 : view.getId()) {
			case R.id.accept:
				// 招待許諾
				if(invitation != null) {
					respondToInvitation(invitation, CalendarApiClient.InvitationResponse.ACCEPT);
				}
				// リスナー
				{
					// The dismiss request goes out immediately, before the server answers, so the
					// activity may tear the dialog down while the task runs. onPostExecute guards
					// against that by checking activity and fragment for null.
					final FragmentActivity activity = getActivity();
					if(activity instanceof OnAcceptDismissListener) {
						((OnAcceptDismissListener) activity).onDismissRequested();
					}
				}
				break;
			case R.id.refuse:
				// 招待拒否
				if(invitation != null) {
					respondToInvitation(invitation, CalendarApiClient.InvitationResponse.REFUSE);
				}
				// リスナー
				{
					final FragmentActivity activity = getActivity();
					if(activity instanceof OnAcceptDismissListener) {
						((OnAcceptDismissListener) activity).onDismissRequested();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 招待に許諾を実行.
	 *
	 * @param invitation 招待情報
	 * @param response 許諾
	 */
	private void respondToInvitation(final ViewInvitation invitation, final CalendarApiClient.InvitationResponse response) {
		// The weak reference lets the task run without holding the target fragment. If the target
		// is collected, get() returns null, the instanceof test fails, and delivery falls through
		// to the activity.
		final WeakReference<Fragment> targetRef = new WeakReference<Fragment>(getTargetFragment());
		(new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
			@Override
			protected Boolean doInBackground(final Void... args) {
				final FragmentActivity activity = getActivity();
				// The activity is needed to build the transport and the scheduler calls. Without
				// it the task reports failure without touching the network.
				if (activity == null) {
					return false;
				}
				if(invitation == null) {
					return false;
				}
				CalendarApiClient client = null;
				try {
					// Client作成
					AccountHttpTransport transport = new AccountHttpTransport(activity, AndroidHttp.newCompatibleTransport(), new ObjectMapper());
					AccountContext context = new AccountContext(activity, transport);
					client = new CalendarApiClient(context, invitation.syncAccount);

					// API実行
					client.respondToInvitation(invitation.syncId, response);

					// 招待メッセージ同期
					SyncScheduler.downloadInvitations(activity, AppBuildConfig.cloudServiceDefaultReadTimeout);

					// カレンダー同期
					if(CalendarApiClient.InvitationResponse.ACCEPT.equals(response)) {
						// The stored calendar JSON is parsed only to get the calendar id for the
						// download. This happens only on accept, since a refused calendar is not
						// fetched.
						Calendar2 calendar = JsonUtils.fromJson(invitation.calendar, Calendar2.class);
						SyncScheduler.downloadCalendar(getActivity(), calendar.id, AppBuildConfig.cloudServiceDefaultReadTimeout);
					}

					// 同期起動
					SyncScheduler.scheduleSyncSoon(getActivity());

					// True is returned only after the API call, both downloads and the sync
					// request all complete; a TimeoutException or IOException from any of them
					// ends in false.
					return true;
				} catch (TimeoutException e) {
					if(AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to acceptances.", e);
					}
				} catch (IOException e) {
					if(AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to acceptances.", e);
					}
				} finally {
					// The client is closed on success and failure alike, and an error while
					// closing is swallowed so it cannot replace the result.
					if(client != null) {
						try {
							client.close();
						} catch (IOException e) {}
					}
				}

				// This is reached only after a caught exception, and onPostExecute turns it into
				// the error dialog.
				return false;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				super.onPostExecute(result);

				// If the activity or the task's fragment is gone by the time the task finishes,
				// the result is dropped with no callback and no error dialog.
				final FragmentActivity activity = getActivity();
				final Fragment fragment = getFragment();
				if(activity != null && fragment != null) {
					if (result != null && result) {
						// Listeners are searched in order: the task's fragment, then the target
						// fragment, then the activity, and only the first match is called. If none
						// implements OnInvitationResultListener, an IllegalStateException is
						// thrown on the main thread and the dialog stays open.
						final Fragment target = targetRef.get();
						// 招待応答結果通知
						if(fragment instanceof OnInvitationResultListener) {
							// 招待許諾/拒否
							if(CalendarApiClient.InvitationResponse.ACCEPT.equals(response)) {
								((OnInvitationResultListener) fragment).onInvitationAccepted(invitation);
							} else {
								((OnInvitationResultListener) fragment).onInvitationRefused(invitation);
							}
						} else if (target instanceof OnInvitationResultListener) {
							// 招待許諾/拒否
							if(CalendarApiClient.InvitationResponse.ACCEPT.equals(response)) {
								((OnInvitationResultListener) target).onInvitationAccepted(invitation);
							} else {
								((OnInvitationResultListener) target).onInvitationRefused(invitation);
							}
						} else if (activity instanceof OnInvitationResultListener) {
							// 招待許諾/拒否
							if(CalendarApiClient.InvitationResponse.ACCEPT.equals(response)) {
								((OnInvitationResultListener) activity).onInvitationAccepted(invitation);
							} else {
								((OnInvitationResultListener) activity).onInvitationRefused(invitation);
							}
						} else {
							throw new IllegalStateException("OnInvitationAcceptListener is not implemented in fragment or activity.");
						}
						// ダイアログを閉じる
						InvitationAcceptFragment.this.onDismiss(InvitationAcceptFragment.this.getDialog());
					} else {
						// On failure, an error alert is shown with the task's fragment as its
						// target and request code -1. The invitation dialog itself is not closed
						// here.
						final JAlertDialogFragment alertDialog = JAlertDialogFragment.newInstance(fragment,
								-1,
								new JAlertDialogFragment.Builder()
								.setTitleId(R.string.error)
								.setMessageId(R.string.invitations__error_update_invitation)
								.setPositiveButton(R.string.ok));
						ActivityUtils.showDialog(activity, alertDialog);
					}
				}
			}
		}).execute();
	}

	/**
	 * DismissListener.
	 */
	public interface OnAcceptDismissListener {
		/**
		 * Dismiss要求通知.
		 */
		void onDismissRequested();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog sends the same dismiss request to the activity as the two buttons
		// do, but no answer is sent to the server.
		super.onCancel(dialog);
		Log.d(TAG, "onCancel called");

		final FragmentActivity activity = getActivity();
		if(activity instanceof OnAcceptDismissListener) {
			((OnAcceptDismissListener) activity).onDismissRequested();
		}
	}

	/**
	 * 招待応答結果通知.
	 */
	public interface OnInvitationResultListener {
		/**
		 * 招待許諾結果通知.
		 * @param invitation 招待
		 */
		public void onInvitationAccepted(ViewInvitation invitation);

		/**
		 * 招待拒否結果通知.
		 * @param invitation 招待
		 */
		public void onInvitationRefused(ViewInvitation invitation);
	}
}
