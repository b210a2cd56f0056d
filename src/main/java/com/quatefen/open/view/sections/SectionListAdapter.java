/*
 * Shows today's events as a single section: every row shares one header built for today's Julian
 * day, and refresh loads the rows on a background SectionLoadTask. The header title joins the
 * formatted date with optional extra parts, shows the moon age and phase when isCalendarTypeE() is
 * true, and takes its colour from whether today's data is loaded. refresh avoids overlapping loads
 * by marking a pending reload while one is running. When a load ends, the task hands this adapter
 * to the outer adapter if that implements AdapterConsumer.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatefen.open.EventManager;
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
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * セクションリスト表示アダプタ.
 */
public class SectionListAdapter extends RefillListAdapter implements RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable
{

    /** ロードロックトークン */
    static final Object LOCK_TOKEN = new Object();

    // インスタンス状態

    /** 現在のセクションID*/
    private int position = 0;

    /**
     * コンテキストを指定してインスタンスを構築します.
     *
     * @param context
     */
    public SectionListAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected EventManager getSettings()
    {
        // Both the header colouring and SectionLoadTask read this DATALIST-scoped manager, so they
        // see the same cache.
        return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
    }

    @Override
    public boolean isRowEnabled(int position)
    {
        // The position is ignored: every row is enabled as soon as the adapter has any items.
        return getCount()>0;
    }

    @Override
    public RowType getRowType(int position)
    {
        return RowType.CAPTION_AND_NOTE;
    }

    @Override
    public long getHeaderId(int position)
    {
        // Every position returns the adapter's own hashCode, which gives all rows one header id
        // and so only one section header.
        return hashCode();
    }

    @Override
    public void setPosition(int position)
    {
        this.position = position;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent)
    {
        if (view == null) {
            view = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }

        // The header always shows today, whatever position is asked for.
        final int julianDay = QuatefenDateUtils.getTodayJulianDay();

        TextView text = (TextView)view.findViewById(R.id.section_title);
        if (text != null) {
            List<String> titles = new ArrayList<String>();
            titles.add(QuatefenDateUtils.formatJulianDay(getContext2(), julianDay));
            if (isCalendarTypeA()) {
                titles.add(RokuyoCalculator.getRokuyoName(getContext2(), julianDay));
            }
            if (isCalendarTypeB()) {
                titles.add(InfoTextFormatter.formatInfo(getContext2(), julianDay));
            }
            if (isCalendarTypeC()) {
                titles.add(" / " + CalendarDateUtil.formatDateLabel(getContext2(), julianDay));
            }
            // Parts are joined with single spaces. For example, a date plus the type C label gives
            // the date, a space, then " / " and the label.
            text.setText(TextUtils.join(" ", titles));
        }

        ImageView moon = (ImageView)view.findViewById(R.id.moon);
        TextView moonAge = (TextView)view.findViewById(R.id.moon_age);
        if (isCalendarTypeE()) {
            if (moonAge != null) {
                // The age is shown with one decimal in the default locale, so an age of 12.34
                // becomes "12.3".
                moonAge.setText(String.format("%.1f", LunarPhaseUtils.getMoonAge(julianDay)));
                moonAge.setVisibility(View.VISIBLE);
            }
            if (moon != null) {
                moon.setImageDrawable(new MoonPhaseDrawable(julianDay));
                moon.setVisibility(View.VISIBLE);
            }
        } else {
            if (moonAge != null) {
                moonAge.setVisibility(View.GONE);
            }
            if (moon != null) {
                moon.setVisibility(View.GONE);
            }
        }

        text = (TextView)view.findViewById(R.id.section_note);
        if (text != null) {
            text.setText(QuatefenDateUtils.formatRelativeDay(getContext2(), julianDay));
        }

        ToolbarBinder.bindDefault(view);
        // The callback may run after the view has been recycled or released. It therefore holds
        // the view weakly, and the julianDay tag shows whether the view still displays this day.
        final WeakReference<View> viewRef = new WeakReference<View>(view);
        view.setTag(R.id.vtag_item, julianDay);
        // isLoaded gives the current state for the first colouring and registers the Runnable to
        // run when loading ends. The Runnable then recolours the view after a fresh check that
        // registers no further callback.
        SectionViews.applySectionColor(view, julianDay, getSettings().isLoaded(julianDay, new Runnable() {
            @Override
            public void run()
            {
                View view = viewRef.get();
                Object current = view == null ? null : view.getTag(R.id.vtag_item);
                if (current instanceof Integer && current.equals(julianDay)) {
                    // ロード完了したので再設定
                    boolean loaded = getSettings().isLoaded(julianDay, null);
                    SectionViews.applySectionColor(view, julianDay, loaded);
                }
            }
        }));

        return view;
    }

    @Override
    public void refresh()
    {
        if (isLoading()) {
            // 再検索のリクエスト
            markPendingReload();

        } else {
            // データ取得の開始
            startLoading();
            // startLoading runs before the task starts, so a refresh arriving meanwhile takes the
            // pending-reload branch.
            AdapterConsumer consumer = getAdapter() instanceof AdapterConsumer ? (AdapterConsumer)getAdapter() : null;
            new SectionLoadTask(this, getContext2(), this, consumer).execute(new Void[0]);
        }
    }

    @Override
    protected Integer getEventColor(EventData eventData) {
        return null;
    }
}
