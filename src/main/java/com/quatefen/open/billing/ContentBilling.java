/*
 * Handles paid background, icon set, theme and calendar products as a singleton ProductHandler.
 * For install, uninstall and expiry it picks a ProductContentTask: CalendarBilling for CALENDAR
 * products and ProductBilling for every other type. It then runs that task's install or uninstall.
 * Any exception from the task is logged in debug builds and rethrown as a
 * ProductOperationException carrying the product id. The two helper checks test content types for
 * calendar and theme products separately from accepts.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.market.ProductContentType;

/**
 * 有料コンテンツ
 */
public class ContentBilling implements ProductHandler {
    /** ロガー */
    private static final String TAG = ContentBilling.class.getSimpleName();

    /**
     * シングルトンホルダ
     */
    private static class ContentBillingHolder {
        /** シングルトン */
        private static final ContentBilling INSTANCE = new ContentBilling();
    }

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static ContentBilling getInstance() {
        // The nested holder class is loaded, and the single instance built, only on the first call
        // here; Java class initialization makes that creation happen once across threads.
        return ContentBillingHolder.INSTANCE;
    }

    /**
     * コンストラクタ
     */
    private ContentBilling() {
    }

    @Override
    public boolean accepts(Context context, String productId, ProductDto product) {
        // A null product is rejected; otherwise only the BG, ICONSET, THEME and CALENDAR content
        // types are handled here.
        if (product == null) {
            return false;
        }
        ProductContentType contentType = product.contentType;
        return
                   ProductContentType.BG.equals(contentType)
                || ProductContentType.ICONSET.equals(contentType)
                || ProductContentType.THEME.equals(contentType)
                || ProductContentType.CALENDAR.equals(contentType);
    }

    @Override
    public void onInstall(Context context, String productId, ProductDto product, BillingObserver observer) throws ProductOperationException {
        ProductContentTask task = null;
        // CALENDAR products get CalendarBilling; every other type falls back to ProductBilling
        // below. product must be non-null here because its contentType is read directly.
        if (ProductContentType.CALENDAR.equals(product.contentType)) {
            task = new CalendarBilling(product);
        }
        if (task == null) {
            // その他シンプルなプロダクト
            task = new ProductBilling(product);
        }
        try {
            task.install(context);
        } catch (Exception ex) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Failed to setup product.", ex);
            }
            // Any failure of the task, checked or unchecked, becomes a ProductOperationException
            // with false as the second argument for setup; the two cleanup paths below pass true.
            throw new ProductOperationException(productId, false, "Failed to setup product.", ex);
        }
    }

    @Override
    public void onUninstall(Context context, String productId, ProductDto product, BillingObserver observer) throws ProductOperationException {
        ProductContentTask task = null;
        if (ProductContentType.CALENDAR.equals(product.contentType)) {
            task = new CalendarBilling(product);
        }
        if (task == null) {
            // その他シンプルなプロダクト
            task = new ProductBilling(product);
        }
        try {
            task.uninstall(context);
        } catch (Exception ex) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Failed to cleanup product.", ex);
            }
            throw new ProductOperationException(productId, true, "Failed to cleanup product.", ex);
        }
    }

    @Override
    public void onExpire(Context context, String productId, ProductDto product, BillingObserver observer) throws ProductOperationException {
        ProductContentTask task = null;
        if (ProductContentType.CALENDAR.equals(product.contentType)) {
            task = new CalendarBilling(product);
        }
        if (task == null) {
            // その他シンプルなプロダクト
            task = new ProductBilling(product);
        }
        try {
            // Expiry runs the same uninstall as onUninstall and differs only in the log and
            // exception messages.
            task.uninstall(context);
        } catch (Exception ex) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Failed to cleanup expired product.", ex);
            }
            throw new ProductOperationException(productId, true, "Failed to cleanup expired product.", ex);
        }
    }

    /**
     * カレンダーコンテンツか？
     * @param context Context
     * @param product 確認するコンテンツ情報
     * @return カレンダーコンテンツの場合true
     */
    public boolean isCalendarProduct(Context context, final ProductDto product) {
        if (product == null) {
            return false;
        }
        if (!ValueUtils.containsAny(product.contentType, ProductContentType.CALENDAR)) {
            return false;
        }
        return true;
    }

    /**
     * テーマコンテンツか？
     * @param context Context
     * @param product 確認するコンテンツ情報
     * @return テーマコンテンツの場合true
     */
    public boolean isThemeProduct(Context context, final ProductDto product) {
        if (product == null) {
            return false;
        }
        // Unlike accepts, this set includes BG_ICONSET and leaves out ICONSET, so an ICONSET
        // product is accepted but not reported as a theme.
        if (!ValueUtils.containsAny(product.contentType, ProductContentType.THEME, ProductContentType.BG, ProductContentType.BG_ICONSET)) {
            return false;
        }
        return true;
    }
}
