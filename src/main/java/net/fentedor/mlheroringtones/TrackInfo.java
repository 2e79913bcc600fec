/*
 * Reads artist, album and year from a MediaMetadataRetriever once, at construction.
 */
package net.fentedor.mlheroringtones;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a missing tag is empty.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * extractMetadata returns null for an absent tag; turning that into an empty string lets
     * callers show the fields without null checks.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
