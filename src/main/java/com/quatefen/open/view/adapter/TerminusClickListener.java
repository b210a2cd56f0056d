/*
 * Click handler for terminus rows: it reads the ExpandableItem that EndlessListAdapter.getView
 * stores under the item tag, and asks the weakly referenced adapter for previous data when the
 * item is collapsible, or for next data when isEmpty2 is true.
 */
package com.quatefen.open.view.adapter;

import android.view.View;

import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

class TerminusClickListener implements View.OnClickListener {
   final EndlessListAdapter adapter;
   final WeakReference reference;

   TerminusClickListener(EndlessListAdapter adapter, WeakReference reference) {
      this.adapter = adapter;
      this.reference = reference;
   }

   @Override
   public void onClick(View view) {
      Object tag = view.getTag(R.id.vtag_item);
      if(tag instanceof ExpandableItem) {
         ExpandableItem item = (ExpandableItem)tag;
         if(item.isCollapsible()) {
            EndlessListAdapter target = (EndlessListAdapter)this.reference.get();
            if(target != null && target.canLoadPrevious()) {
               // The terminus itself is passed as the base element, and only when the adapter
               // allows that direction. Views without an ExpandableItem tag are ignored.
               target.loadPrevious(tag);
            }
         } else if(item.isEmpty2()) {
            EndlessListAdapter target = (EndlessListAdapter)this.reference.get();
            if(target != null && target.canLoadNext()) {
               target.loadNext(tag);
            }
         }
      }

   }
}
