/*
 * Runs image and image-file work for clients bound through IImageService, reporting failure as
 * null, false or a Result that holds the exception instead of throwing across the binder.
 * processImage and saveImage both decode and turn the image through the static load helper.
 * saveImage and encodeBitmap write through BitmapSizer.compressToFile, mapping an int format to a
 * CompressFormat with toFormat. onBind hands out the one shared stub only to intents whose action
 * is the interface's class name.
 */
package com.quatefen.open.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.IBinder;
import android.os.RemoteException;

import com.quatefen.open.service.data.image.Result;
import com.quatefen.open.service.data.image.Size;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.image.BitmapSizer;

import java.io.File;
import java.io.IOException;

/**
 * Image work for the photo screens (read sizes, scale and rotate, write and move image files),
 * bound through {@link IImageService}.
 */
public class ImageService extends Service {
    static final int VERSION = 1;
    /** Longest side of an image decoded without a size. */
    static final int DEFAULT_MAX_SIZE = 2048;

    /**
     * One stub instance serves every bind; all its methods are stateless apart from the files they
     * touch.
     */
    private final IImageService.ImageServiceStub binder = new IImageService.ImageServiceStub() {
        @Override
        public int getVersion() {
            return VERSION;
        }

        @Override
        public Size getImageSize(String filePath) {
            // A null Dimension from BitmapSizer, for a missing or undecodable file, becomes a null
            // Size.
            Dimension d = BitmapSizer.getImageSize(filePath);
            if (d == null) {
                return null;
            }
            Size size = new Size();
            size.width = d.width();
            size.height = d.height();
            return size;
        }

        @Override
        public boolean hasImage(String path) {
            // Short-circuit order: a null path, a directory or a missing file gives false before
            // any decode is tried.
            return path != null && new File(path).isFile() && BitmapSizer.getImageSize(path) != null;
        }

        /**
         * The image scaled to fit maxSize and turned by orientation degrees.
         */
        @Override
        public Result processImage(String filePath, int orientation, int maxSize, int quality) {
            // Any exception from load, such as the IOException for a non-image path, is carried
            // back inside the Result.
            try {
                return new Result(load(filePath, orientation, maxSize));
            } catch (Exception e) {
                return new Result(e);
            }
        }

        /**
         * Writes the image at sourcePath, turned by orientation degrees, to destinationPath in the
         * compress format of the given ordinal.
         */
        @Override
        public boolean saveImage(String sourcePath, String destinationPath, int orientation, int format) {
            try {
                // The decode is capped at DEFAULT_MAX_SIZE, and the compress quality is fixed at
                // 90.
                Bitmap bitmap = load(sourcePath, orientation, DEFAULT_MAX_SIZE);
                try {
                    return BitmapSizer.compressToFile(bitmap, toFormat(format), 90, new File(destinationPath));
                } finally {
                    // Recycled in finally so the pixels are freed whether compress returns or
                    // throws; the outer catch turns a throw into false.
                    bitmap.recycle();
                }
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean moveImage(String from, String to) {
            File src = new File(from);
            File dest = new File(to);
            if (!src.isFile()) {
                return false;
            }
            // Missing parent folders are made first, so both the rename and the copy can target a
            // new folder.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            // renameTo can fail, for example across file systems; then the file is copied and the
            // source deleted.
            if (src.renameTo(dest)) {
                return true;
            }
            try {
                FileUtil.copyFile(src, dest);
                src.delete();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Writes the bitmap to destPath in the compress format of the given ordinal.
         */
        @Override
        public Result encodeBitmap(Bitmap bitmap, int format, int quality, String destPath) {
            try {
                // A null bitmap and a failed write both become the same IOException, so the caller
                // gets one error form; on success the given bitmap itself is returned in the
                // Result.
                if (bitmap == null || !BitmapSizer.compressToFile(bitmap, toFormat(format), quality, new File(destPath))) {
                    throw new IOException("Failed to write: " + destPath);
                }
                return new Result(bitmap);
            } catch (Exception e) {
                return new Result(e);
            }
        }

        /**
         * Deletes dirPath/name.fileType for each name; true when all are gone.
         */
        @Override
        public boolean deleteImages(String[] imageNames, String dirPath, String fileType) {
            // A null array gives true, and a file that is already absent counts as gone; only a
            // failed delete of an existing file makes the result false.
            boolean all = true;
            if (imageNames != null) {
                for (String name : imageNames) {
                    // With fileType "jpg", name "a" becomes dirPath/a.jpg; a null or empty
                    // fileType uses the name as it stands.
                    File file = new File(dirPath, fileType == null || fileType.isEmpty() ? name : name + "." + fileType);
                    if (file.exists() && !file.delete()) {
                        all = false;
                    }
                }
            }
            return all;
        }
    };

    static Bitmap.CompressFormat toFormat(int ordinal) {
        Bitmap.CompressFormat[] values = Bitmap.CompressFormat.values();
        // Indexes the platform enum in declaration order; an out-of-range ordinal such as -1 falls
        // back to JPEG.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Bitmap.CompressFormat.JPEG;
    }

    static Bitmap load(String path, int orientation, int maxSize) throws IOException {
        // A maxSize of 0 or less decodes with a 2048 bound on each side.
        int max = maxSize > 0 ? maxSize : DEFAULT_MAX_SIZE;
        Bitmap bitmap = BitmapSizer.decodeScaledBitmap(path, max, max, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            throw new IOException("Not an image: " + path);
        }
        // Java's % keeps the sign, so 0, 360 and -360 all skip the rotation.
        if (orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // With orientation 90 a 400x300 bitmap comes back 300x400.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the same instance; the original is recycled only when a new
        // bitmap was made, so the returned one is never recycled.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (IImageService.class.getName().equals(intent.getAction())) {
            return binder;
        }
        return null;
    }
}
