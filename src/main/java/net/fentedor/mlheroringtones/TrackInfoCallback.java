/*
 * The single method through which track-info results reach whoever asked for them.
 */
package net.fentedor.mlheroringtones;

/**
 * Receives, on the main thread, the tags a track-info task read; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
