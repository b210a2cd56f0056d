/*
 * Runnable that loads the previous page on the weakly referenced adapter when run, if that adapter
 * still exists, is shown and permits loading previous.
 */
package com.quatefen.open.view.adapter;

import java.lang.ref.WeakReference;

class LoadPreviousRunnable implements Runnable {
   final EndlessListAdapter adapter;
   final WeakReference reference;

   LoadPreviousRunnable(EndlessListAdapter adapter, WeakReference reference) {
      this.adapter = adapter;
      this.reference = reference;
   }

   @Override
   public void run() {
      EndlessListAdapter target = (EndlessListAdapter)this.reference.get();
      if(target != null && target.isReady() && target.canLoadPrevious()) {
         target.loadPrevious(target.getFirstItem());
      }

   }
}
