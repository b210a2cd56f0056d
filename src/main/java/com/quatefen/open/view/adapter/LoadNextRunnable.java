/*
 * Runnable that loads the next page on the weakly referenced adapter when run, if that adapter
 * still exists, is shown and allows loading next.
 */
package com.quatefen.open.view.adapter;

import java.lang.ref.WeakReference;

class LoadNextRunnable implements Runnable {
   final EndlessListAdapter adapter;
   final WeakReference reference;

   LoadNextRunnable(EndlessListAdapter adapter, WeakReference reference) {
      this.adapter = adapter;
      this.reference = reference;
   }

   @Override
   public void run() {
      EndlessListAdapter target = (EndlessListAdapter)this.reference.get();
      if(target != null && target.isReady() && target.canLoadNext()) {
         target.loadNext(target.getLastItem());
      }

   }
}
