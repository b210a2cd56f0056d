/*
 * Renders an event row with a completion checkbox on top of EventItemRenderer's binding, and
 * toggles the stored completion flag when the box is tapped. bindView fills the holder made by
 * createHolder and initViews, shows the current flag and strikes through a completed title. It
 * keeps the box disabled until a one-thread executor has checked edit permission and posted the
 * answer back to the main thread. A tap, or a button of a dialog using this listener, leads to
 * updateCompleted, which writes the negated flag in an AsyncTask and then broadcasts a change or
 * shows an error. The event field is what the dialog callbacks act on, and onDismiss clears it.
 */
package com.quatefen.open.eventlist2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.RepeatScheduleHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.dialog.QuatefenAlertDialog;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 予定アイテムの描画用アダプターです。
 */
public class CompletedEventItemBinder extends EventItemRenderer implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener {

    /** 非同期処理実行スレッド */
    private final ExecutorService executor;
    /** ログ識別子 */
    private static final String logTag = "f";
    /** UI更新用ハンドラ */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 編集中のイベント */
    private EventData event;

    /**
     * コンストラクタ
     */
    public CompletedEventItemBinder() {
        // スレッドプール初期化
        executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            // Each worker thread of the one-thread pool is named from the log tag plus
            // ":completed" and runs just below normal priority, so permission checks run one after
            // another without competing with the UI thread.
            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = new Thread(r, logTag + ":completed");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                // This handler only logs, and only when debugEnabled is set.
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
    protected EventItemHolder createHolder() {
        return new CompletedViewHolder();
    }

    /**
     * サブクラスでのView取得処理を差し替えます。
     * @param v View
     * @param holder ViewHolder
     */
    @Override
    protected void initViews(View v, EventItemHolder holder) {
        super.initViews(v, holder);
        // Only the completed-row holder has a checkbox; any other holder type keeps just the
        // fields set by the superclass.
        if(holder instanceof CompletedViewHolder) {
            ((CompletedViewHolder)holder).checkBox = (JCheckBox)v.findViewById(R.id.completed);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle extra, BaseEntity entity, View view, CalendarColorSet colorSet, LongLongPair target) {
        // Entities that are not EventData are left untouched, so the row keeps whatever it showed
        // before.
        if (entity instanceof EventData) {
            EventData event = (EventData)entity;
            super.bindView(context, inflater, extra, event, view, colorSet, target);
            // The holder is read back from the tag stored when the view was created; if it is not
            // a CompletedViewHolder, only the superclass binding is applied.
            Object tag = view.getTag(R.id.vtag_view_holder);
            if(tag instanceof CompletedViewHolder) {
                final CompletedViewHolder holder = (CompletedViewHolder)tag;
                // Storing the event on the checkbox lets onClick find it, and lets the background
                // check tell whether the row has since been rebound to another event.
                holder.checkBox.setTag(R.id.vtag_item, event);
                holder.checkBox.setVisibility(View.VISIBLE);
                // A null complete flag counts as not completed.
                holder.checkBox.setChecked(event.complete != null && event.complete.booleanValue());
                holder.checkBox.setOnClickListener(this);
                // The box stays disabled until the permission check below answers, so a tap cannot
                // reach updateCompleted before edit rights are known.
                holder.checkBox.setEnabled(false);
                // Weak references keep queued work from holding the context or a recycled view
                // alive; if the context is gone when the task runs, the check is dropped and the
                // box stays disabled.
                final WeakReference<Context> contextRef = new WeakReference<Context>(context);
                final WeakReference<JCheckBox> checkBoxRef = new WeakReference<JCheckBox>(holder.checkBox);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Context context = contextRef.get();
                        if(context == null) return;
                        // Permission is derived from the event's calendar, looked up by type and
                        // id, together with a ViewEvent copy of the event; canEdit decides the
                        // enabled state.
                        ViewCalendar cal = ViewCalendar.find(context, event.calendarType, event.calendarId);
                        ViewEvent viewEvent = new ViewEvent();
                        viewEvent.copyFrom(event);
                        final boolean enabled = ActivityUtils.eventPermissionsFor(context, cal, viewEvent).canEdit();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                JCheckBox checkBox = checkBoxRef.get();
                                // The identity comparison skips the update when the view was
                                // rebound to a different event while the check ran, so a stale
                                // answer cannot enable another event's box.
                                if(checkBox != null && checkBox.getTag(R.id.vtag_item) == event) {
                                    checkBox.setEnabled(enabled);
                                }
                            }
                        });
                    }
                });

                // The strike-through flag is set or cleared on every bind; a recycled row would
                // otherwise keep the flag from its previous event.
                TextPaint paint = holder.title.getPaint();
                paint.setAntiAlias(true);
                if(event.complete != null && event.complete) {
                    paint.setFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    paint.setFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        switch (v != null ? v.getId() : -1) {
            case R.id.completed: {
                Object tag = v.getTag(R.id.vtag_item);
                if(tag instanceof EventData) {
                    if(v instanceof CheckBox) {
                        // トグルを戻す
                        CheckBox checkBox = (CheckBox)v;
                        // The click has already flipped the box; flipping it back keeps the
                        // display on the stored value, and the new value is only requested through
                        // updateCompleted.
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                    EventData src = (EventData)tag;
                    // An empty recurrence marks a single event and passes no scope; a recurring
                    // event uses the SELECTED scope. Either way the flag is negated: complete null
                    // or false becomes true, true becomes false.
                    if (TextUtils.isEmpty(src.recurrence)) {
                        // 単独イベント
                        updateCompleted(v.getContext(), src, !(src.complete != null && src.complete.booleanValue()), null);
                    } else {
                        // 繰り返し代表イベント
                        RepeatScheduleHelper.RepeatScope scope = RepeatScheduleHelper.RepeatScope.SELECTED;
                        updateCompleted(v.getContext(), src, !(src.complete != null && src.complete.booleanValue()), scope);
                    }
                }
                break;
            }

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Neutral and negative buttons do nothing; positive updates a single event with no scope;
        // any other value is turned into a repeat scope by RepeatScope.valueOfSelf.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE: {
                // 何もしない
                break;
            }
            case DialogInterface.BUTTON_POSITIVE: {
                // 単独イベント(繰り返しではない)
                if (!(dialog instanceof Dialog) || event == null) {
                    break;
                }
                updateCompleted(((Dialog)dialog).getContext(), event, !(event.complete != null && event.complete.booleanValue()), null);
                break;
            }
            default: {
                // 繰り返し代表イベント
                if (!(dialog instanceof Dialog) || event == null) {
                    break;
                }
                dialog.dismiss();
                RepeatScheduleHelper.RepeatScope scope = RepeatScheduleHelper.RepeatScope.valueOfSelf(which);
                updateCompleted(((Dialog)dialog).getContext(), event, !(event.complete != null && event.complete.booleanValue()), scope);
                break;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the field ends the dialog session, so a later button callback finds no event
        // and does nothing.
        this.event = null;
    }

    /**
     * イベントのCompleteフラグを更新します。
     * @param context Context
     * @param src イベント
     * @param completed 完了とするか
     * @param repeatScope 繰り返し予定の対象範囲
     */
    private void updateCompleted(Context context, EventData src, final boolean completed, final RepeatScheduleHelper.RepeatScope repeatScope) {
        // Only a weak reference to the context crosses the background step; if it is gone before
        // the write, the write is skipped, and if it is gone afterwards no feedback is shown.
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                Context context = contextRef.get();
                if(context == null) {
                    return null;
                }
                // The write goes through createLocalException with the application context; a
                // non-null Long means success, while null, from a lost context or any exception,
                // is treated as failure.
                try {
                    // 完了フラグを更新する
                    return RepeatScheduleHelper.createLocalException(context.getApplicationContext(), src, completed, repeatScope);
                } catch (Exception e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(logTag, "Failed to modify complete.", e);
                    }
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                Context context = contextRef.get();
                if(context == null) {
                    return;
                }
                // A null result shows a themed error dialog naming the task item; a non-null one
                // broadcasts the event-changed action so listeners can reload.
                if (result == null) {
                    // 登録に失敗
                    new QuatefenAlertDialog.ThemedAlertDialogBuilder(context)
                            .setTitleText(R.string.error)
                            .setMessageText(context.getString(R.string.events__error_update_event, context.getString(R.string.task)))
                            .addPositiveButton(R.string.ok, null)
                            .create()
                            .show();
                } else {
                    QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.EVENT_CHANGED"));
                }
            }
        }.execute();
    }

    /**
     * 予定アイテムViewHolder
     */
    protected class CompletedViewHolder extends EventItemHolder {
        /**
         * Set by initViews from the row's completed view; bindView dereferences it without a null
         * check.
         */
        JCheckBox checkBox;
    }
}
