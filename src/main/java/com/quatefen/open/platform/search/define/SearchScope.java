/*
 * Maps each search scope to the string form used outside the enum, and back again.
 */
package com.quatefen.open.platform.search.define;

public enum SearchScope {
    DEFAULT("default"),
    /** 日程内検索 */
    EVENT_CALENDAR("eventCalendar"),
    /** プラットフォーム内検索 */
    PLATFORM("platform");

    private final String value;

    private SearchScope(String value){
        this.value = value;
    }

    /**
     * Compares without regard to case, so "Platform" returns PLATFORM; an unknown string or null
     * yields null rather than an exception.
     */
    public static SearchScope valueOfSelf(String value) {
        for (SearchScope scope : values()) {
            if (scope.value.equalsIgnoreCase(value)) {
                return scope;
            }
        }
        return null;
    }

    public String value() {
        return this.value;
    }

}
