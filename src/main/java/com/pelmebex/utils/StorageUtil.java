package com.pelmebex.utils;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Storage sizes and the app's own public folder.
 */
public class StorageUtil {

    /**
     * Free space (bytes) a conversion needs before it is allowed to start: 100 MB.
     */
    public static final long MIN_STORAGE_REQUIRE = 100L * 1024 * 1024;

    /**
     * Name of the app's folder under the public Download directory.
     */
    private static final String APP_FOLDER_NAME = "Pelmebex";

    /**
     * Readable size for a byte count, in 1024 steps: 0 gives "0 B", 1536 gives "1.5 KB",
     * 3355443 gives "3.2 MB".
     */
    public static String getFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
        if (unitIndex >= units.length) {
            unitIndex = units.length - 1;
        }
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unitIndex)) + " " + units[unitIndex];
    }

    /**
     * The folder downloads are saved to: Download/Pelmebex on shared storage, a place the system
     * DownloadManager writes to. It is created if missing. No trailing separator.
     */
    public static String getAppDataDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APP_FOLDER_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
