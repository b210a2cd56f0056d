/*
 * Maps calendar source types to path-like codes and groups them into three fixed sets: syncable,
 * readable and writable. Each set also has a matching array of codes, filled in a static block.
 * Static initialisers run in textual order, so each set is built before its block reads it.
 * CalendarType builds its displayable list from READABLE.
 */
package com.quatefen.sdk_common.model;

public enum SourceType {
    /**
     * Fallback from valueOfSelf for codes that match nothing.
     */
    UNKNOWN ("@@@unknown@@@"),
    /**
     * ユーザーアカウント
     */
    CALENDARS			("calendars"),
    /**
     * 自社カレンダー
     */
    QUATEFEN_CALENDARS		("quatefen/calendars"),
    /**
     * 自社祝日カレンダー
     */
    QUATEFEN_HOLIDAY		("quatefen/holiday"),
    /**
     * 国民の祝日カレンダー
     */
    NATIONAL_HOLIDAY	("quatefen/nationalholiday"),
    /**
     * In none of the three sets, so PASONA is never synced, read or written through them.
     */
    PASONA				("pasona");

    /**
     * 同期対象とするタイプ
     */
    public static final SourceType SYNCABLE[] = new SourceType[]{
            CALENDARS,
            QUATEFEN_CALENDARS,
            QUATEFEN_HOLIDAY,
            NATIONAL_HOLIDAY,
    };
    /**
     * 同期対象とするタイプの {@link #value()}
     */
    public static final String SYNCABLE_TYPE_STR[] = new String[SYNCABLE.length];
    static {
        // Copies codes in set order, so SYNCABLE_TYPE_STR[i] is always the code of SYNCABLE[i].
        for (int i=0; i<SYNCABLE.length; i++) {
            SYNCABLE_TYPE_STR[i] = SYNCABLE[i].value();
        }
    }

    /**
     * 読み込み対象とするタイプ
     */
    public static final SourceType READABLE[] = new SourceType[]{
            CALENDARS,
            QUATEFEN_CALENDARS,
            QUATEFEN_HOLIDAY,
            NATIONAL_HOLIDAY,
    };
    /**
     * 読み込み対象とするタイプの {@link #value()}
     */
    public static final String READABLE_TYPE_STR[] = new String[READABLE.length];
    static {
        // Same as above for READABLE; CalendarType reads this set while it initialises.
        for (int i=0; i<READABLE.length; i++) {
            READABLE_TYPE_STR[i] = READABLE[i].value();
        }
    }
    /**
     * 書き込み対象とするタイプ
     */
    public static final SourceType WRITABLE[] = new SourceType[]{
            CALENDARS,
            QUATEFEN_CALENDARS,
            QUATEFEN_HOLIDAY,
    };
    /**
     * 書き込み対象とするタイプの {@link #value()}
     */
    public static final String WRITABLE_TYPE_STR[] = new String[WRITABLE.length];
    static {
        // WRITABLE leaves out NATIONAL_HOLIDAY, so this holds three codes against four in the
        // other two arrays.
        for (int i=0; i<WRITABLE.length; i++) {
            WRITABLE_TYPE_STR[i] = WRITABLE[i].value();
        }
    }
    private final String code;

    private SourceType(String code) {
        this.code = code;
    }

    /**
     * Returns UNKNOWN, never null, for an unmatched or null code.
     */
    public static SourceType valueOfSelf(String code) {
        for (SourceType value : SourceType.values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    /**
     * Logging or string joining shows the code, such as "quatefen/holiday"; name() still gives the
     * constant name.
     */
    @Override
    public String toString() {
        return code;
    }

    public String value() {
        return code;
    }
}
