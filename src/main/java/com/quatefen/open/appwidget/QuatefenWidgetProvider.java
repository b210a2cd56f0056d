/*
 * Base provider that the widget providers such as the list provider extend. It forwards most
 * callbacks to AppWidgetProvider and removes each deleted widget's stored settings through a
 * content URI. It also offers two static helpers: getSettingsPendingIntent opens MainActivity, and
 * getDisplaySize returns the screen size that the list widget uses to cap its bitmap.
 */
package com.quatefen.open.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.quatefen.open.MainActivity;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.sdk_common.AppBuildConfig;

/**
 * QuatefenWidget共通Provider
 */
public abstract class QuatefenWidgetProvider extends AppWidgetProvider {
    /**
     *
     * @see AppWidgetProvider#onEnabled(Context)
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

    }

    /**
     *
     * @see AppWidgetProvider#onDisabled(Context)
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     *
     * @see AppWidgetProvider#onUpdate(Context, AppWidgetManager, int[])
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     *
     * @see AppWidgetProvider#onDeleted(Context, int[])
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Deletions are independent per widget: a failure on one id is logged only in debug builds
        // and the loop continues with the next id; a null array does nothing.
        super.onDeleted(context, appWidgetIds);
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                try {
                    // ウィジェット設定を削除する
                    Uri uri = QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.DELETE, appWidgetId, null);
                    context.getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    if (AppBuildConfig.DEBUG) {
                        Log.e(getClass().getSimpleName(), "Failed to delete widget settings. (appWidgetId=" + appWidgetId + ")");
                    }
                }
            }
        }
    }

    /**
     *
     * @see AppWidgetProvider#onAppWidgetOptionsChanged(Context, AppWidgetManager, int, Bundle)
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     *
     * @see AppWidgetProvider#onRestored(Context, int[], int[])
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * アプリ起動用のPendingIntentを取得する
     * @param context コンテキスト
     * @param appWidgetId ウィジェット-Id
     * @return PendingIntent
     */
    protected static PendingIntent getSettingsPendingIntent(Context context, int appWidgetId) {
        // The request code is the widget id, so each widget gets its own PendingIntent for opening
        // MainActivity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, appWidgetId, intent, 0);
    }

    /**
     * 表示サイズを取得する。
     * @param context コンテキスト
     * @return Point
     */
    protected static Point getDisplaySize(Context context) {
        // Tries the full physical size by reflection, using getRealSize on API 17 and later or
        // getRawWidth/getRawHeight on 13 to 16. If reflection throws, or on older levels, it falls
        // back to getWidth/getHeight, which can leave out system decorations. It returns null only
        // when there is no window manager or the fallback itself throws.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return null;
        }
        try {
            Display display = wm.getDefaultDisplay();
            try {
                if (Build.VERSION.SDK_INT >= 17) {
                    // getRealSize
                    Point size = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
                    return size;
                } else if (Build.VERSION.SDK_INT >= 13) {
                    // getRawWidth/Height
                    return new Point(
                            (Integer) Display.class.getMethod("getRawWidth").invoke(display),
                            (Integer) Display.class.getMethod("getRawHeight").invoke(display)
                    );
                }
            } catch (Throwable e) {
            }
            return new Point(display.getWidth(), display.getHeight());
        } catch (Exception e) {
            return null;
        }
    }
}
