/*
 * Reports and clears the app's internal and external cache folders. The size is the recursive byte
 * total of both folders, formatted by getFormatSize. Clearing empties both folders but keeps the
 * folders themselves.
 */
package com.melvotor.app.utils;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of the app's caches (internal and external cache folders).
 */
public class DataCleanManager {

    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long getFolderSize(File file) {
        // A missing external cache folder comes back as null and counts as 0 bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied before delete(), since a folder is removed only when it is
            // empty.
            deleteContents(child);
            child.delete();
        }
    }

    /** Bytes as B, KB, MB or GB, two decimals above bytes: 2048 gives "2.00KB". */
    private static String getFormatSize(double size) {
        String[] units = {"KB", "MB", "GB"};
        // Below one KB the exact count is shown, so 0 bytes gives "0B" and 1023 gives "1023B".
        if (size < 1024) {
            return (long) size + "B";
        }
        int unit = -1;
        // Stops at GB: 5 × 1024⁴ bytes divides three times and gives "5120.00GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
