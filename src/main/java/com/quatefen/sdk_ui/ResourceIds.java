/*
 * Gives the library's generated resource ids fixed names, grouped by resource type in nested
 * holder classes. Each field copies a value from R, or for the one theme attribute from the
 * platform's android.R, so callers depend only on these names. When a resource is renamed in res/,
 * only the right-hand side here has to change. Nothing is computed, and no field changes after it
 * is set.
 */
package com.quatefen.sdk_ui;

/**
 * The UI library's resource ids under stable names: each is the constant that aapt generates in
 * {@link R} from res/.
 */
public final class ResourceIds {
    /**
     * The private constructor keeps the outer class from being instantiated, since it only groups
     * the nested holders.
     */
    private ResourceIds() {
    }

    /** View ids and view tag keys. */
    public static final class ViewIds {
        /**
         * Plain ids such as calendar or pager are looked up with findViewById on an inflated
         * layout, and an id that is not in that layout gives null rather than an error.
         */
        public static final int calendar = R.id.calendar;
        public static final int content_edit_text = R.id.content_edit_text;
        public static final int content_image_view = R.id.content_image_view;
        public static final int content_text_view = R.id.content_text_view;
        public static final int footer = R.id.footer;
        public static final int header = R.id.header;
        public static final int hr_footer = R.id.hr_footer;
        public static final int hr_header = R.id.hr_header;
        public static final int pager = R.id.pager;
        /**
         * The vtag_ ids are keys for View.setTag(int, Object) and getTag(int). The framework
         * accepts only ids that come from resources as such keys, which is why they come from R
         * and are not literal numbers.
         */
        public static final int vtag_auto_adjusted = R.id.vtag_auto_adjusted;
        public static final int vtag_content_id = R.id.vtag_content_id;
        public static final int vtag_content_view = R.id.vtag_content_view;
        /**
         * Each key names a separate slot on a view, so the code that writes a tag and the code
         * that reads it must use the same field here.
         */
        public static final int vtag_default_height = R.id.vtag_default_height;
        public static final int vtag_default_margin = R.id.vtag_default_margin;
        public static final int vtag_default_padding = R.id.vtag_default_padding;
        public static final int vtag_default_textsize = R.id.vtag_default_textsize;
        public static final int vtag_default_width = R.id.vtag_default_width;
        /**
         * vtag_image_cache_group and vtag_image_cache_id are distinct keys, so one view can carry
         * both tags at once.
         */
        public static final int vtag_image_cache_group = R.id.vtag_image_cache_group;
        public static final int vtag_image_cache_id = R.id.vtag_image_cache_id;
        public static final int vtag_image_loading_listener = R.id.vtag_image_loading_listener;
        public static final int vtag_listener = R.id.vtag_listener;
        public static final int vtag_min_height = R.id.vtag_min_height;
        public static final int vtag_min_width = R.id.vtag_min_width;
        public static final int vtag_relative_position = R.id.vtag_relative_position;
        public static final int vtag_window_image = R.id.vtag_window_image;
    }

    /** Strings. */
    public static final class StringResIds {
        /**
         * Ids for Resources.getString or Context.getString; the text returned depends on the
         * device locale and the string files in res/, not on anything here.
         */
        public static final int quatefen_res_counter_begin_soon = R.string.quatefen_res_counter_begin_soon;
        public static final int quatefen_res_counter_down_to_days = R.string.quatefen_res_counter_down_to_days;
        public static final int quatefen_res_counter_down_to_hours = R.string.quatefen_res_counter_down_to_hours;
        public static final int quatefen_res_counter_down_to_minutes = R.string.quatefen_res_counter_down_to_minutes;
        public static final int quatefen_res_counter_exec = R.string.quatefen_res_counter_exec;
        public static final int quatefen_res_counter_today = R.string.quatefen_res_counter_today;
        public static final int quatefen_res_datalist_daysago = R.string.quatefen_res_datalist_daysago;
        public static final int quatefen_res_datalist_indays = R.string.quatefen_res_datalist_indays;
        public static final int quatefen_res_datalist_today = R.string.quatefen_res_datalist_today;
        public static final int quatefen_res_datalist_tomorrow = R.string.quatefen_res_datalist_tomorrow;
        public static final int quatefen_res_datalist_yesterday = R.string.quatefen_res_datalist_yesterday;
        public static final int quatefen_res_date_picker_dialog_title = R.string.quatefen_res_date_picker_dialog_title;
        public static final int quatefen_res_month = R.string.quatefen_res_month;
        public static final int quatefen_res_reminder_a_day = R.string.quatefen_res_reminder_a_day;
        public static final int quatefen_res_reminder_a_minute = R.string.quatefen_res_reminder_a_minute;
        public static final int quatefen_res_reminder_a_week = R.string.quatefen_res_reminder_a_week;
        public static final int quatefen_res_reminder_ago = R.string.quatefen_res_reminder_ago;
        public static final int quatefen_res_reminder_an_hour = R.string.quatefen_res_reminder_an_hour;
        public static final int quatefen_res_reminder_days = R.string.quatefen_res_reminder_days;
        public static final int quatefen_res_reminder_hours = R.string.quatefen_res_reminder_hours;
        public static final int quatefen_res_reminder_minutes = R.string.quatefen_res_reminder_minutes;
        public static final int quatefen_res_reminder_on_time = R.string.quatefen_res_reminder_on_time;
        public static final int quatefen_res_reminder_weeks = R.string.quatefen_res_reminder_weeks;
        public static final int quatefen_res_year = R.string.quatefen_res_year;
    }

    /** Attributes of the custom views. */
    public static final class StyleableIds {
        /**
         * Each int[] is the attribute set of one custom view, passed to obtainStyledAttributes.
         * The int fields after it are indexes into that array and into the TypedArray it returns,
         * so an index only works with its own array.
         */
        public static final int[] BorderView = R.styleable.BorderView;
        public static final int BorderView_borderType = R.styleable.BorderView_borderType;
        public static final int[] CheckableLinearLayout = R.styleable.CheckableLinearLayout;
        public static final int CheckableLinearLayout_targetView = R.styleable.CheckableLinearLayout_targetView;
        /**
         * Indexes such as JButton_toggle are positions that aapt assigns inside the JButton array,
         * and they can move when attributes are added; reading them from R keeps them matched to
         * the array.
         */
        public static final int[] JButton = R.styleable.JButton;
        public static final int JButton_adjustText = R.styleable.JButton_adjustText;
        public static final int JButton_blue = R.styleable.JButton_blue;
        public static final int JButton_borderWidthScale = R.styleable.JButton_borderWidthScale;
        public static final int JButton_fillAlpha = R.styleable.JButton_fillAlpha;
        public static final int JButton_flat = R.styleable.JButton_flat;
        public static final int JButton_gray = R.styleable.JButton_gray;
        public static final int JButton_ignoreBackground = R.styleable.JButton_ignoreBackground;
        public static final int JButton_ignoreFont = R.styleable.JButton_ignoreFont;
        public static final int JButton_ignoreImage = R.styleable.JButton_ignoreImage;
        public static final int JButton_ignoreTextColor = R.styleable.JButton_ignoreTextColor;
        public static final int JButton_rectBox = R.styleable.JButton_rectBox;
        public static final int JButton_red = R.styleable.JButton_red;
        public static final int JButton_textAlpha = R.styleable.JButton_textAlpha;
        public static final int JButton_toggle = R.styleable.JButton_toggle;
        public static final int[] JCheckBox = R.styleable.JCheckBox;
        public static final int JCheckBox_largeIcon = R.styleable.JCheckBox_largeIcon;
        public static final int[] JColorButton = R.styleable.JColorButton;
        public static final int JColorButton_boxPadding = R.styleable.JColorButton_boxPadding;
        public static final int[] JFixedColorButton = R.styleable.JFixedColorButton;
        public static final int JFixedColorButton_backgroundColor = R.styleable.JFixedColorButton_backgroundColor;
        public static final int JFixedColorButton_foregroundColor = R.styleable.JFixedColorButton_foregroundColor;
        public static final int[] JOptionButton = R.styleable.JOptionButton;
        public static final int JOptionButton_prompt = R.styleable.JOptionButton_prompt;
        public static final int[] JRadioButton = R.styleable.JRadioButton;
        /**
         * JRadioButton_largeIcon indexes the JRadioButton array, while JCheckBox_largeIcon, with
         * the same attribute name, is a separate index into JCheckBox; the two are not
         * interchangeable.
         */
        public static final int JRadioButton_largeIcon = R.styleable.JRadioButton_largeIcon;
        public static final int[] JSectionView = R.styleable.JSectionView;
        public static final int JSectionView_reflectBgAlpha = R.styleable.JSectionView_reflectBgAlpha;
        public static final int[] JSignButton = R.styleable.JSignButton;
        public static final int JSignButton_noneFrame = R.styleable.JSignButton_noneFrame;
        public static final int JSignButton_shapeType = R.styleable.JSignButton_shapeType;
        public static final int JSignButton_symbolIsTextColor = R.styleable.JSignButton_symbolIsTextColor;
        public static final int JSignButton_symbolType = R.styleable.JSignButton_symbolType;
        public static final int[] JTabPanel = R.styleable.JTabPanel;
        public static final int JTabPanel_reflectBgAlpha = R.styleable.JTabPanel_reflectBgAlpha;
        public static final int[] JTextView = R.styleable.JTextView;
        public static final int JTextView_adjustText = R.styleable.JTextView_adjustText;
        public static final int JTextView_type = R.styleable.JTextView_type;
        public static final int[] JToggleButton = R.styleable.JToggleButton;
        public static final int JToggleButton_backColorType = R.styleable.JToggleButton_backColorType;
        public static final int[] JViewPager = R.styleable.JViewPager;
        public static final int JViewPager_disableSwipe = R.styleable.JViewPager_disableSwipe;
        public static final int[] UniversalImageView = R.styleable.UniversalImageView;
        public static final int UniversalImageView_adjust = R.styleable.UniversalImageView_adjust;
    }

    /** Layouts. */
    public static final class LayoutIds {
        /**
         * Layout ids for LayoutInflater.inflate or setContentView.
         */
        public static final int quatefen_alert_dialog = R.layout.quatefen_alert_dialog;
        public static final int quatefen_calendar_date_picker_dialog = R.layout.quatefen_calendar_date_picker_dialog;
        public static final int quatefen_item_calendar = R.layout.quatefen_item_calendar;
    }

    /** Drawables (colour shapes and marks). */
    public static final class ColorIds {
        /**
         * Despite the holder's name, both values are R.drawable ids, so they go to drawable
         * loaders such as getDrawable or setBackgroundResource, not to colour getters.
         */
        public static final int pasona_check = R.drawable.pasona_check;
        public static final int transparent_rectangle = R.drawable.transparent_rectangle;
    }

    /** Styles. */
    public static final class StyleIds {
        /**
         * An R.style id, used where a theme or style resource is expected, for example as the
         * theme argument of a dialog constructor.
         */
        public static final int JProgressDialog = R.style.JProgressDialog;
    }

    /** Raw files. */
    public static final class raw {
        /**
         * A raw resource id, read as a byte stream with Resources.openRawResource.
         */
        public static final int quatefen_colorsets = R.raw.quatefen_colorsets;
    }

    /** Theme attributes. */
    public static final class attr {
        /**
         * This value comes from the platform's android.R, not the library's R, so it is the
         * framework's own spinner style attribute, usable as the default style attribute when
         * constructing a view.
         */
        public static final int spinnerStyle = android.R.attr.spinnerStyle;
    }
}
