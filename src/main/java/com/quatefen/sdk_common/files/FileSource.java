/*
 * Value holder for where a file comes from. createRemote sets only a URI, with local false and a
 * null path and file. createLocal also records a relative path and a File. The private constructor
 * forces use of these two factories.
 */
package com.quatefen.sdk_common.files;

import java.io.File;

public class FileSource {
    public String       uri;
    public boolean      local;
    public String       relativePath;
    public File         file;

    private FileSource() {
    }

    public static FileSource createRemote(String uri) {
        FileSource source = new FileSource();
        source.uri          = uri;
        source.local        = false;
        source.relativePath = null;
        source.file         = null;
        return source;
    }

    public static FileSource createLocal(String uri, String relativePath, File file) {
        FileSource source = new FileSource();
        source.uri          = uri;
        source.local        = true;
        source.relativePath = relativePath;
        source.file         = file;
        return source;
    }
}
