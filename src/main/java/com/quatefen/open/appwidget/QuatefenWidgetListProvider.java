/*
 * Runs the agenda-list home-screen widget. Provider callbacks for add, update and resize schedule
 * a WIDGET_LIST_UPDATE job on MyService with the affected widget ids under "appWidgetIds".
 * MyService then rebuilds each widget's RemoteViews from its stored settings, its current size and
 * the active theme. The list rows come from MyAdapterService, whose factory gets an intent whose
 * data URI holds that widget's day, day count, item types, alpha, text size, color set and font.
 * Taps on rows, header and container broadcast actionLaunchApplication back to this provider,
 * which opens MainActivity, while the setting button opens WidgetListConfigActivity.
 */
package com.quatefen.open.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quatefen.open.EventManager;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FirebaseAnalyticsManager;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.analytics.GoogleAnalyticsHelper;
import com.quatefen.open.appwidget.adapter.EventListRemoteViewsFactory;
import com.quatefen.open.appwidget.setting.DayPosition;
import com.quatefen.open.appwidget.setting.ItemType;
import com.quatefen.open.appwidget.setting.WeekDay;
import com.quatefen.open.appwidget.setting.WidgetSize;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.JobCompat;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.base.JobHandlerService;
import com.quatefen.sdk_common.image.ImageRequest;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.util.BitmapCache;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.pasonatquila.pasonamypage.R;

import java.util.Map;

/**
 * 予定一覧WidgetのProvider
 */
public class QuatefenWidgetListProvider extends QuatefenWidgetProvider {
    /** Action接頭辞 */
    private static final String actionPrefix = QuatefenWidgetListProvider.class.getSimpleName() + ".action.";
    /** Extra接頭辞 */
    private static final String extraPrefix = QuatefenWidgetListProvider.class.getSimpleName() + ".extra.";

    /** アプリ起動 */
    public static final String actionLaunchApplication = actionPrefix + "ACTION_LAUNCH_APPLICATION";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The base provider runs first; the costly rebuild happens later in MyService, which
        // receives every id passed here.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        JobCompat.newJobBuilder(context, MyService.class, QuatefenConstants.IntentAction.WIDGET_LIST_UPDATE.id)
                .putIntArray("appWidgetIds", appWidgetIds)
                .scheduleImmediately(context);

        // アナリティクス
        try {
            // Sends a widget_add event to three analytics services; the catch keeps an analytics
            // failure from reaching the caller after the update job is already scheduled.
            FlurryManager.getInstance().sendLogEventWithPairs("widget_add",
                    new String[][] {
                            {"widgetType", AnalyticsEnums.ViewStyle.LIST.value()}
                    });
            GoogleAnalyticsHelper.getInstance().sendLogEvent(QuatefenWidgetListProvider.class.getName(), "widget", "widget_add", null, null);
            FirebaseAnalyticsManager.getInstance().sendLogEvent(QuatefenWidgetListProvider.class.getName(), "widget", "widget_add", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 設定用のPendingIntentを取得する
     * @param context コンテキスト
     * @param appWidgetId ウィジェット-Id
     * @return PendingIntent
     */
    protected static PendingIntent getConfigPendingIntent(Context context, int appWidgetId) {
        // The widget id is both the extra and the request code, so each widget gets its own
        // PendingIntent instead of reusing one created for another widget with that widget's id.
        Intent intent = new Intent(context, WidgetListConfigActivity.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getActivity(context, appWidgetId, intent, 0);
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(16)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Schedules the same list update job, but only for the widget whose size options changed.
        JobCompat.newJobBuilder(context, MyService.class, QuatefenConstants.IntentAction.WIDGET_LIST_UPDATE.id)
                .putIntArray("appWidgetIds", new int[]{appWidgetId})
                .scheduleImmediately(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so
        // such a broadcast launches nothing.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // Only the tap action built in MyService is handled here; every other broadcast goes to
        // AppWidgetProvider, so onUpdate, onDeleted and the other callbacks still fire.
        if (actionLaunchApplication.equals(intent.getAction())) {
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // アプリを起動する
                PendingIntent pi = getSettingsPendingIntent(context, appWidgetId);
                try {
                    pi.send();
                } catch (Exception e) {
                }
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * イベント一覧を表示するWidgetのバックグラウンド処理を担当するサービス
     */
    @TargetApi(16)
    public static class MyService extends BaseWidgetService {
        /**
         * コンストラクタ
         */
        public MyService() {
            // Passes BaseWidgetService a name built as provider simple name plus "$MyService",
            // together with background thread priority.
            super(QuatefenWidgetListProvider.class.getSimpleName() + "$" + MyService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        }

        /**
         * @see android.app.Service#onCreate()
         */
        @Override
        public void onCreate() {
            super.onCreate();
            AppUtils.installCrashHandler(this);
        }

        /**
         * ウィジェットを更新する。
         */
        @Override
        protected synchronized boolean onHandleJob(JobParameters jobParameters, JobHandlerService.JobToken jobToken) {
            // アナリティクス
            try {
                // The refresh analytics event is sent once per job, not once per widget, and its
                // failure is only printed.
                GoogleAnalyticsHelper.getInstance().sendLogEvent(QuatefenWidgetListProvider.class.getName(), "widget", "widget_refresh", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every exit of this method returns true, including the early ones when there are no
            // ids, no manager, no display size or no EventManager.
            int[] appWidgetIds = null;
            // Ids come only from the job extras set by onUpdate, onAppWidgetOptionsChanged,
            // WidgetListConfigActivity or QuatefenWidgetService; without them nothing is drawn.
            if (jobParameters.getExtras() != null && jobParameters.getExtras().containsKey("appWidgetIds")) {
                appWidgetIds = jobParameters.getExtras().getIntArray("appWidgetIds");
            }
            if (appWidgetIds == null || appWidgetIds.length <= 0) {
                // ウィジェットがない場合は終了する
                return true;
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            if (appWidgetManager == null) {
                // ウィジェットがない場合は終了する
                return true;
            }
            // The screen size caps the bitmap size further down. It is null when getDisplaySize
            // finds no window service or its fallback throws.
            Point displaySize = getDisplaySize(this);
            if (displaySize == null) {
                // 画面サイズが取得できない場合は終了する
                return true;
            }

            // The widget-scope EventManager is reset and fonts are reloaded once per job, before
            // any widget is drawn, so every widget in the batch starts from the same fresh state.
            EventManager eventManager = EventManager.getInstance(EventManager.ManagerScope.WIDGET);
            if (eventManager == null) {
                return true;
            }

            // 一度クリアする
            eventManager.reset();

            // フォントを最新状態にする
            FontManager.getInstance().reload();

            if (AppBuildConfig.DEBUG) {
                Log.d("agenda_w", "start refresh. widgetIds=" + JsonUtils.toJson(appWidgetIds));
            }

            // Each widget is built on its own from its settings map; a widget whose size cannot be
            // resolved is skipped and keeps its old views.
            for (int appWidgetId : appWidgetIds) {
                // 設定を復元する
                Map<String, String> settings = loadWidgetSettings(this, appWidgetId);

                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
                Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                DimensionConverter converter = ThemeManager.getInstance().getDimensionConverter();

                // サイズを取得する
                int minWidth = appWidgetOptions == null ? -1 : appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
                int minHeight = appWidgetOptions == null ? -1: appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);
                int maxWidth = appWidgetOptions == null ? -1: appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
                int maxHeight = appWidgetOptions == null ? -1 : appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
                // The four option reads are cross-assigned. In portrait the drawn width is the
                // option MIN_WIDTH and the height is MAX_HEIGHT; in landscape the width is
                // MAX_WIDTH and the height is MIN_HEIGHT. Each falls back to the provider info
                // minimum when the option is missing or not positive, and only maxWidth and
                // minHeight are used afterwards, as width and height in dp.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // ポートレート表示
                    maxWidth = maxWidth > 0 ? maxWidth : (info == null ? -1 : info.minWidth);
                    minHeight = minHeight > 0 ? minHeight : (info == null ? -1 : info.minHeight);
                } else {
                    // ランドスケープ表示
                    maxWidth = minWidth > 0 ? minWidth : (info == null ? -1 : info.minWidth);
                    minHeight = maxHeight > 0 ? maxHeight : (info == null ? -1 : info.minHeight);
                }

                // Covers -1 coming both from missing options and from a null provider info.
                if (maxWidth <= 0 || minHeight <= 0) {
                    // 書くサイズが取得できないときは「設定なし」と判断
                    continue;
                }
                // dp to px
                int width = Math.round(converter.dpToPx(maxWidth));
                // Converts dp to px, then shrinks both sides by one factor if either exceeds the
                // screen. For example, a 1080x1920 screen and a 1200x800 px widget give scaleX
                // 0.9, scaleY 2.4 and scale 0.9, so 1080x720. A widget that fits is never
                // enlarged.
                int height = Math.round(converter.dpToPx(minHeight));
                float scaleX = ((displaySize.x * 1.0f) / width);
                float scaleY = ((displaySize.y * 1.0f) / height);
                float scale = Math.min(scaleX, scaleY);
                if (scale < 1f) {
                    width = Math.round(width * scale);
                    height = Math.round(height * scale);
                }

                if (AppBuildConfig.DEBUG) {
                    Log.d("agenda_w", "width:" + width + " height:" + height + " scaleX:" + scaleX + " scaleY:" + scaleY);
                }

                // Julian day number of today; the TOMORROW setting adds one, and any other
                // position keeps today.
                int day = QuatefenDateUtils.getTodayJulianDay();
                if (settings.containsKey("display_day")) {
                    DayPosition position = DayPosition.valueOfSelf(settings.get("display_day"));
                    switch (position) {
                        case TOMORROW:
                            // 明日を表示
                            day++;
                            break;
                    }
                }
                String colorSet = null;
                if (settings.containsKey("display_colorset")) {
                    colorSet = settings.get("display_colorset");
                }
                String font = null;
                if (settings.containsKey("display_font")) {
                    font = settings.get("display_font");
                }
                // Defaults when a setting is absent are MEDIUM text size, events only and one day;
                // colorSet and font stay null and are then left out of the adapter URI.
                int textSize = WidgetSize.MEDIUM.value();
                if (settings.containsKey("text_size")) {
                    textSize = WidgetSize.valueOfSelf(settings.get("text_size")).value();
                }
                ItemType types = ItemType.EVENT;
                if (settings.containsKey("display_types")) {
                    types = ItemType.valueOfSelf(settings.get("display_types"));
                }
                int days = WeekDay.ONE.value();
                if (settings.containsKey("display_day_count")) {
                    days = WeekDay.valueOfSelf(settings.get("display_day_count")).value();
                }
                // Holds the colors, color set and alpha values that drawBackground and
                // applyWidgetStyle read below; bindWidgetSettings fills it from the pixel size,
                // color set and font.
                CalendarLayout calendarLayout = new CalendarLayout();
                calendarLayout.widgetMode = true;
                bindWidgetSettings(this, calendarLayout, width, height, colorSet, font);
                // display_alpha is a percentage mapped to 0–255. For example, 50 gives 127.5,
                // rounded to backgroundAlpha 128, and cellAlpha = min(255 - (255-128)/2 + 32, 255)
                // = min(255-63+32, 255) = 224. A value of 100 gives 255 with cellAlpha capped at
                // 255, and 0 gives 0 for both. A non-numeric value keeps alpha at 100 and leaves
                // the layout's alpha values as bindWidgetSettings set them.
                int alpha = 100;
                if (settings.containsKey("display_alpha")) {
                    try {
                        alpha = Integer.valueOf(settings.get("display_alpha"));
                        float v = (alpha * 255.0f) / 100.0f;
                        calendarLayout.backgroundAlpha = Math.round(v);
                        calendarLayout.cellAlpha = calendarLayout.backgroundAlpha <= 0 ? 0 : Math.min(((255 - (255 - calendarLayout.backgroundAlpha) / 2)) + 32, 255);
                    } catch (NumberFormatException e) {
                    }
                }

                // ビューを構成する
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_list);

                // When events are turned off, the adapter receives a day count of 0; the task and
                // important flags still go into the URI.
                if (!types.isEvent()) {
                    // 予定を表示しない場合は日数を0とする
                    days = 0;
                }

                // Uses the pixel size computed above and the layout's backgroundAlpha, taken from
                // the alpha step or left from bindWidgetSettings.
                drawBackground(views, width, height, calendarLayout.themeColors, calendarLayout.backgroundAlpha);

                // Here we setup the intent which points to the MyAdapterService that will
                // provide the views for this collection.
                Intent intent = new Intent(this, MyAdapterService.class);
                // When intents are compared, the extras are ignored, so we need to embed the extras
                // into the data so that the extras will not be ignored.
                Uri.Builder uriBuilder = new Uri.Builder();
                // Besides the settings, the URI carries a fixed item count of 100 and, under
                // "height", a row height of 40dp in px rather than the widget height. Because the
                // widget id and settings are part of the data, two widgets or a changed setting
                // never produce equal intents.
                uriBuilder
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority("com.pasonatquila.pasonamypage.appwidget")
                        .appendPath("schedule")
                        .appendQueryParameter(AppWidgetManager.EXTRA_APPWIDGET_ID, String.valueOf(appWidgetId))
                        .appendQueryParameter("day", String.valueOf(day))
                        .appendQueryParameter("days", String.valueOf(days))
                        .appendQueryParameter("count", String.valueOf(100))
                        .appendQueryParameter("width", String.valueOf(width))
                        .appendQueryParameter("height", String.valueOf(Math.round(converter.dpToPx(40f))))
                        .appendQueryParameter("event", Boolean.toString(types.isEvent()))
                        .appendQueryParameter("task", Boolean.toString(types.isTask()))
                        .appendQueryParameter("important", Boolean.toString(types.isImportantList()))
                        .appendQueryParameter("alpha", String.valueOf(alpha))
                        .appendQueryParameter("textsize", String.valueOf(textSize));
                if (!TextUtils.isEmpty(colorSet)) {
                    uriBuilder.appendQueryParameter("colorset", colorSet);
                }
                if (!TextUtils.isEmpty(font)) {
                    uriBuilder.appendQueryParameter("font", font);
                }
                intent.setData(uriBuilder.build());
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The list's rows are produced by MyAdapterService from this intent.
                views.setRemoteAdapter(R.id.list, intent);

                // Here we setup the a pending intent template. Individuals items of a collection
                // cannot setup their own pending intents, instead, the collection as a whole can
                // setup a pending intent template, and the individual items can set a fillInIntent
                // to create unique before on an item to item basis.
                Intent launchPendingIntent = new Intent(this, QuatefenWidgetListProvider.class);
                launchPendingIntent.setAction(QuatefenWidgetListProvider.actionLaunchApplication);
                launchPendingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Putting the intent's own URI form into its data makes each widget's broadcast
                // intent distinct. With request code 0 and FLAG_UPDATE_CURRENT, all widgets would
                // otherwise share one PendingIntent whose widget id extra keeps being overwritten.
                launchPendingIntent.setData(Uri.parse(launchPendingIntent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent launchPendingIntentTemplate = PendingIntent.getBroadcast(this, 0, launchPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setPendingIntentTemplate(R.id.list, launchPendingIntentTemplate);
                // Header and container also use the template as their click intent, so a tap on
                // them ends in onReceive with actionLaunchApplication, just like a row tap.
                views.setOnClickPendingIntent(R.id.header, launchPendingIntentTemplate);
                views.setOnClickPendingIntent(R.id.container, launchPendingIntentTemplate);

                // Styling uses the color set resolved on calendarLayout for this widget.
                applyWidgetStyle(views, appWidgetId, calendarLayout.colorSet);

                // 設定
                views.setOnClickPendingIntent(R.id.setting, getConfigPendingIntent(this, appWidgetId));
                // updateAppWidget pushes the new views; notifyAppWidgetViewDataChanged then makes
                // the list's factory reload its data even when the adapter intent is unchanged.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
            }

            return true;
        }

        /**
         * 背景画像を作成する
         * @param rv Widget RemoteViews
         * @param width 画像幅
         * @param height 画像高さ
         * @param color カラーセット
         * @param alpha 背景透明度
         */
        private void drawBackground(RemoteViews rv, int width, int height, ThemeColors color, int alpha) {
            // Draws the theme's background image cropped to width x height at the given alpha.
            // When the theme sets calendarTransparency, it draws a tint of the data-list
            // background color on top. If no image is configured or it does not load, it falls
            // back to a 10x10 bitmap filled with that color at the same alpha.
            Bitmap bitmap = null;
            ThemeSource settings = getSettings();
            LongImages textStyle = settings.getTextStyle();
            FontResource font = textStyle == null ? null : textStyle.getYLong();
            // The X-long image is used only for widgets wider than tall that have one; otherwise
            // the Y-long image is used.
            if (width > height && textStyle != null && textStyle.getXLong() != null) {
                // 横長である場合は横長画像にする
                font = textStyle.getXLong();
            }
            // The file is requested bounded by the screen's long side in both directions; a null
            // font resource means there is no image, and the fallback below is used.
            ImageRequest request = font == null ? null : ImageRequest.fromFile(
                    font.getFile(),
                    settings.getScreenLongSide(),
                    settings.getScreenLongSide());
            if (request != null) {
                Bitmap src = null;
                try {
                    // The source loads as RGB_565, while the composed output is ARGB_8888 so the
                    // paint alpha can make the image translucent.
                    src = BitmapCache.getInstance().loadScaledBitmapFromGroup(
                            request,
                            1.0f,
                            Bitmap.Config.RGB_565
                            );
                    if (src != null && !src.isRecycled()) {
                        int posX = 0;
                        int posY = 0;
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Paint paint = new Paint(
                                Paint.ANTI_ALIAS_FLAG
                                | Paint.FILTER_BITMAP_FLAG
                                | Paint.DITHER_FLAG);
                        Matrix matrix = new Matrix();
                        paint.setAlpha(alpha);
                        matrix.reset();
                        // Scales by the larger ratio so the image covers the whole target. For
                        // example, a 1000x500 target over an 800x800 source gives scaleW 1.25,
                        // scaleH 0.625 and scale 1.25, a 1000x1000 image that is later clipped to
                        // 1000x500.
                        float scaleW = 1.0f * width / src.getWidth();
                        float scaleH = 1.0f * height / src.getHeight();
                        float scale = Math.max(scaleW, scaleH);
                        int scaledWidth = Math.round(src.getWidth() * scale);
                        int scaledHeight = Math.round(src.getHeight() * scale);
                        matrix.postScale(scale, scale);
                        // With no alignment set, the image stays at 0,0, so overflow is cut off at
                        // the right and bottom. Otherwise the alignment flags pick an offset per
                        // axis, and center puts half the overflow on each side.
                        if (!font.isAlignUnset()) {
                            if (font.isAlignRight()) {
                                posX = 0;
                            } else if (font.isAlignBottom()) {
                                posX = width - scaledWidth;
                            } else if (font.isAlignCenter()) {
                                posX = Math.round((bitmap.getWidth() - scaledWidth) / 2.0f);
                            }
                            if (font.isAlignLeft()) {
                                posY = 0;
                            } else if (font.isAlignTop()) {
                                posY = height - scaledHeight;
                            } else if (font.isAlignCenter()) {
                                posY = Math.round((bitmap.getHeight() - scaledHeight) / 2.0f);
                            }
                        }
                        Canvas canvas = new Canvas(bitmap);
                        // The save is matched by the restore in finally, even if drawing throws.
                        canvas.save();
                        try {
                            canvas.clipRect(0, 0, width, height);
                            matrix.postTranslate(posX, posY);
                            canvas.drawBitmap(src, matrix, paint);
                            paint.setAlpha(0);
                            // The overlay is drawn only for ThemeDescriptor themes with
                            // calendarTransparency. Its alpha is the smaller of the passed alpha
                            // and the percentage mapped to 0–255; for example, 40% gives 102.
                            if (settings.getCurrentTheme() instanceof ThemeDescriptor) {
                                CalendarStyle colorSet = ((ThemeDescriptor) settings.getCurrentTheme()).getColorSet();
                                if (colorSet != null && colorSet.calendarTransparency != null) {
                                    paint.setColor(ThemeColors.withAlpha(color.getDatalistBackColor(),
                                            Math.min(alpha, Math.round((colorSet.calendarTransparency.floatValue() * 255f / 100f)) % 256)));
                                    canvas.drawRect(0, 0, width, height, paint);
                                }
                            }
                        } finally {
                            canvas.restore();
                        }
                    }
                } finally {
                    // The source is recycled here once drawing ends, whether it succeeded or
                    // failed; only the composed bitmap is passed on.
                    if (src != null && !src.isRecycled()) {
                        // 画像はここで解放しておく
                        src.recycle();
                    }
                }
            }
            // Also reached when the image loaded as null or recycled, not only when no image is
            // configured.
            if (bitmap == null || bitmap.isRecycled()) {
                // background color
                bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                int colorcode = ThemeColors.withAlpha(color.getDatalistBackColor(), alpha);
                canvas.drawColor(colorcode);
            }
            rv.setImageViewBitmap(R.id.background, bitmap);
        }
    }

    /**
     * Binds each widget's list to an EventListRemoteViewsFactory built from the application
     * context and the adapter intent prepared in MyService, so the URI parameters reach the
     * factory.
     */
    @TargetApi(16)
    public static class MyAdapterService extends RemoteViewsService {
        /**
         * @see RemoteViewsService#onCreate()
         */
        @Override
        public void onCreate() {
            super.onCreate();
            AppUtils.installCrashHandler(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            return new EventListRemoteViewsFactory(getApplicationContext(), intent);
        }
    }
}
