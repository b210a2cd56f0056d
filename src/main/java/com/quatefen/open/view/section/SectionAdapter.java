/*
 * Adapter for a single "today" section. getHeaderView fills a header for today's Julian day with a
 * date label, optional calendar labels, moon age and a relative-day note. It colors the header by
 * whether that day's data is loaded and recolors it from a callback if the view still shows the
 * same day. refresh loads today's items on a LoadRefillTask under a static lock, skipping
 * overlapping loads. It then hands this adapter to the wrapped adapter when that adapter is an
 * AdapterConsumer.
 */
package com.quatefen.open.view.section;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.VisibilityMode;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.AdapterConsumer;
import com.quatefen.open.view.adapter.RefillListAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.drawing.MoonPhaseDrawable;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.LunarPhaseUtils;
import com.quatefen.sdk_ui.view.refill.decor.CalendarDateUtil;
import com.quatefen.sdk_ui.view.refill.decor.InfoTextFormatter;
import com.quatefen.sdk_ui.view.refill.decor.RokuyoCalculator;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 今日のセクションを表示するアダプタ
 */
public class SectionAdapter extends RefillListAdapter implements RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable {
    /**
     * 読み込みタスクで使用するロック
     */
    static final Object lock = new Object();

    /**
     * Stored by setPosition and returned by getPosition; nothing else in this class reads it.
     */
    private int position = 0;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public SectionAdapter(Context context) {
        super(context);
    }

    @Override
    protected EventManager getSettings() {
        // Supplies the TIMEVIEW-scoped manager, used both for the loaded check in getHeaderView
        // and for the item cache in refresh.
        return EventManager.getInstance(EventManager.ManagerScope.TIMEVIEW);
    }

    @Override
    public boolean isRowEnabled(int position) {
        // The position is ignored: every row is enabled once the adapter has at least one row.
        return getCount() > 0;
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        return RowAdapter.RowType.CAPTION_AND_NOTE;
    }

    @Override
    public long getHeaderId(int position) {
        // Derived from this instance, so every position maps to one shared header.
        return hashCode();
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        if(view == null) {
            view = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }
        // Today's day is computed once so the labels, moon, tag and color below all refer to the
        // same day.
        final int julianDay = QuatefenDateUtils.getTodayJulianDay();
        
        // ラベル
        TextView label = (TextView)view.findViewById(R.id.section_title);
        if(label != null) {
            // Parts are joined with a space. With types A and C enabled, the result is date,
            // space, rokuyo name, space, then " / " plus the date label.
            List<String> labels = new ArrayList<String>();
            labels.add(QuatefenDateUtils.formatJulianDay(getContext2(), julianDay));
            if (isCalendarTypeA()) {
                labels.add(RokuyoCalculator.getRokuyoName(getContext2(), julianDay));
            }
            if (isCalendarTypeB()) {
                labels.add(InfoTextFormatter.formatInfo(getContext2(), julianDay));
            }
            if (isCalendarTypeC()) {
                labels.add(" / " + CalendarDateUtil.formatDateLabel(getContext2(), julianDay));
            }
            label.setText(TextUtils.join(" ", labels));
        }

        // 月齢
        ImageView moonView = (ImageView) view.findViewById(R.id.moon);
        TextView  moonAgeView = (TextView) view.findViewById(R.id.moon_age);
        // Both moon views are set to GONE when type E is off, so a recycled header does not keep
        // an earlier VISIBLE state.
        if (isCalendarTypeE()) {
            if (moonAgeView != null) {
                // Formats with one decimal in the default locale, e.g. an age of 12.34 becomes
                // "12.3".
                moonAgeView.setText(String.format("%.1f", LunarPhaseUtils.getMoonAge(julianDay)));
                moonAgeView.setVisibility(View.VISIBLE);
            }
            if (moonView != null) {
                moonView.setImageDrawable(new MoonPhaseDrawable(julianDay));
                moonView.setVisibility(View.VISIBLE);
            }
        } else {
            if (moonAgeView != null) {
                moonAgeView.setVisibility(View.GONE);
            }
            if (moonView != null) {
                moonView.setVisibility(View.GONE);
            }
        }

        // 詳細
        TextView label2 = (TextView)view.findViewById(R.id.section_note);
        if(label2 != null) {
            label2.setText(QuatefenDateUtils.formatRelativeDay(getContext2(), julianDay));
        }
        
        ToolbarBinder.bindDefault(view);

        // 色設定
        final WeakReference<View> viewRef = new WeakReference<View>(view);
        // The tag is set before isLoaded is called so the callback can tell whether the view now
        // shows another day.
        view.setTag(R.id.vtag_item, Integer.valueOf(julianDay));
        // isLoaded's return value colors the header now; the Runnable passed with it recolors the
        // header whenever it is run.
        SectionViews.applySectionColor(view, julianDay, getSettings().isLoaded(julianDay, new Runnable() {
            @Override
            public void run() {
                View view = viewRef.get();
                Object viewTag = view == null ? null : view.getTag(R.id.vtag_item);
                // Bails out if the view was collected or its tag no longer holds this day;
                // julianDay is autoboxed for the equals check.
                if(!(viewTag instanceof Integer) || !viewTag.equals(julianDay)) {
                    return;
                }
                // Passes null as the callback so this check does not register another Runnable.
                boolean loaded = getSettings().isLoaded(julianDay, null);
                SectionViews.applySectionColor(view, julianDay, loaded);
            }
        }));
        return view;
    }

    @Override
    public void refresh() {
        // While a load is running, the reload is only flagged and the method returns, so two tasks
        // are not started from here.
        if(isLoading()){
            markPendingReload();
            return;
        }

        startLoading();

        // The consumer is captured before the task runs and is used in onPostExecute.
        final AdapterConsumer consumer = (getAdapter() instanceof AdapterConsumer ? (AdapterConsumer)getAdapter() : null);
        new LoadRefillTask(getContext2(), this) {
            @Override
            protected Object getLock() {
                // The lock is static, so the tasks of every SectionAdapter instance share it.
                return lock;
            }

            @Override
            protected Set<SortableItem> loadRefills(Context context) {
                final RefillListAdapter owner = getOwner();
                // With no owner, the task returns null and no items are built.
                if(owner == null){
                    return null;
                }

                // カレンダからアイテムを取得
                EventListCache cache = getSettings().getRefillManager();

                // Both attachment settings are read once per load and then applied to each event
                // item.
                final boolean showCalendarName = owner.shouldShowAttachments(owner.getAttachCalendarNameSetting());
                final VisibilityMode editorSetting = owner.getAttachEditorSetting();

                // The comparator sorts the items, and the set drops any item that DEFAULT_ORDER
                // ranks equal to one already present.
                Set<SortableItem> refills = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                DayBucket day = cache.getEntryOrLoad(QuatefenDateUtils.getTodayJulianDay(), false);

                if(day != null){
                    // Only EventItem, PasonaEventItem and WorkTimeEvent are kept; items of any
                    // other type are skipped.
                    for(SortableItem item : day.getItemList()){
                        if(item instanceof EventItem){
                            EventItem event = (EventItem)item;
                            event.event.showCalendarName = showCalendarName;
                            event.event.showAttachment = owner.shouldShowAttachment(event, editorSetting);
                            refills.add(event);

                        }else if(item instanceof PasonaEventItem){
                            refills.add((PasonaEventItem)item);

                        }else if(item instanceof WorkTimeEvent){
                            refills.add((WorkTimeEvent)item);
                        }
                    }
                }
                // This item is added even when no day entry was found, so the returned set always
                // has at least one element.
                refills.add(EventItem.createBeforeOf(QuatefenDateUtils.getTodayJulianDay()));

                return refills;
            }

            @Override
            protected void onPostExecute(Set<SortableItem> result) {
                // The parent handles the result first; only then is the adapter handed to the
                // consumer.
                super.onPostExecute(result);
                if(consumer != null) {
                    consumer.attachAdapter(getOwner());
                }
            }
        }.execute();
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected Integer getEventColor(EventData event) {
        // No event color is supplied by this adapter.
        return null;
    }
}
