/*
 * Declares the contract for a view that shows refill data and tracks a Point2 selection. It
 * reports through three nested callbacks: selection changes, numbered actions with a Bundle of
 * arguments, and refill requests for a CalendarDate2. Callers position it by Julian day number,
 * set its mode and selected flags, attach a RefillView2, and can call reset.
 */
package com.quatefen.sdk_ui.view;

import android.os.Bundle;

import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.RefillView2;

public interface SelectableRefillView {

    interface RefillMarker {
    }

    public interface RefillSelectionListener {
        void onSelectionChanged(SelectableRefillView selectableView, RefillView2 view, Point2 selection);
    }

    public interface RefillActionListener {
        void onAction(SelectableRefillView selectableView, int actionId, Bundle args);
    }

    public interface RefillListener {
        void onRefill(CalendarDate2 date);
    }

    void setPositionToDay(int julianDay);
    void setStates(boolean mode, boolean selected);

    void setSelection(Point2 selection);
    Point2 getSelection();
    void setRefill(RefillView2 refillView2);
    void reset();

}
