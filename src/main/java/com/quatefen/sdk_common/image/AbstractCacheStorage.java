package com.quatefen.sdk_common.image;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base of cache storages. A storage keeps, per key, a file, a MIME type, an encoding (the entity
 * tag of a download) and a time. Subclasses implement either the entry methods (putEntry, ...) or
 * the {@link CacheStorage} methods; each form falls back on the other.
 */
public abstract class AbstractCacheStorage implements CacheStorage {

    /** Encoding (entity tag) of the entry. */
    public String getEncoding(String key) {
        return null;
    }

    /** Time stored with the entry (epoch millis). */
    public Long getExpireTime(String key) {
        return null;
    }

    public void putEntry(String key, File file, String mimeType, String encoding, long expireMillis) {
    }

    public void updateExpireTime(String key, long expireMillis) {
    }

    public void clearEntry(String key) {
    }

    @Override
    public String getTag(String key) {
        return getEncoding(key);
    }

    @Override
    public Long getLength(String key) {
        return getExpireTime(key);
    }

    @Override
    public String getMimeType(String key) {
        return null;
    }

    @Override
    public void setTimestamp(String key, long time) {
        updateExpireTime(key, time);
    }

    /** The file a download for key is written to: cache/url_cache/&lt;md5 of key&gt;. */
    @Override
    public File resolveFile(Context context, String key) {
        return new File(new File(context.getCacheDir(), "url_cache"), hash(key));
    }

    @Override
    public void store(String key, File sourceFile, String tag, String mimeType, long lastModified) {
        putEntry(key, sourceFile, mimeType, tag, lastModified);
    }

    @Override
    public void remove(String key) {
        clearEntry(key);
    }

    static String hash(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
