/*
 * Gathers the cache policy as static checks. The cache needs mounted external storage, cached
 * files are used whenever that storage is mounted, and downloads never start on their own.
 */
package net.fentedor.mlheroringtones;

import android.os.Environment;

/**
 * When the audio cache can be used, and how.
 */
final class CachePreferences {
    /**
     * The cache lives on external storage, so it needs it mounted.
     */
    static boolean isAvailable() {
        // MEDIA_MOUNTED means mounted with read and write access, so read-only media fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached files are used whenever the cache can be.
     */
    static boolean isCacheEnabled() {
        return isAvailable();
    }

    /**
     * Tracks are downloaded only when asked for; queued ones don't start on their own.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
