/*
 * Holds one cache entry as plain public fields whose defaults mean nothing is known yet: state
 * NONE, an empty path and index -1.
 */
package net.fentedor.mlheroringtones;

/**
 * One entry of the audio cache: where the source is saved, whether the file is there, and what
 * is happening to it.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Whether the file has been saved to path (the loaded flag).
     */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String path = "";
    /**
     * -1 until an index is assigned.
     */
    public int index = -1;

    public static CacheItem empty() {
        // Returns a new object on every call, so a caller can change it without affecting anyone
        // else.
        return new CacheItem();
    }
}
