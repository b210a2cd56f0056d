/*
 * Lets the user sign in to the cloud account with an id and password, or through a carrier OAuth
 * screen, then starts a sync and closes the hosting activity. Three optional flags arrive as
 * arguments or from saved state; onCreateView binds the widgets, onActivityCreated fills them from
 * the stored account and carriers, and afterTextChanged reshapes the layout while typing. The OK
 * button runs CloudAuthTask, whose background login uses the OAuthClient created in onCreate and
 * closed in onDestroy. Its result handler clears caches, starts a restore and an initial or manual
 * sync and finishes with RESULT_OK, or shows an error dialog.
 */
package com.quatefen.open;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.dialog.AuthServiceSelectDialog;
import com.quatefen.open.oauth2.QuatefenOAuthAccessTokenActivity;
import com.quatefen.open.service.QuatefenService;
import com.quatefen.open.support.legacy.ExportUtils;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.auth.AccountData;
import com.quatefen.sdk_db.auth.AccountDataDao;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudLoginFragment extends BaseFragment implements TextWatcher, View.OnClickListener, AuthServiceSelectDialog.OnAuthServiceSelectListener {
    private static final String TAG = "";

    /**
     * Widget references are assigned in onCreateView and read by onActivityCreated, onClick and
     * afterTextChanged, so those must run after the view exists.
     */
    private JEditText userIdField;
    private JEditText passwordField;
    private JTextView passwordForgotView;
    private JButton createAccountButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton otherServiceButton;
    private JTextView loginServicesView;
    private JTextView aboutCloudView;

    /**
     * Each flag is null when the caller did not supply it; loginOnly and initialSetting treat null
     * like false, and ownServiceOnly is only carried through arguments and saved state.
     */
    private Boolean ownServiceOnly;
    private Boolean loginOnly;
    private Boolean initialSetting;

    /**
     * Non-null while a login is running; login() refuses to start another until handleAuthResult
     * clears it.
     */
    private CloudAuthTask authTask;
    /**
     * Created in onCreate and closed in onDestroy; the background login calls it from the task
     * thread.
     */
    private OAuthClient authorizer;

    /**
     * Stores only the flags that are non-null, so onActivityCreated can tell an absent flag from
     * false through containsKey and restore it as null.
     */
    public static CloudLoginFragment newInstance(Boolean ownServiceOnly, Boolean loginOnly, Boolean initialSetting) {
        CloudLoginFragment fragment = new CloudLoginFragment();
        Bundle args = new Bundle();
        args.putInt("title", R.string.cloud_setting);
        if(ownServiceOnly != null) {
            args.putBoolean("quatefen_only", ownServiceOnly);
        }
        if(loginOnly != null) {
            args.putBoolean("login_only", loginOnly);
        }
        if(initialSetting != null) {
            args.putBoolean("initial_setting", initialSetting);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authorizer = new OAuthClient();
    }

    /**
     * Writes a flag only when set, with the same keys as the arguments, so onActivityCreated reads
     * both sources the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(ownServiceOnly != null) {
            outState.putBoolean("quatefen_only", ownServiceOnly.booleanValue());
        }
        if(loginOnly != null) {
            outState.putBoolean("login_only", loginOnly.booleanValue());
        }
        if(initialSetting != null) {
            outState.putBoolean("initial_setting", initialSetting.booleanValue());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Saved state takes precedence over arguments; with neither, the flags keep their current
        // values, null for a new instance.
        if(savedInstanceState != null) {
            ownServiceOnly = savedInstanceState.containsKey("quatefen_only") ? Boolean.valueOf(savedInstanceState.getBoolean("quatefen_only")) : null;
            loginOnly = savedInstanceState.containsKey("login_only") ? Boolean.valueOf(savedInstanceState.getBoolean("login_only")) : null;
            initialSetting = savedInstanceState.containsKey("initial_setting") ? Boolean.valueOf(savedInstanceState.getBoolean("initial_setting")) : null;
        } else if(args != null) {
            ownServiceOnly = !args.containsKey("quatefen_only") ? null : Boolean.valueOf(args.getBoolean("quatefen_only"));
            loginOnly = !args.containsKey("login_only") ? null : Boolean.valueOf(args.getBoolean("login_only"));
            initialSetting = !args.containsKey("initial_setting") ? null : Boolean.valueOf(args.getBoolean("initial_setting"));
        }

        // 初期ステータスをセット
        FragmentActivity activity = getActivity();
        // Marks the result as canceled up front, so leaving without a successful login reports a
        // cancel.
        activity.setResult(Activity.RESULT_CANCELED);

        AccountDataDao dao = (AccountDataDao) DaoManager.getDao(AccountData.class);
        // When an account of the QUATEFEN carrier type exists, its name is prefilled and locked
        // and the create button hidden; otherwise the id field stays editable.
        AccountData account = dao.findFirst(getActivity(), "type=?", SqlUtils.valuesToStringArray(new Object[]{Carrier.QUATEFEN.value()}), null);
        if(account != null) {
            userIdField.setText(account.name);
            createAccountButton.setVisibility(View.GONE);
        }
        userIdField     .setEnabled(account == null);

        // ログイン済みサービスをセット
        List<String> logins = new ArrayList<>();
        // Carriers are decoded only when a stored string exists; each recognised carrier adds its
        // display name, and any other is skipped because the switch has no default. Two stored
        // carriers, for example, give both names joined by the split-character string inside the
        // auth_already_login text.
        String carriersString = CloudAccountStore.getStoredCarriers(activity);
        if(!TextUtils.isEmpty(carriersString)) {
            for (Carrier carrier : CloudAccountStore.loadCarriers(activity, carriersString)) {
                switch (carrier) {
                    case DOCOMO:
                        logins.add(getString(R.string.auth_service_docomo));
                        break;
                    case AU:
                        logins.add(getString(R.string.auth_service_au));
                        break;
                    case SOFTBANK:
                        logins.add(getString(R.string.auth_service_softbank));
                        break;
                }
            }
        }
        if(logins.isEmpty()) {
            loginServicesView.setVisibility(View.GONE);
        }else{
            loginServicesView.setVisibility(View.VISIBLE);
            loginServicesView.setText(getString(R.string.auth_already_login, TextUtils.join(getString(R.string.auth_service_split_character), logins)));
        }

        // The other-service button is always hidden here and its click does nothing; loginOnly
        // true also hides the forgot-password link and the create button.
        otherServiceButton.setVisibility(View.GONE);
        if(loginOnly != null && loginOnly.booleanValue()){
            passwordForgotView.setVisibility(View.GONE);
            createAccountButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_login, container, false);

        userIdField     = (JEditText)view.findViewById(R.id.id);
        passwordField   = (JEditText)view.findViewById(R.id.pass);
        passwordForgotView = (JTextView) view.findViewById(R.id.password_forgot);
        createAccountButton = (JButton)view.findViewById(R.id.new_create);
        okButton        = (JButton)view.findViewById(R.id.ok);
        cancelButton    = (JButton)view.findViewById(R.id.cancel);
        otherServiceButton  = (JButton)view.findViewById(R.id.other_service);
        loginServicesView   = (JTextView) view.findViewById(R.id.login_services);
        aboutCloudView = (JTextView) view.findViewById(R.id.about_quatefen_cloud);

        // リンクスタイル
        passwordForgotView.setTextColor(ThemeManager.getInstance().getColorSet().link_color);
        passwordForgotView.setClickable(true);
        passwordForgotView.setOnClickListener(CloudLoginFragment.this);

        // クリックリスナー
        createAccountButton .setOnClickListener(CloudLoginFragment.this);
        okButton            .setOnClickListener(CloudLoginFragment.this);
        cancelButton        .setOnClickListener(CloudLoginFragment.this);
        otherServiceButton  .setOnClickListener(CloudLoginFragment.this);
        aboutCloudView      .setOnClickListener(CloudLoginFragment.this);

        // 入力監視
        userIdField     .addTextChangedListener(CloudLoginFragment.this);
        // Both fields share this fragment as watcher, so afterTextChanged inspects both fields
        // whichever one changed.
        passwordField   .addTextChangedListener(CloudLoginFragment.this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failure to close is logged only in debug builds and otherwise ignored.
        try {
            authorizer.close();
        } catch (IOException e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to shutdown authorizer");
            }
        }
    }

    /**
     * Matches the clicked view by identity against the widgets bound in onCreateView.
     */
    @Override
    public void onClick(View view) {
        if(view == createAccountButton) {
            openCreateAccountPage();
        }else if(view == passwordForgotView) {
            openPasswordForgotPage();
        }else if(view == aboutCloudView) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cloud.example/jp/cloud/"));
            getContext().startActivity(intent);
        }else if(view == okButton) {
            // 認証
            String account = userIdField.getText().toString();

            QuatefenContract.Account register = DaoManager.getDao(QuatefenContract.Account.class).findFirst(
                    getActivity(),
                    "account=?",
                    SqlUtils.valuesToStringArray(new Object[]{account}),
                    null
            );

            // Starts the background login; a second tap while the task runs is ignored by login().
            login();
        }else if(view == cancelButton) {
            // An explicit cancel finishes with RESULT_CANCELED and an empty intent.
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_CANCELED, intent);
            getActivity().finish();
        }else if(view == otherServiceButton) {
            // 処理なし
        }
    }

    /**
     * 認証手続きを開始する
     */
    private void login(){
        // 認証タスクが稼働中のときは再呼び出しを行わない
        if(authTask != null) {
            return;
        }

        // The task gets the activity and this fragment, and its result handler checks them again
        // before touching the UI.
        authTask = new CloudAuthTask(getActivity(), this);
        // The String[] is passed as the whole varargs array, so doInBackground receives it as
        // params and its cast to String[] holds; index 0 is the id and 1 the password.
        authTask.execute(new String[]{userIdField.getText().toString(), passwordField.getText().toString()});
    }

    /**
     * Each carrier choice opens the OAuth token screen for that carrier with request code 258,
     * which onActivityResult handles.
     */
    @Override
    public void onAuSelected() {
        startActivityForResult(QuatefenOAuthAccessTokenActivity.createIntent(getActivity(), Carrier.AU.value()), 258);
    }
    @Override
    public void onDocomoSelected() {
        startActivityForResult(QuatefenOAuthAccessTokenActivity.createIntent(getActivity(), Carrier.DOCOMO.value()), 258);
    }
    @Override
    public void onSoftbankSelected() {
        startActivityForResult(QuatefenOAuthAccessTokenActivity.createIntent(getActivity(), Carrier.SOFTBANK.value()), 258);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 258 is the carrier OAuth flow; other codes go straight to the superclass.
        if(requestCode == 258) {
            // On success the same steps as a password login run, except the premium restore: clear
            // caches, start the initial sync on first setup or a manual sync otherwise, then
            // finish with RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                // キャッシュクリア
                QuatefenApplication.getInstance().clearCaches();

                if (initialSetting != null && initialSetting.booleanValue()) {
                    // 初回設定の場合は初回同期
                    SyncScheduler.startInitialSync(QuatefenApplication.getInstance());
                } else {
                    // 手動同期を開始
                    SyncScheduler.startManualSync(QuatefenApplication.getInstance());
                }
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else if(resultCode == 2) {
                // Result code 2 shows the unknown-error dialog; any other code, including a
                // cancel, leaves the screen open with no message.
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(CloudLoginFragment.this, 257
                        , new JAlertDialogFragment.Builder().setTitleId(R.string.cloud_setting)
                        .setMessageId(R.string.auth_unknown_error_message)
                        .setNegativeButton(R.string.ok));
                ActivityUtils.showDialog(getActivity(), dialog);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * If the password has text, or the id has text and is editable, the create button is hidden
     * and the forgot link gets bottom padding equal to the create button's top padding. Otherwise
     * that padding is 0 and the create button shows only when the id is editable and loginOnly is
     * not true. A locked, prefilled id with an empty password thus keeps the create button hidden.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(!TextUtils.isEmpty(passwordField.getText())){
            passwordForgotView.setPadding(passwordForgotView.getPaddingLeft(), passwordForgotView.getPaddingTop(), passwordForgotView.getPaddingRight(), createAccountButton.getPaddingTop());
            createAccountButton.setVisibility(View.GONE);
        }else if(!TextUtils.isEmpty(userIdField.getText()) && userIdField.isEnabled()){
            passwordForgotView.setPadding(passwordForgotView.getPaddingLeft(), passwordForgotView.getPaddingTop(), passwordForgotView.getPaddingRight(), createAccountButton.getPaddingTop());
            createAccountButton.setVisibility(View.GONE);
        }else{
            passwordForgotView.setPadding(passwordForgotView.getPaddingLeft(), passwordForgotView.getPaddingTop(), passwordForgotView.getPaddingRight(), 0);
            if(loginOnly == null || !loginOnly.booleanValue()){
                createAccountButton.setVisibility(userIdField.isEnabled() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void openCreateAccountPage(){
        // Opens the account-creation page from AppBuildConfig through an ACTION_VIEW intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppBuildConfig.newAccountUrl));
        startActivity(intent);
    }

    private void openPasswordForgotPage(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppBuildConfig.forgotPasswordUrl));
        startActivity(intent);
    }

    /**
     * Runs the id and password login through DialogAsyncTask and reports success as a null result
     * and failure as the caught exception.
     */
    private class CloudAuthTask extends DialogAsyncTask {
        public CloudAuthTask(FragmentActivity activity, Fragment callingFragment) {
            super(activity, callingFragment);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return authorize((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result means success.
            handleAuthResult((Exception) result);
        }

        /**
         * クラウドの認証手続きを行う
         * @return 失敗時の例外、成功時はnull
         */
        protected Exception authorize(String ... params){
            Exception error = null;
            try {
                // When getActivity() gives null, returns null without logging in; since null is
                // the success value, the handler depends on its own activity and fragment check to
                // stop.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return null;
                }

                // The login result is saved at once; any exception from the login or the save
                // lands in the catch and becomes the returned error.
                CloudAccountStore.saveAccount(activity, authorizer.login(activity, params[0], params[1], "quatefen"));

                // エクスポート状態に応じて状態を更新
                if(ExportUtils.getState(activity) == 4){
                    // Runs only after a successful save, and only when the export state equals 4.
                    ExportUtils.markStateWaiting(activity);
                }
            }catch(Exception e){
                // 認証エラー
                error = e;
            }
            return error;
        }

        protected void handleAuthResult(Exception result){
            // The base post-execute step runs first, before the activity check, so it happens even
            // when the screen is gone.
            super.onPostExecute(result);

            if(result != null) {
                // 認証失敗
                if(AppBuildConfig.debugEnabled) {
                    Log.d(TAG, "Failed to authorization.", result);
                }
            }

            // When the activity or fragment is gone, returns before clearing authTask, so no UI
            // work or sync is started.
            FragmentActivity activity = getActivity();
            Fragment fragment = getFragment();
            if(activity == null || fragment == null) {
                return;
            }

            // 認証タスクをクリア
            authTask = null;

            // 認証完了結果を通知
            if(result == null) {
                // キャッシュクリア
                QuatefenApplication.getInstance().clearCaches();

                // The restore and the initial or manual sync are started with the application
                // instance rather than the activity that is about to finish.
                QuatefenService.startPremiumRestore(QuatefenApplication.getInstance());

                if (initialSetting != null && initialSetting.booleanValue()) {
                    // 初回設定の場合は初回同期
                    SyncScheduler.startInitialSync(QuatefenApplication.getInstance());
                } else {
                    // 手動同期を開始
                    SyncScheduler.startManualSync(QuatefenApplication.getInstance());
                }
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
            }

            JAlertDialogFragment dialog = null;
            // A ServiceRuntimeException gets the auth_error_message text and every other exception
            // gets auth_unknown_error_message; both dialogs use id 257 and one OK button.
            if(result instanceof ServiceRuntimeException) {
                dialog = JAlertDialogFragment.newInstance(fragment, 257
                    , new JAlertDialogFragment.Builder().setTitleId(R.string.cloud_setting)
                    .setMessageId(R.string.auth_error_message)
                    .setNegativeButton(R.string.ok));
            }else{
                dialog = JAlertDialogFragment.newInstance(fragment, 257
                    , new JAlertDialogFragment.Builder().setTitleId(R.string.cloud_setting)
                    .setMessageId(R.string.auth_unknown_error_message)
                    .setNegativeButton(R.string.ok));
            }
            if(dialog != null) {
                ActivityUtils.showDialog(activity, dialog);
            }
        }
    }
}
