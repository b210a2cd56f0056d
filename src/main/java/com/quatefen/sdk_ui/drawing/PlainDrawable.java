package com.quatefen.sdk_ui.drawing;

import android.content.Context;

/**
 * A button cell drawn flat: the same as {@link CellDrawable}, without the header tint.
 */
public class PlainDrawable extends CellDrawable {

    public PlainDrawable(Context context) {
        super(context);
        this.plain = true;
    }
}
