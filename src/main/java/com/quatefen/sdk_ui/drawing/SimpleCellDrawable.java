/*
 * Subclass of CellDrawable that only passes the Context to its constructor.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;

public class SimpleCellDrawable extends CellDrawable {

    public SimpleCellDrawable(Context context) {
        super(context);
    }
}
