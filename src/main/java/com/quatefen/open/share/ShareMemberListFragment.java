/*
 * Shows one calendar's sharing members (ACL rules) in an editable list and writes the edits back
 * to the server. A calendar id from the arguments is used to load the calendar from the local
 * database. Its ACL rules are then fetched through CalendarApiClient and kept twice: once as
 * untouched originals and once as editable copies that fill ShareMemberAdapter. The adapter's
 * permission spinner and remove button change items in place and report back through
 * ShareMemberListener, so refreshButtons can compare the list with the originals and switch
 * between the add-member and update buttons. Invitations by mail, SMS or LINE first create a
 * server invitation, then pass its id to AclUtils for sending.
 */
package com.quatefen.open.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.share.ShareEventDefine.CalendarAccessProvider;
import com.quatefen.open.share.ShareEventDefine.InvitationQuatefenIdListener;
import com.quatefen.open.share.ShareEventDefine.InvitationLineListener;
import com.quatefen.open.share.ShareEventDefine.InvitationMailListener;
import com.quatefen.open.share.ShareEventDefine.InvitationResult;
import com.quatefen.open.share.ShareEventDefine.InvitationSmsListener;
import com.quatefen.open.share.ShareEventDefine.ShareMemberListener;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_common.a.ShareScope;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.ErrorMessage;
import com.quatefen.sdk_common.http.data.model.AclRule;
import com.quatefen.sdk_common.http.data.model.Notification2;
import com.quatefen.sdk_common.http.data.model.Person;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment.CancelCallback;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment.ClickCallback;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment.DismissCallback;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * カレンダー共有メンバリストフラグメント
 */
public class ShareMemberListFragment extends BaseFragment implements
		View.OnClickListener, View.OnKeyListener,
		InvitationQuatefenIdListener, InvitationLineListener, InvitationMailListener, InvitationSmsListener,
		ShareMemberListener, CalendarAccessProvider,
		CancelCallback, ClickCallback, DismissCallback {

	/**
	 * Used only as the log tag, and only when AppBuildConfig.debugEnabled is set.
	 */
	private static final String TAG = "g";

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreateView reads back when the fragment is
	 * recreated.
	 */
	private static final String ARG_ORIGINAL_ACLS = "arg_original_acls";
	private static final String ARG_ACLS = "arg_acls";
	private static final String ARG_INVITATION_MESSAGE = "arg_invitation_message";

	/**
	 * Request codes handed to JAlertDialogFragment, so that onButtonClicked and onDismissed can
	 * tell which dialog answered; the update error dialog uses -1, which matches neither code.
	 */
	private static final int REQUEST_INVITATION_ERROR = 257;
	private static final int REQUEST_FINISH_CONFIRM = 258;

	/**
	 * 生成
	 */
	public static ShareMemberListFragment newInstance(long id) {
		Bundle args = new Bundle();
		// Stored under the plain key "id", which onCreateView reads when there is no saved state
		// and onSaveInstanceState writes back.
		args.putLong("id", id);

		ShareMemberListFragment fragment = new ShareMemberListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private JTextView headerTitle;
	private JButton addMemberButton;
	private JButton updateButton;
	private JButton cancelButton;
	private JListView listView;

	/**
	 * Stays null when neither the saved state nor the arguments hold "id"; onViewCreated then
	 * loads nothing and the list stays empty.
	 */
	private Long calendarId;
	private ViewCalendar calendar;
	/**
	 * originalAcls holds the rules as last fetched from the server and is never edited; acls holds
	 * independent copies that feed the adapter, so edits made in the list never reach the
	 * originals.
	 */
	private ArrayList<ViewAcl> originalAcls;
	private ArrayList<ViewAcl> acls;
	/**
	 * Set through onMessageChanged and passed on to the account-id invitation dialog; it is saved
	 * only when it is not empty.
	 */
	private String invitationMessage;
	/**
	 * Derived from the calendar in setCalendar and null while no calendar is set, which hides the
	 * add-member button and puts every row into label-only mode.
	 */
	private PermissionChecker calendarAccess = null;

	public ShareMemberListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_member_list, container, false);
		Bundle args = getArguments();

		headerTitle = (JTextView)view.findViewById(R.id.header_title);
		addMemberButton = (JButton)view.findViewById(R.id.add_member);
		updateButton = (JButton)view.findViewById(R.id.update);
		cancelButton = (JButton)view.findViewById(R.id.cancel);
		listView = (JListView)view.findViewById(R.id.list);
		// All state is reset first so that values from an earlier view are not carried over; saved
		// state is preferred over the arguments because the arguments carry only the id.
		this.calendarId = null;
		this.calendar = null;
		this.originalAcls = null;
		this.acls = null;
		if (savedInstanceState != null) {
			this.calendarId = !savedInstanceState.containsKey("id") ? null : savedInstanceState.getLong("id");
			if (savedInstanceState.containsKey("calendar")) {
				this.calendar = savedInstanceState.getParcelable("calendar");
			}
			if (savedInstanceState.containsKey(ARG_ORIGINAL_ACLS)) {
				// Restored lists are copied into fresh ArrayLists, so the fields own their own
				// list objects.
				ArrayList<ViewAcl> acls = savedInstanceState.getParcelableArrayList(ARG_ORIGINAL_ACLS);
				if (acls != null) {
					this.originalAcls = new ArrayList<>();
					this.originalAcls.addAll(acls);
				}
			}
			if (savedInstanceState.containsKey(ARG_ACLS)) {
				ArrayList<ViewAcl> acls = savedInstanceState.getParcelableArrayList(ARG_ACLS);
				if (acls != null) {
					this.acls = new ArrayList<>();
					this.acls.addAll(acls);
				}
			}
			this.invitationMessage = savedInstanceState.containsKey(ARG_INVITATION_MESSAGE) ?
					savedInstanceState.getString(ARG_INVITATION_MESSAGE) : null;
		} else if (args != null) {
			this.calendarId = !args.containsKey("id") ? null : args.getLong("id");
		}
		addMemberButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Both buttons start hidden; refreshHeader and refreshButtons show them once calendar
		// access is known.
		addMemberButton.setVisibility(View.GONE);
		updateButton.setVisibility(View.INVISIBLE);
		// The adapter asks this fragment for calendar access when it draws rows, and it reports
		// permission changes and removals back to it.
		ShareMemberAdapter adapter = new ShareMemberAdapter(getActivity());
		adapter.setProvider(this);
		adapter.setListener(this);
		listView.setAdapter(adapter);

		// With a restored calendar, this rebuilds calendarAccess before refreshHeader reads it; on
		// first creation the calendar is null, so the header shows the default title.
		setCalendar(this.calendar);
		refreshHeader();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// There are three paths: a restored calendar without ACLs fetches them again; a restored
		// calendar with ACLs only redraws from the restored lists; with no calendar, the calendar
		// is loaded from the database, which then loads the ACLs.
		if (calendarId != null) {
			if (this.calendar != null && this.originalAcls == null) {
				loadAcls(this.calendar);
			} else if (this.calendar != null && this.originalAcls != null){
				if (this.acls == null) {
					this.acls = new ArrayList<>();
				}
				refreshMemberList();
				refreshButtons();
			} else {
				loadCalendar(calendarId);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.calendarId != null) {
			outState.putLong("id", this.calendarId);
		}
		if (this.calendar != null) {
			outState.putParcelable("calendar", this.calendar);
		}
		if (this.originalAcls != null) {
			// The edit list is saved from the adapter, not from the acls field, so that removals
			// and spinner changes survive recreation; neither list is saved before the first ACL
			// load.
			outState.putParcelableArrayList(ARG_ORIGINAL_ACLS, this.originalAcls);
			outState.putParcelableArrayList(ARG_ACLS, collectAcls());
		}
		if (!TextUtils.isEmpty(this.invitationMessage)) {
			outState.putString(ARG_INVITATION_MESSAGE, this.invitationMessage);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down is handled. Back is consumed while there are unsaved edits, and a discard
		// confirmation is shown instead; otherwise false lets normal back handling run.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode){
				case KeyEvent.KEYCODE_BACK :
					if (hasAclChanged()) {
						JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, REQUEST_FINISH_CONFIRM,
								new JAlertDialogFragment.Builder()
										.setTitleId(R.string.confirm_destruction)
										.setMessageId(R.string.confirm_destruction_explanation)
										.setPositiveButton(R.string.yes)
										.setNegativeButton(R.string.no));
						ActivityUtils.showDialog(getActivity(), dialog);
						return true;
					}
					break;
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// A null view maps to -1, which matches no case, so the click is ignored.
		int id = view == null ? -1 : view.getId();
		switch (id) {
			case R.id.add_member :
				// Ignored until the calendar has loaded, because every invitation path needs it.
				if (this.calendar != null) {
					ActivityUtils.showDialog(getActivity(), InvitationDialogFragment.newInstance(this));
				}
				break;
			case R.id.update :
				// Sends the list as the adapter currently shows it, including removals and spinner
				// changes.
				updateAcls(this.calendar, collectAcls());
				break;
			case R.id.cancel :
				getActivity().finish();
				break;
		}
	}

	@Override
	public void onButtonClicked(int requestCode, Bundle arguments, DialogInterface dialog, int which) {
		switch (requestCode) {
			case REQUEST_FINISH_CONFIRM :
				// Only the positive button closes the screen; the negative button just closes the
				// dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					getActivity().finish();
				}
				break;
		}
	}

	@Override
	public void onCancelled(int requestCode, Bundle arguments, DialogInterface dialog) {
	}

	@Override
	public void onDismissed(int requestCode, Bundle arguments, DialogInterface dialog) {
		switch (requestCode) {
			// Closing the ACL-load error dialog in any way also closes the screen, since there is
			// no list to edit.
			case REQUEST_INVITATION_ERROR :
				getActivity().finish();
				break;
		}
	}

	@Override
	public void onInviteByMail() {
		// The three message-based invitations differ only in the method handed to sendInvitation.
		sendInvitation(AclUtils.InvitationMethod.MAIL, this.calendar);
	}

	@Override
	public void onInviteBySms() {
		sendInvitation(AclUtils.InvitationMethod.SMS, this.calendar);
	}

	@Override
	public void onInviteByLine() {
		sendInvitation(AclUtils.InvitationMethod.LINE, this.calendar);
	}

	@Override
	public void onInviteByAccountId() {
		// The adapter contents are stored into acls first, so the account-id dialog receives the
		// current edits rather than the last fetched list.
		this.acls = collectAcls();
		final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
		final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
		final ViewCalendar calendarCopy = this.calendar;
		final ArrayList<ViewAcl> aclsCopy = this.acls;
		final String messageCopy = this.invitationMessage;
		// Showing the dialog is deferred to a later pass of the current thread's looper; the weak
		// references let the activity and fragment be collected in the meantime, and the dialog is
		// skipped if either is gone.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = activityRef.get(); 
				Fragment fragment = fragmentRef.get();
				if (activity != null && fragment != null) {
					ActivityUtils.showDialog(activity, InvitationQuatefenIdFragment.newInstance(fragment, calendarCopy, aclsCopy, messageCopy));
				}
			}
		});
	}

	@Override
	public void onAclAdded(ViewAcl acl) {
		if (this.calendar != null) {
			// After a member is added, the whole list is fetched again; setAcls then replaces both
			// the originals and the edit list, so edits made in the list before the invitation are
			// replaced by the server state.
			loadAcls(this.calendar);
		}
	}

	@Override
	public void onMessageChanged(String message) {
		this.invitationMessage = message;
	}

	@Override
	public PermissionChecker getCalendarAccess() {
		return this.calendarAccess;
	}

	@Override
	public void onPermissionChanged(ViewAcl acl) {
		// The adapter has already changed or removed the item, so only the button visibility needs
		// to be re-evaluated.
		refreshButtons();
	}

	@Override
	public void onMemberRemoved(ViewAcl acl) {
		refreshButtons();
	}

	/**
	 * 共有メンバーに変更があったかどうか
	 * @return 真の場合、変更有り
	 */
	public boolean hasAclChanged() {
		// The comparison is positional: the sizes must match, then the account and permission at
		// each index must match under ValueUtils.equalsIgnoringEmpty. Example: originals [A
		// reader, B writer] against the current list [A reader] differ in size, so the result is
		// true; the same members in swapped order also count as changed. Spinner changes are seen
		// because adapter rows are copies made by setAcls, not the originals.
		List<ViewAcl> original = this.originalAcls;
		List<ViewAcl> now = collectAcls();
		
		if (original == null && now == null) {
			return false;
		}
		if (original == null || now == null) {
			return true;
		}
		if (original.size() != now.size()) {
			return true;
		}
		for (int i=0,end=original.size(); i<end; i++) {
			ViewAcl originalAcl = original.get(i);
			ViewAcl nowAcl = now.get(i);
			
			if (originalAcl == null && nowAcl == null) {
				continue;
			}
			if (originalAcl == null || nowAcl == null) {
				return true;
			}
			
			if (!ValueUtils.equalsIgnoringEmpty(
							originalAcl.person == null ? null : originalAcl.person.account,
							nowAcl.person == null ? null : nowAcl.person.account)
					|| !ValueUtils.equalsIgnoringEmpty(
							originalAcl.permission, nowAcl.permission)
					) {
				return true;
			}
		}
		return false;
	}

	//*********************************
	//Load
	//*********************************
	
	/**
	 * カレンダを取得する
	 *
	 * @param calendarId カレンダID
	 */
	private void loadCalendar(final long calendarId) {
		// Only a weak reference is held, so the background task does not keep a closed activity
		// alive; if the activity is gone, it yields null.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
		new AsyncTask<Void, Void, ViewCalendar>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected ViewCalendar doInBackground(Void... args) {
				Activity activity = activityRef.get();
				if (activity == null) {
					return null;
				}
				// The database lookup runs off the main thread; a missing row gives null, and
				// onPostExecute then closes the activity.
				QuatefenContract.Calendar calendar = ((CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class)).findById(activity, calendarId);
				return calendar != null ? ViewCalendar.fromCalendar(calendar) : null;
			}

			@Override
			protected void onPostExecute(ViewCalendar calendar) {
				super.onPostExecute(calendar);

				if (calendar == null) {
					Activity activity = activityRef.get();
					if (activity != null) {
						activity.finish();
						return;
					}
				}
				
				// setCalendar must run first, because refreshHeader and the rows drawn after
				// loadAcls both read the calendarAccess it sets.
				setCalendar(calendar);
				refreshHeader();
				loadAcls(calendar);
			}
		}.execute();
	}

	/**
	 * 共有ACLを取得する
	 *
	 * @param calendar カレンダーオブジェクト
	 */
	private void loadAcls(ViewCalendar calendar) {
		// Runs as a DialogAsyncTask bound to the activity and this fragment; the task's
		// getActivity and getFragment are checked in both phases, since either may be gone by
		// then.
		DialogAsyncTask<Void, Void, List<AclRule>> task = new DialogAsyncTask<Void, Void, List<AclRule>>(getActivity(), this) {

				@Override
				protected List<AclRule> doInBackground(Void... args) {
					Activity activity = getActivity();
					if (activity == null) {
						return null;
					}

					if (calendar == null) {
						return null;
					}

					CalendarApiClient apiClient = null;
					try {
						// A credential store and account context are built for each call. The
						// client uses the application's account unless the calendar names an owner
						// account for which a credential is stored; in that case the owner account
						// is used.
						CredentialStore credentials = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
						AccountContext accountContext = new AccountContext(activity, credentials);

						String accountId = QuatefenApplication.getInstance().getAccountId();
						if (!TextUtils.isEmpty(calendar.ownerAccount)) {
							//カレンダーの所属アカウントを優先させる
							if (credentials.getCredential(calendar.ownerAccount) != null) {
								accountId = calendar.ownerAccount;
							}
						}
						apiClient = new CalendarApiClient(accountContext, accountId);

						String calendarId = calendar.syncId;
						// A calendar never synced has no server id. One sync is attempted, and the
						// id is then read from the stored calendar's syncId field.
						if (TextUtils.isEmpty(calendarId)) {
							//カレンダーがサーバーに同期されていない場合、同期してみる
							SyncScheduler.syncCalendar(accountContext, calendar.id, AppBuildConfig.cloudServiceDefaultReadTimeout);
							//取得し直す
							QuatefenContract.Calendar storeCalendar = CalendarRepository.findCalendar(accountContext, calendar.id);
							calendarId = storeCalendar != null ? storeCalendar.syncId : null;
						}
						// An id that is still empty after the sync attempt is thrown as an
						// IOException, so it takes the same null-return path as network errors and
						// ends in the error dialog.
						if (TextUtils.isEmpty(calendarId)) {
							if (AppBuildConfig.debugEnabled) {
								Log.d(TAG, "calendarId is null.");
							}
							throw new IOException();
						}

						return apiClient.listAcls(calendarId);
					} catch (TimeoutException e) {
						if (AppBuildConfig.debugEnabled) {
							Log.e(TAG, "Failed to query acl.", e);
						}
						return null;
					} catch (IOException e) {
						if (AppBuildConfig.debugEnabled) {
							Log.e(TAG, "Failed to query acl.", e);
						}
						return null;

					} finally {
						// The client is closed on every path, and a failure to close is ignored
						// because the result has already been decided.
						if (apiClient != null) {
							try {
								apiClient.close();
							} catch (IOException e) {
							}
						}
					}
				}

				@Override
				protected void onPostExecute(List<AclRule> list) {
					super.onPostExecute(list);

					FragmentActivity activity = getActivity();
					Fragment fragment = getFragment();
					if (activity == null || fragment == null) {
						return;
					}

					// A null list stands for any failure: no activity, no calendar, a timeout or
					// an IO error. The error dialog uses REQUEST_INVITATION_ERROR, so dismissing
					// it closes the screen.
					if (list == null) {
						JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, REQUEST_INVITATION_ERROR,
								new JAlertDialogFragment.Builder()
										.setTitleId(R.string.error)
										.setMessageId(R.string.invitations__error_get_acl)
										.setPositiveButton(R.string.ok));
						ActivityUtils.showDialog(activity, dialog);
						return;
					}


					// Each server rule becomes a ViewAcl; setAcls keeps these as the originals and
					// stores copies for editing, then the list and the buttons are redrawn.
					List<ViewAcl> copyList = new ArrayList<>();
					for (AclRule rule : list) {
						ViewAcl acl = new ViewAcl();
						acl.fromRemote(rule);
						copyList.add(acl);
					}

					setAcls(copyList);
					refreshMemberList();
					refreshButtons();
				}
			};
			task.execute();
	}

	/**
	 * カレンダーをセットする
	 * @param calendar カレンダー
	 */
	private void setCalendar(ViewCalendar calendar) {
		this.calendar = calendar;
		if (calendar == null) {
			this.calendarAccess = null;

		} else {
			// Access is derived from the calendar on each set, so a new calendar always replaces
			// the checker the adapter and buttons read.
			this.calendarAccess = com.quatefen.open.util.ActivityUtils.permissionsFor(getActivity(), calendar);
		}
	}

	/**
	 * 共有ACLをセットする
	 * @param acls 共有ACLのリスト
	 */
	private void setAcls(List<ViewAcl> acls) {
		// Existing lists are reused and cleared, so a repeated load replaces their contents
		// instead of appending. The originals keep the given objects while the edit list receives
		// copies; null input leaves both lists empty.
		if (this.originalAcls == null) {
			this.originalAcls = new ArrayList<>();
		}
		if (this.acls == null) {
			this.acls = new ArrayList<>();
		}
		this.originalAcls.clear();
		this.acls.clear();
		if (acls != null) {
			this.originalAcls.addAll(acls);
			for (ViewAcl acl : acls) {
				this.acls.add(acl.copy());
			}
		}
	}

	/**
	 * ヘッダーを更新する
	 */
	private void refreshHeader() {
		final PermissionChecker calendarAccess = this.calendarAccess;
		if (this.addMemberButton != null) {
			//招待権限が無い場合はメンバー追加ボタンは非表示
			if (calendarAccess == null || !calendarAccess.canInvite()) {
				this.addMemberButton.setVisibility(View.GONE);
			} else {
				this.addMemberButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.headerTitle != null) {
			// Falls back to the default screen title when there is no calendar or its name is
			// empty.
			String title = this.calendar == null ? null : this.calendar.name;
			if (TextUtils.isEmpty(title)) {
				this.headerTitle.setText(R.string.share_member_list);
			} else {
				this.headerTitle.setText(title);
			}
		}
	}

	/**
	 * 招待メンバーを更新する
	 */
	private void refreshMemberList() {
		ListAdapter adapter = this.listView == null ? null : this.listView.getAdapter();
		// Returns early while the list or its adapter is missing, for example when this is called
		// before the view exists.
		if (!(adapter instanceof ShareMemberAdapter)) {
			return;
		}

		ShareMemberAdapter memberAdapter = (ShareMemberAdapter)adapter;
		memberAdapter.clear();
		if (this.acls != null) {
			// Quick-share rows are shown as copies, and an unnamed one gets a numbered placeholder
			// name. The counter counts every quick-share row, named or not: a named one followed
			// by an unnamed one gives the unnamed row the number 2. Other rows are added as the
			// same objects held in acls, so spinner edits write straight into them.
			int quickshareCount = 0;
			for (ViewAcl acl : this.acls) {
				ShareScope type = acl.scope == null ? null : ShareScope.valueOfSelf(acl.scope.type);
				if (ShareScope.QUICKSHARE.equals(type)) {
					ViewAcl copy = acl.copy();
					if (copy.person == null || TextUtils.isEmpty(copy.person.name)) {
						copy.person = new ViewAcl.User();
						copy.person.name = getString(
								R.string.quick_share_member_name, quickshareCount + 1);
					}
					quickshareCount++;
					memberAdapter.add(copy);
				} else {
					memberAdapter.add(acl);
				}
			}
		}
		// The list is told to redraw once, after all rows have been added.
		memberAdapter.notifyDataSetChanged();
	}

	/**
	 * ボタンの活性状態を更新する
	 */
	private void refreshButtons() {
		final PermissionChecker calendarAccess = this.calendarAccess;

		// While there are unsaved changes, add-member is removed and update is shown to users who
		// may invite; otherwise this is reversed. Update uses INVISIBLE, keeping its layout space,
		// while add-member uses GONE.
		if (hasAclChanged()) {
			this.addMemberButton.setVisibility(View.GONE);
			this.updateButton.setVisibility(calendarAccess == null || !calendarAccess.canInvite() ? View.INVISIBLE : View.VISIBLE);

		} else {
			this.addMemberButton.setVisibility(calendarAccess == null || !calendarAccess.canInvite() ? View.GONE : View.VISIBLE);
			this.updateButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 共有メンバーリストからACL一覧を収集しリストとして返す
	 *
	 * @return 共有メンバーリスト
	 */
	protected ArrayList<ViewAcl> collectAcls() {
		// Returns the adapter's items in display order, as the same objects; when there is no
		// member adapter, the result is an empty list, never null.
		ArrayList<ViewAcl> resultList = new ArrayList<>();

		ListAdapter adapter = this.listView == null ? null : this.listView.getAdapter();
		if (!(adapter instanceof ShareMemberAdapter)) {
			return resultList;
		}

		ShareMemberAdapter memberAdapter = (ShareMemberAdapter)adapter;
		for (int i=0, end=memberAdapter.getCount(); i<end; i++) {
			ViewAcl resultAcl = memberAdapter.getItem(i);
			resultList.add(resultAcl);
		}
		return resultList;
	}

	/**
	 * 共有メンバーリストの変更をサーバーへ反映する
	 *
	 * @param calendar カレンダー
	 * @param acls 共有メンバーリスト
	 */
	private void updateAcls(ViewCalendar calendar, List<ViewAcl> acls) {
		final PermissionChecker calendarAccess = this.calendarAccess;
		// Both flags are read on the main thread before the task starts, and a null checker leaves
		// both false, so nothing will be changed on the server.
		boolean permitView = calendarAccess == null ? false : calendarAccess.canView();
		boolean permitEdit = calendarAccess == null ? false : calendarAccess.canEdit();

		new DialogAsyncTask<Void, Void, InvitationResult>(getActivity(), this) {

			@Override
			protected InvitationResult doInBackground(Void... args) {
				Activity activity = getActivity();
				if (activity == null) {
					return InvitationResult.FAILURE;
				}

				if (calendar == null) {
					return InvitationResult.FAILURE;
				}

				CalendarApiClient apiClient = null;
				try {
					CredentialStore credentials = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
					AccountContext accountContext = new AccountContext(activity, credentials);

					String accountId = QuatefenApplication.getInstance().getAccountId();
					if (!TextUtils.isEmpty(calendar.ownerAccount)) {
						//カレンダーの所属アカウントを優先させる
						if (credentials.getCredential(calendar.ownerAccount) != null) {
							accountId = calendar.ownerAccount;
						}
					}
					apiClient = new CalendarApiClient(accountContext, accountId);

					String calendarId = calendar.syncId;
					// The same sync-then-reload step as in loadAcls, but an id that is still empty
					// returns FAILURE directly.
					if (TextUtils.isEmpty(calendarId)) {
						//カレンダーがサーバーに同期されていない場合、同期してみる
						SyncScheduler.syncCalendar(accountContext, calendar.id, AppBuildConfig.cloudServiceDefaultReadTimeout);
						//取得し直す
						QuatefenContract.Calendar dbCalendar = CalendarRepository.findCalendar(accountContext, calendar.id);
						calendarId = dbCalendar != null ? dbCalendar.syncId : null;
					}
					if (TextUtils.isEmpty(calendarId)) {
						if (AppBuildConfig.debugEnabled) {
							Log.d(TAG, "calendarId is null.");
						}
						return InvitationResult.FAILURE;
					}

					// Every member with a non-empty account is looked up first; the first
					// ErrorMessage stops with NON_ACCOUNT before any server change. Rows without a
					// person are skipped.
					for (ViewAcl acl : acls) {
						if (acl.person != null) {
							if (TextUtils.isEmpty(acl.person.account)) {
								//アカウント指定なしはチェックしない
								continue;
							}
							try {
								apiClient.getUserByAccount(acl.person.account);
							} catch (ErrorMessage e) {
								return InvitationResult.NON_ACCOUNT;
							}
						}
					}

					// Local and remote rules are matched by their scope serialized to JSON with
					// Jackson, so two rules pair up only when their scopes serialize to the same
					// string.
					List<AclRule> remoteAcls = apiClient.listAcls(calendarId);
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, AclRule> targetAcls = new HashMap<>();
					Map<String, AclRule> removeAcls = new HashMap<>();
					for (ViewAcl acl : acls) {
						AccessLevel acl_Level = AccessLevel.valueOfSelf(acl.permission);
						// With view access, every level except OWNER is in scope. Without it but
						// with edit access, OWNER and MANAGER are left out. With neither, nothing
						// is in scope. Example: an editor without view access never sends or
						// deletes a MANAGER rule.
						if (permitView ? !AccessLevel.OWNER.equals(acl_Level) : (
								permitEdit ? !(AccessLevel.OWNER.equals(acl_Level) || AccessLevel.MANAGER.equals(acl_Level)) : false)) {
							//自分の権限で変更できるACLのみを対象とする
							AclRule rule = acl.toRemote();
							targetAcls.put(objectMapper.writeValueAsString(rule.scope), rule);
						}
					}
					if (remoteAcls != null) {
						for (AclRule rule : remoteAcls) {
							AccessLevel rule_Level = AccessLevel.valueOfSelf(rule.permission);
							if (permitView ? !AccessLevel.OWNER.equals(rule_Level) : (
									permitEdit ? !(AccessLevel.OWNER.equals(rule_Level) || AccessLevel.MANAGER.equals(rule_Level)) : false)) {
								//自分の権限で変更できるACLのみを対象とする
								String scope = objectMapper.writeValueAsString(rule.scope);
								if (targetAcls.containsKey(scope)) {
									// A matched local rule takes the remote id so that the update
									// targets the existing rule; in-scope remote rules with no
									// local match are queued for deletion. Example: remote {A, B}
									// against local {A, C} sends A with B's sibling id, sends C
									// with no id, and deletes B.
									targetAcls.get(scope).id = rule.id;
								} else {
									removeAcls.put(scope, rule);
								}
							}

						}
					}

					//ADD
					for (AclRule rule : targetAcls.values()) {
						// Quick-share rules are never sent, but a quick-share rule still in the
						// list is matched above and so is not deleted either.
						ShareScope type = rule.scope == null ? null : ShareScope.valueOfSelf(rule.scope.type);
						if (ShareScope.QUICKSHARE.equals(type)) {
							continue;
						}
						// Every in-scope local rule is sent, changed or not; deletions follow only
						// after all updates.
						apiClient.updateAcl(calendarId, rule);
					}

					//REMOVE
					for (AclRule rule : removeAcls.values()) {
						apiClient.deleteAcl(calendarId, rule.id);
					}

					return InvitationResult.SUCCESS;
				} catch (TimeoutException e) {
					if (AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to update acl.", e);
					}
					return InvitationResult.FAILURE;
				} catch (IOException e) {
					if (AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to update acl.", e);
					}
					return InvitationResult.FAILURE;

				} finally {
					if (apiClient != null) {
						try {
							apiClient.close();
						} catch (IOException e) {
						}
					}
				}
			}

			@Override
			protected void onPostExecute(InvitationResult result) {
				super.onPostExecute(result);

				FragmentActivity activity = getActivity();
				Fragment fragment = getFragment();
				if (activity == null || fragment == null) {
					return;
				}

				// Success closes the screen. A failure shows a dialog with request code -1, so
				// dismissing it leaves the screen open for another try.
				if (InvitationResult.SUCCESS.equals(result)) {
					activity.finish();
				} else {
					// NON_ACCOUNT, meaning an unknown member account, gets its own message; every
					// other failure gets the general update error.
					int message = InvitationResult.NON_ACCOUNT.equals(result) ?
							R.string.invitations__error_update_account : R.string.invitations__error_update_acl;
					JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1,
							new JAlertDialogFragment.Builder()
									.setTitleId(R.string.error)
									.setMessageId(message)
									.setPositiveButton(R.string.ok));
					ActivityUtils.showDialog(activity, dialog);
				}
			}
		}.execute();
	}

	/**
	 * 招待状を送信する
	 *
	 * @param method 送信種別
	 * @param calendar カレンダーオブジェクト
	 */
	private void sendInvitation(AclUtils.InvitationMethod method, ViewCalendar calendar) {
		new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {

			// These task fields carry the values from the background work to onPostExecute.
			String invitationId = null;
			String personName = null;
			String calendarName = null;

			@Override
			protected Boolean doInBackground(Void... args) {
				Activity activity = getActivity();
				if (activity == null) {
					return null;
				}

				// With no calendar or no server id, no invitation is created and nothing is sent.
				if (calendar == null || TextUtils.isEmpty(calendar.syncId)) {
					return null;
				}

				CalendarApiClient apiClient = null;
				try {
					CredentialStore credentials = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
					AccountContext accountContext = new AccountContext(activity, credentials);

					String accountId = QuatefenApplication.getInstance().getAccountId();
					if (!TextUtils.isEmpty(calendar.ownerAccount)) {
						//カレンダーの所属アカウントを優先させる
						if (credentials.getCredential(calendar.ownerAccount) != null) {
							accountId = calendar.ownerAccount;
						}
					}
					apiClient = new CalendarApiClient(accountContext, accountId);

                    Notification2 sendObj = new Notification2();
					this.calendarName = calendar.name;
					sendObj.label = this.calendarName;
					sendObj.message = null;
					sendObj.permission = AccessLevel.READER.value(); //基本読み取り権限を与える
					// The returned invitation id is later placed in the outgoing message by
					// AclUtils.sendInvitation.
					this.invitationId = apiClient.createInvitation(calendar.syncId, sendObj);

					// Looks up the display name of the account the client uses; it is placed in
					// the invitation text as the sender.
					Person user = apiClient.getUserByAccount(accountId);
					this.personName = user == null ? null : user.name;
					return true;

				} catch (IOException e) {
					if (AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to send invitation.", e);
					}
					return null;

				} finally {
					if (apiClient != null) {
						try {
							apiClient.close();
						} catch (IOException e) {
						}
					}
				}
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				super.onPostExecute(result);

				FragmentActivity activity = getActivity();
				final Fragment fragment = getFragment();
				if (activity == null || fragment == null) {
					return;
				}

				// A null result covers no activity, no synced calendar and IO errors; in all of
				// these, nothing is shown to the user.
				if (result == null) {
					return;
				}
				if (result) {
					AclUtils.sendInvitation(
							fragment, method,
							activity.getString(R.string.invitations__subject),
							this.personName, this.calendarName,
							this.invitationId);

				}
			}
		}.execute();
	}

	//*********************************
	//Subclass
	//*********************************

	/**
	 * 招待済みメンバーリスト用アダプター
	 *
	 */
	private static class ShareMemberAdapter extends ListAdapterBase<ViewAcl> {

		/**
		 * Cached on the row view under a tag. Each show method sets the visibility of the spinner,
		 * label and remove button, and clears their listeners before getView attaches new ones for
		 * the current item.
		 */
		private static class MemberViewHolder {

			public UniversalImageView icon;
			public JTextView name;
			public JOptionButton permissionSpinner;
			public JTextView permissionLabel;
			public JSignButton removeButton;

			/**
			 * スピナーを表示する
			 */
			protected void showSpinner() {
				if (permissionSpinner != null) {
					permissionSpinner.setVisibility(View.VISIBLE);
					// Clearing the listener first means selection changes made while rebinding a
					// recycled row do not reach the listener of that row's previous item.
					permissionSpinner.setOnItemSelectedListener(null);
				}
				if (permissionLabel != null) {
					permissionLabel.setVisibility(View.GONE);
				}
				if (removeButton != null) {
					removeButton.setVisibility(View.VISIBLE);
					removeButton.setOnClickListener(null);
				}
			}

			/**
			 * ラベルを表示する
			 */
			protected void showLabel() {
				if (permissionSpinner != null) {
					permissionSpinner.setVisibility(View.GONE);
					permissionSpinner.setOnItemSelectedListener(null);
				}
				if (permissionLabel != null) {
					permissionLabel.setVisibility(View.VISIBLE);
				}
				if (removeButton != null) {
					removeButton.setVisibility(View.VISIBLE);
					removeButton.setOnClickListener(null);
				}
			}

			/**
			 * 削除ボタンなしラベルを表示する
			 */
			protected void showLabelWithoutRemove() {
				if (permissionSpinner != null) {
					permissionSpinner.setVisibility(View.GONE);
					permissionSpinner.setOnItemSelectedListener(null);
				}
				if (permissionLabel != null) {
					permissionLabel.setVisibility(View.VISIBLE);
				}
				if (removeButton != null) {
					// INVISIBLE keeps the space of the button, so label rows stay aligned with
					// removable rows.
					removeButton.setVisibility(View.INVISIBLE);
					removeButton.setOnClickListener(null);
				}
			}
		}

		/**
		 * Set by the fragment; both are null-checked, so the adapter still draws without them, in
		 * label-only mode.
		 */
		private CalendarAccessProvider provider = null;
		private ShareMemberListener listener = null;

		public ShareMemberAdapter(Context context) {
			super(context);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, because ACL rows carry no stable numeric key.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			MemberViewHolder vholder;
			// A recycled view is reused only when its tag holds this holder type; any other view
			// is replaced by a newly inflated row.
			if (view != null && view.getTag(R.id.vtag_view_holder) instanceof MemberViewHolder) {
				vholder = (MemberViewHolder)view.getTag(R.id.vtag_view_holder);
			} else {
				view = getInflater().inflate(R.layout.item_share_member_list, null, false);

				vholder = new MemberViewHolder();
				vholder.icon = (UniversalImageView)view.findViewById(com.salesforce.androidsdk.R.id.icon);
				vholder.name = (JTextView)view.findViewById(R.id.name);
				vholder.permissionSpinner = (JOptionButton)view.findViewById(R.id.permission);
				vholder.permissionLabel = (JTextView)view.findViewById(R.id.permission_label);
				vholder.removeButton = (JSignButton)view.findViewById(R.id.remove);

				view.setTag(R.id.vtag_view_holder, vholder);
			}

			final ViewAcl item = getItem(position);

			final ViewAcl.User user = item == null ? null : item.person;
			final ShareScope type = (item == null || item.scope == null) ? null : ShareScope.valueOfSelf(item.scope.type);
			final AccessLevel level = AccessLevel.valueOfSelf(item == null ? null : item.permission);

			// There are three modes. Manage (view and invite) gets a reader, writer and manager
			// spinner plus remove. Edit (edit and invite) gets a reader and writer spinner plus
			// remove on non-manager rows. Everything else gets a label without remove. Quick-share
			// rows in the first two modes show a label with remove. Example: an editor sees a
			// MANAGER row in the third mode.
			if (canManage()) {
				//メンバーを管理する権限あり
				if (ShareScope.QUICKSHARE.equals(type)) {
					//クイック共有のACLは編集させない
					vholder.showLabel();
					// Removing the spinner adapter makes the PermissionAdapter checks below skip
					// this row's spinner.
					vholder.permissionSpinner.setAdapter(null);
				} else {
					vholder.showSpinner();
					// The spinner adapter is replaced only when it is of the wrong type, so
					// recycled rows of the same mode keep theirs.
					if (!(vholder.permissionSpinner.getAdapter() instanceof ReadWriteManagePermissionAdapter)) {
						ReadWriteManagePermissionAdapter adapter = new ReadWriteManagePermissionAdapter(getContext2());
						vholder.permissionSpinner.setAdapter(adapter);
					}
				}

			} else if (canEdit() && !AccessLevel.MANAGER.equals(level)) {
				//カレンダーを編集する権限あり：READ or WRITE
				//さらにACLがMANAGERではない場合（変更禁止）
				if (ShareScope.QUICKSHARE.equals(type)) {
					//クイック共有のACLは編集させない
					vholder.showLabel();
					vholder.permissionSpinner.setAdapter(null);
				} else {
					vholder.showSpinner();
					if (!(vholder.permissionSpinner.getAdapter() instanceof ReadWritePermissionAdapter)) {
						ReadWritePermissionAdapter adapter = new ReadWritePermissionAdapter(getContext2());
						vholder.permissionSpinner.setAdapter(adapter);
					}
				}

			} else {
				//閲覧のみ・ACLがMNGの場合（変更禁止）
				vholder.showLabelWithoutRemove();
				vholder.permissionSpinner.setAdapter(null);
			}

			if (user == null || TextUtils.isEmpty(user.avatar)) {
				vholder.icon.clearImage();
				vholder.icon.setVisibility(View.GONE);
			} else {
				vholder.icon.setImageURI(Uri.parse(user.avatar));
				vholder.icon.setVisibility(View.VISIBLE);
			}

			// Shows the name followed by the authentication id in parentheses. Example: name "A"
			// with id "a1" shows "A(a1)"; with no name it shows "(a1)"; with neither it shows
			// empty text.
			if (user == null || (TextUtils.isEmpty(user.authnId) && TextUtils.isEmpty(user.name))) {
				vholder.name.setText("");
			} else {
				String name = TextUtils.isEmpty(user.name) ? "" : user.name;
				String authn = TextUtils.isEmpty(user.authnId) ? "" : "(" + user.authnId + ")";
				vholder.name.setText(name + authn);
			}

			// The listeners hold the item and the adapter only weakly and do nothing once either
			// has been collected.
			final WeakReference<ViewAcl> itemRef = new WeakReference<ViewAcl>(item);
			final WeakReference<ShareMemberAdapter> adapterRef = new WeakReference<ShareMemberAdapter>(this);

			// The spinner is set to the item's level; with no item or no level, it falls back to
			// the READER position. The label text comes from getPermissionLabel, which gives an
			// empty string for a null level.
			if (item != null && level != null) {
				Adapter adapter = vholder.permissionSpinner.getAdapter();
				if (adapter instanceof PermissionAdapter) {
					int levelPosition = ((PermissionAdapter)adapter).getPosition(level);
					vholder.permissionSpinner.setSelection(levelPosition);
				}
				vholder.permissionLabel.setText(ShareMemberListFragment.getPermissionLabel(getContext2(), level));

			} else {
				Adapter adapter = vholder.permissionSpinner.getAdapter();
				if (adapter instanceof PermissionAdapter) {
					int levelPosition = ((PermissionAdapter)adapter).getPosition(AccessLevel.READER);
					vholder.permissionSpinner.setSelection(levelPosition);
				}
				vholder.permissionLabel.setText(ShareMemberListFragment.getPermissionLabel(getContext2(), level));
			}

			// A selection writes the chosen level straight into this item, which is the object
			// collectAcls returns; a null choice becomes READER. The fragment is then told so it
			// can re-check the buttons.
			vholder.permissionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ViewAcl booked = itemRef.get();
					if (booked == null) {
						return;
					}

					Adapter adapter = parent.getAdapter();
					if (!(adapter instanceof PermissionAdapter)) {
						return;
					}
					PermissionAdapter levelAdapter = (PermissionAdapter)adapter;
					AccessLevel level = levelAdapter.getItem(position);
					if (level == null) {
						level = AccessLevel.READER;
					}
					booked.permission = level.value();
					levelAdapter.notifyDataSetChanged();
					ShareMemberAdapter shareMemberAdapter = adapterRef.get();
					if (shareMemberAdapter != null) {
						shareMemberAdapter.notifyPermissionChanged(booked);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			vholder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewAcl booked = itemRef.get();
					ShareMemberAdapter shareMemberAdapter = adapterRef.get();
					if (booked == null || shareMemberAdapter == null) {
						return;
					}
					// The row is removed only from the adapter; the server rule is deleted by
					// updateAcls later, because it is then missing from the collected list.
					shareMemberAdapter.remove(booked);
					shareMemberAdapter.notifyDataSetChanged();
					shareMemberAdapter.notifyMemberRemoved(booked);
				}
			});

			ToolbarBinder.bindDefault(view);
			return view;
		}

		public void setProvider(CalendarAccessProvider provider) {
			this.provider = provider;
		}

		public void setListener(ShareMemberListener listener) {
			this.listener = listener;
		}

		private boolean canManage() {
			CalendarAccessProvider provider = this.provider;
			PermissionChecker checker = provider == null ? null : provider.getCalendarAccess();
			// Manage mode needs both view and invite permission; canEdit below needs edit and
			// invite. Without a provider or checker, both are false.
			return checker != null && checker.canView() && checker.canInvite();
		}


		private boolean canEdit() {
			CalendarAccessProvider provider = this.provider;
			PermissionChecker checker = provider == null ? null : provider.getCalendarAccess();
			return checker != null && checker.canEdit() && checker.canInvite();
		}

		private void notifyPermissionChanged(ViewAcl booked) {
			if (this.listener != null) {
				this.listener.onPermissionChanged(booked);
			}
		}

		private void notifyMemberRemoved(ViewAcl booked) {
			if (this.listener != null) {
				this.listener.onMemberRemoved(booked);
			}
		}
	}

	/**
	 * カレンダー編集用権限アダプター
	 */
	private static class ReadWritePermissionAdapter extends PermissionAdapter {
		/**
		 * The array order is the spinner order, and the spinner's positions index into it.
		 */
		private static final AccessLevel[] PERMISSIONS = {
				AccessLevel.READER, AccessLevel.WRITER
		};

		private ReadWritePermissionAdapter(Context context) {
			super(context, PERMISSIONS);
		}
	}

	/**
	 * カレンダー管理用権限アダプター
	 */
	private static class ReadWriteManagePermissionAdapter extends PermissionAdapter {
		private static final AccessLevel[] PERMISSIONS = {
				AccessLevel.READER, AccessLevel.WRITER, AccessLevel.MANAGER
		};

		private ReadWriteManagePermissionAdapter(Context context) {
			super(context, PERMISSIONS);
		}
	}

	/**
	 * 権限アダプター
	 */
	private static abstract class PermissionAdapter extends SpinnerArrayAdapter<AccessLevel> {

		private PermissionAdapter(Context context ,AccessLevel[] permissions) {
			super(context, permissions);
		}

		/**
		 * Spinner entries use the same text as the row labels.
		 */
		@Override
		public String formatItem(int position, AccessLevel item) {
			return getPermissionLabel(getContext(), item);
		}
	}

	/**
	 * Maps each access level to its string resource; null or any level not listed gives an empty
	 * string.
	 */
	private static String getPermissionLabel(Context context, AccessLevel level) {
		if (level == null) {
			return "";
		}
		switch (level) {
			case OWNER:
				return context.getString(R.string.permission_owner);
			case MANAGER:
				return context.getString(R.string.permission_manager);
			case WRITER:
				return context.getString(R.string.permission_writer);
			case READER:
				return context.getString(R.string.permission_reader);
			case NONE:
				return context.getString(R.string.permission_none);
			default:
				return "";
		}
	}
}
