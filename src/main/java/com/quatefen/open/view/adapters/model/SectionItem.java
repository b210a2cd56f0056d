/*
 * Reuses CalendarItem for picker rows that are not calendars: either a section heading or an "add
 * new" entry. Both factories pass a null CalendarType, an unchecked state, priority 0 and a
 * placeholder linked id CalendarId("", -99L), then tag the row with an ItemKind through the
 * chaining setter.
 */
package com.quatefen.open.view.adapters.model;

import android.content.Context;

import com.quatefen.open.define.CalendarId;

/**
 *
 * カレンダー選択のセクション
 *
 */
public class SectionItem extends CalendarItem {

    /**
     * 項目種類
     */
    private ItemKind kind;

    SectionItem(CalendarType type, CalendarId calendarId, CalendarId linkedId, String title,
                Integer titleRes) {
        super(type, calendarId, linkedId, title, titleRes, false, 0);
    }

    public SectionItem setKind(final ItemKind kind) {
        this.kind = kind;
        return this;
    }

    public ItemKind getKind() {
        // A row whose kind was never set is reported as SECTION.
        return kind == null ? ItemKind.SECTION : kind;
    }

    public static SectionItem createSection(final Context context, final CalendarId calendarId, final int titleRes) {
        // Section headings take their text from titleRes; the plain title stays null.
        return new SectionItem(null, calendarId, new CalendarId("", -99L), null, titleRes).setKind(ItemKind.SECTION);
    }

    public static SectionItem createAddNew(final Context context, final CalendarId calendarId) {
        // The add-new row has neither a title nor a title resource.
        return new SectionItem(null, calendarId, new CalendarId("", -99L), null, null).setKind(ItemKind.ADD_NEW);
    }

    /** 種類 **/
    public static enum ItemKind {
        /** セクション **/
        SECTION,
        /** 新規追加 **/
        ADD_NEW
    }

}
