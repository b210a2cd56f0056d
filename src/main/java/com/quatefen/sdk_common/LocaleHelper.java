/*
 * Classifies a Context's UI language, or the JVM default Locale, into groups: Japanese, Chinese,
 * Korean, Cyrillic, Arabic, a fixed calendar-related list, and a first day of the week. The
 * Context-based checks compare only the language code from the resource configuration, while the
 * Default methods compare whole Locale objects, so country matters there. Week start is looked up
 * in fixed language sets filled once in the static block and memoised per language in a concurrent
 * map.
 */
package com.quatefen.sdk_common;

import android.content.Context;
import android.text.TextUtils;

import com.quatefen.sdk_common.model.StartDayOfWeek;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocaleHelper {

    /** 週始まりが月曜日の言語 */
    private static final Set<String> mondayLanguages;

    /**
     * Languages whose week starts on Saturday; checked only when the language is not in
     * mondayLanguages.
     */
    private static final Set<String> saturdayLanguages;

    /**
     * Languages that isCyrillic treats as Cyrillic; ru, kk and ky also appear in mondayLanguages.
     */
    private static final Set<String> cyrillicLanguages;

    /**
     * Memoises the StartDayOfWeek per language code, so repeated getWeekStart calls skip the set
     * lookups.
     */
    private static final Map<String, StartDayOfWeek> weekStartCache;

    static {
        mondayLanguages = Collections.synchronizedSet(new HashSet<String>());
        mondayLanguages.addAll(Arrays.asList(
                "cs", "da", "de", "es", "fr", "nb", "nl", "pl", "pt", "ru", "sv",
                "ca", "el", "gl", "it", "sk", "tr", "az", "kk", "ky", "uk", "uz"
        ));

        saturdayLanguages = Collections.synchronizedSet(new HashSet<String>());
        saturdayLanguages.addAll(Arrays.asList("ar"));

        cyrillicLanguages = Collections.synchronizedSet(new HashSet<String>());
        cyrillicLanguages.addAll(Arrays.asList(
                "ru", "kk", "be", "ky"
        ));

        weekStartCache = new ConcurrentHashMap<String, StartDayOfWeek>();
    }

    /** 言語の取得 */
    public static String getLanguage(Context context) {
        // Only the language part is used, so ja_JP and ja give the same result in every
        // Context-based check below.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /** 中国語かどうか */
    public static boolean isChinese(Context context) {
        if (getLanguage(context).equals(java.util.Locale.CHINESE.getLanguage()))  return true;
        return false;
    }

    /** キリル文字圏かどうか */
    public static boolean isCyrillic(Context context) {
        String lang = getLanguage(context);
        for (String cyr : cyrillicLanguages) {
            if (lang.equals(cyr)) return true;
        }
        return false;
    }

    /**
     * 週始まり
     */
    public static StartDayOfWeek getWeekStart(Context context) {
        String lang = getLanguage(context);
        // An empty language returns SUNDAY and is not cached.
        if (TextUtils.isEmpty(lang)) return StartDayOfWeek.SUNDAY;
        StartDayOfWeek start = weekStartCache.get(lang);
        // Double-checked: the unlocked read serves cached values, and the second read under the
        // lock stops two threads from computing the same entry. Example: de gives MONDAY, ar gives
        // SATURDAY, and en or any unlisted code gives SUNDAY.
        if (start == null) {
            synchronized (weekStartCache) {
                start = weekStartCache.get(lang);
                if (start == null) {
                    if (mondayLanguages.contains(lang)) {
                        start = StartDayOfWeek.MONDAY;
                    } else if (saturdayLanguages.contains(lang)) {
                        start = StartDayOfWeek.SATURDAY;
                    } else {
                        start = StartDayOfWeek.SUNDAY;
                    }
                    weekStartCache.put(lang, start);
                }
            }
        }
        return start;
    }

    /** 日本語かどうか */
    public static boolean isJapanese(Context context) {
        if (getLanguage(context).equals(java.util.Locale.JAPANESE.getLanguage())) return true;
        return false;
    }

    /** 東アジア言語かどうか */
    public static boolean isEastAsian(Context context) {
        return isJapanese(context) || isChinese(context) || isKorean(context);
    }

    /** 韓国かどうか */
    public static boolean isKorean(Context context) {
        // Matches the language code ko whatever the region.
        String lang = getLanguage(context);
        if (lang.equals(java.util.Locale.KOREA.getLanguage())) return true;
        if (lang.equals(java.util.Locale.KOREAN.getLanguage())) return true;
        return false;
    }

    /** 日本地域設定かどうか */
    public static boolean isJapan(Context context) {
        String lang = getLanguage(context);
        // Only the language code is compared, so any ja locale matches, whatever its country.
        if (lang.equals(java.util.Locale.JAPAN.getLanguage())) return true;
        if (lang.equals(java.util.Locale.JAPANESE.getLanguage())) return true;
        return false;
    }

    /** 日本語か中国語かどうか */
    public static boolean isJapaneseOrChinese(Context context) {
        return isJapanese(context) || isChinese(context);
    }

    /** アラビア語かどうかを取得する */
    public static boolean isArabic(Context context) {
        if (getLanguage(context).equals("ar")) return true;
        return false;
    }

    /** システムのデフォルトが日本・韓国かどうか */
    public static boolean isEastAsianDefault() {
        // Locale.equals compares language, country and variant. So ja_JP, ja, ko_KR and ko match,
        // but ja paired with any other country does not.
        java.util.Locale def = Locale.getDefault();
        if (def.equals(Locale.JAPAN) ||
                def.equals(Locale.JAPANESE) ||
                def.equals(Locale.KOREA) ||
                def.equals(Locale.KOREAN)) {
            return true;
        }
        return false;
    }

    public static boolean isCjkOrEnglishDefault() {
        java.util.Locale def = Locale.getDefault();
        // Exact Locale matches only: en, en_US and en_GB count, but en_CA does not. The Chinese
        // entries cover zh, zh_CN and zh_TW.
        if (def.equals(Locale.JAPAN) ||
                def.equals(Locale.JAPANESE) ||
                def.equals(Locale.CHINA) ||
                def.equals(Locale.CHINESE) ||
                def.equals(Locale.TAIWAN) ||
                def.equals(Locale.TRADITIONAL_CHINESE) ||
                def.equals(Locale.KOREA) ||
                def.equals(Locale.KOREAN) ||
                def.equals(Locale.ENGLISH) ||
                def.equals(Locale.US) ||
                def.equals(Locale.UK)) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialCalendarLanguage(Context context) {
        // Plain string comparison of the language code against the listed codes; country is
        // ignored.
        String language = getLanguage(context);
        return language.equals("ar") ||
                language.equals("en") ||
                language.equals("us") ||
                language.equals("tr") ||
                language.equals("fr") ||
                language.equals("in") ||
                language.equals("ms") ||
                language.equals("fa") ||
                language.equals("ur");
    }

}
