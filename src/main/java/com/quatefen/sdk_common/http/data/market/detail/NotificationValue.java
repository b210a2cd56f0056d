/*
 * Jackson-bound notification with text, images, provider data, a display position code and an
 * optional action, plus start and end times held as Time objects. A Time carries the same instant
 * in several forms: an ISO string, a timezone name, an offset and an epoch value. Nothing in this
 * class reconciles or checks these forms against each other.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class NotificationValue implements Serializable {
    private static final long serialVersionUID = 1007239938679862689L;
    /** お知らせID */
    public String notificationId;
    /** バージョン */
    public Long version;
    /** タイトル */
    public String caption;
    /** バナーURL */
    public String bannerUrl;
    /** アイコンURL */
    public String iconUrl;
    /** 説明文 */
    public String message;
    /** リリース日 */
    public Time releaseDate;
    /** 終了日 */
    public Time endDate;
    /** プロバイダID */
    public String providerId;
    /** プロバイダ名 */
    public String providerName;
    /** プロバイダーアイコンUrl */
    public String providerIcon;
    /** お知らせ表示位置 */
    public Integer notificationLocation;
    /** アクション */
    public Action action;
    /** カレンダーID */
    public String calendarId;

    /**
     * Every field is boxed or a String, so a partly filled time leaves the missing forms null;
     * callers choosing between isoDate and epochTime must check which one is present.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Time implements Serializable {
        private static final long serialVersionUID = 2796856597824328757L;
        /** ISO日付 */
        public String isoDate;
        /** タイムゾーン */
        public String timezone;
        /** 時差 */
        public Integer timezoneOffset;
        /** EPOCHタイム */
        public Long epochTime;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Action implements Serializable {
        private static final long serialVersionUID = -6560935514614741197L;
        /** タイプ */
        public String type;
        /** 値 */
        public String value;
    }
}
