/*
 * Declares a calendar host view on SelectableRefillView with layout-params, id and four listener
 * setters, and nests ValueAnimation, which moves a float from its start toward a target at a fixed
 * speed per millisecond. The end time is fixed at construction; valueAt computes the value
 * linearly from elapsed time and jumps to the target once the clock passes that end. The stopped
 * flag is only stored for callers to query.
 */
package com.quatefen.sdk_ui.view;

import android.util.Log;
import android.view.ViewGroup;

import com.quatefen.sdk_common.AppBuildConfig;

public interface CalendarHostView extends SelectableRefillView {
    /**
     * 値を一定の速度で目標値まで変化させるアニメーションのヘルパークラス
     */
    class ValueAnimation {
        private float current;
        private float target;
        private float start;
        private float speed;
        private long startTime;
        private long endTime;
        private boolean stopped;

        public ValueAnimation(float current, float target, float speed) {
            this.current = current;
            this.start = current;
            this.target = target;
            this.speed = speed;
            this.startTime = System.currentTimeMillis();
            // Duration is distance over speed, truncated to whole ms: from 0 to 100 at 0.5 per ms
            // the animation ends 200 ms after construction.
            this.endTime = startTime + (int) Math.abs((target - current) / speed);
            this.stopped = false;
        }

        public boolean isAtTarget() {
            if (current == target) {
                if (AppBuildConfig.debugEnabled) Log.d("caldraw", "c:" + current + " t:" + target);
                return true;
            }
            return false;
        }

        public float valueAt(long timeInMillis) {
            long timePast = timeInMillis - startTime;
            // Speed is added with its own sign, so a target below the start needs a negative
            // speed; start 0, speed 0.5 and 120 ms elapsed give 60.
            current = start + ((int) timePast * speed);
            if (System.currentTimeMillis() >= endTime) {
                current = target;
                if (AppBuildConfig.debugEnabled) Log.d("caldraw", "finishTime c:" + current + " t:" + target);
            }

            return current;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void stop() {
            stopped = true;
        }

        /**
         * The copy restarts timing from the current value, so its duration covers only the
         * remaining distance.
         */
        public ValueAnimation copy() {
            return new ValueAnimation(current, target, speed);
        }
    }

    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    void setOnHeaderClickedListener(SelectableRefillView.RefillMarker listener);
    void setOnCellClickedListener(SelectableRefillView.RefillSelectionListener listener);
    void setOnChangeCurrentPositionListener(SelectableRefillView.RefillListener listener);
    void setOnStateChangedListener(SelectableRefillView.RefillActionListener listener);
    void setId(int calHostViewId);
}
