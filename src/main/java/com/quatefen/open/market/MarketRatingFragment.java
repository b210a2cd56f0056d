/*
 * Screen for posting, editing or deleting the current account's star rating and comment for one
 * product. On first creation, onViewCreated starts loadRating in the background, and its result
 * picks create mode (server answered 404) or edit mode (200, with the fields filled in). That load
 * also records an MD5 baseline of the displayed rating and comment. The Back key and the cancel
 * button compare that baseline with the current widgets and ask before discarding edits. Saving
 * and deleting each run a background task against PagedListApi and close the activity on status
 * 200, while the dialogs report back through onButtonClicked using the DIALOG_* IDs.
 */
package com.quatefen.open.market;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.PagedListApi;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.data.market.detail.RatingValue;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

/**
 * レート＆レビュー投稿画面
 *
 */
public class MarketRatingFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener
        , JAlertDialogFragment.DismissCallback
        , JAlertDialogFragment.CancelCallback
        , JAlertDialogFragment.ClickCallback {
    /** ログタグ */
    private static final String logTag = "q";

    /**
     * Keys shared by the argument bundle and the saved-instance bundle; KEY_PRODUCT_ID is used in
     * both, while ARG_IS_NEW and ARG_DATA_HASH are also the keys under which the loaded state is
     * saved.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_IS_NEW = "arg_is_new";
    private static final String ARG_DATA_HASH = "arg_data_hash";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_RATING = "rating";
    private static final String KEY_COMMENT = "comment";

    /** コンテンツID */
    private String productId;
    /** 新規作成 */
    private JButton createButton;
    /** 変更保存 */
    private JButton editButton;
    /** 削除 */
    private JButton deleteButton;
    /** キャンセル */
    private JButton cancelButton;
    /** 評価 */
    private RatingBar ratingBar;
    /** コメント */
    private JEditText commentField;

    // ダイアログメッセージID
    /** 入力チェックメッセージ */
    private static final int DIALOG_RATING_VALIDATE = -1;
    /** 変更破棄確認 */
    private static final int DIALOG_DESTRUCTION = 1;
    /** 送信・削除エラーメッセージ */
    private static final int DIALOG_SIMPLE = 3;
    /** 削除確認 */
    private static final int DIALOG_CONFIRM_DELETE = 2;
    /** 情報取得エラーメッセージ */
    private static final int DIALOG_RATING_RETRIEVEL = 6;

    /**
     * Static accessor used by the anonymous background tasks below when they log failures in debug
     * builds.
     */
    static String getLogTag() {
        return logTag;
    }

    /**
     * インスタンスを生成する。
     * @param productId コンテンツID
     * @return インスタンス
     */
    public static MarketRatingFragment newInstance(String productId) {
        // Builds the arguments: a title string resource ID, the product ID and an is-new flag of
        // true. Of these, onCreateView reads back only the product ID, so a freshly created
        // fragment still has a null isNew and loads the rating from the server.
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, R.string.markets__write_comment);
        args.putString(KEY_PRODUCT_ID, productId);
        args.putBoolean(ARG_IS_NEW, true);
        MarketRatingFragment fragment = new MarketRatingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_market_rating, container, false);
        Bundle arg = getArguments();

        createButton = (JButton)view.findViewById(R.id.create);
        editButton = (JButton)view.findViewById(R.id.edit);
        deleteButton = (JButton)view.findViewById(R.id.delete);
        cancelButton = (JButton)view.findViewById(R.id.cancel);
        ratingBar = (RatingBar)view.findViewById(R.id.rating);
        commentField = (JEditText)view.findViewById(R.id.rating_comment);

        // All four buttons share this fragment as their click listener; onClick tells them apart
        // by view ID.
        createButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Saved state takes precedence over the arguments. Each key is read only if present,
        // because onSaveInstanceState skips null or empty values: a missing rating becomes 0
        // rather than null, and a missing is-new flag leaves isNew null. For example, a rotation
        // before the first load finishes saves no is-new flag, so the load runs again.
        if(savedInstanceState != null) {
            this.productId = !savedInstanceState.containsKey(KEY_PRODUCT_ID) ? null : savedInstanceState.getString(KEY_PRODUCT_ID);
            this.rating = !savedInstanceState.containsKey(KEY_RATING) ? 0 : savedInstanceState.getInt(KEY_RATING);
            this.comment = !savedInstanceState.containsKey(KEY_COMMENT) ? null : savedInstanceState.getString(KEY_COMMENT);
            this.isNew = !savedInstanceState.containsKey(ARG_IS_NEW) ? null : Boolean.valueOf(savedInstanceState.getBoolean(ARG_IS_NEW));
            this.dataHash = !savedInstanceState.containsKey(ARG_DATA_HASH) ? null : savedInstanceState.getByteArray(ARG_DATA_HASH);
        } else if(arg != null) {
            // Without saved state, only the product ID comes from the arguments; a missing bundle
            // or key leaves productId null.
            this.productId = !arg.containsKey(KEY_PRODUCT_ID) ? null : arg.getString(KEY_PRODUCT_ID);
        }

        // Every new view starts in the create-only layout; onRatingLoaded switches to the edit and
        // delete buttons when the server returns an existing rating.
        createButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // レートを取得
        if(isNew == null) {
            // isNew is null until a load has completed or been restored, so only this path reaches
            // the server; with restored state, the saved rating and comment are shown without a
            // request.
            loadRating();
        } else {
            if(rating != null) {
                // rating is an Integer, so setRating receives it widened to a float, e.g. 4
                // becomes 4.0 stars.
                ratingBar.setRating(rating);
            }
            commentField.setText(comment);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only present values are written; the containsKey checks in onCreateView turn absent ones
        // back into null or 0, so an empty comment comes back as null.
        if(JsonUtils.isNotEmpty(productId)) {
            outState.putString(KEY_PRODUCT_ID, productId);
        }
        if(rating != null) {
            outState.putInt(KEY_RATING, rating);
        }
        if(JsonUtils.isNotEmpty(comment)) {
            outState.putString(KEY_COMMENT, comment);
        }
        // isNew is set only by onRatingLoaded, so a restored fragment skips the load only when the
        // earlier load had finished.
        if(isNew != null) {
            outState.putBoolean(ARG_IS_NEW, isNew);
        }
        // Keeps the baseline so that isDataChanged still compares against the values as first
        // loaded, not as restored.
        if(dataHash != null) {
            outState.putByteArray(ARG_DATA_HASH, dataHash);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false lets the key reach default handling; only a key-down Back with unsaved
        // changes is consumed, while the key-up of the same press falls through.
        boolean consume = false;

        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if(isDataChanged()) {
                        showDiscardDialog();
                        consume = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return consume;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no view ID, so it falls to the default case.
        switch(v == null ? -1 : v.getId()) {
            case R.id.cancel:
                // With nothing changed since the baseline, the activity closes at once; otherwise
                // the discard dialog's positive button closes it through onButtonClicked.
                if(isDataChanged()) {
                    showDiscardDialog();
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.edit:
            case R.id.create:{
                // Create and edit share one path: both validate and then call saveRating, which
                // sends the same putRating request whether or not a rating already exists.
                String errorMsg = validateRating();
                // validateRating returns null when the input is valid; TextUtils.isEmpty treats
                // null and "" alike as no error.
                if(!TextUtils.isEmpty(errorMsg)) {
                    // 入力チェックエラー
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_RATING_VALIDATE,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessage(errorMsg)
                                    .setPositiveButton(R.string.ok)
                    );
                    // DIALOG_RATING_VALIDATE has no case in onButtonClicked, so closing this
                    // dialog only returns to the form.
                    ActivityUtils.showDialog(getActivity(), dialog);
                } else {
                    // 送信
                    saveRating();
                }
                break;
            }
            case R.id.delete: {
                // 削除
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_CONFIRM_DELETE,
                        new JAlertDialogFragment.Builder()
                                .setTitleId(R.string.confirm_delete)
                                .setMessageId(R.string.confirm_delete_explanation)
                                .setPositiveButton(R.string.ok)
                                .setNegativeButton(R.string.no)
                );
                // Nothing is deleted yet; deleteRating runs only when onButtonClicked sees the
                // positive button of DIALOG_CONFIRM_DELETE.
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            default:
                break;
        }
    }

    /**
     * DIALOG_SIMPLE has its own ID, separate from DIALOG_DESTRUCTION. Closing the send or delete
     * error dialog with its positive button therefore falls to the default case and leaves the
     * activity open.
     */
    @Override
    public void onButtonClicked(int dialogId, Bundle dataSet, DialogInterface dialog, int which) {
        // Negative buttons and unknown IDs do nothing, leaving the screen as it was; positive on
        // DIALOG_RATING_RETRIEVEL closes the screen after a failed load.
        switch(dialogId) {
            case DIALOG_DESTRUCTION:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    getActivity().finish();
                }
                break;
            case DIALOG_CONFIRM_DELETE:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    deleteRating();
                }
                break;
            case DIALOG_RATING_RETRIEVEL:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancel and dismiss events belong to the dialog callback interfaces but need no action here;
     * only button presses are handled.
     */
    @Override
    public void onCancelled(int dialogId, Bundle dataSet, DialogInterface dialog) {
        // Do nothing.
    }

    @Override
    public void onDismissed(int dialogId, Bundle dataSet, DialogInterface dialog) {
        // Do nothing.
    }

    /**
     * 変更破棄ダイアログを表示する。
     */
    private void showDiscardDialog() {
        // Yes on this DIALOG_DESTRUCTION dialog finishes the activity in onButtonClicked; no keeps
        // the edits on screen.
        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_DESTRUCTION,
                new JAlertDialogFragment.Builder()
                        .setTitleId(R.string.confirm_destruction)
                        .setMessageId(R.string.confirm_destruction_explanation)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no)
        );
        ActivityUtils.showDialog(getActivity(), dialog);
    }

    /**
     * Loads this account's existing rating for productId. The task result pairs a status code with
     * the rating, which stays null unless the request succeeded.
     */
    private void loadRating() {
        // Weak references let the background task run without keeping the activity or fragment
        // alive after they are destroyed.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(MarketRatingFragment.this);

        // DialogAsyncTask is given the activity and this fragment; its own onPostExecute is
        // reached through super in onRatingLoaded.
        new DialogAsyncTask<Void, Void, Pair<Integer, RatingValue>>(getActivity(), this) {
            @Override
            protected Pair<Integer, RatingValue> doInBackground(Void... params) {
                Activity activity = activityRef.get();
                // If the activity has been collected, there is no context to build the transport,
                // so the task stops with a null result.
                if(activity == null) return null;

                // Status starts at 0 and stays 0 when an IOException is caught, which
                // onRatingLoaded treats like any other code that is neither 200 nor 404.
                Integer statusCode = 0;
                // The account ID comes from the application instance and is passed to PagedListApi
                // together with the HTTP context.
                String accountId = QuatefenApplication.getInstance().getAccountId();
                PagedListApi marketsApi = null;
                RatingValue rating = null;
                try {
                    // AndroidHttp.newCompatibleTransport picks a Google HTTP client transport
                    // suited to the running Android version; AccountContext pairs it with the
                    // activity for this account's requests.
                    AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext httpContext = new AccountContext(activity, transport);
                    marketsApi = new PagedListApi(httpContext, accountId);

                    // 通信
                    rating = marketsApi.getMyRating(productId);
                    // Reached only if getMyRating returned without throwing.
                    statusCode = 200;
                } catch (com.google.api.client.http.HttpResponseException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (rating mine)", e);
                    }
                    // Server error responses keep their own code, so 404 (no rating yet) reaches
                    // onRatingLoaded as is.
                    statusCode = e.getStatusCode();
                } catch (ServiceRuntimeException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (rating mine)", e);
                    }
                    // A ServiceRuntimeException is reported as 401, which puts it on the
                    // error-dialog path in onRatingLoaded.
                    statusCode = 401;
                } catch (IOException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (rating mine)", e);
                    }
                } finally {
                    if(marketsApi != null) {
                        // Closing is best effort: a failure here is ignored, so the status already
                        // computed is still returned.
                        try { marketsApi.close(); } catch(IOException e2) { /* ignore */ }
                    }
                }

                return Pair.create(statusCode, rating);
            }

            @Override
            protected void onPostExecute(final Pair<Integer, RatingValue> pair) {
                // Delegates to onRatingLoaded, which runs on the main thread like onPostExecute
                // and may therefore touch views.
                onRatingLoaded(pair);
            }

            protected void onRatingLoaded(final Pair<Integer, RatingValue> pair) {
                super.onPostExecute(pair);

                int statusCode = pair.first.intValue();
                // Example: a 200 with rating 4 and comment "nice" shows four stars and the text,
                // swaps to the edit and delete buttons, and takes the digest of "4nice" as the
                // baseline.
                if(200 == statusCode) {
                    MarketRatingFragment.this.isNew = false;
                    RatingValue rating = pair.second;
                    // A null rating leaves the bar and the rating field unchanged; the comment is
                    // copied even when null.
                    if(rating.rating != null) {
                        MarketRatingFragment.this.rating = rating.rating;
                        ratingBar.setRating(MarketRatingFragment.this.rating.intValue());
                    }
                    MarketRatingFragment.this.comment = rating.comment;
                    commentField.setText(MarketRatingFragment.this.comment);
                    createButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    updateDataHash();
                } else if(404 == statusCode) {
                    MarketRatingFragment.this.isNew = true;
                    createButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    updateDataHash();
                } else {
                    // Any other code ends here, including 0 from an IOException and 401; OK on
                    // this dialog finishes the activity through onButtonClicked.
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragmentRef.get(), DIALOG_RATING_RETRIEVEL,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessageId(R.string.markets__failed_get_rating)
                                    .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(getActivity(), dialog);
                }
            }
        }.execute();
    }

    /**
     * Sends the form's rating and comment with putRating; validateRating has already required at
     * least one star.
     */
    private void saveRating() {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(MarketRatingFragment.this);
        // Values are copied from the views into fields on the main thread, so the background task
        // reads only fields. The cast drops fractions, e.g. 3.5 stars is sent as 3.
        rating = (int)ratingBar.getRating();
        comment = commentField.getText().toString();

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) return null;

                Integer statusCode = 0;
                String accountId = QuatefenApplication.getInstance().getAccountId();
                PagedListApi marketsApi = null;
                try {
                    AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext httpContext = new AccountContext(activity, transport);
                    marketsApi = new PagedListApi(httpContext, accountId);

                    // 通信
                    marketsApi.putRating(productId, rating.intValue(), comment);
                    // Reached only if putRating returned without throwing.
                    statusCode = 200;
                } catch (com.google.api.client.http.HttpResponseException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (put rating)", e);
                    }
                    // Status handling matches loadRating: server codes pass through, a
                    // ServiceRuntimeException becomes 401, and an IOException leaves 0.
                    statusCode = e.getStatusCode();
                } catch (ServiceRuntimeException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (put rating)", e);
                    }
                    statusCode = 401;
                } catch (IOException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (put rating)", e);
                    }
                } finally {
                    if(marketsApi != null) {
                        try { marketsApi.close(); } catch(IOException e2) { /* ignore */ }
                    }
                }

                return statusCode;
            }

            @Override
            protected void onPostExecute(Integer statusCode) {
                onRatingSent(statusCode);
            }

            protected void onRatingSent(Integer statusCode) {
                super.onPostExecute(statusCode);
                // Only 200 counts as success and closes the activity; any other code shows an
                // error dialog under DIALOG_SIMPLE, whose OK leaves the form as it was, so the
                // same values can be sent again.
                if(200 == statusCode.intValue()) {
                    // 完了
                    activityRef.get().finish();
                } else {
                    // 失敗
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragmentRef.get(), DIALOG_SIMPLE,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessageId(R.string.markets__failed_put_rating)
                                    .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(getActivity(), dialog);
                }
            }
        }.execute();
    }

    /**
     * Deletes this account's rating for productId; it is called only after the delete
     * confirmation's positive button.
     */
    private void deleteRating() {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(MarketRatingFragment.this);

        // Follows the same background pattern as saveRating, with deleteRating as the request and
        // no form values read.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) return null;

                Integer statusCode = 0;
                String accountId = QuatefenApplication.getInstance().getAccountId();
                PagedListApi marketsApi = null;
                try {
                    AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                    AccountContext httpContext = new AccountContext(activity, transport);
                    marketsApi = new PagedListApi(httpContext, accountId);

                    // 通信
                    marketsApi.deleteRating(productId);
                    statusCode = 200;
                } catch (com.google.api.client.http.HttpResponseException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (delete rating)", e);
                    }
                    statusCode = e.getStatusCode();
                } catch (ServiceRuntimeException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (delete rating)", e);
                    }
                    statusCode = 401;
                } catch (IOException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getLogTag(), "Failed to query market. (delete rating)", e);
                    }
                } finally {
                    if(marketsApi != null) {
                        try { marketsApi.close(); } catch(IOException e2) { /* ignore */ }
                    }
                }

                return statusCode;
            }

            @Override
            protected void onPostExecute(Integer statusCode) {
                onRatingDeleted(statusCode);
            }

            protected void onRatingDeleted(Integer statusCode) {
                super.onPostExecute(statusCode);
                // As in onRatingSent, 200 closes the activity and any other status shows the
                // delete error dialog under DIALOG_SIMPLE.
                if(200 == statusCode.intValue()) {
                    // 完了
                    activityRef.get().finish();
                } else {
                    // 失敗
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragmentRef.get(), DIALOG_SIMPLE,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessageId(R.string.error_delete_explanation)
                                    .setPositiveButton(R.string.ok));
                    ActivityUtils.showDialog(getActivity(), dialog);
                }
            }
        }.execute();
    }

    /**
     * 入力値チェックを行う。
     * @return エラーメッセージ。null / 空文字列は入力エラー無し。
     */
    private String validateRating() {
        // Zero stars, or any fraction below one, yields the required-rating message; the comment
        // is not checked.
        if(ratingBar.getRating() < 1.0f) {
            return getString(R.string.markets__rating_require);
        }
        return null;
    }

    // ---------------------------------------------
    // フィールド
    // ---------------------------------------------
    /** 新規作成フラグ */
    private Boolean isNew;
    /** 評価 */
    private Integer rating;
    /** コメント */
    private String comment;

    // ---------------------------------------------
    // データ変更判定
    // ---------------------------------------------
    /** データのハッシュ値 */
    private byte[] dataHash = null;

    /**
     * ハッシュ値を更新する。
     */
    private void updateDataHash() {
        // Called after a load resolves with 200 or 404, which fixes the baseline that
        // isDataChanged compares against.
        dataHash = computeDataHash();
        // ログ
        if(AppBuildConfig.debugEnabled) {
            // Debug builds log the baseline digest as Base64 text.
            Log.d(this.getClass().getSimpleName(), String.format("init data hash %s", Base64.encodeToString(dataHash, Base64.DEFAULT)));
        }
    }

    /**
     * 変更前データからの変更有無を確認する。
     * @return true:変更あり
     */
    private boolean isDataChanged() {
        // Before a baseline exists, the current digest is compared with an empty array, so the
        // form counts as changed whenever the digest has any bytes. MessageDigest.isEqual compares
        // both length and contents.
        return !MessageDigest.isEqual(dataHash == null ? new byte[0] : dataHash, computeDataHash());
    }

    /**
     * このオブジェクトのデータのハッシュ値を生成する。
     * @return ハッシュ値
     */
    private byte[] computeDataHash() {
        // The hash input is the star count truncated to an int followed directly by the comment,
        // e.g. 3 stars and "ok" give "3ok"; a change from 3.0 to 3.5 stars therefore gives the
        // same input.
        StringBuilder buf = new StringBuilder(128);
        buf.append((int)ratingBar.getRating());
        buf.append(commentField.getText().toString());
        // getBytes() uses the platform default charset, the same for the baseline and for later
        // comparisons.
        return AppUtils.md5(buf.toString().getBytes());
    }
}
