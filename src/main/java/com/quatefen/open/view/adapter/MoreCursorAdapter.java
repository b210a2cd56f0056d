/*
 * Adds an optional trailing "more" row to the event list of BaseEventAdapter. When replaceCursor
 * or swapCursorWithMore is asked to append, the incoming cursor is wrapped in a ConcatenatedCursor
 * with a one-row MoreMarkerCursor after it. That row is recognized by a flag in its extras bundle,
 * gets a view type and layout of its own, and routes clicks to the abstract createItemBackground
 * and onSettingsClick. MoreRowBinder delivers query results through replaceCursor, appending the
 * marker only when loadMore and hasMoreRows both hold, and then runs any reload that was requested
 * while loading.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

abstract public class MoreCursorAdapter extends BaseEventAdapter {

    public MoreCursorAdapter(Context context) {
        super(context);
    }

    /**
     * Layout resource that newView inflates for the marker row; subclasses can override it to
     * supply another layout.
     */
    protected int loadCalendarFlags() {
        return R.layout.item_list_more;
    }

    @Override
    public int getViewTypeCount() {
        // Reserves one extra view type for the marker row, so marker views are never recycled as
        // event rows or the reverse.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The marker is detected by the extras of the cursor at this position; the marker's type
        // is the last index, which equals the superclass's type count.
        if(MoreMarkerCursor.hasMoreExtras(getCursorAt(position))) {
            return getViewTypeCount() - 1;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if(!MoreMarkerCursor.hasMoreExtras(cursor)) {
            return super.newView(context, cursor, parent);
        }
        // Marker rows skip the superclass view and use the layout from loadCalendarFlags, inflated
        // without attaching to a parent.
        return getInflater().inflate(loadCalendarFlags(), null, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if(!MoreMarkerCursor.hasMoreExtras(cursor)) {
            super.bindView(view, context, cursor);
            return;
        }

        // The listeners only hold the adapter weakly, so a view that outlives the adapter does not
        // keep it alive; a collected adapter makes the clicks do nothing.
        final WeakReference<MoreCursorAdapter> ref = new WeakReference<>(this);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreCursorAdapter adapter = ref.get();
                if(adapter != null) adapter.createItemBackground();
            }
        });

        // The settings button is optional in the marker layout; without it only the row click is
        // wired.
        JToolbarButton ctlSetting = (JToolbarButton) view.findViewById(R.id.setting);
        if(ctlSetting != null) {
            ctlSetting.setToolbarInfo(new ToolbarItem(MenuItem2.PREFERENCES, R.string.toolbar_select, R.drawable.ic_toolbar_settings).withVisible(false).withSelected(true));
            // Padding is 4 units converted to pixels by the theme's dimension converter.
            ctlSetting.setPadding(Integer.valueOf((int) ThemeManager.getInstance().getDimensionConverter().toPixels(4.0F)));
            ctlSetting.setIconColor(ThemeManager.getInstance().getColorSetHolder().getIconColor());
            ctlSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoreCursorAdapter adapter = ref.get();
                    if(adapter != null) adapter.onSettingsClick();
                }
            });
        }
        ToolbarBinder.bindDefault(view);

        // Stores the marker's extras bundle on the view, so it can be read back later and tested
        // with isMoreBundle.
        view.setTag(R.id.vtag_item, cursor.getExtras());
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Never appends the marker, and closes the replaced cursor.
        replaceCursor(cursor, false);
    }
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Never appends the marker; the old cursor is returned unclosed and the caller owns it.
        return swapCursorWithMore(newCursor, false);
    }

    public void replaceCursor(Cursor cursor, boolean append) {
        // When the old cursor is a ConcatenatedCursor, closing it also closes the data cursor it
        // wrapped and its marker.
        Cursor oldCursor = swapCursorWithMore(cursor, append);
        if(oldCursor != null) {
            oldCursor.close();
        }
    }
    public Cursor swapCursorWithMore(Cursor cursor, boolean append) {
        if(append) {
            // A new marker is created on each append. Example: a data cursor of 20 rows becomes a
            // 21-row cursor whose position 20 is the marker.
            MoreMarkerCursor markerCursor = new MoreMarkerCursor();
            return super.swapCursor(new ConcatenatedCursor(new Cursor[]{cursor, markerCursor}));
        }
        return super.swapCursor(cursor);
    }

    // Presents the given cursors one after another as a single cursor
    protected class ConcatenatedCursor extends AbstractCursor {
        private Cursor cursors[];
        private Cursor current;

        /**
         * Any change in a part resets the position to before the first row, so the next move
         * resolves the part again through onMove.
         */
        private DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Cursorの再クエリは行わない
                mPos = -1;
            }

            @Override
            public void onInvalidated() {
                // Cursorの再クエリは行わない
                mPos = -1;
            }
        };

        /**
         * current starts on the first part before any move; parts that are null are skipped in
         * every loop of this class.
         */
        public ConcatenatedCursor(Cursor [] cursors) {
            this.cursors = cursors;
            this.current = this.cursors[0];

            for(int i = 0; i < this.cursors.length; i++) {
                if(this.cursors[i] != null) this.cursors[i].registerDataSetObserver(observer);
            }
        }

        /**
         * Total row count is the sum over the non-null parts.
         */
        public int getCount() {
            int r = 0;
            for(int i = 0; i < cursors.length; i++) {
                if(cursors[i] != null) r += cursors[i].getCount();
            }
            return r;
        }

        /**
         * Walks the parts and adds up their sizes until newPosition falls inside one. With counts
         * [20, 1] and newPosition 20: 20 < 0+20 fails, so the offset becomes 20, then 20 < 20+1
         * selects the marker at local position 0. Past the end, current stays null and the move
         * fails.
         */
        public boolean onMove(int oldPosition, int newPosition) {
            current = null;
            int i_pos = 0;
            for(int i = 0; i < cursors.length; i++) {
                if (cursors[i] != null) {
                    if (newPosition < i_pos + cursors[i].getCount()) {
                        current = cursors[i];
                        break;
                    }
                    i_pos += cursors[i].getCount();
                }
            }

            if(current != null) {
                return current.moveToPosition(newPosition - i_pos);
            } else {
                return false;
            }
        }

        /**
         * Each column getter reads from whichever part onMove last selected.
         */
        public String getString(int column) {
            return current.getString(column);
        }

        public short getShort(int column) {
            return current.getShort(column);
        }

        public int getInt(int column) {
            return current.getInt(column);
        }

        public long getLong(int column) {
            return current.getLong(column);
        }

        public float getFloat(int column) {
            return current.getFloat(column);
        }

        public double getDouble(int column) {
            return current.getDouble(column);
        }

        public int getType(int column) {
            return current.getType(column);
        }

        public boolean isNull(int column) {
            return current.isNull(column);
        }


        public byte[] getBlob(int column) {
            return current.getBlob(column);
        }

        /**
         * Extras come from the current part, so hasMoreExtras is true only while the marker row is
         * selected.
         */
        public Bundle getExtras() {
            return current.getExtras();
        }

        /**
         * Returns an empty array when no part is selected, for example after a move past the end.
         */
        public String[] getColumnNames() {
            return current != null ? current.getColumnNames() : new String[0];
        }


        /**
         * Deactivates every part before this cursor's own state.
         */
        public void deactivate() {
            for(int i = 0; i < cursors.length; i++) {
                if(cursors[i] != null) cursors[i].deactivate();
            }
            super.deactivate();
        }

        /**
         * Closing this cursor closes every part, so the parts must not be closed separately.
         */
        public void close() {
            for(int i = 0; i < cursors.length; i++) {
                if(cursors[i] != null) cursors[i].close();
            }
            super.close();
        }

        /**
         * Observers are attached to each part directly rather than kept by this cursor.
         */
        public void registerContentObserver(android.database.ContentObserver observer) {
            for(int i = 0; i < cursors.length; i++) {
                if(cursors[i] != null) cursors[i].registerContentObserver(observer);
            }
        }

        public void unregisterContentObserver(android.database.ContentObserver observer) {
            for(int i = 0; i < cursors.length; i++) {
                if(cursors[i] != null) cursors[i].unregisterContentObserver(observer);
            }
        }

        public void registerDataSetObserver(android.database.DataSetObserver observer) {
            for(int i = 0; i < cursors.length; i++) {
                if(cursors[i] != null) cursors[i].registerDataSetObserver(observer);
            }
        }

        public void unregisterDataSetObserver(android.database.DataSetObserver observer) {
            for(int i = 0; i < cursors.length; i++) {
                if(cursors[i] != null) cursors[i].unregisterDataSetObserver(observer);
            }
        }

        /**
         * Stops at the first part whose requery fails and returns false; parts before it stay
         * requeried.
         */
        public boolean requery() {
            for(int i = 0; i < cursors.length; i++) {
                if(cursors[i] != null && !cursors[i].requery()) return false;
            }
            return true;
        }
    }

    // Single empty row whose extras mark it as the "more" row
    protected static class MoreMarkerCursor extends MatrixCursor {
        /**
         * Created on the first getExtras call.
         */
        private Bundle extras = null;

        public MoreMarkerCursor() {
            // Uses the event projection so the marker row has the same columns as event rows; its
            // single row is all nulls.
            super(EventDataDao.projection);
            getExtras().putBoolean("extras_is_more", true);
            // Goes through super.addRow because this class's own addRow overloads throw.
            super.addRow(new Object[EventDataDao.projection.length]);
        }

        @Override
        public Bundle getExtras() {
            if(this.extras == null) this.extras = new Bundle();
            return this.extras;
        }

        @Override
        public void addRow(Object[] columnValues) {
            // Adding rows is blocked so the marker always stays a single row.
            throw new UnsupportedOperationException();
        }

        @Override
        public void addRow(Iterable<?> columnValues) {
            throw new UnsupportedOperationException();
        }

        public static boolean hasMoreExtras(Cursor cursor) {
            // A null cursor or a cursor without extras counts as a normal row.
            return isMoreBundle(cursor == null ? null : cursor.getExtras());
        }
        public static boolean isMoreBundle(Bundle bundle) {
            // The key must be present and set to true.
            return bundle != null && bundle.containsKey("extras_is_more") && bundle.getBoolean("extras_is_more");
        }
    }

    public abstract class MoreRowBinder extends CursorQueryTask {

        /**
         * Whether this query is allowed to offer the "more" row at all.
         */
        private final boolean loadMore;

        public MoreRowBinder(Context context, MoreCursorAdapter owner, boolean loadMore) {
            super(context, owner);
            this.loadMore = loadMore;
        }

        protected boolean isLoadMore() {
            return loadMore;
        }

        /**
         * Subclasses report whether further rows exist beyond the delivered result.
         */
        abstract protected boolean hasMoreRows();

        @Override
        protected void onPostExecute(Cursor cursor) {

            // Only a MoreCursorAdapter owner gets the marker handling; any other owner falls
            // through to the base task's handling.
            BaseEventAdapter owner = getOwner();
            if(owner instanceof MoreCursorAdapter) {
                ((MoreCursorAdapter) owner).replaceCursor(cursor, loadMore && hasMoreRows());

                owner.notifyDataSetChanged();
                owner.stopLoading();
                // A reload requested while this query ran is performed now, once, and only if the
                // owner is Refreshable.
                if(owner.isReloadPending()) {
                    owner.clearReloadPending();
                    if(owner instanceof Refreshable) {
                        ((Refreshable)owner).refresh();
                    }
                }

            } else {
                super.onPostExecute(cursor);
            }
        }
    }
    /**
     * Called when the settings button on the marker row is clicked.
     */
    abstract protected void onSettingsClick();
    /**
     * Called when the marker row itself is clicked.
     */
    abstract protected void createItemBackground();
}
