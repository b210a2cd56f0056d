/*
 * Contract for a keyed file cache: per key it reports a tag, length, file and MIME type, and it
 * can store, timestamp, resolve and remove entries.
 */
package com.quatefen.sdk_common.image;

import android.content.Context;

import java.io.File;

public interface CacheStorage {

    String getTag(String key);

    Long getLength(String key);

    File getFile(String key);

    String getMimeType(String key);

    void setTimestamp(String filename, long time);

    File resolveFile(Context context, String filename);

    void store(String key, File sourceFile, String tag, String mimeType, long lastModified);

    void remove(String key);

}
