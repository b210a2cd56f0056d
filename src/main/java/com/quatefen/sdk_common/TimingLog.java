/*
 * Logs timing lines under the TLOG tag. Each line gives the milliseconds since a start mark, the
 * time since an interval mark when one is set, and the calling source location. All state is
 * static, so every caller shares one start time and one interval mark. Each log call made without
 * an explicit start moves the interval mark to its own time.
 */
package com.quatefen.sdk_common;

import android.text.TextUtils;
import android.util.Log;

/**
 * Lapタイマーログ出力ユーティリティ
 */
public class TimingLog {
    /**
     * Null until markInterval or a log call sets it; while it is null, logTotal and logMessage
     * lines carry no interval part.
     */
    private static Long intervalStart;
    /**
     * Set when the class loads, so totals count from the first use of the class until resetStart
     * is called.
     */
    private static long startTime = System.currentTimeMillis();

    /**
     * タイマーをリセットする。
     */
    public static void resetStart() {
        startTime = System.currentTimeMillis();
    }

    /**
     * 時間CALCインターバル計測を開始する。
     */
    public static void markInterval() {
        intervalStart = System.currentTimeMillis();
    }

    /**
     * 開始時間からの時間を出力する。
     * 開始後にインターバル計測が行われていた場合、さらにそのインターバル時間を出力する。
     */
    public static void logTotal() {
        writeLog("", 0, null);
    }

    /**
     * 指定時間をもとにしたインターバル時間を出力する。
     * @param localStart 計測起点時間
     */
    public static void logInterval(long localStart) {
        writeLog("", 0, localStart);
    }

    /**
     * 時間とともにコメントを出力する。
     * @param message コメント
     */
    public static void logMessage(String message) {
        writeLog(message, 0, null);
    }

    /**
     * 時間と呼び出し元を出力する。
     * @param message コメント
     */
    public static void logMessageWithCaller(String message) {
        writeLog(message, 2, null);
    }

    /**
     * ログを出力する。
     * @param message コメント
     * @param peelLevel 出力する呼び出し元の段数
     * @param localStart 計測起点時間（null の場合は前回の出力時間）
     */
    private static void writeLog(String message, int peelLevel, Long localStart) {
        //計測起点の時間
        Long base = localStart != null ? localStart : (intervalStart != null ? intervalStart : null);

        //出力時（現在）の時間
        long endTime = System.currentTimeMillis();

        //ログ整形
        String msg = "total:" + (endTime - startTime);
        if (base != null) {
            msg += " interval:" + (endTime - base);
        }

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Fixed index 4 is taken as the code that called the public log method; routing writeLog
        // through any extra layer shifts which frame is printed.
        msg += " " + formatFrame(trace[4]);

        if (peelLevel > 0) {
            for (int i = 0; i < peelLevel; i++) {
                // Appends frames further up the stack; if the stack has fewer than 5 plus
                // peelLevel frames, this index throws.
                msg += "(" + formatFrame(trace[5+i]) + ")";
            }
        }

        if (!TextUtils.isEmpty(message)) {
            msg += " : " + message;
        }

        Log.v("TLOG", msg);

        // Example: start 1000, markInterval at 1500, logTotal at 1800 prints total:800
        // interval:300, then the mark becomes 1800; logInterval leaves the mark alone.
        if (localStart == null) {
            //起点指定がない場合は今回の時間を次回の起点とする
            intervalStart = endTime;
        }
    }

    /**
     * スタックトレース情報を整形する。
     * @param frame スタックトレース情報
     * @return 整形された文字列
     */
    private static String formatFrame(StackTraceElement frame) {
        String className = frame.getClassName();
        String methodName = frame.getMethodName();
        int line = frame.getLineNumber();
        return className.substring(className.lastIndexOf('.') + 1) + "#" + methodName + " line:" + line;
    }
}
