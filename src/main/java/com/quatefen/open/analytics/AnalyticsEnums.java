/*
 * Groups the enums that turn app concepts into fixed text labels for analytics reports. Each
 * constant keeps its label in a private final field set by the constructor, and callers read it
 * through value(). RecommendCategory instead carries a parameter name, a preference key and a
 * default flag. FlurryManager implements this interface, so it can use the nested enums without
 * qualifying them.
 */
package com.quatefen.open.analytics;

public interface AnalyticsEnums {

    @Deprecated
    enum RecommendCategory {
        WEATHER("weather", "recommend_setting_category_weather", true),
        TODAY("today_events", "recommend_setting_category_today", true),
        FESTIVAL("festival", "recommend_setting_category_fes_kantou", true),
        COOKING("cooking", "recommend_setting_category_cooking", false),
        ECONOMY("economy", "recommend_setting_category_economy", false),
        SPORTS("sports", "recommend_setting_category_sports", false),
        MUSIC("music", "recommend_setting_category_music", false),
        OTHER("other", "recommend_setting_category_other", false),
        ;
        private final String paramName;
        private final String prefKey;
        private final boolean prefDef;
        RecommendCategory(String paramName, String prefKey, boolean prefDef) {
            this.paramName = paramName;
            this.prefKey = prefKey;
            this.prefDef = prefDef;
        }
        public String paramName() {
            return paramName;
        }
        public String prefKey() {
            return prefKey;
        }
        public boolean prefDef() {
            return prefDef;
        }
    }

    /**
     * The labels are lowercase "true" and "false", the same text String.valueOf(boolean) gives.
     */
    enum BooleanValue {
        TRUE("true"),
        FALSE("false"),
        ;
        private final String value;
        BooleanValue(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }

        /**
         * Maps a nullable Boolean to a label. The null check runs before unboxing, so null does
         * not throw; it gives FALSE, as Boolean.FALSE does. Only Boolean.TRUE gives TRUE.
         */
        public static BooleanValue valueOfSelf(Boolean value) {
            return value != null && value ? TRUE : FALSE;
        }
    }

    /**
     * ViewMode.CALENDAR, ViewStyle.CALENDAR and MainTab.CALENDAR all report "Calendar", so the
     * label alone does not tell which enum it came from.
     */
    enum ViewMode {
        TIMEVIEW("Timeview"),
        CALENDAR("Calendar"),
        BOTH("Both"),
        ;
        private final String value;
        ViewMode(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    /**
     * BOTH reports "N/A" and UNSET reports "Unset", so reports keep a choice of neither apart from
     * no choice at all.
     */
    enum UserGender {
        MALE("Male"),
        FEMALE("Female"),
        BOTH("N/A"),
        UNSET("Unset"),
        ;
        private final String value;
        UserGender(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    enum ViewStyle {
        CALENDAR("Calendar"),
        LIST("List"),
        ;
        private final String value;
        ViewStyle(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    /**
     * QUATEFEN reports "Cloud" here, while CalendarProvider.QUATEFEN reports "Quatefen".
     */
    enum SyncProvider {
        /** Quatefen */
        QUATEFEN("Cloud"),
        /** Google */
        GOOGLE("Google")
        ;
        private final String value;
        SyncProvider(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    /**
     * These labels name where an entry is stored, as the constant comments say. OTHER covers any
     * provider not listed.
     */
    enum CalendarProvider {
        /** 予定アプリ独自DB */
        AGENDA("Agenda"),
        /** QUATEFEN Partnerアプリ独自DB */
        QUATEFEN("Quatefen"),
        /** Google Calendar */
        GOOGLE("Google"),
        OTHER("Other"),

        ;
        private final String value;
        CalendarProvider(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    enum EntryKind {
        /** イベント */
        SCHEDULE("Schedule"),
        /** タスク */
        TASK("Task"),
        /** 日記 */
        DIARY("Diary"),
        ;

        private final String value;
        EntryKind(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    /*
        Setup チュートリアル
    */
    enum SetupStep {
        /** 利用規約 */
        TERMS("Terms"),
        /** ログイン */
        LOGIN("Login"),

        /** イベント位置の情報 */
        EVENT_LOCATION("Event Location"),

        /** デザイン */
        DESIGN("Design"),


        /** カレンダー選択 */
        ACCOUNT("Calendar"),

        /** 地域選択 */
        AREA("Area"),

        /** 性別選択 */
        GENDER("Gender"),

        /** 完了 */
        COMPLETE("Complete");

        ;
        private final String value;
        /**
         * Several labels differ from the constant names. ACCOUNT reports "Calendar" and
         * EVENT_LOCATION reports "Event Location", with a space. When a report label is needed,
         * use value(), not name().
         */
        SetupStep(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    enum MainTab {
        /** カレンダー */
        CALENDAR("Calendar"),
        /** 設定 */
        SETTING("Setting");
        ;
        private final String value;
        MainTab(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    enum WidgetDisplay {
        MONTH("Month"),
        DAY("Day"),
        HIDE("Hide"),
        CALENDAR("Calendar"),
        FILTER("Filter"),
        ;
        private final String value;
        WidgetDisplay(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    enum ToolbarPosition {
        /** トップバー */
        TOP("Top"),
        /** ボトムバー */
        BOTTOM("Bottom"),
        /** 非表示 */
        HIDE("Hide"),
        ;
        private final String value;
        ToolbarPosition(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    /**
     * Labels are three-letter abbreviations. The order starts at SUNDAY, so ordinal() is 0 for
     * Sunday. This differs from java.time.DayOfWeek, which starts at MONDAY.
     */
    enum Weekday {
        SUNDAY("Sun"),
        MONDAY("Mon"),
        TUESDAY("Tue"),
        WEDNESDAY("Wed"),
        THURSDAY("Thu"),
        FRIDAY("Fri"),
        SATURDAY("Sat");
        ;

        private final String value;
        Weekday(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }

    /**
     * Each label is the constant name with only the first letter in capitals, such as TOMORROW
     * giving "Tomorrow".
     */
    enum QuickAddType {
        TODAY("Today"),
        TOMORROW("Tomorrow"),
        NEW("New"),
        TODO("Todo");
        ;

        private final String value;
        QuickAddType(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }


    /**
     * 設定系カスタムログ用
     */
    enum SettingsCategory {
        /** 表示 */
        DISPLAY("Display"),
        /** おすすめ */
        RECOMMEND("Recommend"),
        /** クラウド */
        CLOUD("Cloud"),
        /** 週の始まり */
        WEEKDAY_START("WeekdayStart"),
        /** 新規に予定を作成する際のカレンダー */
        DEFAULT_CALENDAR("DefaultCalendar"),
        /** 休日 */
        HOLIDAY("Holiday"),
        /** 天気 */
        WEATHER("Weather"),
        /** 通知 */
        NOTIFICATION("Reminder"),
        /** アプリについて */
        ABOUT("About"),
        /** 改善要望など */
        REQUEST("Request"),
        /** 検索 */
        SEARCH("Search"),
        /** 広告 */
        AD("Ad"),
        /** ぱすろっく */
        PASSWORD_LOCK("PasswordLock"),
        /** カテゴリマーケット */
        MARKET("Market"),
        /** ジョルテプレミアム */
        PREMIUM("QuatefenPremium"),
        /** その他 */
        OTHER("Other"),

        ;
        private final String value;
        /**
         * Some labels differ from the constant names. NOTIFICATION reports "Reminder", PREMIUM
         * reports "QuatefenPremium" and WEEKDAY_START reports "WeekdayStart". Changing a label
         * changes how existing reports group this data.
         */
        SettingsCategory(String value) {
            this.value = value;
        }
        public String value() {
            return value;
        }
    }



}
