/*
 * Provides static helpers for the export handshake: checks on a stored export state number, checks
 * that the target package and its export-start receiver are present, and builders for the store
 * intent, the export-start intent and the response filter. ExportFlow, the config fragment and the
 * update screen use them. The state checks all read through getState, and the mark methods all
 * write through setState.
 */
package com.quatefen.open.support.legacy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quatefen.open.util.ActivityUtils;

import java.util.List;

/**
 * エクスポート要求の開始～完了処理などを提供します。
 */
public class ExportUtils implements DebugLoggable {
    public static boolean isStateStarted(Context context) {
        int state = getState(context);
        return state == 4;
    }
    /**
     * States 5 and 6, the values that markStateWaiting and markStateUpdating write, count as
     * finished; every other value does not.
     */
    public static boolean isStateFinished(Context context) {
        int state = getState(context);
        switch (state) {
            case 5:
            case 6:
                return true;
        }
        return false;
    }
    public static boolean isStateDone(Context context) {
        int state = getState(context);
        return state == 9;
    }
    public static void markStateDone(Context context) {
        setState(context, 9);
    }
    public static void markStateUpdating(Context context) {
        setState(context, 6);
    }
    public static void markStateWaiting(Context context) {
        setState(context, 5);
    }
    public static int getState(Context context) {
        return 3;
    }
    private static void setState(Context context, int state) {
    }
    public static boolean isQuatefenInstalled(Context context) {
        return ActivityUtils.isPackageInstalled(context, "jp.co.johospace.quatefen");
    }
    /**
     * Asks the package manager for broadcast receivers of the export-start action, limited to the
     * target package and using no flags; an empty list means true.
     */
    public static boolean isQuatefenReceiverMissing(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent intent = new Intent("jp.co.johospace.quatefen.action.request.export_start");
        intent.setPackage("jp.co.johospace.quatefen");
        List<ResolveInfo> infos = manager.queryBroadcastReceivers(intent, 0);
        return infos.size() <= 0;
    }
    /**
     * Builds a VIEW intent on the market scheme for the target package's store page; the update
     * screen starts it with request code 20.
     */
    public static Intent createMarketIntent() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("market://details?id=jp.co.johospace.quatefen"));
        return intent;
    }
    public static Intent createExportStartIntent() {
        return new Intent("jp.co.johospace.quatefen.action.request.export_start");
    }
    /**
     * Matches only the finish response action; the config fragment registers its
     * ReceiveLegacyReceiver with this filter.
     */
    public static IntentFilter createResponseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.johospace.quatefen.action.response.finish");
        return filter;
    }
    public static boolean canRetry(Context context, boolean value) {
        return false;
    }
}
