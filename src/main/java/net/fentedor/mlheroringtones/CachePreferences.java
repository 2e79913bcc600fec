package net.fentedor.mlheroringtones;

import android.os.Environment;

/**
 * When the audio cache can be used.
 */
final class CachePreferences {
    /**
     * The cache lives on external storage, so it needs it mounted.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
