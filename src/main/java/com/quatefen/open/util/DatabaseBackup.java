/*
 * Copies three fixed app databases, each with its WAL and SHM companion files, into a folder named
 * after the package on external storage, then resets the billing managers. backupDatabases runs
 * each copy in its own try block so one failure does not stop the others. Nothing is copied or
 * reset when external storage is not mounted.
 */
package com.quatefen.open.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.quatefen.open.billing2.BillingHolder;
import com.quatefen.open.billing2.BillingManager;
import com.quatefen.open.billing2.BillingManagerFactory;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.files.FileUtil;

import java.io.File;

public class DatabaseBackup {
    /**
     * Holds only static methods and is not meant to be instantiated.
     */
    private DatabaseBackup() {}

    private static final String TAG = "h";

    public static void backupDatabases(Context context) {
        if(!FileUtil.isExternalStorageMounted(context)) {
            return;
        }
        //quatefen2.db
        try {
            backupDatabase(context, "quatefen2.db");
        } catch (Exception e) {
            // Failures are dropped without a trace unless debug logging is enabled.
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, String.format("Failed to database backup. [%s]", "quatefen2.db"), e);
            }
        }
        //preferences.db
        try {
            backupDatabase(context, "preferences.db");
        } catch (Exception e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to database backup. [preferences.db]", e);
            }
        }
        //internal.db
        try {
            backupDatabase(context, "internal.db");
        } catch (Exception e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, String.format("Failed to database backup. [%s]", "internal.db"), e);
            }
        }

        //BillingManagerのリセット
        BillingManager billingManager = BillingManagerFactory.getInstance(context);
        if (billingManager != null) {
            billingManager.reset(context);
        }
        BillingHolder.getManager(context).reset(context);
    }

    public static void backupDatabase(Context context, String dbName) {
        // If the main database file does not exist, none of its companion files are copied either.
        File src = context.getApplicationContext().getDatabasePath(dbName);
        if (!src.exists()) {
            return;
        }
        // Each file name is the base name of the main file plus one suffix, so the database and
        // its journal files are copied side by side.
        for (String ext : new String[]{".db", ".db-wal", ".db-shm"}) {
            //対象ファイル名
            String name = FileUtil.getBaseName(src.getName()) + ext;

            //コピー元ファイル
            File from = new File(src.getParentFile(), name);

            //コピー先ファイル
            File to = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/", name);

            File todir = to.getParentFile();
            // An old backup is deleted before copying. The directory is created only when no
            // earlier backup file exists there.
            if (to.exists()) {
                //バックアップが取れていたらファイル削除
                to.delete();
            } else if (!todir.exists()) {
                //ディレクトリが無かったら作成
                todir.mkdirs();
            }
            FileUtil.copyFile(from, to);
        }
    }

}
