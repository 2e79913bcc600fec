/*
 * Maps track_types names to track kinds and back.
 */
package net.fentedor.mlheroringtones;

/**
 * The kind of a track, as named in a screen's track_types array.
 */
public enum TrackType {
    /** A file under the app's assets. */
    ASSET("asset"),
    /** A remote audio file, streamed or downloaded. */
    URL("url"),
    /** A live stream (a SHOUTcast server). */
    LIVE_STREAM("stream"),
    /** An M3U playlist, an asset or a URL, expanded into one track per entry. */
    PLAYLIST("m3u");

    private final String typeName;

    TrackType(String typeName) {
        this.typeName = typeName;
    }

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Parses a track_types entry; an unknown or missing name is an asset.
     */
    static TrackType fromName(String name) {
        for (TrackType type : values()) {
            // Matching ignores case, so "M3U" gives PLAYLIST; a null name matches nothing and
            // falls through to ASSET.
            if (type.typeName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return ASSET;
    }

    @Override
    public String toString() {
        // Returns the track_types name, so fromName(PLAYLIST.toString()) gives PLAYLIST back.
        return typeName;
    }
}
