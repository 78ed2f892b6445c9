/*
 * Decides, from the current external-storage state alone, whether the cache can be written, read
 * or filled by automatic downloads. Nothing is stored, so each call reads the state afresh.
 */
package com.bradador.farruko;

import android.os.Environment;

/**
 * CachePreferences - whether the audio cache on external storage can be used
 */

public final class CachePreferences {

    private CachePreferences() {
    }

    /** External storage is mounted writable, so files can be downloaded into the cache */
    public static boolean canWriteExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be read: external storage is mounted, writable or read-only */
    public static boolean isCacheEnabled() {
        // True in one more state than canWriteExternalStorage: read-only media still lets cached
        // files be read. False for every other state.
        return canWriteExternalStorage() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /** Queued items may be downloaded automatically */
    public static boolean canDownload() {
        // Automatic downloads need exactly the same condition as writing.
        return canWriteExternalStorage();
    }
}
