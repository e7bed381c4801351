/*
 * Tells whether external storage is currently mounted with read and write access.
 */
package com.alnoro.agastudio;

import android.os.Environment;

public class StorageChecker {
    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
