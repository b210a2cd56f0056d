package com.quatefen.open.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Base of the helpers that place content files under a numbered folder. The number is kept in a
 * file so the folder stays the same across runs.
 */
public class ContentBase {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The number kept in the file; when the file is missing or unreadable a new number is made
     * and written there.
     */
    protected static long readLong(File file) {
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[64];
                    int n = in.read(buf);
                    if (n > 0) {
                        return Long.parseLong(new String(buf, 0, n, UTF8).trim());
                    }
                } finally {
                    in.close();
                }
            } catch (IOException | NumberFormatException e) {
                // made anew below
            }
        }
        long value = System.currentTimeMillis();
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(Long.toString(value).getBytes(UTF8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // the number is used for this run only
        }
        return value;
    }
}
