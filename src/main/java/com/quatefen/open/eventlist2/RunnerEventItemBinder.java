/*
 * Binds event rows through EventItemRenderer and, when the display options turn title priority
 * off, replaces the shown title with the event's alternate title. The constructor also sets up a
 * one-thread executor whose worker logs uncaught exceptions in debug builds.
 */
package com.quatefen.open.eventlist2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.pasonatquila.pasonamypage.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 予定アイテムの描画用アダプターです。
 */
public class RunnerEventItemBinder extends EventItemRenderer {

    /** 非同期処理実行スレッド */
    private final ExecutorService executor;
    /** ログ識別子 */
    private static final String logTag = "e";
    /** UI更新用ハンドラ */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * コンストラクタ
     */
    public RunnerEventItemBinder() {
        // スレッドプール初期化
        executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            // Worker threads are named from the log tag plus ":running", run below normal
            // priority, and get a crash handler attached after the logging handler.
            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = new Thread(r, logTag + ":running");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.e(logTag, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), e);
                        }
                    }
                });
                AppUtils.attachCrashHandler(thread);
                return thread;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle extra, BaseEntity entity, View view, CalendarColorSet colorSet, LongLongPair target) {
        // Entities that are not EventData are ignored entirely, including the base binding.
        if (entity instanceof EventData) {
            EventData event = (EventData)entity;
            super.bindView(context, inflater, extra, event, view, colorSet, target);

            // RUNNER_PRIORIZE_TITLE defaults to true, so without that option the base title stays;
            // only an explicit false lets altTitle take over.
            if (extra.getBoolean(EventViewRenderer.EventDisplayOption.RUNNER_PRIORIZE_TITLE.name(), true)) {
                return;
            }

            Object tag = view.getTag(R.id.vtag_view_holder);
            if (tag instanceof EventItemHolder) {
                EventItemHolder holder = (EventItemHolder) tag;

                // An empty altTitle leaves the title set by the base binding in place, so this
                // step cannot blank the title.
                if (!TextUtils.isEmpty(event.altTitle)) {
                    holder.title.setText(event.altTitle);
                }
            }
        }
    }
}
