/*
 * Answers every lookup with the tag, length and file given to the constructor, whatever key is
 * asked for. getMimeType always returns null, and setTimestamp, store and remove do nothing, so
 * writes never change what it reports.
 */
package com.quatefen.sdk_common.image;

import java.io.File;

public class FixedCacheStorage extends AbstractCacheStorage {

    private final String tag;
    private final Long length;
    private final File file;

    public FixedCacheStorage(String tag, Long length, File file) {
        this.tag = tag;
        this.length = length;
        this.file = file;
    }

    @Override
    public String getTag(String key) {
        return tag;
    }

    @Override
    public Long getLength(String key) {
        return length;
    }

    @Override
    public File getFile(String key) {
        return file;
    }

    @Override
    public void setTimestamp(String key, long timestamp) {
    }

    @Override
    public String getMimeType(String key) {
        return null;
    }

    @Override
    public void store(String key, File sourceFile, String tag, String mimeType, long lastModified) {
    }

    @Override
    public void remove(String key) {
    }

}
