/*
 * Shows a dialog where the user enters an ID, or picks one from a list of past invitees, plus a
 * message, then adds that ID to a calendar's sharing ACL on the server. The calendar, the existing
 * ACLs and the current message come from newInstance arguments, or from saved state on recreation.
 * onCreateView reads them, and onViewCreated starts a background query of history rows, newest
 * first, which showHistory hands to HistoryAdapter. The Add button runs local checks in
 * validateInvitation, then sendInvitation resolves the ID to a Person and updates the ACL. On
 * success it records the invitee in history, notifies a listener (the task's fragment, the target
 * fragment, or the activity), and dismisses the dialog.
 */
package com.quatefen.open.share;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.HistoryStore;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.ShareMemberHistoryDao;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.ErrorMessage;
import com.quatefen.sdk_common.http.data.model.Person;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * QuatefenId招待フラグメント
 *
 */
public class InvitationQuatefenIdFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /** Logging */
    private static final String TAG = "c";

    /**
     * インスタンスを生成します。
     * @param target ターゲットフラグメント
     * @param calendar 対象カレンダー
     * @param currentAcls 既存ACL
     * @param currentMessage 既存メッセージ
     * @return 生成したインスタンス
     */
    public static InvitationQuatefenIdFragment newInstance(Fragment target, ViewCalendar calendar, ArrayList<ViewAcl> currentAcls, String currentMessage) {
        // A null calendar, null ACL list or empty message is left out of the bundle, and
        // onCreateView then treats the missing key as null.
        Bundle args = new Bundle();
        args.putInt("title", R.string.invitations__title_quatefen_id);
        if(calendar != null) {
            args.putParcelable("calendar", calendar);
        }
        if(currentAcls != null) {
            args.putParcelableArrayList("arg_current_acls", currentAcls);
        }
        if(!TextUtils.isEmpty(currentMessage)) {
            args.putString("arg_current_message", currentMessage);
        }
        InvitationQuatefenIdFragment fragment = new InvitationQuatefenIdFragment();
        // The target fragment is kept as a fallback result listener; sendInvitation holds it only
        // through a weak reference.
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    private JEditText quatefenIdInput;
    private JEditText messageInput;
    private JTextView historyTitle;
    private BorderView historyBorder;
    private JListView historyList;
    private JButton addButton;
    private JButton cancelButton;
    /**
     * Calendar, existing ACLs and message are restored from saved state or arguments; currentAcls
     * feeds the duplicate check, and currentMessage decides whether onMessageChanged fires after
     * success.
     */
    private ViewCalendar calendar;
    private ArrayList<ViewAcl> currentAcls;
    private String currentMessage;

    /**
     * Stays null when no calendar is known, and sendInvitation then reads both view and edit as
     * false.
     */
    private PermissionChecker aclSyncHelper = null;

    /**
     * コンストラクタ
     */
    public InvitationQuatefenIdFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_invitation_jorteid, container, false);
        Bundle args = getArguments();

        this.quatefenIdInput = (JEditText) v.findViewById(R.id.quatefen_id);
        this.messageInput = (JEditText) v.findViewById(R.id.message);
        this.historyTitle = (JTextView) v.findViewById(R.id.history_title);
        this.historyBorder = (BorderView) v.findViewById(R.id.history_border);
        this.historyList = (JListView) v.findViewById(R.id.list);
        this.addButton = (JButton) v.findViewById(R.id.add);
        this.cancelButton = (JButton) v.findViewById(R.id.cancel);

        // The fields are reset before parsing, so a key missing from the bundle yields null and no
        // earlier value survives.
        this.calendar = null;
        this.currentAcls = null;
        this.currentMessage = null;
        // Saved state wins over arguments; both use the same keys as onSaveInstanceState and
        // newInstance, so one parsing shape serves both.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("calendar")) {
                this.calendar = savedInstanceState.getParcelable("calendar");
            }
            if(savedInstanceState.containsKey("arg_current_acls")) {
                ArrayList<ViewAcl> acls = savedInstanceState.getParcelableArrayList("arg_current_acls");
                if(acls != null) {
                    // The ACLs are copied into a new list owned by this fragment, so later adds
                    // don't go through the bundle's list.
                    this.currentAcls = new ArrayList<ViewAcl>();
                    this.currentAcls.addAll(acls);
                }
            }
            // An absent key gives null, which the message field shows as empty text.
            this.currentMessage = !savedInstanceState.containsKey("arg_current_message") ? null : savedInstanceState.getString("arg_current_message");
        } else if(args != null) {
            if(args.containsKey("calendar")) {
                this.calendar = args.getParcelable("calendar");
            }
            if(args.containsKey("arg_current_acls")) {
                ArrayList<ViewAcl> acls = args.getParcelableArrayList("arg_current_acls");
                if(acls != null) {
                    this.currentAcls = new ArrayList<ViewAcl>();
                    this.currentAcls.addAll(acls);
                }
            }
            this.currentMessage = !args.containsKey("arg_current_message") ? null : args.getString("arg_current_message");
        }

        if(calendar == null) {
            aclSyncHelper = null;

        } else {
            aclSyncHelper = com.quatefen.open.util.ActivityUtils.permissionsFor(getActivity(), calendar);
        }

        this.addButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // The adapter starts with no cursor, and the history title and border stay hidden until
        // showHistory finds at least one row.
        HistoryAdapter adapter = new HistoryAdapter(getActivity());
        this.historyList.setAdapter(adapter);
        this.historyList.setOnItemClickListener(this);
        this.historyTitle.setVisibility(View.GONE);
        this.historyBorder.setVisibility(View.GONE);

        this.messageInput.setText(TextUtils.isEmpty(this.currentMessage) ? "" : this.currentMessage);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // History loading starts only once the view exists; onHistoryLoaded checks getView() again
        // because the view can be gone by the time the query ends.
        loadHistory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written, mirroring newInstance; an empty message is omitted and
        // so restores as null.
        super.onSaveInstanceState(outState);
        if(this.calendar != null) {
            outState.putParcelable("calendar", this.calendar);
        }
        if(this.currentAcls != null) {
            outState.putParcelableArrayList("arg_current_acls", this.currentAcls);
        }
        if(!TextUtils.isEmpty(this.currentMessage)) {
            outState.putString("arg_current_message", this.currentMessage);
        }
    }

    @Override
    public void onDestroyView() {
        if(this.historyList != null) {
            ListAdapter adapter = this.historyList.getAdapter();
            // CursorAdapter.changeCursor(null) closes the cursor the adapter held, so the history
            // cursor does not outlive the view.
            if(adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).changeCursor(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither button, so the click is ignored.
        int d = v == null ? -1 : v.getId();
        if(d == R.id.add) {
            // A missing input field gives a null ID, which validateInvitation reports as the
            // no-account error.
            String quatefenId = this.quatefenIdInput == null ? null : this.quatefenIdInput.getText().toString();
            String message = this.messageInput == null ? null : this.messageInput.getText().toString();
            // Validation runs on the main thread before any network work; a non-empty error shows
            // an OK-only alert, and no invitation is sent.
            String error = validateInvitation(quatefenId, calendar, currentAcls);
            if(!TextUtils.isEmpty(error)) {
                JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.error)
                        .setMessage(error)
                        .setPositiveButton(R.string.ok));
                ActivityUtils.showDialog(getActivity(), fragment);

            } else {
                sendInvitation(calendar, quatefenId, message);
            }

        } else if(d == R.id.cancel) {
            // Cancel dismisses the dialog through onDismiss with the current dialog, without
            // calling any listener.
            onDismiss(getDialog());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if(adapter instanceof HistoryAdapter) {
            // The row's cursor is turned into its history entity; a null entity clears the ID
            // field, otherwise its authnId is copied in so Add can reuse it.
            Cursor item = (Cursor) adapter.getItem(position);
            InternalContract.ShareMemberHistory history = ((HistoryAdapter) adapter).getHistory(item);
            if(this.quatefenIdInput != null) {
                this.quatefenIdInput.setText(history == null ? "" : history.authnId);
            }
        }
    }

    /**
     * 招待履歴を読み込みます。
     */
    private void loadHistory() {
        // The activity is held weakly so the background query does not keep it alive; if it has
        // been collected, the query returns a null cursor.
        WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                return queryHistory(params);
            }

            @Override
            protected void onPostExecute(Cursor result) {
                onHistoryLoaded(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected Cursor queryHistory(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                ShareMemberHistoryDao dao = (ShareMemberHistoryDao) DaoManager.getDao(InternalContract.ShareMemberHistory.class);
                // No projection or selection is passed, so every history row is read, sorted by
                // reference_time descending so the most recent invitee comes first.
                return dao.query(activity, dao.getContentUri(), null, null, "reference_time DESC");
            }

            protected void onHistoryLoaded(Cursor result) {
                super.onPostExecute(result);
                // With no view left, no adapter will take the cursor, so it is closed here;
                // otherwise ownership passes to the adapter in showHistory.
                if(getView() == null) {
                    if(result != null) {
                        result.close();
                    }
                    return;
                }
                showHistory(result);
            }
        }.execute();
    }

    /**
     * 招待履歴を表示します。
     * @param cursor カーソル
     */
    private void showHistory(Cursor cursor) {
        ListAdapter adapter = this.historyList == null ? null : this.historyList.getAdapter();
        if(!(adapter instanceof HistoryAdapter)) {
            return;
        }
        HistoryAdapter historyAdapter = (HistoryAdapter) adapter;
        // changeCursor swaps in the new cursor and closes the previous one; a null result leaves
        // the list with a count of 0.
        historyAdapter.changeCursor(cursor);

        // The header and border follow the row count: for example, 3 rows make both visible, and 0
        // rows or a null cursor hide both.
        if(historyAdapter.getCount() <= 0) {
            this.historyTitle.setVisibility(View.GONE);
            this.historyBorder.setVisibility(View.GONE);
        } else {
            this.historyTitle.setVisibility(View.VISIBLE);
            this.historyBorder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * QuatefenIDを検証します。
     * @param quatefenId QuatefenID
     * @param calendar 対象カレンダー
     * @param existsAcls 既存ACL
     * @return エラー文字列
     */
    private String validateInvitation(String quatefenId, ViewCalendar calendar, List<ViewAcl> existsAcls) {
        // Checks run in a fixed order and the first failure wins: empty, not an alphanumeric
        // token, already in the existing ACLs, then equal to the calendar owner. For example, an
        // ID that is both already shared and the owner gets the already-exists message. Null means
        // every check passed.
        if(TextUtils.isEmpty(quatefenId)) {
            return getString(R.string.invitations__error_none_account);

        } else if(!ValueUtils.isAlphanumericToken(quatefenId)) {
            return getString(R.string.invitations__error_invalid_account, quatefenId);

        } else if(AclUtils.containsAccount(existsAcls, quatefenId)) {
            return getString(R.string.invitations__error_exist_account, quatefenId);

        } else if(calendar != null && !TextUtils.isEmpty(calendar.ownerAccount) && calendar.ownerAccount.equals(quatefenId)) {
            return getString(R.string.invitations__error_mine_account, quatefenId);
        }
        return null;
    }

    /**
     * 招待を送信します。
     * @param calendar 対象カレンダー
     * @param quatefenId 招待するJorteID
     * @param message 招待メッセージ
     */
    private void sendInvitation(final ViewCalendar calendar, final String quatefenId, final String message) {
        final boolean canRead = aclSyncHelper == null ? false : aclSyncHelper.canView();
        final boolean canWrite = aclSyncHelper == null ? false : aclSyncHelper.canEdit();
        // The target fragment is captured weakly as the second listener candidate, and
        // currentMessage is copied to a final local for the anonymous task to compare against.
        WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(getTargetFragment());
        final String currentMessage = this.currentMessage;

        new DialogAsyncTask<Void, Void, ShareEventDefine.InvitationResult>(getActivity(), this) {
            // Set in the background, and read in onPostExecute on success to build the ACL and the
            // history record.
            private Person person = null;
            @Override
            protected ShareEventDefine.InvitationResult doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                // Without an activity or a calendar the task fails at once, before building any
                // client or making a network call.
                if(activity == null) {
                    return ShareEventDefine.InvitationResult.FAILURE;

                } else if(calendar == null) {
                    return ShareEventDefine.InvitationResult.FAILURE;
                }

                CalendarApiClient client = null;
                try {
                    // The credential store uses Android's compatible HTTP transport and a Jackson
                    // mapper; the account context wraps it for both the sync and the API client.
                    CredentialStore credentialStore = new AccountHttpTransport(activity, AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext accountContext = new AccountContext(activity, credentialStore);

                    // The calendar owner's account is used when it has a stored credential;
                    // otherwise the app's current account is used. For example, an owner with no
                    // login on this device falls back to myAccountId.
                    String myAccountId = QuatefenApplication.getInstance().getAccountId();
                    String accountId;
                    if(!TextUtils.isEmpty(calendar.ownerAccount)
                            && credentialStore.getCredential(calendar.ownerAccount) != null) {
                        // カレンダーの作成アカウントがログイン済みならそれを利用する
                        accountId = calendar.ownerAccount;

                    } else {
                        accountId = myAccountId;
                    }
                    // Created inside the try so the finally block closes it on every return path,
                    // including early failures.
                    client = new CalendarApiClient(accountContext, accountId);

                    String calendarId = calendar.syncId;
                    // An empty calendarId means the calendar has no server id yet. It is synced
                    // first, then the local record is read again, and its syncId value is used
                    // as the id.
                    if(TextUtils.isEmpty(calendarId)) {
                        // A TimeoutException or IOException raised anywhere in this try, including
                        // during this sync, is caught below and ends as FAILURE.
                        SyncScheduler.syncCalendar(accountContext, calendar.id, AppBuildConfig.cloudServiceDefaultReadTimeout);
                        QuatefenContract.Calendar quatefenCalendar = CalendarRepository.findCalendar(accountContext, calendar.id);
                        if(quatefenCalendar != null) {
                            calendarId = quatefenCalendar.syncId;
                        }
                    }
                    // If the server id is still empty after the sync attempt, the invitation
                    // cannot be addressed, so FAILURE is returned; the log line appears only in
                    // debug builds.
                    if(TextUtils.isEmpty(calendarId)) {
                        if(AppBuildConfig.debugEnabled) {
                            Log.d(TAG, "calendarId is null.");
                        }
                        return ShareEventDefine.InvitationResult.FAILURE;
                    }

                    person = null;
                    try {
                        // Both an ErrorMessage and a null result map to NON_ACCOUNT, which
                        // onPostExecute shows as the invalid-account error rather than the generic
                        // update failure.
                        person = client.getUserByQuatefenId(quatefenId);
                    } catch (ErrorMessage ex) {
                        return ShareEventDefine.InvitationResult.NON_ACCOUNT; // 存在しないID
                    }
                    if(person == null) {
                        return ShareEventDefine.InvitationResult.NON_ACCOUNT; // 存在しないID
                    }

                    // The ACL takes account data from the resolved person and the typed message,
                    // and toRemote converts it to the form the server call expects.
                    ViewAcl acl = new ViewAcl();
                    acl.setFromAccount(person);
                    acl.message = message;

                    client.updateAcl(calendarId, acl.toRemote());
                    return ShareEventDefine.InvitationResult.SUCCESS;
                } catch (TimeoutException ex) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to add quatefenId.", ex);
                    }
                    return ShareEventDefine.InvitationResult.FAILURE;
                } catch (IOException ex) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to add quatefenId.", ex);
                    }
                    return ShareEventDefine.InvitationResult.FAILURE;
                } finally {
                    // An error on close is swallowed so it cannot replace the result already
                    // returned.
                    if(client != null) {
                        try {
                            client.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(ShareEventDefine.InvitationResult result) {
                super.onPostExecute(result);
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                // If the activity or the task's fragment is gone, no alert, history write or
                // callback happens.
                if(activity == null || fragment == null) {
                    return;
                }
                if(!ShareEventDefine.InvitationResult.SUCCESS.equals(result)) {
                    // NON_ACCOUNT gets the invalid-account message with the ID; every other
                    // non-success result gets the generic ACL update error.
                    String error = ShareEventDefine.InvitationResult.NON_ACCOUNT.equals(result)
                            ? InvitationQuatefenIdFragment.this.getString(R.string.invitations__error_invalid_account, quatefenId)
                            : InvitationQuatefenIdFragment.this.getString(R.string.invitations__error_update_acl);
                    JAlertDialogFragment fragment_ = JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessage(error)
                            .setPositiveButton(R.string.ok)
                    );
                    ActivityUtils.showDialog(activity, fragment_);

                } else {
                    // This ACL carries only the person's account data; the message reaches the
                    // listener separately through onMessageChanged.
                    ViewAcl acl = new ViewAcl();
                    acl.setFromAccount(person);

                    // 履歴を保存
                    HistoryStore.saveShareMemberHistory(activity
                            , person.account, person.name, person.avatar, person.authnId);

                    // コールバック
                    Fragment invitationFragment = fragmentRef.get();
                    // Listeners are tried in order: the task's fragment, then the weakly held
                    // target fragment, then the activity. onMessageChanged fires first, and only
                    // when the message differs from currentMessage ignoring empties, then
                    // onAclAdded. If none of them implements the interface, an
                    // IllegalStateException is thrown before the dialog is dismissed.
                    if(fragment instanceof ShareEventDefine.InvitationQuatefenIdListener) {
                        if(!ValueUtils.equalsIgnoringEmpty(currentMessage, message)) {
                            ((ShareEventDefine.InvitationQuatefenIdListener) fragment).onMessageChanged(message);
                        }
                        ((ShareEventDefine.InvitationQuatefenIdListener) fragment).onAclAdded(acl);

                    } else if (invitationFragment instanceof ShareEventDefine.InvitationQuatefenIdListener) {
                        if(!ValueUtils.equalsIgnoringEmpty(currentMessage, message)) {
                            ((ShareEventDefine.InvitationQuatefenIdListener) invitationFragment).onMessageChanged(message);
                        }
                        ((ShareEventDefine.InvitationQuatefenIdListener) invitationFragment).onAclAdded(acl);

                    } else if (activity instanceof ShareEventDefine.InvitationQuatefenIdListener) {
                        if(!ValueUtils.equalsIgnoringEmpty(currentMessage, message)) {
                            ((ShareEventDefine.InvitationQuatefenIdListener) activity).onMessageChanged(message);
                        }
                        ((ShareEventDefine.InvitationQuatefenIdListener) activity).onAclAdded(acl);

                    } else {
                        throw new IllegalStateException("ShareEventDefine.InvitationQuatefenIdListener is not implemented in fragment or activity.");
                    }

                    // 画面を閉じる
                    InvitationQuatefenIdFragment.this.onDismiss(InvitationQuatefenIdFragment.this.getDialog());
                }
            }
        }.execute();
    }

    /**
     * 招待履歴アダプタ
     *
     */
    private static class HistoryAdapter extends CursorAdapterBase {

        /**
         * コンストラクタ
         * @param context コンテキスト
         */
        private HistoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row layout is inflated with no parent.
            return resolveInflater(context).inflate(R.layout.item_share_member_list, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            HistoryViewHolder holder;
            // The holder is cached on the row view under a tag, so findViewById and hiding the
            // permission and remove controls happen only the first time a view is bound; recycled
            // views reuse it.
            if(view.getTag(R.id.vtag_view_holder) instanceof HistoryViewHolder) {
                holder = (HistoryViewHolder) view.getTag(R.id.vtag_view_holder);
            } else {
                holder = new HistoryViewHolder();
                holder.icon = (UniversalImageView) view.findViewById(com.salesforce.androidsdk.R.id.icon);
                holder.name = (JTextView) view.findViewById(R.id.name);
                holder.permission = (JOptionButton) view.findViewById(R.id.permission);
                holder.permissionLabel = (JTextView) view.findViewById(R.id.permission_label);
                holder.removeButton = (JSignButton) view.findViewById(R.id.remove);
                // 削除等は非表示に
                holder.permission.setVisibility(View.GONE);
                holder.permissionLabel.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.GONE);
                view.setTag(R.id.vtag_view_holder, holder);
            }

            // Null when the cursor is not an EntityCursor or holds another entity type; the row
            // then shows no icon and an empty name.
            InternalContract.ShareMemberHistory history = getHistory(cursor);

            // アイコン画像
            if(history == null || TextUtils.isEmpty(history.iconUrl)) {
                holder.icon.clearImage();
                holder.icon.setVisibility(View.GONE);

            } else {
                holder.icon.setImageURI(Uri.parse(history.iconUrl));
                holder.icon.setVisibility(View.VISIBLE);
            }

            // 名前を表示
            if(history != null &&
                    (!TextUtils.isEmpty(history.authnId) || !TextUtils.isEmpty(history.name))) {
                // The name is followed by the authnId in parentheses: name "Team" and authnId
                // "ab12" give "Team(ab12)", a name alone gives "Team", and an authnId alone gives
                // "(ab12)".
                String name = TextUtils.isEmpty(history.name) ? "" : history.name;
                String email = TextUtils.isEmpty(history.authnId) ? "" : "(" + history.authnId + ")";
                holder.name.setText(name + email);
            } else {
                holder.name.setText("");
            }

            ToolbarBinder.bindDefault(view);
        }

        /**
         * 指定カーソルの招待履歴を取得します。
         * @param cursor カーソル
         * @return カーソルの招待履歴。
         */
        public InternalContract.ShareMemberHistory getHistory(Cursor cursor) {
            // Rows are read as entities, not columns. Anything other than an EntityCursor holding
            // a ShareMemberHistory gives null, which bindView shows as a blank row and onItemClick
            // as an empty ID field.
            if(!(cursor instanceof EntityCursor)) {
                return null;

            } else {
                Object entity = ((EntityCursor) cursor).getEntity();
                if(!(entity instanceof InternalContract.ShareMemberHistory)) {
                    return null;
                }
                return (InternalContract.ShareMemberHistory) entity;
            }
        }


        /**
         * 招待履歴表示ViewHolder
         *
         */
        private static class HistoryViewHolder {
            /** icon */
            public UniversalImageView icon;
            /** name */
            public JTextView name;
            /** permission button */
            public JOptionButton permission;
            /** permission text */
            public JTextView permissionLabel;
            /** remove button */
            public JSignButton removeButton;
        }
    }
}
