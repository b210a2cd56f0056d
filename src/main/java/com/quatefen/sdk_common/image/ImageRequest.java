/*
 * Describes one image to load: where it comes from, its URI with auth data, and either a target
 * width and height or a scale factor. Static factories build the URI for app resources and files,
 * and classify any other URI by its scheme; resourceIdOf reads the resource id back out. toString
 * renders all fields as query parameters and drives hashCode.
 */
package com.quatefen.sdk_common.image;

import android.net.Uri;

import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.download.UriWithAuth;

import java.io.File;
import java.util.List;

public class ImageRequest {
    public final ImageSource kind;
    public final UriWithAuth uri;
    public final int width;
    public final int height;
    public final Float scale;

    /**
     * Size mode: scale stays null, which is what hasScale tests; a width or height of 0 or less is
     * left out of toString.
     */
    public ImageRequest(ImageSource kind, UriWithAuth uri, int width, int height) {
        this.kind = kind;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.scale = null;
    }

    /**
     * Scale mode sets both sizes to 0, so toString shows only the scale.
     */
    public ImageRequest(ImageSource kind, UriWithAuth uri, float scale) {
        this.kind = kind;
        this.uri = uri;
        this.width = 0;
        this.height = 0;
        this.scale = scale;
    }

    public ImageRequest(ImageSource kind, Uri uri, int width, int height) {
        this(kind, new UriWithAuth(uri), width, height);
    }

    public static ImageRequest fromAppResource(String packageName, int resourceId, int width, int height) {
        Uri uri = new Uri.Builder()
                .scheme("resource")
                .authority(packageName)
                .appendPath(String.valueOf(resourceId)).build();
        return new ImageRequest(ImageSource.APP_RES, uri, width, height);
    }

    public static ImageRequest fromAppResource(String packageName, int resourceId) {
        Uri uri = new Uri.Builder()
                .scheme("resource")
                .authority(packageName)
                .appendPath(String.valueOf(resourceId)).build();
        return new ImageRequest(ImageSource.APP_RES, uri, 0, 0);
    }

    public static ImageRequest fromFile(File downloadFile, int width, int height) {
        // The absolute path goes in as one segment, which Uri.Builder encodes, so its slashes are
        // escaped rather than split into segments.
        Uri uri = new Uri.Builder()
                .scheme("file")
                .authority("")
                .appendPath(downloadFile.getAbsolutePath()).build();
        return new ImageRequest(ImageSource.LOCAL, uri, width, height);
    }

    public static ImageRequest fromUri(Uri uri, int width, int height) {
        return fromUriWithAuth(new UriWithAuth(uri), width, height);
    }

    public static ImageRequest fromUri(Uri uri, float scale) {
        return fromUriWithAuth(new UriWithAuth(uri), scale);
    }

    public static ImageRequest fromUriWithAuth(UriWithAuth uri, int width, int height) {
        return new ImageRequest(kindOf(uri), uri, width, height);
    }

    public static ImageRequest fromUriWithAuth(UriWithAuth uri, float scale) {
        return new ImageRequest(kindOf(uri), uri, scale);
    }

    public static ImageSource kindOf(UriWithAuth uri) {
        return kindOf(uri.uri);
    }

    /**
     * Scheme matching is exact and case-sensitive; a null scheme or anything other than http,
     * https or resource counts as LOCAL.
     */
    public static ImageSource kindOf(Uri uri) {
        String schema = uri.getScheme();
        if ("http".equals(schema) || "https".equals(schema)) {
            return ImageSource.ONLINE;
        }
        else if ("resource".equals(schema)) {
            return ImageSource.APP_RES;
        }
        else {
            return ImageSource.LOCAL;
        }
    }

    public Uri getUri() {
        return uri.uri;
    }

    public int getResourceId() {
        return resourceIdOf(uri);
    }

    public static int resourceIdOf(UriWithAuth uri) {
        return resourceIdOf(uri.uri);
    }

    /**
     * Returns -1 for a non-resource URI, for one with no path segment, or when the first segment
     * is not an int.
     */
    public static int resourceIdOf(Uri uri) {
        if (!ImageSource.APP_RES.equals(kindOf(uri))) {
            // リソースキーでないならば解決不可
            return -1;
        }
        List<String> path = uri.getPathSegments();
        if (path != null &&  path.size() > 0) {
            try {
                return Integer.parseInt(path.get(0));
            }
            catch (NumberFormatException ignore) {
            }
        }
        return -1;
    }

    public boolean hasScale() {
        return scale != null;
    }

    public String toString() {
        Uri.Builder extendedUri = uri.uri.buildUpon();
        if (kind != null) {
            extendedUri.appendQueryParameter("kind", kind.value());
        }
        if (width > 0) {
            extendedUri.appendQueryParameter("w", String.valueOf(width));
        }
        if (height > 0) {
            extendedUri.appendQueryParameter("h", String.valueOf(height));
        }
        if (scale != null) {
            extendedUri.appendQueryParameter("s", String.valueOf(scale));
        }
        return extendedUri.build().toString();
    }

    @Override
    public int hashCode() {
        // The hash comes from the rendered string, so requests with the same kind, URI string,
        // sizes and scale hash alike.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ImageRequest) {
            ImageRequest another = (ImageRequest) obj;
            if (ValueUtils.equalsNullable(kind, another.kind) &&
                    ValueUtils.equalsNullable(uri, another.uri) &&
                    ValueUtils.intEquals(width, another.width) &&
                    ValueUtils.intEquals(height, another.height) &&
                    ValueUtils.equalsNullable(scale, another.scale)) {
                return true;
            }
            // If any field differs, the result falls back to Object identity.
            return super.equals(another);
        }
        return super.equals(obj);
    }
}
