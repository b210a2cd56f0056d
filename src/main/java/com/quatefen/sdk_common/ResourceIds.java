/*
 * Holds named int constants in one nested holder class, grouped by name prefix. Each is a
 * compile-time constant, so the compiler copies its value into every class that reads it, and a
 * changed value takes effect there only after those classes are recompiled. No two constants share
 * a value, so any of them can stand together as case labels in one switch.
 */
package com.quatefen.sdk_common;

public final class ResourceIds {
    /**
     * A namespace only: it holds nothing but static constants, read as ResourceIds.StringIds.name.
     */
    public static final class StringIds {
        /**
         * These two are kept apart from the rest of their prefix family, but their values still
         * fall inside its run: the colorset entry lies between the black and sakura entries below,
         * and the locale entry lies between the last font name and the month entry.
         */
        public static final int quatefen_res_locale_support = 2131690149;
        public static final int quatefen_res_colorset_name_pasonacolor = 2131690101;
        
        /**
         * This prefix family is split into topic blocks here and continued further down; together
         * its values span 2131689472 to 2131689599.
         */
        public static final int PASONA_color_pref = 2131689482;
        public static final int PASONA_monthly_summary_header = 2131689552;
        public static final int PASONA_null_time_label = 2131689589;
        public static final int PASONA_work_day_string = 2131689597;
        public static final int PASONA_work_end_label = 2131689598;
        public static final int PASONA_work_start_label = 2131689599;
        
        public static final int PASONA_type_label = 2131689594;
        public static final int PASONA_type_button = 2131689593;
        public static final int PASONA_calendar_name = 2131689477;
        public static final int PASONA_calendar_summary = 2131689478;

        public static final int PASONA_annual_leave_string = 2131689473;
        public static final int PASONA_nurse_leave_string = 2131689590;
        public static final int PASONA_care_leave_string = 2131689479;
        public static final int PASONA_extra_work_string = 2131689513;
        public static final int PASONA_data_list_header_today = 2131689484;

        /**
         * The counter entries take the consecutive values 2131690104 to 2131690113 in name order,
         * so begin_soon is 2131690104 and down_to_days is 2131690105, while end_just follows the
         * three down_to entries.
         */
        public static final int quatefen_res_counter_begin_soon = 2131690104;
        public static final int quatefen_res_counter_end_just = 2131690108;
        public static final int quatefen_res_counter_exec = 2131690109;
        public static final int quatefen_res_counter_today = 2131690110;
        public static final int quatefen_res_counter_down_to_days = 2131690105;
        public static final int quatefen_res_counter_down_to_hours = 2131690106;
        public static final int quatefen_res_counter_down_to_minutes = 2131690107;
        public static final int quatefen_res_counter_up_to_days = 2131690111;
        public static final int quatefen_res_counter_up_to_hours = 2131690112;
        public static final int quatefen_res_counter_up_to_minutes = 2131690113;

        /**
         * From here to the end the entries are in name order and their values rise with it.
         * Entries that were moved to the blocks above leave gaps, e.g. 2131689473 sits between the
         * first two lines here.
         */
        public static final int PASONA_absence_string = 2131689472;
        public static final int PASONA_attendance_header = 2131689474;
        public static final int PASONA_break_button = 2131689475;
        public static final int PASONA_break_label = 2131689476;
        public static final int PASONA_clock_in_button = 2131689480;
        public static final int PASONA_clock_out_button = 2131689481;
        public static final int PASONA_data_list_header_other = 2131689483;
        public static final int PASONA_date_label = 2131689485;
        public static final int PASONA_days_worked_label = 2131689487;
        public static final int PASONA_error_break_too_long = 2131689488;
        public static final int PASONA_error_need_45_min_break = 2131689489;
        public static final int PASONA_error_need_60_min_break = 2131689490;
        public static final int PASONA_error_no_start_time = 2131689491;
        public static final int PASONA_eventcalendar_eventlist_header = 2131689497;
        public static final int PASONA_eventcalendar_eventlist_settings = 2131689498;
        public static final int PASONA_eventlist_header = 2131689499;
        public static final int PASONA_hours_worked_label = 2131689515;
        public static final int PASONA_null_date_label = 2131689588;
        public static final int PASONA_special_leave_string = 2131689592;
        /**
         * The abc_ entries form one unbroken run from 2131689600 to 2131689628.
         */
        public static final int abc_action_bar_home_description = 2131689600;
        public static final int abc_action_bar_up_description = 2131689601;
        public static final int abc_action_menu_overflow_description = 2131689602;
        public static final int abc_action_mode_done = 2131689603;
        public static final int abc_activity_chooser_view_see_all = 2131689604;
        public static final int abc_activitychooserview_choose_application = 2131689605;
        public static final int abc_capital_off = 2131689606;
        public static final int abc_capital_on = 2131689607;
        public static final int abc_font_family_body_1_material = 2131689608;
        public static final int abc_font_family_body_2_material = 2131689609;
        public static final int abc_font_family_button_material = 2131689610;
        public static final int abc_font_family_caption_material = 2131689611;
        public static final int abc_font_family_display_1_material = 2131689612;
        public static final int abc_font_family_display_2_material = 2131689613;
        public static final int abc_font_family_display_3_material = 2131689614;
        public static final int abc_font_family_display_4_material = 2131689615;
        public static final int abc_font_family_headline_material = 2131689616;
        public static final int abc_font_family_menu_material = 2131689617;
        public static final int abc_font_family_subhead_material = 2131689618;
        public static final int abc_font_family_title_material = 2131689619;
        public static final int abc_search_hint = 2131689620;
        public static final int abc_searchview_description_clear = 2131689621;
        public static final int abc_searchview_description_query = 2131689622;
        public static final int abc_searchview_description_search = 2131689623;
        public static final int abc_searchview_description_submit = 2131689624;
        public static final int abc_searchview_description_voice = 2131689625;
        public static final int abc_shareactionprovider_share_with = 2131689626;
        public static final int abc_shareactionprovider_share_with_application = 2131689627;
        public static final int abc_toolbar_collapse_description = 2131689628;
        public static final int app_name = 2131689656;
        public static final int appbar_scrolling_view_behavior = 2131689658;
        public static final int bottom_sheet_behavior = 2131689766;
        public static final int character_counter_pattern = 2131689805;
        public static final int joda_time_android_date_time = 2131690080;
        public static final int joda_time_android_preposition_for_date = 2131690081;
        public static final int joda_time_android_preposition_for_time = 2131690082;
        public static final int joda_time_android_relative_time = 2131690083;
        /**
         * The calendar, colorset, datalist, date picker and font-name entries continue one rising
         * run from 2131690089 to 2131690148.
         */
        public static final int quatefen_res_chinese_calendar_date = 2131690089;
        public static final int quatefen_res_chinese_calendar_date_leap = 2131690090;
        public static final int quatefen_res_chinese_calendar_date_mmdd = 2131690091;
        public static final int quatefen_res_chinese_calendar_date_mmdd_leap = 2131690092;
        public static final int quatefen_res_chinese_calendar_day_and_day_of_week = 2131690093;
        public static final int quatefen_res_chinese_calendar_month = 2131690094;
        public static final int quatefen_res_chinese_calendar_month_leap = 2131690095;
        public static final int quatefen_res_chinese_calendar_year = 2131690096;
        public static final int quatefen_res_colorset_name_aqua = 2131690097;
        public static final int quatefen_res_colorset_name_banana = 2131690098;
        public static final int quatefen_res_colorset_name_berry = 2131690099;
        public static final int quatefen_res_colorset_name_black = 2131690100;
        public static final int quatefen_res_colorset_name_sakura = 2131690102;
        public static final int quatefen_res_colorset_name_white = 2131690103;
        public static final int quatefen_res_datalist_daysago = 2131690114;
        public static final int quatefen_res_datalist_indays = 2131690115;
        public static final int quatefen_res_datalist_today = 2131690116;
        public static final int quatefen_res_datalist_tomorrow = 2131690117;
        public static final int quatefen_res_datalist_yesterday = 2131690118;
        public static final int quatefen_res_date_picker_dialog_title = 2131690119;
        /**
         * The font names run from 2131690120 to 2131690148 in plain code-unit order, so names
         * starting with a capital come before those starting with a lowercase letter.
         */
        public static final int quatefen_res_font_name_Bonveno = 2131690120;
        public static final int quatefen_res_font_name_BoonJot = 2131690121;
        public static final int quatefen_res_font_name_BoonJotItalic = 2131690122;
        public static final int quatefen_res_font_name_ComingSoon = 2131690123;
        public static final int quatefen_res_font_name_Damion = 2131690124;
        public static final int quatefen_res_font_name_Delius = 2131690125;
        public static final int quatefen_res_font_name_DroidSansMono = 2131690126;
        public static final int quatefen_res_font_name_GenJyuuGothic = 2131690127;
        public static final int quatefen_res_font_name_Itim = 2131690128;
        public static final int quatefen_res_font_name_Junction = 2131690129;
        public static final int quatefen_res_font_name_NanumGothic = 2131690130;
        public static final int quatefen_res_font_name_NanumPen = 2131690131;
        public static final int quatefen_res_font_name_NotoSerif = 2131690132;
        public static final int quatefen_res_font_name_NotoSerifBold = 2131690133;
        public static final int quatefen_res_font_name_NotoSerifBoldItalic = 2131690134;
        public static final int quatefen_res_font_name_NotoSerifItalic = 2131690135;
        public static final int quatefen_res_font_name_OFLGoudyStM_Italic = 2131690136;
        public static final int quatefen_res_font_name_Patrick_Hand = 2131690137;
        public static final int quatefen_res_font_name_PonomarUnicode = 2131690138;
        public static final int quatefen_res_font_name_Rancho = 2131690139;
        public static final int quatefen_res_font_name_Sunshiney = 2131690140;
        public static final int quatefen_res_font_name_YOzRSP = 2131690141;
        public static final int quatefen_res_font_name_azuki = 2131690142;
        public static final int quatefen_res_font_name_droid_arabic_kufi = 2131690143;
        public static final int quatefen_res_font_name_mothanna = 2131690144;
        public static final int quatefen_res_font_name_number = 2131690145;
        public static final int quatefen_res_font_name_system = 2131690146;
        public static final int quatefen_res_font_name_uzura = 2131690147;
        public static final int quatefen_res_font_name_yuruji = 2131690148;
        public static final int quatefen_res_month = 2131690150;
        public static final int quatefen_res_my_calendar = 2131690151;
        /**
         * Reminder entries fill 2131690152 to 2131690161, between my_calendar and year.
         */
        public static final int quatefen_res_reminder_a_day = 2131690152;
        public static final int quatefen_res_reminder_a_minute = 2131690153;
        public static final int quatefen_res_reminder_a_week = 2131690154;
        public static final int quatefen_res_reminder_ago = 2131690155;
        public static final int quatefen_res_reminder_an_hour = 2131690156;
        public static final int quatefen_res_reminder_days = 2131690157;
        public static final int quatefen_res_reminder_hours = 2131690158;
        public static final int quatefen_res_reminder_minutes = 2131690159;
        public static final int quatefen_res_reminder_on_time = 2131690160;
        public static final int quatefen_res_reminder_weeks = 2131690161;
        public static final int quatefen_res_year = 2131690162;
        public static final int password_toggle_content_description = 2131690283;
        public static final int path_password_eye = 2131690284;
        public static final int path_password_eye_mask_strike_through = 2131690285;
        public static final int path_password_eye_mask_visible = 2131690286;
        public static final int path_password_strike_through = 2131690287;
        public static final int search_menu_title = 2131690458;
        public static final int status_bar_notification_info_overflow = 2131690689;
    }
}
