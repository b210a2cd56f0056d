/*
 * Jackson-bound tree for theme settings JSON: style, appearance, provider and a raw legacy string.
 * Every class skips unknown keys on read and leaves out null fields on write. Nested classes are
 * static, so Jackson can create them without an outer instance.
 */
package com.quatefen.sdk_common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * テーマ設定
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeSettings {

    /**
     * レガシー設定をJSON生データ化したもの
     */
    @JsonIgnore
    public static final String PROP_LEGACY = "legacy";

    /**
     * スタイル
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Style {
        /**
         * Colour set picked by id and type, both kept as plain strings.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public static class ColorSet2 {
            public String id;
            public String type;
        }
        /**
         * Font chosen by id and type strings.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public static class Font {
            public String id;
            public String type;
        }
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public static class Theme {
            public String url;
            /**
             * Stays null, and is left out of output, when the JSON has no iconUrls key.
             */
            public List<String> iconUrls;
        }

        public Theme theme;
        public String coverImage;
        public String backgroundImage;
        public ColorSet2 colorSet;
        public String icon;
        public String monthHeaderPosition;
        public String refill;
        public Font font;
        /**
         * Boxed so a missing value stays null instead of reading as 0.
         */
        public Integer backgroundAlpha;
    }

    /**
     * スタイル
     */
    public Style style;

    /**
     * 外観
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Appearance {
        /**
         * Appearance settings kept as plain strings, with no check against the enums.
         */
        public String photo;
        public String icon;
        public String diary;
    }

    /**
     * 外観
     */
    public Appearance appearance;

    /**
     * Its name is the JSON key PROP_LEGACY names, holding older settings as raw text.
     */
    public String legacy;

    /**
     * テーマ設定JSON
     */
    public ThemeSettings() {

    }

    /**
     * フレームワークテーマ
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Provider {
        /**
         * Name of the framework theme provider.
         */
        public String name;
    }
    /**
     * フレームワークテーマ
     */
    public Provider provider;
}
