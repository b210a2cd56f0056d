package com.quatefen.sdk_common.image;

import android.graphics.Bitmap;
import android.net.Uri;

import com.quatefen.sdk_common.download.UriWithAuth;

import java.io.File;

/**
 * A store of bitmaps, each under an owner ({@link ImageSourceType}) and a key ({@link ImageKey}).
 */
public interface CacheStore {

    /** The bitmap for the key, or null when the store has none. */
    Bitmap getBitmap(ImageSourceType owner, ImageKey key);

    /** Where an image comes from. */
    enum ImageSourceType {
        ONLINE("online"),
        LOCAL_FILE("local"),
        QUATEFEN_RES("resource");

        private final String code;

        ImageSourceType(String code) {
            this.code = code;
        }

        public String value() {
            return code;
        }

        public static ImageSourceType valueOfSelf(String code) {
            for (ImageSourceType t : values()) {
                if (t.code.equalsIgnoreCase(code)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * The key of an image: the base key names the source, the option key its variant (such as a
     * requested size). All variants of one source share the base key.
     */
    interface ImageKey {
        String getBaseKey();

        String getOptionKey();

        /** Base and option key together. */
        String getKey();
    }

    /** An image read from a URI (a file or an online resource), optionally at a requested size. */
    class CacheRequest implements ImageKey {
        private final UriWithAuth source;
        private int width;
        private int height;

        public CacheRequest(UriWithAuth source, int width, int height) {
            this.source = source;
            this.width = width;
            this.height = height;
        }

        public CacheRequest(Uri uri, int width, int height) {
            this(new UriWithAuth(uri), width, height);
        }

        public CacheRequest(File file, int width, int height) {
            this(Uri.fromFile(file), width, height);
        }

        public CacheRequest(UriWithAuth source) {
            this(source, 0, 0);
        }

        public CacheRequest(Uri uri) {
            this(uri, 0, 0);
        }

        public CacheRequest(File file) {
            this(file, 0, 0);
        }

        /** A URL, a URI or a file path. */
        public CacheRequest(String uriOrPath) {
            this(toUri(uriOrPath), 0, 0);
        }

        private static Uri toUri(String uriOrPath) {
            Uri uri = Uri.parse(uriOrPath == null ? "" : uriOrPath);
            if (uri.getScheme() == null && uriOrPath != null && uriOrPath.startsWith("/")) {
                return Uri.fromFile(new File(uriOrPath));
            }
            return uri;
        }

        public static boolean isOnline(Uri uri) {
            String scheme = uri == null ? null : uri.getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

        public static boolean isOnline(UriWithAuth uri) {
            return uri != null && isOnline(uri.uri);
        }

        public boolean isOnline() {
            return isOnline(source);
        }

        /** True for a local file ("file:" or no scheme). */
        public boolean isFile() {
            String scheme = getUri().getScheme();
            return scheme == null || "file".equalsIgnoreCase(scheme);
        }

        public Uri getUri() {
            return source.uri;
        }

        public Uri getSource() {
            return source.uri;
        }

        public UriWithAuth getUriWithAuth() {
            return source;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setRequestSize(int width, int height) {
            setSize(width, height);
        }

        @Override
        public String getBaseKey() {
            return String.valueOf(source.uri);
        }

        @Override
        public String getOptionKey() {
            return width + "x" + height;
        }

        @Override
        public String getKey() {
            return getBaseKey() + "#" + getOptionKey();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CacheRequest && getKey().equals(((CacheRequest) o).getKey());
        }

        @Override
        public int hashCode() {
            return getKey().hashCode();
        }

        @Override
        public String toString() {
            return getKey();
        }
    }

    /** An image from a drawable resource of the app. */
    class DrawableResource implements ImageKey {
        private final int resourceId;

        public DrawableResource(int resourceId) {
            this.resourceId = resourceId;
        }

        /** The resource id of a DrawableResource key; 0 for any other key. */
        public static int getResourceId(ImageKey key) {
            return key instanceof DrawableResource ? ((DrawableResource) key).resourceId : 0;
        }

        public int getResourceId() {
            return resourceId;
        }

        public int getId() {
            return resourceId;
        }

        public int getResId() {
            return resourceId;
        }

        public int getResource() {
            return resourceId;
        }

        @Override
        public String getBaseKey() {
            return "res:" + resourceId;
        }

        @Override
        public String getOptionKey() {
            return "";
        }

        @Override
        public String getKey() {
            return getBaseKey() + "#" + getOptionKey();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DrawableResource && ((DrawableResource) o).resourceId == resourceId;
        }

        @Override
        public int hashCode() {
            return resourceId;
        }

        @Override
        public String toString() {
            return getKey();
        }
    }
}
