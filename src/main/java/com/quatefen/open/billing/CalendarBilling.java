/*
 * Installs and uninstalls a calendar-theme product described by a ProductDto, handing file work to
 * a CalendarThemeDownloader built lazily from the product's calendar. install optionally restores
 * earlier content, subscribes the calendar, waits for its download and schedules a sync, then
 * records the purchase. uninstall runs a fixed sequence of cleanup steps, keeping the first
 * failure and throwing it at the end so later steps still run. Both hold the
 * ProductContentTask.class lock, which ProductBilling also takes, so no two of these installs or
 * uninstalls run at once.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.PurchaseProductHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ContentSource;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BatchBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * カレンダーテーマの購入処理
 */
public class CalendarBilling extends ProductContentTask {

    /**
     * Created on first use by getCalendarContent and then kept for the life of this task; later
     * changes to the product's calendarId are not picked up.
     */
    private CalendarThemeDownloader calendarContent = null;

    public CalendarBilling(ProductDto product) {
        super(product);
    }

    /**
     * Double-checked creation under the CalendarBilling.class lock, which is separate from the
     * lock install and uninstall hold. Without a product or calendarId it wraps new
     * Calendar(false) instead of a looked-up calendar. resolveTargetFile validates both first, but
     * performDownload calls this without those checks.
     */
    protected CalendarThemeDownloader getCalendarContent(Context context) {
        if(calendarContent == null) {
            synchronized (CalendarBilling.class) {
                if(calendarContent == null) {
                    ProductDto product = getProduct();
                    QuatefenContract.Calendar calendar = product != null && !TextUtils.isEmpty(product.calendarId) ? CalendarRepository.findCalendar(context, product.calendarId) : new QuatefenContract.Calendar(false);
                    calendarContent = new CalendarThemeDownloader(calendar);
                }
            }
        }
        return calendarContent;
    }

    @Override
    protected File resolveTargetFile(Context context) throws ContentDownloader.DownloadException {
        ProductDto product = getProduct();
        if(product == null) {
            throw new ContentDownloader.DownloadException("Do not exist product informations.");
        }
        if(TextUtils.isEmpty(product.calendarId)) {
            throw new ContentDownloader.DownloadException("Missing calendar id.");
        }

        return getCalendarContent(context).resolveTargetFile(context);
    }

    @Override
    protected void install(Context context) throws ContentDownloader.DownloadException, IOException, URISyntaxException {
        synchronized (ProductContentTask.class) {
            ProductDto product = getProduct();
            if(product == null) {
                throw new ContentDownloader.DownloadException("Do not exist product informations.");
            }
            if(TextUtils.isEmpty(product.calendarId)) {
                throw new ContentDownloader.DownloadException("Missing calendar id.");
            }
            // A non-empty saveInfo means content was saved earlier. The old files are cleared
            // before restoring from the local archive (local = true), so stale files do not mix
            // with restored ones.
            if(!TextUtils.isEmpty(product.saveInfo)) {
                //前回コンテンツの削除
                clearContent(context);

                //アーカイブからの復元
                performDownload(context, true);
            }

            //カレンダーの購読登録
            Long token = CalendarRepository.subscribeCalendar(context, product.calendarId, product.productId);
            // A null token means no subscription was created; stopping here keeps a purchase
            // record from being saved for an unsubscribed calendar.
            if(token == null) {
                throw new ContentDownloader.DownloadException("Failed to subscribe calendar.");
            }
            //購読したカレンダーのダウンロードと同期の予約
            try {
                // Waits up to the default cloud read timeout for the subscribed calendar to
                // download. A TimeoutException becomes a DownloadException, still before the
                // purchase is recorded.
                SyncScheduler.downloadSubscribedCalendar(context, token, AppBuildConfig.cloudServiceDefaultReadTimeout);
                SyncScheduler.scheduleSyncSoon(context);
            } catch (TimeoutException te) {
                throw new ContentDownloader.DownloadException("Failed to download for subscribed calendar.", te);
            }

            //購入情報のDB登録
            Long record = PurchaseProductHelper.savePurchaseProduct(context, product);
            // The purchase record is written last, so it exists only once restore, subscription
            // and download have all succeeded.
            if(record == null) {
                throw new ContentDownloader.DownloadException("Failed to register product.");
            }
        }
    }

    @Override
    public void performDownload(Context context, boolean local) throws ContentDownloader.DownloadException, IOException, URISyntaxException {
        // Delegates entirely to the downloader; install passes local = true here to restore from
        // the archive.
        getCalendarContent(context).performDownload(context, local);
    }

    @Override
    protected void uninstall(Context context) throws ContentDownloader.DownloadException, IOException {
        synchronized (ProductContentTask.class) {
            ProductDto product = getProduct();
            if(product == null) {
                throw new ContentDownloader.DownloadException("Do not exist product informations.");
            }

            //全体設定情報の退避
            CalendarId activeCalendarId = GeneralSettings.getInstance().getActiveCalendarId();

            //最初に発生したエラーを保持し、最後に送出する
            ContentDownloader.DownloadException exception = null;

            //対象カレンダーの読み込み
            QuatefenContract.Calendar calendar;
            // If the calendar cannot be read, calendar stays null and the theme-setting, reset and
            // icon steps are skipped. File deletion, unsubscription and purchase cleanup still
            // run.
            try {
                calendar = CalendarRepository.findCalendar(context, product.calendarId);
            } catch (Throwable t) {
                calendar = null;
                exception = new ContentDownloader.DownloadException("Failed to read calendar.", t);
            }

            //DL済みの本体の削除
            try {
                // Each step from here records its error only if none was recorded earlier, so the
                // exception finally thrown names the first failure.
                FileUtil.deleteRecursively(resolveTargetFile(context));
            } catch (Throwable t) {
                if(exception == null) {
                    exception = new ContentDownloader.DownloadException("Failed to content delete.", t);
                }
            }

            //このカレンダーに対するテーマ設定を削除
            if(calendar != null) {
                try {
                    ThemePreferences.getInstance().deleteSettingsFor(new CalendarId(calendar));
                } catch (Throwable t) {
                    if (exception == null) {
                        exception = new ContentDownloader.DownloadException("Failed to delete design setting.", t);
                    }
                }
            }

            //現在のテーマ設定を戻す
            boolean resetting = false;
            // activeCalendarId was captured before any step changed settings, so this compares
            // against the calendar that was active when uninstall began.
            try {
                // Reset only when the active calendar is a Quatefen-type calendar whose value equals
                // this calendar's rowId. applyCalendar(null) then drops the active calendar.
                if(activeCalendarId != null && activeCalendarId.isQuatefenType() && calendar != null && calendar.rowId.equals(activeCalendarId.calendarValue)) {
                    //設定を戻す
                    QuatefenApplication.getInstance().applyCalendar((CalendarId) null);
                    // Remembered so the full-refresh broadcast goes out only after every later
                    // cleanup step has run.
                    resetting = true;
                }
            } catch (Throwable t) {
                if(exception == null) {
                    exception = new ContentDownloader.DownloadException("Failed to reset design.", t);
                }
            }

            //アイコンの削除
            try {
                if(calendar != null) {
                    BatchBuilder merge = DaoManager.newBatch();
                    // Removes icon history entries for this calendar, matched by the CALENDAR
                    // source type and the calendar's rowId as pack id.
                    merge.addClassWhere(InternalContract.IconHistory.class, "icon_type =? AND pack_id =?", new String[]{ContentSource.CALENDAR.value(), String.valueOf(calendar.rowId)});
                    merge.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
                }
            } catch (Throwable t) {
                if(exception == null) {
                    exception = new ContentDownloader.DownloadException("Failed to delete Icon and IconHistory.", t);
                }
            }

            //カレンダーの購読解除
            try {
                // A null token skips the download wait, but a sync is still scheduled.
                Long token = CalendarRepository.unsubscribeCalendar(context, product.calendarId, product.productId);
                if (token != null) {
                    SyncScheduler.downloadSubscribedCalendar(context, token, AppBuildConfig.cloudServiceDefaultReadTimeout);
                }
                SyncScheduler.scheduleSyncSoon(context);
            } catch (Throwable t) {
                // Unlike the other steps, a failure here throws at once. It replaces any recorded
                // error and skips the purchase-information step and the refresh broadcast.
                throw new ContentDownloader.DownloadException("Failed to delete calendar subscription.", t);
            }

            //購入情報の削除
            try {
                // Free products lose their record; paid ones keep it, with autoRenew set to true
                // and touch() called before updateCacheState writes it.
                if (PaymentType.FREE.equals(product.billingType)) {
                    //無料の場合は、購入情報を削除
                    PurchaseProductHelper.deleteProduct(context, product.productId);
                } else {
                    //無料以外はアンインストール済みとして購入情報を更新
                    product.autoRenew = true;
                    product.touch();
                    PurchaseProductHelper.updateCacheState(context, product);
                }
            } catch (Throwable t) {
                if(exception == null) {
                    exception = new ContentDownloader.DownloadException("Failed to delete purchase information.", t);
                }
            }

            //テーマ再設定の反映
            if(resetting) {
                // Sent only when the active calendar was dropped above, after all cleanup has been
                // attempted.
                QuatefenApplication.getInstance().broadcast(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            }

            // Thrown last so one failing step does not stop the remaining ones.
            if(exception != null) {
                throw exception;
            }
        }
    }

    @Override
    public List<String> getSaveIconList(final Context context) {
        return null;
    }
}
