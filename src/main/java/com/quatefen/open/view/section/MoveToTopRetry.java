/*
 * Runnable that calls moveToTop on a weakly held adapter and reposts itself every 200 ms on the
 * main handler until the call reports completion. It stops once a target day has been set or the
 * adapter has been collected.
 */
package com.quatefen.open.view.section;

import java.lang.ref.WeakReference;

class MoveToTopRetry implements Runnable {
    final SectionListAdapter owner;
    final WeakReference ref;
    final boolean smooth;

    MoveToTopRetry(SectionListAdapter owner, WeakReference ref, boolean smooth) {
        this.owner = owner;
        this.ref = ref;
        this.smooth = smooth;
    }

    @Override
    public void run() {
        SectionListAdapter adapter = (SectionListAdapter)ref.get();
        if(adapter != null) {
            // Takes the same class lock that moveToDay and moveToTodo use when they write
            // targetDay.
            synchronized(SectionListAdapter.class) {
                if(adapter.getTargetDay() != null) {
                    return;
                }
            }
            boolean complete = adapter.moveToTop(smooth);
            if(!complete) {
                SectionListAdapter.MAIN_HANDLER.postDelayed(this, 200L);
            }
        }
    }
}
