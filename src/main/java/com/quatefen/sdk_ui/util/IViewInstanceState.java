package com.quatefen.sdk_ui.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * A view that keeps its own settings across a configuration change. Its saved state extends
 * {@link ViewSavedState}, which wraps the superclass state and writes the view's fields after it.
 */
public interface IViewInstanceState {

    /**
     * Saved state of a view: the superclass state first, then what writeInstanceState writes.
     * readInstanceState must read the same fields in the same order.
     */
    abstract class ViewSavedState extends View.BaseSavedState {

        protected ViewSavedState(Parcelable superState) {
            super(superState);
        }

        protected ViewSavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            readInstanceState(in);
        }

        /** The state of the superclass that this state wraps. */
        public Parcelable getSuperInstanceState() {
            return getSuperState();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            writeInstanceState(out, flags);
        }

        protected abstract void writeInstanceState(Parcel out, int flags);

        protected abstract void readInstanceState(Parcel in);
    }
}
