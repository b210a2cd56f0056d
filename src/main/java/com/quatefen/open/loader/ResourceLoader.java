/*
 * Contract for a Context-based resource: read directly as a String, or loaded with a Callback.
 */
package com.quatefen.open.loader;

import android.content.Context;

import java.io.IOException;

public interface ResourceLoader {

    String readContent(Context context) throws IOException;

    void load(Context context, Callback callback);

    interface Callback {


    }
}
