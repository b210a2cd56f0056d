/*
 * Maps calendar categories to path-like codes and back, and builds the list of categories shown to
 * the user. The static block takes the readable source types from SourceType, turns each into a
 * CalendarType by its code, then adds the Google and derived calendars. valueOfSelf never returns
 * null: unmatched codes give UNKNOWN.
 */
package com.quatefen.sdk_common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * カレンダーのカテゴリー
 */
public enum CalendarType {
    /**
     * Fallback from valueOfSelf; its code is a marker no real category uses.
     */
    UNKNOWN ("@@@unknown@@@"),

    /**
     * ユーザーアカウント
     */
    CALENDARS	            ("calendars"),


    /**
     * 自社カレンダー
     */
    QUATEFEN_CALENDARS			("quatefen/calendars"),
    /**
     * 自社祝日カレンダー
     */
    QUATEFEN_HOLIDAY		    ("quatefen/holiday"),
    /**
     * 国民の祝日カレンダー
     */
    NATIONAL_HOLIDAY		("quatefen/nationalholiday"),

    /**
     * 3rdPartyカレンダー
     */
    THIRDPARTY_CALENDARS	("thirdparty/calendars"),

    /**
     * google カレンダー
     */
    GOOGLE_CALENDARS		("google/calendars"),

    /**
     * 六曜カレンダー
     */
    ROKUYO		            ("quatefen/rokuyo"),
    /**
     * 旧暦カレンダー
     */
    OLDCAL		            ("quatefen/oldcal"),
    /**
     * 週番号カレンダー
     */
    WEEKNUM		            ("quatefen/weeknum"),
    /**
     * 月齢カレンダー
     */
    MOONAGE		            ("quatefen/moonage"),
    /**
     * イスラム暦
     */
    ISLAMICCAL		        ("quatefen/islamiccal"),

    PASONA		            ("pasona"),
    PEC		                ("pasona_event_calendar"),

    ;

    /**
     * 表示対象とする{@link CalendarType}
     */
    public static final CalendarType DISPLAYABLE[];
    /**
     * 表示対象とする{@link CalendarType#value()}
     */
    public static final String DISPLAYABLE_TYPE_STR[];
    static {
        // Runs after all constants exist, so valueOfSelf can be used here; it also loads
        // SourceType to read READABLE.
        List<CalendarType> displayable = new ArrayList<>();
        for (SourceType type : SourceType.READABLE) {
            // Codes are matched by text, so CALENDARS in SourceType becomes CALENDARS here; a
            // readable code with no matching constant would add UNKNOWN.
            displayable.add(valueOfSelf(type.value()));
        }
        displayable.add(GOOGLE_CALENDARS);
        displayable.add(ROKUYO);
        displayable.add(OLDCAL);
        displayable.add(WEEKNUM);
        displayable.add(MOONAGE);
        displayable.add(ISLAMICCAL);
        // With four readable types and six added ones, both arrays have 10 entries in this fixed
        // order.
        DISPLAYABLE = new CalendarType[displayable.size()];
        DISPLAYABLE_TYPE_STR = new String[displayable.size()];
        for (int i=0; i<displayable.size(); i++) {
            DISPLAYABLE[i] = displayable.get(i);
            DISPLAYABLE_TYPE_STR[i] = displayable.get(i).value();
        }
    }

    private final String code;

    private CalendarType(String code) {
        this.code = code;
    }

    /**
     * Returns UNKNOWN, not null, for an unknown or null code, so callers need no null check.
     */
    public static CalendarType valueOfSelf(String code) {
        for (CalendarType value : CalendarType.values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    public String value() {
        return code;
    }

    /**
     * 自社カレンダーか否か
     * @return true:自社カレンダー
     */
    public boolean isQuatefen() {
        // CALENDARS and the derived calendars count as own calendars, while GOOGLE_CALENDARS,
        // THIRDPARTY_CALENDARS, PASONA, PEC and UNKNOWN do not.
        return CALENDARS.equals(this) ||
                QUATEFEN_CALENDARS.equals(this) ||
                QUATEFEN_HOLIDAY.equals(this) ||
                NATIONAL_HOLIDAY.equals(this) ||
                ROKUYO.equals(this) ||
                MOONAGE.equals(this) ||
                OLDCAL.equals(this) ||
                ISLAMICCAL.equals(this) ||
                WEEKNUM.equals(this)
        ;
    }
}
