/*
 * Describes the store of cached audio files, keyed by source URI: where each file is saved,
 * whether it is there, its index and its state. A StatusListener registered through
 * setStatusListener hears of each state change for a URI.
 */
package net.fentedor.mlheroringtones;

import net.fentedor.mlheroringtones.CacheItem.CacheState;

/**
 * The audio cache's entries, by source URI.
 */
public interface CacheCallback {
    /**
     * Told of every change of an entry's state.
     */
    interface StatusListener {
        void onStatusChanged(String from_uri, CacheState state);
    }

    String getCachePath();

    CacheItem getItem(String from_uri);

    void setIndex(String from_uri, int index);

    /**
     * Sets the index and the state of one entry in a single call.
     */
    void setIndex(String from_uri, int index, CacheState state);

    void setPath(String from_uri, String to_path);

    void setState(String from_uri, CacheState state);

    void setLoaded(String from_uri, boolean loaded);

    void setStatusListener(StatusListener listener);

    boolean contains(String from_uri);

    boolean isSaved(String from_uri);

    CacheState getState(String from_uri);

    String getPath(String from_uri);

    /**
     * Takes any uri, not only one already held in the cache.
     */
    String getFileName(String uri);

    String generatePath(String from_uri);
}
