/*
 * Draws a month calendar into a bitmap for each home-screen widget of this provider and pushes it
 * to the widget as RemoteViews. The provider callbacks do no drawing themselves: they schedule an
 * immediate job on MyService that carries the widget ids under "appWidgetIds". The job resets the
 * widget-scope EventManager and reloads fonts once, then handles each id in turn. For each widget
 * it sizes a bitmap from the widget's options and builds a CalendarLayout from that widget's
 * stored settings. It paints header, footer, background image, body, frame and marks in that
 * order, then updates the widget.
 */
package com.quatefen.open.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.quatefen.open.EventManager;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.analytics.GoogleAnalyticsHelper;
import com.quatefen.open.appwidget.setting.MonthRange;
import com.quatefen.open.appwidget.setting.ScheduleFilter;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.JobCompat;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.base.JobHandlerService;
import com.quatefen.sdk_common.image.ImageRequest;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.util.BitmapCache;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.quatefen.sdk_ui.view.refill.cell.MonthPainter;
import com.pasonatquila.pasonamypage.R;

import java.util.Calendar;
import java.util.Map;

public class QuatefenWidgetCalendarProvider extends QuatefenWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // The base provider runs first, and then a single job is scheduled with every id in this
        // update, so one service run redraws all of them.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        JobCompat.newJobBuilder(context, MyService.class, QuatefenConstants.IntentAction.WIDGET_CALENDAR_UPDATE.id)
                .putIntArray("appWidgetIds", appWidgetIds)
                .scheduleImmediately(context);

        // The job is already scheduled at this point, so an exception from any of the three
        // analytics calls is printed and cannot stop the refresh.
        try {
            FlurryManager.getInstance().sendLogEventWithPairs("widget_add", new String[][]{
                    {"widgetType", AnalyticsEnums.ViewStyle.CALENDAR.value()},
            });
            GoogleAnalyticsHelper.getInstance().sendLogEvent(QuatefenWidgetCalendarProvider.class.getName(), "widget", "widget_add", null, null);
            FirebaseAnalyticsManager.getInstance().sendLogEvent(QuatefenWidgetCalendarProvider.class.getName(), "widget", "widget_add", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The widget id is used as the request code. PendingIntents that differ only in extras count
     * as equal, so a shared request code would hand every widget the first widget's id.
     */
    protected static PendingIntent createSettingPendingIntent(Context context, int appWidgetId) {
        final Intent intent = new Intent(context, WidgetCalendarConfigActivity.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getActivity(context, appWidgetId, intent, 0);
    }

    @Override
    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A size or options change redraws only the widget whose options changed.
        JobCompat.newJobBuilder(context, MyService.class, QuatefenConstants.IntentAction.WIDGET_CALENDAR_UPDATE.id)
                .putIntArray("appWidgetIds", new int[]{appWidgetId})
                .scheduleImmediately(context);
    }

    /**
     * ウィジェットデータ更新サービス
     */
    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
    public static class MyService extends BaseWidgetService {
        /**
         * コンストラクタ
         */
        public MyService() {
            super("QuatefenWidgetCalendarProvider$MyService", 10);
        }

        @Override
        public void onCreate() {
            super.onCreate();

            // The crash handler is installed each time the service is created, before any job
            // runs.
            AppUtils.installCrashHandler(this);
        }

        /**
         * Returns true on every path, including the early exits for missing ids, manager, display
         * size or event manager, and even when every widget was skipped.
         */
        @Override
        protected boolean onHandleJob(JobParameters params, JobHandlerService.JobToken token) {
            try {
                GoogleAnalyticsHelper.getInstance().sendLogEvent(QuatefenWidgetCalendarProvider.class.getName(), "widget", "widget_refresh", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int[] appWidgetIds = null;
            PersistableBundle extras = params.getExtras();
            if (extras != null && extras.containsKey("appWidgetIds")) {
                appWidgetIds = extras.getIntArray("appWidgetIds");
            }
            if(appWidgetIds == null || appWidgetIds.length <= 0) {
                return true;
            }
            final AppWidgetManager manager = AppWidgetManager.getInstance(this);
            if(manager == null) {
                return true;
            }
            // The display size set here later caps the bitmap so it is never larger than the
            // screen.
            final Point p = QuatefenWidgetProvider.getDisplaySize(this);
            if(p == null) {
                return true;
            }

            // イベントマネージャの初期化
            final EventManager eventManager = EventManager.getInstance(EventManager.ManagerScope.WIDGET);
            if (eventManager == null) {
                return true;
            }
            // The reset runs once before the loop, so every widget in this job draws from the same
            // freshly reset event data.
            eventManager.reset();

            // フォント設定を更新する
            FontManager.getInstance().reload();

            for(int widgetId : appWidgetIds) {
                Map<String, String> settings = loadWidgetSettings(this, widgetId);
                AppWidgetProviderInfo info = manager.getAppWidgetInfo(widgetId);
                // 向き対応
                Bundle optNew = manager.getAppWidgetOptions(widgetId);
                DimensionConverter dimen = ThemeManager.getInstance().getDimensionConverter();
                // A value of -1 marks an option the launcher did not report. That case, or a
                // missing options bundle, falls through to the provider info sizes below.
                int maxWidth = optNew == null ? -1 : optNew.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
                int maxHeight = optNew == null ? -1 : optNew.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);
                int minWidth = optNew == null ? -1 : optNew.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
                int minHeight = optNew == null ? -1 : optNew.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
                // 縦向きは最小幅×最大高さ、横向きは最大幅×最小高さを使う
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // In landscape the variables named minWidth and maxHeight end up holding the
                    // max width and min height. Both orientations fall back to the provider info
                    // minimums when the option is missing.
                    minWidth = minWidth <= 0 ? (info == null ? -1 : info.minWidth) : minWidth;
                    maxHeight = maxHeight <= 0 ? (info == null ? -1 : info.minHeight) : maxHeight;
                } else {
                    minWidth = maxWidth > 0 ? maxWidth : (info == null ? -1 : info.minWidth);
                    maxHeight = minHeight > 0 ? minHeight : (info == null ? -1 : info.minHeight);
                }
                // サイズが取得できない場合は更新をスキップ
                if(minWidth <= 0 || maxHeight <= 0) {
                    continue;
                }
                // スケール決定
                int w = Math.round(dimen.dpToPx(minWidth));
                int h = Math.round(dimen.dpToPx(maxHeight));
                float scaleX = p.x * 1f / w;
                float scaleY = p.y * 1f / h;
                float scale = Math.min(scaleX, scaleY);
                if(scale < 1.0f) {
                    w = Math.round(w * scale);
                    h = Math.round(h * scale);
                }
                if(AppBuildConfig.debugEnabled) Log.d("agenda_w", "width:" + w + " height:" + h + " scaleX:" + scaleX + " scaleY:" + scaleY);

                RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_calendar);
                Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                // The bitmap starts fully transparent, so the rounded corners outside the frame
                // show the home screen.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // 描画月決定
                Calendar base = Calendar.getInstance();
                // Pinning the date to day 1 means the month offset below lands on the first of the
                // target month. YearMonth then takes its year and month from that date.
                base.set(Calendar.DAY_OF_MONTH, 1);
                if(settings.containsKey("display_month")) {
                    MonthRange range = MonthRange.valueOfSelf(settings.get("display_month"));
                    // Any range other than the two later-month cases leaves the current month.
                    switch(range) {
                        case ONE_MONTHS_LATER:
                            base.add(Calendar.MONTH, 1);
                            break;

                        case TWO_MONTHS_LATER:
                            base.add(Calendar.MONTH, 2);
                            break;
                    }
                }

                String colorSetId = null;
                if(settings.containsKey("display_colorset")) {
                    colorSetId = settings.get("display_colorset");
                }
                String fontId = null;
                if(settings.containsKey("display_font")) {
                    fontId = settings.get("display_font");
                }

                // The 3 dp margin on each side is the band later filled by the frame. Only the
                // inner size cw by ch is handed to bindWidgetSettings.
                int marginX = (int)dimen.dpToPx(3f);
                int marginY = (int)dimen.dpToPx(3f);
                int cw = w - marginX * 2;
                int ch = h - marginY * 2;
                // The start day comes from the theme preference, with the locale's week start as
                // its default. An unrecognised stored value that maps to null falls back to
                // Sunday.
                StartDayOfWeek startDay = StartDayOfWeek.valueOfSelf(ThemePreferences.getInstance().getInt("start_day_of_week", LocaleHelper.getWeekStart(this).value()));
                if (startDay == null) {
                    startDay = StartDayOfWeek.SUNDAY;
                }
                CalendarDate2 yearMonth = new YearMonth(base);
                CalendarLayout layout = new CalendarLayout();
                layout.widgetMode = true;
                layout.setMargin(marginX, marginY);
                bindWidgetSettings(this, layout, cw, ch, colorSetId, fontId);
                layout.setMonth(yearMonth.getYear(), yearMonth.getMonth(), startDay);
                // A missing or unmatched display mode leaves the schedule and event flags at
                // whatever the layout already holds.
                if(settings.containsKey("display_mode")) {
                    ScheduleFilter mode =  ScheduleFilter.valueOfSelf(settings.get("display_mode"));
                    switch(mode) {
                        case INCLUDE_SCHEDULE:
                            layout.showSchedules = true;
                            layout.showEvents = true;
                            layout.showEventIcons = true;
                            layout.dateOnly = false;
                            break;

                        case EXCLUDE_SCHEDULE:
                            layout.showSchedules = false;
                            layout.showEvents = false;
                            layout.showEventIcons = false;
                            layout.dateOnly = true;
                            break;
                    }
                }
                if(settings.containsKey("display_alpha")) {
                    try {
                        // The stored alpha is a percentage. Example: 60 gives backgroundAlpha
                        // round(153.0) = 153, and cellAlpha is min(255 - 102/2 + 32, 255) = 236
                        // with integer division. A value of 100 gives 255 for both, and 0 gives 0
                        // for both. Text that is not a number leaves both alphas unchanged.
                        int alpha = Integer.valueOf(settings.get("display_alpha"));
                        layout.backgroundAlpha = Math.round(alpha * 255f / 100f);
                        layout.cellAlpha = layout.backgroundAlpha <= 0 ? 0 : Math.min(255 - (255 - layout.backgroundAlpha) / 2 + 32, 255);
                    } catch(NumberFormatException e) {
                    }
                }

                // 描画
                MonthPainter painter = new MonthPainter(this, yearMonth, eventManager.getRefillManager());
                // The background image is drawn after the header and footer but before the body,
                // so cells paint over it. An interruption ends painting for this widget early, but
                // the partial bitmap is still framed and pushed.
                try {
                    painter.expandEventCacheToMemory(layout, false);
                    painter.drawHeader(canvas, layout);
                    painter.drawFooter(canvas, layout);

                    // 画像描画
                    drawBackgroundImage(canvas, layout);

                    painter.drawBody(canvas, layout);

                } catch (InterruptedException e) {
                }

                // 外枠描画
                canvas.save();
                try {
                    // The DIFFERENCE clip excludes the inner rectangle, so the rounded rectangle
                    // only fills the 3 dp border band with the header colour. The pre-decrement of
                    // w and h makes the rectangle end on the last pixel, and neither value is used
                    // afterwards.
                    canvas.clipRect(marginX, marginY, w - marginX, h - marginY, Region.Op.DIFFERENCE);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(layout.applyAlpha(layout.colorSet.calendar_header_back_color));
                    canvas.drawRoundRect(new RectF(0, 0, --w, --h), marginX, marginY, paint);
                } finally {
                    canvas.restore();
                }

                // マーク描画
                try {
                    // Marks are drawn last, so they sit on top of both the body and the frame.
                    painter.drawMark(canvas, layout);
                } catch (InterruptedException e) {
                }

                // 適用
                views.setImageViewBitmap(R.id.image, bm);
                views.setOnClickPendingIntent(R.id.image, QuatefenWidgetProvider.getSettingsPendingIntent(this, widgetId));
                applyWidgetStyle(views, widgetId, layout.colorSet);
                views.setOnClickPendingIntent(R.id.setting, createSettingPendingIntent(this, widgetId));
                manager.updateAppWidget(widgetId, views);

            }
            return true;
        }

        /**
         * The theme's Y image is chosen by default, and the X image replaces it only when the
         * layout is wider than tall and an X image exists. The image is loaded through
         * BitmapCache, bounded by the screen long side in both dimensions. It is scaled to cover
         * the whole cell grid and positioned by its alignment flags. It is then clipped to the
         * grid and drawn at the layout's background alpha.
         */
        private void drawBackgroundImage(Canvas canvas, CalendarLayout tmpLayout) {
            ThemeSource theme = getSettings();
            LongImages images = theme.getTextStyle();

            FontResource image = images == null ? null : images.getYLong();
            if (tmpLayout.viewWidth > tmpLayout.viewHeight) {
                if (images != null && images.getXLong() != null) {
                    image = images.getXLong();
                }
            }
            ImageRequest request = image == null ? null : ImageRequest.fromFile(
                    image.getFile(), theme.getScreenLongSide(), theme.getScreenLongSide());
            if (request != null) {
                Bitmap bmp = null;
                try {
                    bmp = BitmapCache.getInstance().loadScaledBitmapFromGroup(request, 1.0f, Bitmap.Config.RGB_565);
                    if (bmp != null && !bmp.isRecycled()) {
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                        Matrix matrix = new Matrix();
                        paint.setAlpha(tmpLayout.backgroundAlpha);
                        matrix.reset();
                        int gridLeft;
                        int gridTop;
                        float realWidth = tmpLayout.getColumnCount() * tmpLayout.cellWidth;
                        float realHeight = tmpLayout.getRowCount() * tmpLayout.cellHeight;
                        // Taking the larger ratio covers the grid, and the overflow is cropped.
                        // Example: a 700x600 grid and a 1000x1000 bitmap give a scale of 0.7 and a
                        // 700x700 crop. Top alignment places it at the grid top, bottom alignment
                        // 100 px above it, and centre alignment 50 px above it.
                        float scale = Math.max(realWidth / bmp.getWidth(), realHeight / bmp.getHeight());
                        int cropWidth = Math.round(bmp.getWidth() * scale);
                        int cropHeight = Math.round(bmp.getHeight() * scale);
                        matrix.postScale(scale, scale);

                        // 基準位置を指定する
                        gridLeft = Math.round(tmpLayout.getCellLeft(0.0f));
                        gridTop = Math.round(tmpLayout.getCellTop(new Point2(0, 0)));
                        // With alignment unset, or no matching flag on an axis, the image stays
                        // anchored at the grid's top-left. isAlignCenter is checked on both axes,
                        // so one flag centres both directions unless another flag for an axis is
                        // checked first.
                        if (!image.isAlignUnset()) {
                            if (image.isAlignLeft()) {
                                gridLeft = Math.round(tmpLayout.getCellLeft(0.0f));
                            } else if (image.isAlignRight()) {
                                gridLeft = Math.round(tmpLayout.getCellLeft(0.0f) + realWidth - cropWidth);
                            } else if (image.isAlignCenter()) {
                                gridLeft = Math.round(tmpLayout.getCellLeft(0.0f) + (realWidth - cropWidth) / 2);
                            }
                            if (image.isAlignTop()) {
                                gridTop = Math.round(tmpLayout.getCellTop(new Point2(0, 0)));
                            } else if (image.isAlignBottom()) {
                                gridTop = Math.round(tmpLayout.getCellTop(new Point2(0, 0)) + realHeight - cropHeight);
                            } else if (image.isAlignCenter()) {
                                gridTop = Math.round(tmpLayout.getCellTop(new Point2(0, 0)) + (realHeight - cropHeight) / 2);
                            }
                        }

                        canvas.save();
                        try {
                            // The clip is the grid rectangle, so any part of the scaled image that
                            // extends past the cells is hidden. The save and restore keep the clip
                            // from affecting later drawing.
                            canvas.clipRect(tmpLayout.getCellLeft(0.0f), tmpLayout.getCellTop(new Point2(0, 0)),
                                    tmpLayout.getCellLeft(0.0f) + Math.round(tmpLayout.getColumnCount() * tmpLayout.cellWidth), tmpLayout.getCellTop(new Point2(0, 0)) + Math.round(tmpLayout.getRowCount() * tmpLayout.cellHeight));
                            // The translation is applied after the scale, so gridLeft and gridTop
                            // are in canvas pixels and not in bitmap pixels.
                            matrix.postTranslate(gridLeft, gridTop);
                            canvas.drawBitmap(bmp, matrix, paint);
                        } finally {
                            canvas.restore();
                        }
                    }
                } finally {
                    // The loaded bitmap is recycled once drawing finishes, even if drawing throws.
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
        }
    }
}
