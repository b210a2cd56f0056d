/*
 * List adapter for diary entries that groups rows into one section per day and serves sticky
 * headers and a fast-scroll index. Three loaders feed it, all synchronized on the shared LOCK:
 * refresh starts NearbyLoader, onActionComplete starts RangeLoader, and loadPrevPage or
 * loadNextPage start PageLoader. setLoadingState rebuilds the parallel sectionStarts and sections
 * arrays from the current items, and every section lookup reads those arrays. Events come from the
 * DATALIST-scoped EventManager.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.PagingListAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SectionedListAdapter extends PagingListAdapter implements SectionIndexer, Refreshable, ActionCompletable {

    /**
     * Static, so the loaders of every adapter instance synchronize on the same object.
     */
    static final Object LOCK = new Object();

    //--------------------------------------------------------------------------//
    // セクション
    //--------------------------------------------------------------------------//
    private int[] sectionStarts = null;
    /**
     * Parallel to sectionStarts: sections[k] is the first item of section k, which begins at list
     * position sectionStarts[k].
     */
    private SortableItem[] sections = null;

    @Override
    protected EventManager getSettings() {
        return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
    }

    @Override
    public Object[] getSections() {
        // Returns an empty array instead of null before any sections have been built.
        return sections == null ? new Object[0] : sections;
    }

    @Override
    public int getPositionForSection(int i) {
        if (sectionStarts == null || sectionStarts.length == 0) {
            return 0;
        }
        // Out-of-range indexes are clamped; with 3 sections, index 7 returns the start of section
        // 2 and -1 returns the start of section 0.
        if (i >= sectionStarts.length) {
            i = sectionStarts.length - 1;
        } else if (i < 0) {
            i = 0;
        }
        return sectionStarts[i];
    }

    @Override
    public int getSectionForPosition(int i) {
        if (sectionStarts == null) {
            return 0;
        }
        // Finds the first section that starts after position i and returns the section before it.
        // With starts {0, 4, 9}, position 5 gives 1 and position 12 gives 2. A position before the
        // first start gives -1, which getSectionAt turns into null.
        for (int j = 0; j < sectionStarts.length; j++) {
            if (i < sectionStarts[j]) {
                return j - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    public SectionedListAdapter(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public boolean isRowEnabled(int position) {
        // Position 0 is never enabled, and neither is any row while there are no sections.
        return position > 0 && sectionStarts != null && sectionStarts.length > 0;
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        return RowAdapter.RowType.CAPTION_AND_NOTE;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = getInflater();
            view = inflater.inflate(SectionViews.getSectionLayoutId(), null, false);
        }

        SortableItem section = getSectionAt(i);
        // An item with no day gives a null sectionDay, which leaves both texts empty and skips the
        // coloring.
        final Integer sectionDay = section == null ? null : section.getDay();

        TextView title = (TextView)view.findViewById(R.id.section_title);
        if (title != null) {
            title.setText(sectionDay == null ? "" : QuatefenDateUtils.formatJulianDay(view.getContext(), sectionDay));
        }

        TextView note = (TextView)view.findViewById(R.id.section_note);
        if (note != null) {
            note.setText(sectionDay == null ? "" : QuatefenDateUtils.formatRelativeDay(getContext2(), sectionDay.intValue()));
        }

        ToolbarBinder.bindDefault(view);

        if (sectionDay != null) {
            final int dayId = sectionDay;
            // Views are recycled, so the callback holds the view weakly and the day is stored as a
            // tag; the callback recolors only if the view still shows the same day.
            final WeakReference<View> viewRef = new WeakReference<View>(view);
            view.setTag(R.id.vtag_item, dayId);
            // Colors the header now with the current loaded state and passes isLoaded a Runnable
            // that reapplies the color; inside that Runnable, null is passed so it registers no
            // further callback.
            SectionViews.applySectionColor(view, dayId, getSettings().isLoaded(dayId, new Runnable() {
                @Override
                public void run() {
                    View view = viewRef.get();
                    Object id = (view == null) ? null : view.getTag(R.id.vtag_item);
                    // 同じ日付のビューに表示されている場合のみ反映する
                    if (id instanceof Integer && id.equals(dayId)) {
                        SectionViews.applySectionColor(view, dayId, getSettings().isLoaded(dayId, null));
                    }
                }
            }));
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        SortableItem section = getSectionAt(position);
        // The header id is the hash of the section's first item, so all rows of one section share
        // a header; it is 0 when there is no section.
        return section == null ? 0 : section.hashCode();
    }

    public SortableItem getSectionAt(int i) {
        int sectionIndex = getSectionForPosition(i);
        if (sections == null) {
            return null;
        }
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return null;
        }
        return sections[sectionIndex];
    }

    @Override
    public void refresh() {
        // A refresh that arrives during a load is marked pending instead of starting a second
        // loader.
        if (isLoading()) {
            markPendingReload();
            return;
        }

        startLoading();

        new NearbyLoader(this, getContext2(), this).execute(new Void[0]);
    }

    @Override
    public void onActionComplete() {
        // Unlike refresh, an action completion that arrives during a load is ignored, not marked
        // pending.
        if (isLoading()) {
            return;
        }

        startLoading();

        new RangeLoader(this, getContext2(), this).execute(new Void[0]);
    }

    @Override
    protected void setLoadingState(boolean loading, boolean animating) {
        List<Integer> sectionStarts = new ArrayList<Integer>();
        List<SortableItem> sections = new ArrayList<SortableItem>();

        int count = getCount();
        Integer lastDay = null;
        // Walks the items in order and starts a new section whenever the day differs from the last
        // section's day. LoadingItem rows are skipped, and items with a null day never start a
        // section. Days 10, 10, 11 at positions 0 to 2 give starts {0, 2}.
        for (int i = 0; i < count; i++) {
            SortableItem item = getItem(i);
            if (item instanceof LoadingItem) {
                continue;
            }

            Integer day = item.getDay();
            if (lastDay == null || !lastDay.equals(day)) {
                if (day != null) {
                    sectionStarts.add(i);
                    sections.add(item);
                    lastDay = day;
                }
            }
        }

        setSections(sectionStarts, sections);
    }

    @Override
    protected void loadPrevPage(int key) {
        loadPage(Direction.PREV, key);
    }

    @Override
    protected void loadNextPage(int key) {
        loadPage(Direction.NEXT, key);
    }

    private void loadPage(Direction direction, Integer key) {
        // Nothing is started while a full load or another page load is running.
        if (isLoading()) {
            return;
        }
        if (isPageLoading()) {
            return;
        }

        // Records the direction before the task starts.
        setDirection(direction);

        new PageLoader(this, getContext2(), this, direction, key).execute(new Void[0]);
    }

    private void setSections(List<Integer> sectionStarts, List<SortableItem> sections) {
        // Lists of unequal length clear both arrays, so the two arrays stay the same length
        // wherever they are read.
        if (sectionStarts.size() != sections.size()) {
            this.sectionStarts = null;
            this.sections = null;
        } else {
            int size = sectionStarts.size();
            this.sectionStarts = new int[size];
            this.sections = new SortableItem[size];
            for (int i = 0; i < size; i++) {
                this.sectionStarts[i] = sectionStarts.get(i);
                this.sections[i] = sections.get(i);
            }
        }
    }

    // PagingListAdapter abstract
    @Override
    protected int getPrevEmptyMessageId() {
        return R.string.datalists__view_after_diaries;
    }

    @Override
    protected int getNextEmptyMessageId() {
        return R.string.datalists__view_before_diaries;
    }
}
