/*
 * Shows one notification in a dialog that cannot be cancelled. The notification comes either from
 * a ViewMarketNotification parcelled into the arguments or from a background query that looks it
 * up by sync id. onCreateView first restores the title, notification, id and refresh flag, from
 * saved state if present and otherwise from the arguments. It then caches the views and either
 * renders at once or starts the load. showNotification fills the views, marks the row DISMISSED
 * and, at most once per instance, broadcasts a market-notification refresh. The action button
 * dispatches on the link type to a URL, a calendar event, a product detail or a product group.
 */
package com.quatefen.open.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.market.MarketActivity;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_common.market.LinkType;
import com.quatefen.sdk_common.market.ListCategory;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.NotificationDao;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

/**
 * お知らせダイアログ
 */
public class NotificationDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    // タグ
    private static final String TAG = "p";

    // タイトル
    private String title;

    // アイテム
    private String notificationId;
    /**
     * When non-null this takes precedence over notificationId: onCreateView renders it directly
     * and only queries by id when it is null.
     */
    private ViewMarketNotification notification;

    // Viewキャッシュ
    private FitImageView bannerView;
    /**
     * These view fields are assigned in onCreateView; showNotification writes into them, so
     * rendering can only happen after onCreateView has cached them.
     */
    private UniversalImageView iconView;
    private JTextView textView;
    private JButton actionButton;

    // リフレッシュ有無
    private boolean shouldRefresh = true;

    /**
     * お知らせ表示ダイアログを作成する。
     * @param manager ターゲットフラグメント
     * @param title タイトル
     * @param notificationId お知らせID
     */
    public static NotificationDialogFragment newInstance(Fragment manager, String title, String notificationId) {
        // The keys "title" and "id" must match the ones onCreateView reads back.
        Bundle args = new Bundle();
        final String k_1 = "title";
        final String k_2 = "id";
        args.putString(k_1, title);
        // With a null id no "id" key is stored, so notificationId stays null. queryNotification
        // then returns null, and onNotificationLoaded dismisses the dialog.
        if(notificationId != null) {
            args.putString(k_2, notificationId);
        }
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        // The target fragment is optional here and is always set with request code 0.
        if(manager != null) {
            fragment.setTargetFragment(manager, 0);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * お知らせ表示ダイアログを作成する。
     * @param title タイトル
     * @param notificationId お知らせID
     */
    public static NotificationDialogFragment newInstance(String title, String notificationId) {
        // Same as the three-argument form, but without a target fragment.
        return newInstance(null, title, notificationId);
    }

    /**
     * お知らせ表示ダイアログを作成する。
     * @param manager ターゲットフラグメント
     * @param title タイトル
     * @param notification お知らせ
     */
    public static NotificationDialogFragment newInstance(Fragment manager, String title, ViewMarketNotification notification) {
        Bundle args = new Bundle();
        final String k_1 = "title";
        final String k_2 = "data";
        args.putString(k_1, title);
        // Only "data" is stored, not an id. onCreateView ignores the id whenever a parcelled
        // notification is present.
        args.putParcelable(k_2, notification);
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        if(manager != null) {
            fragment.setTargetFragment(manager, 0);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*
         * UX
         */
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        Bundle args = getArguments();

        /*
         * データ取得
         */
        if(savedInstanceState != null) {
            // Saved state is read in preference to the arguments. onSaveInstanceState stores a
            // notification loaded by id under "data", so a recreated dialog renders it directly
            // instead of querying again.
            final String k_1 = "id";
            final String k_2 = "title";
            final String k_3 = "data";
            final String k_4 = "arg_refresh_list";
            final boolean k_default = true;
            title = savedInstanceState.containsKey(k_2) ? savedInstanceState.getString(k_2) : null;
            notification = savedInstanceState.containsKey(k_3) ? (ViewMarketNotification)savedInstanceState.getParcelable(k_3)
                    : null;
            notificationId = savedInstanceState.containsKey(k_1) ? savedInstanceState.getString(k_1) : null;
            // Neither the factories nor onSaveInstanceState write "arg_refresh_list", so the value
            // falls back to true unless a caller puts the key into the bundle.
            shouldRefresh = savedInstanceState.getBoolean(k_4, k_default);
        } else if(args != null) {
            final String k_1 = "id";
            final String k_2 = "title";
            final String k_3 = "data";
            final String k_4 = "arg_refresh_list";
            final boolean k_default = true;
            title = args.containsKey(k_2) ? args.getString(k_2) : null;
            notification = args.containsKey(k_3) ? (ViewMarketNotification)args.getParcelable(k_3) : null;
            // The id is only taken from the arguments when no parcelled notification was supplied.
            if(notification == null) {
                notificationId = args.containsKey(k_1) ? args.getString(k_1) : null;
            }
            shouldRefresh = args.getBoolean(k_4, k_default);
        }

        /*
         * ダイアログ初期化
         */
        // ボタン
        view.findViewById(R.id.ok).setOnClickListener(this);
        // The close button goes through onCancel before onDismiss; ok only dismisses (see
        // onClick).
        view.findViewById(R.id.close).setOnClickListener(this);

        // Viewキャッシュ
        bannerView = (FitImageView)view.findViewById(R.id.banner);
        // These cached views are used by showNotification to show the message, banner and icon.
        iconView = (UniversalImageView)view.findViewById(com.salesforce.androidsdk.R.id.icon);
        textView = (JTextView)view.findViewById(com.salesforce.androidsdk.R.id.text);
        actionButton = (JButton)view.findViewById(R.id.action);

        // タイトル
        ToolbarBinder.setHeaderTitle(view, title);

        /*
         * 初期データ
         */
        if(notification != null) {
            // Passes the field itself, so inside showNotification the parameter and
            // this.notification are the same object.
            showNotification(notification);
        } else {
            loadNotification(notificationId);
        }

        // Back presses and outside touches do not close the dialog. Only the ok or close buttons,
        // or a load that finds nothing, end it.
        setCancelable(false);

        // リスナーの通知
        FragmentActivity activity = getActivity();
        // If the hosting activity implements DismissListener, it is registered through the base
        // class's setDismissListener.
        if(activity instanceof DismissListener) {
            setDismissListener((DismissListener) activity);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty title is not written, so restoring reads null for it. The refresh flag is not
        // saved here.
        super.onSaveInstanceState(outState);
        final String k_1 = "id";
        final String k_3 = "title";
        final String k_4 = "data";
        if(!TextUtils.isEmpty(title)) {
            outState.putString(k_3, title);
        }
        if(notificationId != null) {
            outState.putString(k_1, notificationId);
        }
        if(notification != null) {
            outState.putParcelable(k_4, notification);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        switch (v == null ? -1 : v.getId()) {
            case R.id.action: {
                // Nothing happens without an action value; showNotification also hides the button
                // in that case.
                if(notification == null || notification.action == null || TextUtils.isEmpty(notification.action.value)) {
                    break;
                }
                LinkType type = notification.action.type;
                if(LinkType.URL.equals(type)) {
                    // If the activity check fails, the method returns without launching anything.
                    if(!ActivityUtils.checkActivity(getActivity())) {
                        // コンテキストチェック
                        return;
                    }
                    String linkUrl = notification.action.value;
                    if(!TextUtils.isEmpty(linkUrl)) {
                        // When launchUri reports failure, an error alert quoting the URL is shown,
                        // targeting this fragment with request code -1.
                        if(!ActivityUtils.launchUri(getActivity(), linkUrl)) {
                            JAlertDialogFragment alertDialog = JAlertDialogFragment.newInstance(this, -1,
                                    new JAlertDialogFragment.Builder()
                                            .setTitleId(R.string.error)
                                            .setMessage(getActivity().getString(R.string.events__error_link_display_failed, linkUrl))
                                            .setPositiveButton(R.string.ok)
                            );
                            com.quatefen.sdk_ui.util.ActivityUtils.showDialog(getActivity(), alertDialog);
                        }
                    }
                } else if(LinkType.CALENDAR.equals(type)) {
                    // For CALENDAR, the action value is the event's sync id, and it is combined
                    // with notification.calendarId to find the event row. Both must be present, or
                    // nothing happens.
                    String calendarSyncId = notification.action.value;
                    Long calendarId = notification.calendarId;
                    if(!TextUtils.isEmpty(calendarSyncId) && calendarId != null) {
                        EventDao eventDao = (EventDao) DaoManager.getDao(QuatefenContract.Event.class);
                        EntityCursor<QuatefenContract.Event> $ = null;
                        try {
                            // Only the first matching event is used. It opens EventDetailActivity
                            // with that event's row id and begin time, started from the fragment
                            // with request code 19. The cursor is closed in finally even if the
                            // query or launch throws.
                            $ = eventDao.query(getActivity(), eventDao.getContentUri()
                                    , "calendar_id = ? AND _sync_id = ?", new String[] { calendarId.toString(), calendarSyncId }, null);
                            if($ != null && $.moveToNext()) {
                                QuatefenContract.Event dbEvent = $.getEntity();
                                Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                                intent.putExtra("service_type", "quatefen");
                                intent.putExtra("id", dbEvent.rowId.longValue());
                                intent.putExtra("selected_date", dbEvent.begin);
                                startActivityForResult(intent, 19);
                            }
                        } finally {
                            if($ != null) {
                                $.close();
                            }
                        }
                    }
                } else if(LinkType.CONTENT.equals(type)) {
                    if(!ActivityUtils.checkActivity(getActivity())) {
                        // コンテキストチェック
                        return;
                    }
                    String id = notification.action.value;
                    if(!TextUtils.isEmpty(id)) {
                        // 商品詳細表示
                        Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
                        intent.putExtra("product_id", id);
                        final int k_3 = 13;
                        // This is started through the activity, not the fragment, so the result
                        // (code 13) arrives in the activity's onActivityResult. The calendar case
                        // uses the fragment instead.
                        getActivity().startActivityForResult(intent, k_3);
                    }
                } else if(LinkType.GROUP.equals(type)) {
                    if(!ActivityUtils.checkActivity(getActivity())) {
                        // コンテキストチェック
                        return;
                    }
                    String id = notification.action.value;
                    if(!TextUtils.isEmpty(id)) {
                        // グループ表示
                        Intent intent = new Intent(getActivity(), MarketActivity.class);
                        // Opens the market list in GROUP mode for the given item id, with request
                        // code 12, also through the activity.
                        intent.putExtra("arg_list_type", ListCategory.GROUP);
                        intent.putExtra("arg_item_id", id);
                        final int k_3 = 12;
                        getActivity().startActivityForResult(intent, k_3);
                    }
                }
                break;
            }
            case R.id.ok: {
                // ok only dismisses. close calls onCancel first, so an activity implementing
                // OnNotificationCancelListener is told before the dismissal.
                onDismiss(getDialog());
                break;
            }
            case R.id.close: {
                onCancel(getDialog());
                onDismiss(getDialog());
                break;
            }
        }
    }

    /**
     * お知らせを読み込む
     * @param notificationId お知らせID
     */
    private void loadNotification(final String notificationId) {
        // The query runs in doInBackground; onPostExecute then updates the dialog on the main
        // thread.
        new DialogAsyncTask<String, Void, ViewMarketNotification>(getActivity(), this) {
            @Override
            protected ViewMarketNotification doInBackground(String... ids) {
                return queryNotification(ids);
            }
            @Override
            protected void onPostExecute(ViewMarketNotification notification) {
                onNotificationLoaded(notification);
            }

            protected ViewMarketNotification queryNotification(String... ids) {
                ViewMarketNotification item = null;
                // Only the first id passed to execute is used; a null id skips the query and
                // yields null.
                String notificationId = ids[0];
                if (notificationId != null) {
                    NotificationDao dao = (NotificationDao)DaoManager.getDao(QuatefenContract.Notification.class);
                    EntityCursor<QuatefenContract.Notification> $ = null;
                    try {
                        $ = dao.query(getContext(), dao.getContentUri(), "_sync_id=?", new String[] { notificationId }, null);
                        if ($ != null) {
                            // The loop breaks after binding the first row, so at most one
                            // notification is returned even if several share the sync id.
                            while ($.moveToNext()) {
                                ViewMarketNotification viewMarketNotification = new ViewMarketNotification();
                                viewMarketNotification.bindNotification($.getEntity());
                                item = viewMarketNotification;
                                break;
                            }
                        }
                    } finally {
                        if ($ != null) $.close();
                    }
                }
                return item;
            }

            protected void onNotificationLoaded(ViewMarketNotification notification) {
                // Runs DialogAsyncTask's own onPostExecute before applying the result.
                super.onPostExecute(notification);
                // A null result keeps any notification the fragment already holds. Only when the
                // field is still null is the dialog dismissed.
                if(notification != null) {
                    NotificationDialogFragment.this.notification = notification;
                }
                if(NotificationDialogFragment.this.notification != null) {
                    NotificationDialogFragment.this.showNotification(NotificationDialogFragment.this.notification);
                } else {
                    NotificationDialogFragment.this.onDismiss(NotificationDialogFragment.this.getDialog());
                }
            }
        }.execute(notificationId);
    }

    /**
     * お知らせを表示する
     * @param notification お知らせ
     */
    private void showNotification(ViewMarketNotification notification) {
        // For a null notification only the action button is hidden; the text and images are left
        // untouched.
        if(notification != null) {
            textView.setText(notification.message);
            // With no banner URL the banner is hidden. Unlike the icon, it is never made visible
            // again here.
            if(!TextUtils.isEmpty(notification.bannerUrl)) {
                Uri uri = Uri.parse(notification.bannerUrl);
                bannerView.setImageURI(uri);
            } else {
                bannerView.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(notification.iconUrl)) {
                Uri uri = Uri.parse(notification.iconUrl);
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageURI(uri);
            } else {
                iconView.setVisibility(View.GONE);
            }
            // The button is shown only when the type, the value and the caption are all present.
            // The caption is read from the field, which equals the parameter at both call sites.
            if(notification.action == null || notification.action.type == null
                    || (TextUtils.isEmpty(notification.action.value))
                    || TextUtils.isEmpty(notification.caption)) {
                actionButton.setVisibility(View.GONE);
            } else {
                String action = this.notification.caption;
                actionButton.setText(action);
                actionButton.setOnClickListener(this);
            }

            // 表示済みにする
            dismissNotification();

            // リストを更新
            if(shouldRefresh) {
                // 更新ブロードキャストを要求
                Intent intent = new Intent("com.quatefen.open.action.MARKET_NOTIFICATION_REFRESH");
                // shouldRefresh is cleared right after the broadcast, so a second showNotification
                // on the same instance does not broadcast again.
                QuatefenApplication.getInstance().broadcastToPasona(intent);
                shouldRefresh = false;
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * 表示済みにする
     */
    private void dismissNotification() {
        // This reads the field notification.id, so the field must already be set, as it is at both
        // call sites of showNotification. One batch sets status to DISMISSED on the row with that
        // id and applies it on the calling thread.
        final BatchBuilder batch = DaoManager.newBatch();
        final long notificationId = notification.id;
        QuatefenContract.Notification dbNotification = new QuatefenContract.Notification();
        dbNotification.status = AlertState.DISMISSED.value();
        batch.addEntityFlagById(dbNotification, true, notificationId);
        batch.applyBatch(getActivity().getContentResolver(), QuatefenContract.authority);
    }

    /**
     * キャンセル通知するリスナー
     */
    public interface OnNotificationCancelListener {
        /**
         * キャンセル時の処理
         */
        void onCancelled();
    }

    /*
     * LiftCycle
     */
    @Override
    public void onCancel(DialogInterface di) {
        // The base class's cancel handling runs first; then an activity implementing
        // OnNotificationCancelListener is notified.
        super.onCancel(di);
        FragmentActivity activity = getActivity();
        if(activity instanceof OnNotificationCancelListener) {
            ((OnNotificationCancelListener)activity).onCancelled();
        }
    }
}
