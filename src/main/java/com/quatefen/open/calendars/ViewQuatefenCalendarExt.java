/*
 * Holds a calendar's look settings as two optional parts. A Style holds images, the month header
 * position, background alpha, color-set and font type/id pairs, a Theme with a URL and icon URL
 * list, and a refill kind. An Appearance holds the diary, photo and icon display settings. The
 * data moves three ways: through Parcels field by field in a fixed order, to and from JSON by
 * mapping onto ThemeSettings, and into deep copies through copy(), which clone() also uses.
 * describe and buildString render the parts for AbstractViewValue and skip whichever part is null.
 */
package com.quatefen.open.calendars;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import java.util.ArrayList;

/**
 * Jorteを示すカレンダーの拡張データを表す。
 */
public class ViewQuatefenCalendarExt extends AbstractViewValue implements Parcelable, Cloneable {

    /** スタイル{@link Style} */
    public Style style;
    /** 表現形式 {@link Appearance} */
    public Appearance appearance;

    /**
     * clone delegates to copy, so a clone is deep for both parts. It never throws
     * CloneNotSupportedException despite the signature.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /** コンストラクタ */
    public ViewQuatefenCalendarExt() {
    }

    /**
     * Both parts are stored by reference without copying, and either may be null.
     */
    public ViewQuatefenCalendarExt(Style style, Appearance appearance) {
        this.style = style;
        this.appearance = appearance;

    }

    /*
     * (非 Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in ViewQuatefenCalendarExt(Parcel): style first,
        // then appearance. Nullable writes let either part round-trip as null.
        ParcelUtil.writeNullableParcelable(out, style);
        ParcelUtil.writeNullableParcelable(out, appearance);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild the object from a Parcel, for
     * example when the preview fragment restores it from a Bundle.
     */
    public static final Creator<ViewQuatefenCalendarExt> CREATOR = new Creator<ViewQuatefenCalendarExt>() {

        /*
         * (非 Javadoc)
         *
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        @Override
        public ViewQuatefenCalendarExt createFromParcel(Parcel in) {
            return new ViewQuatefenCalendarExt(in);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        @Override
        public ViewQuatefenCalendarExt[] newArray(int size) {
            // newArray only allocates an array of the given size filled with nulls.
            return new ViewQuatefenCalendarExt[size];
        }
    };

    /**
     * Parcel からのコンストラクタ。
     *
     * @param in Parcel
     */
    private ViewQuatefenCalendarExt(Parcel in) {
        // Reads happen in write order: style first, then appearance. Each part's own class loader
        // is passed so its nested Parcelable type can be resolved.
        this.style = (Style) ParcelUtil.readNullableParcelable(in, Style.class.getClassLoader());
        this.appearance = (Appearance) ParcelUtil.readNullableParcelable(in, Appearance.class.getClassLoader());
    }

    /**
     * このオブジェクトのコピーを生成する。
     *
     * @return コピー
     */
    public ViewQuatefenCalendarExt copy() {
        ViewQuatefenCalendarExt copy = new ViewQuatefenCalendarExt();
        // Each part is copied through its own copy() and a null part stays null, so the result
        // shares no mutable Style, Theme list or Appearance with this object.
        copy.style = style == null? null: style.copy();
        copy.appearance = appearance == null? null: appearance.copy();
        return copy;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.quatefen.sdk_ui.model.AbstractViewValue#describe()
     */
    @Override
    protected String describe() {
        // Each present part adds a ", name=" segment. With both parts null the result is "", and
        // with only an appearance it starts ", appearance=diary=".
        String string = "";

        if (style != null) {
            string += ", style=" + style.describe();
        }
        if (appearance != null) {
            string += ", appearance=" + appearance.describe();
        }

        return string;
    }

    /**
     * このオブジェクトの形式化文字列を構築する。
     *
     * @return 文字列のビルダー
     */
    @Override
    protected StringBuilder buildString() {
        // The parts are joined with no separators: the style fields first, then the appearance
        // fields. A null part adds nothing.
        StringBuilder string = new StringBuilder();

        if (style != null) {
            string.append(style.buildString());
        }
        if (appearance != null) {
            string.append(appearance.buildString());
        }

        return string;
    }

    /**
     * JSON形式の文字列を生成して返す。
     *
     * @return JSON形式の文字列。スタイルと表現形式が共に未設定の場合はnull
     */
    public String toJson() {
        // settings stays null unless at least one part exists, and that null is how toJson reports
        // that nothing is set.
        ThemeSettings settings = null;

        if (style != null) {
            settings = new ThemeSettings();

            // Reuses any Style already present in the new ThemeSettings, otherwise creates one.
            settings.style = settings.style != null? settings.style: new ThemeSettings.Style();
            settings.style.icon = style.icon;
            settings.style.coverImage = style.coverImage;
            settings.style.monthHeaderPosition = style.monthHeaderPosition;
            settings.style.backgroundImage = style.backgroundImage;
            settings.style.backgroundAlpha = style.backgroundAlpha;
            // A color set is written only when both type and id are non-empty. For example, type
            // "a" with id "" writes no colorSet, and a later setFromJson then leaves both fields
            // null, so a half-filled pair does not survive the round trip.
            if (!TextUtils.isEmpty(style.colorSetType) && !TextUtils.isEmpty(style.colorSetId)) {
                settings.style.colorSet = new ThemeSettings.Style.ColorSet2();
                settings.style.colorSet.type = style.colorSetType;
                settings.style.colorSet.id = style.colorSetId;
            }
            if (style.theme != null) {
                settings.style.theme = new ThemeSettings.Style.Theme();
                settings.style.theme.url = style.theme.url;
                // The icon URL list is handed over by reference, unlike setFromJson, which copies
                // it.
                settings.style.theme.iconUrls = style.theme.iconUrls;
            }
            // The font follows the same rule as the color set: both type and id must be non-empty.
            if (!TextUtils.isEmpty(style.fontType) && !TextUtils.isEmpty(style.fontId)) {
                settings.style.font = new ThemeSettings.Style.Font();
                settings.style.font.type = style.fontType;
                settings.style.font.id = style.fontId;
            }
            // refill is copied even when null.
            settings.style.refill = style.refill;
        }

        if (appearance != null) {
            // An appearance alone still creates settings, so the JSON can hold an appearance
            // without a style.
            settings = settings != null? settings: new ThemeSettings();
            settings.appearance = settings.appearance != null? settings.appearance: new ThemeSettings.Appearance();
            settings.appearance.diary = appearance.diary;
            settings.appearance.photo = appearance.photo;
            settings.appearance.icon = appearance.icon;
        }

        // Returns null when both parts are null. Otherwise JsonUtils serializes the filled
        // ThemeSettings.
        return settings != null? JsonUtils.toJson(settings): null;
    }

    /**
     * JSON形式の文字列から自身を生成する。
     *
     * @param json JSON形式の文字列
     */
    public void setFromJson(String json) {
        // Clearing first means that an empty string, or a parse that yields null, leaves the
        // object with no parts instead of keeping the old ones.
        style = null;
        appearance = null;

        if (TextUtils.isEmpty(json)) {
            return;
        }

        ThemeSettings settings = JsonUtils.fromJson(json, ThemeSettings.class);
        if (settings == null) {
            return;
        }

        if (settings.style != null) {
            // A fresh Style is built rather than editing the old one, so any holder of the
            // previous Style keeps its values.
            style = new Style();
            style.icon = settings.style.icon;
            style.coverImage = settings.style.coverImage;
            style.monthHeaderPosition = settings.style.monthHeaderPosition;
            style.backgroundImage = settings.style.backgroundImage;
            style.backgroundAlpha = settings.style.backgroundAlpha;
            // Without a colorSet in the JSON, colorSetType and colorSetId both stay null.
            if (settings.style.colorSet != null) {
                style.colorSetType = settings.style.colorSet.type;
                style.colorSetId = settings.style.colorSet.id;
            }
            if (settings.style.theme != null) {
                style.theme = new Style.Theme();
                style.theme.url = settings.style.theme.url;
                if (settings.style.theme.iconUrls != null) {
                    // The list is copied into a new ArrayList, so later changes to the parsed
                    // settings do not reach this Theme. A null list leaves iconUrls null.
                    style.theme.iconUrls = new ArrayList<>(settings.style.theme.iconUrls);
                }
            }
            if (settings.style.font != null) {
                style.fontType = settings.style.font.type;
                style.fontId = settings.style.font.id;
            }
            style.refill = settings.style.refill;
        }

        if (settings.appearance != null) {
            // A fresh Appearance is built only when the JSON has one, so otherwise appearance
            // stays null after the clear above.
            appearance = new Appearance();
            appearance.diary = settings.appearance.diary;
            appearance.photo = settings.appearance.photo;
            appearance.icon = settings.appearance.icon;
        }
    }

    /**
     * Jorteを示すカレンダーのスタイル要素を表す。
     */
    public static class Style extends AbstractViewValue implements Parcelable, Cloneable {

        /** アイコン */
        public String icon;
        /** カバー画像。 */
        public String coverImage;
        /** 月表示モードにおける月ヘッダの表示位置。 */
        public String monthHeaderPosition;
        /** 背景画像。 */
        public String backgroundImage;
        /** 背景画像の透過率。 */
        public Integer backgroundAlpha;
        /** カラーセット — 種別 */
        public String colorSetType;
        /** カラーセット — ID値 */
        public String colorSetId;
        /** テーマ */
        public Theme theme;
        /** フォント — 種別 */
        public String fontType;
        /** フォント — ID値 */
        public String fontId;
        /** 塗りつぶしの種別 */
        public String refill;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // As in the outer class, clone returns a deep copy through copy().
            return copy();
        }

        /** コンストラクタ */
        public Style() {}

        /*
         * (非 Javadoc)
         *
         * @see android.os.Parcelable#describeContents()
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The eleven writes must stay in the same order as the eleven reads in Style(Parcel).
            // Values are matched by position only, so a field added or moved in one place must be
            // added or moved at the same point in the other.
            ParcelUtil.writeNullableString(out, icon);
            ParcelUtil.writeNullableString(out, coverImage);
            ParcelUtil.writeNullableString(out, monthHeaderPosition);
            ParcelUtil.writeNullableString(out, backgroundImage);
            // backgroundAlpha is a boxed Integer and may be null. It goes through the int variant,
            // which is paired with readNullableInt at the same position.
            ParcelUtil.writeNullableInt(out, backgroundAlpha);
            ParcelUtil.writeNullableString(out, colorSetType);
            ParcelUtil.writeNullableString(out, colorSetId);
            // The theme is written as a nested Parcelable in the eighth position, between
            // colorSetId and fontType.
            ParcelUtil.writeNullableParcelable(out, theme);
            ParcelUtil.writeNullableString(out, fontType);
            ParcelUtil.writeNullableString(out, fontId);
            ParcelUtil.writeNullableString(out, refill);
        }

        /**
         * Android uses this CREATOR to rebuild a Style, for example when the outer class reads its
         * style part.
         */
        public static final Creator<Style> CREATOR = new Creator<Style>() {

            /*
             * (非 Javadoc)
             *
             * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
             */
            @Override
            public Style createFromParcel(Parcel in) {
                return new Style(in);
            }

            /*
             * (非 Javadoc)
             *
             * @see android.os.Parcelable.Creator#newArray(int)
             */
            @Override
            public Style[] newArray(int size) {
                return new Style[size];
            }
        };

        /**
         * Parcel からのコンストラクタ。
         *
         * @param in Parcel
         */
        private Style(Parcel in) {
            this.icon = ParcelUtil.readNullableString(in);
            this.coverImage = ParcelUtil.readNullableString(in);
            this.monthHeaderPosition = ParcelUtil.readNullableString(in);
            this.backgroundImage = ParcelUtil.readNullableString(in);
            this.backgroundAlpha = ParcelUtil.readNullableInt(in);
            this.colorSetType = ParcelUtil.readNullableString(in);
            this.colorSetId = ParcelUtil.readNullableString(in);
            // The theme is read with Theme's class loader at the same eighth position it was
            // written.
            this.theme = (Theme) ParcelUtil.readNullableParcelable(in, Theme.class.getClassLoader());
            this.fontType = ParcelUtil.readNullableString(in);
            this.fontId = ParcelUtil.readNullableString(in);
            this.refill = ParcelUtil.readNullableString(in);
        }

        /**
         * このオブジェクトのコピーを生成する。
         *
         * @return コピー
         */
        public Style copy() {
            // Strings are shared, which is enough because they are immutable. The theme is
            // deep-copied through Theme.copy, so its icon list is not shared.
            Style copy = new Style();
            copy.icon = icon;
            copy.coverImage = coverImage;
            copy.monthHeaderPosition = monthHeaderPosition;
            copy.backgroundImage = backgroundImage;
            copy.backgroundAlpha = backgroundAlpha;
            copy.colorSetType = colorSetType;
            copy.colorSetId = colorSetId;
            copy.theme = theme == null? null: theme.copy();
            copy.fontType = fontType;
            copy.fontId = fontId;
            copy.refill = refill;
            return copy;
        }

        /*
         * (非 Javadoc)
         *
         * @see com.quatefen.sdk_ui.model.AbstractViewValue#describe()
         */
        @Override
        protected String describe() {
            // Unlike the outer describe, every scalar field is printed even when null, where Java
            // string concatenation shows it as "null". The theme segment appears only when a theme
            // is set.
            String string = "icon=" + icon;
            string += ", cover=" + coverImage;
            string += ", mhp=" + monthHeaderPosition;
            string += ", bgi=" + backgroundImage;
            string += ", bga=" + backgroundAlpha;
            string += ", cst=" + colorSetType;
            string += ", csi=" + colorSetId;
            if (theme != null) {
                string += ", theme={" + theme.describe() + "}";
            }
            string += ", ft=" + fontType;
            string += ", fi=" + fontId;
            string += ", refill=" + refill;
            return string;
        }

        /**
         * このオブジェクトの形式化文字列を構築する。
         *
         * @return 文字列のビルダー
         */
        @Override
        protected StringBuilder buildString() {
            // Fields are appended with no separators, backgroundAlpha goes through
            // integerToString, and the theme contributes only when non-null.
            StringBuilder string = new StringBuilder();
            string.append(nonNullString(icon));
            string.append(nonNullString(coverImage));
            string.append(nonNullString(monthHeaderPosition));
            string.append(nonNullString(backgroundImage));
            string.append(integerToString(backgroundAlpha));
            string.append(nonNullString(colorSetType));
            string.append(nonNullString(colorSetId));
            if (theme != null) {
                string.append(theme.buildString());
            }
            string.append(nonNullString(fontType));
            string.append(nonNullString(fontId));
            string.append(nonNullString(refill));
            return string;
        }

        /**
         * Jorteを示すカレンダーのテーマ要素を表す。
         */
        public static class Theme extends AbstractViewValue implements Parcelable, Cloneable {

            /** テーマURL */
            public String url;
            /** アイコンURL */
            public ArrayList<String> iconUrls;

            @Override
            public Object clone() throws CloneNotSupportedException {
                // clone returns copy(), so the icon list of the clone is a separate ArrayList.
                return copy();
            }

            /** コンストラクタ */
            public Theme() {
            }

            /*
             * (非 Javadoc)
             *
             * @see android.os.Parcelable#describeContents()
             */
            @Override
            public int describeContents() {
                return 0;
            }

            /*
             * (非 Javadoc)
             *
             * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
             */
            @Override
            public void writeToParcel(Parcel out, int flags) {
                // The url is written first and then the list; Theme(Parcel) reads them back in
                // this same order.
                ParcelUtil.writeNullableString(out, url);
                ParcelUtil.writeNullableStringList(out, iconUrls);
            }

            /**
             * Android uses this CREATOR to rebuild a Theme when Style(Parcel) reads its theme.
             */
            public static final Creator<Theme> CREATOR = new Creator<Theme>() {

                /*
                 * (非 Javadoc)
                 *
                 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
                 */
                @Override
                public Theme createFromParcel(Parcel in) {
                    return new Theme(in);
                }

                /*
                 * (非 Javadoc)
                 *
                 * @see android.os.Parcelable.Creator#newArray(int)
                 */
                @Override
                public Theme[] newArray(int size) {
                    return new Theme[size];
                }
            };

            /**
             * Parcel からのコンストラクタ。
             *
             * @param in Parcel
             */
            private Theme(Parcel in) {
                this.url = ParcelUtil.readNullableString(in);
                this.iconUrls = ParcelUtil.readNullableStringList(in);
            }

            /**
             * このオブジェクトのコピーを生成する。
             *
             * @return コピー
             */
            public Theme copy() {
                Theme copy = new Theme();
                copy.url = url;
                // A new list is made, so adding to or removing from the copy's list leaves the
                // original untouched. The URL strings themselves are shared.
                copy.iconUrls = iconUrls == null? null: new ArrayList<String>(iconUrls);
                return copy;
            }

            /*
             * (非 Javadoc)
             *
             * @see com.quatefen.sdk_ui.model.AbstractViewValue#describe()
             */
            @Override
            protected String describe() {
                // Example: url "u" with iconUrls ["a","b"] gives "url=u, iconUrls=[a,b]". An empty
                // list gives "iconUrls=[]", and a null list omits that segment.
                String string = "url=" + url;
                if (iconUrls != null) {
                    String urls = "";
                    int i = 0;
                    for (String url : iconUrls) {
                        // The counter makes only the first element skip the leading comma.
                        urls += (i++ == 0? "": ",") + url;
                    }
                    string += ", iconUrls=[" + urls + "]";
                }
                return string;
            }

            /**
             * このオブジェクトの形式化文字列を構築する。
             *
             * @return 文字列のビルダー
             */
            @Override
            protected StringBuilder buildString() {
                // The url and then each icon URL are appended with no separators. A null list adds
                // nothing after the url.
                StringBuilder string = new StringBuilder();
                string.append(nonNullString(url));
                if (iconUrls != null) {
                    for (String url : iconUrls) {
                        string.append(nonNullString(url));
                    }
                }
                return string;
            }
        }

    }
    /**
     * Jorteを示すカレンダーの表現形式要素を表す。
     */
    public static class Appearance extends AbstractViewValue implements Parcelable, Cloneable {
        /** 日記表示の設定 */
        public String diary;
        /** 写真表示の設定 */
        public String photo;
        /** アイコン表示の設定 */
        public String icon;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // clone returns copy(), a new Appearance holding the same three strings.
            return copy();
        }

        /** コンストラクタ */
        public Appearance() {}

        /*
         * (非 Javadoc)
         *
         * @see android.os.Parcelable#describeContents()
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The order diary, photo, icon must match the reads in Appearance(Parcel).
            ParcelUtil.writeNullableString(out, diary);
            ParcelUtil.writeNullableString(out, photo);
            ParcelUtil.writeNullableString(out, icon);
        }

        /**
         * Android uses this CREATOR to rebuild an Appearance when the outer class reads its
         * appearance part.
         */
        public static final Creator<Appearance> CREATOR = new Creator<Appearance>() {

            /*
             * (非 Javadoc)
             *
             * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
             */
            @Override
            public Appearance createFromParcel(Parcel in) {
                return new Appearance(in);
            }

            /*
             * (非 Javadoc)
             *
             * @see android.os.Parcelable.Creator#newArray(int)
             */
            @Override
            public Appearance[] newArray(int size) {
                return new Appearance[size];
            }
        };

        /**
         * Parcel からのコンストラクタ。
         *
         * @param in Parcel
         */
        private Appearance(Parcel in) {
            this.diary = ParcelUtil.readNullableString(in);
            this.photo = ParcelUtil.readNullableString(in);
            this.icon = ParcelUtil.readNullableString(in);
        }

        /**
         * このオブジェクトのコピーを生成する。
         *
         * @return コピー
         */
        public Appearance copy() {
            // All three fields are immutable strings, so copying the references gives a fully
            // independent copy.
            Appearance copy = new Appearance();
            copy.diary = diary;
            copy.photo = photo;
            copy.icon = icon;
            return copy;
        }

        /*
         * (非 Javadoc)
         *
         * @see com.quatefen.sdk_ui.model.AbstractViewValue#describe()
         */
        @Override
        protected String describe() {
            // All three settings are printed, with a null shown as "null".
            String string = "diary=" + diary;
            string += ", photo=" + photo;
            string += ", icon=" + icon;
            return string;
        }

        /**
         * このオブジェクトの形式化文字列を構築する。
         *
         * @return 文字列のビルダー
         */
        @Override
        protected StringBuilder buildString() {
            // The three values are joined with no separators, each passed through nonNullString.
            StringBuilder string = new StringBuilder();
            string.append(nonNullString(diary));
            string.append(nonNullString(photo));
            string.append(nonNullString(icon));
            return string;
        }
    }
}
