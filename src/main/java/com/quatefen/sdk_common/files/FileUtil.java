/*
 * Static helpers for files and paths: path joining, name and extension parsing, MIME lookup,
 * recursive deletion, Jackson JSON loading and stream copying. Writes that may race with other
 * processes go through copyStreamLocked, which holds an exclusive FileChannel lock on the target
 * while it truncates and refills it. copyFileLocked and unzip both write through it. unzip checks
 * that every entry resolves inside the target directory before writing. mirrorDirectory builds on
 * unzip by comparing the files present before extraction with those extracted and deleting the
 * rest.
 */
package com.quatefen.sdk_common.files;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.sdk_common.AppBuildConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    /**
     * 指定文字列が有効なURLであるか否かを返します。
     * @param uri       判定対象文字列
     * @return true:有効,false:無効
     */
    public static boolean isUrl(String uri) {
        if(TextUtils.isEmpty(uri)) return false;
        return uri.startsWith("http://") || uri.startsWith("https://")|| uri.startsWith("content://");
    }

    /**
     * 指定したファイルを排他的に別ファイルとして書き出します。
     * @param input     ファイル
     * @param output    ファイル
     * @param timeout   排他タイムアウト(ms)
     * @param interval  ロック試行間隔(ms)
     * @return true:成功,false:失敗(排他ロック失敗、入出力エラー)
     */
    public static boolean copyFileLocked(File input, File output, long timeout, long interval) {
        // Any IOException, including a missing input file, ends in false and is logged only when
        // debugEnabled is set. The input stream is closed here, while the output is opened and
        // closed inside copyStreamLocked.
        InputStream is = null;
        try {
            is = new FileInputStream(input);
            return copyStreamLocked(is, output, timeout, interval);

        } catch (IOException e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e("FileUtil", e.getMessage(), e);
            }
        } finally {
            if(is != null) {
                try { is.close(); } catch (IOException e) {}
            }
        }
        return false;
    }

    /**
     * 指定したストリームを排他的にファイルとして書き出します。
     * @param is        入力ストリーム
     * @param out       出力ファイル
     * @param timeout   排他タイムアウト(ms)
     * @param interval  ロック試行間隔(ms)
     * @return true:成功,false:失敗(排他ロック失敗)
     * @throws IOException    入出力エラー
     */
    public static boolean copyStreamLocked(InputStream is, File out, long timeout, long interval) throws IOException {
        OutputStream os = null;
        FileLock lock = null;
        try {
            // The stream is opened in append mode before any lock is held, because the lock is
            // taken on this stream's channel. It is truncated only once the lock is held.
            os = new FileOutputStream(out, true);
            FileChannel channel = ((FileOutputStream) os).getChannel();
            try {
                // The number of lock attempts is timeout/interval, with at least one: timeout 1000
                // and interval 200 give 5 tries, while timeout 100 and interval 200 give 0, raised
                // to 1. A sleep follows every failed attempt, including the last one.
                int retry = Math.max(1, Long.valueOf(timeout / interval).intValue());
                for (int i = 0; i < retry; i++) {
                    try {
                        lock = channel.tryLock();
                        // tryLock returns null while another process holds the lock, and
                        // OverlappingFileLockException means this JVM already holds a lock on the
                        // file. Both count as a failed try.
                        if (lock != null) break;
                    } catch (OverlappingFileLockException e) {
                    }
                    Thread.sleep(interval);
                }
            } catch (InterruptedException e) {
                // An interruption stops the retries and restores the interrupt flag. With no lock
                // held, the method then returns false rather than throwing.
                Thread.currentThread().interrupt();
            }
            if (lock == null) return false;
            // Truncating only once the lock is held leaves another holder's content untouched
            // until this writer owns the file.
            channel.truncate(0);

            // Copy errors propagate as IOException, after the finally block has released the lock
            // and closed the stream.
            FileUtil.copyStream(is, os);
        } finally {
            // The lock is released before the stream is closed, because releasing needs the
            // channel still open. Failures in either step are ignored.
            if(lock != null) {
                try { lock.release(); } catch (IOException e) {}
            }
            if(os != null) {
                try { os.close(); } catch (IOException e) {}
            }
        }
        return true;
    }

    /**
     * 指定したファイルの内容を指定したファイルにコピーします。
     * @param input     ファイル
     * @param output    ファイル
     * @return true:成功,false:失敗
     */
    public static boolean copyFile(File input, File output) {
        // Returns false without creating anything when the input is missing or is a directory.
        if(!input.isFile()) return false;

        // Missing parent directories of the output are created first, and an existing output file
        // is overwritten from the start.
        output.getParentFile().mkdirs();

        try {
            InputStream in = new FileInputStream(input);
            OutputStream out = null;
            try {
                out = new FileOutputStream(output);
                byte[] buf = new byte[1024];
                int len;
                while (-1!=(len=in.read(buf))) {
                    out.write(buf,0,len);
                }
                return true;
            } finally {
                if(in!=null) in.close();
                if(out!=null) out.close();
            }
        } catch(IOException e) {
            // Unlike the locked copy, errors here are logged whether or not debugEnabled is set.
            Log.e("FileUtil", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 入出力ストリーム間の転送を行います
     * @param in    入力ストリーム
     * @param out   出力ストリーム
     * @throws java.io.IOException
     */
    public static void copyStream(InputStream in, OutputStream out) throws java.io.IOException {
        // Copies in 512-byte blocks until end of stream. Neither stream is flushed or closed, so
        // the caller owns both.
        int blocksize = 512;
        byte[] buf = new byte[blocksize];
        while(true) {
            int len = in.read(buf,0,buf.length);
            if ( len < 0) break;
            out.write(buf,0,len);
        }
    }

    /**
     * Reader・Writer間の転送を行います
     * @param in    入力Reader
     * @param out   出力Writer
     * @throws java.io.IOException
     */
    public static void copyChars(Reader in, Writer out) throws java.io.IOException {
        // Same loop over chars. The Writer is not flushed here, so a buffered writer needs a flush
        // by the caller.
        int blocksize = 512;
        char[] buf = new char[blocksize];
        while(true) {
            int len = in.read(buf);
            if ( len < 0) break;
            out.write(buf,0,len);
        }
    }

    /**
     * 指定されたパス一覧を連結したパスを生成します。
     * @param base      基底パス
     * @param resouces  追加パス一覧
     * @return 連結済みパス
     */
    public static String joinPath(String base, String ... resouces) {
        String ret = base;
        // Only one trailing separator is cut from the base. Each resource gets a separator unless
        // it already starts with one, so joinPath("/a/", "b", "/c") returns "/a/b/c". Trailing
        // separators on resources are kept.
        if(ret.endsWith(File.separator)) {
            ret = ret.substring(0, ret.length()-1);
        }
        for(String resource : resouces) {
            ret += (resource.startsWith(File.separator) ? "" : File.separator) + resource;
        }
        return ret;
    }

    /**
     * 指定されたパス一覧を連結したパスを生成します。
     * @param baseDir   基底パス
     * @param resouces  追加パス一覧
     * @return 連結済みパス
     */
    public static File joinFilePath(File baseDir, String ... resouces) {
        return new File(joinPath(baseDir.getPath(), resouces));
    }

    /**
     * 指定されたパスからファイル名を抽出します。
     * @param path  パス
     * @return ファイル名
     */
    public static String getFileName(String path) {
        // Returns everything after the last separator. A path with none comes back whole, and one
        // ending in a separator gives an empty name.
        int p = path.lastIndexOf(File.separator);
        if(p >= 0) {
            path = path.substring(p + 1);
        }
        return path;
    }

    /**
     * 指定したパスからベース名を抽出します。例:/path/to/index.html -> index
     * @param path  パス
     * @return ベース名
     */
    public static String getBaseName(String path) {
        String fileName = getFileName(path);
        int p = fileName.lastIndexOf(".");
        // p > 0 keeps names that only start with a dot: ".config" stays ".config", while
        // "a.tar.gz" gives "a.tar".
        if(p > 0) {
            return fileName.substring(0,p);
        }
        return fileName;
    }

    /**
     * 外部記憶装置のマウント状態を返します
     * @param context
     * @return true => マウント済み
     */
    public static boolean isExternalStorageMounted(Context context) {
        final String state = Environment.getExternalStorageState();
        // A read-only mount reports a different state, so it returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * 指定されたファイルの拡張子を取得します。
     * @param file          ファイル
     * @param withDot       true => 拡張子は'.'付き
     * @param defaultExt    指定されたファイルに拡張子が存在しない場合の返値
     */
    public static String getExtension(File file, boolean withDot, String defaultExt) {
        String filename = file.getName();
        int pos = filename.lastIndexOf('.');
        // A dot at position 0 marks a hidden name, not an extension. So ".bashrc" returns
        // defaultExt, "a.txt" returns ".txt" or "txt", and "a." returns "." or an empty string.
        if(pos <= 0) return defaultExt;
        if(withDot) return filename.substring(pos);
        else        return filename.substring(pos + 1);
    }

    /**
     * 指定されたパスの拡張子を取得します。
     * @param path          パス
     * @param withDot       true => 拡張子は'.'付き
     * @param defaultExt    指定されたパスに拡張子が存在しない場合の返値
     */
    public static String getExtensionFromPath(String path, boolean withDot, String defaultExt) {
        // The directory part is cut off first, so a dot in a folder name does not count:
        // "/v1.2/readme" returns defaultExt.
        int s = path.lastIndexOf(File.separator);
        if(s >= 0) {
            path = path.substring(s + 1);
        }
        int pos = path.lastIndexOf('.');
        if(pos <= 0) return defaultExt;
        if(withDot) return path.substring(pos);
        else        return path.substring(pos + 1);
    }

    /**
     * ファイル名からMIMEタイプを取得します
     * @param name      ファイル名
     * @return MIMEタイプ文字列
     */
    public static String getMimeTypeFromName(String name) {
        if(!TextUtils.isEmpty(name)) {
            // The argument is a bare extension without the dot. It is lowercased before the
            // lookup, so "PNG" is looked up as "png".
            name = name.toLowerCase();
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(name);
    }

    /**
     * 指定されたパスからMIMEタイプを取得します
     * @param path      パス
     * @return MIMEタイプ文字列
     */
    public static String getMimeType(File path) {
        // Passes the extension without its dot. A name with no extension passes null instead.
        return getMimeTypeFromName(getExtensionFromPath(path.getName(), false, null));
    }

    /**
     * ファイルを再帰的に削除します。
     * @param patn
     */
    public static void deleteRecursively(final File patn) {
        if (patn.isDirectory()) {
            // The filter deletes each child and rejects it, so the listing itself is thrown away
            // and only serves to visit the children. Children go first because a directory can be
            // removed only when empty. Failed deletes are not reported.
            patn.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    deleteRecursively(pathname);
                    return false;
                }
            });
            patn.delete();
        } else {
            patn.delete();
        }
    }

    /**
     * 指定したファイルが既存かどうかを判定します
     * @param input ファイル
     */
    public static boolean isExistingFile(File input) {
        return input != null && input.exists();
    }

    /**
     * 指定したJsonファイルの内容を解析し、指定されたクラスで表現される形でオブジェクトを生成します
     * @param jsonFile
     * @param modelClazz
     * @param <T>
     * @return 変換済みオブジェクト。ファイルが存在しないときなどの場合にはnullが返る場合があります。
     */
    public static <T> T readJson(File jsonFile, Class<T> modelClazz) {
        // A new ObjectMapper is built on every call. Pass a shared one to readJsonWith to reuse
        // it.
        return readJsonWith(new ObjectMapper(), jsonFile, modelClazz);
    }

    /**
     * 指定したJsonファイルの内容を解析し、指定されたクラスで表現される形でオブジェクトを生成します
     * @param mapper
     * @param jsonFile
     * @param modelClazz
     * @param <T>
     * @return 変換済みオブジェクト。ファイルが存在しないときなどの場合にはnullが返る場合があります。
     */
    public static <T> T readJsonWith(ObjectMapper mapper, File jsonFile, Class<T> modelClazz) {
        // Returns null when any argument is null, when the file does not exist, or when reading or
        // mapping fails, so callers cannot tell these cases apart.
        if(mapper != null && jsonFile != null && modelClazz != null && jsonFile.exists()) {
            try {
                // Jackson's parse and mapping exceptions are subclasses of IOException, so they
                // must be caught before the IOException clause. All three are handled alike and
                // logged only when debugEnabled is set.
                return mapper.readValue(jsonFile, modelClazz);

            } catch (JsonParseException e) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e("FileUtil", "Failed to convert on object from string.", e);
                }
            } catch (JsonMappingException e) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e("FileUtil", "Failed to convert on object from string.", e);
                }
            } catch (IOException e) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e("FileUtil", "Failed to convert on object from string.", e);
                }
            }
        }
        return null;
    }

    /**
     * 指定したJsonファイルの内容を解析し、指定された型で表現される形でオブジェクトを生成します
     * @param jsonFile
     * @param modelClazz
     * @param <T>
     * @return 変換済みオブジェクト。ファイルが存在しないときなどの場合にはnullが返る場合があります。
     */
    public static <T> T readJsonTypeRef(File jsonFile, TypeReference modelClazz) {
        return readJsonWithTypeRef(new ObjectMapper(), jsonFile, modelClazz);
    }

    /**
     * 指定したJsonファイルの内容を解析し、指定された型で表現される形でオブジェクトを生成します
     * @param mapper
     * @param jsonFile
     * @param modelClazz
     * @param <T>
     * @return 変換済みオブジェクト。ファイルが存在しないときなどの場合にはnullが返る場合があります。
     */
    public static <T> T readJsonWithTypeRef(ObjectMapper mapper, File jsonFile, TypeReference modelClazz) {
        if(mapper != null && jsonFile != null && modelClazz != null && jsonFile.exists()) {
            try {
                // The TypeReference is raw, so the cast to T is unchecked. A mismatch between T
                // and the reference shows up as a ClassCastException where the caller uses the
                // result.
                return (T) mapper.readValue(jsonFile, modelClazz);

            } catch (JsonParseException e) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e("FileUtil", "Failed to convert on object from string.", e);
                }
            } catch (JsonMappingException e) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e("FileUtil", "Failed to convert on object from string.", e);
                }
            } catch (IOException e) {
                if(AppBuildConfig.debugEnabled) {
                    Log.e("FileUtil", "Failed to convert on object from string.", e);
                }
            }
        }
        return null;
    }

    /**
     * 指定したZIPファイルを指定したディレクトリに解凍します。
     * @param zipFilename
     * @param dstDir
     * @param fileLockTimeout       Fileロックを獲得する待ち時間
     * @param fileLockInterval      Fileロックの獲得をリトライする待ち時間
     * @param outputfiles
     * @throws IOException
     */
    public static void unzip(File zipFilename, File dstDir, long fileLockTimeout, long fileLockInterval, Set<String> outputfiles) throws IOException {

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFilename);
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final String entryName = entry.getName();

                // Directory entries are resolved, checked and created. An archive need not list
                // them, which is why file entries also create their parents below.
                if (entry.isDirectory()) {
                    File dir = FileUtil.joinFilePath(dstDir, entryName);
                    checkInsideDirectory(dstDir, dir, entryName);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    continue;
                }

                InputStream is = null;
                try {
                    is = zipFile.getInputStream(entry);
                    File out = FileUtil.joinFilePath(dstDir, entryName);
                    checkInsideDirectory(dstDir, out, entryName);
                    // The containment check comes before mkdirs, so no directory is created for a
                    // rejected entry.
                    out.getParentFile().mkdirs();
                    if(outputfiles != null) {
                        // The path is recorded before writing, so it is listed even if the lock
                        // then fails.
                        outputfiles.add(out.getAbsolutePath());
                    }
                    if (!copyStreamLocked(is, out, fileLockTimeout, fileLockInterval)) {
                        // A lock failure aborts the remaining entries, and files already written
                        // stay in place.
                        throw new IOException("Failed to lock file: " + entryName);
                    }

                } finally {
                    if (is != null) {
                        // Close errors on the entry stream propagate, unlike those of the ZipFile
                        // below.
                        is.close();
                    }
                }
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 展開先ディレクトリの外を指すZIPエントリを拒否します。
     */
    private static void checkInsideDirectory(File dir, File target, String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison. With dir /data/x,
        // the entry "../y" resolves to /data/y and is rejected. Appending the separator keeps
        // /data/x2 from passing as inside /data/x.
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Invalid zip entry: " + entryName);
        }
    }

    /**
     * 指定したディレクトリ配下の差分に対し、指定したZIPファイルを差分展開します。
     * @param zipFile
     * @param directory
     * @param fileLockTimeout       Fileロックを獲得する待ち時間
     * @param fileLockInterval      Fileロックの獲得をリトライする待ち時間
     * @throws IOException
     */
    public static void mirrorDirectory(File zipFile, final File directory, long fileLockTimeout, long fileLockInterval) throws IOException {
        // Both sets hold absolute path strings, so the diff below compares plain strings.
        final Set<String> existingFiles = new LinkedHashSet<String>();
        final Set<String> extractFiles = new LinkedHashSet<String>();

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Recurses by passing itself to listFiles and always rejecting, so only
                // non-directory files at any depth end up in existingFiles.
                if(file.isDirectory()) {
                    file.listFiles(this);
                } else {
                    existingFiles.add(file.getAbsolutePath());
                }
                return false;
            }
        };

        // Only a directory that already existed is compared. A new one is created and simply
        // filled.
        boolean mirror = directory.exists();
        if(mirror) {
            directory.listFiles(filter); // diffを取るためにファイル一覧を取得しておく
        } else {
            directory.mkdirs();
        }

		// ZIPを展開し、展開したファイルの一覧を取得する
        unzip(zipFile, directory, fileLockTimeout, fileLockInterval, extractFiles);
        // Adding the archive's own path keeps it from being deleted when the zip lives inside the
        // target directory.
        extractFiles.add(zipFile.getAbsolutePath());

        if(mirror) {
            for(String pathFilename : existingFiles) {
                // Example: with a.txt and b.txt present and a zip holding only a.txt, b.txt is
                // deleted and a.txt is overwritten in place.
                if(!extractFiles.contains(pathFilename)) {
                    File file = new File(pathFilename);
                    if(!file.isDirectory()) { // 当該ファイルが無効になっているので既存のファイルを削除する
                        deleteRecursively(file);
                    }
                }
            }

            // directory直下のディレクトリが空の場合のみ、順次削除していく、上記メソッドでフォルダが空になった場合、直ちに消す
            File[] listFile = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            // Only direct subdirectories of the directory are checked, one level deep. A folder
            // holding nothing but an empty subfolder is kept.
            if(listFile != null && listFile.length > 0) {
                for (File path : listFile) {
                    File[] files = path.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isFile() || file.isDirectory();
                        }
                    });
                    // The listing counts both files and folders, so only a completely empty folder
                    // is deleted. A null listing leaves the folder alone.
                    if (files != null && files.length <= 0) {
                        deleteRecursively(path);
                    }
                }
            }
        }
    }
}
