/*
 * Runnable that calls resumeAll("moveToTop") on a weakly held adapter, so a pause recorded under
 * another reason stays in place. It does nothing once the adapter is collected.
 */
package com.quatefen.open.view.section;

import java.lang.ref.WeakReference;

class MoveToTopResumer implements Runnable {
    final SectionListAdapter owner;
    final WeakReference ref;

    MoveToTopResumer(SectionListAdapter owner, WeakReference ref) {
        this.owner = owner;
        this.ref = ref;
    }

    @Override
    public void run() {
        SectionListAdapter adapter = (SectionListAdapter)ref.get();
        if(adapter != null) {
            adapter.resumeAll("moveToTop");
        }
    }
}
