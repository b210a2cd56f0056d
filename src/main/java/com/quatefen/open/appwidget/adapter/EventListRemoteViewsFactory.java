/*
 * Builds the rows of a home-screen widget list of calendar entries (events, schedules and tasks)
 * for a RemoteViews collection. The constructor reads the widget id and display settings from the
 * intent's data URI once. onDataSetChanged re-reads the query settings from that URI, loads rows
 * from a content provider, notes which positions sit under important and task header rows, and
 * only then replaces the list. getViewAt then picks a header, empty or event layout for each
 * position and draws every piece of text into a bitmap set on an ImageView. drawTextLine and
 * drawWrappedText are called twice per piece of text: once with no canvas to measure it, then
 * again to draw into a bitmap of that size.
 */
package com.quatefen.open.appwidget.adapter;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.collect.Range;
import com.quatefen.open.appwidget.BaseWidgetService;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.appwidget.setting.ItemType;
import com.quatefen.open.appwidget.setting.WidgetSize;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.cell.PaintFactory;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * イベントリスト表示サービス
 */
public class EventListRemoteViewsFactory extends CollectionRemoteViewsFactory<EventData> {

    /**
     * Log tag for the messages written only when AppBuildConfig.debugEnabled is set.
     */
    private static final String TAG = "b";

    /** データURI */
    private final Uri dataUri;
    /** ウィジェットID */
    private final int appWidgetId;
    /** 開始日 */
    private int day;
    /** 表示幅 */
    private final int width;
    /** 表示高さ */
    private final int height;
    /** 項目の拡大倍率 */
    private final float scale;
    /** 文字の大きさ */
    private final int textSize;
    /** 透明度 */
    private final int alpha;
    /** カラーセット */
    private final String colorSet;
    /** フォント */
    private final String font;

    /** イベント項目を表示するためのオプション */
    private final Bundle labelExtras;

    /**
     * List positions of the item rows under an important header, from the row after that header up
     * to the row before the next plain header, or up to the last row. It is null when no such rows
     * exist. It is rebuilt on each refresh and read by drawEventItem to choose the short date
     * format.
     */
    private Range<Integer> eventHeaderRange = null;
    /**
     * Same as eventHeaderRange, but for the rows under a task header.
     */
    private Range<Integer> taskHeaderRange = null;

    /**
     * With a null intent, every setting takes its default and the widget id is
     * INVALID_APPWIDGET_ID. These settings are read once here; only "day" and the query settings
     * are read again on each refresh.
     */
    public EventListRemoteViewsFactory(final Context context, final Intent intent) {
        super(context);
        final Bundle extras = intent == null ? null : intent.getExtras();
        this.dataUri = intent == null ? null : intent.getData();
        this.appWidgetId = extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) ? extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) : AppWidgetManager.INVALID_APPWIDGET_ID;

        // This is null when the intent has no data URI, which makes every check below fall back to
        // its default.
        Set<String> params = this.dataUri != null ? this.dataUri.getQueryParameterNames() : null;
        // Integer.valueOf throws NumberFormatException on a non-numeric value, and nothing here
        // catches it. The same holds for the other numeric parameters. Without a "day" parameter,
        // this field starts as today and each successful refresh sets it to the day it read.
        this.day = params != null && params.contains("day") ? Integer.valueOf(this.dataUri.getQueryParameter("day")) : QuatefenDateUtils.getTodayJulianDay();
        this.width = params != null && params.contains("width") ? Integer.valueOf(this.dataUri.getQueryParameter("width")) : 0;
        this.height = params != null && params.contains("height") ? Integer.valueOf(this.dataUri.getQueryParameter("height")) : 0;
        // Values below 1 are raised to 1, so "scale=0.8" gives 1.0 and rows never draw smaller
        // than the base size.
        this.scale = params != null && params.contains("scale") ? Math.max(1.0f, Float.valueOf(this.dataUri.getQueryParameter("scale"))) : 1.0f;
        // This is a setting value passed to WidgetSize.getScale, not a pixel size.
        this.textSize = params != null && params.contains("textsize") ? Integer.valueOf(this.dataUri.getQueryParameter("textsize")) : 1;
        // createConfig reads this as a percentage, where 100 means fully opaque.
        this.alpha = params != null && params.contains("alpha") ? Integer.valueOf(this.dataUri.getQueryParameter("alpha")) : 1;
        // A missing colorset or font stays null and is handed to
        // BaseWidgetService.bindWidgetSettings as it is.
        this.colorSet = params != null && params.contains("colorset") ? this.dataUri.getQueryParameter("colorset") : null;
        this.font = params != null && params.contains("font") ? this.dataUri.getQueryParameter("font") : null;

        if (AppBuildConfig.debugEnabled) {
            Log.d(TAG, "intent:" + intent + " ex:" + extras + " wid:" + appWidgetId + " day:" + day);
        }

        // These options are built once and shared by every row. This class reads back only
        // MONTH_CHAR, DAY_CHAR and EMPTY_TITLE.
        Bundle options = new Bundle();
        options.putString(EventViewRenderer.EventDisplayOption.MONTH_CHAR.name(), context.getString(R.string.month_char));
        options.putString(EventViewRenderer.EventDisplayOption.DAY_CHAR.name(), context.getString(R.string.day_char));
        options.putString(EventViewRenderer.EventDisplayOption.EMPTY_TITLE.name(), context.getString(R.string.no_title));
        options.putBoolean(EventViewRenderer.EventDisplayOption.DARK_BG_COLOR.name(), false);
        options.putBoolean(EventViewRenderer.EventDisplayOption.WITH_DATE.name(), true);
        this.labelExtras = options;
    }

    /**
     * It is synchronized so that two refreshes can't interleave their writes to the items, the
     * header ranges and the day field.
     */
    @Override
    public synchronized void onDataSetChanged() {
        List<EventData> items = new ArrayList<EventData>();
        Cursor cursor = null;
        if (AppBuildConfig.debugEnabled) {
            Log.d(TAG, "onDataSetChanged : " + appWidgetId + " : " + day);
        }
        // The ranges are cleared before the try block. If loading then fails, the old rows stay on
        // screen but no row falls in a header range any more.
        eventHeaderRange = null;
        taskHeaderRange = null;
        try {
            Set<String> params = this.dataUri != null ? this.dataUri.getQueryParameterNames() : null;
            // This local shadows the field. The query uses the day read at refresh time, and the
            // field is set to it once the new items are in place, for formatDateText.
            int day = params != null && params.contains("day") ? Integer
                    .valueOf(this.dataUri.getQueryParameter("day")) : QuatefenDateUtils
                    .getTodayJulianDay();
            // Defaults: one day, at most 100 rows, events shown, tasks and important entries
            // hidden. All of them go into the provider URI, which does the filtering.
            int days = params != null && params.contains("days") ? Integer
                    .valueOf(this.dataUri.getQueryParameter("days")) : 1;
            int count = params != null && params.contains("count") ? Integer
                    .valueOf(this.dataUri.getQueryParameter("count")) : 100;
            boolean event = true;
            if (params != null && params.contains("event")) {
                event = Boolean.valueOf(this.dataUri.getQueryParameter("event"));
            }
            boolean task = false;
            if (params != null && params.contains("task")) {
                task = Boolean.valueOf(this.dataUri.getQueryParameter("task"));
            }
            boolean important = false;
            if (params != null && params.contains("important")) {
                important = Boolean.valueOf(this.dataUri.getQueryParameter("important"));
            }

            int i = 0;
            Integer eventStart = null;
            Integer taskStart = null;
            // The content provider, not this class, turns the day, span, limit, flags and entry
            // kinds into rows, including the header rows marked by id -3.
            cursor = getContext().getApplicationContext().getContentResolver().query(
                    QuatefenWidgetDataProvider.buildEventsUri(day, days, count, event, task, important,
                            EntryKind.SCHEDULE,
                            EntryKind.EVENT,
                            EntryKind.TASK),
                    null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                EventData item = new EventData();
                EventDataDao.rowHandler.readFromCursor(cursor, item);
                // -3 はヘッダ行
                if (item.id != null && item.id == -3L) {
                    // An important header opens the important range and a task header opens the
                    // task range, each starting at the next row. Important is checked first, so an
                    // important header of task kind opens the important range.
                    if (item.important) {
                        // important
                        eventStart = i + 1;
                    } else if (EntryKind.TASK.value().equals(item.kind)) {
                        // task
                        taskStart = i + 1;
                    } else {
                        // Any other header closes the open ranges just before itself. For example:
                        // important header at 0, items at 1 and 2, plain header at 3. That gives
                        // the range [1,2]. A header right after the opening header (start == i)
                        // gives null, not an empty range.
                        if (eventStart != null) {
                            eventHeaderRange = (eventStart < i ? Range.closed(eventStart, i - 1) : null);
                            eventStart = null;
                        }
                        if (taskStart != null) {
                            taskHeaderRange = (taskStart < i ? Range.closed(taskStart, i - 1) : null);
                            taskStart = null;
                        }
                    }
                }
                // Header rows are kept as items too, so the counter i always equals the row's
                // position in the list, which is what getViewAt receives.
                items.add(item);
                i++;
            }
            // Ranges still open after the last row run to the final index, i - 1.
            if (eventStart != null) {
                eventHeaderRange = (eventStart < i ? Range.closed(eventStart, i - 1) : null);
            }
            if (taskStart != null) {
                taskHeaderRange = (taskStart < i ? Range.closed(taskStart, i - 1) : null);
            }
            // The list is swapped only after the whole cursor has been read, so an exception part
            // way through leaves the previous rows untouched.
            clear();
            addItems(items);
            // The field is updated only on success. formatDateText formats the rows against this
            // day.
            this.day = day;
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.w(TAG, "Failed to load events.", e);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // The 1-pixel-wide transparent bitmap only sets the row height: 40dp times the text-size
        // scale. This matches the background spacer in drawEventItem and drawEmptyItem, so the
        // placeholder rows are as tall as the real ones.
        RemoteViews loading = new RemoteViews(getContext().getPackageName(), R.layout.appwidget_list_loading);
        DimensionConverter dpx = new DimensionConverter(getContext());
        int height = (int)dpx.dpToPx(WidgetSize.getScale(textSize) * 40.0f);
        Bitmap bitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0);
        loading.setImageViewBitmap(R.id.height, bitmap);
        return loading;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Context context = getContext();
        EventData item = getItem(position);
        if (context == null || item == null) {
            return null;
        }
        RemoteViews rv = null;
        try {
            CalendarLayout calendarLayout = createConfig(context, width, height);
            // Id -3 marks a header row and id -1 an empty row. Any other id, or a null id, is
            // drawn as an event. Headers use their own layout and the other two share the item
            // layout, which matches the two view types declared below.
            if (item.id == null || item.id != -3L) {
                if (item.id == null || item.id != -1L) {
                    rv = new RemoteViews(getContext().getPackageName(), R.layout.appwidget_item_list_item);
                    drawEventItem(context, rv, calendarLayout, position, item);
                } else {
                    rv = new RemoteViews(getContext().getPackageName(), R.layout.appwidget_item_list_item);
                    drawEmptyItem(context, rv, calendarLayout, position, item);
                }
            } else {
                rv = new RemoteViews(getContext().getPackageName(), R.layout.appwidget_list_header);
                drawHeader(context, rv, calendarLayout, position, item);
            }
            // The divider is a full-width, 1-pixel bitmap in the list line colour, using the line
            // alpha derived in createConfig.
            Bitmap line = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(line);
            c.drawColor(ThemeColors.withAlpha(calendarLayout.colorSet.list_line_color, calendarLayout.lineAlpha));
            rv.setImageViewBitmap(R.id.divider, line);

            // リスト項目タップで実行されるインテントの宣言
            Intent fillInIntent = new Intent();
            // オプションを設定する
            fillInIntent.putExtra("Position", position);
            // The platform merges this fill-in intent with the collection's pending-intent
            // template, so a tap reports the row's position.
            rv.setOnClickFillInIntent(R.id.list_row, fillInIntent);
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e("AppWidget", "Failed to set remote views", e);
            }
        }
        return rv;
    }

    /**
     * A new layout is built for every row from the stored width, height, colour set and font.
     * widgetMode is then switched on.
     */
    protected CalendarLayout createConfig(Context context, int width, int height) {
        CalendarLayout layout = new CalendarLayout();
        BaseWidgetService.bindWidgetSettings(context, layout, width, height, colorSet, font);

        layout.widgetMode = true;
        try {
            layout.backgroundAlpha = Math.round(this.alpha * 255.0f / 100.0f);
            layout.lineAlpha = layout.backgroundAlpha <= 0 ? 0 : Math.min(255 - ((255 - layout.backgroundAlpha) / 2) + 32, 255);
        } catch (NumberFormatException e) {
        }
        return layout;
    }

    /**
     * The header background is a 1-pixel-wide bitmap whose height, 1.35 times the text size in dp,
     * sets the header height. Date headers show the date and a relative day. Task and important
     * headers show one localized label and hide the note.
     */
    protected void drawHeader(Context context, RemoteViews rv, CalendarLayout layout, int position, EventData item) {
        int julianDay = item.expandBeginDay;
        ItemType type = ItemType.EVENT;
        // Task kind is checked after important, so a header that is both important and a task is
        // drawn as a task header.
        if (item.important) {
            type = ItemType.IMPORTANT;
        }
        if (EntryKind.TASK.value().equals(item.kind)) {
            type = ItemType.TASK;
        }
        float width = this.width;
        // 12dp base text, multiplied by the text-size setting's scale and by the URI scale. With
        // both at 1 it is 12dp, which gives a 16.2dp header height.
        float textSize = 12f * WidgetSize.getScale(this.textSize) * this.scale;
        float sizeAsDp = layout.metrics.dpToPx(textSize * 1.35f);
        Bitmap bitmap = Bitmap.createBitmap(1, Math.round(sizeAsDp), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ThemeColors.withAlpha(layout.colorSet.header_back_color, layout.backgroundAlpha));
        rv.setImageViewBitmap(R.id.header_background, bitmap);
        if (type.isEvent()) {
            String date = QuatefenDateUtils.formatJulianDay(context, julianDay);
            CharSequence relative = QuatefenDateUtils.formatRelativeDay(context, julianDay);
            if (!TextUtils.isEmpty(date)) {
                // タイトル日付描画
                float sizeAsDp2 = layout.metrics.dpToPx(textSize);
                Paint paint = PaintFactory.createTextPaintForContext(context, sizeAsDp2, layout.font);
                paint.setColor(layout.colorSet.header_text_color);
                // The first call measures the part of the date that fits the full width, at least
                // 1px so that createBitmap gets a valid width. The second call draws it with its
                // baseline at the text size, leaving the remaining height below for descenders.
                float dateWidth = Math.max(drawTextLine(null, paint, 0, sizeAsDp2, width, date), 1f);
                Bitmap dateBitmap = Bitmap.createBitmap((int) dateWidth, (int) sizeAsDp, Bitmap.Config.ARGB_8888);
                drawTextLine(new Canvas(dateBitmap), paint, 0, sizeAsDp2, width, date);
                rv.setImageViewBitmap(R.id.header_title, dateBitmap);
                rv.setViewVisibility(R.id.header_title, View.VISIBLE);
            } else {
                // Empty text hides the view and also clears its bitmap, because RemoteViews may be
                // applied to a recycled row that still shows an older bitmap.
                rv.setImageViewBitmap(R.id.header_title, null);
                rv.setViewVisibility(R.id.header_title, View.GONE);
            }

            if (!TextUtils.isEmpty(relative.toString())) {
                // タイトル相対日付描画
                float sizeAsDp2 = layout.metrics.dpToPx(textSize);
                Paint paint = PaintFactory.createTextPaintForContext(context, sizeAsDp2, layout.font);
                paint.setColor(layout.colorSet.header_text_color);
                float repWidth = Math.max(drawTextLine(null, paint, 0, sizeAsDp2, width, relative.toString()), 1f);
                Bitmap repBitmap = Bitmap.createBitmap((int) repWidth, (int) sizeAsDp, Bitmap.Config.ARGB_8888);
                drawTextLine(new Canvas(repBitmap), paint, 0, sizeAsDp2, width, relative.toString());
                rv.setImageViewBitmap(R.id.header_note, repBitmap);
                rv.setViewVisibility(R.id.header_note, View.VISIBLE);
            } else {
                rv.setImageViewBitmap(R.id.header_note, null);
                rv.setViewVisibility(R.id.header_note, View.GONE);
            }
        } else if (type.isTask()) {
            // Task and important headers follow the same measure-then-draw steps, with a fixed
            // string in the title slot.
            String task = context.getString(R.string.task);

            float sizeAsDp2 = layout.metrics.dpToPx(textSize);
            Paint paint = PaintFactory.createTextPaintForContext(context, sizeAsDp2, layout.font);
            paint.setColor(layout.colorSet.header_text_color);
            float taskWidth = Math.max(drawTextLine(null, paint, 0, sizeAsDp2, width, task), 1f);
            Bitmap taskBitmap = Bitmap.createBitmap((int) taskWidth, (int) sizeAsDp, Bitmap.Config.ARGB_8888);
            drawTextLine(new Canvas(taskBitmap), paint, 0, sizeAsDp2, width, task);
            rv.setImageViewBitmap(R.id.header_title, taskBitmap);
            rv.setViewVisibility(R.id.header_title, View.VISIBLE);
            rv.setImageViewBitmap(R.id.header_note, null);
            rv.setViewVisibility(R.id.header_note, View.GONE);
        } else if (type.isImportantList()) {
            String task = context.getString(R.string.important);

            float sizeAsDp2 = layout.metrics.dpToPx(textSize);
            Paint paint = PaintFactory.createTextPaintForContext(context, sizeAsDp2, layout.font);
            paint.setColor(layout.colorSet.header_text_color);
            float taskWidth = Math.max(drawTextLine(null, paint, 0, sizeAsDp2, width, task), 1f);
            Bitmap taskBitmap = Bitmap.createBitmap((int) taskWidth, (int) sizeAsDp, Bitmap.Config.ARGB_8888);
            drawTextLine(new Canvas(taskBitmap), paint, 0, sizeAsDp2, width, task);
            rv.setImageViewBitmap(R.id.header_title, taskBitmap);
            rv.setViewVisibility(R.id.header_title, View.VISIBLE);
            rv.setImageViewBitmap(R.id.header_note, null);
            rv.setViewVisibility(R.id.header_note, View.GONE);
        }
    }

    /**
     * Hides the image, icon, countdown, title and location, leaving only the transparent spacer.
     * The row is blank but keeps the standard row height.
     */
    protected void drawEmptyItem(Context context, RemoteViews rv, CalendarLayout layout, int position, EventData item) {
        DimensionConverter dpx = new DimensionConverter(context);
        float sizeAsDp = dpx.dpToPx(13f * WidgetSize.getScale(this.textSize) * this.scale * 1.25f);
        int height = (int)dpx.dpToPx(WidgetSize.getScale(this.textSize) * 40.0f);

        Bundle options = this.labelExtras;
        Bitmap bitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0);
        rv.setImageViewBitmap(R.id.background, bitmap);
        rv.setImageViewResource(R.id.image, R.drawable.transparent_rectangle);
        rv.setViewVisibility(R.id.image, View.GONE);
        rv.setImageViewResource(com.salesforce.androidsdk.R.id.icon, R.drawable.transparent_rectangle);
        rv.setViewVisibility(com.salesforce.androidsdk.R.id.icon, View.GONE);
        rv.setImageViewBitmap(R.id.countdown, null);
        rv.setViewVisibility(R.id.countdown, View.GONE);
        rv.setImageViewBitmap(com.salesforce.androidsdk.R.id.title, null);
        rv.setViewVisibility(com.salesforce.androidsdk.R.id.title, View.GONE);
        rv.setImageViewBitmap(R.id.location, null);
        rv.setViewVisibility(R.id.location, View.GONE);
    }

    /**
     * Lays the row out in a fixed order: picture, then the countdown width, then the title, then
     * the date and location, each fitting into the width the earlier steps left. Every part is
     * either given a bitmap or URI and shown, or cleared and hidden, because rows are recycled.
     */
    protected void drawEventItem(Context context, RemoteViews rv, CalendarLayout layout, int position, EventData item) {
        DimensionConverter dpx = new DimensionConverter(context);
        float textSize = 13f * WidgetSize.getScale(this.textSize) * this.scale;
        float sizeAsDp = dpx.dpToPx(textSize * 1.25f);
        int height = (int)dpx.dpToPx(WidgetSize.getScale(this.textSize) * 40.0f);

        Bundle options = this.labelExtras;
        // A transparent 1-pixel-wide spacer of 40dp times the text-size scale sets the row height.
        Bitmap bitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0);
        rv.setImageViewBitmap(R.id.background, bitmap);

        // 画像の描画
        Uri imageUri;
        boolean imagePlaced = false;
        // An event photo takes priority. It is requested from the provider at 48dp square and
        // stays hidden if the provider gives no URI.
        if (!TextUtils.isEmpty(item.decoPhotoUri)) {
            // イベント画像
            imageUri = QuatefenWidgetDataProvider.buildImageUri(Uri.parse(item.decoPhotoUri), null, Math.round(dpx.dpToPx(40+8)), Math.round(dpx.dpToPx(40+8)), Bitmap.Config.RGB_565);
            if (imageUri != null) {
                rv.setImageViewUri(R.id.image, imageUri);
                rv.setViewVisibility(R.id.image, View.VISIBLE);
                imagePlaced = true;
            }
        }
        if (!imagePlaced) {
            rv.setImageViewResource(R.id.image, R.drawable.transparent_rectangle);
            rv.setViewVisibility(R.id.image, View.GONE);
        }

        // 画像が指定されていない場合はマークまたはアイコンの描画
        Uri unionUri;
        boolean unionPlaced = false;
        // The icon is tried only when no photo was placed, so at most one of the two is visible. A
        // mark image comes first, and the entry's icon is used only when there is no mark.
        if (!imagePlaced) {
            unionUri = QuatefenWidgetDataProvider.buildMarkUri(item, Math.round(dpx.dpToPx(40)), Math.round(dpx.dpToPx(40)), Bitmap.Config.ARGB_8888);
            if (unionUri == null) {
                unionUri = QuatefenWidgetDataProvider.buildIconUri(item, Math.round(dpx.dpToPx(40)), Math.round(dpx.dpToPx(40)), Bitmap.Config.RGB_565);
            }
            if (unionUri != null) {
                rv.setImageViewUri(com.salesforce.androidsdk.R.id.icon, unionUri);
                rv.setViewVisibility(com.salesforce.androidsdk.R.id.icon, View.VISIBLE);
                unionPlaced = true;
            }
        }
        if (!unionPlaced) {
            rv.setImageViewResource(com.salesforce.androidsdk.R.id.icon, R.drawable.transparent_rectangle);
            rv.setViewVisibility(com.salesforce.androidsdk.R.id.icon, View.GONE);
        }

        // カウントダウンの描画
        CharSequence countdown = null;
        // A countdown is built only for entries that have a counterDownSinceAgo value. It is
        // measured against the current time in the default time zone and uses the colour the theme
        // gives for counterColorId.
        if (item.counterDownSinceAgo != null) {
            String timezone = CalendarTime.getDefaultZoneId();
            long now = System.currentTimeMillis();
            countdown = QuatefenDateUtils.buildCountdownText(context, 30f,
                    item.expandBegin, item.expandBeginDay, item.beginMinute,
                    item.expandEnd, item.expandEndDay, item.endMinute,
                    item.counterDownSinceAgo, ThemeManager.getInstance().getColorSet().getColorByName(item.counterColorId),
                    now, new CalendarTime(timezone));
        }
        // The picture takes 40dp off the width available to the countdown. The countdown is then
        // drawn into a bitmap exactly as wide as the text that fits.
        int iconWidth = ((unionPlaced || imagePlaced) ? (int)dpx.dpToPx(40) : 0);
        float cMaxWidth = width - iconWidth;
        float cMaxHeight = sizeAsDp;
        int color = layout.eventColorizer.colorOfEvent(item, false);
        float cWidth = 0;
        if (!TextUtils.isEmpty(countdown)) {
            // カウントダウン描画
            float sizeAsDp4 = dpx.dpToPx(textSize);
            Paint paint = PaintFactory.createTextPaintForContext(context, sizeAsDp4, layout.font);
            paint.setColor(color);
            cWidth = Math.max(drawTextLine(null, paint, 0, sizeAsDp4, cMaxWidth, countdown.toString()), 1f);
            Bitmap cBitmap = Bitmap.createBitmap((int) cWidth, (int) cMaxHeight, Bitmap.Config.ARGB_8888);
            drawTextLine(new Canvas(cBitmap), paint, 0, sizeAsDp4, cWidth, countdown.toString());
            rv.setImageViewBitmap(R.id.countdown, cBitmap);
            rv.setViewVisibility(R.id.countdown, View.VISIBLE);
        } else {
            rv.setImageViewBitmap(R.id.countdown, null);
            rv.setViewVisibility(R.id.countdown, View.GONE);
        }

        // タイトル描画情報の作成
        CharSequence title;
        // The title and location get the width left after the picture and the countdown. For
        // example, width 600px at 2x density with a 120px countdown leaves 600 - 80 - 120 = 400px.
        iconWidth = width - (unionPlaced || imagePlaced ? (int)dpx.dpToPx(40) : 0) - (int)cWidth;
        float tWidth = iconWidth;
        String location;
        float lWidth = iconWidth;
        float lMaxHeight;

        // タイトルの描画
        boolean digest;
        // Rows under an important or task header get the digest format, which shortens the time
        // and adds the weekday. The date header already gives the context for the other rows.
        if ((eventHeaderRange != null && eventHeaderRange.contains(position)) || (taskHeaderRange != null && taskHeaderRange.contains(position))) {
            // ヘッダ
            digest = true;
        } else {
            // ヘッダ以外
            digest = false;
        }
        String dateDesc = formatDateText(context, options, item, digest, digest);
        if (unionPlaced || imagePlaced) {
            // When a picture is shown, a missing title stays empty. Without a picture, the "no
            // title" text is used so that the row still shows something.
            title = EventAppearanceCache.getDisplayTitle(item, "");
        } else {
            title = EventAppearanceCache.getDisplayTitle(item, options.getString(EventViewRenderer.EventDisplayOption.EMPTY_TITLE.name()));
        }
        location = item.location;

        if (title != null && !TextUtils.isEmpty(title.toString())) {
            // タイトル描画
            float sizeAsDp4 = dpx.dpToPx(textSize);
            Paint paint = PaintFactory.createTextPaintForContext(context, sizeAsDp4, layout.font);
            paint.setColor(color);
            // The height limit passed is the width, so wrapping stops only once the lines grow
            // taller than the row is wide. The bitmap is lines × (1.25 × text size) tall, so every
            // wrapped line gets its spacing.
            float tLines = drawWrappedText(null, paint, 0, sizeAsDp4, tWidth, tWidth, title.toString());
            Bitmap tBitmap = Bitmap.createBitmap((int)tWidth, (int) Math.floor(tLines * sizeAsDp), Bitmap.Config.ARGB_8888);
            drawWrappedText(new Canvas(tBitmap), paint, 0, sizeAsDp4, tWidth, tWidth, title.toString());
            rv.setViewVisibility(com.salesforce.androidsdk.R.id.title, View.VISIBLE);
            rv.setImageViewBitmap(com.salesforce.androidsdk.R.id.title, tBitmap);
        } else {
            rv.setImageViewBitmap(com.salesforce.androidsdk.R.id.title, null);
            rv.setViewVisibility(com.salesforce.androidsdk.R.id.title, View.GONE);
        }

        // 日時と場所を連結する
        if (dateDesc != null && !TextUtils.isEmpty(dateDesc)) {
            // The date and the location are joined with a space. With no date text the location
            // stands alone and may be null, which leads to the hidden branch below.
            if (location != null && !TextUtils.isEmpty(location.toString())) {
                dateDesc = dateDesc + " " + location;
            }
        } else {
            dateDesc = location;
        }

        // 日時と場所の描画
        float locationTextSize = 0.94f * textSize;
        // The location text is 0.94 times the title size, and each wrapped line gets 1.2 times
        // that size in height.
        lMaxHeight = dpx.dpToPx(1.2f * locationTextSize);
        if (dateDesc != null && !TextUtils.isEmpty(dateDesc.toString())) {
            float sizeAsDp4 = dpx.dpToPx(locationTextSize);
            Paint paint = PaintFactory.createTextPaintForContext(context, sizeAsDp4, layout.font);
            paint.setColor(color);
            // Alpha 180 dims this secondary line against the title in the same event colour.
            paint.setAlpha(255 - 75);
            float lLines = drawWrappedText(null, paint, 0, sizeAsDp4, lWidth, lWidth, dateDesc.toString());
            Bitmap lBitmap = Bitmap.createBitmap((int) lWidth, (int) Math.floor(lMaxHeight * lLines), Bitmap.Config.ARGB_8888);
            drawWrappedText(new Canvas(lBitmap), paint, 0, sizeAsDp4, lWidth, lWidth, dateDesc.toString());
            rv.setViewVisibility(R.id.location, View.VISIBLE);
            rv.setImageViewBitmap(R.id.location, lBitmap);
        } else {
            rv.setImageViewBitmap(R.id.location, null);
            rv.setViewVisibility(R.id.location, View.GONE);
        }
    }

    protected String formatDateText(Context context, Bundle options, EventData item, boolean abbreviateTime, boolean withWeekday) {
        boolean timeMode = item.beginMinute != null;
        boolean hasEndTime = item.endMinute != null;
        Integer selectedDay = day;
        // A negative day passes no selected day and uses the current time as the reference.
        // Otherwise the reference is the start of the selected Julian day. The full time is shown
        // unless the digest format is in use or a timed entry ends on a different day than it
        // begins.
        return QuatefenDateUtils.formatEventTimeRange(context,
                item.expandBeginDay, item.beginMinute, item.beginTimezone,
                item.expandEndDay, item.endMinute, item.endTimezone,
                options.getString(EventViewRenderer.EventDisplayOption.MONTH_CHAR.name()),
                options.getString(EventViewRenderer.EventDisplayOption.DAY_CHAR.name()),
                item.kind,
                selectedDay < 0 ? null : selectedDay,
                !(timeMode && hasEndTime && item.expandBeginDay.intValue() != item.expandEndDay.intValue()) && !abbreviateTime,
                withWeekday,
                selectedDay < 0 ? System.currentTimeMillis() : QuatefenDateUtils.getTimeFromJulianDay(selectedDay).toMillis(false));
    }

    /**
     * Draws as much of the message as fits in maxWidth and drops the rest without an ellipsis. It
     * returns that prefix's measured width, or 0 when not even one character fits. A null canvas
     * only measures.
     */
    public static float drawTextLine(Canvas canvas, Paint paint, float x, float y, float maxWidth, String message) {
        float result = 0;
        int count = paint.breakText(message, true, maxWidth, null);
        if (count != 0) {
            String text = message.substring(0, count);
            result = paint.measureText(text);
            if (canvas != null) {
                canvas.drawText(text, x, y, paint);
            }
        }
        return result;
    }

    /**
     * Draws the message line by line at the paint's text size and returns the number of lines. A
     * null canvas only counts them, which callers use to size the bitmap first. At least one line
     * is drawn when any character fits, and the loop stops once the lines move more than maxHeight
     * below the first baseline.
     */
    public static int drawWrappedText(Canvas canvas, Paint paint, float x, float y, float maxWidth, float maxHeight, String message) {
        int result = 0;
        int start = 0;
        float startY = y;
        float lineHeight = paint.getTextSize();
        do {
            // Each pass fits as much of the rest as the width allows. An empty rest, or a
            // character wider than maxWidth, gives 0 and ends the loop. This also stops an endless
            // loop, because start would not advance.
            int count = paint.breakText(message.substring(start), true, maxWidth, null);
            if (count == 0) {
                break;
            }
            String text = message.substring(start, start + count);
            if (canvas != null) {
                canvas.drawText(text, x, y, paint);
            }

            result++;
            y += lineHeight;
            start += count;
        } while (!(y - startY > maxHeight));

        return result;
    }

    /**
     * Nothing to set up; data is loaded in onDataSetChanged.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * getViewAt creates two distinct layouts: the header and the shared item layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Tells the collection host that an item's id does not change across refreshes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
}
