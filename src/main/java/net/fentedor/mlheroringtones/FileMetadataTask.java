/*
 * Reads a track's metadata on a background thread with MediaMetadataRetriever. It passes the
 * resulting TrackInfo, or null on failure, to the callback on the main thread.
 */
package net.fentedor.mlheroringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given its path, or of a remote file, given its URL.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An http or https path goes through the overload that takes request headers, here an
            // empty map; anything else is opened as a local path.
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release is attempted in every case, even after a failure, and a failure of release
            // itself is only logged.
            try {
                retriever.release();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.callback.onTrackInfo(trackInfo);
    }
}
