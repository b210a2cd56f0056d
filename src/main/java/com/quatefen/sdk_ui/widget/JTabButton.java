/*
 * Tab button that takes all of its behaviour from JToggleButton and only supplies the three
 * standard view constructors.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class JTabButton extends JToggleButton {

    public JTabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JTabButton(Context context) {
        super(context);
    }

}
