/*
 * Builds month and weekday name arrays for the current locale once per instance and exposes them
 * as public fields. Long and short month names come from the class's fixed tables when
 * LocaleHelper.isCyrillic(context) is true, and otherwise from DateUtils for each month.
 * Abbreviated weekdays come from DateUtils.formatDateTime. When the default locale is Japan,
 * Japanese, Korea, Korean, China, Chinese, Taiwan or traditional Chinese, monthNames,
 * shortMonthNames and altWeekdays hold UK English symbols while the other arrays keep the
 * localized text. In every other case those three fields alias the localized arrays.
 */
package com.quatefen.sdk_ui.date;

import android.content.Context;
import android.text.format.DateUtils;

import com.quatefen.sdk_common.LocaleHelper;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * ロケールごとの名称生成
 * 曜日や月の名称をロケールごとに展開して取得する
 */
public class LocaleDateNames {
    /** ロケール */
    public Locale locale = null;
    /** 言語 */
    public String language = null;
    /** 月名称 */
    public String[] monthNames;
    public String[] longMonths;
    public String[] shortMonths;
    public String[] shortWeekdays;
    /** 月略称 */
    public String[] shortMonthNames;
    /** 曜日略称 */
    public String[] altWeekdays;

    /** デフォルト月名称（長） */
    private static final String longMonthsDefault[] = {
            "Январь",
            "Февраль",
            "Март",
            "Апрель",
            "Май",
            "Июнь",
            "Июль",
            "Август",
            "Сентябрь",
            "Октябрь",
            "Ноябрь",
            "Декабрь",
    };
    /** デフォルト月名称（短） */
    private static final String shortMonthsDefault[] = {
            "Янв",
            "Фев",
            "Мрт",
            "Апр",
            "Май",
            "Июн",
            "Июл",
            "Авг",
            "Сен",
            "Окт",
            "Нбр",
            "Дек",
    };

    /**
     * コンストラクタ
     */
    public LocaleDateNames(Context context) {
        loadNames(context);
    }

    /**
     * 名称生成
     */
    private void loadNames(Context context) {
        // The cache key pairs the JVM default locale with the language of the context's resource
        // configuration, and the two can differ. Both must match the stored values to skip
        // rebuilding. When called from the constructor both stored fields are still null, so the
        // check fails and the names are built.
        Locale locale = Locale.getDefault();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if(language.equals(this.language) && locale.equals(this.locale)) {
            return;
        }

        Calendar now = Calendar.getInstance();

        if(LocaleHelper.isCyrillic(context)) {
            longMonths = longMonthsDefault;
            shortMonths = shortMonthsDefault;
        } else {
            longMonths = new String[12];
            shortMonths = new String[12];
            // Setting the day to 1 first keeps a month from rolling over. If the current date is
            // the 31st, setting February would normalize to early March, and get(MONTH) would
            // report 2 instead of 1.
            now.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 12; i++) {
                now.set(Calendar.MONTH, i);
                longMonths[i] = DateUtils.getMonthString(now.get(Calendar.MONTH), DateUtils.LENGTH_LONG);
                shortMonths[i] = DateUtils.getMonthString(now.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM);
            }
        }

        shortWeekdays = new String[7];
        altWeekdays = null;
        for (int i = 0; i < 7; i++) {
            // Calendar numbers days of the week from SUNDAY = 1 to SATURDAY = 7, so index 0 holds
            // Sunday's abbreviation and index 6 holds Saturday's.
            now.set(Calendar.DAY_OF_WEEK, i+1);
            // 曜日略称は常に DateUtils で生成する
            switch (1) {
                case 0: {
                    SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE");
                    shortWeekdays[i] = DATE_FORMAT.format(now.getTime());
                    break;
                }
                case 1: {
                    shortWeekdays[i] = DateUtils.formatDateTime(context, now.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_ABBREV_WEEKDAY);
                    break;
                }
                default:
                    break;
            }
        }

        if(Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale) || Locale.KOREA.equals(locale) || Locale.KOREAN.equals(locale)
                || Locale.CHINA.equals(locale) || Locale.CHINESE.equals(locale) || Locale.TAIWAN.equals(locale) || Locale.TRADITIONAL_CHINESE.equals(locale)) {
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.UK);
            monthNames = symbols.getMonths();
            shortMonthNames = symbols.getShortMonths();

            String[] weekNames = symbols.getShortWeekdays();
            // getShortWeekdays() returns eight entries indexed by Calendar day constants, with an
            // empty slot at index 0. Shifting by one yields seven names in the same Sunday-first
            // order as shortWeekdays.
            altWeekdays = new String[weekNames.length -1];
            for(int i=0; i<weekNames.length -1; i++) {
                altWeekdays[i] = weekNames[i+1];
            }
        } else {
            monthNames = longMonths;
            shortMonthNames = shortMonths;
            altWeekdays = shortWeekdays;
        }

        this.language = language;
        this.locale = locale;
    }
}
