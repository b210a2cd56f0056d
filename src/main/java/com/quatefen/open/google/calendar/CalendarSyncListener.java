/*
 * Listener that receives sync progress as an int percentage through onSyncProgress.
 */
package com.quatefen.open.google.calendar;

/**
 * 進捗通知用リスナ
 */
public interface CalendarSyncListener {
    void onSyncProgress(int percent);
}
