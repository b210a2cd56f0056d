/*
 * Holds a full calendar palette as boxed Integer colour fields inherited from ColorSet, plus four
 * seven-entry int arrays derived from them that give per-position colours for the week header,
 * cells and day numbers. The context-only constructor fills each field with fixed defaults. The
 * second constructor and applyColorSet merge an incoming ColorSet over the current values, patch a
 * fixed list of still-null fields, then rebuild the arrays. The arrays are snapshots, so after a
 * week header, cell or day number field changes, buildDayColorArrays must run again or the
 * position getters keep returning the old values. getColorByName reads any public Integer field by
 * its exact name.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.market.content.ColorSet;

import java.lang.reflect.Field;

/**
 * カレンダー配色
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarColorSet extends ColorSet {

    /**
     * Set by ColorSetSource.loadColors to the id of the source that loaded this set, and compared
     * by ColorSetSource.matchesColorSet. It is kept out of JSON and stays null for sets built
     * directly.
     */
    @JsonIgnore
    public String presetId;
    /**
     * Path the set was loaded from, recorded together with presetId. matchesColorSet requires both
     * to match.
     */
    @JsonIgnore
    public String sourcePath;

    /**
     * Each array has seven entries indexed by column position 0 to 6 and is filled only by
     * buildDayColorArrays. The entries are unboxed copies, so they do not follow later changes to
     * the colour fields.
     */
    @JsonIgnore private int[] weekHeaderBackColors;
    @JsonIgnore private int[] weekHeaderTextColors;
    @JsonIgnore private int[] cellBackColors;
    @JsonIgnore private int[] dayNumberColors;

    /**
     * Starts from the built-in palette, so the colour fields are non-null and the arrays exist
     * once construction returns. ColorSetSource builds sets this way and then overlays the parsed
     * JSON with applyColorSet.
     */
    public CalendarColorSet(Context context) {
        initDefaultColors(context);
    }
    /**
     * Skips initDefaultColors, so the values kept for absent true-flagged fields are whatever
     * ColorSet's own construction left. fillMissingColors then supplies defaults only for the
     * fields it lists. The twelve fields that buildDayColorArrays unboxes are all in that list, so
     * the array build does not hit a null.
     */
    public CalendarColorSet(Context context, ColorSet colorSet) {
        applyColorSet(context, colorSet);
    }

    /**
     * Merges colorSet into this one field at a time through resolveColor. A true flag keeps the
     * current value when the incoming one is null. A false flag copies the incoming value even
     * when it is null. colorSet must be non-null, since every field is read from it.
     */
    public void applyColorSet(Context context, ColorSet colorSet) {
        // The core colours use the true flag, so a source that omits them keeps the values already
        // held.
        this.back_color = resolveColor(true, colorSet.back_color, this.back_color);
        this.line_color = resolveColor(true, colorSet.line_color, this.line_color);
        this.link_color = resolveColor(true, colorSet.link_color, this.link_color);
        this.error_color = resolveColor(true, colorSet.error_color, this.error_color);

        this.calendar_header_text_color = resolveColor(true, colorSet.calendar_header_text_color, this.calendar_header_text_color);
        this.calendar_header_back_color = resolveColor(true, colorSet.calendar_header_back_color, this.calendar_header_back_color);
        // False flag: if the source lacks calendar_border_color, the default set at construction
        // is replaced by null. fillMissingColors does not list this field, so it stays null
        // afterwards.
        this.calendar_border_color = resolveColor(false, colorSet.calendar_border_color, this.calendar_border_color);

        this.week_header_back_color = resolveColor(true, colorSet.week_header_back_color, this.week_header_back_color);
        this.week_header_back_color_red = resolveColor(true, colorSet.week_header_back_color_red, this.week_header_back_color_red);
        this.week_header_back_color_blue = resolveColor(true, colorSet.week_header_back_color_blue, this.week_header_back_color_blue);
        this.week_header_text_color_base = resolveColor(true, colorSet.week_header_text_color_base, this.week_header_text_color_base);
        this.week_header_text_color_red = resolveColor(true, colorSet.week_header_text_color_red, this.week_header_text_color_red);
        this.week_header_text_color_blue = resolveColor(true, colorSet.week_header_text_color_blue, this.week_header_text_color_blue);

        this.cell_back_color = resolveColor(true, colorSet.cell_back_color, this.cell_back_color);
        this.cell_back_color_red = resolveColor(true, colorSet.cell_back_color_red, this.cell_back_color_red);
        this.cell_back_color_blue = resolveColor(true, colorSet.cell_back_color_blue, this.cell_back_color_blue);
        this.cell_back_color_selected = resolveColor(true, colorSet.cell_back_color_selected, this.cell_back_color_selected);
        this.day_number_color_base = resolveColor(true, colorSet.day_number_color_base, this.day_number_color_base);
        this.day_number_color_red = resolveColor(true, colorSet.day_number_color_red, this.day_number_color_red);
        this.day_number_color_blue = resolveColor(true, colorSet.day_number_color_blue, this.day_number_color_blue);
        // The bar and line event colours are copied unconditionally. A null bar_event_border_color
        // or bar_event_fill_color is refilled by fillMissingColors, but a null line_event_color is
        // not.
        this.bar_event_border_color = resolveColor(false, colorSet.bar_event_border_color, this.bar_event_border_color);
        this.bar_event_fill_color = resolveColor(false, colorSet.bar_event_fill_color, this.bar_event_fill_color);
        this.line_event_color = resolveColor(false, colorSet.line_event_color, this.line_event_color);
        this.title_color = resolveColor(true, colorSet.title_color, this.title_color);

        this.title_color_01 = resolveColor(true, colorSet.title_color_01, this.title_color_01);
        this.title_color_02 = resolveColor(true, colorSet.title_color_02, this.title_color_02);
        this.title_color_03 = resolveColor(true, colorSet.title_color_03, this.title_color_03);
        this.title_color_04 = resolveColor(true, colorSet.title_color_04, this.title_color_04);
        this.title_color_05 = resolveColor(true, colorSet.title_color_05, this.title_color_05);
        this.title_color_06 = resolveColor(true, colorSet.title_color_06, this.title_color_06);
        this.title_color_07 = resolveColor(true, colorSet.title_color_07, this.title_color_07);
        this.title_color_08 = resolveColor(true, colorSet.title_color_08, this.title_color_08);
        this.title_color_09 = resolveColor(true, colorSet.title_color_09, this.title_color_09);
        this.title_color_10 = resolveColor(true, colorSet.title_color_10, this.title_color_10);

        this.holiday_title_color = resolveColor(true, colorSet.holiday_title_color, this.holiday_title_color);
        this.complete_text_color = resolveColor(true, colorSet.complete_text_color, this.complete_text_color);
        this.important_text_color = resolveColor(true, colorSet.important_text_color, this.important_text_color);
        this.today_mark_color = resolveColor(true, colorSet.today_mark_color, this.today_mark_color);
        this.diary_mark_color = resolveColor(true, colorSet.diary_mark_color, this.diary_mark_color);
        this.week_number_text_color = resolveColor(true, colorSet.week_number_text_color, this.week_number_text_color);

        this.rokuyo_text_color = resolveColor(true, colorSet.rokuyo_text_color, this.rokuyo_text_color);
        this.oldcal_text_color = resolveColor(true, colorSet.oldcal_text_color, this.oldcal_text_color);
        this.count_text_color = resolveColor(true, colorSet.count_text_color, this.count_text_color);
        this.section_text_color = resolveColor(true, colorSet.section_text_color, this.section_text_color);
        this.section_week_text_color = resolveColor(true, colorSet.section_week_text_color, this.section_week_text_color);
        this.section_back_color = resolveColor(true, colorSet.section_back_color, this.section_back_color);
        // section_border_color is copied as-is and has no fallback in fillMissingColors.
        this.section_border_color = resolveColor(false, colorSet.section_border_color, this.section_border_color);

        this.toolbar_back_color = resolveColor(true, colorSet.toolbar_back_color, this.toolbar_back_color);
        this.toolbar_text_color = resolveColor(true, colorSet.toolbar_text_color, this.toolbar_text_color);
        this.header_back_color = resolveColor(true, colorSet.header_back_color, this.header_back_color);
        this.header_text_color = resolveColor(true, colorSet.header_text_color, this.header_text_color);
        this.footer_back_color = resolveColor(true, colorSet.footer_back_color, this.footer_back_color);

        // Every field from here to the end of the list uses the false flag, so a source that omits
        // them leaves nulls. Of these, fillMissingColors restores only button_back_color and the
        // action, ok and cancel text colours.
        this.datalist_back_color = resolveColor(false, colorSet.datalist_back_color, this.datalist_back_color);
        this.datalist_text_color = resolveColor(false, colorSet.datalist_text_color, this.datalist_text_color);
        this.datalist_line_color = resolveColor(false, colorSet.datalist_line_color, this.datalist_line_color);
        this.list_line_color = resolveColor(false, colorSet.list_line_color, this.list_line_color);
        this.button_border_color = resolveColor(false, colorSet.button_border_color, this.button_border_color);
        this.button_back_color = resolveColor(false, colorSet.button_back_color, this.button_back_color);
        this.button_text_color = resolveColor(false, colorSet.button_text_color, this.button_text_color);
        this.button_back_color_press = resolveColor(false, colorSet.button_back_color_press, this.button_back_color_press);
        this.button_text_color_press = resolveColor(false, colorSet.button_text_color_press, this.button_text_color_press);
        this.button_border_color_action = resolveColor(false, colorSet.button_border_color_action, this.button_border_color_action);
        this.button_back_color_action = resolveColor(false, colorSet.button_back_color_action, this.button_back_color_action);
        this.button_text_color_action = resolveColor(false, colorSet.button_text_color_action, this.button_text_color_action);
        this.button_back_color_press_action = resolveColor(false, colorSet.button_back_color_press_action, this.button_back_color_press_action);
        this.button_text_color_press_action = resolveColor(false, colorSet.button_text_color_press_action, this.button_text_color_press_action);
        this.button_border_color_ok = resolveColor(false, colorSet.button_border_color_ok, this.button_border_color_ok);
        this.button_back_color_ok = resolveColor(false, colorSet.button_back_color_ok, this.button_back_color_ok);
        this.button_text_color_ok = resolveColor(false, colorSet.button_text_color_ok, this.button_text_color_ok);
        this.button_back_color_press_ok = resolveColor(false, colorSet.button_back_color_press_ok, this.button_back_color_press_ok);
        this.button_text_color_press_ok = resolveColor(false, colorSet.button_text_color_press_ok, this.button_text_color_press_ok);
        this.button_border_color_cancel = resolveColor(false, colorSet.button_border_color_cancel, this.button_border_color_cancel);
        this.button_back_color_cancel = resolveColor(false, colorSet.button_back_color_cancel, this.button_back_color_cancel);
        this.button_text_color_cancel = resolveColor(false, colorSet.button_text_color_cancel, this.button_text_color_cancel);
        this.button_back_color_press_cancel = resolveColor(false, colorSet.button_back_color_press_cancel, this.button_back_color_press_cancel);
        this.button_text_color_press_cancel = resolveColor(false, colorSet.button_text_color_press_cancel, this.button_text_color_press_cancel);

        // Must run before buildDayColorArrays. The arrays unbox the week header, cell and day
        // number fields, and this step ensures those twelve are non-null.
        fillMissingColors();
        // The arrays are rebuilt here because the merge may have changed any of the fields they
        // copy.
        buildDayColorArrays(context);
    }

    /**
     * Assigns a fixed colour to each field that applyColorSet merges, then builds the arrays. This
     * palette is the base that JSON values are layered over.
     */
    private void initDefaultColors(Context context) {
        this.back_color = Color.parseColor("#fffffcfa");
        this.line_color = Color.parseColor("#ffa0a0a0");
        this.link_color = Color.parseColor("#ff1e1eb4");
        this.error_color = Color.parseColor("#ffc81e1e");
        this.calendar_header_text_color = Color.parseColor("#ff444444");
        this.calendar_header_back_color = Color.parseColor("#fffffcfa");
        this.calendar_border_color = Color.parseColor("#ffa0a0a0");
        this.week_header_back_color = Color.parseColor("#fffffcfa");
        this.week_header_back_color_red = Color.parseColor("#ffffe8eb");
        this.week_header_back_color_blue = Color.parseColor("#ffe0f5ff");
        this.week_header_text_color_base = Color.parseColor("#ff444444");
        this.week_header_text_color_red = Color.parseColor("#ffff405c");
        this.week_header_text_color_blue = Color.parseColor("#ff00acf0");
        this.cell_back_color = Color.parseColor("#fffffcfa");
        this.cell_back_color_red = Color.parseColor("#fffff2f3");
        this.cell_back_color_blue = Color.parseColor("#ffeef8ff");
        this.cell_back_color_selected = Color.parseColor("#ffffff8c");
        this.day_number_color_base = Color.parseColor("#ff444444");
        this.day_number_color_red = Color.parseColor("#ffff405c");
        this.day_number_color_blue = Color.parseColor("#ff00acf0");
        this.bar_event_border_color = Color.parseColor("#ff606060");
        this.bar_event_fill_color = Color.parseColor("#ffeaeaea");
        this.line_event_color = Color.parseColor("#ffeaeaea");
        this.title_color = Color.parseColor("#ff323232");
        this.title_color_01 = Color.parseColor("#ff323232");
        this.title_color_02 = Color.parseColor("#ffd23232");
        this.title_color_03 = Color.parseColor("#ffdc1e5a");
        this.title_color_04 = Color.parseColor("#ff8c2080");
        this.title_color_05 = Color.parseColor("#ff8030b4");
        this.title_color_06 = Color.parseColor("#ff306480");
        this.title_color_07 = Color.parseColor("#ff2050c8");
        this.title_color_08 = Color.parseColor("#ff20a060");
        this.title_color_09 = Color.parseColor("#ff787820");
        this.title_color_10 = Color.parseColor("#ffdc8030");
        this.holiday_title_color = Color.parseColor("#ffff3000");
        this.complete_text_color = Color.parseColor("#ffa0a0a0");
        this.important_text_color = Color.parseColor("#ffff0000");
        this.today_mark_color = Color.parseColor("#ffff9898");
        this.diary_mark_color = Color.parseColor("#ffffa0a0");
        this.week_number_text_color = Color.parseColor("#ff007800");
        this.rokuyo_text_color = Color.parseColor("#ff404040");
        this.oldcal_text_color = Color.parseColor("#ff404040");
        this.count_text_color = Color.parseColor("#ff1e1e1e");
        this.section_text_color = Color.parseColor("#ff585858");
        // Copies the section text colour's value at this moment; a later change to
        // section_text_color does not carry over.
        this.section_week_text_color = this.section_text_color;
        this.section_back_color = Color.parseColor("#ffeeece8");
        this.section_border_color = Color.parseColor("#ff585858");
        this.toolbar_back_color = Color.parseColor("#ffeeece8");
        this.toolbar_text_color = Color.parseColor("#ff585858");
        this.header_back_color = Color.parseColor("#ffeeece8");
        this.header_text_color = Color.parseColor("#ff585858");
        this.footer_back_color = Color.parseColor("#ffeeece8");
        this.datalist_back_color = Color.parseColor("#fffffcfa");
        this.datalist_text_color = Color.parseColor("#ff323232");
        this.datalist_line_color = Color.parseColor("#ffe8e8e8");
        this.list_line_color = Color.parseColor("#ffe8e8e8");
        this.button_border_color = Color.parseColor("#ff323232");
        this.button_back_color = Color.parseColor("#fffffcfa");
        this.button_text_color = Color.parseColor("#ff323232");
        this.button_back_color_press = Color.parseColor("#ffa0a0a0");
        this.button_text_color_press = Color.parseColor("#ff323232");
        this.button_border_color_action = Color.parseColor("#ffffffff");
        this.button_back_color_action = Color.parseColor("#ff0050ff");
        this.button_text_color_action = Color.parseColor("#ffffffff");
        this.button_back_color_press_action = Color.parseColor("#ff6acede");
        this.button_text_color_press_action = Color.parseColor("#ff0050ff");
        this.button_border_color_ok = Color.parseColor("#ffffffff");
        this.button_back_color_ok = Color.parseColor("#ffff3a11");
        this.button_text_color_ok = Color.parseColor("#ffffffff");
        this.button_back_color_press_ok = Color.parseColor("#ffffd9de");
        this.button_text_color_press_ok = Color.parseColor("#ffff3a11");
        this.button_border_color_cancel = Color.parseColor("#ffffffff");
        this.button_back_color_cancel = Color.parseColor("#ff505050");
        this.button_text_color_cancel = Color.parseColor("#ffffffff");
        this.button_back_color_press_cancel = Color.parseColor("#ffdcdcdc");
        this.button_text_color_press_cancel = Color.parseColor("#ff505050");

        // Built last so the arrays hold the defaults just assigned.
        buildDayColorArrays(context);
    }

    /**
     * Replaces null with a default for a fixed subset of fields and leaves non-null values
     * untouched. Unlisted fields can remain null after applyColorSet: the calendar header colours,
     * calendar and section borders, section week text, toolbar back, footer, datalist, list line,
     * line event and most button colours. The values repeat those in initDefaultColors, so
     * changing a default in one place does not change the other.
     */
    private void fillMissingColors() {
        if (this.back_color == null) this.back_color = Color.parseColor("#fffffcfa");
        if (this.line_color == null) this.line_color = Color.parseColor("#ffa0a0a0");
        if (this.link_color == null) this.link_color = Color.parseColor("#ff1e1eb4");
        if (this.error_color == null) this.error_color = Color.parseColor("#ffc81e1e");
        if (this.week_header_back_color == null) this.week_header_back_color = Color.parseColor("#fffffcfa");
        if (this.week_header_back_color_red == null) this.week_header_back_color_red = Color.parseColor("#ffffe8eb");
        if (this.week_header_back_color_blue == null) this.week_header_back_color_blue = Color.parseColor("#ffe0f5ff");
        if (this.week_header_text_color_base == null) this.week_header_text_color_base = Color.parseColor("#ff444444");
        if (this.week_header_text_color_red == null) this.week_header_text_color_red = Color.parseColor("#ffff405c");
        if (this.week_header_text_color_blue == null) this.week_header_text_color_blue = Color.parseColor("#ff00acf0");
        if (this.cell_back_color == null) this.cell_back_color = Color.parseColor("#fffffcfa");
        if (this.cell_back_color_red == null) this.cell_back_color_red = Color.parseColor("#fffff2f3");
        if (this.cell_back_color_blue == null) this.cell_back_color_blue = Color.parseColor("#ffeef8ff");
        if (this.cell_back_color_selected == null) this.cell_back_color_selected = Color.parseColor("#ffffff8c");
        if (this.day_number_color_base == null) this.day_number_color_base = Color.parseColor("#ff444444");
        if (this.day_number_color_red == null) this.day_number_color_red = Color.parseColor("#ffff405c");
        if (this.day_number_color_blue == null) this.day_number_color_blue = Color.parseColor("#ff00acf0");
        if (this.bar_event_border_color == null) this.bar_event_border_color = Color.parseColor("#ff606060");
        if (this.bar_event_fill_color == null) this.bar_event_fill_color = Color.parseColor("#ffeaeaea");
        if (this.title_color == null) this.title_color = Color.parseColor("#ff323232");
        if (this.title_color_01 == null) this.title_color_01 = Color.parseColor("#ff323232");
        if (this.title_color_02 == null) this.title_color_02 = Color.parseColor("#ffd23232");
        if (this.title_color_03 == null) this.title_color_03 = Color.parseColor("#ffdc1e5a");
        if (this.title_color_04 == null) this.title_color_04 = Color.parseColor("#ff8c2080");
        if (this.title_color_05 == null) this.title_color_05 = Color.parseColor("#ff8030b4");
        if (this.title_color_06 == null) this.title_color_06 = Color.parseColor("#ff306480");
        if (this.title_color_07 == null) this.title_color_07 = Color.parseColor("#ff2050c8");
        if (this.title_color_08 == null) this.title_color_08 = Color.parseColor("#ff20a060");
        if (this.title_color_09 == null) this.title_color_09 = Color.parseColor("#ff787820");
        if (this.title_color_10 == null) this.title_color_10 = Color.parseColor("#ffdc8030");
        if (this.holiday_title_color == null) this.holiday_title_color = Color.parseColor("#ffff3000");
        if (this.complete_text_color == null) this.complete_text_color = Color.parseColor("#ffa0a0a0");
        if (this.important_text_color == null) this.important_text_color = Color.parseColor("#ffff0000");
        if (this.today_mark_color == null) this.today_mark_color = Color.parseColor("#ffff9898");
        if (this.diary_mark_color == null) this.diary_mark_color = Color.parseColor("#ffffa0a0");
        if (this.week_number_text_color == null) this.week_number_text_color = Color.parseColor("#ff007800");
        if (this.rokuyo_text_color == null) this.rokuyo_text_color = Color.parseColor("#ff404040");
        if (this.oldcal_text_color == null) this.oldcal_text_color = Color.parseColor("#ff404040");
        if (this.count_text_color == null) this.count_text_color = Color.parseColor("#ff1e1e1e");
        if (this.section_text_color == null) this.section_text_color = Color.parseColor("#ff585858");
        if (this.section_back_color == null) this.section_back_color = Color.parseColor("#ffeeece8");
        if (this.toolbar_text_color == null) this.toolbar_text_color = Color.parseColor("#ff585858");
        if (this.header_back_color == null) this.header_back_color = Color.parseColor("#ffeeece8");
        if (this.header_text_color == null) this.header_text_color = Color.parseColor("#ff585858");
        if (this.button_back_color == null) this.button_back_color = Color.parseColor("#fffffcfa");
        if (this.button_text_color_action == null) this.button_text_color_action = Color.parseColor("#ffffffff");
        if (this.button_text_color_ok == null) this.button_text_color_ok = Color.parseColor("#ffffffff");
        if (this.button_text_color_cancel == null) this.button_text_color_cancel = Color.parseColor("#ffffffff");
    }

    /**
     * 曜日ごとの色配列を作成する
     */
    public void buildDayColorArrays(Context context) {
        // The Arabic branch highlights a single position, 5, with the red variant and uses no
        // blue. The other branch gives red to position 0 and blue to position 6.
        // LocaleHelper.isArabic is read each time this runs, so a locale change takes effect only
        // after a rebuild.
        if (LocaleHelper.isArabic(context)) {
            this.weekHeaderBackColors = new int[]{
                    this.week_header_back_color,
                    this.week_header_back_color,
                    this.week_header_back_color,
                    this.week_header_back_color,
                    this.week_header_back_color,
                    this.week_header_back_color_red,
                    this.week_header_back_color};
        } else {
            // Example with the default palette: index 0 is 0xffffe8eb, indices 1 to 5 are
            // 0xfffffcfa and index 6 is 0xffe0f5ff.
            this.weekHeaderBackColors = new int[]{
                    this.week_header_back_color_red,
                    this.week_header_back_color,
                    this.week_header_back_color,
                    this.week_header_back_color,
                    this.week_header_back_color,
                    this.week_header_back_color,
                    this.week_header_back_color_blue};
        }
        // Header text follows the same position pattern, with the base text colour wherever the
        // plain back colour is used above.
        if (LocaleHelper.isArabic(context)) {
            this.weekHeaderTextColors = new int[]{
                    this.week_header_text_color_base,
                    this.week_header_text_color_base,
                    this.week_header_text_color_base,
                    this.week_header_text_color_base,
                    this.week_header_text_color_base,
                    this.week_header_text_color_red,
                    this.week_header_text_color_base};
        } else {
            this.weekHeaderTextColors = new int[]{
                    this.week_header_text_color_red,
                    this.week_header_text_color_base,
                    this.week_header_text_color_base,
                    this.week_header_text_color_base,
                    this.week_header_text_color_base,
                    this.week_header_text_color_base,
                    this.week_header_text_color_blue};
        }

        // Cell backgrounds repeat the pattern; isCellColorDifferent relies on the plain entries
        // being cell_back_color itself.
        if (LocaleHelper.isArabic(context)) {
            this.cellBackColors = new int[]{
                    this.cell_back_color,
                    this.cell_back_color,
                    this.cell_back_color,
                    this.cell_back_color,
                    this.cell_back_color,
                    this.cell_back_color_red,
                    this.cell_back_color};
        } else {
            this.cellBackColors = new int[]{
                    this.cell_back_color_red,
                    this.cell_back_color,
                    this.cell_back_color,
                    this.cell_back_color,
                    this.cell_back_color,
                    this.cell_back_color,
                    this.cell_back_color_blue};
        }

        // Day numbers repeat the pattern with the base, red and blue day number colours.
        if (LocaleHelper.isArabic(context)) {
            this.dayNumberColors = new int[]{
                    this.day_number_color_base,
                    this.day_number_color_base,
                    this.day_number_color_base,
                    this.day_number_color_base,
                    this.day_number_color_base,
                    this.day_number_color_red,
                    this.day_number_color_base};
        } else {
            this.dayNumberColors = new int[]{
                    this.day_number_color_red,
                    this.day_number_color_base,
                    this.day_number_color_base,
                    this.day_number_color_base,
                    this.day_number_color_base,
                    this.day_number_color_base,
                    this.day_number_color_blue};
        }
    }

    /**
     * position must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException. The same
     * holds for the three getters that follow.
     */
    public int getWeekHeaderBackColor(int position) {
        return weekHeaderBackColors[position];
    }

    public int getWeekHeaderTextColor(int position) {
        return weekHeaderTextColors[position];
    }

    public int getCellBackColor(int position) {
        return cellBackColors[position];
    }

    public int getDayNumberColor(int position) {
        return dayNumberColors[position];
    }

    /**
     * True where the cell array holds a value other than the base cell colour. With defaults
     * outside the Arabic locale, position 0 compares 0xfffff2f3 with 0xfffffcfa and gives true,
     * while position 3 gives false. A theme whose red or blue cell colour equals the base also
     * gives false.
     */
    public boolean isCellColorDifferent(int position) {
        return cellBackColors[position] != this.cell_back_color;
    }

    /**
     * Looks up a public field of the runtime class by exact name with getField, inherited fields
     * included, so the key must match a field such as back_color. Returns null for an empty key,
     * an unknown or non-public name, a field holding null, or a non-Integer field such as
     * presetId. Reflection errors are printed only in debug builds.
     */
    public Integer getColorByName(String key) {
        if (TextUtils.isEmpty(key)) return null;
        Class clazz = getClass();
        try {
            Field field = clazz.getField(key);
            if (field != null) {
                Object colorField = field.get(this);
                // The instanceof test separates boxed colour fields from the other public fields
                // and from null values.
                if (colorField instanceof Integer) {
                    return (Integer)colorField;
                }
            }
        } catch (NoSuchFieldException e) {
            if (AppBuildConfig.debugEnabled) {
                e.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            if (AppBuildConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // reject が true のとき、fromColor が null なら toColor を使う
    private Integer resolveColor(boolean reject, Integer fromColor, Integer toColor) {
        // With reject false, the incoming value wins even when it is null. resolveColor(false,
        // null, 5) returns null, while resolveColor(true, null, 5) returns 5 and
        // resolveColor(true, 7, 5) returns 7.
        if (reject && fromColor == null) return toColor;
        return fromColor;
    }
}
