/*
 * Shows the same notification rows as MarketNotificationAdapter, but its refresh query drops the
 * status condition, so every notification inside its release window is listed whatever its status.
 * Row binding, click forwarding and the loading and reload-pending flags come from the parent.
 * This class reports no sections, disables every row and keeps one fixed notice header.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.NotificationDao;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * お知らせアダプタ（ステータス条件なし）
 */
public class AllNotificationAdapter extends MarketNotificationAdapter implements SectionIndexer, RowAdapter, Refreshable {
    public AllNotificationAdapter(Context context) {
        super(context);
    }

    @Override
    public Object[] getSections() {
        // No sections are reported, unlike the parent, which reports itself as the single section,
        // so both position lookups below answer 0.
        return new Object[0];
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
        // Returns false for every position, whereas the parent enables every row.
        return false;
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
        // The adapter's identity hash is the only header id, so all rows share one header.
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

            // When this task finishes, the parent's onPostExecute calls refresh() on this instance
            // if a reload was queued, so the follow-up load also uses this unfiltered query.
            new CursorLoadTask(getContext(), this) {
                @Override
                protected Cursor queryCursor(Context context) {
                    // お知らせを読み込み
                    long now = System.currentTimeMillis();
                    NotificationDao dao = (NotificationDao) DaoManager.getDao(QuatefenContract.Notification.class);
                    // Selects notifications released strictly before now whose end date is now or
                    // later, newest update first, then newest release.
                    return dao.query(
                            context,
                            "release_date < ? AND end_date>= ?",
                            SqlUtils.valuesToStringArray(
                                    now,
                                    now
                            ),
                            "_updated DESC, release_date DESC"
                    );
                }
            }.execute();
        }
    }
}
