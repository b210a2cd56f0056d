/*
 * Extends the calendar view contract with lifecycle hooks: restoring a saved Bundle, building the
 * View, and attaching and detaching.
 */
package com.quatefen.sdk_ui.view.refill;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public interface RefillFragment extends RefillView2 {
    void restoreState(Bundle state);
    View createView(Context context, Bundle savedState);
    void onAttach(Context context);
    void onDetach(Context context);
}
