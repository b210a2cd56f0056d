/*
 * Lists notifications from NotificationDao through a cursor and binds each row to its provider
 * icon, title, message and detail text. refresh starts a CursorLoadTask: compute runs the query
 * under a class-wide lock, and onPostExecute swaps the cursor in, notifies and clears the loading
 * flag. The loading and reloadPending flags merge refresh calls made during a load into one
 * follow-up load. Row clicks are forwarded to the adapter given to attachAdapter when it
 * implements MarketNotificationListener, and the whole list forms one section with a single notice
 * header.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.NotificationDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

public class MarketNotificationAdapter extends CursorAdapterBase implements View.OnClickListener, SectionIndexer, RowAdapter, AdapterAttachable, Refreshable {
    /** 紐付くAdapter */
    private BaseAdapter adapter;

    public MarketNotificationAdapter(Context context) {
        super(context);
    }

    @Override
    public void attachAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public final BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = resolveInflater(context);
        return inflater.inflate(R.layout.item_market_notification_list, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Object item = null;
        // Rows are bound only from an EntityCursor whose entity is a Notification; anything else
        // returns and leaves the view as it was.
        if(cursor instanceof EntityCursor) {
            item = ((EntityCursor)cursor).getEntity();
        }
        if(!(item instanceof QuatefenContract.Notification)) {
            return;
        }

        QuatefenContract.Notification notification = (QuatefenContract.Notification) item;
        // The notification's fields are read through a ViewMarketNotification, which is also
        // stored as the view tag for onClick.
        ViewMarketNotification vn = new ViewMarketNotification();
        vn.bindNotification(notification);

        UniversalImageView image = (UniversalImageView) view.findViewById(R.id.notification_icon);
        JTextView title = (JTextView) view.findViewById(R.id.notification_title);
        JTextView message = (JTextView) view.findViewById(R.id.notification_message);
        JTextView detail = (JTextView) view.findViewById(R.id.product_detail);
        JSignButton close = (JSignButton) view.findViewById(R.id.notification_close);

        // 閉じるボタンを非表示
        close.setVisibility(View.GONE);
        // Each field is reset when empty, since views are reused and would otherwise keep another
        // row's icon or text.
        if(!TextUtils.isEmpty(vn.iconUrl)) {
            image.setVisibility(View.VISIBLE);
            image.setImageURI(Uri.parse(vn.iconUrl));
        } else {
            image.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(vn.providerName)) {
            title.setText(context.getString(R.string.markets__from_provider_notification, vn.providerName));
        } else {
            title.setText("");
        }
        if(!TextUtils.isEmpty(vn.message)) {
            message.setText(vn.message);
        } else {
            message.setText("");
        }
        detail.setText(vn.buildDisplayText(context));

        view.setOnClickListener(null);
        view.setOnClickListener(this);
        view.setTag(R.id.vtag_item, vn);

        ToolbarBinder.bindDefault(view);

        view.setBackgroundDrawable(new CellStateDrawable(getContext()));
    }

    @Override
    public void onClick(View v) {
        // Reads the wrapper stored by bindView; a view without it is ignored, and the click goes
        // nowhere when no listener adapter is attached.
        ViewMarketNotification vn = (ViewMarketNotification) v.getTag(R.id.vtag_item);
        if(vn != null) {
            BaseAdapter adapter = getAdapter();
            if(adapter instanceof ViewCallbacks.MarketNotificationListener) {
                ((ViewCallbacks.MarketNotificationListener)adapter).onMarketNotification(getContext().getString(R.string.markets__from_provider_notification, vn.providerName), vn);
            }
        }
    }

    @Override
    public Object[] getSections() {
        // The adapter itself is the single section, so every position maps to section 0 and
        // section 0 to position 0.
        return new Object[]{this};
    }

    @Override
    public int getPositionForSection(int i) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    @Override
    public boolean isRowEnabled(int i) {
        return true;
    }

    @Override
    public RowType getRowType(int position) {
        return RowType.CAPTION;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);

        TextView title = SectionViews.findTextView(view);
        if(title != null) {
            title.setText(R.string.notice);
        }

        ToolbarBinder.bindDefault(view);
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // The identity hash is the only header id, so all rows share one header.
        return hashCode();
    }

    @Override
    public void refresh() {
        if(isLoading()) {
            // ロード中は再読み込みを予約
            markReloadPending();

        } else {
            // データを読み込み
            markLoading();

            new CursorLoadTask(getContext(), this) {
                @Override
                protected Cursor queryCursor(Context context) {
                    // お知らせを読み込み
                    long now = System.currentTimeMillis();
                    NotificationDao dao = (NotificationDao) DaoManager.getDao(QuatefenContract.Notification.class);
                    // Only notifications released before now, not yet ended and with status
                    // AlertState.NONE are listed, newest update first.
                    return dao.query(
                            context,
                            "release_date < ? AND end_date>= ? AND status = ?",
                            SqlUtils.valuesToStringArray(
                                    now,
                                    now,
                                    AlertState.NONE.value()
                            ),
                            "_updated DESC, release_date DESC"
                    );
                }
            }.execute();
        }
    }

    protected boolean isLoading() {
        return loading;
    }
    protected void markLoading() {
        loading = true;
    }
    protected void clearLoading() {
        loading = false;
    }
    protected boolean isReloadPending() {
        return reloadPending;
    }
    protected void markReloadPending() {
        reloadPending = true;
    }
    protected void clearReloadPending() {
        reloadPending = false;
    }
    /**
     * Both flags are read and written by refresh and by the task's onPostExecute: loading blocks a
     * second load, and reloadPending records that one was requested meanwhile.
     */
    private boolean loading = false;
    private boolean reloadPending = false;

    /**
     * カーソルを読み込むタスク
     */
    protected abstract class CursorLoadTask extends ParallelAsyncTask<Void, Void, Cursor> {
        public CursorLoadTask(Context context, MarketNotificationAdapter adapter) {
            this.contextRef = new WeakReference<Context>(context);
            this.ownerRef = new WeakReference<MarketNotificationAdapter>(adapter);
        }
        protected Context getContext() {
            return contextRef.get();
        }
        protected MarketNotificationAdapter getOwner() {
            return ownerRef.get();
        }
        /**
         * Weak references let the adapter and context be collected while a query is still running.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<MarketNotificationAdapter> ownerRef;

        @Override
        protected Cursor compute(Void... params) {
            // Locks on the MarketNotificationAdapter class itself, so queries from all instances,
            // subclasses included, run one at a time.
            synchronized (MarketNotificationAdapter.class) {
                Context context = getContext();
                // With the context gone no query runs, and the null result is still handed to
                // changeCursor.
                if(context == null) {
                    return null;
                }

                return queryCursor(context);
            }
        }

        protected abstract Cursor queryCursor(Context context);

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            MarketNotificationAdapter adapter = getOwner();
            // With the owner collected, the cursor is not applied and the flags are left as they
            // are.
            if(adapter != null) {
                // データを反映
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
                // ロード完了
                adapter.clearLoading();
                // ロード中に再読み込み予約があるなら再度ロード開始
                if(adapter.isReloadPending()) {
                    // clearLoading must run before refresh, or refresh would see a load in
                    // progress and only queue another reload, so no load would start; clearing the
                    // pending mark first lets a refresh requested during the follow-up load be
                    // queued again.
                    adapter.clearReloadPending();
                    adapter.refresh();
                }
            }
        }
    }
}
