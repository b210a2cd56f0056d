/*
 * Groups event rows into date sections keyed by each event's expandBeginDay, which the header
 * formats as a Julian day. refresh starts a SectionLoadTask on a copy of the selected calendar
 * ids, or only marks a reload pending while a load is running. setPosition records the adapter's
 * offset in an enclosing list. It then scans every row to build parallel arrays of section start
 * positions and keys. getSectionForPosition, getSectionValue, getHeaderId and getHeaderView all
 * read those arrays. The calendar ids set through setCalendars decide which extra lines each date
 * header shows and which calendars the next refresh queries.
 */
package com.quatefen.open.view.adapter;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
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
 * 日付のセクション表示アダプタ
 */
public class DateSectionAdapter extends BaseEventAdapter implements RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable, CalendarFilterListener {
    /**
     * Selected calendars. They control the extra header text and, from the next refresh on, the
     * calendars queried.
     */
    private List<CalendarId> calendarIds = new ArrayList<>();

    /** セクション位置のオフセット */
    private int positionOffset;

    /** セクションのインデックス */
    private int[] sectionStarts;
    /** セクションのキー値 */
    private Integer[] sectionKeys;

    @Override
    protected EventManager getSettings() {
        return EventManager.getDefault();
    }

    @Override
    public Object[] getSections() {
        // The array is empty until setPosition has built the sections.
        return sectionKeys==null?new Object[0]:sectionKeys;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no sections, every lookup maps to the offset itself.
        if(sectionStarts==null || sectionStarts.length==0) {
            return positionOffset;
        }
        // Out-of-range indexes are clamped. With starts {0, 3, 7} and offset 2, index 5 becomes 2
        // and returns 9.
        if(sectionIndex >= sectionStarts.length) {
            sectionIndex = sectionStarts.length - 1;
        } else if(sectionIndex < 0) {
            sectionIndex = 0;
        }
        return (positionOffset+sectionStarts[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {
        if(sectionStarts == null) {
            return 0;
        }
        // A linear scan: the first start greater than the local position means the previous
        // section. With starts {0, 3, 7}, offset 2 and position 6, the local position is 4, which
        // is first below 7, so the result is 1. A position before the offset gives -1.
        for(int i=0;i<sectionStarts.length;i++) {
            if((position-positionOffset) < sectionStarts[i]) {
                return i-1;
            }
        }
        return sectionStarts.length-1;
    }

    @Override
    public boolean isRowEnabled(int position) {
        // All rows are enabled once there is any data, and none are while the list is empty.
        return getCount()>0;
    }

    @Override
    public RowType getRowType(int position) {
        return RowType.CAPTION_AND_NOTE;
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        if(convertView==null) {
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }

        // Null when the position falls outside every section. The title and the note are then left
        // empty.
        final Integer section = getSectionValue(position);
        TextView sectionView = (TextView)convertView.findViewById(R.id.section_title);
        if(sectionView!=null) {
            if(section==null) {
                sectionView.setText("");
            } else {
                List<String> titleParts = new ArrayList<>();
                titleParts.add(QuatefenDateUtils.formatJulianDay(getContext(), section));
                // The parts are joined with spaces, and the islamic part carries its own " / ",
                // giving for example "date rokuyo / islamic".
                if (isCalendarTypeA()) {
                    titleParts.add(RokuyoCalculator.getRokuyoName(getContext(), section));
                }
                if (isCalendarTypeB()) {
                    titleParts.add(InfoTextFormatter.formatInfo(getContext(), section));
                }
                if (isCalendarTypeC()) {
                    titleParts.add(" / " + CalendarDateUtil.formatDateLabel(getContext(), section));
                }
                sectionView.setText(TextUtils.join(" ", titleParts));
            }
        }

        // 月齢を表示
        ImageView moonIcon = (ImageView)convertView.findViewById(R.id.moon);
        TextView moonAge = (TextView)convertView.findViewById(R.id.moon_age);
        if(isCalendarTypeE() && section!=null) {
            if (moonAge!=null) {
                // The moon age is shown with one decimal, formatted in the default locale.
                moonAge.setText(String.format("%.1f", LunarPhaseUtils.getMoonAge(section)));
                moonAge.setVisibility(View.VISIBLE);
            }
            if(moonIcon!=null) {
                moonIcon.setImageDrawable(new MoonPhaseDrawable(section));
                moonIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (moonAge!=null) {
                moonAge.setVisibility(View.GONE);
            }
            if(moonIcon!=null) {
                moonIcon.setVisibility(View.GONE);
            }
        }

        TextView note = (TextView)convertView.findViewById(R.id.section_note);
        if(note!=null) {
            note.setText(section == null ? "" : QuatefenDateUtils.formatRelativeDay(getContext(), section));
        }

        ToolbarBinder.bindDefault(convertView);

        // The callback may run after this header view has been recycled for another section. The
        // weak reference and the tag comparison skip such stale updates.
        final WeakReference<View> viewRef = new WeakReference<>(convertView);
        convertView.setTag(R.id.vtag_item, section);
        // The returned state colours the header now. The Runnable queries the state again, passing
        // no callback, and recolours only if the view still shows this section.
        boolean isLoaded = getSettings().isLoaded(section, new Runnable(){
            @Override
            public void run() {
                View convertView = viewRef.get();
                Object sectionTag = (convertView==null? null:convertView.getTag(R.id.vtag_item));
                if(!(sectionTag instanceof Integer) || !sectionTag.equals(section)) {
                    return;
                }
                boolean isLoaded = getSettings().isLoaded(section, null);
                SectionViews.applySectionColor(convertView, section, isLoaded);
            }
        });
        SectionViews.applySectionColor(convertView, section, isLoaded);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Integer value = getSectionValue(position);
        // Rows in the same section share the day value as their header id; rows outside all
        // sections get 0.
        return value==null? 0: (long)value;
    }

    public Integer getSectionValue(int position) {
        int index = getSectionForPosition(position);
        if(sectionKeys == null) {
            return null;
        }
        // An index of -1, or any index past the end, maps to null.
        return (index>=0 && index<sectionKeys.length? sectionKeys[index]:null);
    }

    @Override
    public void setCalendars(List<CalendarId> calendarIds) {
        // Copies the given list, and null clears it. Headers use the new ids on their next draw,
        // but the query uses them only on the next refresh.
        this.calendarIds.clear();
        if(calendarIds!=null) {
            this.calendarIds.addAll(calendarIds);
        }
    }

    /** 六曜カレンダーが選択されている */
    private boolean isCalendarTypeA() {
        return calendarIds.contains(CalendarId.rokuyo);
    }

    /** 旧暦カレンダーが選択されている */
    private boolean isCalendarTypeB() {
        return calendarIds.contains(CalendarId.oldCalendar);
    }

    /** イスラム暦カレンダーが選択されている */
    private boolean isCalendarTypeC() {
        return calendarIds.contains(CalendarId.islamicCalendar);
    }

    /** 月齢カレンダーが選択されている */
    private boolean isCalendarTypeE() {
        return calendarIds.contains(CalendarId.moonAge);
    }

    @Override
    public void refresh() {
        // While a load runs, only a pending reload is recorded, so two tasks never overlap for
        // this adapter.
        if(isLoading()) {
            markReloadPending();
        } else {
            startLoading();
            // A snapshot, so a later setCalendars does not change the list the running task reads.
            List<CalendarId> calendarIds = new ArrayList<>(this.calendarIds);
            AdapterConsumer consumer = null;
            // An enclosing adapter that is an AdapterConsumer receives this adapter through
            // attachAdapter after the load.
            if(getAdapter() instanceof AdapterConsumer) {
                consumer = (AdapterConsumer)getAdapter();
            }
            new SectionLoadTask(this, getContext(), this, calendarIds, consumer).execute();
        }
    }

    /**
     * Adapterにセクション位置の情報を設定します。
     * @param positionOffset セクションのオフセット位置
     */
    @Override
    public void setPosition(int positionOffset) {
        this.positionOffset = positionOffset;
        //セクションの開始位置を設定
        int count = getCount();
        List<Integer> sectionIndexes = new ArrayList<Integer>();
        List<Integer> sectionValues = new ArrayList<Integer>();
        EventData data = new EventData();
        Integer lastKey = null;
        for(int position=0;position<count;position++) {
            Cursor cursor = getCursorAt(position);
            // cursorからオブジェクトへ変換
            EventDataDao.rowHandler.readFromCursor(cursor, data);

            // A new section starts when expandBeginDay differs from the last key; rows with a null
            // day stay in the current section. Days 10, 10, null, 11 give starts {0, 3} and keys
            // {10, 11}.
            if((lastKey==null || !lastKey.equals(data.expandBeginDay)) && data.expandBeginDay!=null) {
                lastKey = data.expandBeginDay;
                sectionIndexes.add(position);
                sectionValues.add(lastKey);
                data = new EventData();
            }
        }
        setSectionArrays(sectionIndexes, sectionValues);
    }

    private void setSectionArrays(List<Integer> sectionIndexes, List<Integer> sectionValues) {
        // Both lists grow together in setPosition. A size mismatch clears both arrays, so the
        // lookups fall back to their no-section results.
        if(sectionIndexes.size() != sectionValues.size()) {
            //サイズ異常
            sectionStarts = null;
            sectionKeys = null;
            return;
        }
        int max = sectionIndexes.size();
        sectionStarts = new int[max];
        sectionKeys = new Integer[max];
        for(int i=0;i<max;i++) {
            sectionStarts[i] = sectionIndexes.get(i);
            sectionKeys[i] = sectionValues.get(i);
        }
    }

    protected DateSectionAdapter() {
        // Passes null to the base constructor.
        super(null);
    }

    /**
     * Static, so SectionLoadTask's getLock gives every instance's loads this one lock object.
     */
    static final Object LOCK = new Object();
}
