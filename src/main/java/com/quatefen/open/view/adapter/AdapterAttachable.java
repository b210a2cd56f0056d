/*
 * Lets a section receive its parent adapter; MultiListAdapter passes itself when attaching.
 */
package com.quatefen.open.view.adapter;

import android.widget.BaseAdapter;

public interface AdapterAttachable {
    void attachAdapter(BaseAdapter adapter);
}
