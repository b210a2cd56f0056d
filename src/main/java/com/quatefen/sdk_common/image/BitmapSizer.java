package com.quatefen.sdk_common.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.quatefen.sdk_common.Dimension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Sizes, decoding, resizing and saving of bitmaps.
 */
public final class BitmapSizer {

    private BitmapSizer() {
    }

    /** Width and height of the image file, without decoding it; null when it is no image. */
    public static Dimension getImageSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ImageLoader.decode(new File(path), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Dimension(options.outWidth, options.outHeight);
    }

    /** Same as {@link #getImageSize(String)}. */
    public static Dimension getSize(String path) {
        return getImageSize(path);
    }

    /** Same as {@link #getImageSize(String)}. */
    public static Dimension readSize(String path) {
        return getImageSize(path);
    }

    /** Width and height of a drawable resource; null when it is no bitmap. */
    public static Dimension getSize(Context context, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Dimension(options.outWidth, options.outHeight);
    }

    /** True when the file exists and is not empty. */
    public static boolean isCached(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    /** True when the file holds an image that can be decoded. */
    public static boolean isDecodable(File file) {
        return isCached(file) && getImageSize(file.getAbsolutePath()) != null;
    }

    /**
     * The largest power of two by which the image can be shrunk and still be at least the
     * requested size in both directions (a requested side of 0 or less does not limit).
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return 1;
        }
        while (true) {
            int w = width / (inSampleSize * 2);
            int h = height / (inSampleSize * 2);
            if ((reqWidth > 0 && w < reqWidth) || (reqHeight > 0 && h < reqHeight) || w <= 0 || h <= 0) {
                return inSampleSize;
            }
            inSampleSize *= 2;
        }
    }

    /** Decodes the file subsampled for the requested size. */
    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight, Bitmap.Config config) throws IOException {
        Dimension size = getImageSize(path);
        if (size == null) {
            throw new IOException("Not an image: " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(size.width(), size.height(), reqWidth, reqHeight);
        if (config != null) {
            options.inPreferredConfig = config;
        }
        Bitmap bitmap = ImageLoader.decode(new File(path), options);
        if (bitmap == null) {
            throw new IOException("Failed to decode: " + path);
        }
        return bitmap;
    }

    /**
     * Decodes the file and scales it to fit within maxWidth x maxHeight, keeping its aspect ratio
     * (a smaller image is left as it is).
     */
    public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight, Bitmap.Config config) throws IOException {
        Bitmap src = decodeSampled(path, maxWidth, maxHeight, config);
        Bitmap scaled = scaleToFit(src, maxWidth, maxHeight);
        if (scaled != src) {
            src.recycle();
        }
        return scaled;
    }

    private static Bitmap scaleToFit(Bitmap src, int maxWidth, int maxHeight) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= maxWidth && h <= maxHeight) {
            return src;
        }
        float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
        int dw = Math.max(1, Math.round(w * scale));
        int dh = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(src, dw, dh, true);
    }

    /** Writes the bitmap to file in the given format; true on success. */
    public static boolean compressToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            return bitmap.compress(format, quality, out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes src, shrunk to fit within maxWidth x maxHeight, to dest in the given format; the
     * EXIF attributes are carried over.
     */
    public static void resize(File src, File dest, int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality) throws IOException {
        Bitmap bitmap = decodeScaledBitmap(src.getAbsolutePath(), maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        try {
            if (!compressToFile(bitmap, format, quality, dest)) {
                throw new IOException("Failed to write: " + dest);
            }
        } finally {
            bitmap.recycle();
        }
        copyImageAttributes(com.quatefen.sdk_common.AppConstants.EXIF_TAGS, src.getAbsolutePath(), dest.getAbsolutePath());
    }

    /** Same as {@link #resize(File, File, int, int, Bitmap.CompressFormat, int)}. */
    public static void resizeTo(File src, File dest, int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality) throws IOException {
        resize(src, dest, maxWidth, maxHeight, format, quality);
    }

    /** Copies the given EXIF attributes from one JPEG file to another (other files are left). */
    public static void copyImageAttributes(String[] tags, String srcPath, String destPath) {
        try {
            ExifInterface src = new ExifInterface(srcPath);
            ExifInterface dest = new ExifInterface(destPath);
            boolean changed = false;
            for (String tag : tags) {
                String value = src.getAttribute(tag);
                if (value != null) {
                    dest.setAttribute(tag, value);
                    changed = true;
                }
            }
            if (changed) {
                dest.saveAttributes();
            }
        } catch (IOException | RuntimeException e) {
            // not a JPEG file: nothing to copy
        }
    }

    /** The EXIF time the photo was taken (device time zone), or null. */
    public static Long getTakenDate(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            String value = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (value == null) {
                value = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (value == null) {
                return null;
            }
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value).getTime();
        } catch (IOException | ParseException | RuntimeException e) {
            return null;
        }
    }

    /** JPEG for image/jpeg, WEBP for image/webp, else PNG. */
    public static Bitmap.CompressFormat getCompressFormat(String mimeType) {
        if (mimeType != null) {
            String m = mimeType.toLowerCase(Locale.US);
            if (m.equals("image/jpeg") || m.equals("image/jpg")) {
                return Bitmap.CompressFormat.JPEG;
            }
            if (m.equals("image/webp")) {
                return Bitmap.CompressFormat.WEBP;
            }
        }
        return Bitmap.CompressFormat.PNG;
    }

    /** The format for a file name, path or URI by its extension. */
    public static Bitmap.CompressFormat toCompressFormat(String nameOrUri) {
        String ext = nameOrUri == null ? null : MimeTypeMap.getFileExtensionFromUrl(nameOrUri);
        if (TextUtils.isEmpty(ext) && nameOrUri != null && nameOrUri.lastIndexOf('.') >= 0) {
            ext = nameOrUri.substring(nameOrUri.lastIndexOf('.') + 1);
        }
        ext = ext == null ? "" : ext.toLowerCase(Locale.US);
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        }
        if (ext.equals("webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.PNG;
    }

    /**
     * The file path and MIME type of a content or file URI; either may be null, and the pair
     * itself is null when the URI cannot be read.
     */
    public static Pair<String, String> getPathAndMimeType(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            String path = uri.getPath();
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String mime = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
            return new Pair<>(path, mime);
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String path = null;
            String mime = context.getContentResolver().getType(uri);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.isNull(0) ? null : cursor.getString(0);
                    if (mime == null && !cursor.isNull(1)) {
                        mime = cursor.getString(1);
                    }
                }
            } catch (RuntimeException e) {
                // columns not served by this provider
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return new Pair<>(path, mime);
        }
        return null;
    }
}
