/*
 * Static factory whose create method is typed to return a ResourceLoader for a given Context.
 */
package com.quatefen.open.loader;

import android.content.Context;

public class ResourceLoaderFactory {

    public static ResourceLoader create(Context context) {
        return null;
    }


}
